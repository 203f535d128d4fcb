/*
 * Shows a ranked list of hot forum posts fetched from the URL passed in the "url" extra. getData
 * shows the loading widget and hides the list, then starts RefreshThreadTask. That task calls
 * getHotList on a worker thread, which downloads the JSON, clears mHostPostList and refills it
 * from the "list" array. Back on the UI thread, onPostExecute picks the list, no-data or error
 * view and copies the items into the adapter. A pull-down refresh reruns the same task without the
 * loading view, and the pull indicator is closed one second after each load. Tapping a post opens
 * its thread-detail screen, with the activity chosen by the stored "forum_new_api" flag.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.HotPostItem;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumHotPostListActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
    /**
     * Intent extra key for the URL to load. If it is missing or empty, no request is made and the
     * no-data view is shown.
     */
    public static final String INTENT_FLAG = "url";
    private static final String TAG = "ForumHotPostListActivity";
    private PullToRefreshListView mListView;
    private String mUrl;
    /**
     * Filled on the worker thread by getHotList. The adapter keeps its own copy, made in
     * setListData, so clearing this list during a reload does not change the rows on screen.
     */
    private List<HotPostItem> mHostPostList;
    private HotPostListAdapter mAdapter;
    private GameServiceApplication mApplication;
    private LoadingWidget mLoadingWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_hot_post_list_activity_layout);
        setStatusBar(findViewById(R.id.common_titlebar));
        initView();
        initData();
        initListener();
    }

    private void initView() {
        ((TextView) findViewById(R.id.titlebar_title)).setText(getString(R.string.forum_hot_post_list));
        mListView = (PullToRefreshListView) findViewById(R.id.lv_hot_post_list);
        mLoadingWidget = (LoadingWidget) findViewById(R.id.loading_view);
    }

    private void initData() {
        // -1 is the fallback when no forum game id has been saved.
        int gameId = AppDataHelper.getInstance(this).getInt("forum_game_id", -1);
        Commons.getConfigListFromDataBase(this, gameId, 0);
        String url = getIntent().getStringExtra(INTENT_FLAG);
        mUrl = url;
        // The list and adapter are created only on this branch, so with no URL they remain null.
        if (mUrl != null && !mUrl.isEmpty()) {
            mApplication = (GameServiceApplication) getApplicationContext();
            mHostPostList = new ArrayList<HotPostItem>();
            mAdapter = new HotPostListAdapter();
            mListView.setAdapter(mAdapter);
            getData();
        } else {
            showLoadingNoData();
        }

    }

    private void initListener() {
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        initPullToRefresh();
    }

    private void initPullToRefresh() {
        // Only pulling from the top is enabled, so onPullDownToRefresh is the refresh entry point
        // and onPullUpToRefresh has no body.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mListView.setOnRefreshListener(this);
        // getLoadingLayoutProxy(true, false) addresses the header labels and
        // getLoadingLayoutProxy(false, true) the footer labels.
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));

        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
    }

    /**
     * 获取网络数据
     */
    private void getData() {
        mLoadingWidget.showLoadingImage();
        mLoadingWidget.hideStateImage();
        mLoadingWidget.setText(getResources().getString(R.string.loading_text));
        // INVISIBLE keeps the list's layout space during the first load; the error and no-data
        // views use GONE instead.
        mListView.setVisibility(View.INVISIBLE);
        mLoadingWidget.setVisibility(View.VISIBLE);
        new RefreshThreadTask().execute();
    }

    /**
     * Runs on the worker thread. It returns true whenever the response parses, even with zero
     * items. It returns false when the GET gives null or parsing throws; for example, a reply
     * without a "list" array makes getJSONArray throw. The list is cleared before parsing, so
     * after a failure it holds no stale posts.
     */
    private boolean getHotList() {
        boolean ret = false;
        String content = HttpHelper.doHttpGet(mUrl);
        if (content != null) {
            try {
                mHostPostList.clear();
                JSONObject object = new JSONObject(content);
                JSONArray jsonArray = object.getJSONArray("list");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        HotPostItem item = new HotPostItem(jsonObject);
                        mHostPostList.add(item);
                    }
                }
                ret = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_back_btn: {
                onBackPressed();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // getItem returns null for the trailing "no more" row, so tapping that row does nothing.
        HotPostItem item = (HotPostItem) parent.getAdapter().getItem(position);
        if (item != null) {
            // The saved "forum_new_api" flag selects the X32 detail screen; when it has never been
            // saved, the default false selects the older screen.
            boolean newApi = AppDataHelper.getInstance(this).getBoolean("forum_new_api", false);
            if (newApi) {
                intent.setClass(this, ForumThreadDetailActivityX32.class);
            } else {
                intent.setClass(this, ForumThreadDetailActivity.class);
            }
            intent.putExtra("fid", item.fid);
            intent.putExtra("tid", item.tid);
            // Posts opened from this list are always marked as not anonymous.
            intent.putExtra("anoymous", false);
            startActivity(intent);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Unlike getData, this does not show the loading widget, so the current rows stay visible
        // until onPostExecute replaces them or swaps in the no-data or error view.
        new RefreshThreadTask().execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    private class RefreshThreadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            // The Boolean is checked for null before unboxing. Parsed but empty results go to the
            // no-data view rather than an empty list.
            if (result != null && result) {
                if (mHostPostList.size() > 0) {
                    mLoadingWidget.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mAdapter.setListData(mHostPostList);
                } else {
                    showLoadingNoData();
                }
            } else {
                showLoadingError();
            }
            // onPostExecute runs on the UI thread, so this Handler posts there. The pull indicator
            // closes 1000 ms after the result is shown, which also happens after the first load
            // from getData, when no pull is in progress.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.onRefreshComplete();
                }
            }, 1000);
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return getHotList();
        }

    }

    /**
     * Same spinner state as getData, except that the list is hidden with GONE; hideLoadingWidget
     * reverses it and stops the spinner.
     */
    private void showLoadingWidget() {
        mLoadingWidget.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mLoadingWidget.showLoadingImage();
        mLoadingWidget.hideStateImage();
        mLoadingWidget.setText(getResources().getString(R.string.loading_text));
    }

    private void hideLoadingWidget() {
        mLoadingWidget.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mLoadingWidget.hideLoadingImage();
    }

    /**
     * The error and no-data views differ only in text and state image; both hide the list and the
     * spinner.
     */
    private void showLoadingError() {
        mLoadingWidget.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mLoadingWidget.setText(getResources().getString(R.string.forum_hot_post_error));
        mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
        mLoadingWidget.showStateImage();
        mLoadingWidget.hideLoadingImage();
    }

    private void showLoadingNoData() {
        mLoadingWidget.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mLoadingWidget.setText(getResources().getString(R.string.forum_hot_post_no_data));
        mLoadingWidget.setStateImageResource(R.drawable.loading_no_data);
        mLoadingWidget.showStateImage();
        mLoadingWidget.hideLoadingImage();
    }

    /**
     * Lists the posts followed by one "no more" row. getCount is the post count plus one: with 5
     * posts, positions 0–4 are posts and position 5 is the footer. Declaring two view types makes
     * ListView recycle views per type, so a post row never receives a footer view as convertView
     * and the ViewHolder tag cast holds.
     */
    class HotPostListAdapter extends BaseAdapter {
        private List<HotPostItem> mList;
        private static final int ITEM_TYPE_POST = 0;
        private static final int ITEM_TYPE_NO_MORE = 1;
        private static final int ITEM_TYPE_COUNT = 2;

        public HotPostListAdapter() {
            this.mList = new ArrayList<HotPostItem>();
        }

        /**
         * Copies the items into the adapter's own list and then notifies the ListView. Later
         * changes to the passed list do not reach the adapter until the next call.
         */
        public void setListData(List<HotPostItem> list) {
            this.mList.clear();
            for (HotPostItem item : list) {
                this.mList.add(item);
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size() + 1;
        }

        @Override
        public int getViewTypeCount() {
            return ITEM_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            if (position >= 0 && position < mList.size()) {
                return ITEM_TYPE_POST;
            } else {
                return ITEM_TYPE_NO_MORE;
            }
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < mList.size()) {
                return mList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position through getItem instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == ITEM_TYPE_POST) {
                ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(ForumHotPostListActivity.this).inflate(R.layout.forum_hot_post_item, parent, false);
                    viewHolder.subjectTv = (TextView) convertView.findViewById(R.id.tv_subject);
                    viewHolder.rankTv = (TextView) convertView.findViewById(R.id.tv_rank);
                    viewHolder.timeTv = (TextView) convertView.findViewById(R.id.tv_post_time);
                    viewHolder.viewTv = (TextView) convertView.findViewById(R.id.tv_forum_read_num);
                    viewHolder.replyTv = (TextView) convertView.findViewById(R.id.tv_forum_comment_num);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                // Reached only for positions below mList.size(), so get cannot go out of range
                // here.
                HotPostItem item = mList.get(position);
                if (item != null) {
                    viewHolder.subjectTv.setText(item.subject);
                    viewHolder.rankTv.setText(String.valueOf(item.rank));
                    viewHolder.timeTv.setText(Commons.convertTime(item.posttime));
                    viewHolder.viewTv.setText(Commons.convertCount(item.readCount));
                    viewHolder.replyTv.setText(Commons.convertCount(item.replyCount));

                    // Positions 0, 1 and 2, the top three, get the red rank badge and all later
                    // rows the gray one. The background is set on every bind, so a recycled row
                    // never keeps the wrong colour.
                    if (position < 3) {
                        viewHolder.rankTv.setBackgroundResource(R.drawable.hot_post_item_rank_red_shape);
                    } else {
                        viewHolder.rankTv.setBackgroundResource(R.drawable.hot_post_item_rank_gray_shape);
                    }
                }
            } else {
                // The footer text is set only when the view is inflated; a recycled footer view
                // keeps the text it already shows.
                if (convertView == null) {
                    convertView = LayoutInflater.from(ForumHotPostListActivity.this).inflate(R.layout.forum_search_log_clear_item, parent, false);
                    ViewHolder viewHodler = new ViewHolder();
                    viewHodler.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
                    viewHodler.subjectTv.setText(getResources().getString(R.string.forum_hot_post_no_more));
                    viewHodler = new ViewHolder();
                    convertView.setTag(viewHodler);
                } else {
                    ViewHolder viewHodler = (ViewHolder) convertView.getTag();
                }
            }
            return convertView;
        }

        class ViewHolder {
            TextView subjectTv;
            TextView rankTv;
            TextView timeTv;
            TextView viewTv;
            TextView replyTv;
        }
    }
}
