/*
 * Html.ImageGetter that returns an empty URLDrawable for each image source, then fetches the
 * bitmap on a background thread through ImageUtils.getNetworkImageWithCache. On the main thread
 * the bitmap is placed in the placeholder, and the TextView's text is set again so the layout
 * takes the new size. The view is held weakly so that a pending download does not keep a closed
 * screen alive. A failed download leaves the placeholder blank with zero bounds.
 */
package com.netease.gameforums.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Html 中的网络图片：先返回空白占位，下载完成后填入并刷新 TextView
 */
public class URLImageParser implements Html.ImageGetter {
    private WeakReference<TextView> mTextViewRef;
    private Context mContext;

    public URLImageParser(TextView textView, Context context) {
        mTextViewRef = new WeakReference<TextView>(textView);
        // The application context keeps the tasks from holding an Activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public Drawable getDrawable(String source) {
        URLDrawable drawable = new URLDrawable();
        // Each call starts its own download, even for a source already requested.
        new ImageGetterTask(drawable).execute(source);
        return drawable;
    }

    private class ImageGetterTask extends AsyncTask<String, Void, Bitmap> {
        private URLDrawable mDrawable;

        ImageGetterTask(URLDrawable drawable) {
            mDrawable = drawable;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return ImageUtils.getNetworkImageWithCache(mContext, params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            TextView textView = mTextViewRef.get();
            if (bitmap == null || textView == null) {
                return;
            }
            Drawable image = new BitmapDrawable(mContext.getResources(), bitmap);
            image.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            mDrawable.mDrawable = image;
            // Copying the bounds makes the span reserve the bitmap's pixel size, for example
            // 200×100 for a 200×100 bitmap, whatever the screen density.
            mDrawable.setBounds(image.getBounds());
            // Setting the text again makes the layout take the new size.
            textView.setText(textView.getText());
        }
    }

    private static class URLDrawable extends BitmapDrawable {
        Drawable mDrawable;

        @Override
        public void draw(Canvas canvas) {
            // Draws nothing until the download has finished.
            if (mDrawable != null) {
                mDrawable.draw(canvas);
            }
        }
    }
}
