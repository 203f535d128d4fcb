/*
 * Supplies images for forum post HTML shown in a TextView. getDrawable returns a placeholder
 * URLDrawable at once: a small 35 dp icon for GIF URLs, or a square as wide as the TextView
 * otherwise. It also queues an ImageGetterAsyncTask on the shared FIFO CommonThreadQueue. That
 * task downloads the image through Commons.getNetworkImageWithCache and sizes it against the
 * TextView width. It then swaps the image into the placeholder and re-sets the TextView's text so
 * the real image is laid out. Each queued run receives a Semaphore, which the task releases when
 * it finishes.
 */
package com.netease.gameservice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.widget.TextView;

import com.netease.gameservice.config.Constants;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

/**
 * 帖子中的图片获取器
 */
public class ThreadDetailImageGetter implements Html.ImageGetter {

    private final String TAG = ThreadDetailImageGetter.class.getSimpleName();

    /**
     * Smallest width or height, in pixels, that a loaded image is shown at; smaller images are
     * scaled up to it.
     */
    private final int MIN_SIZE = 48;

    /**
     * Pixel budgets passed to Commons.convertToScaledImgUrl for nosdn URLs: 720 × 720 for
     * full-size loading and 256 × 256 for reduced loading.
     */
    private final int PIXELS_WIFI = 720 * 720;
    private final int PIXELS_WEAK_NETWORK = 256 * 256;

    Context mContext;
    /**
     * Held weakly so a pending download does not keep a discarded view alive; the view is
     * refreshed only if it still exists.
     */
    WeakReference<TextView> mTextViewReference;
    /**
     * Width in pixels that big images are fitted to, and the side length of the big placeholder
     * square.
     */
    int mTextViewWidth = 0;

    public ThreadDetailImageGetter(Context context, TextView textView, int textviewWidth) {
        // The application context is kept because queued tasks may outlive the screen that created
        // this getter.
        mContext = context.getApplicationContext();
        mTextViewReference = new WeakReference<TextView>(textView);
        mTextViewWidth = textviewWidth;
    }

    @Override
    public Drawable getDrawable(String url) {
        if (url == null) {
            return null;
        }

        LogHelper.i(TAG, url);

        // 过滤站位图
        if (url.contains("attachimg.gif") || url.contains("back.gif")) {
            BitmapDrawable transparent = new BitmapDrawable(mContext.getResources());
            transparent.setBounds(new Rect(0, 0, 0, 0));
            return transparent;
        }

        URLDrawable urlDrawable = null;

        boolean isLittleBouns = false;
        // Any URL containing .gif gets the small 35 dp placeholder and the default icon image
        // instead of the big forum image.
        if (url.contains(".gif")) {
            isLittleBouns = true;
        }

        final URLDrawable urlDrawableFinal = new URLDrawable(mContext, isLittleBouns);
        urlDrawable = urlDrawableFinal;

        final boolean isLittleBounsFinal = isLittleBouns;
        if (urlDrawable != null) {
            final String urlFinal;
            // 相对网址修复
            if (url.startsWith("/")) {
                url = "http://" + ForumHelper.getHost(mContext) + url;
            }

            // The stored setting chooses the image size. FORUM_BIG_IMAGE always loads full size
            // and FORUM_SMALL_IMAGE always loads reduced. Any other value, including the default
            // FORUM_BIG_IMAGE_WIFI_ONLY, loads full size only on Wi-Fi. Full size strips a
            // .thumb.jpg suffix or scales nosdn URLs to 720 × 720. Reduced scales nosdn URLs to
            // 256 × 256 or appends .thumb.jpg.
            int forumImageType = AppDataHelper.getInstance(mContext).getInt("forum_image_types", Constants.FORUM_BIG_IMAGE_WIFI_ONLY);

            if (forumImageType == Constants.FORUM_BIG_IMAGE) {
                if (url.endsWith(".thumb.jpg")) {
                    url = url.replace(".thumb.jpg", "");
                } else if (url.contains("nosdn")) {
                    url = Commons.convertToScaledImgUrl(url, PIXELS_WIFI);
                }
            } else if (forumImageType == Constants.FORUM_SMALL_IMAGE) {
                if (url.contains("nosdn")) {
                    url = Commons.convertToScaledImgUrl(url, PIXELS_WEAK_NETWORK);
                } else if (!url.endsWith(".thumb.jpg")) {
                    url += ".thumb.jpg";
                }
            } else { // 网络触发处理
                if (NetWorkHelper.getNetworkType(mContext) == NetWorkHelper.NETWORK_WIFI) {
                    if (url.endsWith(".thumb.jpg")) {
                        url = url.replace(".thumb.jpg", "");
                    } else if (url.contains("nosdn")) {
                        url = Commons.convertToScaledImgUrl(url, PIXELS_WIFI);
                    }
                } else {
                    if (url.contains("nosdn")) {
                        url = Commons.convertToScaledImgUrl(url, PIXELS_WEAK_NETWORK);
                    } else if (!url.endsWith(".thumb.jpg")) {
                        url += ".thumb.jpg";
                    }
                }
            }

            // The rewritten URL is copied into a final variable so the queued listener, which runs
            // later, can use it.
            urlFinal = url;
            CommonThreadQueue.getInstance(10, CommonThreadQueue.Type.FIFO).addTaskToQueue(
                    new CommonThreadQueue.RunListener() {

                        @Override
                        public void run(Semaphore mSemaphore) {
                            // The task must release mSemaphore when it ends; onPostExecute does so
                            // whether or not an image was loaded.
                            new ImageGetterAsyncTask(urlFinal, urlDrawableFinal, isLittleBounsFinal, mSemaphore).execute();
                        }
                    });

        }
        return urlDrawable;
    }

    /**
     * Bounds for the small placeholder used with GIF URLs: 35 × 35 dp converted to pixels.
     */
    public Rect getLittleImageBounds(Context mContext) {
        int width = DensityUtils.dpToPx(mContext, 35);
        int height = DensityUtils.dpToPx(mContext, 35);
        Rect bounds = new Rect(0, 0, width, height);
        return bounds;
    }

    /**
     * A square as wide as the TextView, used before the real size is known and when a loaded image
     * reports no size.
     */
    public Rect getBigImageBounds(Context mContext) {
        Rect bounds = new Rect(0, 0, mTextViewWidth, mTextViewWidth);
        return bounds;
    }

    /**
     * On Android 4.4 (KITKAT) only, copies src to a mutable ARGB_8888 bitmap and makes every pixel
     * exactly equal to color transparent. On any other version src is returned unchanged.
     */
    private static Bitmap eraseBG(Bitmap src, int color) {

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            int width = src.getWidth();
            int height = src.getHeight();
            Bitmap b = src.copy(Bitmap.Config.ARGB_8888, true);
            b.setHasAlpha(true);

            int[] pixels = new int[width * height];

            src.getPixels(pixels, 0, width, 0, 0, width, height);

            for (int i = 0; i < width * height; i++) {
                if (pixels[i] == color) {
                    pixels[i] = Color.TRANSPARENT;
                }
            }
            b.setPixels(pixels, 0, width, 0, 0, width, height);
            return b;
        }
        return src;
    }

    /**
     * The placeholder handed to Html at once. It draws whatever inner drawable it holds: first a
     * default image, later the downloaded one set by onPostExecute.
     */
    public class URLDrawable extends BitmapDrawable {
        protected Drawable drawable;

        @SuppressWarnings("deprecation")
        public URLDrawable(Context context, boolean isLittleBouns) {
            Rect bounds;
            if (isLittleBouns) {
                bounds = getLittleImageBounds(context);
                drawable = ImageUtils.getDefaultIconImage(context);
            } else {
                bounds = getBigImageBounds(context);
                drawable = ImageUtils.getDefaultForumImage(context);
            }

            // Both drawables get the same bounds, since the span sizes itself from this drawable
            // while draw delegates to the inner one.
            setBounds(bounds);
            drawable.setBounds(bounds);
        }

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

    public class ImageGetterAsyncTask extends AsyncTask<Semaphore, Void, Drawable> {
        String mUrl;
        WeakReference<URLDrawable> mURLDrawableReference;
        /**
         * Kept weakly; if the semaphore has been collected by the time the task ends, no release
         * happens.
         */
        WeakReference<Semaphore> mSemaphoreReference;

        public ImageGetterAsyncTask(String url, URLDrawable URLDrawable, boolean isLittleBouns, Semaphore mSemaphore) {
            mURLDrawableReference = new WeakReference<URLDrawable>(URLDrawable);
            mUrl = new String(url);
            mSemaphoreReference = new WeakReference<Semaphore>(mSemaphore);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected Drawable doInBackground(Semaphore... params) {
            /**
             * 首先获取指定URL的remote或者local图片，如果失败，对图片进行rescale可能性的判断，如果成功，需要对rescale的新地址进行缓存
             */
            Drawable drawable = null;
            Bitmap bitmap;

            // The first try uses the URL chosen in getDrawable. On failure a second URL is tried:
            // a nosdn URL is scaled to 256 × 256, a plain URL gets .thumb.jpg, and a thumbnail URL
            // loses its .thumb.jpg suffix.
            bitmap = Commons.getNetworkImageWithCache(mContext, mUrl);
            if (bitmap == null) {
                if (mUrl.contains("nosdn")) {
                    mUrl = Commons.convertToScaledImgUrl(mUrl, PIXELS_WEAK_NETWORK);
                } else if (!mUrl.endsWith(".thumb.jpg")) {
                    mUrl += ".thumb.jpg";
                } else {
                    mUrl = mUrl.replace(".thumb.jpg", "");
                }

                bitmap = Commons.getNetworkImageWithCache(mContext, mUrl);
            }

            if (bitmap == null) {
                return null;
            }

            // For GIFs on KITKAT, eraseBG makes pure black pixels transparent.
            if (mUrl.contains(".gif")) {
                bitmap = eraseBG(bitmap, Color.BLACK);
            }

            drawable = new BitmapDrawable(mContext.getResources(), bitmap);
            Rect bounds;
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            LogHelper.i(TAG, mUrl + "\n" + width + "x" + height);

            // Sizing keeps the aspect ratio. Images wider than half the TextView are fitted to its
            // full width, then if either side is under MIN_SIZE the shorter side is raised to
            // MIN_SIZE. With a 600 px view, 400 × 200 becomes 600 × 300. A 30 × 20 image is not
            // over 300 wide, but 20 < 48, so it becomes 72 × 48.
            if (height > 0 && width > 0) {
                float originWH = width * 1.0f / height;
                if (width > mTextViewWidth / 2) {
                    width = mTextViewWidth;
                    height = (int) (mTextViewWidth / originWH);
                }
                if (width < MIN_SIZE || height < MIN_SIZE) {
                    if (width > height) {
                        width = (int) (MIN_SIZE * originWH);
                        height = MIN_SIZE;
                    } else {
                        width = MIN_SIZE;
                        height = (int) (MIN_SIZE / originWH);
                    }
                }
                bounds = new Rect(0, 0, width, height);
            } else {
                bounds = getBigImageBounds(mContext);
            }

            drawable.setBounds(bounds);
            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // A null result leaves the default image in place; only the semaphore is released.
            if (result != null) {
                if (mURLDrawableReference.get() != null) {
                    mURLDrawableReference.get().setBounds(result.getBounds());
                    // Bounds are copied to the placeholder along with the new image, so the span
                    // reserves the loaded image's size.
                    mURLDrawableReference.get().drawable = result;
                }
                if (mTextViewReference.get() != null) {
                    TextView _tv = mTextViewReference.get();
                    // Setting the same text again makes the TextView lay out its spans anew,
                    // picking up the new bounds.
                    _tv.setText(_tv.getText());
                }
            }
            // Hands back the permit the queue passed to run; this also happens when loading
            // failed.
            if (mSemaphoreReference != null && mSemaphoreReference.get() != null) {
                mSemaphoreReference.get().release();
            }
        }
    }
}
