package com.netease.gameforums.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.app.GameServiceApplication;

/**
 * 图片内存缓存，供 Volley ImageLoader 及直接读写使用
 *
 * There is one cache per process: getInstance returns the Application's getImageCache(), so the
 * two ways callers reach it share the same entries. Its size is 1/8 of the heap, counted in bytes.
 */
public class ImageLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    private static ImageLruCache sFallback = null;

    public ImageLruCache(Context context) {
        super((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
    }

    public static synchronized ImageLruCache getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof GameServiceApplication) {
            return ((GameServiceApplication) app).getImageCache();
        }
        if (sFallback == null) {
            sFallback = new ImageLruCache(app);
        }
        return sFallback;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return url == null ? null : get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            put(url, bitmap);
        }
    }

    /**
     * @return whether an entry was held under this key
     */
    public boolean removeBitmap(String url) {
        return url != null && remove(url) != null;
    }
}
