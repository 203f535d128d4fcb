/*
 * Supplies images for Html.fromHtml text in forum chat. An emoticon gif link is swapped for a
 * bundled png from assets, and any other image shows a placeholder while a background task
 * downloads it. Both paths size images to a 25dp square. When a download finishes, the
 * placeholder's inner drawable is replaced and the text view's text is set again so it redraws.
 * Weak references let the view and drawable be collected while a download is still running.
 */
package com.netease.gameservice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import com.netease.gameforums.R;

import java.lang.ref.WeakReference;

public class ForumChatImageGetter implements Html.ImageGetter {
    Context mContext;
    WeakReference<TextView> mTextViewReference;

    /**
     * Creates the image getter, which loads images asynchronously and refreshes the text view
     *
     * @param context
     * @param textView
     */
    public ForumChatImageGetter(Context context, TextView textView) {
        // Application context, so a running task does not hold an activity.
        this.mContext = context.getApplicationContext();
        this.mTextViewReference = new WeakReference<TextView>(textView);
    }

    @Override
    public Drawable getDrawable(String source) {
        URLDrawable urlDrawable = new URLDrawable(mContext);
        Bitmap bitmap = null;

        // 本地获取表情标签
        int index = source.lastIndexOf("/");
        if(index >= 0){
            if(source.contains(".gif")){
                // Keeps only the file name and maps it to a png, so ".../smile.gif" becomes
                // "emoticon/default/smile.png".
                String tempURL= source.substring(index + 1).replace("gif", "png");
                tempURL = "emoticon/default/"+tempURL;
                bitmap = ResourceUtils.getAssetsImageWithCache(mContext, tempURL);
            }
        }


        // A missing asset leaves bitmap null and falls to the download path, as does any source
        // without a slash or ".gif".
        if (bitmap != null) {
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            Rect rect = getDefaultImageBounds(mContext);
            drawable.setBounds(rect);
            urlDrawable.drawable = drawable;
        } else {
            ImageGetterAsyncTask getterTask = new ImageGetterAsyncTask(urlDrawable);
            getterTask.execute(source);
        }

        // Returned at once; text is laid out with these fixed bounds, which is why loaded images
        // are sized to the same box.
        return urlDrawable;
    }

    public Rect getDefaultImageBounds(Context context) {
        final int w = DensityUtils.dpToPx(context, 25);
        final int h = DensityUtils.dpToPx(context, 25);
        Rect defaultBounds = new Rect(0, 0, w, h);
        return defaultBounds;
    }

    /**
     * Wraps a swappable inner drawable; draw delegates to whatever is set, starting with the
     * placeholder.
     */
    public class URLDrawable extends BitmapDrawable {
        protected Drawable drawable;

        @SuppressWarnings("deprecation")
        public URLDrawable(Context context) {
            setBounds(getDefaultImageBounds(context));
            drawable = context.getResources().getDrawable(R.drawable.default_img_background);
            drawable.setBounds(getDefaultImageBounds(context));
        }

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

    public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
        WeakReference<URLDrawable> mUrlDrawbleReference;

        public ImageGetterAsyncTask(URLDrawable drawable) {
            this.mUrlDrawbleReference = new WeakReference<URLDrawable>(drawable);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected Drawable doInBackground(String... params) {
            String source = params[0];
            // Runs off the main thread; a null bitmap leaves the placeholder in place.
            Bitmap bitmap = Commons.getNetworkImageWithCache(mContext, source);
            if (bitmap == null) {
                return null;
            }

            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
            Rect rect = getDefaultImageBounds(mContext);
            bitmapDrawable.setBounds(rect);
            return bitmapDrawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                // The drawable may already be collected if its text was dropped, in which case the
                // result is discarded.
                if (mUrlDrawbleReference.get() != null) {
                    mUrlDrawbleReference.get().drawable = result;
                }
                if (mTextViewReference.get() != null) {
                    // Setting the same text again makes the view rebuild its layout and draw the
                    // new inner drawable.
                    mTextViewReference.get().setText(mTextViewReference.get().getText());
                }
            }
        }
    }
}
