package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/** Asks the server which ad page stands for a named place (such as the public chat). */
public final class PageIdResolver {

    private PageIdResolver() {
    }

    /** Told the page id on the main thread; nothing is told when the server knows no page. */
    public abstract static class Callback {
        final String page;

        protected Callback(String page) {
            this.page = page;
        }

        public abstract void onResolved(String pageId);
    }

    public static void resolve(Context context, final Callback callback) {
        Api.get("/1/ad/page_id", Collections.singletonMap("page", callback.page), new Api.Callback<String>(context) {
            @Override
            public void onResponse(final String pageId) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResolved(pageId);
                    }
                });
            }
        }, json -> json.optString("page_id"));
    }
}
