/*
 * Shows a set of groups as one vertical base with the list-item background: a row of framed icons
 * above a title. setData rebuilds the icon row from a list of URLs, sizing each icon by the
 * lobi_icon_size dimension, and getBase exposes the base so callers can attach one click handler
 * to the whole block.
 */
package com.melvodor.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.nakamap.sdk.ResourceLookup;

import java.util.List;

/** A set of groups shown as one tappable base: their icons in a row and a title. */
public class GroupWrapper extends LinearLayout {
    private final LinearLayout base;
    private final LinearLayout icons;
    private final TextView title;

    public GroupWrapper(Context context) {
        this(context, null);
    }

    public GroupWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        base = new LinearLayout(context);
        base.setOrientation(VERTICAL);
        base.setBackgroundResource(ResourceLookup.getId("drawable", "lobi_list_item_bg"));
        icons = new LinearLayout(context);
        title = new TextView(context);
        base.addView(icons);
        base.addView(title);
        addView(base, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public LinearLayout getBase() {
        return base;
    }

    public void setData(List<String> iconUrls) {
        // Old icons are dropped so repeated calls do not pile up; an empty list leaves the row
        // empty.
        icons.removeAllViews();
        int size = getResources().getDimensionPixelSize(ResourceLookup.getId("dimen", "lobi_icon_size"));
        for (String url : iconUrls) {
            FramedImageLoader icon = new FramedImageLoader(getContext());
            icons.addView(icon, new LayoutParams(size, size));
            // The icon is added before loading starts, so its placeholder shows while the image
            // comes in.
            icon.loadImage(url);
        }
    }

    public void setTitle(String text) {
        title.setText(text);
    }
}
