/*
 * Wraps a PopupWindow around an inflated layout whose list is found by id. setLayout must run
 * first, because addFooterView, setAdapter, getAdapter and setOnItemClickListener all use that
 * list.
 */
package com.melvodor.nakamap.sdk;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/** A drop-down menu: a layout whose list (lobi_popup_menu_list) shows an adapter's rows and footers. */
public class MenuPopupWindow extends PopupWindow {

    private final Activity activity;
    private ListView list;

    public MenuPopupWindow(Activity activity) {
        super(activity);
        this.activity = activity;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, with a background drawable set, so a touch outside the
        // popup dismisses it.
        setFocusable(true);
        setOutsideTouchable(true);
        // A mostly opaque white background.
        setBackgroundDrawable(new ColorDrawable(0xF0FFFFFF));
    }

    public void setLayout(int layoutId) {
        // Inflated without a parent; setContentView then makes it the popup's content.
        View content = LayoutInflater.from(activity).inflate(layoutId, null);
        list = (ListView) content.findViewById(ResourceLookup.getId("id", "lobi_popup_menu_list"));
        setContentView(content);
    }

    public void addFooterView(View view) {
        // On older Android versions footers must be added before setAdapter, since ListView wraps
        // the adapter together with its footers.
        list.addFooterView(view);
    }

    public void setAdapter(ListAdapter adapter) {
        list.setAdapter(adapter);
    }

    /** The adapter that was set (not the list's footer wrapper). */
    public ListAdapter getAdapter() {
        // With footers, ListView returns a HeaderViewListAdapter around the adapter that was set;
        // unwrapping gives back the caller's adapter.
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof android.widget.WrapperListAdapter ? ((android.widget.WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }
}
