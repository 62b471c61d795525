package ralrarex.android.ui;

import android.app.AlertDialog;

/** A modal message (type 0: information, one OK button): show() opens it on the main thread and returns once it is dismissed. */
public class MessageDialog
{
    private final String title;
    private String text;
    private volatile boolean open;

    public MessageDialog( int type, String title )
    {
        this.title = title;
    }

    public void setText( String text )
    {
        this.text = text;
    }

    public void show()
    {
        IApplication app = IApplication.getCurrentApp();
        open = true;
        app.getHandler().post( () -> new AlertDialog.Builder( app )
                .setTitle( title ).setMessage( text )
                .setPositiveButton( android.R.string.ok, null )
                .setOnDismissListener( d -> open = false ).show() );
        while ( open )
            IApplication.sleep( 10 );
    }
}
