/*
 * Pull-to-refresh thread list whose rows load page by page on AsyncTasks: loadPage fetches and
 * parses one page in the background, and GetPageTask applies the result on the main thread,
 * replacing the rows for page 1 or appending them, recording the page index and last-page flag,
 * and switching between the list and the loading, failure or empty layouts. initWithFid must run
 * first, since it inflates the list and loading views that the other methods use. Subclasses
 * replace loadPage, isLastPage and openThread; the adapter renders both ForumPostX32 and ForumPost
 * rows.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.ForumPost;
import com.netease.gameforums.model.ForumPostX32;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thread list of one forum section (one page of the section pager): pull down refreshes page 1,
 * pull up loads the next page, a tap opens the thread. Nothing loads until getData(), which the
 * host calls when the tab is first shown. Rows are ForumPostX32 from module=forumdisplay;
 * ForumListView reuses this view for the old API with ForumPost rows.
 */
public class ForumListViewX32 extends FrameLayout implements PullToRefreshBase.OnRefreshListener2<ListView>,
        AdapterView.OnItemClickListener {
    private static final String TAG = "ForumListViewX32";

    /**
     * Used for inflating, resources, URLs and starting activities; the subclass reads it too.
     */
    protected Context mContext;
    protected int mFid;
    /**
     * Chooses the digest list URL instead of the full list.
     */
    protected boolean mEssence;
    /**
     * Set once the first load has started; guards getData against loading twice and tells refresh
     * and the filters whether there is anything to reload.
     */
    private boolean mLoaded;
    /**
     * Set from isLastPage after each successful load; while set, pull-up only shows the all-loaded
     * label.
     */
    private boolean mLastPage;
    /**
     * Last page successfully applied; pull-up requests the one after it.
     */
    private int mPageIndex;
    /**
     * Rows of either post type, shared by the adapter and GetPageTask.
     */
    private List<Object> mPostList = new ArrayList<Object>();
    private ListViewAdapter mAdapter;
    protected PullToRefreshListView mListView;
    private LoadingWidget mLoadingView;
    private ImageLoader mImageLoader;

    public ForumListViewX32(Context context) {
        super(context);
        mContext = context;
    }

    public ForumListViewX32(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /** Must be called once after construction: inflates the list for section fid. */
    public void initWithFid(int fid) {
        mFid = fid;
        LayoutInflater.from(mContext).inflate(R.layout.widget_pull_list_view, this);
        mListView = (PullToRefreshListView) findViewById(R.id.forum_content_list);
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mImageLoader = new ImageLoader(((GameServiceApplication) mContext.getApplicationContext()).getVolleyRequestQueue(),
                ImageLruCache.getInstance(mContext));
        mAdapter = new ListViewAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // BOTH enables pull-down to refresh and pull-up to load more.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(this);
        // The first three labels are for the pull-down header, the next three for the pull-up
        // footer.
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
    }

    public int getFid() {
        return mFid;
    }

    /** Loads the first page the first time it is called; later calls do nothing. */
    public void getData() {
        if (!mLoaded) {
            mLoaded = true;
            getPost();
        }
    }

    /** Reloads page 1 and keeps the rows on screen until the answer comes. */
    public void refresh() {
        // Before any load there is nothing to keep, so the first load with its loading view runs
        // instead.
        if (mLoaded) {
            new GetPageTask(1).execute();
        } else {
            getData();
        }
    }

    /** Drops the rows held in memory and loads page 1 again behind the loading view. */
    public void removeCacheAndRefresh() {
        // Clearing first means a failure shows the fail view, since GetPageTask only shows it when
        // no rows are left.
        mPostList.clear();
        mAdapter.notifyDataSetChanged();
        // Marks the list loaded so a later getData does not load again.
        mLoaded = true;
        getPost();
    }

    /** Switches between all threads and essence (digest) threads. */
    public void filt(boolean essence) {
        // Only an actual change reloads; before the first load the new mode is simply used by
        // getData.
        if (mEssence != essence) {
            mEssence = essence;
            if (mLoaded) {
                removeCacheAndRefresh();
            }
        }
    }

    /** The read mode (pref forum_read_post_mode) is part of the list URL, so the list is reloaded. */
    public void onOrderModeChange() {
        if (mLoaded) {
            removeCacheAndRefresh();
        }
    }

    public void slideToTop() {
        mListView.getRefreshableView().setSelection(0);
    }

    public ListView getRefreshableView() {
        return mListView.getRefreshableView();
    }

    private void getPost() {
        // Covers the list with the loading view, which GetPageTask swaps back when the answer
        // comes.
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.showLoadingLayout(getResources().getString(R.string.loading_text));
        mListView.setVisibility(View.INVISIBLE);
        new GetPageTask(1).execute();
    }

    /** Returns the threads of one page, or null when the request or its JSON failed. */
    protected List<Object> loadPage(int page) {
        String url = (mEssence ? ForumUrlHelperX32.threadDigestListUrl(mContext, mFid)
                : ForumUrlHelperX32.threadListUrl(mContext, mFid)) + page;
        LogHelper.i(TAG, url);
        String result = ForumUrlHelperX32.getData(mContext, url, ForumUrlHelperX32.HTTP_GET);
        if (result == null) {
            return null;
        }
        try {
            // A missing Variables or forum_threadlist throws, which the catch turns into null.
            JSONArray array = new JSONObject(result).getJSONObject("Variables").getJSONArray("forum_threadlist");
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                ForumPostX32 info = new ForumPostX32(array.getJSONObject(i));
                // The avatar URL is built from the author id rather than read from the JSON.
                info.avatar = ForumUrlHelperX32.makeAvatarUrl(mContext, info.authorid);
                list.add(info);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A page shorter than a full page is the last one. */
    protected boolean isLastPage(int page, int count) {
        // An empty page counts as short too, so it also ends pull-up loading.
        return count < ForumUrlHelperX32.THREADS_PER_PAGE;
    }

    protected void openThread(Object item) {
        ForumPostX32 post = (ForumPostX32) item;
        Intent intent = new Intent(mContext, ForumThreadDetailActivityX32.class);
        intent.putExtra("tid", post.tid);
        // Always opens with this list's section id, not one from the post.
        intent.putExtra("fid", mFid);
        intent.putExtra(ForumThreadDetailActivityX32.KEY_FOR_ANOYMOUS, isAnonymous(post.author));
        mContext.startActivity(intent);
    }

    protected boolean isAnonymous(String author) {
        // Null, empty and the forum_anonymous1 text all count as anonymous; such rows get the
        // placeholder avatar and the forum_anonymous label.
        return author == null || author.length() == 0 || author.equals(getResources().getString(R.string.forum_anonymous1));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down always reloads page 1; the rows stay until the answer replaces them.
        new GetPageTask(1).execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (mLastPage) {
            // Shows the already-all label in the footer, then after one second closes it and
            // restores the loading label for later pulls.
            mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.already_all));
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.onRefreshComplete();
                    mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
                }
            }, 1000);
        } else {
            // Asks for the page after the last one applied, so a failed load is retried from the
            // same page on the next pull.
            new GetPageTask(mPageIndex + 1).execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter of the inner list may wrap ours with header rows, so ask it for the item.
        Object item = parent.getAdapter().getItem(position);
        // A null item opens nothing.
        if (item != null) {
            openThread(item);
        }
    }

    private class GetPageTask extends AsyncTask<Void, Void, List<Object>> {
        private final int mPage;

        GetPageTask(int page) {
            mPage = page;
        }

        @Override
        protected List<Object> doInBackground(Void... params) {
            // Runs on a background thread, so loadPage must not touch views.
            return loadPage(mPage);
        }

        @Override
        protected void onPostExecute(List<Object> result) {
            // The pull header or footer is closed whether or not the load worked.
            mListView.onRefreshComplete();
            if (result == null) {
                // Only a first load with nothing on screen shows the fail view; tapping it retries.
                if (mPostList.isEmpty()) {
                    mListView.setVisibility(View.INVISIBLE);
                    mLoadingView.setVisibility(View.VISIBLE);
                    // The listener consumes every touch and retries on the first down, which runs
                    // getPost and shows the loading layout again.
                    mLoadingView.showFailLayout(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                getPost();
                            }
                            return true;
                        }
                    });
                }
                // With rows already shown a failure changes nothing on screen, and mPageIndex
                // stays put.
                return;
            }
            if (mPage == 1) {
                // Page 1 replaces the rows; any other page appends to them.
                mPostList.clear();
            }
            // mLastPage and mPageIndex change only after a successful load, so mPageIndex + 1 is
            // always the next page to request.
            mLastPage = isLastPage(mPage, result.size());
            mPostList.addAll(result);
            mPageIndex = mPage;
            mAdapter.notifyDataSetChanged();
            if (mPostList.isEmpty()) {
                // Clears any touch listener set on the loading view itself before showing the
                // empty layout.
                mLoadingView.setOnTouchListener(null);
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadingView.showEmptyLayout();
                mListView.setVisibility(View.INVISIBLE);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and their child views cached in a ViewHolder tag for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.forum_post_item, parent, false);
                holder = new ViewHolder();
                holder.avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_avatar);
                holder.authorTv = (TextView) convertView.findViewById(R.id.tv_post_author);
                holder.timeTv = (TextView) convertView.findViewById(R.id.tv_post_time);
                holder.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
                holder.comNumTv = (TextView) convertView.findViewById(R.id.tv_forum_comment_num);
                holder.readNumTv = (TextView) convertView.findViewById(R.id.tv_forum_read_num);
                holder.waterMarkIv = (ImageView) convertView.findViewById(R.id.iv_post_watermark);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String avatarUrl, author, lastpost, subject;
            // digest and status start at 0: old-API posts never set status, and a digest that is
            // not a number stays 0.
            int replies, views, digest = 0, attachment, status = 0, heatlevel = 0;
            Object item = mPostList.get(position);
            if (item instanceof ForumPostX32) {
                ForumPostX32 post = (ForumPostX32) item;
                avatarUrl = post.avatar;
                author = post.author;
                lastpost = post.lastpost;
                subject = post.subject;
                replies = post.replies;
                views = post.views;
                digest = post.digest;
                attachment = post.attachment;
                status = post.status;
                heatlevel = post.heatlevel;
            } else {
                ForumPost post = (ForumPost) item;
                avatarUrl = post.avatar_uc;
                author = post.author;
                lastpost = post.lastpost;
                subject = post.subject;
                replies = post.replies;
                views = post.views;
                try {
                    // The old API gives digest as text; a non-numeric value is ignored and counts
                    // as not digest.
                    digest = Integer.parseInt(post.digest);
                } catch (NumberFormatException e) {
                }
                attachment = post.attachment;
                heatlevel = post.heatlevel;
            }
            // Only a valid URL of a named author is loaded; otherwise the placeholder is set,
            // which also replaces the image left on a recycled row.
            if (Commons.verifyURL(avatarUrl) && !isAnonymous(author)) {
                mImageLoader.get(avatarUrl, ImageLoader.getImageListener(holder.avatarIv, R.drawable.noavatar_middle,
                        R.drawable.noavatar_middle));
            } else {
                holder.avatarIv.setImageResource(R.drawable.noavatar_middle);
            }
            holder.authorTv.setText(isAnonymous(author) ? getResources().getString(R.string.forum_anonymous) : author);
            holder.timeTv.setText(Commons.convertTime(lastpost));
            // The subject is decorated by ForumUrlHelperX32.setFlag from attachment, status and
            // heat level.
            holder.subjectTv.setText(ForumUrlHelperX32.setFlag(mContext, subject, attachment, status, heatlevel));
            holder.comNumTv.setText(Commons.convertCount(replies));
            holder.readNumTv.setText(Commons.convertCount(views));
            // The watermark shows only for digest values above 0; INVISIBLE keeps its space in the
            // layout.
            holder.waterMarkIv.setVisibility(digest > 0 ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }

    static class ViewHolder {
        ImageView avatarIv, waterMarkIv;
        TextView authorTv, timeTv, subjectTv, comNumTv, readNumTv;
    }
}
