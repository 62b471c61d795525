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
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setMemoryCacheEnable(boolean enable) {
        memoryCache = enable;
    }

    /** Shows nothing new for an empty URL; a failed load keeps what is shown. */
    public void loadImage(final String url, final int size) {
        this.url = url;
        if (url == null || url.length() == 0) {
            return;
        }
        Bitmap cached = memoryCache ? CACHE.get(url) : null;
        if (cached != null) {
            setImageBitmap(cached);
            return;
        }
        Api.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap b = BitmapFactory.decodeStream(in);
                    if (b == null) {
                        return;
                    }
                    if (b.getWidth() > size || b.getHeight() > size) {
                        b = Bitmap.createScaledBitmap(b, size, size, true);
                    }
                    final Bitmap bitmap = b;
                    if (memoryCache) {
                        CACHE.put(url, bitmap);
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(ImageLoaderView.this.url)) {
                                setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    // the placeholder stays
                }
            }
        });
    }

    /** Drops the image and any load still running for this view. */
    public void release() {
        url = null;
        setImageDrawable(null);
    }
}
