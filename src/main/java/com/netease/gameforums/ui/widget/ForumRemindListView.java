/*
 * Shows the user's forum reminders in a pull-to-refresh list. Two fixed rows at the top open the
 * forum-notice and new-friends screens and carry badge counts; the rows below hold reminder
 * messages fetched page by page from the forum host. A caller calls init once, which inflates the
 * layout, loads any messages it was handed and, unless it was given unread ones, starts a
 * RefreshTask. Pulling down runs RefreshTask (page 1, replacing the list) and pulling up runs
 * LoadMoreTask (next page, appending); both fetch on a worker thread and pass the result to
 * ListViewAdapter on the UI thread through setListData. While mCount1 is above zero the adapter
 * shows only unread reminders, plus a footer row that switches to the full list.
 */
package com.netease.gameforums.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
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
import com.netease.gameforums.model.ForumMessageItem;
import com.netease.gameforums.ui.activity.ForumNewFriendsActivity;
import com.netease.gameforums.ui.activity.ForumSystemMsgActivity;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivity;
import com.netease.gameforums.ui.activity.ForumUserDetailActivity;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumRegisterUtils;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* 提醒消息，包括帖子被回复、评分的消息记录和论坛官方通知未读消息，以及帖子和用户的进入
* 论坛通知数：mCount2
* 新好友数：mCount3
* 新提醒数：mCount1，大于0时只显示新提醒
*/

public class ForumRemindListView extends LinearLayout implements PullToRefreshBase.OnRefreshListener2<ListView>,
        AdapterView.OnItemClickListener {

    private static final String TAG = "ForumRemindListView";
    private ImageLoader mImageLoader;
    private ListViewAdapter mAdapter;
    /**
     * Full reminder list. getPmlist replaces it and loadMoreFav appends to it, both on a worker
     * thread, and its contents only reach the screen once setListData copies them into the
     * adapter.
     */
    private List<ForumMessageItem> mPostList; //提醒列表
    /**
     * Holds the passed-in messages whose newnew field parses to a number above zero; it is filled
     * only in initData.
     */
    private List<ForumMessageItem> mPostList2; //未读提醒列表

    private Context mContext;
    /**
     * While above zero, the adapter lists mPostList2 and adds the footer row; it drops to zero
     * whenever the full list is put on screen.
     */
    private int mCount1; //新提醒数
    /**
     * Badge count for adapter row 0; clicking that row clears it.
     */
    private int mCount2;//论坛官方通知数
    /**
     * Badge count for adapter row 1; clicking that row clears it.
     */
    private int mCount3;//新好友消息数

    private String mGameName; //游戏名字
    private PullToRefreshListView mListView;
    private LoadingWidget mLoadingView;
    private boolean mIsFirst;
    /**
     * Last page merged into mPostList; a successful refresh resets it to 1.
     */
    private int mPageIndex; //页码
    /**
     * Page count read from the last refresh response; it starts at Integer.MAX_VALUE, so loading
     * more is allowed before any refresh has run.
     */
    private int mMaxPage; //总页数
    /**
     * Highest numeric pmid seen in the last successful refresh, or Integer.MIN_VALUE when none
     * parsed. RefreshTask compares it with mPreMaxId, the value kept from the previous refresh, to
     * decide whether anything new arrived.
     */
    private int mMaxId; //用于判断是否已是最新
    private int mPreMaxId;//用于判断是否已是最新
    /**
     * Rebuilt on every refresh result and handed to the registration prompt shown to visitor
     * accounts.
     */
    private ForumRegisterUtils.OnCheckListener mOnCheckListener;
    /**
     * Callback for a tap on a reminder's reply area; it receives the post's fid, tid and pid, with
     * the post's username passed in the title slot.
     */
    public interface OnReplyInterface {
        public void onReply(int fid, int tid, int pid, String title);
    }
    private OnReplyInterface mOnReplyInterface;


    public ForumRemindListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

    }

    public ForumRemindListView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Must run once before the view is used: initView creates mListView, and initData then
     * attaches the adapter to it. A fetch starts when no messages were passed or count1 is zero;
     * for example, count1 = 3 with 10 passed messages shows the unread ones at once with no
     * network call.
     */
    public void init(int count1,int count2,int count3,Parcelable[] messages){
        initView();
        initData(count1,count2,count3,messages);
        if (mPostList.size()==0||count1==0){
            getPost();
        }
    }

    private void initView() {

        // Passing this as the root attaches the layout's children directly to this LinearLayout.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_forum_remind_listview, this);
        mListView = (PullToRefreshListView) view.findViewById(R.id.forum_content_list);
        mLoadingView = (LoadingWidget) view.findViewById(R.id.loading_view);
        mListView.getRefreshableView().setDividerHeight(0);
        mListView.setOnItemClickListener(this);
        initPullToRefresh();
    }

    private void initData(int count1,int count2,int count3,Parcelable[] messages) {
        // The image loader shares the application-wide Volley queue and the singleton LRU image
        // cache.
        RequestQueue queue = ((GameServiceApplication) getContext().getApplicationContext()).getVolleyRequestQueue();
        mImageLoader = new ImageLoader(queue, ImageLruCache.getInstance(getContext()));
        mPostList = new ArrayList<>();
        mPostList2 = new ArrayList<>();
        mPageIndex = 1;
        mCount1 = count1;
        mCount2 = count2;
        mCount3 = count3;
        // Every passed message goes into the full list. It also joins the unread list when its
        // newnew field parses to a positive number; a non-numeric newnew only keeps it out of the
        // unread list. A null array leaves both lists empty.
        for (int i=0;messages!=null&&i<messages.length; i++){
            ForumMessageItem post = (ForumMessageItem)messages[i];
            mPostList.add(post);
            try{
                int newnew = Integer.parseInt(post.newnew);
                if (newnew>0){
                    mPostList2.add(post);
                }
            }catch (NumberFormatException e){
              //do nothing
            }
        }
        mMaxPage = Integer.MAX_VALUE;
        mAdapter = new ListViewAdapter();
        mListView.setAdapter(mAdapter);
        // The initial rows follow mCount1: for example, count1 = 2 shows only mPostList2 plus the
        // footer row, while count1 = 0 shows every message.
        if (mCount1>0){
            mAdapter.setListData(mPostList2);
        }else{
            mAdapter.setListData(mPostList);
        }
    }

    /**
     * Mode BOTH enables both gestures. The (true, false) proxy labels the pull-down header and the
     * (false, true) proxy labels the pull-up footer.
     */
    private void initPullToRefresh() {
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

    private void getPost() {
        new RefreshTask().execute();
    }

    /**
     * Runs on the worker thread. It fetches page 1 of the threads notice list with cookies; on
     * result code 200 it replaces mPostList with the parsed entries and records the highest
     * numeric pmid in mMaxId. It returns false when no response came back or when a JSON error
     * occurred before a 200 code was read; a JSON error after that point still returns true.
     */
    private boolean getPmlist() {
        boolean isDone = true;
        String url = ForumHelper.getHostUrl(mContext) + "request_name=notice&filter=threads&page=1";
        String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(mContext, url, null, 0);
        int code = 0;

        if (jsonString != null) {
            LogHelper.i(TAG, jsonString);

            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(jsonString);
                JSONObject res = jsonObj.getJSONObject("result");
                // maxpage is read before the result code is checked, so a response with any code
                // updates mMaxPage as long as the field is present.
                mMaxPage = jsonObj.getInt("maxpage");
                code = res.getInt("code");
                if (200 == code) {
                    JSONArray threadlist = jsonObj.getJSONArray("pmlist");
                    List<ForumMessageItem> postList = new ArrayList<>();
                    // Starting from MIN_VALUE means an empty page, or one whose pmids are all
                    // non-numeric, leaves mMaxId at MIN_VALUE.
                    mMaxId = Integer.MIN_VALUE;
                    try {
                        for (int i = 0; i < threadlist.length(); i++) {
                            ForumMessageItem post = new ForumMessageItem(threadlist.getJSONObject(i));
                            postList.add(post);
                            try {
                                int pmid = Integer.parseInt(post.pmid);
                                if (mMaxId < pmid) {
                                    mMaxId = pmid;
                                }
                            } catch (NumberFormatException e) {
                            }
                        }
                    } finally {
                        // The finally block installs whatever was parsed before a JSON error, so a
                        // malformed entry at index 3 still leaves entries 0 to 2 in mPostList.
                        mPostList = postList;
                    }
                }
            } catch (JSONException e) {
                if (code != 200) {
                    e.printStackTrace();
                    isDone = false;
                }
            }
        } else {
            isDone = false;
        }

        return isDone;
    }

    /**
     * Worker-thread fetch of page mPageIndex + 1, appending its entries to mPostList; LoadMoreTask
     * advances mPageIndex afterwards on the UI thread. When mMaxPage equals mPageIndex, no request
     * is made and the result is false. A response with a non-200 code returns true while adding
     * nothing, and entries parsed before a JSON error stay appended.
     */
    private boolean loadMoreFav() {
        boolean isDone = false;
        if (mMaxPage != mPageIndex) {
            String url = ForumHelper.getHostUrl(mContext) + "request_name=notice&filter=threads&page=%d";
            // For example, with mPageIndex at 2 the request asks for page=3.
            url = String.format(url, mPageIndex + 1);
            String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(mContext, url, null, 0);

            int code = 0;
            if (jsonString != null) {
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(jsonString);
                    JSONObject res = jsonObj.getJSONObject("result");
                    code = res.getInt("code");
                    if (200 == code) {
                        JSONArray threadlist = jsonObj.getJSONArray("pmlist");
                        for (int i = 0; i < threadlist.length(); i++) {
                            ForumMessageItem post = new ForumMessageItem(threadlist.getJSONObject(i));
                            mPostList.add(post);
                        }
                    }
                    isDone = true;
                } catch (JSONException e) {
                    if (code == 200) {
                        isDone = true;
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        }
        return isDone;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        new RefreshTask().execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
       new LoadMoreTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions arriving here are one above the adapter rows. Position 1 is adapter row 0
        // (forum notices) and position 2 is row 1 (new friends); reminder k in mList sits at
        // adapter row k + 2, hence at position k + 3. The range check keeps position 0 and the
        // footer row, which maps to index mList.size(), from opening a thread.
        final int mPosition = position-3;
        Intent intent = new Intent();
        if (1==position){
            intent.setClass(getContext(), ForumSystemMsgActivity.class);
            getContext().startActivity(intent);
            // Clearing the badge and notifying the adapter redraws the top row without its count;
            // the count is changed only in this view.
            mCount2 = 0;
            mAdapter.notifyDataSetChanged();
        }else if(2==position){
            intent.setClass(getContext(), ForumNewFriendsActivity.class);
            getContext().startActivity(intent);
            mCount3 = 0;
            mAdapter.notifyDataSetChanged();
        }else if (mPosition>=0&&mPosition<mAdapter.mList.size()){
            goToPostDetail(mAdapter.mList.get(mPosition).tid);
        }
    }

    public void setOnReplyInterface(OnReplyInterface onReplyInterface){
        mOnReplyInterface = onReplyInterface;
    }
    /**
     * Exposes the inner ListView wrapped by the pull-to-refresh widget.
     */
    public ListView getRefreshableView() {
        return mListView.getRefreshableView();
    }

    /**
     * Opens the thread detail screen with the thread id in the tid extra.
     */
    private void goToPostDetail(int tid){
        Intent intent = new Intent();
        intent.putExtra("tid",tid);
        intent.setClass(getContext(), ForumThreadDetailActivity.class);
        getContext().startActivity(intent);
    }

    private void goToUserCenter(int uid,String username){
        Intent intent = new Intent(getContext(), ForumUserDetailActivity.class);
        // The type and the uid/username extras select which user the detail screen shows.
        intent.putExtra("type",ForumUserDetailActivity.TYPE_FRIEND);
        intent.putExtra("uid",uid);
        intent.putExtra("username",username);
        getContext().startActivity(intent);
    }


    /**
     * Row layout: adapter rows 0 and 1 are the fixed notice and new-friends rows, and rows 2 to
     * mList.size() + 1 map to mList at index position - 2. When mCount1 is above zero, one more
     * footer row follows. Each kind of row has its own layout and holder, and views are recycled
     * by type.
     */
    class ListViewAdapter extends BaseAdapter {

        /**
         * TYPE_1 is the two fixed top rows, TYPE_3 the footer and TYPE_2 an ordinary reminder;
         * TYPE_4 to TYPE_6 are the three message kinds drawn with the forum_remind_item_mine
         * layout. The count of six returned by getViewTypeCount lets recycled views go back only
         * to rows of the same type.
         */
        private static final int ITEM_VIEW_TYPE_1 = 0;
        private static final int ITEM_VIEW_TYPE_2 = 1;
        private static final int ITEM_VIEW_TYPE_3 = 2;
        private static final int ITEM_VIEW_TYPE_4 = 3;
        private static final int ITEM_VIEW_TYPE_5 = 4;
        private static final int ITEM_VIEW_TYPE_6 = 5;
        private static final int ITEM_VIEW_TYPE_COUNT = 6;
        /**
         * The adapter's own copy of the rows. Later changes to mPostList stay invisible until the
         * next setListData call refills it.
         */
        private List<ForumMessageItem> mList;

        public ListViewAdapter() {
            mList = new ArrayList<ForumMessageItem>();
        }

        /**
         * Copies the given list into mList instead of keeping the reference, then redraws.
         */
        public void setListData(List<ForumMessageItem> list) {
            mList.clear();
            for (ForumMessageItem post : list) {
                mList.add(post);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Example: with 4 items in mList and mCount1 = 2 there are 7 rows; rows 0 and 1 are
            // TYPE_1, row 6 is the footer, and rows 2 to 5 are classified from the message text.
            if (position < 2) {
                return ITEM_VIEW_TYPE_1;
            }else if(mList.size()+2==position&&mCount1>0){
                return ITEM_VIEW_TYPE_3;
            }
            ForumMessageItem post = mList.get(position-2);
            // The tests run in this order and the first match decides. A reply message only
            // becomes TYPE_4 when uid is 0 and actor is non-empty; otherwise it falls through to
            // the rating and reply-count tests, and then to TYPE_2.
            if (post.message.contains("回复了您")&&post.uid==0&&post.actor!=null&&!post.actor.isEmpty()){
                return  ITEM_VIEW_TYPE_4;
            }else if (post.message.contains("评分超过")){
                return  ITEM_VIEW_TYPE_5;
            }else if (post.message.contains("回复数超过")){
                return  ITEM_VIEW_TYPE_6;
            }
            return ITEM_VIEW_TYPE_2;
        }

        @Override
        public int getViewTypeCount() {

            return ITEM_VIEW_TYPE_COUNT;
        }

        @Override
        public int getCount() {
            // Two fixed rows plus the messages, plus one footer while mCount1 is above zero; an
            // empty list still shows the two top rows.
            if (mCount1>0){
                return mList.size()+3;
            }
            return mList.size()+2;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds or rebinds a row according to getItemViewType. A recycled convertView comes from
         * a row of the same type, so casting its tag to that type's holder matches.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            if (viewType == ITEM_VIEW_TYPE_1) {
                ViewHolder2 viewHolder2;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_remind_item_top, parent,
                            false);
                    viewHolder2 = new ViewHolder2();

                    viewHolder2.iconIv = (ImageView) convertView.findViewById(R.id.iv_forum_remind_item_top_icon);
                    viewHolder2.titleTv = (TextView) convertView.findViewById(R.id.tv_forum_remind_item_top_title);
                    viewHolder2.countTv = (TextView) convertView.findViewById(R.id.new_msg_count);
                    viewHolder2.mCountLayout = (FrameLayout) convertView.findViewById(R.id.new_msg_count_layout);
                    convertView.setTag(viewHolder2);

                } else {
                    viewHolder2 = (ViewHolder2) convertView.getTag();
                }
                // Row 0 shows the forum-notice count from mCount2 and row 1 the new-friends count
                // from mCount3. Counts above 99 appear as 99+, for example 150 shows 99+, and a
                // count of zero hides the badge.
                if (position==0){
                    viewHolder2.titleTv.setText(getResources().getString(R.string.forum_notice));
                    if (mCount2>0){
                        viewHolder2.mCountLayout.setVisibility(VISIBLE);
                        String count = Integer.toString(mCount2);
                        if (mCount2>99)count="99+";
                        viewHolder2.countTv.setText(count);
                    }else{
                        viewHolder2.mCountLayout.setVisibility(GONE);
                    }
                }else{
                    viewHolder2.iconIv.setBackgroundResource(R.drawable.icon_newfriends);
                    viewHolder2.titleTv.setText(getResources().getString(R.string.forum_new_friend));
                    if (mCount3>0){
                        viewHolder2.mCountLayout.setVisibility(VISIBLE);
                        String count = Integer.toString(mCount3);
                        if (mCount3>99)count="99+";
                        viewHolder2.countTv.setText(count);
                    }else{
                        viewHolder2.mCountLayout.setVisibility(GONE);
                    }
                }
            }else if (viewType == ITEM_VIEW_TYPE_3){
                ViewHolder3 viewHolder3;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_remind_item_bottom, parent, false);
                    viewHolder3 = new ViewHolder3();
                    viewHolder3.hintTv = (TextView) convertView.findViewById(R.id.tv_forum_remind_item_bottom);
                    convertView.setTag(viewHolder3);
                } else {
                    viewHolder3 = (ViewHolder3) convertView.getTag();
                }
                // Tapping the footer leaves unread mode: mCount1 becomes zero, so getCount drops
                // the footer, and setListData swaps in the full list.
                viewHolder3.hintTv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCount1=0;
                        mAdapter.setListData(mPostList);
                    }
                });

            }else if (viewType==ITEM_VIEW_TYPE_2){
                ViewHodler viewHodler;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_remind_item, parent, false);
                    viewHodler = new ViewHodler();
                    viewHodler.avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_avatar);
                    viewHodler.authorTv = (TextView) convertView.findViewById(R.id.tv_post_author);
                    viewHodler.timeTv = (TextView) convertView.findViewById(R.id.tv_post_time);
                    viewHodler.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
                    viewHodler.replyTv = (TextView) convertView.findViewById(R.id.tv_post_reply);
                    viewHodler.replyLy = (LinearLayout) convertView.findViewById(R.id.rl_post_reply);
                    convertView.setTag(viewHodler);
                }else{
                    viewHodler = (ViewHodler) convertView.getTag();
                }
                // Reminder rows read mList at position - 2 to skip the two top rows.
                final ForumMessageItem post = mList.get(position-2);
                // Only an address passing Commons.verifyURL is loaded. Otherwise the default
                // avatar is set, which also replaces any image left over from a recycled row.
                if (Commons.verifyURL(post.avatar_uc)) {
                   ForumHelper.setImageWithUrl(getContext(),viewHodler.avatarIv,post.avatar_uc,R.drawable.noavatar_middle);
                } else {
                    viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
                }
                // The author text is always set, to an empty string when there is no username, so
                // a recycled row does not keep an older name.
                if (post.username != null && post.username.length() != 0) {
                    viewHodler.authorTv.setText(post.username);
                } else {
                    viewHodler.authorTv.setText("");
                }
                // A row with uid 0, no username and an empty actor is shown as a plain notice: the
                // subject text and the HTML message, with the reply area hidden. Every other row
                // gets the time, the extracted message parts and click handlers.
                if(post.uid==0&&(post.username==null||post.username.isEmpty())&&post.actor.isEmpty()){
                    viewHodler.replyTv.setText(post.subject);
                    viewHodler.subjectTv.setText(Html.fromHtml(post.message));
                    viewHodler.replyLy.setVisibility(GONE);

                }else{
                    // 复用的视图可能已被隐藏
                    viewHodler.replyLy.setVisibility(VISIBLE);
                    String time = Commons.getTime(post.dateline);
                    time = Commons.convertTime(time);
                    viewHodler.timeTv.setText(time);
                    // The text between the two tag markers goes into replyTv, and the text after
                    // the closing dt goes into subjectTv. A missing marker gives null, which is
                    // replaced by the fixed placeholder text.
                    String subect = StringUtils.getSubstring(post.message,"<dt><dd>","</dd><dt>");
                    if (null==subect){
                        subect = "[表情或其他内容]";
                    }
                    String reply = StringUtils.getSubstring(post.message,"</dt><dd>","</dd>");
                    if (null==reply){
                        reply = "[表情或其他内容]";
                    }
                    // Carriage returns and line feeds are turned into spaces, so the reply shows
                    // as one run of text.
                    reply = reply.replaceAll("\n"," ");
                    reply = reply.replaceAll("\r"," ");
                    viewHodler.replyTv.setText(subect);
                    viewHodler.subjectTv.setText(reply);
                    // Listeners are set on every bind because recycled views keep the previous
                    // row's listeners; each closure captures this row's final post.
                    viewHodler.replyLy.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnReplyInterface!=null){
                                mOnReplyInterface.onReply(post.fid,post.tid,post.pid,post.username);
                            }

                        }
                    });

                    viewHodler.authorTv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToUserCenter(post.uid,post.username);
                        }
                    });

                    viewHodler.avatarIv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToUserCenter(post.uid,post.username);
                        }
                    });
                }

            }else{
                // Types 4, 5 and 6 share one layout with a time line and an HTML content line; the
                // switch below fills the content.
                ViewHolder4 viewHodler4;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_remind_item_mine, parent, false);
                    viewHodler4 = new ViewHolder4();

                    viewHodler4.timeTv = (TextView) convertView.findViewById(R.id.tv_remind_item_time);
                    viewHodler4.subjectTv = (TextView) convertView.findViewById(R.id.tv_remind_item_content);
                    convertView.setTag(viewHodler4);
                }else{
                    viewHodler4 = (ViewHolder4) convertView.getTag();
                }

                ForumMessageItem post = mList.get(position-2);
                String time = Commons.getTime(post.dateline);
                time = Commons.convertTime(time);
                viewHodler4.timeTv.setText(time);

                switch (viewType){
                    case ITEM_VIEW_TYPE_4:
                        // actor holds a count, a tab and comma-separated names. For example, 7, a
                        // tab and A,B,C,D,E gives five names and a count above 5, so the five
                        // names appear in colour followed by the total 7. Any other number of
                        // names shows arrStr[1] as it stands, and an actor without a tab blanks
                        // the content.
                        String[] arrStr = post.actor.split("\t");
                        if (arrStr!=null&&arrStr.length>1){
                            StringBuilder sb = new StringBuilder();

                            String[] users = arrStr[1].split(",");
                            if (users!=null&&users.length==5){
                                try{
                                    int count = Integer.parseInt(arrStr[0]);
                                    if (count>5){
                                        sb.append("<font color=\"#4a57a1\">");
                                        for (int i=0;i<5;i++){
                                            sb.append(users[i]);
                                            if (i<4){
                                                sb.append(", ");
                                            }
                                        }
                                        sb.append("</font> 等").append(arrStr[0]).append("人回复了您关注的主题");
                                    }

                                }catch (Exception e){

                                }

                            }else{
                                sb.append("<font color=\"#4a57a1\">").append(arrStr[1]).append("</font> 回复了您关注的主题");
                            }
                            // The thread subject is cut from the message between the subject word
                            // and <em> and appended in colour. The final replace adds a space
                            // after every comma in the built HTML.
                            String subject= StringUtils.getSubstring(post.message,"主题","<em>");
                            sb.append("<font color=\"#4a57a1\"> ").append(subject).append(" </font>");
                            viewHodler4.subjectTv.setText(Html.fromHtml(sb.toString().replace(",",", ")));
                        }else{
                            viewHodler4.subjectTv.setText("");
                        }
                        break;
                    case ITEM_VIEW_TYPE_5:
                        // For rating reminders, the content is the message between <div> and <em>.
                        // Up to three marker pairs are tried in order to find the thread name, and
                        // the first match is wrapped in a coloured font tag. Without a <div>
                        // section the text is left empty.
                        String content = StringUtils.getSubstring(post.message,"<div>","<em>");
                        if (content!=null){
                            String keyword = StringUtils.getSubstring(content,"您在","的回复评分");
                            if (null==keyword){
                                keyword = StringUtils.getSubstring(content,"您的主题","评分超过了");
                            }
                            if (null==keyword){
                                keyword = StringUtils.getSubstring(content,"您的主题","被");
                            }
                            if (keyword!=null){
                                String keyword2 = "<font color=\"#4a57a1\">"+keyword+"</font>";
                                content = content.replace(keyword,keyword2);
                            }
                        }
                        viewHodler4.subjectTv.setText(Html.fromHtml(content!=null?content:""));
                        break;
                    case ITEM_VIEW_TYPE_6:
                        // Reply-count reminders use the same extraction with a single marker pair.
                        content = StringUtils.getSubstring(post.message,"<div>","<em>");
                        if (content!=null){
                            String keyword = StringUtils.getSubstring(content,"您的主题","回复数超过了");
                            if (keyword!=null){
                                String keyword2 = "<font color=\"#4a57a1\">"+keyword+"</font>";
                                content = content.replace(keyword,keyword2);
                            }
                        }
                        viewHodler4.subjectTv.setText(Html.fromHtml(content!=null?content:""));
                        break;
                }



            }
            return convertView;
        }

        class ViewHolder4{
            public TextView timeTv;
            public TextView subjectTv;

        }
        class ViewHolder3 {
            public TextView hintTv;
        }

        class ViewHolder2 {
            public ImageView iconIv;
            public TextView titleTv;
            public FrameLayout mCountLayout;
            public TextView countTv;

        }

        class ViewHodler {
            public ImageView avatarIv;
            public TextView authorTv;
            public TextView timeTv;
            public TextView subjectTv;
            public TextView replyTv;
            public LinearLayout replyLy;

        }
    }
    /**
     * Pull-up handler: it fetches the next page off the UI thread, then on the UI thread either
     * reports that all pages are loaded or, on success, advances mPageIndex and shows the full
     * list.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            // Once the last page has been reached, the footer shows the all-loaded label for one
            // second before closing. No request was made in that case, because loadMoreFav returns
            // false without one.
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
                // The no-argument proxy restores the loading label that the all-loaded branch may
                // have replaced.
                mListView.getLoadingLayoutProxy().setRefreshingLabel(
                        getResources().getString(R.string.loading));
                if (result != null && result) {
                    mPageIndex++;
                    // A loaded page always leaves unread mode, since appended pages belong to the
                    // full list.
                    mCount1=0;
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
     * Pull-down handler and initial load: getPmlist runs off the UI thread, and onPostExecute
     * applies its result.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Boolean> {

         @Override
         @SuppressLint("ClickableViewAccessibility")
        protected void onPostExecute(Boolean result) {
             // For a visitor account, every refresh result opens the registration prompt.
             // Completing registration starts another refresh; declining finishes the hosting
             // activity, which needs the view's context to be an Activity.
             mOnCheckListener = new ForumRegisterUtils.OnCheckListener() {
                 @Override
                 public void onCheckDone(boolean isVisitorFinishRegister) {
                     if (isVisitorFinishRegister){
                         getPost();
                     }else{
                         ((Activity)getContext()).finish();
                     }
                 }
             };
             int visitor = AppDataHelper.getInstance(getContext()).getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS);
             if(Constants.IS_FORUM_VISTOR==visitor){
                 mGameName=AppDataHelper.getInstance(getContext()).getString("game_current_game_name",null);
                 ForumRegisterUtils frm = new ForumRegisterUtils(getContext(),mGameName,mOnCheckListener);
                 frm.registerPopup();
             }
            if (result != null && result) {
                mPageIndex = 1;
                // An empty refreshed list leaves the current rows and unread mode as they were.
                if (mPostList.size()!=0){
                    mCount1=0;
                    mAdapter.setListData(mPostList);
                }

            }
            // After a successful load, an unchanged highest pmid means nothing new arrived. The
            // "already newest" label stays up for one second before the refresh indicator closes.
            if(result != null && result && mMaxId==mPreMaxId){
                mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                        getResources().getString(R.string.already_newest));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.onRefreshComplete();
                    }
                }, 1000);
            }else{
                // Storing the current highest pmid lets the next refresh detect that nothing
                // changed. After a failed refresh, mMaxId still holds its earlier value, because
                // getPmlist sets it only after reading a 200 code.
                mPreMaxId = mMaxId;
                mListView.onRefreshComplete();
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Puts back the normal refreshing label, since an earlier refresh may have left the
            // already-newest label on the header.
            mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                    getResources().getString(R.string.refreshing));
            return getPmlist();

        }

    }

}
