package com.netease.gameforums.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * 资源读取
 */
public class ResourceUtils {
    private static final String TAG = "ResourceUtils";
    private static final String CACHE_KEY_PREFIX = "assets://";

    /**
     * Decodes an image from assets, kept in ImageLruCache under "assets://" + path. A missing
     * asset gives null.
     */
    public static Bitmap getAssetsImageWithCache(Context context, String assetPath) {
        ImageLruCache cache = ImageLruCache.getInstance(context);
        Bitmap bitmap = cache.getBitmap(CACHE_KEY_PREFIX + assetPath);
        if (bitmap == null) {
            try {
                InputStream is = context.getAssets().open(assetPath);
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
                LogHelper.i(TAG, e.toString());
                return null;
            }
            cache.putBitmap(CACHE_KEY_PREFIX + assetPath, bitmap);
        }
        return bitmap;
    }

    /**
     * @return the id of the app's resource with this name and type, 0 if none
     */
    public static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
