/*
 * Treats each child as a tab: a tap selects it and reports its index to the listener. setPosition
 * moves the selection without calling the listener, so a pager can drive it without starting a
 * loop. The selection is shown through each child's selected state.
 */
package com.melvodor.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A row of tabs (its child views), one selected, kept in step with a pager through its listener. */
public class FixedTab extends LinearLayout {

    public interface OnPositionChangeListener {
        void onPositionChange(int position);
    }

    private OnPositionChangeListener listener;
    private int position;

    public FixedTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are wired once, after inflation; a child added later gets no click handler.
        for (int i = 0; i < getChildCount(); i++) {
            // A final copy, so each handler keeps its own index.
            final int index = i;
            getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPosition(index);
                    if (listener != null) {
                        listener.onPositionChange(index);
                    }
                }
            });
        }
        // Applies a position set before inflation finished, or 0 by default.
        setPosition(position);
    }

    public void setPosition(int position) {
        this.position = position;
        for (int i = 0; i < getChildCount(); i++) {
            // A position out of range leaves every tab unselected.
            getChildAt(i).setSelected(i == position);
        }
    }

    public void setOnPositionChangeListener(OnPositionChangeListener listener) {
        this.listener = listener;
    }
}
