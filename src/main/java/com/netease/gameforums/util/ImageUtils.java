/*
 * Loads bitmaps from app resources or the network through an in-memory LRU cache, and builds image
 * URLs with thumbnail or crop query parameters. Resource images are cached under a key passed
 * through MD5Utils, network images under their raw URL in the application's cache. downloadImage
 * does a blocking HTTP fetch that returns null on any failure, and getNetworkImageWithCache caches
 * only non-null results. calculateInSampleSize and decodeSampledBitmapFromResource decode a
 * resource at reduced size in two passes.
 */
package com.netease.gameforums.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * a image utils class
 */
public class ImageUtils {
    
    /**
     * Timeouts for downloadImage: 10 s to connect and 30 s for each read.
     */
    public static final int CONNECT_TIME_OUT_MILLIS_NORMAL = 10000;
    
    public static final int READ_TIME_OUT_MILLIS_NORMAL = 30000;
    
    public static final String KEY_OF_DEFAULT_FORUM_IMAGE = "key_of_default_forum_image";

    public static final String KEY_OF_DEFAULT_ICON_IMAGE = "key_of_default_icon_image";
    
    private static final String TAG = ImageUtils.class.getSimpleName();
    
    /**
     * Returns a drawable for a resource image and decodes it only on a cache miss. An
     * OutOfMemoryError during decoding is swallowed, which leaves the drawable without a bitmap.
     */
    public static Drawable getResourceImageWithCache(Context context,
            String key, int resId) {
        
        key = MD5Utils.generateMD5(key);
    
        // 先查找是否存在
        Bitmap bitmap = ImageLruCache.getInstance(context).getBitmap(key);
        
        if (bitmap == null) {
            try {
                bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                ImageLruCache.getInstance(context).putBitmap(key, bitmap);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        
        Drawable result = new BitmapDrawable(context.getResources(), bitmap);
        return result;
    }
    
    /**
     * Get bitmap which is cached and download from internet when necessary.
     * 
     * @param context
     * @param imageUrl
     * @return Bitmap
     */
    public static Bitmap getNetworkImageWithCache(Context context, final String imageUrl) {
        // Returns null when context is null, Commons.verifyURL rejects the URL, or the download
        // fails. On a cache miss the call blocks on the network, so it belongs off the main
        // thread.
        Bitmap bitmap = null;
        
        if (context != null && Commons.verifyURL(imageUrl)) {
            GameServiceApplication app = (GameServiceApplication)context.getApplicationContext();
            ImageLruCache imageCache = app.getImageCache();
            
            // 先查找是否存在
            try{
            bitmap = imageCache.getBitmap(imageUrl);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            
            if (bitmap == null) {
                // 下载图片，若下载后为null则不缓存
                try{
                bitmap = downloadImage(imageUrl);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    imageCache.putBitmap(imageUrl, bitmap);
                }
            }
        }
        
        return bitmap;
    }
    
    /**
     * 通过URL地址下载图片
     * 
     * @param url
     * @return Bitmap
     */
    public static Bitmap downloadImage(final String url) {
        // Every failure, including OutOfMemoryError, is printed and yields null; decodeStream also
        // yields null for data it cannot decode.
        Bitmap pic = null;
        
        InputStream is = null;
        
        try {
            // 连接
            URL myUrl = new URL(url);
            
            final HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setConnectTimeout(CONNECT_TIME_OUT_MILLIS_NORMAL);
            conn.setReadTimeout(READ_TIME_OUT_MILLIS_NORMAL);
            conn.connect();
            // 获取数据流
            is = conn.getInputStream();
            pic = BitmapFactory.decodeStream(is);
            
        } catch (MalformedURLException e) {
            System.out.println("[downloadImage->]MalformedURLException");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("[downloadImage->]IOException");
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            System.out.println("[downloadImage->]OutOfMemoryError");
        	e.printStackTrace();
        } catch (Exception e) {
            System.out.println("[downloadImage->]Exception");
        	e.printStackTrace();
        }finally{
        	 // 最后关闭
            try {
                // The stream is closed whether decoding succeeded or not, and close errors are
                // only printed.
                if (is != null)
                    is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        
        return pic;
    }
    
    public static String convertToScaledImgUrl(String imgUrl, int width,
            int height) {
        if (imgUrl == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        int index = imgUrl.indexOf("?");
        if (index != -1) {
            imgUrl = imgUrl.substring(0, index);
        }

        builder.append(imgUrl);
        builder.append("?imageView&thumbnail=").append(width).append("x")
                .append(height);
        return builder.toString();
    }

    /**
     * Strips the query in the same way but asks for a pixel size; e.g. p.jpg?a=b with 200 gives
     * p.jpg?imageView&pixel=200.
     */
    public static String convertToScaledImgUrl(String imgUrl, int pixel) {
        if (imgUrl == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        int index = imgUrl.indexOf("?");
        if (index != -1) {
            imgUrl = imgUrl.substring(0, index);
        }

        builder.append(imgUrl);
        builder.append("?imageView&pixel=").append(pixel);
        return builder.toString();
    }

    /**
     * Like the thumbnail form, but with y between the sizes and an extra axis=5 parameter; e.g.
     * 100 and 80 give ?imageView&thumbnail=100y80&axis=5.
     */
    public static String convertToCropImgUrl(String imgUrl, int width,
            int height) {
        if (imgUrl == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        int index = imgUrl.indexOf("?");
        if (index != -1) {
            imgUrl = imgUrl.substring(0, index);
        }

        builder.append(imgUrl);
        builder.append("?imageView&thumbnail=").append(width).append("y")
                .append(height).append("&axis=5");
        return builder.toString();
    }

    /**
     * The fixed key means repeated calls decode the resource only once while it stays cached.
     */
    public static Drawable getDefaultForumImage(Context context) {
        return getResourceImageWithCache(context, KEY_OF_DEFAULT_FORUM_IMAGE,
                R.drawable.default_forum_image);
    }

    public static Drawable getDefaultIconImage(Context context) {
        return getResourceImageWithCache(context, KEY_OF_DEFAULT_ICON_IMAGE,
                R.drawable.default_icon_background);
    }

    /**
     * Calculate image sample size.
     * 
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Reads the bounds filled in by a decode with inJustDecodeBounds set.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // When either side is too big, the shorter side divided by its requested size is truncated
        // to an int; e.g. 2000x1000 with 400x300 requested gives 1000/300 = 3. The result can be
        // 0, e.g. 2000x200 gives 200/300, which BitmapFactory treats like 1.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = (int) ((float) height
                        / reqHeight);
            } else {
                inSampleSize = (int) ((float) width / reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Decode the image with specific size.
     * 
     * @param res
     * @param resId
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
            int reqWidth, int reqHeight) {

        // 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // 调用上面定义的方法计算inSampleSize值
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);
        // 使用获取到的inSampleSize值再次解析图片
        options.inJustDecodeBounds = false;
        // options is reused, so inJustDecodeBounds must be cleared beforehand or this decode would
        // also return no bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
        return bitmap;
    }
}
