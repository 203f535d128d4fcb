/*
 * Shows a grid of forum medals passed in by the launching Intent under the key "medal", with a
 * line stating how many there are. onCreate sets the layout, then initView binds the title bar and
 * grid, then initData builds a Volley ImageLoader and, if the list exists, fills the total text
 * and attaches GridViewAdapter. The adapter reuses cell views through a holder and loads each
 * medal image into a GIF-capable view, cancelling any earlier load on that holder.
 */
package com.netease.gameservice.ui.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameservice.app.BaseActivity;
import com.netease.gameservice.app.GameServiceApplication;
import com.netease.gameservice.model.ForumMedal;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ImageLruCache;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * @File: ForumMedalsActivity.java
 * @Package com.netease.gameservice.ui.activity
 */

public class ForumMedalsActivity extends BaseActivity implements View.OnClickListener{
    private GridView mGridView;
    private GridViewAdapter mAdapter;
    private List<ForumMedal> mForumMedalList;
    /**
     * Shares the application's Volley queue and image cache; it is built in initData before the
     * adapter, which uses it in getView.
     */
    private ImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_medals_layout);
        setStatusBar(findViewById(R.id.common_titlebar));
        initView();
        // initData must follow initView because it attaches the adapter to mGridView, which
        // initView looks up.
        initData();
    }

    private void initView(){
        TextView mTitleBarTv = (TextView)findViewById(R.id.titlebar_title);
        mTitleBarTv.setText(R.string.forum_my_medals);
        LinearLayout mTitleBarBackBtn = (LinearLayout)findViewById(R.id.titlebar_back_btn);
        mTitleBarBackBtn.setOnClickListener(this);
        mGridView = (GridView)findViewById(R.id.gv_forum_medal_gridview);
    }

    private void initData(){
        RequestQueue requestQueue = ((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue();
        mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(this));
        // May be null when the extra is absent; then neither the total text nor the adapter is set
        // and the grid stays empty.
        mForumMedalList = getIntent().getParcelableArrayListExtra("medal");
        if (mForumMedalList != null) {
            String str = getString(R.string.forum_my_total_medals);
            // String.replace swaps every "0" in the resource text, so for 3 medals each "0"
            // becomes " <font color="#fffc08">3</font> "; Html.fromHtml then renders the count in
            // that color.
            str = str.replace("0"," <font color=\"#fffc08\">" + mForumMedalList.size() + "</font> ");
            TextView textView = (TextView) findViewById(R.id.tv_forum_medal_total);
            textView.setText(Html.fromHtml(str));
            mAdapter = new GridViewAdapter(mForumMedalList);
            mGridView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    class GridViewAdapter extends BaseAdapter {

        private List<ForumMedal> mList;

        public GridViewAdapter(List<ForumMedal> list) {
            mList = list;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyViewHolder viewHolder;
            // A new cell is inflated and its views are cached in a holder stored as the tag; a
            // recycled cell reuses that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(ForumMedalsActivity.this).
                        inflate(R.layout.forum_medal_grid_item, parent,false);
                viewHolder = new MyViewHolder();
                viewHolder.textView = (TextView) convertView.findViewById(R.id.tv_medal_title);
                viewHolder.imageView = (GifImageView) convertView.findViewById(R.id.giv_medal_image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MyViewHolder) convertView.getTag();
            }
            // A recycled cell may still have a load pending for an earlier position; cancelling it
            // stops that image from landing on this medal.
            if (viewHolder.imageContainer != null) {
                viewHolder.imageContainer.cancelRequest();
                viewHolder.imageContainer = null;
            }
            ForumMedal medal = (ForumMedal) getItem(position);
            if (medal != null) {
                viewHolder.textView.setText(medal.name);
                // Shows default_icon_background both while loading and when the load fails.
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewHolder.imageView,
                        R.drawable.default_icon_background, R.drawable.default_icon_background);
                if (Commons.verifyURL(medal.imageUrl)){
                    viewHolder.imageContainer = mImageLoader.get(medal.imageUrl,listener);
                }else{
                    viewHolder.imageView.setImageResource(R.drawable.default_icon_background);
                }
            }
            return convertView;
        }

        /**
         * imageContainer tracks the request in flight so the next getView on this cell can cancel
         * it.
         */
        class MyViewHolder {
            TextView textView;
            GifImageView imageView;
            ImageLoader.ImageContainer imageContainer;
        }
    }
}
