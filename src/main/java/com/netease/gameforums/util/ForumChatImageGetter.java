/*
 * Supplies inline images for Html-rendered chat text by returning a 25dp placeholder at once. The
 * placeholder is filled right away from a bundled emoticon asset, or later by a background
 * download. URLDrawable is the object handed to the text and draws whatever its inner drawable
 * currently is, so ImageGetterAsyncTask only swaps that field and re-sets the TextView's text to
 * redraw. The TextView and each wrapper are held weakly, so a finished download for a discarded
 * view is dropped.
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

import com.netease.gameforums.R;

import java.lang.ref.WeakReference;

public class ForumChatImageGetter implements Html.ImageGetter {
    Context mContext;
    WeakReference<TextView> mTextViewReference;
    public ForumChatImageGetter(Context context, TextView tv){
        // Keeps the application context so pending tasks, which reference this getter, do not hold
        // an Activity.
        mContext = context.getApplicationContext();
        mTextViewReference = new WeakReference<TextView>(tv);
    }

    @Override
    public Drawable getDrawable(String url) {
        URLDrawable urlDrawable = new URLDrawable(mContext);
        Bitmap img = null;
        int pos = url.lastIndexOf("/");
        if (pos >= 0 && url.contains(".gif")){
            String file_name = url.substring(pos+1).replace("gif", "png");
            file_name = "emoticon/default/" + file_name;
            img = ResourceUtils.getAssetsImageWithCache(mContext, file_name);
        }
        if (img != null){
            BitmapDrawable bitmapDrawable  = new BitmapDrawable(mContext.getResources(), img);
            Rect defaultImageBounds = getDefaultImageBounds(mContext);
            bitmapDrawable.setBounds(defaultImageBounds);
            urlDrawable.drawable = bitmapDrawable;
        }else {
            // With no asset image the placeholder is returned now and the download fills it in
            // later.
            ImageGetterAsyncTask getterTask = new ImageGetterAsyncTask(urlDrawable);
            getterTask.execute(url);
        }

        return urlDrawable;
    }

    public Rect getDefaultImageBounds(Context context){
        int width = DensityUtils.dpToPx(context, 25.0F);
        int height = DensityUtils.dpToPx(context, 25.0F);
        return new Rect(0, 0, width, height);
    }

    public class URLDrawable extends BitmapDrawable {
        protected Drawable drawable;
        public URLDrawable(Context context)
        {
            // The wrapper and its placeholder share one 25dp box, and downloads are sized to the
            // same box, so the line never changes height.
            setBounds(getDefaultImageBounds(context));
            drawable = context.getResources().getDrawable(R.drawable.default_img_background);
            drawable.setBounds(getDefaultImageBounds(context));
        }

        @Override
        public void draw(Canvas canvas) {
            if(drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

    public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable>{
        WeakReference<URLDrawable> mUrlDrawbleReference;
        public ImageGetterAsyncTask(URLDrawable drawable){
            mUrlDrawbleReference = new WeakReference<URLDrawable>(drawable);
        }

        @Override
        protected Drawable doInBackground(String... params) {
            String url = params[0];
            Bitmap bitmap = ImageUtils.getNetworkImageWithCache(mContext, url);
            if (bitmap == null) return null;
            BitmapDrawable bitmapDrawable  = new BitmapDrawable(bitmap);
            Rect defaultImageBounds = getDefaultImageBounds(mContext);
            bitmapDrawable.setBounds(defaultImageBounds);
            return bitmapDrawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                if (mUrlDrawbleReference.get() != null) {
                    mUrlDrawbleReference.get().drawable = result;
                }
                if (mTextViewReference.get() != null) {
                    // Setting the same text again makes the TextView lay out and draw its spans
                    // anew, picking up the swapped drawable.
                    mTextViewReference.get().setText(mTextViewReference.get().getText());
                }
            }
        }
    }

}
