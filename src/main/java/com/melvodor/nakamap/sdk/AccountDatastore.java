/*
 * Keeps the signed-in user as its JSON text under the key "current_user" in a private preferences
 * file named "nakamap", and rebuilds a UserValue from that text on read. Both methods reach the
 * file through preferences(), which takes its context from ResourceLookup.
 */
package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvodor.libnakamap.value.UserValue;

/** The signed-in user, kept in the app's preferences. */
public final class AccountDatastore {

    private AccountDatastore() {
    }

    static SharedPreferences preferences() {
        return ResourceLookup.getContext().getSharedPreferences("nakamap", Context.MODE_PRIVATE);
    }

    /** Null while no user is signed in. */
    public static UserValue getCurrentUser() {
        String json = preferences().getString("current_user", null);
        return json == null ? null : UserValue.fromJson(json);
    }

    public static void setCurrentUser(UserValue user) {
        // A null user stores null, which removes the key, so getCurrentUser then returns null;
        // commit writes at once rather than in the background.
        preferences().edit().putString("current_user", user == null ? null : user.toJson().toString()).commit();
    }
}
