/*
 * A form that adds itself as a touch listener of the Canvas's SurfaceManager when built. Each
 * run() pass updates keys and soft labels, draws only when flagged, and ends on the select key or
 * a released tap. Ending removes the listener and calls close(); subclasses change the shown
 * strings through contents() and the ending through close(). Each pass sleeps 30 ms.
 */
package game;

import android.util.Log;
import android.view.MotionEvent;

import ralrarex.android.surface.SurfaceManager;
import ralrarex.android.surface.TouchListener;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.TextTable;

/** The start form: shows the first text and soft-key labels of the tables; the select key or a tap ends it. */
public class StartForm extends FormManager.Form implements TouchListener
{
    public static final int ID = 1;
    /**
     * The key bit run() consumes, 1 << 20 = 1048576.
     */
    static final int SELECT = 1 << 20;

    /**
     * Volatile because refresh() and onTouch() may set these flags from a thread other than the
     * one calling run(); redraw starts true so the first pass draws.
     */
    private volatile boolean redraw = true;
    private volatile boolean tapped;

    public StartForm()
    {
        Canvas canvas = Canvas.getInstance();
        // A SurfaceManager is made only when the Canvas has none, so an existing one and its
        // listeners are kept.
        if ( canvas.getSurfaceManager() == null )
            canvas.setSurfaceManager( new SurfaceManager() );
        canvas.getSurfaceManager().getTouchListeners().addElement( this );
    }

    // the text, left and right soft labels shown
    protected String[] contents()
    {
        return new String[] { TextTable.getText( 0, 1 ), TextTable.getSoftkey( 0, 0 ), TextTable.getSoftkey( 0, 1 ) };
    }

    public void run()
    {
        Canvas canvas = Canvas.getInstance();
        canvas.updateKeyState();
        String[] c = contents();
        canvas.setSoftLabels( c[1], c[2] );
        canvas.updateSoftLabels();
        if ( redraw )
            draw( canvas, c[0] );
        if ( canvas.consumeKeyState( SELECT ) || tapped )
        {
            // The tap is cleared first so it is counted once.
            tapped = false;
            // Removing the listener before closing stops a closed form from still receiving taps.
            canvas.getSurfaceManager().getTouchListeners().removeElement( this );
            close();
        }
        IApplication.sleep( 30 );
    }

    private void draw( Canvas canvas, String text )
    {
        Graphics g = canvas.getGraphics();
        if ( g == null )
            return;
        int w = g.getCanvas().getWidth(), h = g.getCanvas().getHeight();
        g.setColor( canvas.getBackColor() );
        g.fillRect( 0, 0, w, h );
        g.setColor( 0xffffffff );
        String[] lines = text.split( "\n" );
        for ( int i = 0; i < lines.length; i++ )
            g.drawString( lines[i], 10, 40 + i * 28 );
        g.drawString( canvas.getSoftLabelL(), 10, h - 12 );
        // Allows about 20 pixels per character from the right edge; "OK" on a 480-pixel-wide
        // canvas starts at 480 - 10 - 40 = 430.
        g.drawString( canvas.getSoftLabelR(), w - 10 - 20 * canvas.getSoftLabelR().length(), h - 12 );
        canvas.releaseGraphics();
        // Cleared only after a completed draw, so a pass without graphics does not lose the
        // redraw.
        redraw = false;
        Log.i( getClass().getSimpleName(), text.replace( "\n", " / " ) + " [" + canvas.getSoftLabelL() + " | " + canvas.getSoftLabelR() + "]" );
    }

    protected void close()
    {
        // The close is deferred: the manager takes it through getNextId after the pass, instead of
        // the form removing itself from the stack during its own run().
        FormManager.getInstance().setNextId( FormManager.CLOSE );
    }

    @Override
    public void refresh()
    {
        redraw = true;
    }

    public void onTouch( MotionEvent event )
    {
        // Only the lift counts, so the press and moves before it set nothing.
        if ( event.getAction() == MotionEvent.ACTION_UP )
            tapped = true;
    }

    public void onTrackball( MotionEvent event )
    {
        // Trackball events go through the same check, so a trackball ACTION_UP also ends the form.
        onTouch( event );
    }
}
