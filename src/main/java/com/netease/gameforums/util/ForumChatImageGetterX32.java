/*
 * Resolves inline forum images for Html-rendered text. URLs with ".gif" get a 25dp icon box; other
 * images start as a square as wide as the TextView and are resized to the image's aspect ratio
 * once downloaded. getDrawable tries a bundled emoticon asset first. Otherwise it makes relative
 * URLs absolute and rewrites the URL toward a large or small variant, chosen by the saved
 * image-size preference and the network type, then starts ImageGetterAsyncTask. The task
 * downloads, retries once with the other variant on failure, then swaps the result into the
 * returned URLDrawable and re-sets the TextView's text so layout uses the new bounds.
 */
package com.netease.gameforums.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import com.netease.gameforums.config.Constants;

import java.lang.ref.WeakReference;

public class ForumChatImageGetterX32 implements Html.ImageGetter {
    public static final String TAG = ForumChatImageGetterX32.class.getSimpleName();

    Context mContext;
    int mTextViewWidth = 0;
    WeakReference<TextView> mTextViewReference;
    public ForumChatImageGetterX32(Context context, TextView tv, int width){
        mContext = context.getApplicationContext();
        mTextViewReference = new WeakReference<TextView>(tv);
        // Pixel width used for large images; a value of 0 gives large placeholders an empty box.
        mTextViewWidth = width;
    }

    @Override
    public Drawable getDrawable(String url) {
        LogHelper.i(TAG, url);
        Bitmap img = null;
        boolean isLittleBouns = false;
        if (url.contains(".gif")){
            isLittleBouns = true;
        }
        URLDrawable urlDrawable = new URLDrawable(mContext, isLittleBouns);
        int pos = url.lastIndexOf("/");
        // Only gif URLs containing "/image" are tried as local emoticons; ".../image/smile.gif"
        // maps to asset "emoticon/default/smile.png".
        if (pos >= 0 && url.contains(".gif") && url.contains("/image")){
            String file_name = url.substring(pos+1).replace("gif", "png");
            file_name = "emoticon/default/" + file_name;
            img = ResourceUtils.getAssetsImageWithCache(mContext, file_name);
        }
        if (img != null){
            BitmapDrawable bitmapDrawable  = new BitmapDrawable(mContext.getResources(), img);
            bitmapDrawable.setBounds(getLittleImageBounds(mContext));
            urlDrawable.drawable = bitmapDrawable;
        }else {
            if (url.startsWith("/")) {
                url = "http://" + ForumHelper.getHost(mContext) + url;
            }

            // The preference defaults to FORUM_BIG_IMAGE_WIFI_ONLY; any value other than the big
            // and small constants takes the network-dependent branch below.
            int image_type = AppDataHelper.getInstance(mContext).getInt("forum_image_types", Constants.FORUM_BIG_IMAGE_WIFI_ONLY);

            if (image_type == Constants.FORUM_BIG_IMAGE){
                // Large variant: a ".thumb.jpg" suffix is stripped ("a.jpg.thumb.jpg" becomes
                // "a.jpg"), while "nosdn" URLs are converted with 262144.
                if (url.endsWith(".thumb.jpg")){
                    url = url.replace(".thumb.jpg", "");
                }else if (url.contains("nosdn")){
                    url = ImageUtils.convertToScaledImgUrl(url, 262144);
                }
            }else if (image_type == Constants.FORUM_SMALL_IMAGE){
                // Small variant: "nosdn" URLs are converted with 65536, and other URLs get
                // ".thumb.jpg" appended unless they already end with it.
                if (url.contains("nosdn")){
                    url = ImageUtils.convertToScaledImgUrl(url, 65536);
                }else if (!url.endsWith(".thumb.jpg")){
                    url = url + ".thumb.jpg";
                }
            }else {
                // On Wi-Fi the large rewrite is used; on any other network type the small one is
                // used.
                if (NetWorkHelper.getNetworkType(mContext) == NetWorkHelper.NETWORK_WIFI) {
                    if (url.endsWith(".thumb.jpg")) {
                        url = url.replace(".thumb.jpg", "");
                    }else if (url.contains("nosdn")){
                        url = ImageUtils.convertToScaledImgUrl(url, 262144);
                    }

                }else {
                    if (url.contains("nosdn")){
                        url = ImageUtils.convertToScaledImgUrl(url, 65536);
                    }else if (!url.endsWith(".thumb.jpg")){
                        url = url + ".thumb.jpg";
                    }
                }
            }

            new ImageGetterAsyncTask(url, urlDrawable, isLittleBouns).execute();
        }

        return urlDrawable;
    }

    public Rect getLittleImageBounds(Context context){
        int width = DensityUtils.dpToPx(context, 25.0F);
        int height = DensityUtils.dpToPx(context, 25.0F);
        Rect rect = new Rect(0, 0, width, height);
        return rect;
    }

    public Rect getBigImageBounds(Context context){
        // Square box as wide as the text view, used until the real aspect ratio is known.
        return new Rect(0, 0, mTextViewWidth, mTextViewWidth);
    }

    public class URLDrawable extends BitmapDrawable {
        protected Drawable drawable;
        public URLDrawable(Context context, boolean isLittleBouns)
        {
            Rect bounds;
            if (isLittleBouns) {
                bounds = getLittleImageBounds(context);
                drawable = ImageUtils.getDefaultIconImage(context);
            }else {
                bounds = getBigImageBounds(context);
                drawable = ImageUtils.getDefaultForumImage(context);
            }
            setBounds(bounds);
            drawable.setBounds(bounds);
        }

        @Override
        public void draw(Canvas canvas) {
            if(drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

    public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable>{
        WeakReference<URLDrawable> mURLDrawableReference;
        String mUrl;
        boolean mIsLittleBouns;
        public ImageGetterAsyncTask(String url, URLDrawable drawable, boolean isLittle){
            mURLDrawableReference = new WeakReference<URLDrawable>(drawable);
            mUrl = new String(url);
            mIsLittleBouns = isLittle;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            Bitmap bitmap = ImageUtils.getNetworkImageWithCache(mContext, mUrl);
            if (bitmap == null){
                // retry with the other image size
                if (mUrl.contains("nosdn")){
                    mUrl = ImageUtils.convertToScaledImgUrl(mUrl, 65536);
                }else if (!mUrl.endsWith(".thumb.jpg")){
                    // For example "a.jpg" is retried as "a.jpg.thumb.jpg", and "a.jpg.thumb.jpg"
                    // as "a.jpg".
                    mUrl = mUrl + ".thumb.jpg";
                }else {
                    mUrl = mUrl.replace(".thumb.jpg", "");
                }

                bitmap = ImageUtils.getNetworkImageWithCache(mContext, mUrl);
            }

            // Only one retry is made; if it also fails the task returns null and the placeholder
            // stays in place.
            if (bitmap == null)
                return null;
            BitmapDrawable bitmapDrawable  = new BitmapDrawable(mContext.getResources(), bitmap);
            if (mIsLittleBouns) {
                bitmapDrawable.setBounds(getLittleImageBounds(mContext));
            }else {


                int width = bitmapDrawable.getIntrinsicWidth();
                int height = bitmapDrawable.getIntrinsicHeight();
                LogHelper.i(TAG, mUrl + "--" + width + "--" + height);
                Rect bounds;
                // With a width of 600 and a 300x200 bitmap the box becomes 600x400; a non-positive
                // intrinsic size falls back to the square box.
                if (height <= 0 || width <= 0) {
                    bounds = getBigImageBounds(mContext);
                }else {
                    // fill the text view width, keeping the aspect ratio
                    bounds = new Rect(0, 0, mTextViewWidth, mTextViewWidth * height / width);
                }

                bitmapDrawable.setBounds(bounds);
            }
            return bitmapDrawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                if (mURLDrawableReference.get() != null) {
                    // The wrapper takes the result's bounds so the re-set text reserves the
                    // downloaded image's real size rather than the placeholder's.
                    mURLDrawableReference.get().setBounds(result.getBounds());
                    mURLDrawableReference.get().drawable = result;
                }
                if (mTextViewReference.get() != null) {
                    mTextViewReference.get().setText(mTextViewReference.get().getText());
                }
            }
        }
    }

}
