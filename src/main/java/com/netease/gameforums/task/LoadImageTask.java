/*
 * Loads a bitmap from a URL through the image cache helper and sets it on an ImageView if that
 * view still exists. Context and view are held weakly, so the task neither keeps them alive nor
 * touches a collected view.
 */
package com.netease.gameforums.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ImageUtils;

import java.lang.ref.WeakReference;

public class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
    private WeakReference<Context> mContextReference;
    private String mUrl;
    private WeakReference<ImageView> mImageViewReference;
    private OnLoadListener mOnLoadListener;

    public LoadImageTask(Context context, String url, ImageView imageView, OnLoadListener onLoadListener) {
        mContextReference = new WeakReference<Context>(context.getApplicationContext());
        mUrl = url;
        mImageViewReference = new WeakReference<ImageView>(imageView);
        mOnLoadListener = onLoadListener;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        // An invalid URL or a collected context yields null, which onPostExecute reports as a
        // failed load.
        return Commons.verifyURL(mUrl) && mContextReference.get() != null
                ? ImageUtils.getNetworkImageWithCache(mContextReference.get(), mUrl) : null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            if (mOnLoadListener != null) {
                mOnLoadListener.onFinish(false);
            }
        } else {
            // The listener hears of success before the bitmap is set, and is told even when the
            // view has been collected.
            if (mOnLoadListener != null) {
                mOnLoadListener.onFinish(true);
            }
            if (mImageViewReference.get() != null) {
                mImageViewReference.get().setImageBitmap(bitmap);
            }
        }
    }

    public interface OnLoadListener {
        void onFinish(boolean isOK);
    }
}
