/*
 * A ViewPager that adds nothing of its own and only passes the layout attributes on.
 */
package com.melvodor.libnakamap.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The chat view's pager. */
public class InterceptableViewPager extends ViewPager {

    public InterceptableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
