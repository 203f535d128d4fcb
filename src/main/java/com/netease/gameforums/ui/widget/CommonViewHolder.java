package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.netease.gameforums.util.ImageUtils;

/**
 * View holder of CommonAdapter: keeps the row view in its tag and caches the child views by id.
 */
public class CommonViewHolder {
    private static final int THUMBNAIL_SIZE = 200;
    private final SparseArray<View> mViews = new SparseArray<View>();
    private final View mConvertView;

    private CommonViewHolder(Context context, ViewGroup parent, int layoutId) {
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    public static CommonViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            return new CommonViewHolder(context, parent, layoutId);
        }
        return (CommonViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    public View getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return view;
    }

    /** Shows a small copy of the image file at path. */
    public CommonViewHolder setImageByPath(int viewId, String path) {
        Bitmap bitmap = decodeThumbnail(path, THUMBNAIL_SIZE);
        if (bitmap != null) {
            ((ImageView) getView(viewId)).setImageBitmap(bitmap);
        }
        return this;
    }

    /** The image file at path, decoded at about size x size pixels, or null. */
    public static Bitmap decodeThumbnail(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Math.max(1, ImageUtils.calculateInSampleSize(options, size, size));
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
