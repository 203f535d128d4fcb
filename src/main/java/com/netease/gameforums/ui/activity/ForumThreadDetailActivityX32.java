/*
 * Shows one forum thread as a pull-to-refresh list, with the first floor as a header row and the
 * replies below it, and handles replying to the thread, replying to or commenting on a single
 * floor, supporting, collecting and sharing. Loading runs in AsyncTasks. RefreshPostTask rebuilds
 * page 1, LoadMorePostTask appends the next page, LoadLastPageTask inserts the previous page after
 * the first floor, and JumpPageTask swaps in a chosen page. All of them write the shared
 * mPostList, which onPostExecute copies into the adapter. Thread replies pass through
 * GetFormHashTask, SendImageAndPostTask and PostReplyTask, while mForbidPost blocks a second send.
 */
package com.netease.gameforums.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.cloud.nos.android.core.CallRet;
import com.netease.cloud.nos.android.core.Callback;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.model.ForumPostDetailX32;
import com.netease.gameforums.model.ForumPostDetailX32.Comment;
import com.netease.gameforums.model.ForumPostDetailX32.PostInvertedComparator;
import com.netease.gameforums.model.NewsItem;
import com.netease.gameforums.task.ExtcreditsTask;
import com.netease.gameforums.task.ForumSupportTask;
import com.netease.gameforums.ui.widget.CommentWidget;
import com.netease.gameforums.ui.widget.CommentWidget.OnMoreClickListener;
import com.netease.gameforums.ui.widget.DialogForJump;
import com.netease.gameforums.ui.widget.DialogForSecurityCode;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.DialogMenu;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.InterceptTouchLinearLayout;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.ui.widget.SelectImageAdapter;
import com.netease.gameforums.ui.widget.ToolboxForForum;
import com.netease.gameforums.ui.widget.ToolboxForForum.OnEmotionSelectedListener;
import com.netease.gameforums.ui.widget.ToolboxForForum.OnFastInputListener;
import com.netease.gameforums.ui.widget.ToolboxForForum.OnImageDeleteListener;
import com.netease.gameforums.ui.widget.ToolboxForForum.OnVoiceInputListener;
import com.netease.gameforums.ui.widget.VideoPlayerForList;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumRegisterUtils;
import com.netease.gameforums.util.ForumRegisterUtils.OnCheckListener;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.HtmlHelper;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ShareUtils;
import com.netease.gameforums.util.StringUtils;
import com.netease.gameforums.util.ToastUtils;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click handler for the title bar and input row and as the pull-to-refresh
 * callback for the list. Every AsyncTask below is an inner class that reads and writes these
 * fields directly. Their doInBackground methods change mPostList and the page counters off the
 * main thread, and their onPostExecute methods push the results into views.
 */
public class ForumThreadDetailActivityX32 extends BaseActivity implements OnClickListener,
        OnRefreshListener2<ListView> {

    /**
     * Intent extra key for the thread id read in initData. A missing extra leaves mTid at 0.
     */
    public final static String KEY_FOR_TID = "tid";

    /**
     * Intent extra key for the forum id. Each successful RefreshPostTask overwrites mFid with the
     * fid from the server response.
     */
    public final static String KEY_FOR_FID = "fid";

    /**
     * Intent extra key for the anonymous flag. When it is true, the first floor and every floor
     * with the same author id show the anonymous label and the default avatar. The same key
     * forwards the flag to ForumMoreCommentActivityX32.
     */
    public final static String KEY_FOR_ANOYMOUS = "anoymous";

    private static String TAG = ForumThreadDetailActivityX32.class.getSimpleName();

    /**
     * Display modes for the first-floor header. In normal mode it shows its content. JumpPageTask
     * sets jump mode, which hides that content and shows the go-to-first and load-previous
     * controls instead.
     */
    private static int MODE_NORMAL = 1;

    private static int MODE_JUMP = 2;

    private AppDataHelper mAppDataHelper;

    /**
     * Loaded posts, with the first floor at index 0 followed by the loaded range of pages. The
     * loading tasks write it in the background, and the adapter only sees it after setListData
     * copies it.
     */
    private List<ForumPostDetailX32> mPostList;

    /**
     * Thread author id from the last refresh. When mAuthorOnly is set it is passed as the author
     * filter to every page URL.
     */
    private String mAuthorId;

    private int mTid;

    /**
     * Starts at -1. It becomes the pid of the floor chosen for a reply or comment, and
     * PostReplyTask and PostCommentTask send it as repquote or pid. resetSendStatus does not clear
     * it.
     */
    private int mPid = -1;

    private int mFid;

    /**
     * mCurrentPageStart and mCurrentPageEnd bound the run of server pages held after the first
     * floor. Load-more raises the end and load-last lowers the start. A refresh resets both to 1,
     * and a jump sets both to the chosen page.
     */
    private int mCurrentPageStart;

    private int mCurrentPageEnd;

    /**
     * Page number shown on the jump button, derived from the scroll position in setCurrentPageNum.
     * The jump dialog also opens with it as its starting value.
     */
    private int mShowPage;

    /**
     * Posts per server page. It starts from the helper's constant and is replaced by the
     * response's ppp value on each refresh.
     */
    private int mPostsPerPage;

    /**
     * Total page count, computed on refresh from mReplies and mPostsPerPage. It stays 0 until the
     * first refresh succeeds.
     */
    private int mMaxPage;

    /**
     * Reply count from the server plus one, so that the first floor is counted as a post.
     */
    private int mReplies;

    /**
     * When this is false the header shows the attachment tips view. It starts true.
     */
    private boolean mAllowGetAttach = true;

    /**
     * Set while a thread reply is being sent, from GetFormHashTask onward, so that
     * postReplyToThread ignores further taps. It is cleared when the chain fails, when the
     * security dialog is dismissed or when PostReplyTask finishes.
     */
    private boolean mForbidPost = false;

    /**
     * True when the thread's ordertype is "1". sortAndAddToPostList then orders each page with
     * PostInvertedComparator.
     */
    private boolean mInverted = false;

    /**
     * One-shot flag that lets the adapter rebind a recycled first-floor view. A refresh, jump,
     * reply or login change sets it, and getView consumes it.
     */
    private boolean mRefreshFirstFloor = false;

    /**
     * Toggled by the title-bar author button. While it is set, every page request adds mAuthorId
     * as a filter.
     */
    private boolean mAuthorOnly = false;

    private boolean mAnonymous;

    private int mMode = MODE_NORMAL;

    /**
     * True while the footer shows its no-more-posts state via showFooter. The footer view itself
     * stays attached to the list and is only shown, hidden or relabelled.
     */
    private boolean mFooterAdded;

    /**
     * Set by GetFormHashTask when the reply form has seccodecheck "1". It makes PostReplyTask send
     * the code hash, the typed code and the dialog's cookies.
     */
    private boolean mNeedSecurityCode = false;

    /**
     * True when initData restored a saved draft for this thread. onPause then saves even an empty
     * box, so clearing the text also overwrites the stored draft.
     */
    private boolean mDraft = false;

    /**
     * Login state captured in onPause while in thread-reply mode. onActivityResult compares it
     * with the state after the login screen to decide whether to reload.
     */
    private boolean mIsLoginWhenPause;

    /**
     * Game name and account stored with the draft and compared when it is restored. The account
     * falls back to "visitor" when none is available.
     */
    private String mGameName;

    private String mAccount;

    /**
     * Remote URLs of the uploaded images, each built from the token response's host plus
     * objectName. PostReplyTask appends them to the message and clears the list when it finishes.
     */
    private List<String> mImageUrlList;

    private ImageLoader mImageLoader;

    private ToolboxForForum mToolboxWidget;

    private PullToRefreshListView mListView;

    private LoadingWidget mLoadingView;

    private ForumPostListViewAdapter mAdapter;

    private ImageView mNoticeImageView;

    private ImageView mMoreImageView;

    private Button mSendButton;

    private EditText mContentEditText;

    private Button mJumpButton;

    /**
     * Scratch list reused by LoadMorePostTask, LoadLastPageTask and JumpPageTask for the page they
     * just fetched. LoadLastPageTask reads its size afterwards to restore the scroll position.
     */
    private ArrayList<ForumPostDetailX32> mMoreList;

    /**
     * Decides where the input box sends: to the thread, as a quoted reply to a floor, or as a
     * comment on a floor. resetSendStatus returns it to REPLY_THREAD.
     */
    private ReplyType mReplyType = ReplyType.REPLY_THREAD;

    /**
     * Replaced by each operation that shows a loading dialog. Tasks dismiss or cancel whichever
     * instance is current when they finish, not necessarily the one they opened.
     */
    private Dialog mLoadingDialog;

    private DialogForJump mDialogForJump;

    private TextView mAuthorOnlyTextView;

    /**
     * Form token from the latest page or reply-form response. Replies, comments, collecting and
     * support requests all send it.
     */
    private String mFormhash;

    /**
     * Security-code hash fetched by GetFormHashTask. mSecurityCode and mCookies come from the code
     * dialog's confirm, and all three are sent together by PostReplyTask.
     */
    private String mSecurityHash;

    private String mSecurityCode;

    private String mCookies;

    private View mFootView;

    /**
     * True while the first load, or its retry, from getPostData is pending. Only then does a
     * failed refresh show the fail layout and a successful one swap the loading view for the list.
     */
    private boolean mIsFirst;

    private OnCheckListener mOnCheckListener;

    private static int REQUEST_CODE_FULL_SCREEN = 99;

    /**
     * Set just before the full-screen player opens, so that the next onPause skips releasing the
     * inline players. onPause resets it afterwards.
     */
    private boolean mGotoFullScreen = false;

    /**
     * Inline player that last entered full screen. onActivityResult resumes or releases it.
     */
    private VideoPlayerForList mFullScreenVideo;

    /**
     * Every inline player created by setVideoViews. onPause releases all of them, and
     * setVideoViews drops the players of a recycled row.
     */
    private List<VideoPlayerForList> mVideosList;

    /**
     * Support count of the whole thread from the last refresh. A tap on the header support button
     * raises it locally.
     */
    private int mThreadSupportCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before super.onCreate and setContentView add
        // content; requesting it later throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        }
        super.onCreate(savedInstanceState);
        LogHelper.i(TAG, "onCreate");
        setContentView(R.layout.forum_thread_detail_layout);

        setStatusBar(findViewById(R.id.common_titlebar));

        Commons.setBottomPadding(this);

        Commons.fixAndroidBug5497(this, true);

        // The keyboard is hidden at start, and the window resizes when it opens so the input row
        // stays above it. Dialogs switch to adjust-nothing while they are shown and put this pair
        // back when they close.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );

        initView();
        initData();
        initListener();
        getPostData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogHelper.i(TAG, "onActivityResult");
        // The full-screen player returns its position under key_of_position. A positive value
        // resumes the inline player from there. A value of 0, a missing value (read as -1) or no
        // data releases the player.
        if (requestCode == REQUEST_CODE_FULL_SCREEN) {
            if (mFullScreenVideo != null && data != null && mFullScreenVideo.isShown()) {
                long playPosition = data.getLongExtra("key_of_position", -1);
                if (playPosition > 0) {
                    mFullScreenVideo.seekToPosition(playPosition);
                    mFullScreenVideo.startVideo();
                } else {
                    mFullScreenVideo.release();
                }
            } else {
                // The player scrolled out of view while full screen was open, so it is released
                // instead of resumed.
                if (mFullScreenVideo != null && !mFullScreenVideo.isShown()) {
                    mFullScreenVideo.release();
                }
            }
        } else if (requestCode == Commons.REQUEST_CODE_LOGIN) {
            boolean loginIn = AppDataHelper.getInstance(this).isLogin(this,false);
            // Reloads only if the login state changed since onPause, for example logged out before
            // and logged in after. mRefreshFirstFloor lets the header rebind in the new state.
            if (mIsLoginWhenPause != loginIn) {
                mRefreshFirstFloor = true;
                getPostData();
            }
        }
    }

    @Override
    protected void onResume() {
        LogHelper.i(TAG, "onResume");
        super.onResume();
        mToolboxWidget.setSelectedImages();
        adjustAfterDataChange();
    }

    @Override
    protected void onPause() {
        LogHelper.i(TAG, "onPause");
        super.onPause();
        // Draft saving and the login snapshot happen only in thread-reply mode. A pending post
        // reply or comment is not stored.
        if (mReplyType == ReplyType.REPLY_THREAD) {
            // Saves when there is text, or whenever a draft was restored, so an emptied box
            // overwrites the old draft with empty content. Only one draft is kept under
            // forum_reply_draft, so leaving another thread replaces it.
            if ((mContentEditText.length() > 0 && !mDraft) || mDraft) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("tid", mTid);
                    // The Editable is written through its string form, which initData later reads
                    // back with getString. contentFocus holds the cursor end offset.
                    object.put("content", mContentEditText.getText());
                    object.put("contentFocus", mContentEditText.getSelectionEnd());
                    object.put("gameName", mGameName);
                    object.put("account", mAccount);
                    mAppDataHelper.putString("forum_reply_draft", object.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Opening full screen also pauses this activity. Skipping the release keeps the chosen
        // player alive so onActivityResult can seek it to the returned position.
        if (!mGotoFullScreen) {
            for (VideoPlayerForList videoPlayer : mVideosList) {
                videoPlayer.release();
                videoPlayer.showControlLayout();
            }
        } else {
            mGotoFullScreen = false;
        }
        if (mReplyType == ReplyType.REPLY_THREAD) {
            mIsLoginWhenPause = AppDataHelper.getInstance(this).isLogin(this,false);
        }
    }

    /**
     * Looks up views and styles the title bar. The send button starts invisible, and
     * adjustAfterDataChange later swaps it with the jump button, which shares the same slot.
     */
    private void initView() {
        mContentEditText = (EditText) findViewById(R.id.content_edittext);
        mContentEditText.setHint(getResources().getString(R.string.content_tips));
        mSendButton = (Button) findViewById(R.id.send_button);
        mSendButton.setVisibility(View.INVISIBLE);
        mJumpButton = (Button) findViewById(R.id.jump_button);
        mJumpButton.bringToFront();
        mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box_layout);

        ((TextView) findViewById(R.id.tv_back)).setText("返回");
        findViewById(R.id.tv_back).setVisibility(View.VISIBLE);
        ViewGroup backLayout = (ViewGroup) findViewById(R.id.titlebar_back_btn);
        LayoutParams params = backLayout.getLayoutParams();
        params.width = getResources().getDimensionPixelSize(R.dimen.titlebar_back_btn_area_width_big_size);
        backLayout.setLayoutParams(params);
        ((ImageView) findViewById(R.id.titlebar_right_button1)).setImageResource(R.drawable.icon_share);
        ((ImageView) findViewById(R.id.titlebar_right_button2)).setImageResource(R.drawable.icon_fav);
        findViewById(R.id.titlebar_right_layout1).setVisibility(View.VISIBLE);
        findViewById(R.id.titlebar_right_layout2).setVisibility(View.VISIBLE);
        findViewById(R.id.titlebar_right_layout4).setVisibility(View.VISIBLE);
        mAuthorOnlyTextView = (TextView) findViewById(R.id.titlebar_right_button4);
        mAuthorOnlyTextView.setText("楼主");
        mAuthorOnlyTextView.setTextColor(getResources().getColor(R.color.white));
        mAuthorOnlyTextView.setBackgroundResource(R.drawable.shape_author_button_normal);
        mNoticeImageView = (ImageView) findViewById(R.id.more_notice_imageview);
        mLoadingView = (LoadingWidget) findViewById(R.id.post_loading_view);
        mListView = (PullToRefreshListView) findViewById(R.id.lv_post_content_list);

        findViewById(R.id.titlebar_title_layout).setBackgroundColor(getResources().getColor(R.color.forum_main_title_red));
        mMoreImageView = (ImageView) findViewById(R.id.more_imageview);
        mLoadingDialog = new DialogLoading(this, "加载中...");

        // The footer is inflated with the inner ListView as parent, for its layout params only,
        // and then added once as a list footer. Later code only toggles its visibility, spinner
        // and text.
        mFootView = LayoutInflater.from(this).inflate(R.layout.forum_thread_detail_footer,
                mListView.getRefreshableView(), false);
        mListView.getRefreshableView().addFooterView(mFootView);
    }

    /**
     * Reads the intent extras and resets paging to page 1 with no known page count. It then binds
     * the adapter, sets labels for both pull directions and builds the image loader. Last, it
     * restores a matching reply draft.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mTid = intent.getIntExtra(KEY_FOR_TID, 0);
            mFid = intent.getIntExtra(KEY_FOR_FID, 0);
            mAnonymous = intent.getBooleanExtra(KEY_FOR_ANOYMOUS, false);
            LogHelper.i("ClickableURLSpan", "mTid:" + mTid);
            LogHelper.i("ClickableURLSpan", "mFid:" + mFid);
            LogHelper.i("ClickableURLSpan", "mAnonyMous :" + mAnonymous);
        }

        mPostList = new ArrayList<ForumPostDetailX32>();
        mCurrentPageStart = 1;
        mCurrentPageEnd = 1;
        mShowPage = 1;
        mPostsPerPage = ForumUrlHelperX32.POSTS_PER_PAGE;
        mMaxPage = 0;
        mReplies = 0;

        mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
        mImageUrlList = new ArrayList<String>();
        mMoreList = new ArrayList<ForumPostDetailX32>();

        mAdapter = new ForumPostListViewAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setDivider(
                new ColorDrawable(getResources().getColor(R.color.news_item_divider_color)));
        mListView.getRefreshableView().setDividerHeight(0);
        mListView.getRefreshableView().setFooterDividersEnabled(false);
        // With only pull-from-start enabled, pulling down refreshes. Later pages arrive through
        // the scroll listener and taps on the footer.
        mListView.setMode(Mode.PULL_FROM_START);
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

        // Avatars load through the application-wide Volley request queue with a shared LRU image
        // cache.
        RequestQueue queue = ((GameServiceApplication) getApplicationContext())
                .getVolleyRequestQueue();
        ImageLruCache imageCache = ImageLruCache.getInstance(getApplicationContext());
        mImageLoader = new ImageLoader(queue, imageCache);

        mVideosList = new ArrayList<VideoPlayerForList>();

        //init reply draft when start
        mGameName = AppDataHelper.getInstance(this).getString("game_current_game_name", null);
        mAccount = AppDataHelper.getInstance(this).getAccount(this);
        // A missing or empty account is stored and compared as the literal "visitor".
        if (mAccount == null || mAccount.isEmpty()){
            mAccount = "visitor";
        }
        String draftData = mAppDataHelper.getString("forum_reply_draft", null);
        if (draftData != null && !draftData.isEmpty()) {
            LogHelper.i(TAG + "Draft", draftData);
            LogHelper.i(TAG + "Draft" + "maccount=", mAccount);
            try {
                JSONObject object = new JSONObject(draftData);
                int draftTid = object.getInt("tid");
                String draftContent = object.getString("content");
                int focusIndex = object.getInt("contentFocus");
                String draftGameName = object.getString("gameName");
                String draftAccount = object.getString("account");
                // Restores a draft only for the same thread and game. The accounts must match
                // unless either side is "visitor", so a visitor draft opens under any account and
                // the reverse. A missing key, bad JSON or an out-of-range cursor throws, and the
                // draft is skipped.
                if (draftTid == mTid && draftGameName.equals(mGameName) && (draftAccount.equals(mAccount) || draftAccount.equals("visitor") || mAccount.equals("visitor"))) {
                    mDraft = true;
                    mContentEditText.setText(draftContent);
                    mContentEditText.setSelection(focusIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.titlebar_main_Layout).setOnClickListener(this);
        findViewById(R.id.titlebar_right_layout1).setOnClickListener(this);
        findViewById(R.id.titlebar_right_layout2).setOnClickListener(this);
        findViewById(R.id.titlebar_right_layout4).setOnClickListener(this);
        findViewById(R.id.voice_imageview).setOnClickListener(this);
        mMoreImageView.setOnClickListener(this);
        mSendButton.setOnClickListener(this);
        mJumpButton.setOnClickListener(this);
        mContentEditText.setOnClickListener(this);
        mListView.setOnRefreshListener(this);

        mToolboxWidget.setOnVoiceInputListener(new OnVoiceInputListener() {

            @Override
            public void onVoiceInput(String result) {
                // Voice results and emotions are inserted at the selection start without replacing
                // any selected text.
                int start = mContentEditText.getSelectionStart();
                Editable editable = mContentEditText.getText();
                editable.insert(start, result);
            }
        });

        mToolboxWidget.setOnEmotionSelectedListener(new OnEmotionSelectedListener() {

            @Override
            public void onEmotionSelected(String emotion) {
                int start = mContentEditText.getSelectionStart();
                Editable editable = mContentEditText.getText();
                editable.insert(start, emotion);
            }

            @Override
            public void onEmotionDelete() {
                ForumHelper.deleteEmotionInEditText(mContentEditText);
            }
        });

        mToolboxWidget.setOnFastInputListener(new OnFastInputListener() {

            @Override
            public void onFastInput(String message) {
                // A quick-input message replaces the whole text, and the cursor moves to its end.
                mContentEditText.setText(message);
                mContentEditText.setSelection(message.length());
            }
        });

        mToolboxWidget.setOnImageDeleteListener(new OnImageDeleteListener() {

            @Override
            public void onImageDelete(String uri) {
                // Removing an image may leave nothing to send, so the send button and notice icon
                // are recomputed.
                adjustAfterDataChange();
            }
        });

        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any interaction with the list returns the input to thread-reply mode and closes
                // option panels, the toolbox and the keyboard.
                resetSendStatus();
            }
        });
        mListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    resetSendStatus();
                }
                // Returning false leaves the touch to the list, so scrolling and clicks still
                // work.
                return false;
            }
        });
        mListView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                resetSendStatus();
                // When scrolling settles at idle and the footer is not in its no-more state, the
                // footer shows a spinner and the load-next text. A load starts only when the last
                // visible position minus 2 is between count-3 and count. With 20 items, positions
                // 19 to 22 qualify and 18 does not.
                if (!mFooterAdded && scrollState == SCROLL_STATE_IDLE) {
                    mFootView.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(
                            ForumThreadDetailActivityX32.this, R.anim.loading_animation);
                    mFootView.findViewById(R.id.iv_loading).startAnimation(anim);
                    mFootView.findViewById(R.id.iv_loading).setVisibility(View.VISIBLE);
                    ((TextView) mFootView.findViewById(R.id.foot_text)).setText(getResources()
                            .getText(R.string.forum_load_next_page));
                    if ((view.getLastVisiblePosition() - 2) >= (mAdapter.getCount() - 3)
                            && (view.getLastVisiblePosition() - 2) <= mAdapter.getCount()) {
                        new LoadMorePostTask().execute();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Uses the visible row index minus 3 as the item index for the page counter. For
                // example, first visible 10 with 5 visible gives 12.
                setCurrentPageNum(firstVisibleItem + visibleItemCount - 3);
            }
        });

        mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // List position minus one is the adapter index, because the list has a header row
                // before the adapter rows. On devices that support copying, positions 0 and 1 are
                // consumed without a menu, and position 1 is the first floor, whose text getView
                // makes selectable.
                if (Commons.IsDeviceSupportCopy() && position <= 1) {
                    return true;
                }
                // Positions past the adapter's rows, such as the footer, are consumed without a
                // menu.
                if (position - 1 >= mAdapter.getCount()) {
                    return true;
                }
                int newPosition = position - 1;
                // Builds a fresh row through the adapter only to read its rendered message text.
                // Index 0 with a null convertView always binds fully.
                View convertView = mAdapter.getView(newPosition, null, null);
                TextView textView = (TextView) convertView
                        .findViewById(R.id.tv_post_detail_message);
                String content = textView.getText().toString();
                // U+FFFC is the object replacement character that image spans leave in the text.
                // Each one is replaced by a bracketed image marker before copying.
                String str = "\uFFFC";
                final String messageNoObj = content.replace(str, "【图片】");

                final DialogMenu dialog = new DialogMenu(ForumThreadDetailActivityX32.this);
                dialog.setData("操作", "复制", new DialogMenu.OnItemClickListener() {

                    @Override
                    @SuppressLint("NewApi")
                    public void OnItemClick(int position) {
                        // The menu has a single entry, index 0, which puts the plain text on the
                        // clipboard. The dialog closes either way.
                        if (position == 0) {
                            ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText("copy", messageNoObj);
                            clip.setPrimaryClip(clipData);
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return true;
            }
        });
        mContentEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit recomputes whether send or jump is shown, so typing the first
                // character reveals send.
                adjustAfterDataChange();
            }
        });

        mContentEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any focus change on the input, gained or lost, closes an open toolbox.
                if (mToolboxWidget.isShown()) {
                    mToolboxWidget.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.titlebar_main_Layout:
                slideToTop();
                break;
            case R.id.content_edittext:
                mToolboxWidget.setVisibility(View.GONE);
                break;
            case R.id.more_imageview:
                onMoreButtonPress();
                break;
            case R.id.jump_button:
                onJumpPressed();
                break;
            case R.id.send_button:
                onSendPressed();
                break;
            case R.id.voice_imageview:
                mToolboxWidget.startRecognize();
                break;
            case R.id.titlebar_right_layout1:
                onSharePressed();
                break;
            case R.id.titlebar_right_layout2:
                onCollectPressed();
                break;
            case R.id.titlebar_right_layout4:
                onAuthorOnlyPressed();
                break;
        }

    }

    private void onAuthorOnlyPressed() {
        // Needs the first refresh to have finished, because mAuthorId comes from it. The filter
        // then toggles and page 1 reloads, and RefreshPostTask dismisses the dialog and recolors
        // the button.
        if (mPostList.size() == 0) {
            ToastUtils.showShort(this, getString(R.string.just_wait));
        } else {
            mAuthorOnly = !mAuthorOnly;
            if (mAuthorOnly) {
                mLoadingDialog = new DialogLoading(this, getString(R.string.show_author_only));
            } else {
                mLoadingDialog = new DialogLoading(this, getString(R.string.cancel_author_only));
            }
            // Any exception from show is only logged, and the reload still starts.
            try {
                mLoadingDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            new RefreshPostTask().execute();
        }
    }

    private void onCollectPressed() {
        // Logged-out users go to login. Visitor accounts must finish the registration popup before
        // collecting. The keyboard mode is adjust-nothing while the popup is up and is put back in
        // the callback whether or not registration finished.
        if (mAppDataHelper.isLogin(this,false)) {
            if (Constants.IS_FORUM_VISTOR == AppDataHelper.getInstance(this).getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS)) {
                mOnCheckListener = new OnCheckListener() {
                    @Override
                    public void onCheckDone(boolean isVisitorFinishRegister) {
                        if (isVisitorFinishRegister) {
                            new CollectThreadTask().execute();
                        }
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                };
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                ForumRegisterUtils forumRegisterUtils = new ForumRegisterUtils(this,
                        mGameName,mOnCheckListener);
                forumRegisterUtils.registerPopup();
            } else {
                new CollectThreadTask().execute();
            }
        } else {
            Commons.gotoLoginActivity(this);
        }
    }

    /**
     * Fetches page 1 only to get a fresh formhash, then calls the collect URL with it. If the
     * first fetch fails or cannot be parsed, the previous mFormhash is used.
     */
    private class CollectThreadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... arg0) {
            String url = ForumUrlHelperX32.postListUrl(ForumThreadDetailActivityX32.this, mTid,
                    1, null);
            LogHelper.i(TAG, url);
            String response = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url, null, 0);
            if (response != null) {
                try {
                    JSONObject objectTemp = new JSONObject(response);
                    JSONObject variableObject = objectTemp.getJSONObject("Variables");
                    mFormhash = variableObject.optString("formhash");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String urlCollect = ForumUrlHelperX32.collectThreadUrl(ForumThreadDetailActivityX32.this,mTid, mFormhash);
            LogHelper.i(TAG, urlCollect);
            return ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, urlCollect, null, 0);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null response shows a fixed failure toast. Otherwise the server's messagestr is
            // shown, with a fixed success text when it contains the success phrase.
            if (result == null) {
                ToastUtils.showShort(ForumThreadDetailActivityX32.this, "收藏失败");
            } else {
                try {
                    JSONObject object = new JSONObject(result);
                    // A response without a Message object throws here, and the exception is only
                    // logged, so no toast appears.
                    String messageString = object.optJSONObject("Message").optString(
                            "messagestr");
                    if (messageString.contains("收藏成功")) {
                        ToastUtils.showShort(ForumThreadDetailActivityX32.this, "收藏成功");
                    } else {
                        ToastUtils.showShort(ForumThreadDetailActivityX32.this, messageString);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void onSharePressed() {
        // Shares the first floor's subject, its message stripped of HTML as the summary, its
        // avatar and the thread's share URL. Before the first load it does nothing.
        if (mPostList.size() > 0) {
            ForumPostDetailX32 post = mPostList.get(0);
            String title = post.subject;
            String summary = android.text.Html.fromHtml(post.message).toString();
            String avatar = post.avatar_src;
            String url = ForumUrlHelperX32.shareThreadUrl(this, mTid);
            ShareUtils.share(ForumThreadDetailActivityX32.this, title, summary, avatar, url);
        }
    }

    private void onSendPressed() {
        // Comment mode posts at once with the current text. Every other reply type goes through
        // postReplyToThread's login, empty-input and registration checks.
        if (mReplyType == ReplyType.COMMENT_POST) {
            String messageString = mContentEditText.getText().toString();
            new PostCommentTask(messageString).execute();
        } else {
            postReplyToThread();
        }
    }

    private void onJumpPressed() {
        // The jump dialog needs mMaxPage, so it is refused until the first load has finished.
        if (mPostList.size() == 0) {
            ToastUtils.showShort(this, "请加载完成后再进行此操作");
        } else {
            mDialogForJump = new DialogForJump(this);
            mDialogForJump.setData(mShowPage, mMaxPage, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int jumpPage = mDialogForJump.getPageNumber();
                    // Pages outside 1..mMaxPage are refused, and -1 is treated as nothing entered.
                    // With mMaxPage 5, an entry of 6 shows the page-does-not-exist toast and an
                    // entry of 3 starts JumpPageTask(3).
                    if (jumpPage <= 0 || jumpPage > mMaxPage) {
                        if (jumpPage == -1) {
                            ToastUtils.showShort(ForumThreadDetailActivityX32.this, "请输入页数");
                        } else {
                            ToastUtils.showShort(ForumThreadDetailActivityX32.this, "该页不存在，请重新输入");
                        }
                    } else {
                        mDialogForJump.showLoadingImage();
                        new JumpPageTask(jumpPage).execute();
                    }
                }
            });

            mDialogForJump.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            });

            try {
                // The window stops resizing while the dialog is up, and the dismiss listener above
                // restores the usual mode.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                mDialogForJump.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mToolboxWidget.isShown()) {
                mToolboxWidget.setVisibility(View.GONE);
            }
        }
    }

    private void onCommentPressed(ForumPostDetailX32 post) {
        // Switches the input to comment mode for one floor. It clears the text, puts the floor
        // number and author in the hint, and caps the length at 60 characters. It also greys the
        // more button, which onMoreButtonPress ignores in this mode, and stores the pid. Focus and
        // the keyboard come last.
        if (mContentEditText.length() > 0) {
            mContentEditText.setText("");
        }
        mReplyType = ReplyType.COMMENT_POST;
        mContentEditText.setHint("点评" + post.position + "#" + post.author);
        mContentEditText
                .setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(60)
                });
        mMoreImageView.setBackgroundResource(R.drawable.btn_add_disable);
        mPid = post.pid;
        if (mToolboxWidget.isShown()) {
            mToolboxWidget.setVisibility(View.GONE);
        }

        mContentEditText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mContentEditText, 0);
    }

    private void onReplyPressed(ForumPostDetailX32 post) {
        // Like comment mode but for a quoted reply. It removes the length cap and restores the
        // more button so images can be attached. PostReplyTask sends the stored pid as repquote.
        if (mContentEditText.length() > 0) {
            mContentEditText.setText("");
        }
        mReplyType = ReplyType.REPLY_POST;
        mContentEditText.setHint("回复" + post.position + "#" + post.author);
        mContentEditText.setFilters(new InputFilter[] {});
        mMoreImageView.setBackgroundResource(R.drawable.forum_more_button_selector);
        mPid = post.pid;
        if (mToolboxWidget.isShown()) {
            mToolboxWidget.setVisibility(View.GONE);
        }

        mContentEditText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mContentEditText, 0);
    }

    private void onUserNameOrAvatarPressed(ForumPostDetailX32 post, ForumPostDetailX32 authorPost) {
        // For the thread author on an anonymous thread only a hint toast appears. Otherwise
        // logged-in users open the user's page and others go to login. The first floor passes
        // itself as the author post, so on an anonymous thread its own avatar and name never open
        // a page.
        if (post.authorid == authorPost.authorid && mAnonymous) {
            ToastUtils.showShort(this, getResources().getString(
                    R.string.forum_anonymous_hint));
        } else {
            if (mAppDataHelper.isLogin(this,false)) {
                ForumUrlHelperX32.goToUserCenter(ForumThreadDetailActivityX32.this,
                        post.authorid, post.author, post.avatar_src);
            } else {
                Commons.gotoLoginActivity(this);
            }
        }
    }

    private void onOptionPressed(ForumPostDetailX32 post,
            final LinearLayout finalOptionLayout) {
        // For a shielded floor the option panel is skipped and the tap goes straight to reply.
        if ((post.status & ForumPostDetailX32.STATUS_SHIELD) != 0) {
            onReplyPressed(post);
        } else {
            // The panel toggles with a horizontal scale anchored at its right edge over 250 ms. It
            // grows from 0 to full width when it opens and shrinks to 0 when it closes.
            ScaleAnimation scaleAnimation;
            if (finalOptionLayout.isShown()) {
                finalOptionLayout.setVisibility(View.GONE);
                scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            } else {
                finalOptionLayout.setVisibility(View.VISIBLE);
                scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            }
            scaleAnimation.setDuration(250);
            finalOptionLayout.startAnimation(scaleAnimation);
        }
    }

    private void slideToTop() {
        // Smooth-scrolls to the top, then after one second jumps straight to position 0, so the
        // list ends at the top even if the smooth scroll has not finished.
        mListView.smoothScrollToPosition(0);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mListView.setSelectionPosition(0);
            }
        }, 1000);
    }

    private void onMoreButtonPress() {
        // In comment mode the button does nothing. Otherwise the keyboard is hidden first. An open
        // toolbox closes if its menu is showing or else switches to the menu, and a closed toolbox
        // opens with the menu after 100 ms.
        if (mReplyType == ReplyType.COMMENT_POST) {
            // do nothing
        } else {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            if (mToolboxWidget.isShown()) {
                if (mToolboxWidget.isMenuLauoutShown()) {
                    mToolboxWidget.setVisibility(View.GONE);
                } else {
                    mToolboxWidget.showMenuLayout();
                }
                
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        mToolboxWidget.setVisibility(View.VISIBLE);
                        mToolboxWidget.showMenuLayout();
                    }
                }, 100);
            }

        }

    }

    /**
     * Types of send target. The first three each have matching handling in the send path.
     */
    private enum ReplyType {
        REPLY_THREAD, REPLY_POST, COMMENT_THREAD, COMMENT_POST
    }

    private void resetSendStatus() {
        // Returns the input to thread-reply mode: default hint, no length cap, normal more button,
        // visible option panels closed, toolbox hidden and keyboard dismissed. The typed text and
        // mPid are left as they are.
        mReplyType = ReplyType.REPLY_THREAD;
        mContentEditText.setHint(getString(R.string.content_tips));
        mContentEditText.setFilters(new InputFilter[] {});
        mMoreImageView.setBackgroundResource(R.drawable.forum_more_button_selector);

        // Only rows attached to the list are checked. A recycled row gets its panel closed when
        // getView binds it again.
        for (int i = 0; i < mListView.getRefreshableView().getChildCount(); i++) {
            View view = mListView.getRefreshableView().getChildAt(i);
            if (view != null) {
                View option = view.findViewById(R.id.llayout_option);
                if (option != null && option.isShown()) {
                    option.setVisibility(View.GONE);
                }
            }
        }
        if (mToolboxWidget.getVisibility() == View.VISIBLE) {
            mToolboxWidget.setVisibility(View.GONE);
        }
        
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void postReplyToThread() {
        // Entry to the reply chain. It does nothing while mForbidPost is set and sends logged-out
        // users to login. It rejects an empty reply unless images are selected, and visitor
        // accounts go through the registration popup first. The saved draft is cleared just before
        // GetFormHashTask starts.
        if (!mForbidPost) {
            if (!mAppDataHelper.isLogin(getApplicationContext(),false)) {
                Commons.gotoLoginActivity(this);
            } else {
                String messageString = mContentEditText.getText().toString();
                if (messageString.length() == 0
                        && SelectImageAdapter.mSelectedImageList.size() == 0) {
                    ToastUtils.showShort(this, "回复内容不能为空");
                } else {
                    if (Constants.IS_FORUM_VISTOR == AppDataHelper.getInstance(this).getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS)) {
                        mOnCheckListener = new OnCheckListener() {
                            @Override
                            public void onCheckDone(boolean isVisitorFinishRegister) {
                                if (isVisitorFinishRegister) {
                                    mAppDataHelper.putString("forum_reply_draft", "");
                                    new GetFormHashTask().execute();
                                }
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                            }
                        };
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        ForumRegisterUtils forumRegisterUtils = new ForumRegisterUtils(this,
                                mGameName,mOnCheckListener);
                        forumRegisterUtils.registerPopup();
                    }else {
                        mAppDataHelper.putString("forum_reply_draft", "");
                        new GetFormHashTask().execute();
                    }
                }
            }
        }
    }

    /**
     * Locks sending, then loads the reply form for its formhash. If the form asks for a security
     * code, it also fetches a code hash and returns the seccode value for the dialog. A null
     * result means either no code is needed, so upload and posting start, or something failed, so
     * the lock is lifted.
     */
    private class GetFormHashTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            mForbidPost = true;
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = ForumUrlHelperX32.sendReplyFormUrl(ForumThreadDetailActivityX32.this, mFid,
                    mTid);
            String response = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url, null, 0);
            try {
                JSONObject objectTemp = new JSONObject(response);
                JSONObject variableObject = objectTemp.optJSONObject("Variables");
                mFormhash = variableObject.optString("formhash");
                String security = variableObject.optString("seccodecheck");
                // optString returns an empty string rather than null for a missing key, so only an
                // explicit "1" turns the code step on.
                if (security != null && security.equals("1")) {
                    mNeedSecurityCode = true;
                    url = ForumUrlHelperX32.securityCodeHashUrl(ForumThreadDetailActivityX32.this);
                    response = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url, null, 0);
                    JSONObject temp = new JSONObject(response);
                    JSONObject json = temp.optJSONObject("Variables");
                    mSecurityHash = json.optString("sechash");
                    return json.optString("seccode");
                } else {
                    mNeedSecurityCode = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                // On a null result, the value of mNeedSecurityCode decides the branch. An
                // exception thrown before that flag is written leaves it at its previous value.
                if (!mNeedSecurityCode) {
                    new SendImageAndPostTask().execute();
                } else {
                    mForbidPost = false;
                }
            } else {
                // The dialog receives the seccode data. Its confirm stores the cookies and typed
                // code for PostReplyTask and starts the upload. The dismiss listener clears
                // mForbidPost.
                final DialogForSecurityCode dialog = new DialogForSecurityCode(
                        ForumThreadDetailActivityX32.this, result);
                dialog.setOnConfirmClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mCookies = dialog.getCookies();
                        mSecurityCode = dialog.getUserInput();
                        dialog.dismiss();
                        new SendImageAndPostTask().execute();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mForbidPost = false;
                    }
                });
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the upload dialog from its constructor, so it must be created on the main thread. With
     * no selected images it posts at once. Otherwise, for each image it fetches a token, records
     * the final URL and uploads. The reply goes out once mSucceedCount reaches the image count,
     * and any failed token, upload or cancel calls postThread(false).
     */
    private class SendImageAndPostTask extends AsyncTask<Void, Void, Void> {

        /**
         * Successful uploads so far, incremented only by the upload callbacks.
         */
        private int mSucceedCount = 0;

        private GSToastBottom mToast = new GSToastBottom(ForumThreadDetailActivityX32.this,
                "上传图片失败", Toast.LENGTH_SHORT);

        public SendImageAndPostTask() {
            mLoadingDialog = new DialogLoading(ForumThreadDetailActivityX32.this, "正在上传...");
            try {
                mLoadingDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared so that URLs from an earlier failed attempt are not appended to this reply.
            mImageUrlList.clear();
            if (SelectImageAdapter.mSelectedImageList.size() == 0) {
                postThread(true, mToast);
            } else {
                for (String path : SelectImageAdapter.mSelectedImageList) {
                    String tokenUrl = mAppDataHelper.getString("nos_token_url", "");
                    // The token URL comes from stored app data and defaults to an empty string. A
                    // missing or non-200 response ends up in postThread(false).
                    String response = HttpHelper.doHttpGet(tokenUrl);

                    try {
                        JSONObject object = new JSONObject(response);
                        int code = object.optInt("code");
                        if (code == 200) {
                            String token = object.optString("token");
                            String bucketName = object.optString("bucketName");
                            String objectName = object.optString("objectName");
                            // The URL is recorded before the upload runs, in the same order as the
                            // selected paths, so the message lists images in selection order.
                            mImageUrlList.add(object.optString("host") + object.optString("objectName"));
                            Callback callback = new Callback() {

                                @Override
                                public void onUploadContextCreate(Object arg0, String arg1,
                                        String arg2) {
                                }

                                @Override
                                public void onSuccess(CallRet arg0) {
                                    mSucceedCount++;
                                    // For example, with 3 selected images the third onSuccess
                                    // brings the count to 3 and starts PostReplyTask. Earlier
                                    // successes only log.
                                    if (mSucceedCount == SelectImageAdapter.mSelectedImageList
                                            .size()) {
                                        postThread(true, mToast);
                                    }
                                    LogHelper.i(TAG, "succeed count:" + mSucceedCount);
                                }

                                @Override
                                public void onProcess(Object object, long current, long total) {

                                }

                                @Override
                                public void onFailure(CallRet ret) {
                                    // A failure or cancel unlocks sending and shows the
                                    // upload-failed toast. Images that already succeeded are not
                                    // retried.
                                    postThread(false, mToast);
                                    LogHelper.i(TAG, "onFailure");
                                }

                                @Override
                                public void onCanceled(CallRet ret) {
                                    postThread(false, mToast);
                                    LogHelper.i(TAG, "onCanceled");
                                }
                            };
                            ForumHelper.doUpload(ForumThreadDetailActivityX32.this, path,
                                    token, bucketName, objectName, callback);
                        } else {
                            postThread(false, mToast);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        postThread(false, mToast);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Called from SendImageAndPostTask's background work and from the upload callbacks. On success
     * it starts PostReplyTask with the current text and hint. Otherwise it unlocks sending,
     * cancels the dialog and shows the given toast.
     */
    private void postThread(boolean succeed, GSToastBottom toast) {
        if (succeed) {
            String messageString = mContentEditText.getText().toString();
            String hint = mContentEditText.getHint().toString();
            new PostReplyTask(messageString, hint).execute();
        } else {
            mForbidPost = false;
            try {
                mLoadingDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            toast.show();
        }
    }

    /**
     * Posts a comment on floor mPid to the sendreply module with the comment flags. On success it
     * puts a local Comment at the top of that floor's comment list, so it shows without a reload.
     */
    private class PostCommentTask extends AsyncTask<Integer, Void, String> {
        private final String SUCCEED = "发表成功";

        private final String FAILED = "发表失败";

        private String mDescription = FAILED;

        private String mMessage;

        public PostCommentTask(String message) {
            // A null message is sent as an empty string. The constructor also shows the loading
            // dialog, so it must run on the main thread.
            mMessage = message == null ? "" : message;
            mLoadingDialog = new DialogLoading(ForumThreadDetailActivityX32.this, "加载中...");
            try {
                mLoadingDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Integer... params) {
            String result = null;
            // Without a formhash no request is made, and the toast uses the credential-failure
            // text set here.
            if (mFormhash == null) {
                mDescription = "回复失败，获取凭证失败";
            } else {
                try {
                    StringBuilder postData = new StringBuilder();
                    String url = ForumHelper.getHostUrl(ForumThreadDetailActivityX32.this)
                            + "version=163&charset=utf-8&module=sendreply&commentsubmit=yes&comment=yes";
                    // The message is URL-encoded into the form string, which is passed as the
                    // request data together with the URL.
                    postData.append("&tid=").append(mTid).append("&pid=").append(mPid)
                            .append("&message=").append(Commons.getURLCode(mMessage))
                            .append("&formhash=").append(mFormhash);
                    LogHelper.i(TAG, url + "/n" + postData.toString());
                    result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url,
                            postData.toString(), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                mLoadingDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result == null) {
                ToastUtils.showShort(ForumThreadDetailActivityX32.this, mDescription);
            } else {
                LogHelper.i(TAG, result);
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject messageObject = object.optJSONObject("Message");
                    String messageVal = messageObject.optString("messageval");
                    // Success is any messageval containing "succeed". The new comment takes its
                    // member name, uid and avatar from the response's Variables and goes to index
                    // 0 of the first post whose pid matches.
                    if (messageVal != null && messageVal.contains("succeed")) {
                        mContentEditText.setText("");
                        resetSendStatus();
                        for (ForumPostDetailX32 post : mPostList) {
                            if (post.pid == mPid) {
                                Comment comment = new Comment();
                                JSONObject variables = object.optJSONObject("Variables");
                                comment.author = variables.optString("member_username");
                                comment.authorId = variables.optInt("member_uid");
                                comment.avatar = variables.optString("member_avatar");
                                comment.dateline = "刚刚";
                                comment.comment = mMessage;
                                comment.tid = mTid;
                                comment.pid = mPid;
                                post.commentList.add(0, comment);
                                mAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        mDescription = messageObject.optString("messagestr");
                    } else {
                        mDescription = messageObject.optString("messagestr");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogHelper.i(TAG, mDescription);
                // The success tip style is used only when the server text equals the fixed success
                // string exactly. Any other text goes to a plain toast.
                if (SUCCEED.equals(mDescription)) {
                    ToastUtils.showSuccessTips(ForumThreadDetailActivityX32.this, mDescription);
                } else {
                    ToastUtils.showShort(ForumThreadDetailActivityX32.this, mDescription);
                }
            }
        }
    }

    /**
     * Appends the uploaded image URLs to the message and encodes it. It first requests the reply
     * form with repquote set to mPid, which yields a fresh formhash and the quote notice fields,
     * and then posts. Quote fields are added only for non-thread replies, and security-code fields
     * only when required.
     */
    private class PostReplyTask extends AsyncTask<Integer, Void, String> {
        private final String SUCCEED = "发表成功";

        private final String FAILED = "发表失败";

        private final String INTERVAL = "需要间隔15秒才能继续发表哦";

        private String mDescription = FAILED;

        private String mMessage;

        public PostReplyTask(String message, String hint) {
            mMessage = message == null ? "" : message;
        }

        @Override
        protected String doInBackground(Integer... params) {
            String result = null;
            boolean replyOther = false;
            // Replying to or commenting on a floor counts as replying to another post, which adds
            // the quote fields below.
            if (mReplyType != ReplyType.REPLY_THREAD) {
                replyOther = true;
            }
            if (mFormhash == null) {
                mDescription = "回复失败，获取凭证失败";
            } else {
                try {
                    // Image URLs are added before URL encoding, so the inserted markup is encoded
                    // together with the text.
                    mMessage = ForumHelper.appendImageUrl(mMessage, mImageUrlList);

                    mMessage = Commons.getURLCode(mMessage, "UTF-8");
                    StringBuilder postData = new StringBuilder();
                    String url = ForumHelper.getHostUrl(ForumThreadDetailActivityX32.this)
                            + "version=163&charset=utf-8&module=sendreply&replysubmit=yes";
                    postData.append("&tid=").append(mTid).append("&fid=").append(mFid)
                            .append("&message=").append(mMessage);

                    StringBuilder getQuote = new StringBuilder();
                    String urlQuote = ForumHelper.getHostUrl(ForumThreadDetailActivityX32.this)
                            + "version=163&charset=utf-8&module=sendreply";
                    getQuote.append("&tid=").append(mTid).append("&fid=").append(mFid)
                            .append("&repquote=").append(mPid);

                    // The form request with repquote returns the formhash used for this post. For
                    // a quoted reply it also returns noticeauthor, noticetrimstr and
                    // noticeauthormsg, which are encoded and echoed back. A null response or a
                    // missing Variables object throws, and the task returns null.
                    String response = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, urlQuote,
                            getQuote.toString(), 1);
                    JSONObject temp = new JSONObject(response);
                    JSONObject jsonObject = temp.getJSONObject("Variables");
                    mFormhash = jsonObject.optString("formhash");

                    postData.append("&formhash=").append(mFormhash);

                    if (replyOther) {
                        String noticeAuthor = Commons.getURLCode(jsonObject
                                .optString("noticeauthor"));
                        String noticeTrimStr = Commons.getURLCode(jsonObject
                                .optString("noticetrimstr"));
                        String noticecauthormsg = Commons.getURLCode(jsonObject
                                .optString("noticeauthormsg"));
                        postData.append("&noticeauthor=").append(noticeAuthor);
                        postData.append("&noticetrimstr=").append(noticeTrimStr);
                        postData.append("&noticeauthormsg=").append(noticecauthormsg);

                        postData.append("&pid=").append(mPid);
                        postData.append("&ptid=").append(mTid);
                        postData.append("&reppid=").append(mPid);
                        postData.append("&reppost=").append(mPid);
                    }

                    // With a security code, the dialog's cookies go with the request together with
                    // the hash and the typed code.
                    if (mNeedSecurityCode) {
                        postData.append("&seccodehash=").append(mSecurityHash)
                                .append("&seccodeverify=").append(mSecurityCode);
                        result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this,
                                url, postData.toString(), mCookies,1);
                    } else {
                        result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url, postData.toString(), 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs whatever the outcome: unlocks sending, closes the dialog and clears the
            // uploaded URL list.
            mForbidPost = false;
            try {
                mLoadingDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mImageUrlList.clear();
            if (result == null) {
                ToastUtils.showShort(ForumThreadDetailActivityX32.this, mDescription);
            } else {
                LogHelper.i(TAG, result);
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject messageObject = object.optJSONObject("Message");
                    String messageVal = messageObject.optString("messageval");
                    // On success the static image selection, the text and the toolbox previews are
                    // cleared, the input returns to thread-reply mode, and page 1 reloads so the
                    // new reply appears.
                    if (messageVal != null && messageVal.contains("succeed")) {
                        SelectImageAdapter.mSelectedImageList.clear();
                        mContentEditText.setText("");
                        mToolboxWidget.setSelectedImages();
                        if (SelectImageAdapter.mSelectedImageList.size() > 0) {
                            mNoticeImageView.setVisibility(View.VISIBLE);
                        } else {
                            mNoticeImageView.setVisibility(View.GONE);
                        }
                        mRefreshFirstFloor = true;
                        resetSendStatus();
                        // A moderated reply (post_reply_mod_succeed) shows the server's message,
                        // so the success tip and ExtcreditsTask below run only for a reply
                        // published at once.
                        if ("post_reply_mod_succeed".equals(messageVal)) {
                            mDescription = messageObject.optString("messagestr");
                        } else {
                            mDescription = SUCCEED;
                        }
                        new RefreshPostTask().execute();
                    } else if (messageVal != null && messageVal.contains("flood")) {
                        mDescription = INTERVAL;
                    } else {
                        mDescription = messageObject.optString("messagestr");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogHelper.i(TAG, mDescription);
                if (SUCCEED.equals(mDescription)) {
                    ToastUtils.showSuccessTips(ForumThreadDetailActivityX32.this, mDescription);
                    // After a published reply, ExtcreditsTask starts with this activity and the
                    // argument 2.
                    new ExtcreditsTask(ForumThreadDetailActivityX32.this, 2).execute();
                } else {
                    ToastUtils.showShort(ForumThreadDetailActivityX32.this, mDescription);
                }
            }
        }
    }

    /**
     * Swipe-back detector for an intercepting layout. It records the raw down position, and on
     * each move it computes the horizontal velocity in pixels per second and the offsets from the
     * down point.
     */
    private class MyOnTouchListener implements InterceptTouchLinearLayout.OnInterceptTouchListener {
        private float x1 = 0;

        private float x2 = 0;

        private float y1 = 0;

        private float y2 = 0;

        private VelocityTracker vTracker;

        private static final int VELOCITYX = 100;

        public MyOnTouchListener() {
        }

        @Override
        public void onInterceptTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    LogHelper.i(TAG, "Down");
                    // The tracker is created on the first down only and then reused, so later
                    // gestures keep adding movements to the same tracker.
                    if (vTracker == null) {
                        vTracker = VelocityTracker.obtain();
                        vTracker.addMovement(event);
                    }
                    x1 = event.getRawX();
                    y1 = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    LogHelper.i(TAG, "Move");
                    int velocityX = 0;
                    x2 = 0;
                    y2 = 0;
                    if (vTracker != null) {
                        vTracker.addMovement(event);
                        vTracker.computeCurrentVelocity(1000);
                        velocityX = (int) vTracker.getXVelocity();
                        x2 = event.getRawX();
                        y2 = event.getRawY();
                    }
                    float offsetX = x2 - x1;
                    float offsetY = y2 - y1;
                    // The horizontal offset minus the absolute vertical offset must be positive.
                    // For example, with a screen width of 1080 the threshold is 180 px, and a move
                    // of 200 right and 50 down gives 150, which goes back if the velocity exceeds
                    // 100.
                    float offsetXandY = offsetX - Math.abs(offsetY);
                    float screenWidth = ScreenUtil.screenWidth;
                    // a fast, mostly horizontal swipe to the right over a sixth of the screen goes back
                    if (velocityX > VELOCITYX && offsetXandY > 0 && offsetX > screenWidth / 6) {
                        onBackPressed();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reloads page 1, with the author filter when set, and rebuilds mPostList. On the way it
     * updates formhash, fid, reply and page counts, order, support count and the stored user id.
     * onPostExecute closes the dialogs, recolors the author button, binds the list and footer,
     * handles the first-load views and resets the page window to 1.
     */
    private class RefreshPostTask extends AsyncTask<Void, Void, Boolean> {

        private JSONObject messageObject;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Waits 300 ms before the request. An interrupt is only logged, and the load
                // continues.
                Thread.sleep(300);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            String authorId = null;
            if (mAuthorOnly) {
                authorId = mAuthorId;
            }

            String response;
            String url = ForumUrlHelperX32.postListUrl(ForumThreadDetailActivityX32.this, mTid, 1,
                    authorId);
            LogHelper.i(TAG, url);
            response = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url, null, 0);
            if (response != null) {
                LogHelper.i(TAG, response);
                try {
                    JSONObject objectTemp = new JSONObject(response);
                    messageObject = objectTemp.optJSONObject("Message");
                    JSONObject variableObject = objectTemp.getJSONObject("Variables");
                    mFormhash = variableObject.optString("formhash");
                    try {
                        // fid arrives as a string. An empty or non-numeric value throws
                        // NumberFormatException, which is caught, and the previous mFid is kept.
                        mFid = Integer.valueOf(variableObject.optString("fid"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    JSONObject threadObject = variableObject.getJSONObject("thread");
                    mReplies = threadObject.getInt("replies") + 1;
                    mAuthorId = threadObject.optString("authorid");
                    
                    mThreadSupportCount = threadObject.optInt("recommend_add");

                    mPostsPerPage = variableObject.optInt("ppp", mPostsPerPage);
                    // Ceiling division. For example, 44 replies give mReplies 45, and with ppp 15
                    // that is exactly 3 pages. 45 replies give 46, so 46/15 + 1 = 4 pages.
                    if (mReplies % mPostsPerPage == 0) {
                        mMaxPage = mReplies / mPostsPerPage;
                    } else {
                        mMaxPage = mReplies / mPostsPerPage + 1;
                    }

                    mInverted = "1".equals(threadObject.optString("ordertype")) ? true : false;

                    // For a logged-in user, the member uid from this response is stored with the
                    // forum host as host#uid under forum_logined_user_uid.
                    if (AppDataHelper.getInstance(ForumThreadDetailActivityX32.this).isLogin(ForumThreadDetailActivityX32.this,false)) {
                        String host = AppDataHelper.getInstance(ForumThreadDetailActivityX32.this).getString(
                                "forum_host",null);
                        String value = host + "#" + variableObject.optString("member_uid");
                        AppDataHelper.getInstance(ForumThreadDetailActivityX32.this).putString("forum_logined_user_uid",value);
                    }

                    JSONArray postlist = variableObject.getJSONArray("postlist");
                    // The list is cleared only after the thread fields have parsed, so a response
                    // that fails before this point leaves the old posts in place.
                    mPostList.clear();
                    mCurrentPageEnd = 1;
                    ArrayList<ForumPostDetailX32> postList = new ArrayList<ForumPostDetailX32>();
                    for (int i = 0; i < postlist.length(); i++) {
                        ForumPostDetailX32 post = new ForumPostDetailX32(variableObject, i);
                        postList.add(post);
                    }

                    sortAndAddToPostList(postList, true);

                    // Back to normal mode, and the header may rebind because the first floor was
                    // rebuilt.
                    mMode = MODE_NORMAL;
                    mRefreshFirstFloor = true;

                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void onPostExecute(Boolean result) {

            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                try {
                    mLoadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mDialogForJump != null && mDialogForJump.isShowing()) {
                try {
                    mDialogForJump.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mAuthorOnly) {
                mAuthorOnlyTextView.setTextColor(getResources().getColor(R.color.forum_main_title_red));
                mAuthorOnlyTextView.setBackgroundResource(R.drawable.shape_author_button_pressed);
            } else {
                mAuthorOnlyTextView.setTextColor(getResources().getColor(R.color.white));
                mAuthorOnlyTextView.setBackgroundResource(R.drawable.shape_author_button_normal);
            }

            // After a failure, only the first load shows the fail layout, where a touch-down
            // retries through getPostData. Later failures leave the current list on screen.
            if (result == null || !result) {
                if (mIsFirst) {
                    mLoadingView.hideLoadingImage();
                    mLoadingView.showFailLayout(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    getPostData();
                                    break;
                            }
                            return true;
                        }
                    });
                }
            } else {
                // An empty page keeps the adapter's previous rows.
                if (mPostList.size() != 0) {
                    mAdapter.setListData(mPostList);
                }

                // A single page puts the footer in its no-more state at once. With several pages
                // the footer hides until load-more or a jump reaches the last page.
                if (mMaxPage == 1 && !mFooterAdded) {
                    showFooter();
                } else if (mMaxPage > 1 && mFooterAdded) {
                    hideFooter();
                }

                if (mIsFirst) {
                    if (mPostList.size() == 0) {
                        // On the first load with no posts, a messageval containing "disallow"
                        // shows the no-permission text. Anything else shows the default empty
                        // layout.
                        if (messageObject != null && messageObject.optString("messageval") != null && messageObject.optString("messageval").contains("disallow")) {
                            mLoadingView.showEmptyLayout("很抱歉，您暂时没有访问权限哦");
                        } else {
                            mLoadingView.showEmptyLayout();
                        }
                    } else {
                        mLoadingView.hideLoadingImage();
                        mLoadingView.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    }
                    mIsFirst = false;
                }
            }
            // After a successful refresh the window returns to page 1.
            if (result != null && result) {
                mCurrentPageStart = 1;
                mCurrentPageEnd = 1;
                mJumpButton.setText("1/" + mMaxPage + "页");
            }
            mListView.onRefreshComplete();
            // Runs after every refresh, successful or not, so the list always returns to the top.
            mListView.setSelectionPosition(0);
        }

    }

    /**
     * Fetches the page after mCurrentPageEnd and appends it. Once the window has reached mMaxPage,
     * fetched posts whose pid is already in mPostList are skipped. If nothing new arrives, it
     * returns false and the counter stays.
     */
    private class LoadMorePostTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            String authorId = null;
            try {
                if (mAuthorOnly) {
                    authorId = mAuthorId;
                }
                String url = ForumUrlHelperX32.postListUrl(ForumThreadDetailActivityX32.this, mTid,
                        mCurrentPageEnd + 1, authorId);
                String response = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url, null, 0);
                if (response == null) {
                    return null;
                }

                JSONObject objectTemp = new JSONObject(response);
                JSONObject variableObject = objectTemp.getJSONObject("Variables");
                // The thread object is not used, but its absence throws JSONException, which ends
                // the load with a null result.
                variableObject.getJSONObject("thread");
                JSONArray postlist = variableObject.getJSONArray("postlist");
                mMoreList.clear();
                boolean add = true;
                for (int i = 0; i < postlist.length(); i++) {
                    ForumPostDetailX32 post = new ForumPostDetailX32(variableObject, i);
                    if (mCurrentPageEnd >= mMaxPage) {
                        add = true;
                        for (int j = mPostList.size() - 1; j >= 0; j--) {
                            ForumPostDetailX32 existedPost = mPostList.get(j);
                            if (existedPost.pid == post.pid) {
                                add = false;
                                break;
                            }
                        }
                    }
                    if (add) {
                        mMoreList.add(post);
                    }
                }
                if (mMoreList.size() == 0) {
                    return false;
                }
                sortAndAddToPostList(mMoreList, true);

                // The end of the window advances only after at least one post was added.
                mCurrentPageEnd = mCurrentPageEnd + 1;
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mListView.onRefreshComplete();
            // When the footer is in its no-more state, its spinner stops and its text goes back to
            // no-more in a lighter gray.
            if (mFooterAdded) {
                mFootView.findViewById(R.id.iv_loading).clearAnimation();
                mFootView.findViewById(R.id.iv_loading).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.foot_text)).setTextColor(getResources().getColor(
                        R.color.forum_main_text_gray_2));
                ((TextView) findViewById(R.id.foot_text)).setText(getResources().getText(
                        R.string.forum_no_more_post));
            }
            // Reaching the last page puts the footer in its no-more state, where a tap tries
            // loading again.
            if (mCurrentPageEnd >= mMaxPage && !mFooterAdded) {
                showFooter();
            }
            if (result != null && result == true) {
                mAdapter.setListData(mPostList);
                mListView.onRefreshComplete();
            }
        }

    }

    /**
     * Loads the page before mCurrentPageStart and inserts it right after the first floor. At page
     * 2 the page before is page 1, so the constructor starts a full RefreshPostTask instead and
     * doInBackground does nothing. For example, a start of 5 fetches page 4 and the start becomes
     * 4.
     */
    private class LoadLastPageTask extends AsyncTask<Void, Void, Boolean> {
        private boolean mRefreshStarted = false;

        public LoadLastPageTask() {
            if (mCurrentPageStart == 2) {
                mRefreshStarted = true;
                new RefreshPostTask().execute();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (mCurrentPageStart > 2) {
                try {
                    String authorId = null;
                    if (mAuthorOnly) {
                        authorId = mAuthorId;
                    }
                    String url = ForumUrlHelperX32.postListUrl(ForumThreadDetailActivityX32.this,
                            mTid, mCurrentPageStart - 1, authorId);
                    String response = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url, null, 0);
                    if (response == null) {
                        return null;
                    }

                    JSONObject objectTemp = new JSONObject(response);
                    JSONObject variableObject = objectTemp.getJSONObject("Variables");
                    JSONArray postlist = variableObject.getJSONArray("postlist");
                    mMoreList.clear();
                    for (int i = 0; i < postlist.length(); i++) {
                        ForumPostDetailX32 post = new ForumPostDetailX32(variableObject, i);
                        mMoreList.add(post);
                    }

                    sortAndAddToPostList(mMoreList, false);

                    mCurrentPageStart = mCurrentPageStart - 1;
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mLoadingDialog != null) {
                try {
                    mLoadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (result != null && result == true) {
                mAdapter.setListData(mPostList);
                // The selection moves to the inserted count plus one, so the posts that were on
                // screen stay close to view. For example, 15 inserted posts select position 16.
                mListView.setSelectionPosition(mMoreList.size() + 1);
            } else if (!mRefreshStarted && mCurrentPageStart <= 1) {
                ToastUtils.showShort(ForumThreadDetailActivityX32.this, "已是首页");
            }
        }
    }

    /**
     * Page 1 is handled by starting RefreshPostTask from the constructor. For other pages it
     * fetches that page, keeps only the first floor in mPostList, appends the page, sets both
     * window ends to it and switches the header to jump mode.
     */
    private class JumpPageTask extends AsyncTask<Integer, Void, Boolean> {

        private int mPageToJump;

        public JumpPageTask(int pageToJump) {
            mPageToJump = pageToJump;
            if (mPageToJump == 1) {
                new RefreshPostTask().execute();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            if (mPageToJump > 1) {
                try {
                    String authorId = null;
                    if (mAuthorOnly) {
                        authorId = mAuthorId;
                    }
                    String url = ForumUrlHelperX32.postListUrl(ForumThreadDetailActivityX32.this,
                            mTid, mPageToJump, authorId);
                    String response = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url, null, 0);
                    if (response == null) {
                        return null;
                    }

                    JSONObject objectTemp = new JSONObject(response);
                    JSONObject variableObject = objectTemp.getJSONObject("Variables");
                    JSONArray postlist = variableObject.getJSONArray("postlist");
                    mMoreList.clear();
                    List<ForumPostDetailX32> list = new ArrayList<ForumPostDetailX32>();
                    for (int i = 0; i < postlist.length(); i++) {
                        ForumPostDetailX32 post = new ForumPostDetailX32(variableObject, i);
                        mMoreList.add(post);
                    }
                    // subList returns a view backed by the old list, so mPostList becomes a
                    // one-element view, and later additions go through it.
                    mPostList = mPostList.subList(0, 1);

                    sortAndAddToPostList(mMoreList, true);
                    mCurrentPageStart = mPageToJump;
                    mCurrentPageEnd = mPageToJump;
                    mMode = MODE_JUMP;
                    mRefreshFirstFloor = true;

                    mDialogForJump.dismiss();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The footer follows the new window. With mMaxPage 5, a jump to 5 shows the no-more
            // footer and a jump to 3 hides it. This runs even when the load failed.
            if (mCurrentPageEnd >= mMaxPage && !mFooterAdded) {
                showFooter();
            } else if (mCurrentPageEnd < mMaxPage && mFooterAdded) {
                hideFooter();
            }
            if (result != null && result == true) {
                mAdapter.setListData(mPostList);
                mListView.setSelectionPosition(0);
            }
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-down always reloads page 1, which also leaves jump mode.
        new RefreshPostTask().execute();
        LogHelper.i(TAG, "onPullDownToRefresh");
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        new LoadMorePostTask().execute();
        LogHelper.i(TAG, "onPullUpToRefresh");
    }

    @Override
    public void onBackPressed() {
        if (mToolboxWidget.isShown()) {
            mToolboxWidget.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
            SelectImageAdapter.mSelectedImageList.clear();
            finish();
        }
    }

    /**
     * Starts a first-style load: sets mIsFirst, shows the loading view over a hidden list and
     * refreshes page 1. The retry on the fail layout and a login change use it too.
     */
    private void getPostData() {
        mIsFirst = true;
        mLoadingView.showLoadingLayout(getResources().getString(R.string.loading_text));
        mListView.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        new RefreshPostTask().execute();
    }

    private void setCurrentPageNum(int firstItem) {
        // Turns an item index into a page within the loaded window and clamps it to mMaxPage. For
        // example, with ppp 15, a window starting at page 3 and index 23, 23/15+1 is 2, plus 3-1
        // gives page 4. Negative indexes count as 0.
        firstItem = (firstItem < 0) ? 0 : firstItem;
        mShowPage = firstItem / mPostsPerPage + 1;
        mShowPage = mShowPage + mCurrentPageStart - 1;
        if (mShowPage > mMaxPage) {
            mShowPage = mMaxPage;
        }
        mJumpButton.setText(mShowPage + "/" + mMaxPage + "页");
    }

    /**
     * Puts the footer in its no-more state. A tap on it then shows the spinner and loading text
     * and tries the next page again.
     */
    private void showFooter() {
        mFootView.setVisibility(View.VISIBLE);
        mFootView.findViewById(R.id.iv_loading).clearAnimation();
        mFootView.findViewById(R.id.iv_loading).setVisibility(View.GONE);
        ((TextView) mFootView.findViewById(R.id.foot_text)).setText(getResources().getText(
                R.string.forum_no_more_post));
        mFootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(ForumThreadDetailActivityX32.this,
                        R.anim.loading_animation);
                mFootView.findViewById(R.id.iv_loading).startAnimation(anim);
                mFootView.findViewById(R.id.iv_loading).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.foot_text)).setTextColor(getResources().getColor(
                        R.color.forum_main_text_gray_1));
                ((TextView) findViewById(R.id.foot_text)).setText(getResources().getText(
                        R.string.forum_loading));
                new LoadMorePostTask().execute();
            }
        });
        mFooterAdded = true;
    }

    private void hideFooter() {
        mFootView.setVisibility(View.GONE);
        mFooterAdded = false;
    }

    /**
     * Send and jump share one slot at the bottom, and only one of them is visible at a time.
     */
    private void showSendButton() {
        mJumpButton.setVisibility(View.GONE);
        mSendButton.setVisibility(View.VISIBLE);
    }

    private void hideSendButton() {
        mSendButton.setVisibility(View.INVISIBLE);
        mJumpButton.setVisibility(View.VISIBLE);
    }

    private void adjustAfterDataChange() {
        // Send shows when images are selected or text is present. The notice icon shows only while
        // images are selected.
        if (SelectImageAdapter.mSelectedImageList.size() > 0) {
            mNoticeImageView.setVisibility(View.VISIBLE);
            showSendButton();
        } else {
            mNoticeImageView.setVisibility(View.GONE);
            if (mContentEditText.length() > 0) {
                showSendButton();
            } else {
                hideSendButton();
            }
        }
    }

    /**
     * Rebuilds a row's inline players from its URL list. Each new player is tracked in mVideosList
     * and is 10dp below the one before it. A null layout or list leaves the row untouched.
     */
    private void setVideoViews(LinearLayout videoLLayout, List<String> videoUrlList, int contentWith) {
        if (videoLLayout != null && videoUrlList != null) {
            // release and remove the players left over from a recycled item view
            int videoCount = videoLLayout.getChildCount();
            for (int i = videoCount - 1; i >= 0; i--) {
                // Every child of the video layout is treated as a player, because only this method
                // adds children to it.
                VideoPlayerForList oldPlayer = (VideoPlayerForList) videoLLayout.getChildAt(i);
                oldPlayer.release();
                videoLLayout.removeView(oldPlayer);
                mVideosList.remove(oldPlayer);
            }
            for (String url : videoUrlList) {
                LogHelper.i(TAG, "video url -->" + url);
                final VideoPlayerForList videoPlayer = new VideoPlayerForList(this, url, contentWith);
                mVideosList.add(videoPlayer);
                videoPlayer.setOnFullScreenListener(new VideoPlayerForList.OnFullScreenListener() {

                    @Override
                    public void onEnterFullScreen() {
                        // Set before startActivityForResult, so that the onPause it triggers keeps
                        // this player, which onActivityResult then resumes or releases.
                        mGotoFullScreen = true;
                        mFullScreenVideo = videoPlayer;
                        videoPlayer.pauseVideo();
                        Intent intent = new Intent(ForumThreadDetailActivityX32.this,
                                VideoFullScreenActivity.class);
                        intent.putExtra("key_of_url", videoPlayer.getVideoUrl());
                        intent.putExtra("key_of_position", videoPlayer.getCurrentPositon());
                        startActivityForResult(intent, REQUEST_CODE_FULL_SCREEN);
                    }

                    @Override
                    public void onExitFullScreen() {

                    }
                });
                videoLLayout.addView(videoPlayer);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoPlayer
                        .getLayoutParams();
                layoutParams.topMargin = ScreenUtil.dip2px(10);
                videoPlayer.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Keeps its own copy of the posts, refilled by setListData. Position 0 is the first floor with
     * the header layout, and every other position uses the reply layout, so two view types are
     * reported.
     */
    private class ForumPostListViewAdapter extends BaseAdapter {

        private List<ForumPostDetailX32> mList = new ArrayList<ForumPostDetailX32>();

        private int ITEM_VIEW_TYPE_COUNT = 2;

        private int ITEM_VIEW_TYPE_HOSTER = 0;

        private int ITEM_VIEW_TYPE_REPLY = 1;

        public ForumPostListViewAdapter() {

        }

        /**
         * Copies the references into its own list, so later additions to mPostList from background
         * tasks reach the list only at the next setListData.
         */
        public void setListData(List<ForumPostDetailX32> list) {
            mList.clear();
            for (ForumPostDetailX32 post : list) {
                mList.add(post);
            }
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
            // All item ids are 0.
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ITEM_VIEW_TYPE_HOSTER;
            } else {
                return ITEM_VIEW_TYPE_REPLY;
            }
        }

        @Override
        public int getViewTypeCount() {
            return ITEM_VIEW_TYPE_COUNT;
        }

        class ViewHolder {
            public ImageView avatarIv;

            public TextView authorTv;

            public ImageView phoneIv;

            public TextView timeTv;

            public TextView floorTv;

            public TextView sofaFlagTv;

            public TextView contentTv;

            public LinearLayout optionLayout;

            public ImageView optionIv;

            public TextView replyTv;

            public TextView commentTv;

            public ImageView supportIv;

            public TextView supportCountTv;

            public TextView authorFlagTv;

            public TextView recommendFlagTv;

            public TextView replyPostTv;

            public RelativeLayout replyLayout;

            public TextView replyTimeTv;

            public CommentWidget commentWidget;

            public LinearLayout videoLLayout;
        }

        class HeadViewHolder {
            public ImageView avatarIv;

            public ImageView phoneIv;

            public TextView subjectTv;

            public TextView authorTv;

            public TextView otherTv;

            public TextView contentTv;

            public TextView attachTipsTv;

            public TextView showTipsTv;

            public LinearLayout jumpLLayout;

            public RelativeLayout gotoFirstRLayout;

            public RelativeLayout loadLastRLayout;

            public LinearLayout videoLLayout;

            public ImageView supportIv;

            public TextView supportCountTv;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final int realPosition = position;
            int itemViewType = getItemViewType(position);
            if (ITEM_VIEW_TYPE_HOSTER == itemViewType) {
                HeadViewHolder viewHolder = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(ForumThreadDetailActivityX32.this).inflate(
                            R.layout.forum_post_detail_header_item, parent, false);
                    viewHolder = new HeadViewHolder();
                    viewHolder.avatarIv = (ImageView) convertView
                            .findViewById(R.id.iv_post_detail_avatar);
                    viewHolder.phoneIv = (ImageView) convertView.findViewById(R.id.iv_post_icon_iphone);
                    viewHolder.subjectTv = (TextView) convertView
                            .findViewById(R.id.tv_post_detail_subject);
                    viewHolder.authorTv = (TextView) convertView
                            .findViewById(R.id.tv_post_detail_author);
                    viewHolder.otherTv = (TextView) convertView.findViewById(R.id.tv_post_detail_other);
                    viewHolder.contentTv = (TextView) convertView.findViewById(R.id.tv_post_detail_message);
                    viewHolder.attachTipsTv = (TextView) convertView.findViewById(R.id.tv_allow_get_attach_tips);
                    viewHolder.showTipsTv = (TextView) convertView.findViewById(R.id.tv_reply_to_show_tips);
                    viewHolder.jumpLLayout = (LinearLayout) convertView.findViewById(R.id.llayout_jump);
                    viewHolder.gotoFirstRLayout = (RelativeLayout) convertView
                            .findViewById(R.id.rlayout_goto_first);
                    viewHolder.loadLastRLayout = (RelativeLayout) convertView
                            .findViewById(R.id.rlayout_load_last);
                    viewHolder.videoLLayout = (LinearLayout) convertView.findViewById(R.id.llayout_video);
                    viewHolder.supportIv = (ImageView) convertView.findViewById(R.id.iv_support);
                    viewHolder.supportCountTv = (TextView) convertView
                            .findViewById(R.id.tv_support_count);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (HeadViewHolder) convertView.getTag();
                    // the first floor is only rebound after its data has been refreshed
                    if (mRefreshFirstFloor) {
                        mRefreshFirstFloor = false;
                    } else {
                        return convertView;
                    }
                }
                final ForumPostDetailX32 post = mList.get(realPosition);
                if (post.avatar_src == null || post.avatar_src.isEmpty()){
                    // A missing avatar URL is built from the author id and written back into the
                    // post, so later binds reuse it.
                    post.avatar_src = ForumUrlHelperX32.makeAvatarUrl(ForumThreadDetailActivityX32.this, post.authorid);
                }
                // Anonymous threads always show the default avatar on the first floor, as does an
                // invalid URL.
                if (Commons.verifyURL(post.avatar_src) && !mAnonymous) {
                    ImageListener listener = ImageLoader.getImageListener(viewHolder.avatarIv,
                            R.drawable.noavatar_middle, R.drawable.noavatar_middle);
                    mImageLoader.get(post.avatar_src, listener);
                } else {
                    viewHolder.avatarIv.setImageResource(R.drawable.noavatar_middle);
                }

                // A status equal to 8 shows phoneIv, and any other value hides it.
                if (8 == post.status) {
                    viewHolder.phoneIv.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.phoneIv.setVisibility(View.GONE);
                }

                // A message containing a media class or the word video, case-insensitively, shows
                // a view-original link. The link opens the thread's share URL in
                // NewsDetailActivity with mode 2.
                if (post.message.toLowerCase().contains("class=\"media\"") || post.message.toLowerCase().contains("video")) {
                    TextView originalTextView = (TextView) convertView.findViewById(R.id.tv_view_original);
                    originalTextView.setVisibility(View.VISIBLE);
                    originalTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ForumThreadDetailActivityX32.this, NewsDetailActivity.class);
                            NewsItem item = new NewsItem();
                            item.url = ForumUrlHelperX32.shareThreadUrl(ForumThreadDetailActivityX32.this, mTid);
                            intent.putExtra("news_item", item);
                            intent.putExtra("key_for_mode", 2);
                            startActivity(intent);
                        }
                    });
                }

                String subjectString = Html.fromHtml(post.subject).toString();
                try {
                    // If the filter's pattern throws, the subject is shown with its HTML removed
                    // but unfiltered.
                    subjectString = StringUtils.StringFilter(subjectString);
                } catch (PatternSyntaxException e) {
                    e.printStackTrace();
                }
                viewHolder.subjectTv.setText(subjectString);
                viewHolder.subjectTv.setTextColor(getResources().getColor(R.color.text_color));

                if(Commons.IsDeviceSupportCopy() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    viewHolder.subjectTv.setTextIsSelectable(true);
                }

                if (mAnonymous) {
                    viewHolder.authorTv.setText(getString(R.string.forum_anonymous));
                } else {
                    viewHolder.authorTv.setText(post.author);
                }

                int contentWith = ScreenUtil.screenWidth
                        - getResources().getDimensionPixelSize(
                                R.dimen.forum_thread_content_margin_left)
                        - getResources().getDimensionPixelSize(
                                R.dimen.forum_thread_content_margin_right);
                setVideoViews(viewHolder.videoLLayout, post.videoUrlList, contentWith);

                if(Commons.IsDeviceSupportCopy() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    viewHolder.contentTv.setTextIsSelectable(true);
                }

                // The preprocessed HTML is written back into post.message, so later binds and the
                // share summary use it.
                post.message = HtmlHelper.preDealHtmlCode(ForumThreadDetailActivityX32.this,
                        post.message);
                HtmlHelper.setContent(ForumThreadDetailActivityX32.this,
                        viewHolder.contentTv, post.message, contentWith, false,
                        R.color.forum_main_text_gray_1);

                // Removes &nbsp; entities and stores the result back before rendering the date
                // line as HTML.
                post.dateline = post.dateline.replace("&nbsp;", "");
                viewHolder.otherTv.setText(Html.fromHtml(post.dateline));

                if (!mAllowGetAttach) {
                    viewHolder.attachTipsTv.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.attachTipsTv.setVisibility(View.GONE);
                }

                // For hidden content, the tip view opens the keyboard when tapped, and the content
                // loses its 20dp bottom padding.
                if (post.hide) {
                    viewHolder.showTipsTv.setVisibility(View.VISIBLE);
                    viewHolder.showTipsTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.showSoftInput(mContentEditText, 0);
                        }
                    });
                    viewHolder.contentTv.setPadding(0, 0, 0, 0);
                } else {
                    viewHolder.showTipsTv.setVisibility(View.GONE);
                    viewHolder.contentTv.setPadding(0, 0, 0, ScreenUtil.dip2px(20));
                }

                // Normal mode shows the content and removes the jump controls' listeners. Jump
                // mode hides the content, and the controls either refresh page 1 or load the
                // previous page, each with a loading dialog.
                if (mMode == MODE_NORMAL) {
                    viewHolder.jumpLLayout.setVisibility(View.GONE);
                    viewHolder.contentTv.setVisibility(View.VISIBLE);
                    viewHolder.gotoFirstRLayout.setOnClickListener(null);
                    viewHolder.loadLastRLayout.setOnClickListener(null);
                } else {
                    viewHolder.jumpLLayout.setVisibility(View.VISIBLE);
                    viewHolder.contentTv.setVisibility(View.GONE);
                    viewHolder.gotoFirstRLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                mLoadingDialog = new DialogLoading(
                                        ForumThreadDetailActivityX32.this, "加载中...");
                                mLoadingDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            new RefreshPostTask().execute();
                        }
                    });
                    viewHolder.loadLastRLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                mLoadingDialog = new DialogLoading(
                                        ForumThreadDetailActivityX32.this, "加载中...");
                                mLoadingDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            new LoadLastPageTask().execute();
                        }
                    });
                }

                viewHolder.authorTv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onUserNameOrAvatarPressed(post, post);
                    }
                });

                viewHolder.avatarIv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onUserNameOrAvatarPressed(post, post);
                    }
                });

                // Touching the content resets the input mode without consuming the touch, so text
                // selection and links still work.
                viewHolder.contentTv.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            resetSendStatus();
                        }
                        return false;
                    }
                });

                final ImageView finalImageView = viewHolder.supportIv;
                final TextView finalTextView = viewHolder.supportCountTv;
                
                // Thread-level support is stored with pid -1, separately from the per-floor state.
                if (ForumSupportTask.hasSupported(getApplicationContext(), mTid, -1)) {
                    finalImageView.setImageResource(R.drawable.btn_nice_pressed);
                } else {
                    finalImageView.setImageResource(R.drawable.forum_thread_support_button_selector);
                }

                // The count is set only when it is positive.
                if (mThreadSupportCount > 0) {
                    finalTextView.setText(Commons.convertCount(mThreadSupportCount));
                }

                viewHolder.supportIv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mAppDataHelper.isLogin(ForumThreadDetailActivityX32.this,false)) {

                            // After the first support, further taps do nothing. The count and icon
                            // change locally before the request is sent with the current formhash.
                            if (!ForumSupportTask.hasSupported(getApplicationContext(), mTid, -1)) {

                                mThreadSupportCount += 1;
                                finalTextView.setText(Commons.convertCount(mThreadSupportCount));

                                finalImageView.setImageResource(R.drawable.btn_nice_pressed);
                                Animation anim = AnimationUtils.loadAnimation(ForumThreadDetailActivityX32.this, R.anim.support_anim);
                                finalImageView.startAnimation(anim);
                                finalImageView.bringToFront();

                                ForumSupportTask task = new ForumSupportTask(
                                        getApplicationContext(), mFormhash, mTid, -1);
                                task.execute();
                            }
                        } else {
                            Commons.gotoLoginActivity(ForumThreadDetailActivityX32.this);
                        }

                    }
                });

            } else {
                ViewHolder viewHolder = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(ForumThreadDetailActivityX32.this).inflate(
                            R.layout.forum_post_detail_item, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.avatarIv = (ImageView) convertView
                            .findViewById(R.id.iv_post_detail_avatar);
                    viewHolder.authorTv = (TextView) convertView
                            .findViewById(R.id.tv_post_detail_author);
                    viewHolder.phoneIv = (ImageView) convertView.findViewById(R.id.iv_post_icon_iphone);
                    viewHolder.timeTv = (TextView) convertView
                            .findViewById(R.id.tv_post_detail_time);
                    viewHolder.floorTv = (TextView) convertView
                            .findViewById(R.id.tv_post_detail_floor);
                    viewHolder.sofaFlagTv = (TextView) convertView
                            .findViewById(R.id.tv_post_detail_sofa_label);
                    viewHolder.contentTv = (TextView) convertView
                            .findViewById(R.id.tv_post_detail_message);
                    viewHolder.optionIv = (ImageView) convertView
                            .findViewById(R.id.iv_option);
                    viewHolder.supportIv = (ImageView) convertView.findViewById(R.id.iv_support);
                    viewHolder.supportCountTv = (TextView) convertView
                            .findViewById(R.id.tv_support_count);
                    viewHolder.authorFlagTv = (TextView) convertView
                            .findViewById(R.id.tv_thread_author_label);
                    viewHolder.recommendFlagTv = (TextView) convertView
                            .findViewById(R.id.tv_thread_recommend_label);
                    viewHolder.replyPostTv = (TextView) convertView
                            .findViewById(R.id.tv_post_detail_original);
                    viewHolder.videoLLayout = (LinearLayout) convertView.findViewById(R.id.llayout_video);
                    viewHolder.commentWidget = (CommentWidget) convertView
                            .findViewById(R.id.widget_comment);
                    viewHolder.replyLayout = (RelativeLayout) convertView
                            .findViewById(R.id.rl_post_detail_original);
                    viewHolder.replyTimeTv = (TextView) convertView
                            .findViewById(R.id.tv_post_detail_original_time);
                    viewHolder.optionLayout = (LinearLayout) convertView.findViewById(R.id.llayout_option);
                    viewHolder.commentTv = (TextView) convertView.findViewById(R.id.tv_comment);
                    viewHolder.replyTv = (TextView) convertView.findViewById(R.id.tv_reply);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                final ForumPostDetailX32 post = mList.get(realPosition);
                // The first row is the reference for the thread author, both for anonymity and for
                // the author label.
                final ForumPostDetailX32 authorPost = mList.get(0);
                // On anonymous threads every floor by the thread author shows the default avatar
                // and the anonymous name.
                if (post.authorid == authorPost.authorid && mAnonymous) {
                    viewHolder.avatarIv.setImageResource(R.drawable.noavatar_middle);
                    viewHolder.authorTv.setText(getString(R.string.forum_anonymous));
                } else {
                    if (post.avatar_src == null || post.avatar_src.isEmpty()){
                        post.avatar_src = ForumUrlHelperX32.makeAvatarUrl(ForumThreadDetailActivityX32.this, post.authorid);
                    }
                    if (Commons.verifyURL(post.avatar_src)) {
                        ImageListener listener = ImageLoader.getImageListener(viewHolder.avatarIv,
                                R.drawable.noavatar_middle, R.drawable.noavatar_middle);
                        mImageLoader.get(post.avatar_src, listener);
                    } else {
                        viewHolder.avatarIv.setImageResource(R.drawable.noavatar_middle);
                    }
                    if (8 == post.status) {
                        viewHolder.phoneIv.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.phoneIv.setVisibility(View.GONE);
                    }
                    viewHolder.authorTv.setText(post.author);
                }

                // Floors with a positive number get a floor label: positions 2, 3 and 4 use three
                // special labels, and other positions show their floor number, so position 7 shows
                // floor 7. A number of 0 or less shows the recommend label instead.
                if (post.number > 0) {
                    viewHolder.recommendFlagTv.setVisibility(View.GONE);
                    if (post.position == 2) {
                        viewHolder.sofaFlagTv.setText("沙发");
                        viewHolder.sofaFlagTv.setVisibility(View.VISIBLE);
                        viewHolder.floorTv.setVisibility(View.GONE);
                    } else if (post.position == 3) {
                        viewHolder.sofaFlagTv.setText("板凳");
                        viewHolder.sofaFlagTv.setVisibility(View.VISIBLE);
                        viewHolder.floorTv.setVisibility(View.GONE);
                    } else if (post.position == 4) {
                        viewHolder.sofaFlagTv.setText("地板");
                        viewHolder.sofaFlagTv.setVisibility(View.VISIBLE);
                        viewHolder.floorTv.setVisibility(View.GONE);
                    } else {
                        viewHolder.floorTv.setText("第" + post.position + "楼");
                        viewHolder.floorTv.setVisibility(View.VISIBLE);
                        viewHolder.sofaFlagTv.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.recommendFlagTv.setVisibility(View.VISIBLE);
                    viewHolder.floorTv.setVisibility(View.GONE);
                    viewHolder.sofaFlagTv.setVisibility(View.GONE);
                }

                int contentWith = ScreenUtil.screenWidth
                        - getResources().getDimensionPixelSize(
                                R.dimen.forum_post_content_margin_left)
                        - getResources().getDimensionPixelSize(
                                R.dimen.forum_post_content_margin_right);
                setVideoViews(viewHolder.videoLLayout, post.videoUrlList, contentWith);

                String message = HtmlHelper.preDealHtmlCode(ForumThreadDetailActivityX32.this,
                        post.message);
                // msgs[0] is the quoted post, msgs[1] the reply itself
                String[] msgs = HtmlHelper.spiltHtmlCode(message);

                // The quote block shows only when the split gives two parts with a non-empty first
                // part. spiltReplyText may then separate the quote's time line from its text.
                if (msgs != null && msgs.length == 2 && msgs[0] != null && msgs[0].length() > 0) {

                    viewHolder.replyLayout.setVisibility(View.VISIBLE);
                    String[] subTxs = HtmlHelper.spiltReplyText(msgs[0]);
                    if (subTxs != null && subTxs.length > 1) {
                        HtmlHelper.setContent(ForumThreadDetailActivityX32.this,
                                viewHolder.replyTimeTv, subTxs[0], contentWith, true,
                                R.color.forum_main_text_gray_2);
                        HtmlHelper.setContent(ForumThreadDetailActivityX32.this,
                                viewHolder.replyPostTv, subTxs[1], contentWith, true,
                                R.color.forum_main_text_gray_1);
                    } else {
                        HtmlHelper.setContent(ForumThreadDetailActivityX32.this,
                                viewHolder.replyPostTv, msgs[0], contentWith, true,
                                R.color.forum_main_text_gray_1);
                    }
                    HtmlHelper.setContent(ForumThreadDetailActivityX32.this,
                            viewHolder.contentTv, msgs[1], contentWith, false,
                            R.color.forum_main_text_gray_1);
                } else {
                    viewHolder.replyLayout.setVisibility(View.GONE);
                    HtmlHelper.setContent(ForumThreadDetailActivityX32.this,
                            viewHolder.contentTv, message, contentWith, false,
                            R.color.forum_main_text_gray_1);
                }

                // The comment widget gets the floor's comment list and total count. Its user tap
                // opens the commenter's page or login.
                viewHolder.commentWidget.setData(post.commentList, post.commentCount);
                viewHolder.commentWidget
                        .setOnUserClickListener(new CommentWidget.OnUserClickListener() {

                            @Override
                            public void onClick(Comment comment) {
                                if (mAppDataHelper.isLogin(getApplicationContext(),false)) {
                                    ForumUrlHelperX32.goToUserCenter(ForumThreadDetailActivityX32.this,
                                            comment.authorId, comment.author, comment.avatar);
                                } else {
                                    Commons.gotoLoginActivity(ForumThreadDetailActivityX32.this);
                                }
                            }
                        });
                // Opens the full comment list. The post object is handed over through
                // ForumMoreCommentActivityX32.setData, and the ids and formhash go through the
                // intent.
                viewHolder.commentWidget.setOnMoreClickListener(new OnMoreClickListener() {

                    @Override
                    public void onClick() {
                        Intent intent = new Intent(ForumThreadDetailActivityX32.this,
                                ForumMoreCommentActivityX32.class);
                        intent.putExtra("tid", mTid);
                        intent.putExtra("pid", post.pid);
                        intent.putExtra("form_hash", mFormhash);
                        intent.putExtra(ForumThreadDetailActivityX32.KEY_FOR_ANOYMOUS,
                                mAnonymous);
                        ForumMoreCommentActivityX32.setData(post);
                        startActivity(intent);
                    }
                });

                post.dateline = post.dateline.replace("&nbsp;", "");
                viewHolder.timeTv.setText(android.text.Html.fromHtml(post.dateline));

                // The option panel is always closed when a row is bound, including a recycled row
                // that had it open.
                viewHolder.optionLayout.setVisibility(View.GONE);

                final LinearLayout finalOptionLayout = viewHolder.optionLayout;
                viewHolder.optionIv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onOptionPressed(post, finalOptionLayout);
                    }
                });

                viewHolder.commentTv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onCommentPressed(post);
                    }
                });

                viewHolder.replyTv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onReplyPressed(post);
                    }
                });

                final ImageView finalImageView = viewHolder.supportIv;
                final TextView finalTextView = viewHolder.supportCountTv;
                // Per-floor support state is keyed by tid and pid and decides the icon on every
                // bind.
                if (ForumSupportTask.hasSupported(getApplicationContext(), mTid, post.pid)) {
                    finalImageView.setImageResource(R.drawable.btn_nice2_pressed);
                } else {
                    finalImageView.setImageResource(R.drawable.forum_post_support_button_selector);
                }

                // Zero or less clears the text, so a recycled row does not keep another floor's
                // count.
                if (post.supportCount > 0) {
                    finalTextView.setText(Commons.convertCount(post.supportCount));
                } else {
                    finalTextView.setText(null);
                }

                viewHolder.supportIv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mAppDataHelper.isLogin(ForumThreadDetailActivityX32.this,false)) {

                            if (!ForumSupportTask.hasSupported(getApplicationContext(), mTid,
                                    post.pid)) {

                                post.supportCount += 1;
                                finalTextView.setText(Commons.convertCount(post.supportCount));

                                finalImageView.setImageResource(R.drawable.btn_nice2_pressed);
                                Animation anim = AnimationUtils.loadAnimation(ForumThreadDetailActivityX32.this, R.anim.support_anim);
                                finalImageView.startAnimation(anim);
                                finalImageView.bringToFront();

                                ForumSupportTask task = new ForumSupportTask(
                                        getApplicationContext(), mFormhash, mTid, post.pid);
                                task.execute();
                            }
                        } else {
                            Commons.gotoLoginActivity(ForumThreadDetailActivityX32.this);
                        }

                    }
                });

                // Floors whose author matches the first floor's author show the thread-author
                // label.
                if (post.authorid == authorPost.authorid) {
                    viewHolder.authorFlagTv.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.authorFlagTv.setVisibility(View.GONE);
                }

                viewHolder.authorTv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onUserNameOrAvatarPressed(post, authorPost);
                    }
                });

                viewHolder.avatarIv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onUserNameOrAvatarPressed(post, authorPost);
                    }
                });

                viewHolder.contentTv.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            resetSendStatus();
                        }
                        return false;
                    }
                });

            }
            return convertView;
        }

    }

    /**
     * Sorts the posts in inverted order when the thread is inverted, keeping the first floor
     * at the top, then adds them to the end of mPostList or right after its first floor.
     *
     * @param postDetails
     * @param addToEnd
     */
    private void sortAndAddToPostList(ArrayList<ForumPostDetailX32> postDetails, boolean addToEnd) {
        // The inverted branch reads the last element, so it needs a non-empty list. If sorting
        // leaves the position-1 post last, it moves to the front, so [A, B, floor1] becomes
        // [floor1, A, B].
        if (mInverted) {
            Collections.sort(postDetails, new PostInvertedComparator());
            ForumPostDetailX32 temp = postDetails.get(postDetails.size() - 1);
            if (temp.position == 1) {
                postDetails.add(0, temp);
                postDetails.remove(postDetails.size() - 1);
            }
        }
        if (addToEnd) {
            mPostList.addAll(postDetails);
        } else {
            // Index 1 places the page right after the first floor, so mPostList must already hold
            // that floor.
            mPostList.addAll(1, postDetails);
        }
    }

};
