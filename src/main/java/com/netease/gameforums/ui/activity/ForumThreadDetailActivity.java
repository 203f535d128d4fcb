/*
 * Shows one forum thread as a pull-to-refresh list: the first row is the opening post and the
 * other rows are replies. From this screen the user can reply, collect and share the thread, show
 * only the thread author's posts, and jump between pages. Background tasks each fetch one page of
 * posts as JSON, sort it and merge it into mPostList, and their onPostExecute copies mPostList
 * into the adapter. The loaded pages run from mCurrentPageStart to mCurrentPageEnd, checked
 * against mMaxPage from the page-1 response, and mShowPage feeds the jump button label. Sending a
 * reply runs SendImageAndPostTask, which uploads the selected images, and then PostReplyTask,
 * which fetches a formhash and submits. The unsent reply is saved as a JSON draft in onPause and
 * restored in initData when thread, game and account match.
 */
package com.netease.gameforums.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.model.ForumPostDetail;
import com.netease.gameforums.model.ForumResult;
import com.netease.gameforums.ui.widget.DialogForJump;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.DialogMenu;
import com.netease.gameforums.ui.widget.InterceptTouchLinearLayout;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.ui.widget.ScrollViewNoIntercept;
import com.netease.gameforums.ui.widget.SelectImageAdapter;
import com.netease.gameforums.ui.widget.ToolboxForForum;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumRegisterUtils;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.HtmlHelper;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ShareUtils;
import com.netease.gameforums.util.StringUtils;
import com.netease.gameforums.util.SupportCopyAndLinkMovement;
import com.netease.gameforums.util.ThreadDetailImageGetter;
import com.netease.gameforums.util.ThreadTagHandler;
import com.netease.gameforums.util.ToastUtils;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子详情界面
 */
public class ForumThreadDetailActivity extends BaseActivity implements
        View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Log tag for every LogHelper call in the activity and its inner tasks.
     */
    private static String TAG = ForumThreadDetailActivity.class.getSimpleName();
    /**
     * Replaced on each completion of PostReplyTask and CollectThreadTask. It is handed to
     * ForumRegisterUtils only on the visitor path. When its callback reports a visitor it re-runs
     * the task, and it always restores the soft input mode.
     */
    private ForumRegisterUtils.OnCheckListener mOnCheckListener;

    /**
     * Intent extra keys read in initData. Missing extras leave fid and tid at 0 and the anonymous
     * flag false.
     */
    public static final String KEY_FOR_FID = "fid";
    public static final String KEY_FOR_TID = "tid";
    public static final String KEY_FOR_ANOYMOUS = "anoymous";

    /**
     * Result block of the latest RefreshPostTask response. On a failed first load its code picks
     * the not-exist state (490) or the retry layout, and the JSON catch path checks it.
     */
    private ForumResult mResult;
    /**
     * Scratch list shared by LoadMorePostTask, LoadLastPageTask and JumpPageTask, cleared before
     * each fill. After LoadLastPageTask its size is used to keep the scroll position.
     */
    private ArrayList<ForumPostDetail> mMoreList;
    /**
     * Posts currently loaded, in display order. The adapter keeps its own copy and renders element
     * 0 with the header layout. JumpPageTask cuts it down to element 0 before appending the jumped
     * page.
     */
    private List<ForumPostDetail> mPostList;
    private TextView mBackTv;
    private EditText mContentEditText;
    private ToolboxForForum mToolboxWidget;
    private Button mSendButton;
    private Button mJumpButton;
    private PullToRefreshListView mListView;
    /**
     * Replaced with a new DialogLoading by several actions. The tasks dismiss or cancel whichever
     * instance is current when they finish.
     */
    private Dialog mLoadingDialog;
    private DialogForJump mDialogForJump;
    private TextView mAuthorOnlyTextView;
    private ForumPostListViewAdapter mAdapter;
    /**
     * Persistent key-value store used here for the reply draft, the tips flag, the upload token
     * URL and login checks.
     */
    private AppDataHelper mAppDataHelper;
    private RelativeLayout mTopTipsRelativeLayout;
    private LoadingWidget mLoadingView;
    private ImageView mNoticeImageView;
    private ScrollViewNoIntercept mBottomView;

    /**
     * Author id from the page-1 thread block. It is sent as the author filter by every fetch task
     * while mAuthorOnly is true.
     */
    private String mAuthorId;
    /**
     * Game name and account (see mAccount) identify whose draft is stored. mAccount falls back to
     * "visitor" when no account is set.
     */
    private String mGameName;
    private String mAccount;
    /**
     * Page count from the page-1 "maxpage" field. It stays 0 until the first successful refresh,
     * so the jump label reads "0/0页" before then.
     */
    private int mMaxPage;
    /**
     * Page number shown on the jump button and preset in the jump dialog. Computed from the scroll
     * position by setCurrentPageNum.
     */
    private int mShowPage;
    /**
     * mCurrentPageStart and mCurrentPageEnd are the inclusive range of loaded pages. For example,
     * jumping to page 5 and then loading more twice gives start 5 and end 7.
     */
    private int mCurrentPageStart;
    private int mCurrentPageEnd;
    /**
     * Thread id from the intent, 0 if absent. It is used in every request and as the key of the
     * saved draft.
     */
    private int mTid;
    /**
     * Post id of the reply target, -1 until a reply row's option icon is tapped. It is sent as
     * reppost only when the hint marks a floor reply.
     */
    private int mPid = -1;
    /**
     * Reply count read from the page-1 thread block.
     */
    private int mReplies;
    private int mFid;

    /**
     * Flips only at the end of each slideMenu animation, so it describes the menu after the last
     * animation finished.
     */
    private boolean mMenuShown = false;
    /**
     * onTipsLayoutPressed ignores taps within 1500 ms of this time in milliseconds.
     */
    private long mTipsTime = 0;
    /**
     * View that the list, item and content touch handlers pass to slideMenu when mMenuShown is
     * true.
     */
    private RelativeLayout mMenuLayout;
    // 是否是第一次加载数据
    private boolean mIsFirst;
    /**
     * From the page-1 "allowgetattach" flag. When false, the header row shows the attachment tips
     * text.
     */
    private boolean mAllowGetAttach;
    /**
     * Set from "is_favorite" equal to "1" on each refresh, and to true after a successful collect.
     * While true, the collect button only shows a toast.
     */
    private boolean mIsCollected = false;
    /**
     * Toggled by the author-only button. Each fetch task reads it in the background to decide
     * whether to send mAuthorId as a filter.
     */
    private boolean mAuthorOnly = false;
    /**
     * From the intent. When true, the header author and every reply by the header post's author
     * show the anonymous name and default avatar, and tapping them only shows a hint.
     */
    private boolean mAnonyMous;
    /**
     * Public URLs of images uploaded for the pending reply. SendImageAndPostTask fills it and
     * PostReplyTask appends it to the message; it is cleared after every attempt, so a retry
     * uploads again.
     */
    private List<String> mImageUrlList;

    /**
     * Footer row added once in initView. Only its visibility, spinner and text change after that.
     */
    private View mFootView;

    /**
     * True while the footer shows the "no more posts" state set by showFooter. The scroll listener
     * switches the footer to loading and may trigger load-more only while this is false.
     */
    private boolean mFooterAdded;
    /**
     * Display mode for the header row. RefreshPostTask sets MODE_NORMAL and JumpPageTask sets
     * MODE_JUMP. In jump mode the header hides the opening post text and shows buttons for the
     * first page and the previous page.
     */
    private static int MODE_NORMAL = 1;
    private static int MODE_JUMP = 2;
    private int mMode = MODE_NORMAL;
    /**
     * True when a saved draft matched this thread. onPause then saves even an emptied editor,
     * which replaces the stored draft with empty content.
     */
    private boolean mDraft = false;
    /**
     * True while the reply targets the thread itself. A reply row's option icon sets it false,
     * which stops onPause from saving a draft, and postReplyToThread sets it back to true.
     */
    private boolean mReplyHead = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_thread_detail_layout);
        setStatusBar(findViewById(R.id.common_titlebar));

        // Bottom padding and the resize workaround are applied before any view setup. The keyboard
        // starts hidden and the window resizes when it opens.
        Commons.setBottomPadding(this);
        Commons.fixAndroidBug5497(this,true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The order matters: initView finds the views that initData fills (adapter, restored
        // draft) and initListener attaches to, and getPostData starts the first load last. The
        // TextWatcher attached in initListener does not see the draft text set in initData;
        // onResume sets the send button state instead.
        initView();
        initData();
        initListener();
        getPostData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes through to the superclass; no request codes are handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onResume() {
        // SelectImageAdapter.mSelectedImageList is a static list, so selections made while this
        // screen was paused are shown here and the send button is recomputed from them.
        super.onResume();
        mToolboxWidget.setSelectedImages();
        adjustAfterDataChange();
    }

    @Override
    protected void onPause() {
        LogHelper.i(TAG, "onPause");
        super.onPause();
        // The condition reduces to mReplyHead and (editor not empty or mDraft), so floor replies
        // are never saved. There is one draft slot, "forum_reply_draft", so saving here replaces a
        // draft saved for any other thread.
        if (mReplyHead && (mContentEditText.length() > 0 && !mDraft || mDraft)) {
            try {
                JSONObject object = new JSONObject();
                object.put("tid", mTid);
                object.put("content", mContentEditText.getText());
                // The caret position is saved so that initData can restore it with setSelection.
                object.put("contentFocus", mContentEditText.getSelectionEnd());
                object.put("gameName", mGameName);
                object.put("account", mAccount);
                mAppDataHelper.putString("forum_reply_draft", object.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 初始化View
     */
    private void initView() {
        mContentEditText = (EditText) findViewById(R.id.content_edittext);
        mContentEditText.setHint(getResources().getString(R.string.content_tips));
        mSendButton = (Button) findViewById(R.id.send_button);
        // The send and jump buttons share one spot. adjustAfterDataChange swaps them whenever text
        // or selected images appear or go away.
        mSendButton.setVisibility(View.GONE);
        mJumpButton = (Button) findViewById(R.id.jump_button);
        mJumpButton.setVisibility(View.VISIBLE);
        mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box_layout);
        mBackTv = (TextView) findViewById(R.id.tv_back);
        mBackTv.setText("返回");
        mBackTv.setVisibility(View.VISIBLE);
        ViewGroup backLayout = ((ViewGroup) findViewById(R.id.titlebar_back_btn));
        ViewGroup.LayoutParams params = backLayout.getLayoutParams();
        // Changes the width to the specified *pixels*
        params.width = ScreenUtil.dip2px(80);
        // The back area is set to 80dp, which dip2px converts to pixels for the layout params.
        backLayout.setLayoutParams(params);
        ((ImageView) findViewById(R.id.titlebar_right_button1)).setImageResource(R.drawable.icon_share);
        ((ImageView) findViewById(R.id.titlebar_right_button2)).setImageResource(R.drawable.icon_fav);
        findViewById(R.id.titlebar_right_layout1).setVisibility(View.VISIBLE);
        findViewById(R.id.titlebar_right_layout2).setVisibility(View.VISIBLE);
        findViewById(R.id.titlebar_right_layout4).setVisibility(View.VISIBLE);
        mAuthorOnlyTextView = ((TextView) findViewById(R.id.titlebar_right_button4));
        mAuthorOnlyTextView.setText("楼主");
        mAuthorOnlyTextView.setTextColor(getResources().getColor(R.color.white));
        mAuthorOnlyTextView.setBackgroundResource(R.drawable.shape_author_button_normal);
        mNoticeImageView = (ImageView) findViewById(R.id.more_notice_imageview);
        mLoadingView = (LoadingWidget) findViewById(R.id.post_loading_view);
        mListView = (PullToRefreshListView) findViewById(R.id.lv_post_content_list);
        findViewById(R.id.titlebar_title_layout).setBackgroundColor(getResources().getColor(R.color.forum_main_title_red));
        mBottomView = (ScrollViewNoIntercept) findViewById(R.id.slv_bottom_view);
        mTopTipsRelativeLayout = (RelativeLayout) findViewById(R.id.rlayout_top_tips);
        // Initial dialog only. onAuthorOnlyPressed, postReplyToThread and the header buttons each
        // create a new one with their own text.
        mLoadingDialog = new DialogLoading(this, "加载中...");

        // The footer is inflated with the list as parent but not attached, so it gets list layout
        // params. addFooterView then adds it once.
        mFootView = LayoutInflater.from(this).inflate(R.layout.forum_thread_detail_footer, mListView.getRefreshableView(), false);
        mListView.getRefreshableView().addFooterView(mFootView);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras give tid 0 and fid 0, which are then used as they are in every
            // request URL.
            mTid = intent.getIntExtra(KEY_FOR_TID, 0);
            mFid = intent.getIntExtra(KEY_FOR_FID, 0);
            mAnonyMous = intent.getBooleanExtra(KEY_FOR_ANOYMOUS, false);
        }
        // Page state starts at page 1 of 0 until RefreshPostTask reads "maxpage".
        mPostList = new ArrayList<ForumPostDetail>();
        mCurrentPageStart = 1;
        mCurrentPageEnd = 1;
        mShowPage = 1;
        mMaxPage = 0;
        mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
        mImageUrlList = new ArrayList<String>();
        mResult = new ForumResult();


        mMoreList = new ArrayList<ForumPostDetail>();
        mAdapter = new ForumPostListViewAdapter();
        // The adapter is set before any data arrives and starts with an empty list.
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setDivider(
                new ColorDrawable(getResources().getColor(
                        R.color.news_item_divider_color)));

        // A divider drawable is set but its height is 0, so rows touch with no visible line.
        // Footer dividers are off too.
        mListView.getRefreshableView().setDividerHeight(0);
        mListView.getRefreshableView().setFooterDividersEnabled(false);
        // Only pull-from-start is enabled. Further pages load from the scroll listener and the
        // footer tap, although labels are still set for both ends below.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));

        //read draft in forum_reply_draft
        mGameName = AppDataHelper.getInstance(this).getString("game_current_game_name", null);
        mAccount = AppDataHelper.getInstance(this).getAccount(this);
        // A missing or empty account counts as "visitor" for draft matching.
        if (mAccount == null || mAccount.isEmpty()) {
            mAccount = "visitor";
        }
        String data = mAppDataHelper.getString("forum_reply_draft", null);
        LogHelper.i(TAG, "Draft" + data);
        LogHelper.i(TAG, "DraftmAccount=" + mAccount);
        // The draft is restored only when tid and game name match and the accounts match or either
        // side is "visitor". For example, a draft saved as visitor is restored after logging in.
        // Missing keys or bad JSON throw and are logged, leaving the editor empty.
        if (data != null && !data.isEmpty()) {
            try {
                JSONObject object = new JSONObject(data);
                int draftTid = object.getInt("tid");
                String draftContent = object.getString("content");
                int focusIndex = object.getInt("contentFocus");
                String draftGameName = object.getString("gameName");
                String draftAccount = object.getString("account");
                if (draftTid == mTid && draftGameName.equals(mGameName) && (draftAccount.equals(mAccount) || draftAccount.equals("visitor") || mAccount.equals("visitor"))) {
                    mDraft = true;
                    mContentEditText.setText(draftContent);
                    // A saved caret index beyond the restored text throws. The catch below logs
                    // it, and the text stays set.
                    mContentEditText.setSelection(focusIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * 初始化监听器
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {
        // All these views send their clicks to onClick, which switches on the view id.
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.titlebar_main_Layout).setOnClickListener(this);
        findViewById(R.id.titlebar_right_layout1).setOnClickListener(this);
        findViewById(R.id.titlebar_right_layout2).setOnClickListener(this);
        findViewById(R.id.titlebar_right_layout4).setOnClickListener(this);
        findViewById(R.id.more_imageview).setOnClickListener(this);
        findViewById(R.id.voice_imageview).setOnClickListener(this);
        mSendButton.setOnClickListener(this);
        mJumpButton.setOnClickListener(this);
        mContentEditText.setOnClickListener(this);
        mListView.setOnRefreshListener(this);
        mTopTipsRelativeLayout.setOnClickListener(this);

        // Voice input and emotions are inserted at the selection start without replacing any
        // selected text.
        mToolboxWidget.setOnVoiceInputListener(new ToolboxForForum.OnVoiceInputListener() {
            @Override
            public void onVoiceInput(String input) {
                int index = mContentEditText.getSelectionStart();
                Editable editable = mContentEditText.getText();
                editable.insert(index, input);
            }
        });
        mToolboxWidget.setOnEmotionSelectedListener(new ToolboxForForum.OnEmotionSelectedListener() {
            @Override
            public void onEmotionSelected(String emotion) {
                int index = mContentEditText.getSelectionStart();
                Editable editable = mContentEditText.getText();
                editable.insert(index, emotion);
            }

            @Override
            public void onEmotionDelete() {
                ForumHelper.deleteEmotionInEditText(mContentEditText);
            }
        });
        mToolboxWidget.setOnFastInputListener(new ToolboxForForum.OnFastInputListener() {
            @Override
            public void onFastInput(String quickword) {
                // A quick word replaces the whole editor content, and the caret moves to its end.
                mContentEditText.setText(quickword);
                mContentEditText.setSelection(quickword.length());
            }
        });
        mToolboxWidget.setOnImageDeleteListener(new ToolboxForForum.OnImageDeleteListener() {
            @Override
            public void onImageDelete(String path) {
                // When an image is removed, the notice icon and the send button are recomputed.
                adjustAfterDataChange();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Resetting the hint also ends a floor reply, because PostReplyTask decides
                // reply-to-floor from the hint text. mReplyHead stays false until the next send.
                hideMoreLayoutAndInputMethod();
                mContentEditText.setHint(getResources().getString(R.string.content_tips));
                if (mMenuShown)
                    slideMenu(mMenuLayout);
            }
        });
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs on touch down only and returns false, so the list still scrolls and handles
                // clicks.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideMoreLayoutAndInputMethod();
                    mContentEditText.setHint(getResources().getString(R.string.content_tips));
                    if (mMenuShown)
                        slideMenu(mMenuLayout);
                }
                return false;
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Every scroll state change closes the toolbox and keyboard and resets the hint,
                // ending any floor reply target.
                hideMoreLayoutAndInputMethod();
                mContentEditText.setHint(getResources().getString(R.string.content_tips));
                // On idle with the footer not in its no-more state, the footer switches to
                // loading. Load-more starts only when the last visible position minus 2 lies
                // between count-3 and count. With 20 rows, positions 19 to 22 qualify.
                if (!mFooterAdded && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mFootView.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(ForumThreadDetailActivity.this, R.anim.loading_animation);
                    mFootView.findViewById(R.id.iv_loading).startAnimation(animation);
                    mFootView.findViewById(R.id.iv_loading).setVisibility(View.VISIBLE);
                    ((TextView) mFootView.findViewById(R.id.foot_text)).setText(getResources().getText(R.string.forum_load_next_page));
                    if (view.getLastVisiblePosition() - 2 >= mAdapter.getCount() - 3
                            && view.getLastVisiblePosition() - 2 <= mAdapter.getCount()) {
                        new LoadMorePostTask().execute();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                LogHelper.i(TAG, "firstVisibleItem-->" + firstVisibleItem);
                // end is one past the last visible position. end-3 is passed as the post position
                // whose page is shown on the jump button.
                int end = firstVisibleItem + visibleItemCount;
                setCurrentPageNum(end - 3);
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // On devices that support copy, positions 1 and below are consumed with no menu.
                // getView makes the header subject and content selectable on those devices
                // instead.
                if (Commons.IsDeviceSupportCopy() && position <= 1)
                    return true;
                TextView messageTv = (TextView) view.findViewById(R.id.tv_post_detail_message);
                // Rows without a message view are consumed so that no menu appears.
                if (messageTv == null)
                    return true;
                String message = messageTv.getText().toString();
                // Html.fromHtml puts U+FFFC where an image was. It is replaced with 【图片】 so the
                // copied text marks the images.
                String obj = "\uFFFC";
                final String messageNoObj = message.replace(obj, "【图片】");
                final DialogMenu dialog = new DialogMenu(ForumThreadDetailActivity.this);
                dialog.setData("操作", "复制", new DialogMenu.OnItemClickListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void OnItemClick(int position) {
                        // The menu has one item, copy, at index 0. Any choice closes the dialog.
                        if (position == 0) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("copy", messageNoObj);
                            clipboard.setPrimaryClip(clip);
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit recomputes whether the send or the jump button shows.
                adjustAfterDataChange();
            }
        });
    }

    /**
     * 实现OnClick接口的回调
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            // Tapping the editor hides the toolbox panel and leaves the keyboard to the system.
            case R.id.content_edittext:
                mToolboxWidget.setVisibility(View.GONE);
                break;
            case R.id.send_button:
                postReplyToThread();
                break;
            case R.id.jump_button:
                onJumpPressed();
                break;
            case R.id.more_imageview:
                onMoreButtonPress();
                break;
            case R.id.voice_imageview:
                mToolboxWidget.startRecognize();
                break;
            // Tapping the title bar scrolls back to the first row.
            case R.id.titlebar_main_Layout:
                slideToTop();
                break;
            case R.id.titlebar_right_layout4:
                onAuthorOnlyPressed();
                break;
            case R.id.titlebar_right_layout2:
                onCollectPressed();
                break;
            case R.id.titlebar_right_layout1:
                onSharePressed();
                break;
            case R.id.rlayout_top_tips:
                onTipsLayoutPressed();
                break;
            default:
                break;
        }
    }

    /**
     * 只看楼主
     */
    private void onAuthorOnlyPressed() {
        // Ignored until the first page has loaded, because mAuthorId comes from that response.
        if (mPostList.size() == 0) {
            ToastUtils.showShort(this, getString(R.string.just_wait));
            return;
        }
        // The flag flips before the refresh starts, so RefreshPostTask fetches page 1 with the new
        // filter. The dialog text names the new state, and onPostExecute restyles the button.
        mAuthorOnly = !mAuthorOnly;
        if (mAuthorOnly)
            mLoadingDialog = new DialogLoading(this, getString(R.string.show_author_only));
        else
            mLoadingDialog = new DialogLoading(this, getString(R.string.cancel_author_only));

        // If showing the dialog throws, the error is logged and the refresh still runs.
        try {
            mLoadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        new RefreshPostTask().execute();
    }

    /**
     * 收藏帖子
     */
    private void onCollectPressed() {
        // Already collected only shows a toast. Not logged in goes to login. Otherwise
        // CollectThreadTask sends the request.
        if (mIsCollected) {
            ToastUtils.showShort(this, "您已收藏此主题");
        } else {
            if (mAppDataHelper.isLogin(this, false)) {
                new CollectThreadTask().execute();
            } else {
                Commons.gotoLoginActivity(this);
            }
        }
    }

    /**
     * 分享帖子
     */
    private void onSharePressed() {
        // Uses element 0, the header post: its subject, its message as plain text, its avatar as
        // the image, and a share URL built from fid and tid. Nothing happens before the first
        // load.
        if (mPostList.size() > 0) {
            ForumPostDetail item = mPostList.get(0);
            String title = item.subject;
            String text = Html.fromHtml(item.message).toString();
            String imageUrl = item.avatar_src;
            String url = ForumUrlHelper.shareThreadUrl(this, mFid, mTid);
            ShareUtils.share(this, title, text, imageUrl, url);
        }
    }

    /**
     * 跳转页面
     */
    private void onJumpPressed() {
        // A new dialog is built on each press, preset with the shown page and the page count.
        mDialogForJump = new DialogForJump(this);
        mDialogForJump.setData(mShowPage, mMaxPage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPostList.size() == 0) {
                    ToastUtils.showShort(ForumThreadDetailActivity.this, "请加载完成后再进行此操作");
                    return;
                }
                // -1 stands for an empty entry. Valid pages are 1 to mMaxPage, so with mMaxPage 8
                // an entry of 9 gets the "page does not exist" toast. Page 1 is handled in
                // JumpPageTask's constructor by a full refresh.
                int pageToJump = mDialogForJump.getPageNumber();
                if (pageToJump > 0 && pageToJump <= mMaxPage) {
                    mDialogForJump.showLoadingImage();
                    new JumpPageTask(pageToJump).execute();
                } else if (pageToJump == -1) {
                    ToastUtils.showShort(ForumThreadDetailActivity.this, "请输入页数");
                } else {
                    ToastUtils.showShort(ForumThreadDetailActivity.this, "该页不存在，请重新输入");
                }
            }
        });
        // Dismissing the dialog restores hidden-keyboard and resize mode. ADJUST_NOTHING below
        // keeps the window from resizing while the dialog is open.
        mDialogForJump.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            mDialogForJump.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 提示的点击操作
     */
    private void onTipsLayoutPressed() {
        // Hides the tips and stores "forum_tips_shown" as true only when more than 1500 ms have
        // passed since mTipsTime.
        if (System.currentTimeMillis() - mTipsTime > 1500) {
            mTopTipsRelativeLayout.setVisibility(View.GONE);
            mAppDataHelper.putBoolean("forum_tips_shown", true);
        }
    }

    /**
     * 滑动到顶部操作
     */
    private void slideToTop() {
        // A smooth scroll runs first. One second later the selection is forced to row 0, so the
        // list ends at the top even if the smooth scroll stopped short.
        mListView.smoothScrollToPosition(0);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setSelectionPosition(0);
            }
        }, 1000);
    }

    /**
     * 调用动画滑动
     */
    public void slideMenu(final View view) {
        //获取view的高度
        int slideDistance = view.getHeight();
        // The direction is chosen from mMenuShown at the start. A hidden menu slides down from
        // minus its height to 0; a shown one slides up to minus its height.
        Animation animation;
        if (!mMenuShown) {
            //slide from top to the bottom
            animation = new TranslateAnimation(0, 0, -slideDistance, 0);
        } else {
            animation = new TranslateAnimation(0, 0, 0, -slideDistance);
        }
        // fillAfter keeps the view at its end position once the 250 ms animation is over.
        animation.setFillAfter(true);
        //slide duration
        animation.setDuration(250);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // When opening, the view becomes visible and moves to the front as the animation
                // starts.
                if (!mMenuShown) {
                    view.setVisibility(View.VISIBLE);
                    view.bringToFront();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When closing, the view is hidden at the end and the list and bottom bar are
                // brought back in front. The flag then flips, so a second call during the 250 ms
                // sees the old state and animates the same way again.
                if (mMenuShown) {
                    view.setVisibility(View.GONE);
                    mListView.bringToFront();
                    mBottomView.bringToFront();
                }
                mMenuShown = !mMenuShown;
            }
        });
        view.startAnimation(animation);
    }

    /**
     * more按钮的显示工具栏
     */
    private void onMoreButtonPress() {
        // Three cases: a hidden toolbox is shown with its menu; a shown toolbox already on the
        // menu is hidden; a shown toolbox on another panel switches to the menu. The keyboard is
        // hidden in every case.
        if (mToolboxWidget.isShown()) {
            if (mToolboxWidget.isMenuLauoutShown()) {
                mToolboxWidget.setVisibility(View.GONE);
            } else {
                mToolboxWidget.showMenuLayout();
            }
        } else {
            mToolboxWidget.setVisibility(View.VISIBLE);
            mToolboxWidget.showMenuLayout();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * more按钮的隐藏工具栏
     */
    private void hideMoreLayoutAndInputMethod() {
        // Hides the toolbox if it is visible and always asks the input method to hide the keyboard
        // for the focused window.
        if (mToolboxWidget.getVisibility() == View.VISIBLE) {
            mToolboxWidget.setVisibility(View.GONE);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 回复楼主或楼层
     */
    private void postReplyToThread() {
        // Login is required. An empty editor with no selected images is rejected with a toast, and
        // nothing is sent.
        if (!mAppDataHelper.isLogin(this, false)) {
            Commons.gotoLoginActivity(this);
        } else {
            String content = mContentEditText.getText().toString();
            if (content.length() == 0
                    && SelectImageAdapter.mSelectedImageList.size() == 0) {
                ToastUtils.showShort(this, "回复内容不能为空");
            } else {
                mLoadingDialog = new DialogLoading(this, "正在上传...");
                try {
                    mLoadingDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The stored draft is cleared before sending, and mReplyHead returns to true.
                // Whether this is a floor reply is still decided later from the hint.
                mAppDataHelper.putString("forum_reply_draft", "");
                mReplyHead = true;
                // Starts the upload step. SendImageAndPostTask's onPostExecute then starts
                // PostReplyTask with the editor text and hint.
                new SendImageAndPostTask().execute();
            }
        }
    }

    private void showFooter() {
        // Puts the footer in its "no more posts" state with the spinner stopped. A tap on it shows
        // loading and runs LoadMorePostTask, which returns false at once when already on the last
        // page.
        mFootView.setVisibility(View.VISIBLE);
        mFootView.findViewById(R.id.iv_loading).clearAnimation();
        mFootView.findViewById(R.id.iv_loading).setVisibility(View.GONE);
        ((TextView) mFootView.findViewById(R.id.foot_text)).setText(getResources().getText(R.string.forum_no_more_post));
        mFootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(ForumThreadDetailActivity.this, R.anim.loading_animation);
                mFootView.findViewById(R.id.iv_loading).startAnimation(animation);
                mFootView.findViewById(R.id.iv_loading).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.foot_text)).setTextColor(getResources().getColor(R.color.forum_main_text_gray_1));
                ((TextView) findViewById(R.id.foot_text)).setText(getResources().getText(R.string.forum_loading));
                new LoadMorePostTask().execute();
            }
        });
        // Marks the no-more state. The scroll listener stops touching the footer, and load-more
        // results restyle it.
        mFooterAdded = true;
    }

    private void hideFooter() {
        // Hides the footer and clears the no-more flag, so the scroll listener can drive it again.
        mFootView.setVisibility(View.GONE);
        mFooterAdded = false;
    }

    /**
     * 加载数据
     */
    private void getPostData() {
        // mIsFirst makes RefreshPostTask's onPostExecute choose between the list, the empty layout
        // and the error layouts. The list stays hidden behind the loading view until then. The
        // retry layout calls this method again.
        mIsFirst = true;
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mListView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        new RefreshPostTask().execute();
    }

    /**
     * 设置当前的页数
     *
     * @param position 当前楼层
     */
    private void setCurrentPageNum(int position) {
        // A negative position is clamped to 0. The page is position / POSTS_PER_PAGE + 1, offset
        // by mCurrentPageStart - 1 and capped at mMaxPage. If POSTS_PER_PAGE is 20, start 3 and
        // position 45 give 45/20+1 = 3, then 3+3-1 = 5.
        position = position < 0 ? 0 : position;
        mShowPage = position / ForumUrlHelper.POSTS_PER_PAGE + 1;
        mShowPage = mShowPage + mCurrentPageStart - 1;
        if (mShowPage > mMaxPage) {
            mShowPage = mMaxPage;
        }
        mJumpButton.setText(mShowPage + "/" + mMaxPage + "页");
    }

    /**
     * 显示发表按钮
     */
    private void showSendButton() {
        mSendButton.setVisibility(View.VISIBLE);
        mJumpButton.setVisibility(View.GONE);
    }

    /**
     * 隐藏发表按钮
     */
    private void hideSendButton() {
        // INVISIBLE keeps the send button's layout space, unlike the GONE set in initView.
        mSendButton.setVisibility(View.INVISIBLE);
        mJumpButton.setVisibility(View.VISIBLE);
    }

    /**
     * 输入内容或所选图片变化后的视图变化
     */
    private void adjustAfterDataChange() {
        // Selected images alone are enough to show the notice icon and the send button. With none
        // selected, the send button shows only while the editor has text.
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
     * Sends a reply in two requests. The first, without replysubmit, returns formhash,
     * default_message and the notice fields. The second submits the URL-encoded message with that
     * formhash. onPostExecute shows the outcome and refreshes the list on success.
     */
    private class PostReplyTask extends AsyncTask<Integer, Void, String> {
        /**
         * mDescription starts as the failure text and is overwritten with each outcome.
         * onPostExecute compares it with SUCCEED to choose between success tips and a plain toast.
         */
        private final String SUCCEED = "发表成功";
        private final String FAILED = "发表失败";
        private String mDescription = "发表失败";
        private String mMessage;
        private String mTips;


        /**
         * Null message or hint become empty strings, so the string checks below cannot hit null.
         */
        public PostReplyTask(String message, String tips) {
            mMessage = message == null ? "" : message;
            mTips = tips == null ? "" : tips;
        }

        @Override
        protected String doInBackground(Integer... params) {
            boolean replyOther = false;
            // A floor reply is recognised from hint text such as "回复5#name", set by a reply row's
            // option icon. Only then are reppost and the notice fields sent.
            if (mTips.startsWith("回复") && mTips.contains("#")) {
                replyOther = true;
            }
            String result = null;
            String hostUrl = ForumHelper.getHostUrl(ForumThreadDetailActivity.this);
            String postData = "request_name=post&action=reply"
                    + "&tid=" + mTid + "&fid=" + mFid;
            if (replyOther)
                postData += "&reppost=" + mPid;
            String formReslut = ForumUrlHelper.doHttpWithCookieAndTry(ForumThreadDetailActivity.this, hostUrl,
                    postData, 1);
            // No response to the form request leaves result null and sets the credential failure
            // text shown in onPostExecute.
            if (formReslut == null) {
                mDescription = "回复失败，获取凭证失败";
                return null;
            }
            try {
                // A missing "result" object makes optInt throw. The catch below logs it, and null
                // is returned with the default failure text.
                JSONObject formObject = new JSONObject(formReslut);
                JSONObject statusObject = formObject.optJSONObject("result");
                int code = statusObject.optInt("code");
                if (code == 200) {
                    final String formhash = formObject.optString("formhash");
                    if (replyOther) {
                        // For floor replies, the server's default_message is put before the user's
                        // text.
                        final String defaultMessage = formObject.optString("default_message");
                        mMessage = defaultMessage + mMessage;
                    }
                    // Image URLs are appended before the whole message is URL-encoded as UTF-8, so
                    // they are encoded with it. formhash, tid and fid are sent as they are.
                    mMessage = ForumHelper.appendImageUrl(mMessage, mImageUrlList);
                    mMessage = Commons.getURLCode(mMessage, "UTF-8");
                    postData = "request_name=post&action=reply&replysubmit=1"
                            + "&tid=" + mTid + "&fid="
                            + mFid + "&message=" + mMessage + "&formhash="
                            + formhash;
                    if (replyOther) {
                        // The three notice fields are URL-encoded separately and added only for
                        // floor replies.
                        String noticeAuthor = Commons.getURLCode(formObject.optString("noticeauthor"), "UTF-8");
                        String noticeTrimStr = Commons.getURLCode(formObject.optString("noticetrimstr"), "UTF-8");
                        String noticeAuthorMsg = Commons.getURLCode(formObject.optString("noticeauthormsg"), "UTF-8");
                        postData += "&noticeauthor=" + noticeAuthor + "&noticetrimstr=" + noticeTrimStr + "&noticeauthormsg=" + noticeAuthorMsg;
                    }
                    // result holds the raw submit response, or null when that request fails.
                    result = ForumUrlHelper.doHttpWithCookieAndTry(ForumThreadDetailActivity.this, hostUrl, postData, 1);
                } else if (code == 301
                        || code == 490) {
                    // Codes 301 and 490 both mean no permission to reply in this board.
                    mDescription = "管理员设置了回帖权限，您没有权限在该板块回复";
                } else {
                    // Any other code shows the server's desc text.
                    mDescription = statusObject.optString("desc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The upload dialog closes first, on every path.
                mLoadingDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Built on every completion. On the visitor path below it re-runs the whole upload and
            // post.
            mOnCheckListener = new ForumRegisterUtils.OnCheckListener() {
                @Override
                public void onCheckDone(boolean visitor) {
                    if (visitor) {
                        new SendImageAndPostTask().execute();
                    }
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            };

            // For a visitor, a register popup is shown instead of the result being
            // read. The check listener re-runs the upload and the post when it reports a visitor.
            // On this path the result is left as it is, and mImageUrlList is emptied so the re-run
            // starts from no uploaded images.
            if (Constants.IS_FORUM_VISTOR == AppDataHelper.getInstance(ForumThreadDetailActivity.this).getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS)) {
                mImageUrlList.clear();
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                ForumRegisterUtils forumRegisterUtils = new ForumRegisterUtils(ForumThreadDetailActivity.this, mGameName, mOnCheckListener);
                forumRegisterUtils.registerPopup();
                return;
            }

            // URLs are cleared on the normal path too, so a retry uploads the images again.
            mImageUrlList.clear();
            // On a null result the text and selected images are kept, so the user can send again.
            if (result == null) {
                ToastUtils.showShort(ForumThreadDetailActivity.this, mDescription);
                return;
            }
            try {
                JSONObject resultObject = new JSONObject(result).optJSONObject("result");
                int code = resultObject.optInt("code");
                // On success the static image selection and the editor are cleared, the panels
                // close, and page 1 is reloaded to show the new reply.
                if (code == 200) {
                    SelectImageAdapter.mSelectedImageList.clear();
                    mContentEditText.setText("");
                    mToolboxWidget.setSelectedImages();
                    // The selection was just cleared, so this branch hides the notice icon.
                    if (SelectImageAdapter.mSelectedImageList.size() > 0) {
                        mNoticeImageView.setVisibility(View.VISIBLE);
                    } else {
                        mNoticeImageView.setVisibility(View.GONE);
                    }
                    hideMoreLayoutAndInputMethod();
                    //only get new post list
                    new RefreshPostTask().execute();
                    // The hint reset makes the next reply target the thread again.
                    mContentEditText.setHint(getResources().getString(R.string.content_tips));
                    mDescription = SUCCEED;
                } else if (code == 201) {
                    // Code 201 means the reply waits for moderation. The editor text and images
                    // stay in place.
                    mDescription = "管理员设置了对新回复进行审核，您的回复通过审核后才会显示";
                    mContentEditText.setHint(getResources().getString(R.string.content_tips));
                } else {
                    mDescription = resultObject.optString("desc");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If the response JSON cannot be read, mDescription keeps its default failure text.
            if (SUCCEED.equals(mDescription))
                ToastUtils.showSuccessTips(ForumThreadDetailActivity.this, mDescription);
            else
                ToastUtils.showShort(ForumThreadDetailActivity.this, mDescription);
        }
    }

    private class SendImageAndPostTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set by the first failed image. The loop stops, and onPostExecute aborts the post.
         */
        private boolean mUploadFailed = false;

        @Override
        protected Void doInBackground(Void... params) {
            // Each selected image fetches its own upload token. Its public URL (host + objectName)
            // is recorded before the upload call. An image whose token request fails or returns a
            // non-200 code stops the send, and the failure is shown to the user.
            for (String path : SelectImageAdapter.mSelectedImageList) {
                // The token URL is read from storage for each image, with "" as the default.
                String getTokenUrl = mAppDataHelper.getString("nos_token_url", "");
                String ret = HttpHelper.doHttpGet(getTokenUrl);
                try {
                    JSONObject resultObject = new JSONObject(ret);
                    int code = resultObject.optInt("code");
                    if (code == 200) {
                        String token = resultObject.optString("token");
                        String bucketName = resultObject.optString("bucketName");
                        String objectName = resultObject.optString("objectName");
                        // The public URL is host followed by objectName, recorded before the
                        // upload call.
                        mImageUrlList.add(resultObject.optString("host") + resultObject.optString("objectName"));
                        ForumHelper.doUpload(ForumThreadDetailActivity.this, path, token, bucketName, objectName, true);
                    } else {
                        mUploadFailed = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mUploadFailed = true;
                }
                // Stops at the first failure. URLs already recorded are discarded in
                // onPostExecute.
                if (mUploadFailed) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On failure the URLs are cleared, the dialog closes and a toast shows. The editor and
            // the selection stay.
            if (mUploadFailed) {
                mImageUrlList.clear();
                try {
                    mLoadingDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ToastUtils.showShort(ForumThreadDetailActivity.this, "图片上传失败");
                return;
            }
            // Message and hint are read when the uploads finish. With no images selected the loop
            // does nothing and this runs right away.
            String message = mContentEditText.getText().toString();
            String tips = mContentEditText.getHint().toString();
            new PostReplyTask(message, tips).execute();
        }

    }

    /**
     * Loads the page after mCurrentPageEnd and appends it to mPostList. It returns false on the
     * last page or an empty page, null on network failure or a non-200 code, and true after a
     * merge.
     */
    private class LoadMorePostTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // On the last page nothing is fetched. onPostExecute then shows the no-more footer.
            if (mCurrentPageEnd >= mMaxPage) {
                return false;
            }
            String authorId = null;
            if (mAuthorOnly) {
                authorId = mAuthorId;
            }
            // The author filter is applied when mAuthorOnly is set, matching the pages already
            // loaded.
            String url = ForumUrlHelper.postListUrl(ForumThreadDetailActivity.this, mTid, mCurrentPageEnd + 1, authorId);
            String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(
                    ForumThreadDetailActivity.this,
                    url,
                    null,
                    0);
            int code = 0;
            if (jsonString != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    JSONObject res = jsonObj.getJSONObject("result");
                    code = res.getInt("code");
                    if (200 == code) {
                        JSONObject postlist = jsonObj.getJSONObject("postlist");
                        Iterator<String> iterator = postlist.keys();
                        // The shared scratch list is reset before each page is parsed.
                        mMoreList.clear();
                        boolean addToMoreList = true;
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONObject postObj = postlist.getJSONObject(key);
                            ForumPostDetail post = new ForumPostDetail(postObj);
                            if (mCurrentPageEnd >= mMaxPage) {
                                addToMoreList = true;
                                for (int j = mPostList.size() - 1; j >= 0; j--) {
                                    ForumPostDetail item = mPostList.get(j);
                                    if (item.tid == post.tid) {
                                        addToMoreList = false;
                                        break;
                                    }
                                }
                            }
                            if (addToMoreList)
                                mMoreList.add(post);
                        }
                        // An empty page counts as no more data, and mCurrentPageEnd is not
                        // advanced.
                        if (mMoreList.size() == 0) {
                            return false;
                        }
                        // The page is sorted and appended, and the end page moves forward only
                        // after the merge.
                        sortAndAddToPostList(mMoreList, true);
                        mCurrentPageEnd = mCurrentPageEnd + 1;
                        return true;
                    }
                } catch (JSONException e) {
                    // A parse error after code 200 was read still returns true. The adapter is
                    // then reloaded from mPostList as it stands.
                    if (code == 200) {
                        return true;
                    }
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Stops any pull indicator. If the footer is in its no-more state, it is restyled as
            // finished after a footer-tap load.
            mListView.onRefreshComplete();
            if (mFooterAdded) {
                mFootView.findViewById(R.id.iv_loading).clearAnimation();
                mFootView.findViewById(R.id.iv_loading).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.foot_text)).setTextColor(getResources().getColor(R.color.forum_main_text_gray_2));
                ((TextView) findViewById(R.id.foot_text)).setText(getResources().getText(R.string.forum_no_more_post));
            }
            // The no-more footer appears once the last page is loaded.
            if (mCurrentPageEnd >= mMaxPage && !mFooterAdded)
                showFooter();
            // The adapter copies mPostList only after a successful merge.
            if (result != null && result) {
                mAdapter.setListData(mPostList);
                mListView.onRefreshComplete();
            }
        }

    }

    /**
     * Loads the page before mCurrentPageStart and inserts it right after the header post. When the
     * previous page is page 1, it starts a full refresh instead.
     */
    private class LoadLastPageTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Records that the constructor started a RefreshPostTask, so onPostExecute does not show
         * the first-page toast.
         */
        private boolean mRefreshStarted = false;

        public LoadLastPageTask() {
            // The constructor runs on the calling thread. With start 2 the previous page is page
            // 1, so RefreshPostTask reloads everything, and doInBackground returns null because
            // start is 2 or less.
            if (mCurrentPageStart == 2) {
                mRefreshStarted = true;
                new RefreshPostTask().execute();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // For example, start 5 fetches page 4, while start 2 or 1 fetches nothing.
            if (mCurrentPageStart <= 2) {
                return null;
            }
            String authorId = null;
            if (mAuthorOnly) {
                authorId = mAuthorId;
            }
            String url = ForumUrlHelper.postListUrl(ForumThreadDetailActivity.this, mTid, mCurrentPageStart - 1, authorId);
            String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(
                    ForumThreadDetailActivity.this,
                    url,
                    null,
                    0);
            int code = 0;
            if (jsonString != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    code = jsonObj.getJSONObject("result").getInt("code");
                    if (200 == code) {
                        JSONObject postlist = jsonObj.getJSONObject("postlist");
                        Iterator<String> iterator = postlist.keys();
                        mMoreList.clear();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONObject postObj = postlist.getJSONObject(key);
                            ForumPostDetail post = new ForumPostDetail(postObj);
                            mMoreList.add(post);
                        }
                        // The page goes in at index 1, after element 0, which JumpPageTask keeps
                        // as the header post.
                        sortAndAddToPostList(mMoreList, false);
                        // The start page moves back only after a successful merge.
                        mCurrentPageStart = mCurrentPageStart - 1;
                        return true;
                    }
                } catch (JSONException e) {
                    if (code == 200) {
                        return true;
                    }
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Closes the dialog opened by the header's previous-page button.
            if (mLoadingDialog != null) {
                try {
                    mLoadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (result != null && result) {
                mAdapter.setListData(mPostList);
                // The rows shift down by the inserted count plus one, so the previously shown
                // posts stay in view.
                mListView.setSelectionPosition(mMoreList.size() + 1);
            } else if (!mRefreshStarted && mCurrentPageStart <= 1) {
                // A null result with mCurrentPageStart at 1, when this task started no refresh,
                // means there is no earlier page.
                ToastUtils.showShort(ForumThreadDetailActivity.this, "已是首页");
            }
        }

    }

    /**
     * Replaces the loaded posts with one chosen page and keeps only the header post ahead of it.
     * Page 1 is done by RefreshPostTask, started from the constructor.
     */
    private class JumpPageTask extends AsyncTask<Integer, Void, Boolean> {
        private int mPageToJump;

        public JumpPageTask(int pageNumber) {
            mPageToJump = pageNumber;
            // For page 1 a full refresh starts here, and doInBackground returns null at once.
            if (mPageToJump == 1) {
                new RefreshPostTask().execute();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Pages 1 and below fetch nothing, and onPostExecute then only updates the footer.
            if (mPageToJump <= 1) {
                return null;
            }
            String authorId = null;
            if (mAuthorOnly) {
                authorId = mAuthorId;
            }
            String url = ForumUrlHelper.postListUrl(ForumThreadDetailActivity.this, mTid, mPageToJump, authorId);
            String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(
                    ForumThreadDetailActivity.this,
                    url,
                    null,
                    0);
            int code = 0;
            if (jsonString != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    code = jsonObj.getJSONObject("result").getInt("code");
                    if (200 == code) {
                        JSONObject postlist = jsonObj.getJSONObject("postlist");
                        Iterator<String> iterator = postlist.keys();
                        mMoreList.clear();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONObject postObj = postlist.getJSONObject(key);
                            ForumPostDetail post = new ForumPostDetail(postObj);
                            mMoreList.add(post);
                        }
                        // Only element 0, the header post, is kept before the new page is
                        // appended.
                        mPostList = mPostList.subList(0, 1);
                        sortAndAddToPostList(mMoreList, true);
                        // The loaded range collapses to the jumped page. Jump mode makes the
                        // header row show its first-page and previous-page buttons.
                        mCurrentPageStart = mPageToJump;
                        mCurrentPageEnd = mPageToJump;
                        mMode = MODE_JUMP;
                        mDialogForJump.dismiss();
                        return true;
                    }
                } catch (JSONException e) {
                    if (code == 200) {
                        return true;
                    }
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The footer follows whether the jumped page is the last one. With mMaxPage 6, jumping
            // to 6 shows it, and jumping to 3 hides it.
            if (mCurrentPageEnd >= mMaxPage && !mFooterAdded)
                showFooter();
            else if (mCurrentPageEnd < mMaxPage && mFooterAdded)
                hideFooter();
            if (result != null && result) {
                mAdapter.setListData(mPostList);
                // After a jump the list goes back to its first row.
                mListView.setSelectionPosition(0);
            }
        }

    }

    /**
     * Reloads page 1 from scratch, with the author filter when set. It sets mMaxPage, the
     * attachment and favourite flags and mAuthorId, resets the page range and mode, and then
     * updates the button states and the first-load layouts.
     */
    private class RefreshPostTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Waits 300 ms before the request. An interrupt only logs and the request
                // continues.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String authorId = null;
            if (mAuthorOnly) {
                authorId = mAuthorId;
            }
            // Always page 1. The author filter is added when mAuthorOnly is set.
            String url = ForumUrlHelper.postListUrl(ForumThreadDetailActivity.this, mTid, 1, authorId);
            LogHelper.i(TAG, url);
            String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(
                    ForumThreadDetailActivity.this,
                    url,
                    null,
                    0);
            if (jsonString != null) {
                LogHelper.i(TAG, jsonString);
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    // maxpage and the flags are read before "result". A missing maxpage throws
                    // before mResult is replaced, so the catch checks the previous mResult.
                    mMaxPage = jsonObj.getInt("maxpage");
                    mAllowGetAttach = jsonObj.optBoolean("allowgetattach");
                    // The favourite flag is true only when is_favorite is the string "1".
                    mIsCollected = jsonObj.optString("is_favorite").equals("1");

                    JSONObject res = jsonObj.getJSONObject("result");
                    mResult = new ForumResult(res);
                    if (200 == mResult.code) {
                        JSONObject thread = jsonObj.getJSONObject("thread");
                        mReplies = thread.getInt("replies");
                        mAuthorId = thread.optString("authorid");
                        JSONObject postlist = jsonObj.getJSONObject("postlist");
                        Iterator<String> iterator = postlist.keys();
                        // The list is cleared and the end page reset on the background thread,
                        // before onPostExecute resets the start page.
                        mPostList.clear();
                        mCurrentPageEnd = 1;
                        ArrayList<ForumPostDetail> postDetails = new ArrayList<ForumPostDetail>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONObject postObj = postlist.getJSONObject(key);
                            ForumPostDetail post = new ForumPostDetail(postObj);
                            postDetails.add(post);
                        }
                        sortAndAddToPostList(postDetails, true);
                        // Normal mode makes the header row show the opening post text again.
                        mMode = MODE_NORMAL;
                        return true;
                    }
                } catch (JSONException e) {
                    // A parse error after a 200 result still counts as success. The adapter is
                    // then loaded from whatever was merged.
                    if (mResult.code == 200) {
                        return true;
                    }
                    e.printStackTrace();
                    return false;
                }
            }
            // A null response or a non-200 code gives false.
            return false;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void onPostExecute(Boolean result) {
            // Closes any loading dialog and jump dialog still open, because refresh is also the
            // path for author-only, page-1 jumps and the first-page button.
            if (mLoadingDialog != null) {
                if (mLoadingDialog.isShowing()) {
                    try {
                        mLoadingDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (mDialogForJump != null) {
                if (mDialogForJump.isShowing()) {
                    try {
                        mDialogForJump.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The author-only button style follows mAuthorOnly: red on pressed background when on,
            // white on normal when off.
            if (mAuthorOnly) {
                mAuthorOnlyTextView.setTextColor(getResources().getColor(R.color.forum_main_title_red));
                mAuthorOnlyTextView.setBackgroundResource(R.drawable.shape_author_button_pressed);
            } else {
                mAuthorOnlyTextView.setTextColor(getResources().getColor(R.color.white));
                mAuthorOnlyTextView.setBackgroundResource(R.drawable.shape_author_button_normal);
            }

            if (result != null && result) {
                // An empty result leaves the adapter's previous rows in place.
                if (mPostList.size() != 0)
                    mAdapter.setListData(mPostList);
                // On the first load an empty thread shows the empty layout; otherwise the loading
                // view gives way to the list.
                if (mIsFirst) {
                    if (mPostList.size() == 0) {
                        mLoadingView.showEmptyLayout();
                    } else {
                        mLoadingView.hideLoadingImage();
                        mLoadingView.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    }
                    mIsFirst = false;
                }

                // A one-page thread shows the no-more footer straight away. A longer thread hides
                // a footer left from an earlier state.
                if (mMaxPage == 1 && !mFooterAdded)
                    showFooter();
                else if (mMaxPage > 1 && mFooterAdded)
                    hideFooter();
                if (mIsCollected) {
                    findViewById(R.id.titlebar_right_button2).setBackgroundResource(R.drawable.icon_fav_done);
                } else {
                    findViewById(R.id.titlebar_right_button2).setBackgroundResource(R.drawable.icon_fav);
                }
            } else if (mIsFirst) {
                // Failures after the first load leave the current list. Only the first load shows
                // an error state.
                mLoadingView.hideLoadingImage();
                mLoadingView.showStateImage();
                // Code 490 shows the post-not-found state and hides the share and collect buttons
                // and the bottom bar.
                if (490 == mResult.code) {
                    mLoadingView.setStateImageResource(R.drawable.loading_no_data);
                    mLoadingView.setText(getResources().getString(R.string.forum_post_not_exist));
                    findViewById(R.id.titlebar_right_layout1).setVisibility(View.GONE);
                    findViewById(R.id.titlebar_right_layout2).setVisibility(View.GONE);
                    mBottomView.setVisibility(View.GONE);
                } else {
                    // Any other failure shows a retry layout. A touch down on it restarts
                    // getPostData.
                    mLoadingView.showFailLayout(new View.OnTouchListener() {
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
            }
            // After a successful load the page range and the jump button return to page 1. The
            // scroll position returns to the top whatever the result.
            if (result != null && result) {
                mCurrentPageStart = 1;
                mCurrentPageEnd = 1;
                mJumpButton.setText("1" + "/" + mMaxPage + "页");
            }
            // The pull indicator stops, and the list returns to the top on every result.
            mListView.onRefreshComplete();
            mListView.setSelectionPosition(0);
        }

    }

    /**
     * 收藏帖子
     */
    private class CollectThreadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Collect request for the thread id. A null result means the request failed.
            String url = ForumUrlHelper.collectThreadUrl(ForumThreadDetailActivity.this, mTid);
            return ForumUrlHelper.doHttpWithCookieAndTry(ForumThreadDetailActivity.this, url, null, 0);
        }

        @Override
        protected void onPostExecute(String result) {

            // Same visitor handling as PostReplyTask: visitors get the register popup, and its
            // listener runs the collect again.
            mOnCheckListener = new ForumRegisterUtils.OnCheckListener() {
                @Override
                public void onCheckDone(boolean visitor) {
                    if (visitor) {
                        new CollectThreadTask().execute();
                    }
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            };

            // On the visitor path the result is not read at all.
            if (Constants.IS_FORUM_VISTOR == AppDataHelper.getInstance(ForumThreadDetailActivity.this).getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS)) {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                ForumRegisterUtils forumRegisterUtils = new ForumRegisterUtils(ForumThreadDetailActivity.this, mGameName, mOnCheckListener);
                forumRegisterUtils.registerPopup();

                return;
            }

            // A missing response gives the collect failure toast.
            if (result == null) {
                ToastUtils.showShort(ForumThreadDetailActivity.this, "收藏失败");
                return;
            }
            try {
                JSONObject resultObject = new JSONObject(result).optJSONObject("result");
                int code = resultObject.optInt("code");
                // Code 200 marks the thread collected and swaps the icon. Any other code shows the
                // server's desc.
                if (code == 200) {
                    ToastUtils.showShort(ForumThreadDetailActivity.this, "收藏成功");
                    mIsCollected = true;
                    findViewById(R.id.titlebar_right_button2).setBackgroundResource(R.drawable.icon_fav_done);
                } else {
                    String message = resultObject.optString("desc");
                    ToastUtils.showShort(ForumThreadDetailActivity.this, message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Renders the post list with two row layouts. Position 0 is the header post with subject and
     * navigation; every other position is a reply with a floor label and a reply option.
     */
    private class ForumPostListViewAdapter extends BaseAdapter {
        /**
         * The adapter's own copy. Changes to mPostList appear only after setListData.
         */
        private List<ForumPostDetail> mList = new ArrayList<ForumPostDetail>();
        private int ITEM_VIEW_TYPE_COUNT = 2;
        private int ITEM_VIEW_TYPE_HOSTER = 0;
        private int ITEM_VIEW_TYPE_REPLY = 1;

        public ForumPostListViewAdapter() {
        }

        /**
         * Copies each element into the internal list and then notifies the list view.
         */
        public void setListData(List<ForumPostDetail> data) {
            mList.clear();
            for (ForumPostDetail item : data) {
                mList.add(item);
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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 uses the header layout, so recycled views never cross between the
            // two types.
            return position == 0 ? ITEM_VIEW_TYPE_HOSTER : ITEM_VIEW_TYPE_REPLY;
        }

        @Override
        public int getViewTypeCount() {
            return ITEM_VIEW_TYPE_COUNT;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (ITEM_VIEW_TYPE_HOSTER == type) {
                HeadViewHolder viewHolder;
                // Views are inflated once per recycled row, with their children cached in the tag.
                // Later binds reuse the holder.
                if (convertView == null) {
                    convertView = LayoutInflater.from(ForumThreadDetailActivity.this).inflate(
                            R.layout.forum_post_detail_header_item, parent, false);
                    viewHolder = new HeadViewHolder();
                    viewHolder.avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_detail_avatar);
                    viewHolder.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_detail_subject);
                    viewHolder.authorTv = (TextView) convertView.findViewById(R.id.tv_post_detail_author);
                    viewHolder.otherTv = (TextView) convertView.findViewById(R.id.tv_post_detail_other);
                    viewHolder.contentTv = (TextView) convertView.findViewById(R.id.tv_post_detail_message);
                    viewHolder.attachTipsTv = (TextView) convertView.findViewById(R.id.tv_allow_get_attach_tips);
                    viewHolder.jumpLLayout = (LinearLayout) convertView.findViewById(R.id.llayout_jump);
                    viewHolder.gotoFirstRLayout = (RelativeLayout) convertView.findViewById(R.id.rlayout_goto_first);
                    viewHolder.loadLastRLayout = (RelativeLayout) convertView.findViewById(R.id.rlayout_load_last);
                    viewHolder.supportLayout = (RelativeLayout) convertView.findViewById(R.id.rlayout_support);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (HeadViewHolder) convertView.getTag();
                }
                final ForumPostDetail post = mList.get(position);
                // The avatar loads only for a valid URL and a thread that is not anonymous.
                // Otherwise the default avatar is set as background.
                if (Commons.verifyURL(post.avatar_src) && !mAnonyMous)
                    ForumHelper.setImageWithUrl(ForumThreadDetailActivity.this, viewHolder.avatarIv, post.avatar_src,
                            R.drawable.noavatar_middle);
                else
                    viewHolder.avatarIv.setBackgroundResource(R.drawable.noavatar_middle);
                // The subject HTML is turned into plain text and then filtered. A bad filter
                // pattern keeps the unfiltered text.
                String subject = Html.fromHtml(post.subject).toString();

                try {
                    subject = StringUtils.StringFilter(subject);
                } catch (PatternSyntaxException e) {
                    e.printStackTrace();
                }
                viewHolder.subjectTv.setText(subject);
                // On devices that support copy, from Honeycomb on, subject and content are
                // selectable. The long-click menu skips these rows.
                if (Commons.IsDeviceSupportCopy()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        viewHolder.subjectTv.setTextIsSelectable(true);
                    }
                }
                // Anonymous threads show the anonymous label instead of the author name.
                if (mAnonyMous)
                    viewHolder.authorTv.setText(getString(R.string.forum_anonymous));
                else
                    viewHolder.authorTv.setText(post.author);
                if (Commons.IsDeviceSupportCopy()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        viewHolder.contentTv.setTextIsSelectable(true);
                    }
                }
                // The preprocessed HTML is written back into the post object, so later binds and
                // sharing start from it.
                post.message = HtmlHelper.preDealHtmlCode(ForumThreadDetailActivity.this, post.message);
                LogHelper.i(TAG, "post_message:" + post.message);
                // Inline images are sized to the list's measured width minus the header content
                // margins.
                int contentWith = mListView.getMeasuredWidth()
                        - getResources().getDimensionPixelSize(R.dimen.forum_thread_content_margin_left)
                        - getResources().getDimensionPixelSize(R.dimen.forum_thread_content_margin_right);
                ThreadDetailImageGetter imageGetter = new ThreadDetailImageGetter(
                        ForumThreadDetailActivity.this,
                        viewHolder.contentTv,
                        contentWith);

                // The HTML becomes a Spanned, with images loaded into contentTv at that width and
                // custom tags handled by ThreadTagHandler. Blank lines are then removed and URL
                // spans replaced.
                Spanned text = Html.fromHtml(post.message,
                        imageGetter, new ThreadTagHandler(ForumThreadDetailActivity.this));

                text = HtmlHelper.removeBlankLines(text);
                Spannable spannable = new SpannableString(text);
                spannable = HtmlHelper.replaceURLSpan(ForumThreadDetailActivity.this, spannable);
                viewHolder.contentTv.setText(spannable, TextView.BufferType.SPANNABLE);
                viewHolder.contentTv.setTextColor(getResources().getColor(R.color.text_color));
                // This movement method keeps links clickable while the text remains copyable.
                viewHolder.contentTv.setMovementMethod(SupportCopyAndLinkMovement.getInstance());
                String time = ForumHelper.getTime(post.dateline);
                viewHolder.otherTv.setText(Commons.convertTime(time));
                // The attachment tips show when the server does not allow attachments.
                if (!mAllowGetAttach) {
                    viewHolder.attachTipsTv.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.attachTipsTv.setVisibility(View.GONE);
                }
                // Normal mode shows the post text and clears the navigation listeners. Jump mode
                // hides the text and wires the first-page and previous-page buttons.
                if (mMode == MODE_NORMAL) {
                    viewHolder.jumpLLayout.setVisibility(View.GONE);
                    viewHolder.contentTv.setVisibility(View.VISIBLE);
                    viewHolder.gotoFirstRLayout.setOnClickListener(null);
                    viewHolder.loadLastRLayout.setOnClickListener(null);
                } else {
                    viewHolder.jumpLLayout.setVisibility(View.VISIBLE);
                    viewHolder.contentTv.setVisibility(View.GONE);
                    // Go-to-first opens a loading dialog and reloads page 1, which resets the mode
                    // to normal.
                    viewHolder.gotoFirstRLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLoadingDialog = new DialogLoading(ForumThreadDetailActivity.this, "加载中...");
                            mLoadingDialog.show();
                            new RefreshPostTask().execute();
                        }
                    });
                    // Load-previous opens a loading dialog and runs LoadLastPageTask, which
                    // inserts the page before the current start.
                    viewHolder.loadLastRLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLoadingDialog = new DialogLoading(ForumThreadDetailActivity.this, "加载中...");
                            mLoadingDialog.show();
                            new LoadLastPageTask().execute();
                        }
                    });
                }
                // The support area is always hidden.
                viewHolder.supportLayout.setVisibility(View.GONE);
                viewHolder.authorTv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Anonymous threads only show a hint. Otherwise the user centre opens,
                        // after login if needed.
                        if (mAnonyMous) {
                            ToastUtils.showShort(ForumThreadDetailActivity.this, getResources().getString(R.string.forum_anonymous_hint));
                        } else {
                            if (mAppDataHelper.isLogin(ForumThreadDetailActivity.this, false)) {
                                ForumHelper.goToUserCenter(ForumThreadDetailActivity.this, post.authorid, post.author);
                            } else {
                                Commons.gotoLoginActivity(ForumThreadDetailActivity.this);
                            }
                        }
                    }
                });
                viewHolder.avatarIv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mAnonyMous) {
                            ToastUtils.showShort(ForumThreadDetailActivity.this, getResources().getString(R.string.forum_anonymous_hint));
                        } else {
                            if (mAppDataHelper.isLogin(ForumThreadDetailActivity.this, false)) {
                                ForumHelper.goToUserCenter(ForumThreadDetailActivity.this, post.authorid, post.author);
                            } else {
                                Commons.gotoLoginActivity(ForumThreadDetailActivity.this);
                            }
                        }
                    }
                });
                // A touch down on the post text closes the panels and resets the hint like the
                // list does. It returns false so that link taps still work.
                viewHolder.contentTv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            hideMoreLayoutAndInputMethod();
                            mContentEditText.setHint(getResources().getString(R.string.content_tips));
                            if (mMenuShown)
                                slideMenu(mMenuLayout);
                        }
                        return false;
                    }
                });
            } else {
                ViewHolder viewHolder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(ForumThreadDetailActivity.this).inflate(
                            R.layout.forum_post_detail_item, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_detail_avatar);
                    viewHolder.authorTv = (TextView) convertView.findViewById(R.id.tv_post_detail_author);
                    viewHolder.timeTv = (TextView) convertView.findViewById(R.id.tv_post_detail_time);
                    viewHolder.floorTv = (TextView) convertView.findViewById(R.id.tv_post_detail_floor);
                    viewHolder.sofaFlagTv = (TextView) convertView.findViewById(R.id.tv_post_detail_sofa_label);
                    viewHolder.contentTv = (TextView) convertView.findViewById(R.id.tv_post_detail_message);
                    viewHolder.optionIv = (ImageView) convertView.findViewById(R.id.iv_option);
                    viewHolder.supportIv = (ImageView) convertView.findViewById(R.id.iv_support);
                    viewHolder.supportCountTv = (TextView) convertView.findViewById(R.id.tv_support_count);
                    viewHolder.authorFlagTv = (TextView) convertView.findViewById(R.id.tv_thread_author_label);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                final ForumPostDetail post = mList.get(position);
                // Element 0, the header post, is the reference for anonymity and for the
                // thread-author label.
                final ForumPostDetail authorPost = mList.get(0);
                // In an anonymous thread, replies by the header post's author are masked too.
                if (post.authorid == authorPost.authorid && mAnonyMous) {
                    viewHolder.avatarIv.setImageResource(R.drawable.noavatar_middle);
                    viewHolder.authorTv.setText(getString(R.string.forum_anonymous));
                } else {
                    if (Commons.verifyURL(post.avatar_src))
                        ForumHelper.setImageWithUrl(ForumThreadDetailActivity.this, viewHolder.avatarIv, post.avatar_src,
                                R.drawable.noavatar_middle);
                    else
                        viewHolder.avatarIv.setImageResource(R.drawable.noavatar_middle);
                    viewHolder.authorTv.setText(post.author);
                }
                // Floors 2, 3 and 4 get the labels 沙发, 板凳 and 地板. Any other positive number shows
                // 第N楼.
                if (post.number > 0) {
                    if (post.number == 2) {
                        viewHolder.sofaFlagTv.setText("沙发");
                        viewHolder.sofaFlagTv.setVisibility(View.VISIBLE);
                        viewHolder.floorTv.setVisibility(View.GONE);
                    } else if (post.number == 3) {
                        viewHolder.sofaFlagTv.setText("板凳");
                        viewHolder.sofaFlagTv.setVisibility(View.VISIBLE);
                        viewHolder.floorTv.setVisibility(View.GONE);
                    } else if (post.number == 4) {
                        viewHolder.sofaFlagTv.setText("地板");
                        viewHolder.sofaFlagTv.setVisibility(View.VISIBLE);
                        viewHolder.floorTv.setVisibility(View.GONE);
                    } else {
                        viewHolder.floorTv.setText("第" + post.number + "楼");
                        viewHolder.floorTv.setVisibility(View.VISIBLE);
                        viewHolder.sofaFlagTv.setVisibility(View.GONE);
                    }
                }
                // Same preprocessing and rendering as the header, with the reply margins used for
                // the image width.
                post.message = HtmlHelper.preDealHtmlCode(ForumThreadDetailActivity.this, post.message);
                int contentWith = mListView.getMeasuredWidth()
                        - getResources().getDimensionPixelSize(R.dimen.forum_post_content_margin_left)
                        - getResources().getDimensionPixelSize(R.dimen.forum_post_content_margin_right);
                ThreadDetailImageGetter imageGetter = new ThreadDetailImageGetter(
                        ForumThreadDetailActivity.this,
                        viewHolder.contentTv,
                        contentWith);

                Spanned text = Html.fromHtml(post.message,
                        imageGetter, new ThreadTagHandler(ForumThreadDetailActivity.this));

                text = HtmlHelper.removeBlankLines(text);

                Spannable spannable = new SpannableString(text);

                spannable = HtmlHelper.replaceURLSpan(ForumThreadDetailActivity.this, spannable);

                viewHolder.contentTv.setText(spannable, TextView.BufferType.SPANNABLE);
                viewHolder.contentTv.setTextColor(getResources().getColor(R.color.text_color));
                viewHolder.contentTv.setMovementMethod(SupportCopyAndLinkMovement.getInstance());
                String time = ForumHelper.getTime(post.dateline);
                viewHolder.timeTv.setText(Commons.convertTime(time));
                // The author label marks replies whose author id equals the header post's author
                // id.
                if (post.authorid == authorPost.authorid) {
                    viewHolder.authorFlagTv.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.authorFlagTv.setVisibility(View.GONE);
                }
                viewHolder.supportIv.setVisibility(View.GONE);
                viewHolder.supportCountTv.setVisibility(View.GONE);
                // Starts a floor reply. It clears the editor, stops draft saving, writes the hint
                // that PostReplyTask parses, records the post id for reppost, hides the toolbox
                // and shows the keyboard.
                viewHolder.optionIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mContentEditText.length() > 0) {
                            mContentEditText.setText("");
                        }
                        mReplyHead = false;
                        mContentEditText.setHint("回复" + post.number + "#" + post.author);
                        mPid = post.pid;
                        if (mToolboxWidget.getVisibility() == View.VISIBLE) {
                            mToolboxWidget.setVisibility(View.GONE);
                        }
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mContentEditText, 0); //显示键盘
                    }
                });
                viewHolder.authorTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same anonymity rule as the avatar above: the masked author only shows a
                        // hint.
                        if (post.authorid == authorPost.authorid && mAnonyMous) {
                            ToastUtils.showShort(ForumThreadDetailActivity.this, getResources().getString(R.string.forum_anonymous_hint));
                        } else {
                            if (mAppDataHelper.isLogin(ForumThreadDetailActivity.this, false)) {
                                ForumHelper.goToUserCenter(ForumThreadDetailActivity.this, post.authorid, post.author);
                            } else {
                                Commons.gotoLoginActivity(ForumThreadDetailActivity.this);
                            }
                        }
                    }
                });
                viewHolder.avatarIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (post.authorid == authorPost.authorid && mAnonyMous) {
                            ToastUtils.showShort(ForumThreadDetailActivity.this, getResources().getString(R.string.forum_anonymous_hint));
                        } else {
                            if (mAppDataHelper.isLogin(ForumThreadDetailActivity.this, false)) {
                                ForumHelper.goToUserCenter(ForumThreadDetailActivity.this, post.authorid, post.author);
                            } else {
                                Commons.gotoLoginActivity(ForumThreadDetailActivity.this);
                            }
                        }
                    }
                });
                // Same touch handling as the header content: panels close on touch down, and the
                // event is not consumed.
                viewHolder.contentTv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            hideMoreLayoutAndInputMethod();
                            mContentEditText.setHint(getResources().getString(R.string.content_tips));
                            if (mMenuShown)
                                slideMenu(mMenuLayout);
                        }
                        return false;
                    }
                });
            }
            return convertView;
        }

        //*****************************************************ViewHolder*****************************************************

        class HeadViewHolder {
            public ImageView avatarIv;
            public TextView subjectTv;
            public TextView authorTv;
            public TextView otherTv;
            public TextView contentTv;
            public TextView attachTipsTv;
            public LinearLayout jumpLLayout;
            public RelativeLayout gotoFirstRLayout;
            public RelativeLayout loadLastRLayout;
            public RelativeLayout supportLayout;
        }

        class ViewHolder {
            public ImageView avatarIv;
            public TextView authorTv;
            public TextView timeTv;
            public TextView floorTv;
            public TextView sofaFlagTv;
            public TextView contentTv;
            public ImageView optionIv;
            public ImageView supportIv;
            public TextView supportCountTv;
            public TextView authorFlagTv;
        }
    }

    /**
     * Detects a right swipe from intercepted touches and closes the screen. Down records the start
     * point; each move measures the horizontal velocity and the distance travelled.
     */
    private class MyOnTouchListener implements InterceptTouchLinearLayout.OnInterceptTouchListener {
        /**
         * Minimum horizontal velocity in pixels per second, since computeCurrentVelocity is given
         * 1000.
         */
        private static final int VELOCITYX = 100;

        private VelocityTracker vTracker;
        /**
         * x1 and y1 are the raw down coordinates, and x2 and y2 the latest move coordinates.
         */
        private float x1, x2, y1, y2;

        @Override
        public void onInterceptTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    LogHelper.i(TAG, "Down");
                    // The tracker is created on the first down only. Later gestures keep adding
                    // moves to the same tracker.
                    if (null == vTracker) {
                        vTracker = VelocityTracker.obtain();
                        vTracker.addMovement(event);
                    }
                    // 获得 X、Y 的坐标
                    x1 = event.getRawX();
                    y1 = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    LogHelper.i(TAG, "Move");
                    int velocityX = 0;
                    x2 = 0;
                    y2 = 0;
                    if (vTracker != null) {
                        //使用速率检测器(VelocityTracker)，获取移动事件的速率
                        vTracker.addMovement(event);
                        // Velocity is computed over the moves collected so far, in pixels per
                        // second.
                        vTracker.computeCurrentVelocity(1000);
                        velocityX = (int) vTracker.getXVelocity();
                        x2 = event.getRawX();
                        y2 = event.getRawY();
                    }
                    float dx = x2 - x1;
                    float dy = y2 - y1;
                    // A positive dyx means the horizontal travel exceeds the vertical travel.
                    float dyx = dx - Math.abs(dy);
                    // The swipe also needs more than a sixth of the screen width: with a
                    // 1080-pixel screen, dx must pass 180 at a velocity above 100.
                    float screenW = ScreenUtil.screenWidth;

                    // 右滑关闭
                    if (velocityX > VELOCITYX && dyx > 0 && dx > screenW / 6) {
                        onBackPressed();
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sorts the page in place with PostComparator, then appends it or inserts it at index 1 after
     * the header post. Inserting at 1 needs mPostList to hold at least the header post.
     */
    private void sortAndAddToPostList(ArrayList<ForumPostDetail> list, boolean addToTail) {
        Collections.sort(list, new ForumPostDetail.PostComparator());
        if (addToTail)
            mPostList.addAll(list);
        else
            mPostList.addAll(1, list);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pulling down reloads page 1 and resets the loaded range.
        new RefreshPostTask().execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up loads the next page, although the list mode only enables pulling from the start.
        new LoadMorePostTask().execute();
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open toolbox. The next one leaves and clears the static
        // image selection, so the next screen starts with none.
        if (mToolboxWidget.isShown()) {
            mToolboxWidget.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
            SelectImageAdapter.mSelectedImageList.clear();
            this.finish();
        }
    }

}
