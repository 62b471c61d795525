/*
 * Wraps a Google Mobile Ads AdView in a ViewGroup that always fills the AdView to its own bounds.
 * It also caches the banner's pixel height and tracks whether a load was requested. Load requests
 * are posted to the application's handler instead of running on the caller's thread. Any Throwable
 * thrown while drawing is swallowed, so a failing ad cannot break the host's draw pass. On every
 * measure pass the view hides itself unless the screen is taller than it is wide.
 */
package ralrarex.android.ad;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import ralrarex.android.ui.IApplication;

public class AdMobView extends ViewGroup
{
	private static String adUnitId = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Cached pixel height of the banner; -1 means it has not been computed yet.
     */
    private static int adHeight = -1;

    /**
     * Converts 52 dp to pixels once and caches the result. For example, density 1.5 gives 78 and
     * density 1.33 gives 69.16, which truncates to 69. Later density changes are not picked up.
     */
    public static int getAdHeight()
    {
        if (adHeight == -1)
        {
        	IApplication currentApp = IApplication.getCurrentApp();
            WindowManager wm = (WindowManager) currentApp.getSystemService(IApplication.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            adHeight = (int) (52 * metrics.density);
        }
        
        return adHeight;
    }

    public void requestAd()
    {
    	// The flag is set before the post, so isRequested reports true even before the load task
    	// has run.
    	requested = true;
    	
    	IApplication currentApp = IApplication.getCurrentApp();
        currentApp.getHandler().post(new LoadAdTask( this ) );
    }

    public AdMobView(Activity activity)
    {
        this(activity, AdSize.BANNER, adUnitId);
    }

    private boolean requested;

    public boolean isRequested()
    {
    	return requested;
    }
    
    public AdMobView(Activity activity, AdSize size, String adUnitId)
    {
        super(activity);
        
        // build the AdMob view
        adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(size);
        // The AdView is the only child, and onLayout stretches it over the group's full width and
        // height.
        addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public AdView adView;
    long lastLoadTime;
    boolean loaded;

    /**
     * The 25-second threshold is measured with the wall clock, so a clock change shifts when a
     * refresh becomes due.
     */
    public boolean isRefreshDue()
    {
        // Never due before the first load. After that, due once more than 25 seconds of
        // currentTimeMillis have passed since lastLoadTime.
        if (!loaded)
            return false;

        long now = System.currentTimeMillis();
        return (now - lastLoadTime) > 25000L;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        try
        {
        	super.dispatchDraw(canvas);
        }
        catch (Throwable throwable)
        {
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime)
    {
        // Defaults to true, so a child whose draw throws is still reported as drawn.
        boolean drawn = true;
        try
        {
        	drawn = super.drawChild(canvas, child, drawingTime);
        }
        catch (Throwable throwable)
        {
        }
        
        return drawn;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Child coordinates are relative to this group, so the AdView is placed at 0,0 with the
        // group's width r-l and height b-t.
        adView.layout(0, 0, r - l, b - t);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured size itself comes from super.onMeasure; the children are measured with the
        // same specs.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        IApplication currentApp = IApplication.getCurrentApp();        
        int width = currentApp.getWidth();
        int height = currentApp.getHeight();

        // Portrait only: the ad is visible when height is strictly greater than width, so a square
        // screen hides it too.
        if (height > width)
            setVisibility(View.VISIBLE);
        else
            setVisibility(View.INVISIBLE);

    }
}
