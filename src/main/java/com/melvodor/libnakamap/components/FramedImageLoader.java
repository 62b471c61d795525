/*
 * Wraps an ImageLoaderView in a frame drawable, padded by the frame width so the image sits inside
 * the border; it shows the default icon until the URL given to loadImage has loaded.
 */
package com.melvodor.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.melvodor.nakamap.sdk.ResourceLookup;

/** An image in a frame: a placeholder until the URL given to loadImage has loaded. */
public class FramedImageLoader extends FrameLayout {
    private final ImageLoaderView image;

    public FramedImageLoader(Context context) {
        this(context, null);
    }

    public FramedImageLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(ResourceLookup.getId("drawable", "lobi_frame"));
        // The same pixel padding on every side, equal to the frame width from the dimens.
        int p = getResources().getDimensionPixelSize(ResourceLookup.getId("dimen", "lobi_frame_width"));
        setPadding(p, p, p, p);
        image = new ImageLoaderView(context);
        image.setImageResource(ResourceLookup.getId("drawable", "lobi_icon_default"));
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageLoaderView getImageLoaderView() {
        return image;
    }

    public void loadImage(String url) {
        // Every request is scaled to 128 by 128 pixels, whatever the size of the frame.
        image.loadImage(url, 128);
    }
}
