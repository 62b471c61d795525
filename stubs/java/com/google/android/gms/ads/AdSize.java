// Stand-in for the Google Mobile Ads banner size (ads are not rebuilt); a is the 320x50 banner.
package com.google.android.gms.ads;

public class AdSize {
  public static final AdSize a = new AdSize(320, 50);
  public final int width, height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
