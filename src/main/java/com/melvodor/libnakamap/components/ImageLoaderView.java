package com.melvodor.libnakamap.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import com.melvodor.nakamap.sdk.Api;

import java.io.InputStream;
import java.net.URL;

/** An ImageView that loads an image URL on the API's threads, scaled to a size, with a shared memory cache. */
public class ImageLoaderView extends ImageView {
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(64);
    private boolean memoryCache = true;
    private String url;

    public ImageLoaderView(Context context) {
        this(context, null);
    }

    public ImageLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMemoryCacheEnable(boolean enable) {
        memoryCache = enable;
    }

    /** An empty URL or a failed load keeps what is shown. */
    public void loadImage(final String url, final int size) {
        this.url = url;
        Bitmap cached = memoryCache && url != null ? CACHE.get(url) : null;
        if (cached != null) {
            setImageBitmap(cached);
        } else if (url != null && !url.isEmpty()) {
            Api.getExecutor().execute(() -> {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in), size, size, true);
                    if (memoryCache) {
                        CACHE.put(url, b);
                    }
                    post(() -> {
                        if (url.equals(this.url)) {
                            setImageBitmap(b);
                        }
                    });
                } catch (Exception e) {
                    // the placeholder stays
                }
            });
        }
    }

    /** Drops the image and any load still running for this view. */
    public void release() {
        url = null;
        setImageDrawable(null);
    }
}
