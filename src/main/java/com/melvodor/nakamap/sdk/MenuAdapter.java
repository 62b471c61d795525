/*
 * Backs the menu popup's account rows with static state. setAccounts replaces the account list on
 * the main thread, copies it into ITEMS and tells the latest adapter to redraw. Each row uses a
 * single-choice layout, checked when the account's uid matches the current user's.
 */
package com.melvodor.nakamap.sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvodor.libnakamap.value.UserValue;

import java.util.ArrayList;
import java.util.List;

/** The menu popup's rows: the user's accounts (the current one marked). */
public class MenuAdapter extends BaseAdapter {

    /**
     * The last account list from the server; it stays empty until the first answer, which
     * GroupListHelper.resume checks before loading again.
     */
    static List<UserValue> accounts = new ArrayList<UserValue>();
    /**
     * The rows shown, refilled from accounts by reloadItems; reset alone leaves the menu empty
     * until loadItems runs.
     */
    private static final List<UserValue> ITEMS = new ArrayList<UserValue>();
    private static MenuAdapter instance;

    public MenuAdapter() {
        // Only the most recently created adapter is notified of new accounts.
        instance = this;
    }

    /** Takes the accounts that the server sent (on any thread) and shows them. */
    static void setAccounts(final List<UserValue> list) {
        // Posted so that accounts, ITEMS and the redraw all change on the main thread, where the
        // list reads them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                accounts = list;
                reloadItems();
                if (instance != null) {
                    instance.notifyDataSetChanged();
                }
            }
        });
    }

    public static void reset() {
        ITEMS.clear();
    }

    public static void loadItems() {
        ITEMS.addAll(accounts);
    }

    public static void reloadItems() {
        reset();
        loadItems();
    }

    @Override
    public int getCount() {
        return ITEMS.size();
    }

    @Override
    public UserValue getItem(int position) {
        return ITEMS.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // The platform's simple_list_item_single_choice root is a CheckedTextView, so the
            // casts to TextView and Checkable below hold.
            view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        UserValue user = getItem(position);
        ((TextView) view).setText(user.getName());
        ((android.widget.Checkable) view).setChecked(user.getUid().equals(AccountDatastore.getCurrentUser().getUid()));
        return view;
    }
}
