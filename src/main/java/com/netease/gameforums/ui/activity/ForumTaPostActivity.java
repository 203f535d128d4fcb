/*
 * Lists one user's threads page by page and opens a tapped thread. RefreshTask loads page 1 and
 * replaces the rows, and LoadMoreTask appends the page after mPageIndex until mMaxPage or an empty
 * page is reached. Both go through getPage on a background thread, which calls request and then
 * parse; a missing response or a JSON error yields null. Subclasses override request, parse,
 * getTitleText, openThread and onLongClickPost, and can drop a row with removePost. The first load
 * hides the list behind LoadingWidget, then shows the rows or a failure or no-data state, where a
 * touch retries after a failure.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.ForumPost;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TA的帖子（旧接口）：按 ForumUserDetailActivity 得到的 searchid 分页列出该用户的主题，点击进入帖子。
 * 附加数据：uid、searchid、avatar_uc。子类只换请求、解析、标题和打开帖子的方式。
 */
public class ForumTaPostActivity extends BaseActivity implements
        View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
    private static final String TAG = "ForumTaPostActivity";
    /**
     * Protected so subclasses can build their own request; 0 when the extra is missing.
     */
    protected int mUid;
    private int mSearchId;
    /**
     * Fallback avatar for rows whose own avatar_uc is not a valid URL.
     */
    private String mAvatarUrl;
    private PullToRefreshListView mListView;
    private LoadingWidget mLoadingView;
    private PostsAdapter mAdapter;
    /**
     * Volley loader on the application request queue, sharing the ImageLruCache instance.
     */
    private ImageLoader mImageLoader;
    /**
     * True only until the first RefreshTask result, so only that load drives LoadingWidget.
     */
    private boolean mIsFirst;
    /**
     * Last page shown; reset to 1 by a successful refresh and raised only by a non-empty appended
     * page.
     */
    private int mPageIndex = 1;
    /** 总页数；解析时可由子类更新，取到空页时置为当前页 */
    protected int mMaxPage = Integer.MAX_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_my_collect_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.titlebar_title)).setText(getTitleText());
        mUid = getIntent().getIntExtra("uid", 0);
        mSearchId = getIntent().getIntExtra("searchid", 0);
        mAvatarUrl = getIntent().getStringExtra("avatar_uc");
        mImageLoader = new ImageLoader(((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue(),
                ImageLruCache.getInstance(this));
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mListView = (PullToRefreshListView) findViewById(R.id.lv_forum_my_collect_list);
        mListView.getRefreshableView().setDividerHeight(0);
        // BOTH enables pull-down refresh and pull-up load-more; proxy (true, false) is the header
        // and (false, true) the footer.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(this);
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));
        mAdapter = new PostsAdapter();
        mListView.setAdapter(mAdapter);
        // 第 0 行是下拉刷新的头部
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Shifts past the header row, so position 1 opens mList[0]; the header and
                // positions past the end are ignored.
                if (position - 1 >= 0 && position - 1 < mAdapter.getCount()) {
                    openThread(mAdapter.mList.get(position - 1));
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The base onLongClickPost returns false, so a long press is left unhandled unless
                // a subclass claims it.
                return position - 1 >= 0 && position - 1 < mAdapter.getCount()
                        && onLongClickPost(mAdapter.mList.get(position - 1));
            }
        });
        getFirstPage();
    }

    protected String getTitleText() {
        return "TA的帖子";
    }

    /** mobile?request_name=search&...&page=1&searchid=1，在后台线程调用 */
    protected String request(int page) {
        // Sorted by last post, newest first; mSearchId is fixed at creation and page counts from
        // 1.
        String url = ForumHelper.getHostUrl(this)
                + "request_name=search&orderby=lastpost&ascdesc=desc&searchsubmit=yes&page=" + page
                + "&searchid=" + mSearchId;
        return ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, ForumUrlHelper.HTTP_GET);
    }

    /** 在后台线程解析一页，失败返回 null */
    protected List<ForumPost> parse(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        // A missing result or code throws JSONException, which getPage turns into null just like a
        // non-200 code.
        if (json.getJSONObject("result").getInt("code") != 200) {
            return null;
        }
        List<ForumPost> list = new ArrayList<ForumPost>();
        JSONArray threadlist = json.getJSONArray("threadlist");
        for (int i = 0; i < threadlist.length(); i++) {
            list.add(new ForumPost(threadlist.getJSONObject(i)));
        }
        return list;
    }

    protected void openThread(ForumPost post) {
        Intent intent = new Intent(this, ForumThreadDetailActivity.class);
        intent.putExtra("tid", post.tid);
        intent.putExtra("fid", post.fid);
        // The extra key is spelled "anoymous"; it is true when the author is null or empty.
        intent.putExtra("anoymous", post.author == null || post.author.length() == 0);
        startActivity(intent);
    }

    /** 长按一行；返回 true 表示已处理 */
    protected boolean onLongClickPost(ForumPost post) {
        return false;
    }

    /**
     * Removes by List.remove(Object) and leaves mPageIndex unchanged, so the next load-more still
     * asks for the following page.
     */
    protected void removePost(ForumPost post) {
        mAdapter.mList.remove(post);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns null on failure and an empty list for a page with no threads; the tasks treat these
     * cases differently.
     */
    private List<ForumPost> getPage(int page) {
        String jsonString = request(page);
        if (jsonString != null) {
            LogHelper.i(TAG, jsonString);
            try {
                return parse(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.titlebar_back_btn) {
            onBackPressed();
        }
    }

    private void getFirstPage() {
        mIsFirst = true;
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mLoadingView.setText(getString(R.string.loading_text));
        // Here the list itself is hidden during the first load and shown only when rows arrive.
        mListView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        new RefreshTask().execute();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-down refresh does not set mIsFirst, so a failure keeps the current rows and only
        // closes the header.
        new RefreshTask().execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        new LoadMoreTask().execute();
    }

    private class RefreshTask extends AsyncTask<Void, Void, List<ForumPost>> {
        @Override
        protected List<ForumPost> doInBackground(Void... params) {
            return getPage(1);
        }

        @Override
        protected void onPostExecute(List<ForumPost> result) {
            if (result != null) {
                mPageIndex = 1;
                // Restores the footer label the last-page state may have changed.
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
                mAdapter.mList.clear();
                mAdapter.mList.addAll(result);
                mAdapter.notifyDataSetChanged();
            }
            if (mIsFirst) {
                mIsFirst = false;
                mLoadingView.hideLoadingImage();
                // An empty first page shows loading_nodata instead of the list.
                if (result != null && result.size() > 0) {
                    mLoadingView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    mLoadingView.showStateImage();
                    mLoadingView.setStateImageResource(result == null ? R.drawable.loading_fail : R.drawable.loading_no_data);
                    mLoadingView.setText(getString(result == null ? R.string.loading_fail : R.string.loading_nodata));
                    if (result == null) {
                        // 首次加载失败时，点一下重试
                        mLoadingView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    getFirstPage();
                                }
                                return true;
                            }
                        });
                    }
                }
            }
            // Closes the header or first-load spinner in every outcome.
            mListView.onRefreshComplete();
        }
    }

    private class LoadMoreTask extends AsyncTask<Void, Void, List<ForumPost>> {
        @Override
        protected List<ForumPost> doInBackground(Void... params) {
            // Skips the request once the last page is known; null then leads to the already_all
            // label.
            return mPageIndex >= mMaxPage ? null : getPage(mPageIndex + 1);
        }

        @Override
        protected void onPostExecute(List<ForumPost> result) {
            // An empty page makes the current page the last; e.g. an empty page 5 with mPageIndex
            // 4 sets mMaxPage to 4.
            if (result != null && result.size() == 0) {
                mMaxPage = mPageIndex;
            } else if (result != null) {
                mPageIndex++;
                mAdapter.mList.addAll(result);
                mAdapter.notifyDataSetChanged();
            }
            // After a failed load with pages left, mPageIndex is unchanged, so the next pull-up
            // retries the same page.
            if (mPageIndex >= mMaxPage) {
                // 已到最后一页：提示一秒后收起
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.already_all));
                // Keeps already_all visible for one second before the footer closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.onRefreshComplete();
                    }
                }, 1000);
            } else {
                mListView.onRefreshComplete();
            }
        }
    }

    private class PostsAdapter extends BaseAdapter {
        private List<ForumPost> mList = new ArrayList<ForumPost>();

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
            if (convertView == null) {
                convertView = LayoutInflater.from(ForumTaPostActivity.this).inflate(R.layout.forum_post_item, parent, false);
            }
            ForumPost post = mList.get(position);
            ImageView avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_avatar);
            // The post's own avatar wins when it is a valid URL, else the avatar_uc extra; if
            // neither is valid the default image is set.
            String avatarUrl = Commons.verifyURL(post.avatar_uc) ? post.avatar_uc : mAvatarUrl;
            if (Commons.verifyURL(avatarUrl)) {
                // The listener shows noavatar_middle while loading and on error.
                mImageLoader.get(avatarUrl, ImageLoader.getImageListener(avatarIv,
                        R.drawable.noavatar_middle, R.drawable.noavatar_middle));
            } else {
                avatarIv.setImageResource(R.drawable.noavatar_middle);
            }
            ((TextView) convertView.findViewById(R.id.tv_post_author)).setText(
                    post.author != null && post.author.length() > 0 ? post.author : getString(R.string.forum_anonymous));
            ((TextView) convertView.findViewById(R.id.tv_post_time)).setText(Commons.convertTime(post.lastpost));
            ((TextView) convertView.findViewById(R.id.tv_post_subject)).setText(Html.fromHtml(post.subject));
            ((TextView) convertView.findViewById(R.id.tv_forum_comment_num)).setText(Commons.convertCount(post.replies));
            ((TextView) convertView.findViewById(R.id.tv_forum_read_num)).setText(Commons.convertCount(post.views));
            return convertView;
        }
    }
}
