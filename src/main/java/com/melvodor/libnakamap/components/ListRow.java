package com.melvodor.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.RowItem;

import java.util.ArrayList;
import java.util.List;

/** A list row: the views of its layout become its content slots, in one line under an index header. */
public class ListRow extends LinearLayout {

    /** Makes the row item of one value. */
    public interface ItemBuilder<T> {
        RowItem build(T value);
    }

    /** Two lines of text, the TextViews lobi_line_0 and lobi_line_1 of its layout. */
    public static class TwoLine extends LinearLayout {
        public TwoLine(Context context, AttributeSet attrs) {
            super(context, attrs);
            setOrientation(VERTICAL);
        }

        public TextView getTextView(int line) {
            return (TextView) findViewById(ResourceLookup.getId("id", "lobi_line_" + line));
        }

        public void setText(int line, CharSequence text) {
            getTextView(line).setText(text);
        }
    }

    private final List<View> slots = new ArrayList<View>();
    private final TextView index;

    public ListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        index = new TextView(context);
        index.setVisibility(GONE);
        index.setBackgroundColor(0xffdddddd);
        index.setTextColor(0xff333333);
        index.setPadding(8, 4, 8, 4);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final LinearLayout line = new LinearLayout(getContext());
        line.setGravity(Gravity.CENTER_VERTICAL);
        while (getChildCount() > 0) {
            final View slot = getChildAt(0);
            removeViewAt(0);
            slots.add(slot);
            line.addView(slot);
        }
        setOrientation(VERTICAL);
        addView(index, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(line, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** The view in slot i, in the order of the layout. */
    public View getContent(int i) {
        return slots.get(i);
    }

    public void setIndexVisibility(int visibility) {
        index.setVisibility(visibility);
    }

    /** Shows the index header with this label. */
    public void setIndexVisibility(String label) {
        index.setText(label);
        index.setVisibility(VISIBLE);
    }

    public static <T> List<RowItem> buildItems(List<T> values, ItemBuilder<T> builder) {
        final List<RowItem> items = new ArrayList<RowItem>();
        for (final T value : values) {
            items.add(builder.build(value));
        }
        return items;
    }
}
