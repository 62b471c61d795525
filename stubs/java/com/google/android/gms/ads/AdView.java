// Stand-in for the Google Mobile Ads banner view (ads are not rebuilt): a grey box that reads "AD" once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
        setBackgroundColor(0xff808080);
        setTextColor(0xffffffff);
        setGravity(Gravity.CENTER);
    }

    public void setAdUnitId(String id) {
        setContentDescription(id);
    }

    public void setAdSize(AdSize size) {
        setMinimumHeight(size.height);
    }

    public void loadAd() {
        setText("AD");
    }
}
