/*
 * Shows a server-rendered ranking page in a WebView. onCreate turns the intent extras into a
 * request URL for either the ranking list or one ranking's entries. Failing that, it uses raw HTML
 * passed as "content", and it finishes when neither exists. RankingWebViewClient shows a shared
 * LoadingDialog while each page loads and records whether the WebView has history. onKeyDown uses
 * that record to decide whether Back steps back inside the page or closes the activity, and the
 * action bar's back button takes the same path.
 */
package com.melvodor.libnakamap.activity.ranking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.nakamap.sdk.AccountDatastore;
import com.melvodor.nakamap.sdk.Api;
import com.melvodor.nakamap.sdk.ApiUris;
import com.melvodor.nakamap.sdk.LoadingDialog;
import com.melvodor.nakamap.sdk.ResourceLookup;

import java.util.HashMap;
import java.util.Map;

public class RankingActivity extends Activity {

    WebView webView;

    /**
     * Created on the first page load and reused afterwards; dismissed in onDestroy.
     */
    LoadingDialog dialog;

    /**
     * Updated each time a page finishes loading; read by onKeyDown.
     */
    boolean canGoBack = false;

    /**
     * Read from the EXTRA_DISPLAY_TYPE extra. A missing or unknown value leaves the endpoint
     * empty, so the "content" extra is used instead.
     */
    public static enum RankingDisplayType {
        RANKING_LIST, // ランキング一覧
        RANKING_ENTRIES, // ランキングアイテム
    }

    private WebViewClient webViewClient = new RankingWebViewClient(this);

    @Override
    public void finish() {
        super.finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get extras
        Intent intent  = getIntent();
        Bundle extras = intent.getExtras();
        RankingDisplayType displayType = (RankingDisplayType) extras.getSerializable("EXTRA_DISPLAY_TYPE");

        // Missing extras get defaults: no ranking id, the current user's uid, type "all" and
        // origin "top". A missing int or long reads as 0, so 0 also means the default: limit 30
        // and cursor 1.
        String rankingId   = extras.getString("EXTRA_RANKING_ID") != null ? extras.getString("EXTRA_RANKING_ID") : "";
        String uid         = extras.getString("EXTRA_UID") != null ? extras.getString("EXTRA_UID") : AccountDatastore.getCurrentUser().getUid();
        String targetPoint = extras.getString("EXTRA_TYPE") != null ? extras.getString("EXTRA_TYPE") : "all";

        String origin = extras.getString("EXTRA_ORIGIN") != null ? extras.getString("EXTRA_ORIGIN") : "top";
        int limit = extras.getInt("EXTRA_LIMIT") != 0 ? extras.getInt("EXTRA_LIMIT") : 30;
        long cursor   = extras.getLong("EXTRA_CURSOR") != 0 ? extras.getLong("EXTRA_CURSOR") : 1;

        String endpoint = "";

        if (displayType == RankingDisplayType.RANKING_LIST) {

            Map<String, String> params = new HashMap<String, String>();
            params.put("token", AccountDatastore.getCurrentUser().getToken());
            params.put("type", targetPoint);
            params.put("uid", uid);
            params.put("view", "html");

            // Both requests carry the user's token and ask for view=html, so the response can load
            // straight into the WebView.
            endpoint = ApiUris
                    .builder(Api.getBaseUrl(), "/1/rankings/", params)
                    .build().toString();

        } else if (displayType == RankingDisplayType.RANKING_ENTRIES) {

                Map<String, String> params = new HashMap<String, String>();
                params.put("token", AccountDatastore.getCurrentUser().getToken());
                params.put("type", targetPoint);
                params.put("origin", origin);
                params.put("limit", String.valueOf(limit));
                params.put("cursor", String.valueOf(cursor));
                params.put("view", "html");

                // Example: rankingId "42" gives "/1/ranking/42/"; with no id the path becomes
                // "/1/ranking//".
                String path = String.format("/1/ranking/%s/", rankingId);

            endpoint = ApiUris
                    .builder(Api.getBaseUrl(), path, params)
                    .build().toString();
        }

        setContentView(ResourceLookup.getId("layout", "lobi_ranking_activity"));
        ActionBar header = (ActionBar)findViewById(ResourceLookup.getId("id", "lobi_action_bar"));
        ActionBar.BackableContent backableContent = (ActionBar.BackableContent) header.getContent();
        backableContent.setText(ResourceLookup.getId("string", "lobisdk_ranking"));
        backableContent.setOnBackButtonClickListener(new RankingBackClickListener(this));
        this.webView = (WebView) findViewById(ResourceLookup.getId("id", "lobi_ranking_webview"));
        this.webView.setVerticalScrollbarOverlay(true);
        // JavaScript must be on for the page's helper.bridge, which onKeyDown calls.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(this.webViewClient);

        if (!TextUtils.isEmpty(endpoint)) {
            // load uri
            this.webView.loadUrl(endpoint);
        } else {

            String content = intent.getStringExtra("content");
            if (!TextUtils.isEmpty(content)) {
                // load content
                this.webView.loadDataWithBaseURL("fake://not/needed", content, "text/html", "UTF-8", "");
            } else {
                // With neither a URL nor content there is nothing to show, so the activity closes;
                // onDestroy still runs and tears down the WebView set up above.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Dismissing first keeps the dialog from outliving the activity's window.
        if(this.dialog != null && this.dialog.isShowing()) this.dialog.dismiss();

        ((ViewGroup)this.webView.getParent()).removeView(this.webView);
        // The WebView is detached and its clients cleared before destroy(), so no further page
        // callback reaches this activity.
        this.webView.removeAllViews();
        this.webView.setWebViewClient(null);
        this.webView.setWebChromeClient(null);
        this.webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (this.canGoBack) {
                // Back is handed to the page's own bridge rather than to webView.goBack(), so the
                // page decides how to step back.
                webView.loadUrl("javascript:helper.bridge.call(\"history:back\")");
            } else {
                finish();
            }
            return true;
        }
        return false;
    }

    /** Shows the loading dialog while a page loads; once loaded, Back steps back in the page if it has history. */
    static final class RankingWebViewClient extends WebViewClient {
        private final RankingActivity activity;

        RankingWebViewClient(RankingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Created once and reused for every later page.
            if (activity.dialog == null) {
                activity.dialog = new LoadingDialog(activity);
                activity.dialog.setLoadingText(activity.getString(ResourceLookup.getId("string", "lobi_loading_loading")));
            }
            // No dialog is shown once the activity is finishing, for example for a load that
            // starts just before finish.
            if (!activity.isFinishing()) {
                activity.dialog.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (activity.dialog != null && activity.dialog.isShowing()) {
                activity.dialog.dismiss();
            }
            // canGoBack is taken only when a page finishes, so Back pressed during a load uses the
            // previous page's value.
            activity.canGoBack = view.canGoBack();
        }
    }

    /** The action bar's back button acts as the Back key. */
    static final class RankingBackClickListener implements View.OnClickListener {
        private final RankingActivity activity;

        RankingBackClickListener(RankingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The event passed is null; onKeyDown reads only the key code.
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    }
}
