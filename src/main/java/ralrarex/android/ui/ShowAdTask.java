package ralrarex.android.ui;

import android.widget.RelativeLayout;

import ralrarex.android.ad.AdMobView;

/** Adds the ad view at the bottom of the Canvas's layout and requests an ad. */
public class ShowAdTask implements Runnable
{
    private final Canvas canvas;

    public ShowAdTask( Canvas canvas )
    {
        this.canvas = canvas;
    }

    public void run()
    {
        AdMobView view = new AdMobView( IApplication.getCurrentApp() );
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, AdMobView.getAdHeight() );
        params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
        canvas.rootLayout.addView( view, params );
        canvas.adMobView = view;
        canvas.adPending = false;
        view.requestAd();
    }
}
