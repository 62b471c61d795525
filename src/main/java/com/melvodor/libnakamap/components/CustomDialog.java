/*
 * Wraps a titleless Dialog around the lobi_custom_dialog layout and finds its title, message and
 * buttons by resource name. A button becomes visible only when its setter is called, so a caller
 * shows zero, one or two buttons by choosing which setters to call.
 */
package com.melvodor.libnakamap.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melvodor.nakamap.sdk.ResourceLookup;

/** The SDK's dialog: a title, a message and up to two buttons. */
public class CustomDialog extends Dialog {

    /**
     * The message can be set right after construction because the constructor has already set the
     * content view.
     */
    public static CustomDialog newInstance(Context context, String message) {
        final CustomDialog dialog = new CustomDialog(context);
        ((TextView) dialog.findViewById(ResourceLookup.getId("id", "lobi_dialog_message"))).setText(message);
        return dialog;
    }

    public CustomDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must follow requestWindowFeature, which the platform refuses once content is set; every
        // findViewById in the setters depends on this layout.
        setContentView(ResourceLookup.getId("layout", "lobi_custom_dialog"));
    }

    public void setDialogTitle(String title) {
        ((TextView) findViewById(ResourceLookup.getId("id", "lobi_dialog_title"))).setText(title);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton("lobi_dialog_negative_button", text, listener);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton("lobi_dialog_positive_button", text, listener);
    }

    /**
     * Shared by both button setters; the id names a Button in the layout, and making it visible is
     * what shows it.
     */
    private void setButton(String id, String text, View.OnClickListener listener) {
        final Button button = (Button) findViewById(ResourceLookup.getId("id", id));
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }
}
