/*
 * Builds an edit field holding the Canvas's last input result, stores it as canvas.inputField, and
 * shows it in an alert dialog. OK copies the typed text to inputResult; cancel leaves the earlier
 * result.
 */
package ralrarex.android.ui;

import android.app.AlertDialog;
import android.widget.EditText;

/** Shows the Canvas's text input dialog; OK takes the typed text, and closing ends the wait. */
public class InputDialogTask implements Runnable
{
    private final Canvas canvas;

    public InputDialogTask( Canvas canvas )
    {
        this.canvas = canvas;
    }

    public void run()
    {
        IApplication app = IApplication.getCurrentApp();
        EditText field = new EditText( app );
        field.setText( canvas.inputResult );
        canvas.inputField = field;
        // Any way of closing, by either button or back, runs the dismiss listener that clears
        // inputPending.
        new AlertDialog.Builder( app ).setView( field )
                .setPositiveButton( android.R.string.ok, ( d, w ) -> canvas.inputResult = field.getText().toString() )
                .setNegativeButton( android.R.string.cancel, null )
                .setOnDismissListener( d -> canvas.inputPending = false ).show();
    }
}
