/*
 * Shows the user's forum reminders in a pull-to-refresh list. The first row is a notice entry with
 * an unread badge, then one row per message, and, while the new-only view is active, a bottom row
 * that reloads everything. The host calls init once with three counters and any items it already
 * has. Pulling down runs RefreshTask, which fetches page one on a background thread and replaces
 * the full list; pulling up runs LoadMoreTask, which appends the next page. Both tasks copy the
 * shared full list into the adapter and update the paging fields only in onPostExecute, and row
 * taps open the system-message screen, a thread or a user profile through Intents.
 */
package com.netease.gameforums.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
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
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.model.ForumMessageItemX32;
import com.netease.gameforums.ui.activity.ForumSystemMsgActivityX32;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameforums.ui.activity.ForumUserDetailActivityX32;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumRegisterUtils;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * init must be called before the view is used, because the list, the adapter and the loading
 * labels are only created there; the constructors just store the context.
 */
public class ForumRemindListViewX32 extends LinearLayout implements PullToRefreshBase.OnRefreshListener2<ListView>,
        AdapterView.OnItemClickListener {
    private static final String TAG = "ForumRemindListViewX32";
    private PullToRefreshListView mListView;
    private ListViewAdapter mAdapter;
    /**
     * Every loaded message, in server order; a refresh replaces it, load-more appends to it, and
     * the adapter only ever receives a copy.
     */
    private List<ForumMessageItemX32>mMsgList;
    /**
     * The items passed to init whose newnew count parses to a positive number; shown instead of
     * mMsgList while mCount1 is above zero.
     */
    private List<ForumMessageItemX32>mMsgList2;
    /**
     * Page count derived from the server's count and perpage; it starts at Integer.MAX_VALUE so
     * load-more is allowed before any response has set it.
     */
    private int mMaxPage;
    /**
     * Last page merged into mMsgList; it is 1 after init or a successful refresh and goes up by
     * one for each successful load-more.
     */
    private int mPageIndex;
    private Context mContext;
    /**
     * Largest numeric message id seen by refreshes; it starts at 0 and is compared with mPreMaxId
     * to tell whether a refresh found anything newer.
     */
    private int mMaxId;
    private int mPreMaxId;
    /**
     * mCount1 above zero selects the new-only list and adds the bottom row; mCount2 is the number
     * shown on the notice row's badge.
     */
    private int mCount1,mCount2,mCount3;
    private LoadingWidget mLoadingView;
    private ImageLoader mImageLoader;
    /**
     * Kept as a field so the registration popup can call back after RefreshTask finishes.
     */
    private ForumRegisterUtils.OnCheckListener mOnCheckListener;
    /**
     * Current game name read from app preferences and passed to the registration popup.
     */
    private String mGameName;

    public ForumRemindListViewX32(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ForumRemindListViewX32(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Order matters: initView must run first because initData hands the adapter to the list that
     * initView finds. A fetch starts at once when no items were handed in or count1 is zero, so
     * the new-only view survives only with seeded items and a positive count1.
     */
    public void init(int count1, int count2, int count3,Parcelable[] msgArr) {
        initView();
        initData(count1,count2,count3,msgArr);
        if(0 == mMsgList.size() || 0 == count1){
            getPost();
        }

    }

    private void initView() {
        // Inflating with this as root attaches the layout's children directly to this
        // LinearLayout.
        View mainView = LayoutInflater.from(getContext()).inflate(R.layout.widget_forum_remind_listview, this);
        mListView = (PullToRefreshListView) mainView.findViewById(R.id.forum_content_list);
        mLoadingView = (LoadingWidget) mainView.findViewById(R.id.loading_view);
        // A zero divider height removes the ListView's own separators between rows.
        mListView.getRefreshableView().setDividerHeight(0);
        mListView.setOnItemClickListener(this);
        initPullToRefresh();
    }

    private void initData(int count1, int count2, int count3,Parcelable[] msgArr) {
        // Avatars go through the application's shared Volley queue with an LRU image cache.
        RequestQueue queue = ((GameServiceApplication) getContext().getApplicationContext()).getVolleyRequestQueue();
        mImageLoader = new ImageLoader(queue, ImageLruCache.getInstance(getContext()));
        mMsgList = new ArrayList<ForumMessageItemX32>();
        mMsgList2 = new ArrayList<ForumMessageItemX32>();
        mPageIndex = 1;
        int newCount;
        mCount1 = count1;
        mCount2 = count2;
        mCount3 = count3;
        // Each Parcelable must be a ForumMessageItemX32 for the cast to succeed; a null array just
        // skips the loop.
        for (int i = 0; msgArr != null && i < msgArr.length; i++) {
            ForumMessageItemX32 item = (ForumMessageItemX32) msgArr[i];
            item.avatarurl = ForumUrlHelperX32.makeAvatarUrl(getContext(), item.authorid);
            if (item != null) {
                mMsgList.add(item);
                // An unparseable newnew is swallowed, so that item stays in the full list but is
                // left out of the new-only list.
                try {
                    newCount = Integer.parseInt(item.newnew);
                    if (newCount > 0) {
                        mMsgList2.add(item);
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        mMaxPage = Integer.MAX_VALUE;
        mAdapter = new ListViewAdapter();
        mListView.setAdapter(mAdapter);
        // Example: init(3, 0, 0, items) with two of five items marked new shows the header, those
        // two rows and the bottom row, four rows in all.
        if(mCount1 > 0){
            mAdapter.setListData(mMsgList2);
        }else{
            mAdapter.setListData(mMsgList);
        }
    }

    private void initPullToRefresh() {
        // BOTH enables the pull-down gesture for refresh and the pull-up gesture for load-more,
        // which reach onPullDownToRefresh and onPullUpToRefresh below.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(this);
        // The proxy for (true, false) addresses the top header's labels and (false, true) the
        // bottom footer's, so each end gets its own wording.
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
    }

    /**
     * Runs the page-one fetch off the UI thread; it is also called again from the registration
     * callback after a visitor finishes registering.
     */
    private void getPost() {
        new RefreshTask().execute();
    }

    /**
     * Runs inside RefreshTask.doInBackground. Returns true when a response arrived and parsed with
     * Variables, count, perpage and list; a null response or a JSONException gives false.
     */
    private boolean getPmlist() {
        boolean ret = false;
        String url = ForumUrlHelperX32.noteListUrl(mContext, 1);
        String retStr = ForumUrlHelperX32.doHttpWithCookieAndTry(mContext, url, null, 0);
        // Only a non-null response string is parsed; null leads straight to returning false.
        if (retStr != null) {
            LogHelper.i(TAG, retStr);
            ret = true;
            try {
                JSONObject jobj = new JSONObject(retStr);
                JSONObject variables = jobj.getJSONObject("Variables");
                int count = variables.getInt("count");
                int perpage = variables.getInt("perpage");
                if (perpage != 0){
                    // Rounded-up division, at least 1. For example, count 45 with perpage 20 gives 3,
                    // and count 40 gives 2. When perpage is 0 the division is skipped, and
                    // mMaxPage keeps its old value, starting at Integer.MAX_VALUE.
                    mMaxPage = Math.max(1, (count + perpage - 1) / perpage);
                }
                JSONArray jarray = variables.getJSONArray("list");

                // An empty list in the response keeps the messages already loaded, so the screen
                // is not blanked.
                if (jarray.length() > 0) {
                    mMsgList.clear();
                }
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject j = jarray.getJSONObject(i);
                    ForumMessageItemX32 item = new ForumMessageItemX32(j);
                    item.avatarurl = ForumUrlHelperX32.makeAvatarUrl(getContext(), item.authorid);
                    mMsgList.add(item);

                    // Ids that are not integers are skipped when tracking the maximum; for
                    // example, ids "12", "40" and "x" raise mMaxId to 40 if it was lower.
                    try{
                        int newPostId = Integer.parseInt(item.id);
                        if(mMaxId < newPostId){
                            mMaxId = newPostId;
                        }

                    }catch(NumberFormatException e){

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
                ret = false;
            }

        }
        return ret;
    }

    /**
     * Runs inside LoadMoreTask.doInBackground and fetches page mPageIndex + 1, appending without
     * clearing; mPageIndex itself moves only in onPostExecute. Once mPageIndex equals mMaxPage it
     * returns false without a request. Example: with mMaxPage 3 and mPageIndex 1 it fetches page
     * 2, and the task then sets mPageIndex to 2.
     */
    private boolean loadMoreFav() {
        boolean success = false;
        if (mMaxPage != mPageIndex) {
            String url = ForumUrlHelperX32.noteListUrl(mContext, mPageIndex + 1);

            String retStr = ForumUrlHelperX32.doHttpWithCookieAndTry(mContext, url, null, 0);

            if (retStr != null) {
                try {
                    JSONObject jobj = new JSONObject(retStr);
                    JSONObject variables = jobj.getJSONObject("Variables");
                    int count = variables.getInt("count");
                    int perpage = variables.getInt("perpage");
                    // Same rounded-up page count as in getPmlist, so a changed total on the server
                    // moves where load-more stops.
                    if (perpage != 0){
                        mMaxPage = Math.max(1, (count + perpage - 1) / perpage);
                    }
                    JSONArray jarray = variables.getJSONArray("list");
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject j = jarray.getJSONObject(i);
                        ForumMessageItemX32 item = new ForumMessageItemX32(j);
                        item.avatarurl = ForumUrlHelperX32.makeAvatarUrl(getContext(), item.authorid);
                        mMsgList.add(item);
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
        // The pull-down gesture, the bottom row's hint and init all share this same RefreshTask
        // path.
        new RefreshTask().execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Each pull-up starts a new task; LoadMoreTask decides in onPostExecute whether to show
        // the end-of-list label.
        new LoadMoreTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
        int index = position;
        Intent intent = new Intent();
        // Position 1 is the notice row; opening the system messages clears mCount2 and redraws so
        // the badge disappears.
        if(1 == position){
            intent.setClass(getContext(), ForumSystemMsgActivityX32.class);
            getContext().startActivity(intent);
            mCount2 = 0;
            mAdapter.notifyDataSetChanged();

        }else{
            // The type is only logged; the target row is chosen by the index below, so the header
            // and bottom rows never open a thread.
            int type = mAdapter.getItemViewType(position-1);
            LogHelper.i(TAG, "type" + type);
            // List positions run one ahead of adapter rows; position 1 is the notice row, as the
            // branch above shows. Together these two lines give index = position - 2, so position
            // 2 maps to index 0. The index is looked up in the rows the adapter shows (only the new
            // ones while mCount1 > 0), and the range check drops the bottom row and anything past them.
            index = position - 3;
            index += 1;
            if (index >= 0 && index < mAdapter.mList.size()) {
                ForumMessageItemX32 post = mAdapter.mList.get(index);
                // Opens the thread of the message by its tid.
                goToPostDetail(post.tid);
            }
        }

    }

    /**
     * Maps adapter positions to rows: position 0 is the notice header, and positions 1 to
     * mList.size() are messages at mList index position - 1. When mCount1 is above zero, one more
     * position holds the bottom row. It reads mCount1 and mCount2 from the enclosing view, so
     * changes to them show after notifyDataSetChanged.
     */
    class ListViewAdapter extends BaseAdapter {
        /**
         * View types: 0 is the notice header, 1 the bottom reload row, 2 a message with author and
         * reply controls, and 3 any other note shown as cleaned text.
         */
        public static final int ITEM_VIEW_TYPE_1 = 0;
        public static final int ITEM_VIEW_TYPE_2 = 1;
        public static final int ITEM_VIEW_TYPE_3 = 2;
        public static final int ITEM_VIEW_TYPE_4 = 3;
        public static final int ITEM_VIEW_TYPE_COUNT = 4;
        /**
         * The adapter holds its own copy of the rows, so later changes to mMsgList or mMsgList2
         * show only after setListData runs again.
         */
        private List<ForumMessageItemX32> mList;

        public ListViewAdapter() {
            mList = new ArrayList<ForumMessageItemX32>();
        }

        /**
         * Copies the elements, not the list, then redraws.
         */
        public void setListData(List<ForumMessageItemX32> l) {
            mList.clear();
            Iterator<ForumMessageItemX32> iter = l.iterator();
            while (iter.hasNext()) {
                mList.add(iter.next());
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Computes the type and also fills post.noteDescription, which getView then displays;
            // getView calls this before it reads the description.
            int type = ITEM_VIEW_TYPE_3;
            if (position < 1) {
                type = ITEM_VIEW_TYPE_1;
            } else if (position == mList.size()+ 1 && mCount1 > 0) {
                type = ITEM_VIEW_TYPE_2;
            } else {
              ForumMessageItemX32 post = mList.get(position - 1);
              LogHelper.i(TAG, "position:" + position + "postnote:" + post.note);
                // The four known from_idtype values get a fixed localized phrase; any other value,
                // null included, falls to the HTML branch.
                if(("post".equals(post.from_idtype))){
                    post.noteDescription = getContext().getString(R.string.reply_you_post);
                    type = ITEM_VIEW_TYPE_3;
                }else if("quote".equals(post.from_idtype)){
                    post.noteDescription = getContext().getString(R.string.quote_you_reply);
                    type = ITEM_VIEW_TYPE_3;
                }else if("at".equals(post.from_idtype)){
                    post.noteDescription = getContext().getString(R.string.mention_you);
                    type = ITEM_VIEW_TYPE_3;
                }else if("pcomment".equals(post.from_idtype)){
                    post.noteDescription = getContext().getString(R.string.comment_you);
                    type = ITEM_VIEW_TYPE_3;
                }else{
                    // Removes the &nbsp; and &rsaquo; entities before filtering tags, so the note
                    // shows as plain text.
                    post.noteDescription = StringUtils.filterHtml(post.note.replace("&nbsp;", "").replace("&rsaquo;", ""));
                    type = ITEM_VIEW_TYPE_4;
                }

            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            return ITEM_VIEW_TYPE_COUNT;
        }

        @Override
        public int getCount() {
            // Example: five messages give 7 rows when mCount1 is 3 (header, five messages, bottom
            // row) and 6 rows when mCount1 is 0.
            return  mCount1 > 0? mList.size() + 2: mList.size()+1;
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
            int type = getItemViewType(position);
            if (type == ITEM_VIEW_TYPE_1) {
                ViewHolder1 viewHolder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_remind_item_top, parent,
                            false);
                    viewHolder = new ViewHolder1();
                    viewHolder.iconIv = (ImageView) convertView.findViewById(R.id.iv_forum_remind_item_top_icon);
                    viewHolder.titleTv = (TextView) convertView.findViewById(R.id.tv_forum_remind_item_top_title);
                    viewHolder.countTv = (TextView) convertView.findViewById(R.id.new_msg_count);
                    viewHolder.mCountLayout = (FrameLayout) convertView.findViewById(R.id.new_msg_count_layout);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder1) convertView.getTag();
                }

                viewHolder.titleTv.setText(getResources().getString(R.string.forum_notice));
                // The badge shows the exact count up to 9; 12 shows "9+", and zero or less hides
                // it.
                if(mCount2 > 0){
                    viewHolder.mCountLayout.setVisibility(VISIBLE);
                    String countStr = Integer.toString(mCount2);
                    if(mCount2 > 9)
                    {
                        countStr = "9+";
                    }
                    viewHolder.countTv.setText(countStr);
                }else{
                    viewHolder.mCountLayout.setVisibility(GONE);
                }
            } else if (type == ITEM_VIEW_TYPE_2) {
                ViewHolder2 viewHolder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_remind_item_bottom, parent,
                            false);
                    viewHolder = new ViewHolder2();
                    viewHolder.hintTv = (TextView) convertView.findViewById(R.id.tv_forum_remind_item_bottom);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder2) convertView.getTag();
                }
                // Tapping the hint reloads page one; on success with a non-empty list RefreshTask
                // sets mCount1 to 0, so this row and the new-only filter both go away.
                viewHolder.hintTv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        new RefreshTask().execute();
                    }
                });

            } else if (type == ITEM_VIEW_TYPE_3) {
                ViewHodler3 viewHodler;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_remind_item, parent, false);
                    viewHodler = new ViewHodler3();
                    viewHodler.avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_avatar);
                    viewHodler.authorTv = (TextView) convertView.findViewById(R.id.tv_post_author);
                    viewHodler.timeTv = (TextView) convertView.findViewById(R.id.tv_post_time);
                    viewHodler.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
                    viewHodler.replyTv = (TextView) convertView.findViewById(R.id.tv_post_reply);
                    viewHodler.replyLy = (LinearLayout) convertView.findViewById(R.id.rl_post_reply);
                    convertView.setTag(viewHodler);
                } else {
                    viewHodler = (ViewHodler3) convertView.getTag();
                }
                // position - 1 skips the notice header; this branch is reached only for message
                // rows.
                final ForumMessageItemX32 post = mList.get(position - 1);
                LogHelper.i(TAG, "avatarurl" + post.avatarurl);
                // The avatar loads asynchronously into the row's ImageView, with the default
                // avatar as placeholder and error image; a URL that fails the check shows the
                // default at once.
                if (Commons.verifyURL(post.avatarurl)){
                    ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewHodler.avatarIv,
                        R.drawable.noavatar_middle, R.drawable.noavatar_middle);
                    mImageLoader.get(post.avatarurl, listener);
                } else {
                    viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
                }
                if(post.author != null && post.author.length() != 0){
                    viewHodler.authorTv.setText(post.author);
                }else{
                    viewHodler.authorTv.setText("");
                }

                viewHodler.subjectTv.setText(post.noteDescription);
                viewHodler.replyTv.setText(getResources().getString(R.string.forum_orignal_post) + post.subject);

                // Rows with no sender id or name, and comment notes, hide the reply area.
                if(post.uid == 0 && (post.author == null || post.author.isEmpty()) && post.actorusername.isEmpty()){
                    viewHodler.replyLy.setVisibility(GONE);
                }else if ("pcomment".equals(post.from_idtype)){
                    viewHodler.replyLy.setVisibility(GONE);
                }else{
                    viewHodler.timeTv.setText(Commons.convertTime(Commons.getTime(post.dateline)));
                    StringUtils.getSubstring(post.note, "</dt><dd>", "</dd>");
                    viewHodler.replyLy.setVisibility(VISIBLE);
                    // The listener captures this row's post, so each bound row replies to its own
                    // thread and post; with no OnReplyInterface registered the tap does nothing.
                    viewHodler.replyLy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnReplyInterface != null) {
                                mOnReplyInterface.onReply(0, post.tid, post.pid, post.author);
                            }
                        }
                    });
                    // Both the author name and the avatar open the profile of authorid under
                    // actorusername.
                    viewHodler.authorTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToUserCenter(post.authorid, post.actorusername);
                        }
                    });
                    viewHodler.avatarIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToUserCenter(post.authorid, post.actorusername);
                        }
                    });
                }

            } else {
                ViewHolder4 viewHodler;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_remind_item_my_subject, parent, false);
                    viewHodler = new ViewHolder4();
                    viewHodler.timeTv = (TextView) convertView.findViewById(R.id.tv_post_time);
                    viewHodler.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
                    viewHodler.replyTv = (TextView) convertView.findViewById(R.id.tv_post_reply);
                    convertView.setTag(viewHodler);
                } else {
                    viewHodler = (ViewHolder4) convertView.getTag();
                }
                // Other notes show only time, text and the original post title, with no author
                // controls.
                ForumMessageItemX32 post = mList.get(position - 1);

                viewHodler.timeTv.setText(Commons.convertTime(Commons.getTime(post.dateline)));
                viewHodler.subjectTv.setText(post.noteDescription);
                viewHodler.replyTv.setText(getResources().getString(R.string.forum_orignal_post) + post.subject);
            }
            return convertView;
        }

        class ViewHolder1 {
            public ImageView iconIv;
            public TextView titleTv;
            public TextView countTv;
            public FrameLayout mCountLayout;
        }

        class ViewHolder2 {
            public TextView hintTv;
        }

        class ViewHodler3 {
            public ImageView avatarIv;
            public TextView authorTv;
            public TextView timeTv;
            public TextView subjectTv;
            public TextView replyTv;
            public LinearLayout replyLy;
        }

        class ViewHolder4 {
            public TextView timeTv;
            public TextView subjectTv;
            public TextView replyTv;
        }

    }

    /**
     * Pull-up handler. Once the last page was already reached, it shows the "already all" label
     * and closes after a second; otherwise a successful load advances mPageIndex and switches the
     * adapter to the full list.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return loadMoreFav();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // This is checked before mPageIndex moves, so the end label appears on the pull after
            // the last page loads. Example: with mMaxPage 2 and mPageIndex 1 the first pull loads
            // page 2; the next pull skips the request and lands here.
            if (mMaxPage == mPageIndex) {
                mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
                        getResources().getString(R.string.already_all));
                // 延时关闭pulltorefresh
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.onRefreshComplete();
                    }
                }, 1000);
            } else {
                // Resets the footer label that the end-of-list branch may have changed.
                mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.loading));
                if (result != null && result) {
                    mPageIndex++;
                    // After another page is merged, the new-only filter no longer applies, so
                    // mCount1 is cleared and the bottom row goes away.
                    mCount1 = 0;
                    mAdapter.setListData(mMsgList);
                }
                mListView.onRefreshComplete();
                super.onPostExecute(result);
            }
        }

    }

    /**
     * Pull-down handler: it refetches page one, then on the UI thread checks visitor status, swaps
     * in the refreshed list and picks the refresh label.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                    getResources().getString(R.string.refreshing));
            return getPmlist();
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        protected void onPostExecute(Boolean result) {

            // The registration callback either refetches or closes the host screen.
            mOnCheckListener = new ForumRegisterUtils.OnCheckListener() {

                @Override
                public void onCheckDone(boolean isVisitorFinishRegister) {
                    if (isVisitorFinishRegister) {
                        getPost();
                    } else {
                        ((Activity) (ForumRemindListViewX32.this.getContext())).finish();
                    }

                }
            };
            // The visitor flag comes from app preferences and defaults to the non-visitor status
            // when unset.
            int isVisitor = AppDataHelper.getInstance(ForumRemindListViewX32.this.getContext()).getInt(
                    "forum_is_visitor", Constants.NO_VISTOR_STATUS);
            // For visitor accounts, a registration popup is shown. A finished
            // registration reloads the list, and any other outcome finishes the hosting Activity,
            // so the context must be an Activity.
            if (Constants.IS_FORUM_VISTOR == isVisitor) {
                mGameName = AppDataHelper.getInstance(ForumRemindListViewX32.this.getContext()).getString(
                        "game_current_game_name", null);
                ForumRegisterUtils forumRegisterUtils = new ForumRegisterUtils(ForumRemindListViewX32.this
                        .getContext(), mGameName, mOnCheckListener);
                forumRegisterUtils.registerPopup();
            }

            if (result != null && result) {
                // A successful refresh restarts paging, so the next pull-up asks for page 2 again.
                mPageIndex = 1;
                // An empty result keeps mCount1 and the rows already shown.
                if (0 != mMsgList.size()){
                    mCount1 = 0;
                    mAdapter.setListData(mMsgList);
                }
            }

            // After a successful load, an unchanged largest id means nothing new arrived; the
            // "already newest" label stays up for one second. Otherwise the current maximum is
            // recorded for the next comparison.
            if(result != null && result && mMaxId == mPreMaxId){
                mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                        getResources().getString(R.string.already_newest));
                // 延时关闭pulltorefresh
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.onRefreshComplete();
                    }
                }, 1000);
            }else{
                mPreMaxId = mMaxId;
                mListView.onRefreshComplete();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Callback for the reply area of a message row; this class always passes 0 as sid.
     */
    public interface OnReplyInterface {
        public void onReply(int sid, int tid, int pid, String author);
    }

    private OnReplyInterface mOnReplyInterface;

    /**
     * Passing null makes reply taps do nothing.
     */
    public void setOnReplyInterface(OnReplyInterface l) {
        mOnReplyInterface = l;
    }

    /**
     * Returns the ListView wrapped by the pull-to-refresh container, not the container itself.
     */
    public ListView getRefreshableView() {
        return mListView.getRefreshableView();
    }

    /**
     * Opens the thread screen with the thread id under the "tid" extra.
     */
    private void goToPostDetail(int tId) {
        Intent intent = new Intent();
        intent.putExtra("tid", tId);
        intent.setClass(getContext(), ForumThreadDetailActivityX32.class);
        getContext().startActivity(intent);

    }

    /**
     * Opens the user detail screen in friend mode, with the user's id and name under the "uid" and
     * "username" extras.
     */
    private void goToUserCenter(int id, String name) {
        Intent intent = new Intent(getContext(), ForumUserDetailActivityX32.class);
        intent.putExtra("type", ForumUserDetailActivityX32.TYPE_FRIEND);
        intent.putExtra("uid", id);
        intent.putExtra("username", name);
        getContext().startActivity(intent);
        return;

    }

}
