package com.melvodor.nakamap.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.melvodor.libnakamap.components.ActionBar;

/** Puts the SDK's common parts on a screen's action bar. */
public final class ActionBarHelper {
    private ActionBarHelper() {
    }

    /** Adds the close button, which closes all the SDK's screens. */
    public static void applyMenu(Activity activity, ActionBar actionBar) {
        TextView close = new TextView(activity);
        close.setText(ResourceLookup.getId("string", "lobi_close"));
        close.setTextColor(Color.WHITE);
        close.setGravity(Gravity.CENTER);
        close.setPadding(16, 0, 16, 0);
        close.setOnClickListener(v -> ActivityLifecycleHelper.finishAll());
        actionBar.addActionButton(close);
    }

    /** Gives the bar the SDK's background. */
    public static void applyStyle(Activity activity, ActionBar actionBar) {
        actionBar.setBackgroundResource(ResourceLookup.getId("drawable", "lobi_action_bar_bg"));
    }

    /** Adds a text button (empty and hidden) to the bar. */
    public static ActionBar.TextButton addTextButton(Context context, ActionBar actionBar) {
        ActionBar.TextButton button = new ActionBar.TextButton(context);
        actionBar.addActionButton(button);
        return button;
    }

    /** Shows the bar's text buttons that have a text and hides the others. */
    public static void updateButtons(Context context, ActionBar actionBar) {
        for (int i = 0; i < actionBar.getChildCount(); i++) {
            View child = actionBar.getChildAt(i);
            if (child instanceof ActionBar.TextButton) {
                child.setVisibility(TextUtils.isEmpty(((TextView) child).getText()) ? View.GONE : View.VISIBLE);
            }
        }
    }
}
