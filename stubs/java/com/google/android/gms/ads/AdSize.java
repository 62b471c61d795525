// Stand-in for the Google Mobile Ads banner size (ads are not rebuilt); BANNER is the 320x50 banner.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(50);
    public final int height;

    public AdSize(int height) {
        this.height = height;
    }
}
