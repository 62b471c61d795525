package ralrarex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.View;

import ralrarex.android.form.BaseFormManager;

/**
 * The app's Activity: registers itself as the current app, runs the game (run()) on its own
 * thread, and hands UI work to the main thread through its handler.
 */
public abstract class IApplication extends Activity
{
    private static IApplication currentApp;

    protected Handler handler = new Handler( Looper.getMainLooper() );

    private boolean visible;

    public static void register( IApplication app )
    {
        currentApp = app;
    }

    public static IApplication getCurrentApp()
    {
        return currentApp;
    }

    public static void sleep( long ms )
    {
        try
        {
            Thread.sleep( ms );
        }
        catch ( InterruptedException e )
        {
        }
    }

    public abstract BaseFormManager getFormManager();

    protected abstract void run();

    public void resume()
    {
    }

    // The engine keeps its state per process, so the process ends with the activity.
    public void terminate()
    {
        handler.post( () -> {
            finish();
            Process.killProcess( Process.myPid() );
        } );
    }

    public Handler getHandler()
    {
        return handler;
    }

    private DisplayMetrics metrics( boolean real )
    {
        DisplayMetrics metrics = new DisplayMetrics();
        if ( real )
            getWindowManager().getDefaultDisplay().getRealMetrics( metrics );
        else
            getWindowManager().getDefaultDisplay().getMetrics( metrics );
        return metrics;
    }

    public int getWidth()
    {
        return metrics( false ).widthPixels;
    }

    public int getHeight()
    {
        return metrics( false ).heightPixels;
    }

    // The display height the app does not get, such as a tablet's system bar; 0 when none.
    public int getSystemBarHeight()
    {
        return metrics( true ).heightPixels - getHeight();
    }

    public boolean isVisible()
    {
        return visible;
    }

    @Override
    protected void onCreate( Bundle bundle )
    {
        super.onCreate( bundle );
        new Thread( this::run, "game" ).start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        visible = true;
        resume();
        SoundPlayer.getInstance().resumePlayback();
    }

    @Override
    protected void onPause()
    {
        visible = false;
        SoundPlayer.getInstance().pauseAll();
        super.onPause();
    }

    // The game thread sets its content through the main thread.
    @Override
    public void setContentView( View view )
    {
        if ( Looper.myLooper() == Looper.getMainLooper() )
            super.setContentView( view );
        else
            handler.post( () -> super.setContentView( view ) );
    }
}
