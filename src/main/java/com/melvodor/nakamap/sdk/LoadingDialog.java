package com.melvodor.nakamap.sdk;

import android.app.ProgressDialog;
import android.content.Context;

/** The progress dialog shown while a request runs. */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    public void setLoadingText(String text) {
        setMessage(text);
    }
}
