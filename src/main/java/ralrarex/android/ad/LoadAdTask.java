package ralrarex.android.ad;

/** Loads an ad into the AdMobView's AdView and notes when. */
public class LoadAdTask implements Runnable
{
    private final AdMobView view;

    public LoadAdTask( AdMobView view )
    {
        this.view = view;
    }

    public void run()
    {
        view.adView.loadAd();
        view.lastLoadTime = System.currentTimeMillis();
        view.loaded = true;
    }
}
