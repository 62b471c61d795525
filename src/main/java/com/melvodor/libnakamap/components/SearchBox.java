/*
 * Puts a single-line SearchEditText with the lobi_search hint inside a frame. A caller gets it
 * from getEditText and sets an OnTextChangedListener, which receives the whole text after each
 * edit rather than the changed range.
 */
package com.melvodor.libnakamap.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.melvodor.nakamap.sdk.ResourceLookup;

/** A search field: its EditText reports each change of its text. */
public class SearchBox extends FrameLayout {

    public interface OnTextChangedListener {
        void onTextChanged(String text);
    }

    public static class SearchEditText extends EditText {
        public SearchEditText(Context context) {
            super(context);
        }

        /**
         * Each call adds one more watcher, and earlier listeners keep being notified; the listener
         * is called without a null check, so it must not be null.
         */
        public void setOnTextChangedListener(final OnTextChangedListener listener) {
            addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every change, including text set from code, and passes the full
                    // new text.
                    listener.onTextChanged(s.toString());
                }
            });
        }
    }

    private final SearchEditText editText;

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new SearchEditText(context);
        editText.setSingleLine();
        editText.setHint(ResourceLookup.getId("string", "lobi_search"));
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public SearchEditText getEditText() {
        return editText;
    }
}
