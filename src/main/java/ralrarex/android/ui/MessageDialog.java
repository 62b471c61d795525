package ralrarex.android.ui;

import android.app.AlertDialog;

/** A modal message: show() opens it on the main thread and returns once it is dismissed. */
public class MessageDialog
{
    private final int type;
    private final String title;
    private String text;
    private volatile boolean open;

    public MessageDialog( int type, String title )
    {
        this.type = type;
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
