/*
 * Binds a grid of image paths for a picker in which position 0 is a take-photo entry and every
 * other position is a selectable image. The selection lives in the static mSelectedImageList,
 * shared by all adapter instances and capped at ten paths. Each image click toggles its path in
 * that list, updates the check mark and dark overlay, and hands the list to OnImageClickListener.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.netease.gameforums.R;
import com.netease.gameforums.util.ToastUtils;

import java.util.LinkedList;
import java.util.List;

public class SelectImageAdapter extends CommonAdapter<String> {

    private Context mContext;
    /**
     * Static, so the selection outlives any single adapter and nothing here clears it; paths are
     * compared with equals, so duplicate paths in datas share one selection state.
     */
    public static List<String> mSelectedImageList = new LinkedList<>();
    private OnImageClickListener mOnImageClickListener = null;

    public SelectImageAdapter(Context context, List<String> datas,
                              int layoutId) {
        super(context.getApplicationContext(), datas, layoutId);
        mContext = context.getApplicationContext();
    }

    /**
     * Resets the check mark, image and overlay first so a reused view does not keep a previous
     * item's state.
     */
    @Override
    public void convert(CommonViewHolder helper, final String item,
                        final int positon) {
        final ImageView mImageView = (ImageView) helper.getView(R.id.id_item_image);
        final ImageView mSelect = (ImageView) helper.getView(R.id.id_item_select);
        mSelect.setBackgroundResource(R.drawable.picture_unselected);
        mImageView.setImageResource(R.drawable.pictures_no);
        mImageView.setColorFilter(null);
        // The first item is the take-photo entry
        if (positon == 0) {
            mSelect.setVisibility(View.GONE);
            // An OutOfMemoryError while setting the drawable is printed and the placeholder set
            // above stays.
            try {
                mImageView.setImageResource(R.drawable.toolbox_takephoto_selector);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            mImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The take-photo click passes the current selection unchanged; the listener
                    // decides what to do with it.
                    if (mOnImageClickListener != null) {
                        mOnImageClickListener.onImageClick(mSelectedImageList,
                                item, positon);
                    }
                }
            });

        } else {
            mSelect.setVisibility(View.VISIBLE);
            helper.setImageByPath(R.id.id_item_image, item);
            mImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mSelectedImageList.contains(item)) {
                        mSelectedImageList.remove(item);
                        mSelect.setBackgroundResource(R.drawable.picture_unselected);
                        mImageView.setColorFilter(null);
                    } else {
                        // With ten paths already selected, tapping an unselected image only shows
                        // a toast and returns without calling the listener; removing a path has no
                        // limit.
                        if (mSelectedImageList.size() >= 10) {
                            ToastUtils.showShort(mContext, "最多只能选取10张");
                            return;
                        }
                        mSelectedImageList.add(item);
                        mSelect.setBackgroundResource(R.drawable.choose_pressed);
                        mImageView.setColorFilter(Color
                                .parseColor("#80000000"));
                    }
                    if (mOnImageClickListener != null) {
                        mOnImageClickListener.onImageClick(mSelectedImageList,
                                item, positon);
                    }
                }
            });
            // Restores the selected look when binding a path that is already in the shared list.
            if (mSelectedImageList.contains(item)) {
                mSelect.setBackgroundResource(R.drawable.choose_pressed);
                mImageView.setColorFilter(Color.parseColor("#80000000"));
            }
        }
    }

    public interface OnImageClickListener {
        public void onImageClick(List<String> selectedImages, String imagePath,
                                 int position);
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        mOnImageClickListener = listener;
    }

}
