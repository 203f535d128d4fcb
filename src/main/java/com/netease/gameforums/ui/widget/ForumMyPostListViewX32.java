/*
 * A pull-to-refresh list widget that shows the signed-in user's own threads or replies, fetched
 * page by page from a forum URL. A caller builds it, then calls initWithType, which inflates the
 * layout, picks the URL, adapter and page size for the type and, when asked, wires refresh and
 * starts the first load. RefreshThreadTask reloads page 1 in the background into the shared
 * mPostList, and LoadThreadTask appends the next page; each then copies that list into the adapter
 * on the UI thread. mPageIndex, mLastPage, mMaxId and mPreMaxId carry paging and "newest" state
 * between tasks, and an optional AfterGotDataInterface hears about TYPE_SEND results.
 */
package com.netease.gameforums.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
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

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.ForumMyPostX32;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.URLImageParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own pull-to-refresh listener (both directions) and as the row click listener of the
 * inner list.
 */
public class ForumMyPostListViewX32 extends LinearLayout implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener
{
    private static final String TAG = "ForumMyPostListViewX32";

    /**
     * The type picks the URL, adapter and page size; TYPE_SEND_SEARCH shares the send URL and
     * adapter, but the task callbacks only push rows for TYPE_SEND and TYPE_REPLY, so search rows
     * arrive only through setPostList.
     */
    public static final int TYPE_SEND = 0;
    public static final int TYPE_REPLY = 1;
    public static final int TYPE_SEND_SEARCH = 2;
    /**
     * pageState values passed to afterGotData: GET_DATA_ALL once mLastPage is set after a load,
     * GET_DATA_ING otherwise.
     */
    public static final int GET_DATA_ING = 0;
    public static final int GET_DATA_ALL = 1;

    private String mAvatarUrl;
    private String mUserName;
    private PullToRefreshListView mListView;
    private int mCountPerPage;
    /**
     * A page shorter than mCountPerPage marks the last page: a send page of 30 items is below 50
     * and ends paging, while with the reply size of 1 only an empty page does.
     */
    private static final int PERPAGE_SEND = 50;
    private static final int PERPAGE_REPLY = 1;
    /**
     * Highest tid seen in the latest page-1 refresh; mPreMaxId keeps the value from the refresh
     * before, and the two are compared to detect "nothing new".
     */
    private int mMaxId;
    private int mPreMaxId;
    private boolean mLastPage;
    /**
     * True only while the load started by getPost is pending, so its result replaces the
     * full-screen loading view instead of just ending the refresh animation.
     */
    private boolean mIsFirst;
    private Context mContext;

    private ImageLoader mImageLoader;
    private List<ForumMyPostX32> mPostList;
    private LoadingWidget mLoadingView;
    private int mType;// 0发帖
    /**
     * Number of the last page loaded: a refresh resets it to 1 and a successful load with rows
     * adds 1, so the next load asks for mPageIndex + 1.
     */
    private int mPageIndex;
    private BaseAdapter mAdapter;
    private String mUrl;
    private AfterGotDataInterface mAfterGotDataInterface;

    public interface AfterGotDataInterface
    {
        void afterGotData(List<ForumMyPostX32> postList, int pageState);
    }

    /**
     * Neither constructor inflates anything; initWithType must be called before the widget is
     * used.
     */
    public ForumMyPostListViewX32(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }

    public ForumMyPostListViewX32(Context context)
    {
        super(context);
        mContext = context;
    }

    private void initView()
    {
        // Inflating with this as the root attaches the layout's views as children of this
        // LinearLayout.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_forum_mypost_list_view, this);
        mListView = (PullToRefreshListView) view.findViewById(R.id.forum_content_list);
        mLoadingView = (LoadingWidget) view.findViewById(R.id.loading_view);
        mListView.setOnItemClickListener(this);

    }

    /**
     * Builds the image loader on the application's Volley queue and shared LRU cache. A type other
     * than the three constants leaves mUrl and mAdapter null and sets a null adapter.
     */
    private void initData(int type)
    {
        RequestQueue requestQueue = ((GameServiceApplication) getContext().getApplicationContext()).getVolleyRequestQueue();
        mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(getContext()));
        mType = type;
        if (mType == TYPE_SEND || mType == TYPE_SEND_SEARCH)
        {
            mUrl = ForumUrlHelperX32.myPostUrl(getContext());
            mAdapter = new ListViewAdapter();
            mCountPerPage = PERPAGE_SEND;
        }
        else if (mType == TYPE_REPLY)
        {
            mUrl = ForumUrlHelperX32.myReplyUrl(getContext());
            mAdapter = new ListViewAdapter2();
            // Reply rows get a one-pixel divider from a drawable; send rows keep the list's
            // default.
            mListView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.forum_subject_list_divider));
            mListView.getRefreshableView().setDividerHeight(1);
            mCountPerPage = PERPAGE_REPLY;
        }
        mPostList = new ArrayList<ForumMyPostX32>();
        mPageIndex = 1;
        mLastPage = false;
        mListView.setAdapter(mAdapter);

    }

    /**
     * Stores the avatar and name shown until a refresh replaces them from the response. With get
     * false no refresh mode or listener is set and nothing is fetched, so rows appear only via
     * setPostList.
     */
    public void initWithType(int type, String avatarUrl, String username, boolean get)
    {
        mAvatarUrl = avatarUrl;
        mUserName = username;
        initView();
        initData(type);
        if (get)
        {
            initPullToRefresh();
            mListView.setOnRefreshListener(this);
            getPost();
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////// 设置下拉刷新 /////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////
    // 设置默认显示文字
    private void initPullToRefresh()
    {
        // Mode.BOTH turns on pull-down refresh and pull-up load; the proxy flags (true, false)
        // address the top loading layout and (false, true) the bottom one.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));

    }

    /**
     * Hides the list behind the loading view until the refresh task reports back; also serves as
     * the retry action on the failure screen.
     */
    private void getPost()
    {
        mIsFirst = true;
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mListView.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        new RefreshThreadTask().execute();
    }

    /**
     * Runs on the AsyncTask worker thread. mUrl is a format string with one integer, and a refresh
     * always asks for page 1. Returns false when the HTTP helper yields null or when the JSON
     * lacks a "Variables" object or cannot be parsed; the user name and avatar URL are refreshed
     * from the response even when no posts follow.
     */
    private boolean getThreadlist()
    {
        String requestStr = String.format(mUrl, 1);
        LogHelper.i(TAG, requestStr);
        String result = ForumUrlHelperX32.doHttpWithCookieAndTry(mContext, requestStr, null, 0);
        if (result != null)
        {
            LogHelper.i(TAG, result);
            try
            {
                JSONObject root = new JSONObject(result);
                JSONObject variables = root.getJSONObject("Variables");
                mUserName = variables.optString("member_username");
                String member_uid = variables.optString("member_uid");
                try
                {
                    // A missing or non-numeric uid makes parseInt throw; the exception is printed
                    // and the previous avatar URL stays.
                    int userid = Integer.parseInt(member_uid);
                    mAvatarUrl = ForumUrlHelperX32.makeAvatarUrl(mContext, userid);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Reset before each refresh so the maximum covers this page only; a missing or
                // empty array leaves it at MIN_VALUE.
                mMaxId = Integer.MIN_VALUE;
                JSONArray array = variables.optJSONArray("data");
                // A response without a "data" array counts as success and leaves the list and
                // mLastPage as they were.
                if (array == null)
                    return true;
                // The old rows are cleared only when the new page has items, so an empty page
                // keeps the previous list on screen.
                if (array.length() > 0)
                {
                    mPostList.clear();
                    if (array.length() < mCountPerPage)
                    {
                        mLastPage = true;
                    }
                    else
                    {
                        mLastPage = false;
                    }
                    LogHelper.i(TAG, array.length() + "");
                }
                for (int i = 0; i < array.length(); i++)
                {
                    // Each JSON object becomes a model object, and its tid feeds the running
                    // maximum: tids 7, 42 and 15 leave mMaxId at 42.
                    ForumMyPostX32 thisPost = new ForumMyPostX32(array.getJSONObject(i));
                    mPostList.add(thisPost);
                    if (thisPost.tid > mMaxId)
                    {
                        mMaxId = thisPost.tid;
                    }
                }
                return true;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return false;
            }
        }
        else
        {
            return false;
        }

    }

    /**
     * Asks for page mPageIndex + 1 and appends its rows to mPostList. Returns false without any
     * request once mLastPage is set, and also on a null response or bad JSON; mPageIndex itself
     * only moves later, on the UI thread.
     */
    private boolean loadMoreThread()
    {
        if (!mLastPage)
        {
            String requestStr = String.format(mUrl, mPageIndex + 1);
            String result = ForumUrlHelperX32.doHttpWithCookieAndTry(mContext, requestStr, null, 0);
            if (result != null)
            {
                LogHelper.i(TAG, result);
                try
                {
                    JSONObject root = new JSONObject(result);
                    JSONObject variables = root.getJSONObject("Variables");
                    // isNull is true for a missing key as well as a JSON null, so either ends
                    // paging while still reporting success.
                    if (variables.isNull("data"))
                    {
                        mLastPage = true;
                    }
                    else
                    {
                        JSONArray array = variables.getJSONArray("data");

                        if (array.length() < mCountPerPage)
                        {
                            mLastPage = true;
                        }
                        for (int i = 0; i < array.length(); i++)
                        {
                            ForumMyPostX32 thisPost = new ForumMyPostX32(array.getJSONObject(i));
                            mPostList.add(thisPost);
                        }
                    }
                    return true;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////
    // ///////// 上拉刷新和下拉刷新的调用 /////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
    {
        // Pull-down reuses the refresh task without setting mIsFirst, so a failure here only ends
        // the animation and shows no error screen.
        new RefreshThreadTask().execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
    {
        // Restores the bottom label, which a previous last-page load left as the "all loaded"
        // text.
        if (!mLastPage)
            mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        new LoadThreadTask().execute();
    }

    private class RefreshThreadTask extends AsyncTask<Void, Void, Boolean>
    {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result != null && result)
            {
                // After a successful refresh only page 1 is held, so the next pull-up asks for
                // page 2.
                mPageIndex = 1;
                if (mType == TYPE_SEND)
                {
                    // An empty result skips setListData, so the adapter keeps showing its previous
                    // rows.
                    if (mPostList.size() > 0)
                    {
                        ((ListViewAdapter) mAdapter).setListData(mPostList);
                        if (mAfterGotDataInterface != null)
                            mAfterGotDataInterface.afterGotData(mPostList, GET_DATA_ING);
                    }
                }
                else if (TYPE_REPLY == mType)
                {
                    if (mPostList.size() > 0)
                        ((ListViewAdapter2) mAdapter).setListData(mPostList);
                }

                if (mIsFirst)
                {
                    mLoadingView.hideLoadingImage();
                    // Only send and reply lists show the "no post" state when empty; a
                    // TYPE_SEND_SEARCH list is shown even with no rows.
                    if (((mType == TYPE_SEND) && (mPostList.size() == 0)) || ((TYPE_REPLY == mType) && (mPostList.size() == 0)))
                    {
                        mLoadingView.showStateImage();
                        mLoadingView.setStateImageResource(R.drawable.loading_no_data);
                        mLoadingView.setText(getResources().getString(R.string.forum_no_post_hint));
                    }
                    else
                    {
                        mLoadingView.setVisibility(GONE);
                        mListView.setVisibility(View.VISIBLE);
                    }
                    mIsFirst = false;
                }
            }
            else
            {
                if (mIsFirst)
                {
                    mLoadingView.hideLoadingImage();
                    mLoadingView.showStateImage();
                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.setText(getResources().getString(R.string.loading_fail));
                    // On a failed first load, touching the loading view retries with getPost on
                    // ACTION_DOWN; returning true consumes every touch event.
                    mLoadingView.setOnTouchListener(new OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            switch (event.getAction())
                            {
                                case MotionEvent.ACTION_DOWN:
                                    getPost();
                                    break;
                            }

                            return true;
                        }
                    });
                }
            }
            // After a successful load, equal ids mean the newest thread has not changed since the
            // previous refresh. The "already newest" label is then shown, and completion is held
            // back one second so the label can be seen. mPreMaxId starts at 0 and is only updated
            // when the ids differ.
            if (result != null && result && mMaxId == mPreMaxId)
            {
                mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.already_newest));
                // Also resets the bottom label to the refreshing text.
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.refreshing));
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mListView.onRefreshComplete();
                    }
                }, 1000);
            }
            else
            {
                // Worked case: the first refresh finds a newest tid of 120 against the initial 0,
                // stores 120 and completes at once; a second refresh that again finds 120 takes
                // the delayed "already newest" branch.
                mPreMaxId = mMaxId;
                mListView.onRefreshComplete();
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Resets the top label that an earlier "already newest" refresh may have left.
            mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
            return getThreadlist();
        }
    }

    private class LoadThreadTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result != null && result)
            {
                // A successful load with rows copies the whole list to the adapter and advances
                // mPageIndex: with 50 rows from page 1, a page 2 of 20 rows gives 70 rows, sets
                // mLastPage, makes mPageIndex 2 and reports GET_DATA_ALL.
                if (mPostList.size() > 0)
                {
                    if (mType == TYPE_SEND)
                    {
                        ((ListViewAdapter) mAdapter).setListData(mPostList);
                        if (mAfterGotDataInterface != null)
                        {
                            if (mLastPage)
                                mAfterGotDataInterface.afterGotData(mPostList, GET_DATA_ALL);
                            else
                                mAfterGotDataInterface.afterGotData(mPostList, GET_DATA_ING);
                        }
                    }
                    else if (TYPE_REPLY == mType)
                    {
                        ((ListViewAdapter2) mAdapter).setListData(mPostList);
                    }

                    mPageIndex = mPageIndex + 1;
                }
            }
            else
            {
                // A false result after the last page is reached comes from loadMoreThread skipping
                // the request, and the callback is told GET_DATA_ALL again.
                if (!result && mLastPage && mType == TYPE_SEND && mAfterGotDataInterface != null)
                {
                    mAfterGotDataInterface.afterGotData(mPostList, GET_DATA_ALL);
                }
            }
            // On the last page the bottom label reads "all loaded" and completion waits one second
            // so it can be seen; otherwise the animation ends at once.
            if (mLastPage)
            {
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.already_all));
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mListView.onRefreshComplete();
                    }
                }, 1000);
            }
            else
            {
                mListView.onRefreshComplete();
                super.onPostExecute(result);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            return loadMoreThread();
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////// 设置点击事件 /////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Positions count one row ahead of the data, so position 1 maps to the adapter's index 0. A
        // click outside that range starts the detail activity with no tid or fid extras.
        int realPosition = position - 1;
        LogHelper.i(TAG, realPosition + "");
        LogHelper.i(TAG, mPostList.size() + "");
        Intent intent = new Intent();
        // Send and search rows pass the thread id and forum id to the detail screen.
        if ((mType == TYPE_SEND) || (TYPE_SEND_SEARCH == mType))
        {
            if ((realPosition >= 0) && (realPosition < mAdapter.getCount()))
            {
                ForumMyPostX32 post = (ForumMyPostX32) mAdapter.getItem(realPosition);
                intent.putExtra("tid", post.tid);
                intent.putExtra("fid", post.fid);
            }
        }
        else
        {
            if ((realPosition >= 0) && (realPosition < mAdapter.getCount()))
            {
                ForumMyPostX32 post = (ForumMyPostX32) mAdapter.getItem(realPosition);
                boolean anoymous = false;
                String authorName = post.author;
                // A reply row with an empty or null author is sent with the "anoymous" extra set
                // to true.
                if (authorName == null || authorName.length() == 0)
                {
                    anoymous = true;
                }
                intent.putExtra("anoymous", anoymous);
                intent.putExtra("tid", post.tid);
                intent.putExtra("fid", post.fid);
            }
        }
        intent.setClass(getContext(), ForumThreadDetailActivityX32.class);
        getContext().startActivity(intent);

    }

    /**
     * Send and search rows. The adapter keeps its own list, and setListData copies items into it,
     * so later changes to mPostList stay off screen until the next setListData call.
     */
    class ListViewAdapter extends BaseAdapter
    {
        private List<ForumMyPostX32> mList;

        public ListViewAdapter()
        {
            mList = new ArrayList<ForumMyPostX32>();
        }

        public void setListData(List<ForumMyPostX32> data)
        {
            mList.clear();
            for (ForumMyPostX32 item : data)
            {
                mList.add(item);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return mList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row has id 0, so the id given to onItemClick carries no meaning; rows are
            // found by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHodler;
            // New row views get a holder stored in their tag; recycled views reuse it and skip the
            // lookups.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_my_post_item, parent, false);
                viewHodler = new ViewHolder();
                viewHodler.avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_avatar);
                viewHodler.authorTv = (TextView) convertView.findViewById(R.id.tv_post_author);
                viewHodler.timeTv = (TextView) convertView.findViewById(R.id.tv_post_time);
                viewHodler.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
                viewHodler.comNumTv = (TextView) convertView.findViewById(R.id.tv_forum_comment_num);
                viewHodler.readNumTv = (TextView) convertView.findViewById(R.id.tv_forum_read_num);
                convertView.setTag(viewHodler);
            }
            else
            {
                viewHodler = (ViewHolder) convertView.getTag();
            }
            ForumMyPostX32 item = mList.get(position);

            // 头像
            if (Commons.verifyURL(mAvatarUrl))
            {
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewHodler.avatarIv, R.drawable.noavatar_middle, R.drawable.noavatar_middle);
                mImageLoader.get(mAvatarUrl, listener);
            }
            else
            {
                viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
            }

            // 昵称
            if ((item.author != null) && (item.author.length() > 0))
            {
                viewHodler.authorTv.setText(item.author);

            }
            else
            {
                viewHodler.authorTv.setText(mUserName);
            }

            // 更新时间和发表时间
            String postTime = item.lastpost;
            // lastpost is turned into display text by Commons.convertTime.
            String showPostTime = Commons.convertTime(postTime);
            viewHodler.timeTv.setText(showPostTime);

            // 帖子标题
            String subject = item.subject;
            // The subject is parsed as HTML, so markup in a title renders as styled text.
            Spanned spanned = Html.fromHtml(subject);
            viewHodler.subjectTv.setText(spanned);

            // 回复数和阅读数
            int replyNumber = item.replies;
            // Reply and view counts go through Commons.convertCount before display.
            viewHodler.comNumTv.setText(Commons.convertCount(replyNumber));

            int viewNumber = item.views;
            viewHodler.readNumTv.setText(Commons.convertCount(viewNumber));
            return convertView;
        }

        class ViewHolder
        {
            ImageView avatarIv;// 头像的图片控件
            public TextView authorTv;// 昵称的文本控件
            public TextView timeTv;// 时间的文本控件
            public TextView subjectTv;// 帖子标题的文本控件
            public TextView comNumTv;// 评论数的文本控件
            public TextView readNumTv;// 阅读数的文本控件
        }
    }

    /**
     * Reply rows, with the same copying setListData as ListViewAdapter but a reply layout.
     */
    class ListViewAdapter2 extends BaseAdapter
    {
        private List<ForumMyPostX32> mList;

        public ListViewAdapter2()
        {
            mList = new ArrayList<ForumMyPostX32>();
        }

        public void setListData(List<ForumMyPostX32> data)
        {
            mList.clear();
            for (ForumMyPostX32 item : data)
            {
                mList.add(item);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return mList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHodler;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_reply_item, parent, false);
                viewHodler = new ViewHolder();
                viewHodler.avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_avatar);
                viewHodler.authorTv = (TextView) convertView.findViewById(R.id.tv_post_author);
                viewHodler.timeTv = (TextView) convertView.findViewById(R.id.tv_post_time);
                viewHodler.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
                viewHodler.replyTv = (TextView) convertView.findViewById(R.id.tv_post_reply);
                convertView.setTag(viewHodler);
            }
            else
            {
                viewHodler = (ViewHolder) convertView.getTag();
            }
            ForumMyPostX32 item = mList.get(position);

            // 头像
            if (Commons.verifyURL(mAvatarUrl))
            {
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewHodler.avatarIv, R.drawable.noavatar_middle, R.drawable.noavatar_middle);
                mImageLoader.get(mAvatarUrl, listener);
            }

            // 昵称
            viewHodler.authorTv.setText(mUserName);

            // 更新时间和发表时间
            String postTime = item.lastpost;
            String showPostTime = Commons.convertTime(postTime);
            viewHodler.timeTv.setText(showPostTime);

            new URLImageParser(viewHodler.subjectTv, getContext());
            if (item != null)
                viewHodler.replyTv.setText("原帖：" + Html.fromHtml(item.subject));
            viewHodler.subjectTv.setVisibility(GONE);

            return convertView;
        }

        class ViewHolder
        {
            public ImageView avatarIv;// 头像的图片控件
            public TextView authorTv;// 昵称的文本控件
            public TextView timeTv;// 时间的文本控件
            public TextView subjectTv;// 回复标题的文本控件
            public TextView replyTv;// 原帖的文本控件
        }
    }

    /**
     * Replaces mPostList with the caller's list itself, so later refreshes work on that
     * same list. With TYPE_REPLY the cast to ListViewAdapter fails.
     */
    public void setPostList(List<ForumMyPostX32> filterDateList)
    {
        mPostList = filterDateList;
        ((ListViewAdapter) mAdapter).setListData(filterDateList);

    }

    /**
     * The callback is only invoked from the task results for TYPE_SEND.
     */
    public void setAfterGotDataInterface(AfterGotDataInterface afterGotDataInterface)
    {
        this.mAfterGotDataInterface = afterGotDataInterface;
    }

    /**
     * Returns the ListView wrapped by the pull-to-refresh view; valid only after initWithType has
     * inflated the layout.
     */
    public ListView getRefreshableView()
    {
        return mListView.getRefreshableView();
    }

    public PullToRefreshListView getPullToRefreshListView()
    {
        return mListView;
    }
}
