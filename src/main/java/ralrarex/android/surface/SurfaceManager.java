package ralrarex.android.surface;

import android.view.KeyEvent;

import java.util.Vector;

/** The Canvas's input hub: its touch listeners, and key callbacks that a game's manager overrides. */
public class SurfaceManager
{
    private final Vector<TouchListener> touchListeners = new Vector<TouchListener>();

    public Vector<TouchListener> getTouchListeners()
    {
        return touchListeners;
    }

    public void keyPressed( int keys )
    {
    }

    public void keyReleased( int keys )
    {
    }

    public void keyDown( int keyCode, KeyEvent event )
    {
    }

    public void keyUp( int keyCode, KeyEvent event )
    {
    }
}
