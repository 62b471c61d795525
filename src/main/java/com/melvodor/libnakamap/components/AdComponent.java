/*
 * Shows a web-page ad inside a frame. A page id becomes an ad URL and the embedded WebView loads
 * it. When the page finishes loading, the component sizes itself to the page's content height and
 * becomes visible; if loading fails, it is hidden. For the public chat id, the URL comes from an
 * asynchronous lookup that later sets the resolved id and loads it. A static client id, when set,
 * is appended to every URL built afterwards. With the countdown type, showing slides the ad up
 * from below, and hiding slides it back down before removing it from layout.
 */
package com.melvodor.libnakamap.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.melvodor.nakamap.sdk.PageIdResolver;
import com.melvodor.nakamap.sdk.ResourceLookup;

/**
 * Ad.
 */
public final class AdComponent extends FrameLayout {

    /**
     * Empty while a public chat id is being resolved; loadAd skips an empty URL, so nothing loads
     * until the lookup finishes.
     */
    String url;
    private boolean countdown;
    private Animation animation;
    private int slideOffset = 0;
    /**
     * Static, so a single value is shared by every instance and applies to each URL built after it
     * is set.
     */
    private static String clientId = null;
    private ResizeListener resizeListener;

    public interface ResizeListener {
        public void onResize(int height);
    }

    private final WebViewClient mWebViewClient = new AdWebViewClient(this);
    Animation.AnimationListener animationListener = new HideAnimationListener(this);
    private final WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    public AdComponent(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.TRANSPARENT);

        // Layout
        final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        params.gravity = Gravity.CENTER;

        // WebView
        webView = (WebView) LayoutInflater.from(context).inflate(ResourceLookup.getId("layout", "lobi_ad_component_webview"), null);
        webView.setLayoutParams(params);
        webView.clearCache(true);
        webView.setWebViewClient(mWebViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollbarOverlay(true);

        // Load custom attributes.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                ResourceLookup.getStyleableArray("lobi_AdComponent"));
        // setPageId dereferences this value, so the lobi_adPageId attribute has to be present.
        final String adPageId = typedArray.getString(ResourceLookup.getId("styleable", "lobi_AdComponent_lobi_adPageId"));
        typedArray.recycle();
        // The URL must be built before the autoload step below, because loadAd reads it.
        setPageId(adPageId);

        // Load custom attributes.
        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                ResourceLookup.getStyleableArray("lobi_AdComponent"));
        final boolean autoLoad = attributes.getBoolean(ResourceLookup.getId("styleable", "lobi_AdComponent_lobi_autoLoad"), true);
        attributes.recycle();
        if (autoLoad) {
            loadAd();
        }
        addView(webView);
    }

    /**
     * Set Client ID
     */
    public static void setClientId(final String id) {
        clientId = id;
    }

    /**
     * Load the ad page.
     */
    public void loadAd() {
        if (null != webView && !TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * Show AD
     *
     * @param width
     * @param height
     */
    public void show(final int width, final int height) {
        setVisibility(View.VISIBLE);
        if (countdown) {
            // せり上がるアニメーション
            slideOffset = (int) (height * 1.5f);
            animation = new TranslateAnimation(0, 0, slideOffset, 0);
            animation.setDuration(800);
            animation.setInterpolator(new OvershootInterpolator());
            // The slide-in has no end action; only the hide animation sets the listener that makes
            // the view gone.
            animation.setAnimationListener(null);
            startAnimation(animation);
        }
        final LayoutParams params = new LayoutParams(width, height);
        params.gravity = Gravity.CENTER;
        webView.setLayoutParams(params);
        // Resize height.
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        // An ad as wide as the display gets exactly its height; a narrower one also gets the
        // lobi_margin_middle dimension added to its height.
        if (width >= wm.getDefaultDisplay().getWidth()) {
        	getLayoutParams().height = height;
        } else {
            getLayoutParams().height = height +
                    getResources().getDimensionPixelSize(ResourceLookup.getId("dimen", "lobi_margin_middle"));
        }
        requestLayout();
        if (resizeListener != null) {
            resizeListener.onResize(height);
        }
    }

    /**
     * Hide AD
     */
    public void hide() {
        if (countdown) {
            // If show never ran with countdown on, slideOffset is still 0, so the view does not
            // move and simply becomes gone when the animation ends.
            animation = new TranslateAnimation(0, 0, 0, slideOffset);
            animation.setDuration(400);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setAnimationListener(animationListener);
            startAnimation(animation);
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Hide AD Immediately
     */
    public void hideNow() {
        setVisibility(View.GONE);
    }

    /**
     * Set ad_page_id attribute.
     *
     * @param adPageId Ad page-id.
     */
    public void setPageId(final String adPageId) {
        // A null id throws here, so callers must pass a non-null id.
        adPageId.toString();
        if (adPageId.equals("android_public_chat")) {
            url = "";
            PageIdResolver.resolve(getContext(),
                    new PublicChatCallback(this, adPageId));
        } else {
            url = String.format("https://ads.example/ad/other/sdk?page=%s&platform=%s", adPageId, "android-sdk");
        }
        // The client id is static and is read only while the url is built, so it must be set
        // before setPageId to take effect. An empty url (waiting for the resolved page) stays empty.
        if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(url)) {
            url = url + "&client_id=" + clientId;
        }
    }

    public void setResizeListener(ResizeListener l) {
        resizeListener = l;
    }
    /**
     * Set type attribute.
     *
     * @param type Ad display type.
     */
    public void setType(final String type) {
        // Any value other than "countdown", including null, switches the slide animations off.
        countdown = false;
        if (type != null && type.equals("countdown")) {
            countdown = true;
        }
    }

    /** A loaded ad page is shown at its size, a failed one hidden. */
    static final class AdWebViewClient extends WebViewClient {
        private final AdComponent ad;

        AdWebViewClient(AdComponent ad) {
            this.ad = ad;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Layout params are null until the view is attached to a parent, and show writes to
            // them, so an unattached component is left unchanged. The content height is in CSS
            // pixels and is scaled by display density; for example, 50 at density 2.0 gives 100
            // px.
            if (ad.getLayoutParams() != null) {
                ad.show(ad.getResources().getDisplayMetrics().widthPixels, (int) (view.getContentHeight() * ad.getResources().getDisplayMetrics().density));
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            ad.hideNow();
        }
    }

    /** Hides the component when its slide-out ends. */
    static final class HideAnimationListener implements Animation.AnimationListener {
        private final AdComponent ad;

        HideAnimationListener(AdComponent ad) {
            this.ad = ad;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ad.setVisibility(View.GONE);
        }
    }

    /** Loads the page that the public chat's page id resolved to. */
    static final class PublicChatCallback extends PageIdResolver.Callback {
        private final AdComponent ad;

        PublicChatCallback(AdComponent ad, String adPageId) {
            super(adPageId);
            this.ad = ad;
        }

        @Override
        public void onResolved(String pageId) {
            // The resolved id builds the URL, which now includes the client id if one is set, and
            // loadAd then fetches it.
            ad.setPageId(pageId);
            ad.loadAd();
        }
    }
}
