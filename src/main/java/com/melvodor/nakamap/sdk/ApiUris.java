package com.melvodor.nakamap.sdk;

import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

/** Builds the server's URIs: base URL, path and query parameters (in key order, null values left out). */
public final class ApiUris {

    private ApiUris() {
    }

    public static Uri.Builder builder(String base, String path, Map<String, String> params) {
        String root = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        Uri.Builder builder = Uri.parse(root + path).buildUpon();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (e.getValue() != null) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        return builder;
    }
}
