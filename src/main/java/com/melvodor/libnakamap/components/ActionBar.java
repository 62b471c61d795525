/*
 * Builds a horizontal title bar with one content view first, stretched by weight over the width
 * the action buttons leave, followed by buttons at their own width. The content is the inflated
 * layout's first child or a new BackableContent, chosen lazily by setup, which runs after
 * inflation and again from getContent, so a bar built in code also gets one. reset removes
 * everything but the content. The nested classes are the content kinds and buttons that screens
 * put into the bar.
 */
package com.melvodor.libnakamap.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.nakamap.sdk.ResourceLookup;

/**
 * The SDK screens' title bar: a content view (the layout's first child, else a BackableContent)
 * followed by the action buttons.
 */
public class ActionBar extends LinearLayout {

    /**
     * Null until setup or setContent runs; after that it is the child at index 0.
     */
    private View content;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // An opaque color, with alpha byte FF.
        setBackgroundColor(0xFF1B3A5C);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setup();
    }

    /** Puts the default content in place when there is none. */
    public void setup() {
        if (content == null) {
            // In XML the first declared child becomes the content; an empty bar gets a back button
            // and a title.
            setContent(getChildCount() > 0 ? getChildAt(0) : new BackableContent(getContext()));
        }
    }

    public View getContent() {
        setup();
        return content;
    }

    public void setContent(View view) {
        // Only one content is shown at a time: the old one leaves the bar before the new one goes
        // in.
        if (content != null) {
            removeView(content);
        }
        // A view already in this bar, as the inflated first child is, is detached first because
        // addView rejects a view that has a parent.
        if (view.getParent() == this) {
            removeView(view);
        }
        content = view;
        // Width 0 with weight 1 gives the content all the width the buttons leave, and index 0
        // keeps it left of every button.
        addView(view, 0, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    public void addActionButton(View button) {
        // Appended after the content, so buttons line up to its right in the order they were
        // added.
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** Removes the action buttons; the content stays. */
    public void reset() {
        // Walks backward so that removing a child does not shift the indexes still to visit.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) != content) {
                removeViewAt(i);
            }
        }
    }

    /** A back button and a title. */
    public static class BackableContent extends LinearLayout {
        private final TextView backButton;
        private final TextView title;

        public BackableContent(Context context) {
            this(context, null);
        }

        public BackableContent(Context context, AttributeSet attrs) {
            super(context, attrs);
            setGravity(Gravity.CENTER_VERTICAL);
            backButton = new TextView(context);
            // The label is a string resource looked up by name at run time.
            backButton.setText(ResourceLookup.getId("string", "lobi_back"));
            title = new TextView(context);
            // Both views get the same style and are added in this order, putting the back button
            // left of the title.
            for (TextView v : new TextView[] { backButton, title }) {
                v.setTextColor(Color.WHITE);
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                // The padding is in raw pixels, not scaled for density.
                v.setPadding(16, 16, 16, 16);
                addView(v);
            }
        }

        public void setText(int resId) {
            title.setText(resId);
        }

        public void setText(CharSequence text) {
            title.setText(text);
        }

        public void setOnBackButtonClickListener(View.OnClickListener listener) {
            backButton.setOnClickListener(listener);
        }
    }

    /** An icon button of the bar. */
    public static class Button extends ImageView {
        public Button(Context context) {
            super(context);
            setPadding(8, 8, 8, 8);
        }

        public void setIconImage(int resId) {
            setImageResource(resId);
        }
    }

    /** A text button of the bar, hidden while it has no text. */
    public static class TextButton extends TextView {
        public TextButton(Context context) {
            super(context);
            setTextColor(Color.WHITE);
            setGravity(Gravity.CENTER);
            setPadding(16, 0, 16, 0);
            // Starts empty and GONE; setting text alone does not change the visibility.
            reset();
        }

        public void reset() {
            setText(null);
            setVisibility(GONE);
        }
    }

    /** A menu button (lobi_action_bar_menu_button, shown once it opens something) and a title. */
    public static class MenuButtonContent extends LinearLayout {
        private final TextView menuButton;
        private final TextView title;
        /**
         * Kept so that updateMenuButton can tell whether a listener was set.
         */
        private View.OnClickListener menuListener;

        public MenuButtonContent(Context context, AttributeSet attrs) {
            super(context, attrs);
            setGravity(Gravity.CENTER_VERTICAL);
            menuButton = new TextView(context);
            menuButton.setId(ResourceLookup.getId("id", "lobi_action_bar_menu_button"));
            menuButton.setText(ResourceLookup.getId("string", "lobi_menu"));
            title = new TextView(context);
            for (TextView v : new TextView[] { menuButton, title }) {
                v.setTextColor(Color.WHITE);
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                v.setPadding(16, 0, 16, 0);
                v.setSingleLine();
                addView(v);
            }
            // No listener exists yet at this point, so the menu button starts GONE.
            updateMenuButton();
        }

        public void setOnMenuButtonClickListener(View.OnClickListener listener) {
            menuListener = listener;
            // Setting a listener does not show the button by itself; updateMenuButton must be
            // called afterwards.
            menuButton.setOnClickListener(listener);
        }

        public void updateMenuButton() {
            menuButton.setVisibility(menuListener != null ? VISIBLE : GONE);
        }

        public void setText(CharSequence text) {
            title.setText(text);
        }
    }

    /** The current account's name, with the mark (lobi_action_bar_account) that accounts can be switched. */
    public static class SelectAccountContent extends MenuButtonContent {
        public SelectAccountContent(Context context, AttributeSet attrs) {
            super(context, attrs);
            TextView mark = new TextView(context);
            mark.setId(ResourceLookup.getId("id", "lobi_action_bar_account"));
            // Added after the menu button and title, so the mark sits to the right of the account
            // name.
            mark.setText("\u25bc");
            mark.setTextColor(Color.WHITE);
            addView(mark);
        }
    }
}
