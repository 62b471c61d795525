package com.melvodor.nakamap.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.melvodor.libnakamap.activity.chat.ChatActivity;

import java.util.HashMap;
import java.util.Map;

/** Opens the SDK screen for a path ("/chat" ...), given as a URI or as a bundle with "path" and the screen's extras. */
public final class UriHandler {

    private static final Map<String, Class<? extends Activity>> SCREENS = new HashMap<String, Class<? extends Activity>>();

    static {
        SCREENS.put("/chat", ChatActivity.class);
    }

    private UriHandler() {
    }

    /** The path is the URI's path (or "/" and its host when it has none); query parameters become extras. */
    public static void handle(Context context, Uri uri) {
        Bundle bundle = new Bundle();
        if (uri.isHierarchical()) {
            for (String key : uri.getQueryParameterNames()) {
                bundle.putString(key, uri.getQueryParameter(key));
            }
        }
        String path = uri.getPath();
        bundle.putString("path", TextUtils.isEmpty(path) || "/".equals(path) ? "/" + uri.getHost() : path);
        handle(context, bundle);
    }

    /** Returns false when no screen has the bundle's path. */
    public static boolean handle(Context context, Bundle bundle) {
        Class<? extends Activity> screen = SCREENS.get(bundle.getString("path"));
        if (screen == null) {
            Log.w("lobi-sdk", "[uri] no screen for " + bundle.getString("path"));
            return false;
        }
        Intent intent = new Intent(context, screen).putExtras(bundle);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }
}
