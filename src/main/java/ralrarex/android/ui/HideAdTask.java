package ralrarex.android.ui;

/** Removes the ad view from the Canvas's layout. */
public class HideAdTask implements Runnable
{
    private final Canvas canvas;

    public HideAdTask( Canvas canvas )
    {
        this.canvas = canvas;
    }

    public void run()
    {
        canvas.rootLayout.removeView( canvas.adMobView );
        canvas.adMobView = null;
        canvas.adPending = false;
    }
}
