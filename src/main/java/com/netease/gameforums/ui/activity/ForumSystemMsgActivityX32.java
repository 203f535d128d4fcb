/*
 * Shows the forum's system messages in a pull-to-refresh list. onCreate sets up the title bar and
 * list, then getFav shows the full-screen loading widget and starts RefreshTask. RefreshTask
 * fetches page 1 in the background through getPmlist, which replaces mPostList and tracks the
 * largest numeric message id. Pulling down repeats the refresh, and pulling up runs LoadMoreTask,
 * which appends the next page through loadMoreFav. Both tasks fill mPostList on a worker thread
 * under its lock, then hand it to PostsAdapter on the main thread. The paging and id fields are
 * shared between the two tasks to decide when there is nothing newer or nothing more.
 */
package com.netease.gameforums.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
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
import com.netease.gameforums.config.CookiesConfig;
import com.netease.gameforums.model.ForumMessageItemX32;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.HtmlHelper;
import com.netease.gameforums.util.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社区系统消息界面
 */
public class ForumSystemMsgActivityX32 extends BaseActivity implements
        View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
    private static final String TAG = "ForumSystemMsgActivityX32";
    private PullToRefreshListView mListView;
    /**
     * Number of the last page shown. It is reset to 1 after each successful refresh and goes up by
     * one after each successful load-more.
     */
    private int mPageIndex;
    /**
     * Messages collected so far. The background tasks write it and the adapter copies it, both
     * under its monitor. initData creates it, so initData must run before getFav starts a task.
     */
    private List<ForumMessageItemX32> mPostList;
    private PostsAdapter mAdapter;
    private LoadingWidget mLoadingView;
    private LinearLayout mContentLayout;
    /**
     * True while the full-screen loading widget stands in for the list. getFav sets it, and only a
     * successful refresh clears it, so a failed first load keeps the retry screen.
     */
    private boolean mIsFirst;

    /**
     * Largest numeric message id seen by any refresh. It is never lowered or reset.
     */
    private int mMaxId;
    /**
     * Copy of mMaxId taken after the last refresh whose ids were not all already known. It is
     * compared with mMaxId to detect that nothing newer arrived.
     */
    private int mPreMaxId;
    private int mMaxPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_system_msg_layout);
        Commons.setBottomMargin(this);
        this.setStatusBar(this.findViewById(R.id.common_titlebar));
        this.findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        ((TextView) this.findViewById(R.id.titlebar_title)).setText(this
                .getResources().getString(R.string.forum_notice));
        // initView must come first because initData attaches the adapter to the list view it
        // finds. getFav comes last because it needs both the loading widget and mPostList.
        initView();
        initData();

        getFav();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    private void initData() {
        mAdapter = new PostsAdapter();
        mListView.setAdapter(mAdapter);
        mPostList = new ArrayList<ForumMessageItemX32>();
        mPageIndex = 1;
        // Starting at Integer.MAX_VALUE keeps mMaxPage different from mPageIndex, so load-more is
        // allowed before any response has reported a count.
        mMaxPage = Integer.MAX_VALUE;
    }

    private void initView() {
        mListView = (PullToRefreshListView) findViewById(R.id.lv_forum_system_msg_list);
        mListView.getRefreshableView().setDividerHeight(1);
        initPullToRefresh();

        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mContentLayout = (LinearLayout) findViewById(R.id.llayout_forum_system_msg_content);
    }

    private void initPullToRefresh() {
        // BOTH lets a pull at the top call onPullDownToRefresh and a pull at the bottom call
        // onPullUpToRefresh. The proxy (true, false) below is the header and (false, true) is the
        // footer.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(this);
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(
                getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(
                getResources().getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
                getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(
                getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
                getResources().getString(R.string.release_to_load));
    }

    /**
     * Parses the HTML into the TextView and then rebuilds the text so that each URLSpan is
     * replaced by a MsgURLSpan over the same character range.
     */
    private void setUrlSpans(TextView contenTv, String content) {
        contenTv.setText(Html.fromHtml(content));
        contenTv.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = contenTv.getText();
        if (text instanceof Spannable) {
            Spannable sp = (Spannable) text;
            // The link spans and their ranges are read from the original text before clearSpans.
            // Clearing the copy does not affect sp, so start and end are still valid.
            URLSpan[] urlSpans = sp.getSpans(0, text.length(), URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            // Removes every span, formatting as well as links, so only the MsgURLSpans added in
            // the loop remain.
            style.clearSpans();
            for (URLSpan urlSpan : urlSpans) {
                MsgURLSpan msgURLSpan = new MsgURLSpan(urlSpan.getURL(),
                        urlSpan.toString());
                style.setSpan(msgURLSpan, sp.getSpanStart(urlSpan),
                        sp.getSpanEnd(urlSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contenTv.setText(style);
        }

    }

    private void getFav() {
        // Because mIsFirst is set, the task's result updates the loading widget. The list stays
        // hidden until data arrives. The retry touch handler calls this method again.
        this.mIsFirst = true;
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mLoadingView.setText(this.getResources().getString(R.string.loading_text));
        mContentLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        new RefreshTask().execute();
    }

    private boolean getPmlist() {
        // The result is true only when a response came back and parsed without a JSONException. A
        // null response returns false with nothing changed.
        boolean noError = false;
        // A refresh always asks for page 1, whatever page load-more has reached.
        String url = ForumUrlHelperX32.systemMsgUrl(this, 1);
        String jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);
        if (jsonString != null) {
            LogHelper.i(TAG, jsonString);
            try {
                noError = true;
                JSONObject json = new JSONObject(jsonString);
                JSONObject variables = json.getJSONObject("Variables");
                int count = variables.getInt("count");
                int perpage = variables.getInt("perpage");
                if (perpage != 0) {
                    // Page count from the total, rounded up and at least 1. For example, count 45
                    // with perpage 20 gives 3 and count 40 gives 2. When perpage is 0 the previous
                    // value is kept.
                    mMaxPage = Math.max(1, (count + perpage - 1) / perpage);
                }
                JSONArray postList = variables.getJSONArray("list");
                synchronized (mPostList) {
                    // The list is cleared only when the new page has items. An empty response
                    // keeps the messages already shown, and the adapter is then not updated
                    // either.
                    if (postList.length() > 0) {
                        mPostList.clear();
                    }
                    for (int i = 0; i < postList.length(); i++) {
                        JSONObject jsonObject = postList.getJSONObject(i);
                        ForumMessageItemX32 postItem = new ForumMessageItemX32(
                                jsonObject);
                        mPostList.add(postItem);

                        // An id that is not an integer is still added to the list but is ignored
                        // for mMaxId.
                        try {
                            int pmid = Integer.parseInt(postItem.id);
                            if (mMaxId < pmid) {
                                mMaxId = pmid;

                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                noError = false;
            }
        }
        return noError;
    }

    private boolean loadMoreFav() {
        boolean success = false;
        // Once the last known page has been shown, no request is made and false is returned. For
        // example, with mMaxPage 3 and mPageIndex 3 nothing is fetched.
        if (mMaxPage != mPageIndex) {
            // The next page is requested here, but mPageIndex only advances in
            // LoadMoreTask.onPostExecute. A failed request therefore asks for the same page next
            // time.
            String url = ForumUrlHelperX32.systemMsgUrl(this, mPageIndex + 1);
            String jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);
            if (jsonString != null) {
                try {
                    JSONObject json = new JSONObject(jsonString);
                    JSONObject variables = json.getJSONObject("Variables");
                    int count = variables.getInt("count");
                    int perpage = variables.getInt("perpage");
                    if (perpage != 0) {
                        mMaxPage = Math.max(1, (count + perpage - 1) / perpage);
                    }
                    JSONArray postList = variables.getJSONArray("list");
                    synchronized (mPostList) {
                        // Items are appended in response order after those already held, and no
                        // existing item is removed.
                        for (int i = 0; i < postList.length(); i++) {
                            JSONObject jsonObject = postList.getJSONObject(i);
                            ForumMessageItemX32 postItem = new ForumMessageItemX32(jsonObject);
                            mPostList.add(postItem);
                        }
                    }
                    success = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        new RefreshTask().execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        new LoadMoreTask().execute();
    }

    private class RefreshTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The constructor runs on the calling main thread. It restores the header label, which a
         * previous refresh may have left as "already newest".
         */
        public RefreshTask() {
            mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                    getResources().getString(R.string.refreshing));
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        protected void onPostExecute(Boolean result) {
            if (result != null && result) {

                // Resetting to 1 makes the next load-more request page 2, matching the page-1
                // content just loaded.
                mPageIndex = 1;
                // Restores the footer label, which LoadMoreTask may have set to "already all".
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
                        getResources().getString(R.string.loading));
                // When the list is empty, the adapter keeps whatever it last showed.
                if (mPostList.size() != 0) {
                    mAdapter.setListData(mPostList);
                }
                if (mIsFirst) {
                    mLoadingView.hideLoadingImage();
                    // On the first load, an empty result shows the no-message state image and text
                    // instead of the list.
                    if (mPostList.size() == 0) {
                        mLoadingView.showStateImage();
                        mLoadingView.setStateImageResource(R.drawable.loading_no_data);
                        mLoadingView.setText(getResources().getString(R.string.forum_no_system_message));
                    } else {
                        mLoadingView.setVisibility(View.GONE);
                        mContentLayout.setVisibility(View.VISIBLE);
                    }
                    mIsFirst = false;
                }
            } else {
                // A failed first load swaps the spinner for a failure image and turns the whole
                // widget into a retry button.
                if (mIsFirst) {
                    mLoadingView.hideLoadingImage();
                    mLoadingView.showStateImage();
                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.setText(getResources().getString(R.string.loading_fail));
                    mLoadingView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only ACTION_DOWN restarts the load through getFav. Returning true
                            // consumes every touch on the widget.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    getFav();
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });
                }
            }
            // After a successful load, no id above the previous maximum means nothing newer arrived.
            // The "already newest" label is kept for one second before the header closes so it can be
            // read. This branch is also taken when no numeric ids were ever seen, since both values
            // stay 0.
            if (result != null && result && mMaxId == mPreMaxId) {
                mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                        getResources().getString(R.string.already_newest));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.onRefreshComplete();
                    }
                }, 1000);
            } else {
                // This branch also runs after a failed refresh, so mPreMaxId catches up with
                // mMaxId either way. The header then closes at once.
                mPreMaxId = mMaxId;
                mListView.onRefreshComplete();
            }

            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return getPmlist();
        }

    }

    /**
     * 上拉加载更多
     *
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            // This check happens before looking at the result, using mMaxPage as just updated by
            // loadMoreFav. For example, with mPageIndex 2 and a response of count 45 and perpage
            // 20, mMaxPage becomes 3 and success moves mPageIndex to 3. The next pull makes no
            // request and lands here, showing "already all" for one second.
            if (mMaxPage == mPageIndex) {
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
                        getResources().getString(R.string.already_all));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.onRefreshComplete();
                    }
                }, 1000);
            } else {
                // Uses the proxy for both header and footer and sets it back to the normal loading
                // text.
                mListView.getLoadingLayoutProxy().setRefreshingLabel(
                        getResources().getString(R.string.loading));
                if (result != null && result) {
                    // The page index advances only on success, so a failed request is retried for
                    // the same page on the next pull.
                    mPageIndex++;
                    mAdapter.setListData(mPostList);
                }
                mListView.onRefreshComplete();
                super.onPostExecute(result);
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadMoreFav();
        }
    }

    /**
     * Backs the list with its own copy of the messages, filled only through setListData.
     */
    class PostsAdapter extends BaseAdapter {
        private List<ForumMessageItemX32> mList;

        public PostsAdapter() {
            mList = new ArrayList<ForumMessageItemX32>();
        }

        /**
         * Copies the items so the adapter's own list changes only here, on the main thread,
         * together with notifyDataSetChanged. The background tasks mutate mPostList only while
         * holding its lock, which is also held here while copying.
         */
        public void setListData(List<ForumMessageItemX32> list) {
            mList.clear();
            synchronized (list) {
                for (ForumMessageItemX32 item : list) {
                    mList.add(item);
                }
            }
            this.notifyDataSetChanged();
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
            // Every row reports id 0, so rows are identified by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHodler viewHodler = null;
            // Inflated rows keep their TextView in a holder stored as the tag, so recycled rows
            // skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(ForumSystemMsgActivityX32.this)
                        .inflate(R.layout.forum_message_item, parent, false);
                viewHodler = new ViewHodler();
                viewHodler.contenTv = (TextView) convertView
                        .findViewById(R.id.tv_msg_content);
                convertView.setTag(viewHodler);
            } else {
                viewHodler = (ViewHodler) convertView.getTag();
            }
            ForumMessageItemX32 postItem = mList.get(position);
            LogHelper.i(TAG, postItem.note);
            String host = ForumHelper.getHost(ForumSystemMsgActivityX32.this);
            // Relative forum.php and home.php links become absolute on the current forum host. The
            // result is written back into the shared item, so later binds start from the rewritten
            // note. These two replacements match only relative hrefs and so do not prefix a link
            // twice.
            postItem.note = postItem.note.replace("<a href=\"forum.php?",
                    "<a href=\"http://" + host + "/forum.php?");
            postItem.note = postItem.note.replace("<a href=\"home.php?",
                    "<a href=\"http://" + host + "/home.php?");
            postItem.note = HtmlHelper.addHtmlTagHref(ForumSystemMsgActivityX32.this,
                    postItem.note);
            // Converts the prepared HTML to spans and copies them into a mutable SpannableString
            // so that HtmlHelper.replaceURLSpan can work on them.
            Spanned text = Html.fromHtml(postItem.note);
            Spannable spannable = new SpannableString(text);
            spannable = HtmlHelper.replaceURLSpan(
                    ForumSystemMsgActivityX32.this, spannable);
            viewHodler.contenTv.setText(spannable, TextView.BufferType.SPANNABLE);
            // The link movement method is set on every bind, since a recycled row is given new
            // spannable text each time.
            viewHodler.contenTv.setMovementMethod(LinkMovementMethod.getInstance());// 此句为加入链接跳转功能
            return convertView;
        }

        class ViewHodler {
            public TextView contenTv;
            public TextView timeTv;
        }
    }

    /**
     * Splits on "<ins>" and joins only the first two pieces with two line breaks, dropping the
     * tag. For example, "a<ins>b<ins>c" becomes "a<br><br>b". Text without "<ins>" is returned
     * unchanged.
     */
    private static String addLine(String str) {
        String[] arr = str.split("<ins>");
        if (arr != null && arr.length > 1) {
            str = arr[0] + "<br><br>" + arr[1];
        }
        return str;
    }

    /**
     * Removes every run from "<" to the next ">", which includes the breaks added by addLine. For
     * example, "x<b>y</b>" becomes "xy".
     */
    private static String filterHtml(String str) {
        str = addLine(str);
        Pattern pattern = Pattern.compile("<([^>]*)>");
        Matcher matcher = pattern.matcher(str);
        StringBuffer sb = new StringBuffer();
        boolean result = matcher.find();
        while (result) {
            // The empty replacement has no "$" or backslash, so appendReplacement inserts nothing
            // and needs no escaping.
            matcher.appendReplacement(sb, "");
            result = matcher.find();
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Link span used by setUrlSpans that opens the target inside WebAppActivity.
     */
    private class MsgURLSpan extends ClickableSpan {
        private String mUrl;
        private String mTitle;

        MsgURLSpan(String url, String title) {
            mUrl = "http://" + ForumHelper.getHost(ForumSystemMsgActivityX32.this) + "/" + url;
            // Cookies for the target are set when the span is created, which is when the text is
            // built, not when the link is tapped.
            CookiesConfig.setCookiesForWebView(ForumSystemMsgActivityX32.this, mUrl);
            mTitle = title;
        }

        @Override
        public void onClick(View widget) {
            // The activity starts after a 500 ms delay, on a Handler bound to the thread that
            // handles the click.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ForumSystemMsgActivityX32.this,
                            WebAppActivity.class);
                    intent.putExtra("url", mUrl);
                    // The web page is given a fixed title string rather than the link text.
                    intent.putExtra("title", "消息链接内容");
                    startActivity(intent);
                }
            }, 500);
        }
    }
}
