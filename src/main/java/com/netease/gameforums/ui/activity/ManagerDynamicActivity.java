/*
 * Shows the agent's posts as a list that grows downward. onCreate starts a first LoadTask with
 * minid 0, and each pull from the bottom starts another with the id of the last loaded item, so
 * pages are appended to mItems, which DynamicAdapter reads. Only the first load decides what the
 * loading widget shows. Tapping a picture opens the viewer over all pictures of that post, and
 * tapping the vote label runs a VoteTask that updates the item in place.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.model.ManagerDynamicItem;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.ToastUtils;
import com.netease.gameforums.util.VIPUrlHelper;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 专属客服的动态（写真集）。附加数据：value（GmProfile.getJsonString()）。
 * action=getFee 按 minid 往前分页取动态，上拉加载更早的；点图片看大图，点“赞”投票（action=vote）。
 */
public class ManagerDynamicActivity extends ManagerBaseActivity implements
        PullToRefreshBase.OnRefreshListener<ListView> {
    /**
     * Page size passed with each request.
     */
    private static final int LIMIT = 10;

    private PullToRefreshListView mListView;
    private LoadingWidget mLoadingView;
    /**
     * Only ever appended to in LoadTask.onPostExecute, so its last element is the one whose id
     * becomes the next minid.
     */
    private List<ManagerDynamicItem> mItems = new ArrayList<ManagerDynamicItem>();
    private DynamicAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initManagerView(R.layout.manager_dynamic_layout);
        ((TextView) findViewById(R.id.titlebar_title)).setText(TextUtils.isEmpty(mGmProfile.nickname)
                ? "动态" : mGmProfile.nickname + "的动态");
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mLoadingView.showLoadingLayout(getString(R.string.loading_text));
        mListView = (PullToRefreshListView) findViewById(R.id.lv_manager_dynamic);
        // Only pulling up from the end is enabled, since new data only arrives as further pages
        // appended below.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setOnRefreshListener(this);
        mListView.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.loading));
        mListView.getLoadingLayoutProxy().setPullLabel(getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.release_to_load));
        mAdapter = new DynamicAdapter();
        mListView.setAdapter(mAdapter);
        new LoadTask(0).execute();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Example: with items 30 down to 21 loaded, the pull requests minid 21. With nothing
        // loaded yet, for instance after a failed first load, it falls back to 0, which repeats
        // the first-page request and lets onPostExecute update the loading widget again.
        int minId = mItems.isEmpty() ? 0 : mItems.get(mItems.size() - 1).id;
        new LoadTask(minId).execute();
    }

    /** minid 为 0 取最新一页，否则取 id 小于 minid 的：{code:200, data:[ManagerDynamicItem]} */
    private class LoadTask extends AsyncTask<Void, Void, List<ManagerDynamicItem>> {
        private int mMinId;

        LoadTask(int minId) {
            mMinId = minId;
        }

        @Override
        protected List<ManagerDynamicItem> doInBackground(Void... params) {
            String url = VIPUrlHelper.getDynamicUrl(ManagerDynamicActivity.this, mAppDataHelper.getString("sid", ""),
                    getData(mAppDataHelper.getAccount(ManagerDynamicActivity.this)), getGameId(), mGmProfile.gmid,
                    mMinId, LIMIT);
            return loadList(url, new ItemParser<ManagerDynamicItem>() {
                @Override
                public ManagerDynamicItem parse(JSONObject json) {
                    return new ManagerDynamicItem(json);
                }
            });
        }

        @Override
        protected void onPostExecute(List<ManagerDynamicItem> result) {
            // Stops the pull indicator whatever the outcome, or the list would stay in its
            // refreshing state.
            mListView.onRefreshComplete();
            if (result != null) {
                // A failed request (null) leaves the existing items untouched; an empty page on a
                // later load only triggers the toast that everything has been loaded.
                mItems.addAll(result);
                mAdapter.notifyDataSetChanged();
                if (mMinId != 0 && result.isEmpty()) {
                    ToastUtils.showShort(ManagerDynamicActivity.this, getString(R.string.already_all));
                }
            }
            // The loading widget is touched only for the first page: null shows the failure
            // layout, an empty list the no-data layout, and otherwise it is hidden to reveal the
            // list.
            if (mMinId == 0) {
                if (result == null) {
                    mLoadingView.showFailLayout(null);
                } else if (result.isEmpty()) {
                    mLoadingView.showEmptyLayout(getString(R.string.loading_nodata));
                } else {
                    mLoadingView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sends a vote for one item and, on success, marks it voted and bumps its count locally
     * instead of reloading the list; a failed vote changes nothing.
     */
    private class VoteTask extends AsyncTask<Void, Void, Boolean> {
        private ManagerDynamicItem mItem;

        VoteTask(ManagerDynamicItem item) {
            mItem = item;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = VIPUrlHelper.getVoteUrl(ManagerDynamicActivity.this, mAppDataHelper.getString("sid", ""),
                    getData(mAppDataHelper.getAccount(ManagerDynamicActivity.this)), getGameId(), mItem.id, "add");
            return isSuccess(url);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                mItem.hasVote = true;
                mItem.voteCount++;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private class DynamicAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every text, listener and picture below is set again on each
            // call, not only when the view is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(ManagerDynamicActivity.this).inflate(R.layout.manager_dynamic_item, parent, false);
            }
            final ManagerDynamicItem item = mItems.get(position);
            ((TextView) convertView.findViewById(R.id.tv_dynamic_content)).setText(item.content);
            ((TextView) convertView.findViewById(R.id.tv_dynamic_time)).setText(item.time);
            TextView voteTv = (TextView) convertView.findViewById(R.id.tv_dynamic_vote);
            voteTv.setText((item.hasVote ? "已赞 " : "赞 ") + item.voteCount);
            // The listener is replaced on each bind so a recycled row votes for the item it
            // currently shows; taps on an already voted item do nothing.
            voteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.hasVote) {
                        new VoteTask(item).execute();
                    }
                }
            });
            LinearLayout picturesLayout = (LinearLayout) convertView.findViewById(R.id.llayout_dynamic_pictures);
            // Clears pictures left from the item this recycled row showed before, otherwise they
            // would pile up.
            picturesLayout.removeAllViews();
            // Each thumbnail is an 80dp square with 6dp gaps at the top and right, converted to
            // pixels for this screen.
            int size = ScreenUtil.dip2px(80);
            for (final String picture : item.pictureList) {
                ImageView imageView = new ImageView(ManagerDynamicActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(0, ScreenUtil.dip2px(6), ScreenUtil.dip2px(6), 0);
                picturesLayout.addView(imageView, params);
                // The placeholder shows both while loading and on error.
                mImageLoader.get(picture, ImageLoader.getImageListener(imageView,
                        R.drawable.default_img_background, R.drawable.default_img_background));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ManagerDynamicActivity.this, ImageViewerActivity.class);
                        // Builds the viewer's list form. For pictures a,b,c and a tap on b the
                        // extra is "b;ImageList=a,b,c", which ImageViewerActivity splits into
                        // three URLs and opens at index 1.
                        intent.putExtra("url", picture + ";ImageList=" + TextUtils.join(",", item.pictureList));
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }
    }
}
