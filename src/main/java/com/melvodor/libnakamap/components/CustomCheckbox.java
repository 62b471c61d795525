/*
 * A CheckBox whose state is never saved or restored by the framework, because every constructor
 * turns saving off. It accepts a StyleableView style but ignores it.
 */
package com.melvodor.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.melvodor.nakamap.sdk.StyleableView;

/**
 * Checkbox with style.
 *
 */
public class CustomCheckbox extends CheckBox implements StyleableView {

	public CustomCheckbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// CHECKSTYLE:OFF
		setSaveEnabled(false);
		// CHECKSTYLE:ON
	}

	public CustomCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		// CHECKSTYLE:OFF
		setSaveEnabled(false);
		// CHECKSTYLE:ON
	}
	
	public CustomCheckbox(Context context) {
		super(context);
		// CHECKSTYLE:OFF
		setSaveEnabled(false);
		// CHECKSTYLE:ON
	}

	@Override
    public void setStyle(final StyleableView.Style style) {
    	// Do nothing.
    }
}
