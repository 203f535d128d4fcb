/*
 * Pages through system notices shown as HTML. RefreshTask loads page 1 and replaces the list, and
 * LoadMoreTask appends the page after mPageIndex until mMaxPage is reached. Both call getPage on a
 * background thread, and getPage chains request and parse, which subclasses override along with
 * getUrl, getTitleText and getEmptyText. A missing response, a non-200 code and a JSON error all
 * come back as null. The first load hides the content behind LoadingWidget and then reveals the
 * list or shows a failure or empty state.
 */
package com.netease.gameforums.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.model.ForumMessageItem;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.HtmlHelper;
import com.netease.gameforums.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社区系统消息界面（旧接口）。下拉刷新第 1 页，上拉加载下一页；每条是一段 HTML 通知。
 * 子类只换请求地址、解析和标题（新的好友、X3.2 接口的新的好友）。
 */
public class ForumSystemMsgActivity extends BaseActivity implements
        View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
    private static final String TAG = "ForumSystemMsgActivity";
    private PullToRefreshListView mListView;
    private LoadingWidget mLoadingView;
    private LinearLayout mContentLayout;
    private PostsAdapter mAdapter;
    /**
     * True only between getFirstPage and the first RefreshTask result, so only that load drives
     * LoadingWidget; later pull-down refreshes leave it alone.
     */
    private boolean mIsFirst;
    /**
     * Last page now shown; reset to 1 by a successful refresh and raised only when a non-empty
     * page is appended.
     */
    private int mPageIndex = 1;
    /** 服务器给出的总页数，在解析时更新 */
    protected int mMaxPage = Integer.MAX_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_system_msg_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.titlebar_title)).setText(getTitleText());
        mListView = (PullToRefreshListView) findViewById(R.id.lv_forum_system_msg_list);
        mListView.getRefreshableView().setDividerHeight(1);
        // BOTH enables the pull-down header, which refreshes, and the pull-up footer, which loads
        // more; proxy (true, false) is the header and (false, true) the footer.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(this);
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.release_to_refresh));
        // The footer refreshing label is later swapped to already_all at the last page and set
        // back to loading by a successful refresh.
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mContentLayout = (LinearLayout) findViewById(R.id.llayout_forum_system_msg_content);
        mAdapter = new PostsAdapter();
        mListView.setAdapter(mAdapter);
        getFirstPage();
    }

    protected String getTitleText() {
        return getString(R.string.forum_notice);
    }

    protected String getEmptyText() {
        return getString(R.string.forum_no_system_message);
    }

    /** mobile?request_name=notice&filter=systempm&page=1 */
    protected String getUrl(int page) {
        return ForumHelper.getHostUrl(this) + "request_name=notice&filter=systempm&page=" + page;
    }

    /** 在后台线程请求一页，返回 JSON 文本或 null */
    protected String request(int page) {
        return ForumUrlHelper.doHttpWithCookieAndTry(this, getUrl(page), null, ForumUrlHelper.HTTP_GET);
    }

    /**
     * 在后台线程解析一页；返回各条通知的 HTML，失败返回 null。
     */
    protected List<String> parse(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        // A missing result object or code throws JSONException, which getPage also turns into
        // null.
        if (json.getJSONObject("result").getInt("code") != 200) {
            return null;
        }
        // optInt keeps the current value when maxpage is absent; with maxpage 3, LoadMoreTask
        // stops requesting after page 3. This write happens on the background thread.
        mMaxPage = json.optInt("maxpage", mMaxPage);
        List<String> list = new ArrayList<String>();
        JSONArray pmlist = json.getJSONArray("pmlist");
        for (int i = 0; i < pmlist.length(); i++) {
            list.add(new ForumMessageItem(pmlist.getJSONObject(i)).message);
        }
        return list;
    }

    /**
     * Returns null on no response or a parse failure, and an empty list when the page has no
     * entries; the tasks treat these two cases differently.
     */
    private List<String> getPage(int page) {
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
        mContentLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        new RefreshTask().execute();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-down refresh runs without mIsFirst, so a failure keeps the shown list and only
        // closes the header.
        new RefreshTask().execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        new LoadMoreTask().execute();
    }

    private class RefreshTask extends AsyncTask<Void, Void, List<String>> {
        @Override
        protected List<String> doInBackground(Void... params) {
            return getPage(1);
        }

        @Override
        protected void onPostExecute(List<String> result) {
            if (result != null) {
                // Restores the footer label that the last-page state may have changed.
                mPageIndex = 1;
                mAdapter.setListData(result, false);
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
            }
            if (mIsFirst) {
                mIsFirst = false;
                mLoadingView.hideLoadingImage();
                // An empty first page counts as no data: it shows loading_no_data with
                // getEmptyText instead of the list.
                if (result != null && result.size() > 0) {
                    mLoadingView.setVisibility(View.GONE);
                    mContentLayout.setVisibility(View.VISIBLE);
                } else {
                    mLoadingView.showStateImage();
                    mLoadingView.setStateImageResource(result == null ? R.drawable.loading_fail : R.drawable.loading_no_data);
                    mLoadingView.setText(result == null ? getString(R.string.loading_fail) : getEmptyText());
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
            // Closes the header or the first-load spinner in every outcome.
            mListView.onRefreshComplete();
        }
    }

    private class LoadMoreTask extends AsyncTask<Void, Void, List<String>> {
        @Override
        protected List<String> doInBackground(Void... params) {
            // Skips the request once the last page is known; with mPageIndex 3 and mMaxPage 3 the
            // result is null and the footer shows already_all.
            return mPageIndex >= mMaxPage ? null : getPage(mPageIndex + 1);
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // An empty page marks the current page as the last, e.g. page 4 empty with mPageIndex
            // 3 sets mMaxPage to 3.
            if (result != null && result.isEmpty()) {
                mMaxPage = mPageIndex;
            } else if (result != null) {
                mPageIndex++;
                mAdapter.setListData(result, true);
            }
            // A failed load (null) with pages left keeps mPageIndex, so the next pull-up asks for
            // the same page again.
            if (mPageIndex >= mMaxPage) {
                // 已到最后一页：提示一秒后收起
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.already_all));
                // Keeps the already_all label visible for a second before the footer closes.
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
        private List<String> mList = new ArrayList<String>();

        /**
         * Refresh passes false to replace the rows, load-more passes true to append them.
         */
        public void setListData(List<String> list, boolean append) {
            if (!append) {
                mList.clear();
            }
            mList.addAll(list);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ForumSystemMsgActivity.this)
                        .inflate(R.layout.forum_message_item, parent, false);
            }
            TextView contentTv = (TextView) convertView.findViewById(R.id.tv_msg_content);
            // Each notice is passed through addHtmlTagHref, parsed by Html.fromHtml and then
            // replaceURLSpan; LinkMovementMethod makes its links tappable.
            String note = HtmlHelper.addHtmlTagHref(ForumSystemMsgActivity.this, mList.get(position));
            Spannable spannable = new SpannableString(Html.fromHtml(note));
            contentTv.setText(HtmlHelper.replaceURLSpan(ForumSystemMsgActivity.this, spannable), TextView.BufferType.SPANNABLE);
            contentTv.setMovementMethod(LinkMovementMethod.getInstance());
            return convertView;
        }
    }
}
