package com.melvodor.nakamap.sdk;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melvodor.libnakamap.activity.group.GroupListActivity;
import com.melvodor.libnakamap.value.UserValue;

import java.util.Collections;
import java.util.List;

/** The chat view's state: its live screen, the user's accounts and the hint it shows. */
public final class GroupListHelper {

    /** Boolean extra: true opens the private groups' page, else the public groups' page. */
    public static final String EXTRA_PRIVATE = "EXTRA_PRIVATE";
    private static GroupListActivity activity;
    private static String hint;

    private GroupListHelper() {
    }

    public static boolean opensFirstPage(Intent intent) {
        return intent.getBooleanExtra(EXTRA_PRIVATE, false);
    }

    /** A new screen starts with no hint pending. */
    public static void setUpActionBar() {
        hint = null;
    }

    public static void register(GroupListActivity groupListActivity) {
        activity = groupListActivity;
    }

    public static void release() {
        activity = null;
    }

    /** Loads the user's accounts for the menu. */
    public static void start(GroupListActivity groupListActivity) {
        Api.get("/1/me/accounts", Collections.singletonMap("token", AccountDatastore.getCurrentUser().getToken()),
                new Api.DefaultApiCallback<List<UserValue>>(groupListActivity) {
                    @Override
                    public void onResponse(final List<UserValue> accounts) {
                        MenuAdapter.setAccounts(accounts);
                    }
                }, json -> ApiResponse.list(json, "accounts", UserValue::new));
    }

    public static void onCreateFinished() {
        update();
    }

    /** Loads the accounts again when they failed to load. */
    public static void resume() {
        if (activity != null && MenuAdapter.accounts.isEmpty()) {
            start(activity);
        }
    }

    /** Shows the pending hint on the live screen. */
    public static void update() {
        if (activity != null && hint != null) {
            TextView view = (TextView) activity.findViewById(ResourceLookup.getId("id", "lobi_group_list_hint"));
            view.setText(ResourceLookup.getId("string", hint));
            view.setVisibility(View.VISIBLE);
        }
    }

    /** The user has public groups: the public group tutorial is done. */
    public static void removeTutorial() {
        TutorialPreferences.markShown("JOINED_PUBLIC_GROUP");
        if ("lobi_tutorial_public_group".equals(hint)) {
            hint = null;
            activity.findViewById(ResourceLookup.getId("id", "lobi_group_list_hint")).setVisibility(View.GONE);
        }
    }

    public static void showFirstTutorial() {
        if (!TutorialPreferences.isShown("FIRST_TUTORIAL")) {
            TutorialPreferences.markShown("FIRST_TUTORIAL");
            show("lobi_tutorial_first");
        }
    }

    public static void showAccountChangeHint() {
        show("lobi_hint_account_change");
    }

    public static void showPublicGroupTutorial() {
        show("lobi_tutorial_public_group");
    }

    private static void show(String name) {
        hint = name;
        update();
    }
}
