/*
 * Feeds a list view with video rows. setData swaps in the item list and refreshes, and getView
 * binds each item's title, duration, nickname and formatted play count into a recycled row.
 * loadImage fetches the cover and the uploader avatar through a Volley ImageLoader built on the
 * application's request queue and an LRU cache. Each image view keeps its in-flight request in its
 * tag, so a recycled row cancels the previous row's download before starting its own.
 */
package com.netease.gameforums.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.CcVideoItem;
import com.netease.gameforums.ui.widget.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CcVideoListAdapter extends BaseAdapter {
    /**
     * Held weakly so the adapter does not keep the Context alive; every use dereferences it again.
     */
    private WeakReference<Context> mCxtWeakRef;
    private ImageLoader mImageLoader;
    private List<CcVideoItem> mList = new ArrayList<CcVideoItem>();

    public CcVideoListAdapter(Context cxt) {
        mCxtWeakRef = new WeakReference<>(cxt);
        mImageLoader = new ImageLoader(((GameServiceApplication)mCxtWeakRef.get().getApplicationContext()).getVolleyRequestQueue(),
                ImageLruCache.getInstance(mCxtWeakRef.get()));
    }

    public void setData(List<CcVideoItem> data) {
        // Keeps the caller's list itself rather than a copy, then tells the attached view to
        // redraw.
        mList = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available; the holder is created once per
        // inflated row and cached in the row's tag, so later binds skip the findViewById lookups.
        if(convertView == null) {
            convertView = LayoutInflater.from(mCxtWeakRef.get()).inflate(R.layout.video_list_item_layout, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        CcVideoItem video = mList.get(position);

        holder.titleTv.setText(video.title);
        holder.timeTv.setText(Commons.convertCcVideoDuration(video.duration));
        holder.usernameTv.setText(video.nickname);

        String playCount = Commons.convertCCVideoCount(video.pv);
        // The formatted count gets a fixed Chinese suffix meaning plays.
        holder.playCountTv.setText(playCount + "次播放");

        loadImage(video.cover, holder.videoIv, R.drawable.default_img_video);
        // The avatar URL is built by Commons from the item's purl and ptype; if the result fails
        // verifyURL, loadImage shows the default avatar instead.
        loadImage(Commons.makeCcVideoUserAvatarUrl(mCxtWeakRef.get(), video.purl, video.ptype), holder.avatarIv, R.drawable.noavatar_middle);

        return convertView;
    }

    private class ViewHolder {
        private TextView titleTv, timeTv, usernameTv, playCountTv;
        private ImageView videoIv;
        private RoundedImageView avatarIv;

        private ViewHolder(View convertView) {
            videoIv = (ImageView)convertView.findViewById(R.id.iv_img_video);
            timeTv = (TextView)convertView.findViewById(R.id.tv_time);
            titleTv = (TextView)convertView.findViewById(R.id.tv_video_title);
            avatarIv = (RoundedImageView)convertView.findViewById(R.id.iv_user_avatar);
            usernameTv = (TextView)convertView.findViewById(R.id.tv_username);
            playCountTv = (TextView)convertView.findViewById(R.id.tv_play_count);
        }
    }

    private void loadImage(String url, ImageView imageView, int emptyImageId) {
        // A recycled view may still hold the ImageContainer from the row it showed before;
        // cancelling it stops that late image from landing on this row.
        Object previous = imageView.getTag();
        if (previous instanceof ImageLoader.ImageContainer) {
            ((ImageLoader.ImageContainer) previous).cancelRequest();
            imageView.setTag(null);
        }
        if (Commons.verifyURL(url)) {
            // The same placeholder serves as both the loading image and the error image.
            ImageLoader.ImageListener listener  = ImageLoader.getImageListener(imageView, emptyImageId, emptyImageId);
            imageView.setTag(mImageLoader.get(url, listener));
        } else {
            imageView.setImageResource(emptyImageId);
        }
    }
}
