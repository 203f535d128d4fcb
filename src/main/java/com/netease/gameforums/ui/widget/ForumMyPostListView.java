/*
 * Shows the signed-in user's own threads or replies as a paged pull-to-refresh list. initWithType
 * inflates the layout, builds the image loader and adapter, and when get is true starts a
 * GetPageTask for page 1 behind the loading widget. Pull down reloads page 1, and pull up asks for
 * mPageIndex + 1 until mMaxPage is reached. Each task runs loadPage on a background thread, then
 * on the UI thread replaces (page 1) or extends mPostList, records mPageIndex, refreshes the
 * adapter and swaps the loading widget for the list. The adapter reads mPostList directly, and
 * every row shows the avatar and name given at init.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.ForumPost;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivity;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "My threads" (type 0, request_name=my&item=threads) or "my replies" (type 1,
 * request_name=my&item=posts: the threads replied to) on the old forum API. The answer carries
 * "result.code", "maxpage" and "threadlist" of ForumPost. Old-API twin of ForumMyPostListViewX32.
 */
public class ForumMyPostListView extends LinearLayout implements PullToRefreshBase.OnRefreshListener2<ListView>,
        AdapterView.OnItemClickListener {
    private static final String TAG = "ForumMyPostListView";
    /**
     * Any value other than TYPE_REPLY queries "threads" and uses the my-post row layout, but only
     * TYPE_SEND fires the AfterGotDataInterface callback.
     */
    public static final int TYPE_SEND = 0;
    public static final int TYPE_REPLY = 1;

    private Context mContext;
    private int mType;
    private String mAvatarUrl;
    private String mUserName;
    /**
     * Last page that loaded successfully, 0 before the first load; only onPostExecute sets it, so
     * a failed page does not advance it.
     */
    private int mPageIndex;
    /**
     * Taken from "maxpage" (default 0) of every successful answer, page-1 refreshes included; it
     * is written on the background thread inside loadPage and read by onPullUpToRefresh.
     */
    private int mMaxPage;
    /**
     * The adapter's backing list; setPostList swaps the reference, so a later page load would
     * clear or extend the caller's list.
     */
    private List<ForumPost> mPostList = new ArrayList<ForumPost>();
    private ListViewAdapter mAdapter;
    private PullToRefreshListView mListView;
    private LoadingWidget mLoadingView;
    private ImageLoader mImageLoader;
    private AfterGotDataInterface mAfterGotDataInterface;

    /** Gets the whole list of my threads after each load (type 0 only). */
    public interface AfterGotDataInterface {
        /**
         * Receives mPostList itself, so the receiver sees later clears and appends.
         */
        void afterGotData(List<ForumPost> postList);
    }

    public ForumMyPostListView(Context context) {
        super(context);
        mContext = context;
    }

    public ForumMyPostListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Must be called once before use. With get false nothing is fetched and the list is filled
     * only through setPostList.
     */
    public void initWithType(int type, String avatarUrl, String username, boolean get) {
        mType = type;
        mAvatarUrl = avatarUrl;
        mUserName = username;
        // Inflating with this as root makes the layout's views children of this LinearLayout, so
        // the finds below search them.
        View view = LayoutInflater.from(mContext).inflate(R.layout.widget_forum_mypost_list_view, this);
        mListView = (PullToRefreshListView) view.findViewById(R.id.forum_content_list);
        mLoadingView = (LoadingWidget) view.findViewById(R.id.loading_view);
        // Shares the application's Volley queue and the LRU cache singleton; the cast requires the
        // application object to be a GameServiceApplication.
        mImageLoader = new ImageLoader(((GameServiceApplication) mContext.getApplicationContext()).getVolleyRequestQueue(),
                ImageLruCache.getInstance(mContext));
        mAdapter = new ListViewAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        if (get) {
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
            mListView.setOnRefreshListener(this);
            // The proxy for (true, false) sets the pull-down header labels, and (false, true) sets
            // the pull-up footer labels; onPullUpToRefresh later rewrites the footer's refreshing
            // label.
            mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
            mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
            mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
            mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
            mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
            mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
            getPost();
        } else {
            // With pulls disabled and the list shown at once, the rows stay empty until
            // setPostList is called.
            mListView.setMode(PullToRefreshBase.Mode.DISABLED);
            mLoadingView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    public void setAfterGotDataInterface(AfterGotDataInterface afterGotDataInterface) {
        mAfterGotDataInterface = afterGotDataInterface;
    }

    public ListView getRefreshableView() {
        return mListView.getRefreshableView();
    }

    /** Shows the given posts (search results); the list keeps the caller's list itself. */
    public void setPostList(List<ForumPost> postList) {
        // Needs initWithType to have run first, since mAdapter is created there.
        mPostList = postList;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Always starts over from page 1 behind the loading layout; the fail layout's retry comes back
     * here too.
     */
    private void getPost() {
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.showLoadingLayout(getResources().getString(R.string.loading_text));
        mListView.setVisibility(View.INVISIBLE);
        new GetPageTask(1).execute();
    }

    /**
     * Runs on the task's background thread. The URL is the host plus the query plus the page, so
     * page 2 of replies ends in "request_name=my&item=posts&page=2". It returns null for no
     * response, a "result.code" other than 200, or any parse error (a missing "result" throws and
     * is caught), and an empty list when "threadlist" is absent.
     */
    private List<ForumPost> loadPage(int page) {
        String url = ForumHelper.getHostUrl(mContext) + (mType == TYPE_REPLY ? "request_name=my&item=posts&page="
                : "request_name=my&item=threads&page=") + page;
        String result = ForumUrlHelper.doHttpWithCookieAndTry(mContext, url, null, ForumUrlHelper.HTTP_GET);
        if (result == null) {
            return null;
        }
        LogHelper.i(TAG, result);
        try {
            JSONObject json = new JSONObject(result);
            if (json.getJSONObject("result").optInt("code") != 200) {
                return null;
            }
            mMaxPage = json.optInt("maxpage", 0);
            List<ForumPost> list = new ArrayList<ForumPost>();
            JSONArray array = json.optJSONArray("threadlist");
            // The null check sits in the loop condition, so an answer without "threadlist" yields
            // an empty list rather than an exception.
            for (int i = 0; array != null && i < array.length(); i++) {
                list.add(new ForumPost(array.getJSONObject(i)));
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        new GetPageTask(1).execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // With mPageIndex 3 and mMaxPage 3 no request is made; the footer shows already_all and
        // closes a second later. An answer without "maxpage" leaves mMaxPage at 0, so every pull
        // up ends here.
        if (mPageIndex >= mMaxPage) {
            mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.already_all));
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.onRefreshComplete();
                }
            }, 1000);
        } else {
            // Puts back the loading label, which an earlier already_all pull may have replaced.
            mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
            new GetPageTask(mPageIndex + 1).execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's own adapter maps positions around any header or footer views, and anything
        // that is not a ForumPost is ignored.
        Object item = parent.getAdapter().getItem(position);
        if (item instanceof ForumPost) {
            Intent intent = new Intent(mContext, ForumThreadDetailActivity.class);
            intent.putExtra("tid", ((ForumPost) item).tid);
            intent.putExtra("fid", ((ForumPost) item).fid);
            mContext.startActivity(intent);
        }
    }

    /**
     * Fetches one page whose number is fixed when the task is built; onPostExecute decides between
     * replacing and appending from that number.
     */
    private class GetPageTask extends AsyncTask<Void, Void, List<ForumPost>> {
        private final int mPage;

        GetPageTask(int page) {
            mPage = page;
        }

        @Override
        protected List<ForumPost> doInBackground(Void... params) {
            return loadPage(mPage);
        }

        @Override
        protected void onPostExecute(List<ForumPost> result) {
            // Closes the pull header or footer before either branch, so it never stays open after
            // success or failure.
            mListView.onRefreshComplete();
            // On failure, rows already shown are kept as they are; only an empty list gets the
            // fail layout, and touching it retries from page 1.
            if (result == null) {
                if (mPostList.isEmpty()) {
                    mListView.setVisibility(View.INVISIBLE);
                    mLoadingView.setVisibility(View.VISIBLE);
                    mLoadingView.showFailLayout(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only the press starts a retry, and returning true consumes the whole
                            // gesture so the move and up events trigger nothing more.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                getPost();
                            }
                            return true;
                        }
                    });
                }
                return;
            }
            // Page 1 is a refresh and replaces the rows, while any other page is appended.
            if (mPage == 1) {
                mPostList.clear();
            }
            mPostList.addAll(result);
            mPageIndex = mPage;
            mAdapter.notifyDataSetChanged();
            // Runs after the adapter update, so the callback sees the same rows the list now
            // shows.
            if (mType == TYPE_SEND && mAfterGotDataInterface != null) {
                mAfterGotDataInterface.afterGotData(mPostList);
            }
            // Clearing the touch listener stops the fail layout's retry from firing on the empty
            // layout.
            if (mPostList.isEmpty()) {
                mLoadingView.setOnTouchListener(null);
                mLoadingView.showEmptyLayout();
            } else {
                mLoadingView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
        }
    }

    private class ListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPostList.size();
        }

        @Override
        public Object getItem(int position) {
            return mPostList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row layout depends only on mType, which is fixed after init, so a recycled view
            // always has the right fields.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        mType == TYPE_REPLY ? R.layout.forum_reply_item : R.layout.forum_my_post_item, parent, false);
            }
            ForumPost item = mPostList.get(position);
            ImageView avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_avatar);
            // Every row loads the same avatar; Volley shows noavatar_middle while loading and on
            // error, and an invalid URL goes straight to that image.
            if (Commons.verifyURL(mAvatarUrl)) {
                mImageLoader.get(mAvatarUrl, ImageLoader.getImageListener(avatarIv, R.drawable.noavatar_middle,
                        R.drawable.noavatar_middle));
            } else {
                avatarIv.setImageResource(R.drawable.noavatar_middle);
            }
            ((TextView) convertView.findViewById(R.id.tv_post_author)).setText(mUserName);
            ((TextView) convertView.findViewById(R.id.tv_post_time)).setText(Commons.convertTime(item.lastpost));
            TextView subjectTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
            // Reply rows put the thread subject after "原帖：" in tv_post_reply and hide the subject
            // view; the string concatenation turns the parsed HTML into a plain String, so styling
            // is lost but entities stay decoded.
            if (mType == TYPE_REPLY) {
                ((TextView) convertView.findViewById(R.id.tv_post_reply)).setText("原帖：" + Html.fromHtml(item.subject));
                subjectTv.setVisibility(View.GONE);
            } else {
                // Thread rows show the HTML-parsed subject plus the reply and view counts,
                // formatted through Commons.convertCount.
                subjectTv.setText(Html.fromHtml(item.subject));
                ((TextView) convertView.findViewById(R.id.tv_forum_comment_num)).setText(Commons.convertCount(item.replies));
                ((TextView) convertView.findViewById(R.id.tv_forum_read_num)).setText(Commons.convertCount(item.views));
            }
            return convertView;
        }
    }
}
