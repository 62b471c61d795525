/*
 * Checks how AdComponent builds its ad URL from the page-id layout attribute and the static client
 * id. It also checks how one page id is resolved through the server before anything loads, and how
 * show and hide size and animate the view. The client id is static, so it is reset after every
 * test.
 */
package com.melvodor.libnakamap.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.melvodor.nakamap.sdk.ResourceLookup;

import net.pelratra.android.pirate_ja.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.NakamapServer;
import server.SdkSession;

@RunWith(RobolectricTestRunner.class)
public class AdComponentTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        AdComponent.setClientId(null);
    }

    /**
     * The ad's WebView is its first child; the result is null when no URL has been loaded.
     */
    static String loaded(AdComponent ad) {
        return shadowOf((WebView) ad.getChildAt(0)).getLastLoadedUrl();
    }

    /**
     * Builds the component from an attribute set holding only lobi_adPageId, as layout inflation
     * would.
     */
    AdComponent create(String pageId) {
        return new AdComponent(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.lobi_adPageId, pageId).build());
    }

    @Test
    public void layoutAttributesBuildAndLoadTheAdUrlWithClientId() {
        AdComponent.setClientId("cid-7");
        View menu = LayoutInflater.from(activity).inflate(ResourceLookup.getId("layout", "lobi_main_popup_menu"), null);
        // When a client id is set, it is appended as the last query parameter.
        assertEquals("https://ads.example/ad/other/sdk?page=android_menu&platform=android-sdk&client_id=cid-7",
                loaded((AdComponent) menu.findViewById(ResourceLookup.getId("id", "lobi_ad_0"))));
        // lobi_ad_1 in the same menu loads no URL at all.
        assertNull(loaded((AdComponent) menu.findViewById(ResourceLookup.getId("id", "lobi_ad_1"))));
        AdComponent.setClientId(null);
        // With no client id the parameter is left out entirely rather than sent empty.
        assertEquals("https://ads.example/ad/other/sdk?page=top&platform=android-sdk", loaded(create("top")));
    }

    @Test
    public void publicChatPageIdResolvesThroughTheServer() throws Exception {
        NakamapServer server = SdkSession.start();
        try {
            AdComponent ad = create("android_public_chat");
            // Nothing loads at construction for this page id; the URL appears only after the
            // server answers, with "_ja" added to the page id.
            assertNull(loaded(ad));
            SdkSession.await(() -> loaded(ad) != null);
            assertEquals("https://ads.example/ad/other/sdk?page=android_public_chat_ja&platform=android-sdk", loaded(ad));
        } finally {
            server.stop();
        }
    }

    @Test
    public void countdownSlidesInAndOutOthersShowAndHideAtOnce() {
        AdComponent ad = create("top");
        FrameLayout parent = new FrameLayout(activity);
        // The layout height starts at 0, so any later height comes from show.
        parent.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        int[] resized = { 0 };
        // Records the last height passed to the resize listener.
        ad.setResizeListener(height -> resized[0] = height);
        int width = activity.getResources().getDisplayMetrics().widthPixels;

        ad.hide();
        assertEquals(View.GONE, ad.getVisibility());
        ad.show(width, 50);
        // A plain ad shows at once: no animation, its height set to the given 50, and the listener
        // told 50.
        assertNull(ad.getAnimation());
        assertEquals(50, ad.getLayoutParams().height);
        assertEquals(50, resized[0]);

        ad.setType("countdown");
        ad.show(width / 2, 40);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.getAnimation() instanceof TranslateAnimation);
        // A countdown ad slides in, and its height is the given 40 plus the lobi_margin_middle
        // dimension.
        assertEquals(40 + activity.getResources().getDimensionPixelSize(ResourceLookup.getId("dimen", "lobi_margin_middle")), ad.getLayoutParams().height);
        ad.hide();
        // Hiding a countdown ad keeps it visible while it slides out; only the end of the
        // animation, reported through its listener, sets it GONE.
        assertEquals(View.VISIBLE, ad.getVisibility());
        ad.animationListener.onAnimationEnd(ad.getAnimation());
        assertEquals(View.GONE, ad.getVisibility());
    }
}
