/*
 * Checks that RankingActivity loads the server's ranking pages into its WebView with the expected
 * URLs. It also checks how the back key behaves with web history, with offline content, and with
 * an intent naming another user. The loaded pages are fetched over HTTP from the test server so
 * their rendered entries can be checked.
 */
package com.melvodor.libnakamap.activity.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.melvodor.nakamap.sdk.ResourceLookup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SdkSession;

@RunWith(RobolectricTestRunner.class)
public class RankingActivityTest {
    @Rule
    public final SdkSession.Rule sdk = new SdkSession.Rule("u1");

    RankingActivity open(Intent intent) {
        return Robolectric.buildActivity(RankingActivity.class, intent).setup().get();
    }

    /**
     * Reads the URL the WebView last loaded; this is null until something has been loaded.
     */
    String loaded(RankingActivity activity) {
        return shadowOf((WebView) activity.findViewById(ResourceLookup.getId("id", "lobi_ranking_webview"))).getLastLoadedUrl();
    }

    @Test
    public void loadsRankingListAndEntriesFromServer() throws Exception {
        Intent list = new Intent(RuntimeEnvironment.getApplication(), RankingActivity.class)
                .putExtra("EXTRA_DISPLAY_TYPE", RankingActivity.RankingDisplayType.RANKING_LIST);
        String url = loaded(open(list));
        // Query parameters come out sorted by name, carrying the signed-in user's token and uid
        // and view=html.
        assertEquals(sdk.server.getBaseUrl() + "/1/rankings/?token=t-u1&type=all&uid=u1&view=html", url);
        String page = fetch(url);
        assertTrue(page, page.contains("Treasure hauled</a> #2 (1200)") && page.contains("Fastest voyage (s)</a> #2 (95)"));

        Intent entries = new Intent(RuntimeEnvironment.getApplication(), RankingActivity.class)
                .putExtra("EXTRA_DISPLAY_TYPE", RankingActivity.RankingDisplayType.RANKING_ENTRIES)
                .putExtra("EXTRA_RANKING_ID", "r1").putExtra("EXTRA_LIMIT", 2);
        url = loaded(open(entries));
        assertEquals(sdk.server.getBaseUrl() + "/1/ranking/r1/?cursor=1&limit=2&origin=top&token=t-u1&type=all&view=html", url);
        page = fetch(url);
        assertTrue(page, page.contains("#1 Mate Rin 3400</li><li>#2 Captain Kaito 1200</li></ol>") && page.contains("cursor=3\">more"));
    }

    @Test
    public void backStepsBackInPageElseFinishesAndContentIsTheFallback() {
        RankingActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), RankingActivity.class)
                .putExtra("EXTRA_DISPLAY_TYPE", RankingActivity.RankingDisplayType.RANKING_LIST));
        WebView web = activity.webView;
        // Runs the WebView client's page-load callbacks as if the first page had finished loading.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        String next = sdk.server.getBaseUrl() + "/1/ranking/r1/";
        // Two history entries let the WebView go back, so the back key is handed to the page's
        // script bridge and the activity stays open.
        shadowOf(web).pushEntryToHistory(loaded(activity));
        shadowOf(web).pushEntryToHistory(next);
        web.loadUrl(next);
        // Idles the main looper so work posted by the load runs before the key press.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("javascript:helper.bridge.call(\"history:back\")", loaded(activity));
        assertFalse(activity.isFinishing());

        // The "content" extra is loaded as page data; with no history to go back through, back
        // finishes the activity.
        activity = open(new Intent(RuntimeEnvironment.getApplication(), RankingActivity.class).putExtra("content", "<p>offline</p>"));
        assertEquals("<p>offline</p>", shadowOf(activity.webView).getLastLoadDataWithBaseURL().data);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(activity.isFinishing());

        // An intent that carries only EXTRA_UID "u2", with no display type or content, finishes
        // straight after setup.
        assertTrue(open(new Intent(RuntimeEnvironment.getApplication(), RankingActivity.class).putExtra("EXTRA_UID", "u2")).isFinishing());
    }

    /**
     * Reads the whole response body and decodes it as UTF-8; try-with-resources closes the stream
     * even when reading fails, and readAllBytes needs Java 9 or later.
     */
    static String fetch(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
