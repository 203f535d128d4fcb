/*
 * Shows one forum post with its comment list, loads further comment pages and posts new comments,
 * and also holds thread-page loading, reply, collect, share and support actions. The post comes in
 * through the static sCommentPostDetail, which setData must fill before the screen starts.
 * onCreate then runs initView, initData, initListener and getPostData in that order, and initData
 * works out the comment page count from that post. AsyncTasks fetch JSON on a worker thread and
 * apply it on the UI thread, sharing fields such as mPostList, mFormhash, mPid, the page counters
 * and mMaxPage. An unsent thread reply is kept as a JSON draft under one preference key, saved in
 * onPause and restored in initData.
 */
package com.netease.gameforums.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.model.ForumPostDetailX32;
import com.netease.gameforums.model.NewsItem;
import com.netease.gameforums.task.ExtcreditsTask;
import com.netease.gameforums.task.ForumSupportTask;
import com.netease.gameforums.ui.widget.CommentWidget;
import com.netease.gameforums.ui.widget.DialogForJump;
import com.netease.gameforums.ui.widget.DialogForSecurityCode;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.InterceptTouchLinearLayout;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.ui.widget.SelectImageAdapter;
import com.netease.gameforums.ui.widget.ToolboxForForum;
import com.netease.gameforums.ui.widget.VideoPlayerForList;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumRegisterUtils;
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
 * The activity is its own click handler, and onClick routes each tap by view id. It is also the
 * pull-to-refresh listener, sending pull-down to RefreshPostTask and pull-up to LoadMorePostTask.
 */
public class ForumMoreCommentActivityX32 extends BaseActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
	
	private static String TAG = ForumMoreCommentActivityX32.class.getSimpleName();
	/**
	 * mMode holds one of these two values. MODE_NORMAL makes a header row show the post body.
	 * MODE_JUMP, set by JumpPageTask, shows the jump bar with its go-to-first and load-previous
	 * buttons instead.
	 */
	private static int MODE_NORMAL = 1;
	private static int MODE_JUMP = 2;
	/**
	 * Request code for VideoFullScreenActivity. onActivityResult handles this code as a returning
	 * video and treats any other code as a reason to rebuild the list.
	 */
	private static int REQUEST_CODE_FULL_SCREEN = 99;
	/**
	 * Intent extra keys read by initData. A missing tid or pid becomes 0, a missing form hash
	 * stays null and a missing anonymous flag becomes false.
	 */
	public static final String KEY_FOR_TID = "tid";
	public static final String KEY_FOR_PID = "pid";
	public static final String KEY_FOR_FORM_HASH = "form_hash";
	public static final String KEY_FOR_ANOYMOUS = "anoymous";
    

	/**
	 * The post this screen shows. It is static, so it outlives the activity and is shared by every
	 * instance. PostCommentTask and LoadMoreCommentTask add comments straight into its
	 * commentList.
	 */
	public static ForumPostDetailX32 sCommentPostDetail;
	private int mTid;
	/**
	 * First and last thread page held in mPostList. RefreshPostTask resets both to 1, JumpPageTask
	 * sets both to the chosen page, and the load-more and load-previous tasks move one end by a
	 * page.
	 */
	private int mCurrentPageStart;
	private int mCurrentPageEnd;
	/**
	 * Next comment page to fetch. It starts at 2 because the post arrives with its first comment
	 * page already in commentList. LoadMoreCommentTask raises it only when a fetch returns
	 * comments.
	 */
	private int mCommentPageToLoad;
	/**
	 * Target post id for PostCommentTask and for quoted replies. initData overwrites this -1 start
	 * value with the intent extra (0 if absent), and onCommentPressed and onReplyPressed overwrite
	 * it again.
	 */
	private int mPid = -1;
	private View mFootView;
	private Dialog mLoadingDialog;
	/**
	 * Tracks whether the footer is visible. The footer view stays in the list for the screen's
	 * whole life, and showFooter and hideFooter only toggle its visibility.
	 */
	private boolean mFooterAdded;
	private int mPostsPerPage;
	/**
	 * Reply count plus one, so the first post is counted. RefreshPostTask divides it by
	 * mPostsPerPage to get the thread page count.
	 */
	private int mReplies;
	/**
	 * Rows for the adapter. Index 0 is the host post. Load-more and jump results go after it, and
	 * load-previous results are inserted at index 1.
	 */
	private List<ForumPostDetailX32> mPostList;
	/**
	 * Scratch list reused by the paging tasks and cleared before each fill. LoadLastPageTask reads
	 * its size afterwards to choose the scroll position.
	 */
	private ArrayList<ForumPostDetailX32> mMoreList;
	/**
	 * Form token sent with comments, replies and supports. It starts from the intent and is
	 * replaced by RefreshPostTask, GetFormHashTask, PostReplyTask and CollectThreadTask.
	 * PostCommentTask stops early when it is null.
	 */
	private String mFormhash;
	private String mAuthorId;
	private EditText mContentEditText;
	private ToolboxForForum mToolboxWidget;
	/**
	 * Captcha hash and user answer, filled by GetFormHashTask and its dialog. PostReplyTask sends
	 * them only when mNeedSecurityCode is set.
	 */
	private String mSecurityHash;
	private String mSecurityCode;
	private AppDataHelper mAppDataHelper;
	private Button mSendButton;
	private LoadingWidget mLoadingView;
	private PullToRefreshListView mListView;
	private ImageView mMoreImageView;
	private ImageView mVoiceImageView;
	private String mAccount;
	/**
	 * Set while a reply submission is in progress. While it is true, postReplyToThread does
	 * nothing.
	 */
	private boolean mForbidPost;
	private int mFid;
	private ImageLoader mImageLoader;
	/**
	 * URLs of images uploaded by SendImageAndPostTask. PostReplyTask appends them to the message,
	 * and its onPostExecute clears the list whatever the result.
	 */
	private List<String> mImageUrlList;
	private boolean mAllowGetAttach = true;
	/**
	 * True when the thread's ordertype is "1". sortAndAddToPostList then sorts each batch in
	 * reverse and keeps the first floor at the front.
	 */
	private boolean mInverted = false;
	/**
	 * One-shot flag that forces a recycled header row to rebind. The header branch of getView
	 * clears it again after use.
	 */
	private boolean mRefreshFirstFloor=false;
	private ImageView mNoticeImageView;
	/**
	 * Before any refresh this is the number of comment pages, computed in initData.
	 * RefreshPostTask replaces it with the number of thread pages.
	 */
	private int mMaxPage;
	private Button mJumpButton;
	/**
	 * Set by getPostData. The next RefreshPostTask result then decides between the list, the empty
	 * layout and the fail layout, and clears the flag.
	 */
	private boolean mIsFirst;
	private boolean mAuthorOnly = false;
	private ForumPostListViewAdapter mAdapter;
	private int mMode = MODE_NORMAL;
	/**
	 * Page number shown on the jump button. setCurrentPageNum works it out from the scroll
	 * position, and it is the starting value in the jump dialog.
	 */
	private int mShowPage;
	private DialogForJump mDialogForJump;
	private boolean mNeedSecurityCode = false;
	/**
	 * Cookies from the captcha dialog, sent with the reply so the server can match the answer to
	 * the captcha it issued.
	 */
	private String mCookies;
	/**
	 * True when a stored draft matched this thread. onPause then saves even an emptied box, so
	 * clearing the text also overwrites the old draft.
	 */
	private boolean mDraft = false;
	/**
	 * Decides what the input box targets. Only REPLY_THREAD saves a draft, a value other than
	 * REPLY_THREAD makes PostReplyTask send quote fields, and COMMENT_POST disables the more
	 * button.
	 */
	private ReplyType mReplyType = ReplyType.REPLY_THREAD;
	/**
	 * Every player created by setVideoViews. onStop releases all of them unless a full-screen
	 * switch is under way.
	 */
	private List<VideoPlayerForList> mVideosList;
	private VideoPlayerForList mFullScreenVideo;
	/**
	 * Set just before the full-screen activity starts, so the onStop that follows keeps the
	 * players alive. That onStop clears it again.
	 */
	private boolean mGotoFullScreen = false;
	/**
	 * Thread support count from RefreshPostTask's recommend_add. The header's support tap
	 * increases it locally before the request is sent.
	 */
	private int mThreadSupportCount = 0;
	private boolean mAnonymous;
	private String mGameName;
	/**
	 * Kept as a field so the register popup can call back after a visitor account passes the
	 * check.
	 */
	private ForumRegisterUtils.OnCheckListener mOnCheckListener;
	
	/**
	 * The order of calls matters. initView creates mListView and the footer, initData needs them
	 * to attach the adapter and set the footer text, and getPostData needs the adapter from
	 * initData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogHelper.i(TAG, "onCreate");
		
	    setContentView(R.layout.forum_more_comment_layout);
		setStatusBar(findViewById(R.id.common_titlebar));
		Commons.setBottomPadding(this);
	    Commons.fixAndroidBug5497(this, true);
		// The keyboard stays hidden on entry, and the window resizes when the keyboard appears so
		// the input bar stays above it.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		initView();
		initData();
		initListener();
		getPostData();
	}
	
	/**
	 * Stores a copy of the post made by the copy constructor. It must run before the activity
	 * starts, or getPostData shows the empty layout and mMaxPage stays 0.
	 */
	public static void setData(ForumPostDetailX32 post){
		sCommentPostDetail = new ForumPostDetailX32(post);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogHelper.i(TAG, "onActivityResult");
		if (requestCode == REQUEST_CODE_FULL_SCREEN) {
			if (mFullScreenVideo != null && data != null) {
				// -1 is the default when the extra is missing. A positive position resumes the
				// inline player from where full screen stopped, and 0 or no position releases it.
				long position = data.getLongExtra("key_of_position", -1);
				if (position > 0) {
					mFullScreenVideo.seekToPosition(position);
					mFullScreenVideo.startVideo();
				} else {
					mFullScreenVideo.release();
				}
			}
		} else {
			// Any other returning activity rebuilds the list from the static post. The flag makes
			// the header row rebind instead of reusing its old view.
			mRefreshFirstFloor = true;
			getPostData();
		}
	}

	@Override
	protected void onResume() {
		LogHelper.i(TAG, "onResume");
		super.onResume();
		// Re-reads the shared static selection of images into the toolbox. The notice icon and
		// send button then match the current selection and text.
		mToolboxWidget.setSelectedImages();
		adjustAfterDataChange();
	}

	@Override
	protected void onStop() {
		LogHelper.i(TAG, "onStop");
		// Players are released on a normal stop. A stop caused by opening full screen keeps them
		// and resets the flag, so the next stop releases them.
		if (!mGotoFullScreen) {
			for (VideoPlayerForList videoPlayer : mVideosList) {
				videoPlayer.release();
			}
		} else {
			mGotoFullScreen = false;
		}
		super.onStop();
	}

	@Override
	protected void onPause() {
		LogHelper.i(TAG, "onPause");
		super.onPause();
		// The condition reduces to text present or draft restored. Example: no stored draft and an
		// empty box saves nothing; a restored draft whose text was then cleared saves empty
		// content over it.
		if (mReplyType == ReplyType.REPLY_THREAD
				&& (mContentEditText.length() > 0 && !mDraft || mDraft)) {
			try {
				JSONObject draft = new JSONObject();
				draft.put("tid", mTid);
				draft.put("content", mContentEditText.getText());
				draft.put("contentFocus", mContentEditText.getSelectionEnd());
				draft.put("gameName", mGameName);
				draft.put("account", mAccount);
				// Only one draft exists across all threads, so saving here replaces any draft
				// stored for another thread.
				mAppDataHelper.putString("forum_reply_draft", draft.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initView() {
		mContentEditText = (EditText) findViewById(R.id.content_edittext);
		mContentEditText.setHint(getResources().getString(R.string.comment_tips));
		// Caps the input at 60 characters. Voice text, emotion keys and fast-input text all go
		// into the same box, so they count against the cap too.
		mContentEditText.setFilters(new InputFilter[]{
		        new InputFilter.LengthFilter(60)  
		  });  
		mSendButton = (Button) findViewById(R.id.send_button);
		// showSendButton at the end of this method makes the send button visible again and hides
		// the jump button.
		mSendButton.setVisibility(View.INVISIBLE);
		mJumpButton = (Button) findViewById(R.id.jump_button);
		mJumpButton.bringToFront();
		mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box_layout);
		
		TextView titleTextView = (TextView) findViewById(R.id.titlebar_title);
		titleTextView.setText("更多点评");
		

		mNoticeImageView = (ImageView) findViewById(R.id.more_notice_imageview);
		mLoadingView = (LoadingWidget) findViewById(R.id.post_loading_view);
		mListView = (PullToRefreshListView) findViewById(R.id.lv_post_content_list);
		findViewById(R.id.titlebar_title_layout).setBackgroundColor(getResources().getColor(R.color.forum_main_title_red));
		mMoreImageView = (ImageView) findViewById(R.id.more_imageview);
		mVoiceImageView = (ImageView) findViewById(R.id.voice_imageview);
		mLoadingDialog = new DialogLoading(this, "加载中...");
		// The footer is inflated without attaching and then added once as a list footer. It stays
		// there, and later code only changes its visibility, text and loading animation.
		mFootView = LayoutInflater.from(this).inflate(
				R.layout.forum_thread_detail_footer, mListView.getRefreshableView(), false);
		mListView.getRefreshableView().addFooterView(mFootView);
		mMoreImageView.setVisibility(View.GONE);
		showSendButton();
	   
	    
		// At this point mCommentPageToLoad and mMaxPage are both still 0, so 0 > 0 is false and
		// the footer reads "加载更多". initData calls showFooter again once the real values are set.
		showFooter();
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			mTid = intent.getIntExtra(KEY_FOR_TID, 0);
			// Replaces the -1 start value of mPid, using 0 when the extra is missing.
			mPid = intent.getIntExtra(KEY_FOR_PID, 0);
			mFormhash = intent.getStringExtra(KEY_FOR_FORM_HASH);
			mAnonymous = intent.getBooleanExtra(KEY_FOR_ANOYMOUS, false);
			LogHelper.i("ClickableURLSpan","mTid:"+mTid);
			LogHelper.i("ClickableURLSpan","mPid:"+mPid);
			LogHelper.i("ClickableURLSpan","mAnonyMous:"+mAnonymous);
		}
		mPostList = new ArrayList<ForumPostDetailX32>();
        mCurrentPageStart = 1;
        mCurrentPageEnd = 1;
        mShowPage = 1;
        // Page 1 of the comments is the list the static post already holds, so the first footer
        // tap asks for page 2.
        mCommentPageToLoad = 2;
        mPostsPerPage = ForumUrlHelperX32.POSTS_PER_PAGE;
        mMaxPage = 0;
        // Page count is the comment total divided by the size of the first batch, rounded up.
        // Example: 23 comments with 10 in commentList gives 2 remainder 3, so mMaxPage is 3. A
        // null post or empty list leaves it at 0.
        if(sCommentPostDetail!=null&&sCommentPostDetail.commentList.size()>0){
        	mMaxPage = sCommentPostDetail.commentCount / sCommentPostDetail.commentList.size();
        	if(sCommentPostDetail.commentCount % sCommentPostDetail.commentList.size() != 0){
        		++mMaxPage;
        	}
        }
		// With the counts now set, the footer reads "暂无更多" when page 2 is already past mMaxPage.
		// Example: 8 comments, 10 per batch: mMaxPage is 1, and 2 > 1.
		showFooter();
		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		mImageUrlList = new ArrayList<String>();
		mMoreList = new ArrayList<ForumPostDetailX32>();
		mAdapter = new ForumPostListViewAdapter();
		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(R.color.news_item_divider_color)));
	    mListView.getRefreshableView().setDividerHeight(0);
	    mListView.getRefreshableView().setFooterDividersEnabled(false);
	    // Pull gestures are switched off, so in this screen more comments come only from tapping
	    // the footer.
	    mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		RequestQueue queue = ((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue();
		ImageLruCache imageCache = ImageLruCache.getInstance(getApplicationContext());
		// Volley ImageLoader that uses the app-wide request queue and the shared LRU image cache
		// for avatars.
		mImageLoader = new ImageLoader(queue, imageCache);
		mVideosList = new ArrayList<VideoPlayerForList>();
		mGameName = AppDataHelper.getInstance(this).getString("game_current_game_name", null);
		mAccount=AppDataHelper.getInstance(this).getAccount(this );
		if (mAccount == null || mAccount.isEmpty()) {
			// A missing account is stored as "visitor", and that value also takes part in the
			// draft matching below.
			mAccount = "visitor";
		}
		String draftStr = mAppDataHelper.getString("forum_reply_draft", null);
		LogHelper.i(TAG+"Draft", draftStr);
		LogHelper.i(TAG+"Draftmaccount=", mAccount);
		if (draftStr != null && !draftStr.isEmpty()) {
			try {
				JSONObject draft = new JSONObject(draftStr);
				int tid = draft.getInt("tid");
				String content = draft.getString("content");
				int contentFocus = draft.getInt("contentFocus");
				String gameName = draft.getString("gameName");
				String account = draft.getString("account");
				// A draft is restored only for the same thread id and game name, and only when the
				// accounts match or either side is "visitor". Example: a draft saved as visitor
				// comes back after logging in.
				if (tid == mTid && gameName.equals(mGameName)
						&& (account.equals(mAccount) || account.equals("visitor") || mAccount.equals("visitor"))) {
					mDraft = true;
					mContentEditText.setText(content);
					mContentEditText.setSelection(contentFocus);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@SuppressLint("ClickableViewAccessibility") private void initListener() {
		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
		findViewById(R.id.titlebar_main_Layout).setOnClickListener(this);
		findViewById(R.id.titlebar_right_layout1).setOnClickListener(this);
		findViewById(R.id.titlebar_right_layout2).setOnClickListener(this);
		findViewById(R.id.titlebar_right_layout4).setOnClickListener(this);
		mVoiceImageView.setOnClickListener(this);
		mMoreImageView.setOnClickListener(this);
		mSendButton.setOnClickListener(this);
		mJumpButton.setOnClickListener(this);
		mContentEditText.setOnClickListener(this);
		mListView.setOnRefreshListener(this);
		mToolboxWidget.setOnVoiceInputListener(new ToolboxForForum.OnVoiceInputListener() {
            public void onVoiceInput(String result) {
                // Recognised speech is inserted at the cursor start rather than replacing the
                // text.
                int start = mContentEditText.getSelectionStart();
                Editable editable = mContentEditText.getText();
                editable.insert(start,result);
            }			
		});
		mToolboxWidget.setOnEmotionSelectedListener(new ToolboxForForum.OnEmotionSelectedListener() {
			
            public void onEmotionSelected(String key) {
                int start = mContentEditText.getSelectionStart();
                Editable editable = mContentEditText.getText();
                editable.insert(start,key);
            }

            public void onEmotionDelete() {
                ForumHelper.deleteEmotionInEditText(mContentEditText);
            }
        });
		mToolboxWidget.setOnFastInputListener(new ToolboxForForum.OnFastInputListener() {

			@Override
			public void onFastInput(String s) {
				// A fast-input phrase replaces the whole box, and the cursor goes to its end.
				mContentEditText.setText(s);
				mContentEditText.setSelection(s.length());
			}
		});
		mToolboxWidget.setOnImageDeleteListener(new ToolboxForForum.OnImageDeleteListener() {

			@Override
			public void onImageDelete(String uri) {
				// Deleting an image may leave nothing to send, so the notice icon and send button
				// are recomputed.
				adjustAfterDataChange();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Touching or scrolling the list returns the input to a thread reply. It also
				// hides the toolbox and keyboard.
				resetSendStatus();
			}
		});
		mListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					resetSendStatus();
				}
				// Returning false lets the list handle the touch as usual after the reset.
				return false;
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				resetSendStatus();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Uses the row three above the end of the visible range. Example: first visible 20
				// with 8 visible gives 25, which setCurrentPageNum turns into a page number.
				int firstVisiblePosition = firstVisibleItem + visibleItemCount - 3;
				setCurrentPageNum(firstVisiblePosition);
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
				// Called after every edit, so the send button and image notice follow the text
				// length.
				adjustAfterDataChange();
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
		    onBackPressed();
			break;
		case R.id.send_button:
			onSendPressed();
			break;
		case R.id.more_imageview:
			onMoreButtonPress();
			break;
		case R.id.voice_imageview:
			mToolboxWidget.startRecognize();
			break;
		case R.id.jump_button:
			onJumpPressed();
			break;
		// Tapping the input box hides the toolbox so the keyboard has room.
		case R.id.content_edittext:
			mToolboxWidget.setVisibility(View.GONE);
			break;
		case R.id.titlebar_main_Layout:
			slideToTop();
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
		default:
			break;
		}
	}

	private void onAuthorOnlyPressed() {
		// The list holds the static post from getPostData, so it is empty only when no post was
		// set.
		if (mPostList.size() == 0) {
			ToastUtils.showShort(this, getString(R.string.just_wait));
			return;
		}
		// Toggles the filter and refetches page 1 with mAuthorId. The loading dialog is replaced
		// so it shows the matching on or off text.
		mAuthorOnly = !mAuthorOnly;
		if (mAuthorOnly) {
			mLoadingDialog = new DialogLoading(this, getString(R.string.show_author_only));
		} else {
			mLoadingDialog = new DialogLoading(this, getString(R.string.cancel_author_only));
		}
		try {
			mLoadingDialog.show();
		} catch (Exception e) {
		}
		new RefreshPostTask().execute();
	}

	private void onCollectPressed() {
		// Not logged in leads to the login screen. A visitor account must pass the register popup
		// before CollectThreadTask runs, and other accounts collect at once.
		if (mAppDataHelper.isLogin(this, false)) {
			int isVisitor = AppDataHelper.getInstance(this).getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS);
			if (Constants.IS_FORUM_VISTOR == isVisitor) {
				mOnCheckListener = new ForumRegisterUtils.OnCheckListener() {
					
					@Override
					public void onCheckDone(boolean success) {
						if (success) {
							new CollectThreadTask().execute();
						}
					}
				};
				ForumRegisterUtils registerUtils = new ForumRegisterUtils(this, mGameName, mOnCheckListener);
				registerUtils.registerPopup();
			} else {
				new CollectThreadTask().execute();
			}
		} else {
			Commons.gotoLoginActivity(this);
		}
	}
	
	private void onSharePressed() {
		if (mPostList.size() > 0) {
			ForumPostDetailX32 post = mPostList.get(0);
			String title = post.subject;
			// Share text is the first row's message with its HTML removed. The avatar serves as
			// the share image and the link is the thread URL.
			String text = Html.fromHtml(post.message).toString();
			String imgUrl = post.avatar_src;
			String url =ForumUrlHelperX32.shareThreadUrl(this, mTid);
			ShareUtils.share(this, title, text, imgUrl ,url);
		}
	}
	private void onSendPressed() {
		// Sends the text as a comment on mPid through PostCommentTask, whatever mReplyType is.
		String message = mContentEditText.getText().toString();
		new PostCommentTask(message).execute();
	}

	private void onJumpPressed() {
		if (mPostList.size() == 0) {
			ToastUtils.showShort(this, "请加载完成后再进行此操作");
			return;
		}
		mDialogForJump = new DialogForJump(this);
		// The dialog starts at mShowPage and accepts 1 to mMaxPage. -1 gets the prompt to enter a
		// page number, and any other out-of-range value gets the page-does-not-exist toast.
		mDialogForJump.setData(mShowPage, mMaxPage, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int pageNumber = mDialogForJump.getPageNumber();
				if(pageNumber > 0 &&pageNumber <= mMaxPage) {
					mDialogForJump.showLoadingImage();
					new JumpPageTask(pageNumber).execute();
				} else if (-1 == pageNumber) {
					ToastUtils.showShort(ForumMoreCommentActivityX32.this, "请输入页数");
				} else {
					ToastUtils.showShort(ForumMoreCommentActivityX32.this, "该页不存在，请重新输入");
				}
			}
		});
		mDialogForJump.show();
	}
	private void onCommentPressed(ForumPostDetailX32 post) {
		// Any text already typed is dropped before the target changes. The hint then names the
		// floor and author, for example "点评5#name", and mPid is set to that post.
		if (mContentEditText.length() > 0) {
			mContentEditText.setText("");
		}
		mReplyType= ReplyType.COMMENT_POST;
		mContentEditText.setHint("点评" + post.position + "#" + post.author);
		mMoreImageView.setBackgroundResource(R.drawable.btn_add_disable);
		mPid = post.pid;
		if (mToolboxWidget.isShown()) {
			mToolboxWidget.setVisibility(View.GONE);
		}
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
		showSoftInput(mContentEditText, 0);
	}

	/**
	 * Same as onCommentPressed but as a post reply, so the more button keeps its normal selector
	 * and the toolbox can still be opened.
	 */
	private void onReplyPressed(ForumPostDetailX32 post) {
		if (mContentEditText.length() > 0) {
			mContentEditText.setText("");
		}
		mReplyType = ReplyType.REPLY_POST;
		mContentEditText.setHint("回复" + post.position + "#" + post.author);
		mMoreImageView.setBackgroundResource(R.drawable.forum_more_button_selector);
		mPid = post.pid;
		if (mToolboxWidget.isShown()) {
			mToolboxWidget.setVisibility(View.GONE);
		}
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
		showSoftInput(mContentEditText, 0);
	}
	
	private void onUserNameOrAvatarPressed(ForumPostDetailX32 post, ForumPostDetailX32 hostPost) {
		// When the thread is anonymous, tapping the host author only shows a hint. From a header
		// row the same post is passed twice, so an anonymous header always takes this branch.
		if (post.authorid == hostPost.authorid && mAnonymous) {
			ToastUtils.showShort(this, getResources().getString(R.string.forum_anonymous_hint));
		} else if(mAppDataHelper.isLogin(this, false)){
			ForumUrlHelperX32.goToUserCenter(this, post.authorid, post.author,
					post.avatar_src);
		}else {
			Commons.gotoLoginActivity(this);
		}
		
	}
	private void slideToTop() {
		// The smooth scroll is followed one second later by a direct jump to position 0, which
		// ends at the top even when the smooth scroll stopped short.
		mListView.smoothScrollToPosition(0);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setSelectionPosition(0);
			}
		}, 1000);
		
	}
	
	private void onMoreButtonPress() {
		// Does nothing while commenting on a post. Otherwise a tap either closes the toolbox or
		// opens its menu, and the keyboard is hidden.
		if (mReplyType != ReplyType.COMMENT_POST) {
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
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(this.getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Resets the target to a thread reply and hides the toolbox and keyboard. mPid is left as it
	 * was, so a later send still goes to the last chosen post.
	 */
	private void resetSendStatus() {
		mReplyType = ReplyType.REPLY_THREAD;
		mContentEditText.setHint(getString(R.string.comment_tips));
		mMoreImageView.setBackgroundResource(R.drawable.forum_more_button_selector);
		if (mToolboxWidget.getVisibility() == View.VISIBLE) {
			mToolboxWidget.setVisibility(View.GONE);
		}
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(this.getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void postReplyToThread() {
		// Returns while an earlier submission is still in progress, so a second tap does not start
		// a parallel chain.
		if (mForbidPost) {
			return;
		}
		if (!mAppDataHelper.isLogin(getApplicationContext(), false)) {
			Commons.gotoLoginActivity(this);
			return;
		} else {
			String message = mContentEditText.getText().toString();
			// A reply needs text or at least one selected image. Images alone are enough.
			if (message.length() == 0
					&& SelectImageAdapter.mSelectedImageList.size() == 0) {
				ToastUtils.showShort(this, "回复内容不能为空");
				return;
			} else {
				int isVisitor = AppDataHelper.getInstance(ForumMoreCommentActivityX32.this).getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS);
				// Visitor accounts must pass the register check before the
				// form is fetched. The stored draft is cleared just before that fetch.
				if (Constants.IS_FORUM_VISTOR == isVisitor) {
					mOnCheckListener = new ForumRegisterUtils.OnCheckListener() {
						
						@Override
						public void onCheckDone(boolean success) {
							if (success) {
								mAppDataHelper.putString("forum_reply_draft", "");
								new GetFormHashTask().execute();
							}
						}
					};
					ForumRegisterUtils registerUtils = new ForumRegisterUtils(this, mGameName, mOnCheckListener);
					registerUtils.registerPopup();
				} else {
					mAppDataHelper.putString("forum_reply_draft", "");
					new GetFormHashTask().execute();
				}
			}
		}
	}

	/**
	 * Sets the footer text by comparing the next comment page with mMaxPage. Example: mMaxPage 3
	 * after loading pages 2 and 3 gives mCommentPageToLoad 4, so it reads "暂无更多". The click
	 * listener is set whichever text shows, so every tap starts a LoadMoreCommentTask.
	 */
	private void showFooter() {
		mFootView.setVisibility(View.VISIBLE);
		mFootView.findViewById(R.id.iv_loading).clearAnimation();
		mFootView.findViewById(R.id.iv_loading).setVisibility(View.GONE);
		if(mCommentPageToLoad>mMaxPage){
			((TextView) mFootView.findViewById(R.id.foot_text)).setText("暂无更多");
		}else{
			((TextView) mFootView.findViewById(R.id.foot_text)).setText("加载更多");
		}
		mFootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap starts the spinner and switches the text to the loading string.
				// LoadMoreCommentTask calls showFooter again when it finishes.
				Animation loadAnimation = AnimationUtils.loadAnimation(
						ForumMoreCommentActivityX32.this, R.anim.loading_animation);
				mFootView.findViewById(R.id.iv_loading).startAnimation(loadAnimation);
				mFootView.findViewById(R.id.iv_loading).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.foot_text)).setTextColor(getResources().getColor(
						R.color.forum_main_text_gray_1));
				((TextView) findViewById(R.id.foot_text)).setText(getResources().getText(
						R.string.forum_loading));
				new LoadMoreCommentTask().execute();
			}
		});
		mFooterAdded = true;
	}
	
	private void hideFooter() {
		mFootView.setVisibility(View.GONE);
		mFooterAdded = false;
	}
	
	private void getPostData() {
		// No network request is made here. The list is rebuilt from the static post alone, and
		// mIsFirst is armed for the next RefreshPostTask.
		mIsFirst = true;
		if(sCommentPostDetail!=null){
			mPostList.clear();
			mPostList.add(sCommentPostDetail);
			mAdapter.setListData(mPostList);
		}else{
			mLoadingView.showEmptyLayout();
		}
	}
	
	private void setCurrentPageNum(int position) {
		if (position < 0) {
			position = 0;
		}
		// Turns a row position into a page number, offset by the first loaded page and capped at
		// mMaxPage. Example: position 25 with 10 per page and start page 1 gives 25/10+1 = 3.
		mShowPage = position / mPostsPerPage + 1;
		mShowPage = mShowPage + mCurrentPageStart - 1;
		if (mShowPage > mMaxPage) {
			mShowPage = mMaxPage;
		}
		mJumpButton.setText(mShowPage + "/" + mMaxPage + "页");
	}
	
	private void showSendButton() {
		mJumpButton.setVisibility(View.GONE);
		mSendButton.setVisibility(View.VISIBLE);
	}
	
	private void hideSendButton() {
	}

	private void adjustAfterDataChange() {
		// Selected images always count as content. Without images, the text length decides whether
		// the send button shows.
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
	
	private void setVideoViews(LinearLayout videoLinearLayout,
			List<String> videoUrlList, int contentWith) {
		// A row whose model has no video list keeps whatever players its layout already holds.
		if (videoLinearLayout == null || videoUrlList == null) {
			return;
		}
		final int videoCount = videoLinearLayout.getChildCount();
		// Children are removed from last to first, so removing one does not shift the indexes
		// still to be visited. Every child is cast to VideoPlayerForList, so the container must
		// hold nothing else.
		for (int i = videoCount - 1; i >= 0; i--) {
			VideoPlayerForList videoView = (VideoPlayerForList) videoLinearLayout.getChildAt(i);
			videoView.release();
			videoLinearLayout.removeView(videoView);
			mVideosList.remove(videoView);
		}
		for (String videoUrl : videoUrlList) {
			LogHelper.i(TAG, "video url -->" + videoUrl);
			final VideoPlayerForList videoPlayer = new VideoPlayerForList(this, videoUrl, contentWith);
			mVideosList.add(videoPlayer);
			videoPlayer.setOnFullScreenListener(new VideoPlayerForList.OnFullScreenListener() {
				@Override
				public void onEnterFullScreen() {
					// The flag and the saved player let onStop keep the players and let
					// onActivityResult resume this one. The URL and current position go to the
					// full-screen screen.
					mGotoFullScreen = true;
					mFullScreenVideo = videoPlayer;
					videoPlayer.pauseVideo();
					Intent intent = new Intent(ForumMoreCommentActivityX32.this, VideoFullScreenActivity.class);
					intent.putExtra("key_of_url", videoPlayer.getVideoUrl());
					intent.putExtra("key_of_position", videoPlayer.getCurrentPositon());
					startActivityForResult(intent, REQUEST_CODE_FULL_SCREEN);
				}

				@Override
				public void onExitFullScreen() {
				}
			});
			videoLinearLayout.addView(videoPlayer);
			// addView has already given the player LinearLayout params, so the cast holds. A 10 dp
			// top margin separates the videos.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoPlayer.getLayoutParams();
			params.topMargin = ScreenUtil.dip2px(10);
			videoPlayer.setLayoutParams(params);
		}
	}
	
	private void sortAndAddToPostList(ArrayList<ForumPostDetailX32> more, boolean append) {
	// When mInverted is set, more must hold at least one post, because its last element is read
	// unguarded. Example: positions 5,4,3,2,1 after sorting become 1,5,4,3,2, so the first floor
	// stays at the front.
	if (mInverted) {
			Collections.sort(more, new ForumPostDetailX32.PostInvertedComparator());
			ForumPostDetailX32 last = more.get(more.size() - 1);
			if (last.position == 1) {
				more.add(0, last);
				more.remove(more.size() - 1);
			}
		}
		// Appending puts the batch after the current rows. Otherwise it goes in at index 1, right
		// after the host post, for the previous page.
		if (append) {
			mPostList.addAll(more);
		} else {
			mPostList.addAll(1, more);
		}
	}
	
	/**
	 * The adapter copies the list passed to setListData, so later changes to mPostList show only
	 * after another setListData. The copy holds the same post objects, so edits inside a post show
	 * after notifyDataSetChanged.
	 */
	private class ForumPostListViewAdapter extends BaseAdapter {
		private List<ForumPostDetailX32> mList;
		private int ITEM_VIEW_TYPE_HOSTER = 0;
		private int ITEM_VIEW_TYPE_REPLY = 1;
		private int ITEM_VIEW_TYPE_COUNT = 2;

		public ForumPostListViewAdapter() {
			mList = new ArrayList<ForumPostDetailX32>();
		}

		public void setListData(List<ForumPostDetailX32> list) {
			mList.clear();
			for (ForumPostDetailX32 item : list) {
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
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// Returns the reply type for every position, so every row, position 0 included, is
			// built from forum_post_detail_item. The count of 2 keeps a slot for the header type.
			return ITEM_VIEW_TYPE_REPLY;
		}

		@Override
		public int getViewTypeCount() {
			return ITEM_VIEW_TYPE_COUNT;
		}

		@SuppressLint("SetJavaScriptEnabled") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int type = getItemViewType(position);
			// Header branch. It binds subject, body, videos, jump bar and thread-level support
			// from the post at this position.
			if (ITEM_VIEW_TYPE_HOSTER == type) {
				HeadViewHolder headHolder;
				if(convertView == null) {
					convertView = LayoutInflater.from(
							ForumMoreCommentActivityX32.this).inflate(
							R.layout.forum_post_detail_header_item,
							parent,
							false);
					headHolder = new HeadViewHolder();
					headHolder.avatarIv = (ImageView) convertView
							.findViewById(R.id.iv_post_detail_avatar);
					headHolder.phoneIv = (ImageView) convertView.findViewById(R.id.iv_post_icon_iphone);
					headHolder.subjectTv = (TextView) convertView
							.findViewById(R.id.tv_post_detail_subject);
					headHolder.authorTv = (TextView) convertView
							.findViewById(R.id.tv_post_detail_author);
					headHolder.otherTv = (TextView) convertView
							.findViewById(R.id.tv_post_detail_other);
					headHolder.contentTv = (TextView) convertView.findViewById(R.id.tv_post_detail_message);
					headHolder.attachTipsTv = (TextView) convertView.findViewById(R.id.tv_allow_get_attach_tips);
					headHolder.showTipsTv = (TextView) convertView.findViewById(R.id.tv_reply_to_show_tips);
					headHolder.jumpLLayout = (LinearLayout) convertView.findViewById(R.id.llayout_jump);
					headHolder.gotoFirstRLayout = (RelativeLayout) convertView.findViewById(R.id.rlayout_goto_first);
					headHolder.loadLastRLayout = (RelativeLayout) convertView.findViewById(R.id.rlayout_load_last);
					headHolder.videoLLayout = (LinearLayout) convertView.findViewById(R.id.llayout_video);
					headHolder.supportIv = (ImageView) convertView.findViewById(R.id.iv_support);
					headHolder.supportCountTv = (TextView) convertView.findViewById(R.id.tv_support_count);
					convertView.setTag(headHolder);
				} else {
					headHolder = (HeadViewHolder) convertView.getTag();
					// A recycled header view is returned unchanged unless mRefreshFirstFloor is
					// set. That flag is cleared here, so only one rebind happens per setting.
					if(!mRefreshFirstFloor){
						return convertView;
					}else{
						mRefreshFirstFloor=false;
					}
				}
				final ForumPostDetailX32 post = mList.get(position);
			// A missing avatar URL is built from the author id and written back into the model, so
			// later binds reuse it.
			if(post.avatar_src==null||post.avatar_src.isEmpty()){
				post.avatar_src=ForumUrlHelperX32.makeAvatarUrl(ForumMoreCommentActivityX32.this, post.authorid);	
			}	
			// An anonymous thread hides the host avatar. URLs that fail verifyURL also fall back
			// to the default image.
			if(Commons.verifyURL(post.avatar_src) && !mAnonymous) {
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(
						headHolder.avatarIv, R.drawable.noavatar_middle, R.drawable.noavatar_middle);
					mImageLoader.get(post.avatar_src, listener);
				}else{
					headHolder.avatarIv.setImageResource(R.drawable.noavatar_middle);
				}
			if (8 == post.status) {
				headHolder.phoneIv.setVisibility(View.VISIBLE);
		    } else {
		    	headHolder.phoneIv.setVisibility(View.GONE);
		    }
				// Messages with a media class or the word "video" get a view-original link. It
				// opens the thread's share URL in NewsDetailActivity with mode 2.
				if(post.message.toLowerCase().contains("class=\"media\"")||post.message.toLowerCase().contains("video")){
					TextView originalTextView = (TextView) convertView.findViewById(R.id.tv_view_original);
					originalTextView.setVisibility(View.VISIBLE);
					originalTextView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent =new Intent(ForumMoreCommentActivityX32.this,NewsDetailActivity.class);
							NewsItem item =new NewsItem();
							item.url=ForumUrlHelperX32.shareThreadUrl(ForumMoreCommentActivityX32.this, mTid);
							intent.putExtra("news_item", item );
							intent.putExtra("key_for_mode", 2);
							startActivity(intent);
						}
					});
				}
			// Html.fromHtml removes tags from the subject, and the filter runs next. If the
			// filter's regex fails, the subject keeps its unfiltered text.
			String subject = Html.fromHtml(post.subject).toString();
			try {
				subject=StringUtils.StringFilter(subject);
			} catch (PatternSyntaxException e) {
				
				e.printStackTrace();
			}
			headHolder.subjectTv.setText(subject);
			headHolder.subjectTv.setTextColor(getResources().getColor(R.color.text_color));
			if(mAnonymous) {
				headHolder.authorTv.setText(getString(R.string.forum_anonymous));
			} else {
				headHolder.authorTv.setText(post.author);
			}
			// Content width is the list's measured width minus the thread content margins.
			// HtmlHelper and the video players size their content to it.
			int contentWith = mListView.getMeasuredWidth() - 
					getResources().getDimensionPixelSize(R.dimen.forum_thread_content_margin_left) - 
					getResources().getDimensionPixelSize(R.dimen.forum_thread_content_margin_right);
			setVideoViews(headHolder.videoLLayout, post.videoUrlList, contentWith);
			// The processed HTML is written back into post.message, so each later bind starts from
			// already processed text.
			post.message = HtmlHelper.preDealHtmlCode(ForumMoreCommentActivityX32.this, post.message);
			HtmlHelper.setContent(ForumMoreCommentActivityX32.this, headHolder.contentTv,
			post.message, contentWith, false, R.color.forum_main_text_gray_1);
			post.dateline = post.dateline.replace("&nbsp;", "");
			headHolder.otherTv.setText(Html.fromHtml(post.dateline));
			if(!mAllowGetAttach) {
				headHolder.attachTipsTv.setVisibility(View.VISIBLE);
			} else {
				headHolder.attachTipsTv.setVisibility(View.GONE);
			}
			// For a hidden post the tip opens the keyboard, and the body loses its bottom padding.
			// Otherwise the tip hides and a 20 dp bottom padding is restored.
			if (post.hide) {
				headHolder.showTipsTv.setVisibility(View.VISIBLE);
				headHolder.showTipsTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
						showSoftInput(mContentEditText, 0);
					}
				});
				headHolder.contentTv.setPadding(0, 0, 0, 0);
			} else {
				headHolder.showTipsTv.setVisibility(View.GONE);
				headHolder.contentTv.setPadding(0, 0, 0, ScreenUtil.dip2px(20));
			}
			// Normal mode shows the body and removes the jump-bar listeners. Jump mode hides the
			// body and wires go-to-first to RefreshPostTask and load-previous to LoadLastPageTask.
			if (mMode == MODE_NORMAL) {
				headHolder.jumpLLayout.setVisibility(View.GONE);
				headHolder.contentTv.setVisibility(View.VISIBLE);
				headHolder.gotoFirstRLayout.setOnClickListener(null);
				headHolder.loadLastRLayout.setOnClickListener(null);
			} else {
				headHolder.jumpLLayout.setVisibility(View.VISIBLE);
				headHolder.contentTv.setVisibility(View.GONE);
				headHolder.gotoFirstRLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							mLoadingDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						new RefreshPostTask().execute();
					}
				});
				headHolder.loadLastRLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							mLoadingDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						new LoadLastPageTask().execute();
					}
				});
			}
			headHolder.authorTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onUserNameOrAvatarPressed(post, post);
				}
			});
			headHolder.avatarIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onUserNameOrAvatarPressed(post, post);
				}
			});
			headHolder.contentTv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						resetSendStatus();
					}
					return false;
				}
			});
			final ImageView finalImageView = headHolder.supportIv;
			final TextView finalTextView = headHolder.supportCountTv;
			// Thread-level support is checked and sent with -1 in the pid slot, while reply rows
			// pass their own post.pid.
			if (ForumSupportTask.hasSupported(getApplicationContext(), mTid, -1)) {
				finalImageView.setImageResource(R.drawable.btn_nice_pressed);
	    	} else {
	    		finalImageView.setImageResource(R.drawable.forum_thread_support_button_selector);
	    	}
			if (mThreadSupportCount > 0) {
				finalTextView.setText(Commons.convertCount(mThreadSupportCount));
	    	}
			// The count and icon change before the request is sent. The hasSupported check stops a
			// second tap from counting twice.
			headHolder.supportIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mAppDataHelper.isLogin(ForumMoreCommentActivityX32.this, false)) {
						Commons.gotoLoginActivity(ForumMoreCommentActivityX32.this);
					} else if (!ForumSupportTask.hasSupported(getApplicationContext(), mTid, -1)){
						mThreadSupportCount++;
						finalTextView.setText(Commons.convertCount(mThreadSupportCount));
						finalImageView.setImageResource(R.drawable.btn_nice_pressed);
						new ForumSupportTask(getApplicationContext(), mFormhash, mTid, -1).execute();
					}
				}
			});
						
			} else {
				ViewHolder holder;
				if (convertView == null) {
					convertView = LayoutInflater.from(
							ForumMoreCommentActivityX32.this).inflate(
							R.layout.forum_post_detail_item, parent, false);
					holder = new ViewHolder();
					holder.avatarIv = (ImageView) convertView
							.findViewById(R.id.iv_post_detail_avatar);
					holder.authorTv = (TextView) convertView
							.findViewById(R.id.tv_post_detail_author);
					holder.phoneIv = (ImageView) convertView.findViewById(R.id.iv_post_icon_iphone);
					holder.timeTv = (TextView) convertView
							.findViewById(R.id.tv_post_detail_time);
					holder.floorTv = (TextView) convertView
							.findViewById(R.id.tv_post_detail_floor);
					holder.sofaFlagTv = (TextView) convertView
							.findViewById(R.id.tv_post_detail_sofa_label);
					holder.contentTv = (TextView) convertView
							.findViewById(R.id.tv_post_detail_message);
					holder.optionIv = (ImageView) convertView
							.findViewById(R.id.iv_option);
					holder.supportIv = (ImageView) convertView.findViewById(R.id.iv_support);
					holder.supportCountTv = (TextView) convertView.findViewById(R.id.tv_support_count);
					holder.authorFlagTv = (TextView) convertView.findViewById(R.id.tv_thread_author_label);
					holder.recommendFlagTv = (TextView) convertView.findViewById(R.id.tv_thread_recommend_label);
					holder.replyPostTv = (TextView) convertView.findViewById(R.id.tv_post_detail_original);
					holder.videoLLayout = (LinearLayout) convertView.findViewById(R.id.llayout_video);
					holder.commentWidget = (CommentWidget) convertView.findViewById(R.id.widget_comment);
					holder.replyLayout = (RelativeLayout) convertView.findViewById(R.id.rl_post_detail_original);
					holder.replyTimeTv = (TextView) convertView.findViewById(R.id.tv_post_detail_original_time);
					holder.optionLayout = (LinearLayout) convertView.findViewById(R.id.llayout_option);
					holder.commentTv = (TextView) convertView.findViewById(R.id.tv_comment);
					holder.replyTv = (TextView) convertView.findViewById(R.id.tv_reply);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				final ForumPostDetailX32 post = mList.get(position);
				// The host post is always row 0 of the adapter copy, and for row 0 itself post and
				// hostPost are the same object.
				final ForumPostDetailX32 hostPost =mList.get(0);
				// When the thread is anonymous, every row by the host author shows the anonymous
				// name and default avatar. Other authors show normally.
				if (post.authorid == hostPost.authorid && mAnonymous) {
					holder.avatarIv.setImageResource(R.drawable.noavatar_middle);
					holder.authorTv.setText(getString(R.string.forum_anonymous));
				} else {
					if(post.avatar_src==null||post.avatar_src.isEmpty()){
						post.avatar_src=ForumUrlHelperX32.makeAvatarUrl(ForumMoreCommentActivityX32.this, post.authorid);	
					}	
				    if(Commons.verifyURL(post.avatar_src)) {
					    ImageLoader.ImageListener listener1 = ImageLoader.getImageListener(
							holder.avatarIv, R.drawable.noavatar_middle, R.drawable.noavatar_middle);
					    mImageLoader.get(post.avatar_src, listener1);
				    }else{
					    holder.avatarIv.setImageResource(R.drawable.noavatar_middle);
			    	}
					if (8 == post.status) {
						holder.phoneIv.setVisibility(View.VISIBLE);
				    } else {
				    	holder.phoneIv.setVisibility(View.GONE);
				    }
					holder.authorTv.setText(post.author);
				}
				// A positive number gives a floor label: positions 2, 3 and 4 get the special
				// names, and any other position reads "第N楼", for example "第7楼". A number of 0 or
				// less shows the recommend label and no floor.
				if (post.number > 0) {
					holder.recommendFlagTv.setVisibility(View.GONE);
					if (post.position == 2) {
						holder.sofaFlagTv.setText("沙发");
						holder.sofaFlagTv.setVisibility(View.VISIBLE);
						holder.floorTv.setVisibility(View.GONE);
					} else if (post.position == 3) {
						holder.sofaFlagTv.setText("板凳");
						holder.sofaFlagTv.setVisibility(View.VISIBLE);
						holder.floorTv.setVisibility(View.GONE);
					} else if (post.position == 4) {
						holder.sofaFlagTv.setText("地板");
						holder.sofaFlagTv.setVisibility(View.VISIBLE);
						holder.floorTv.setVisibility(View.GONE);
					} else {
						holder.floorTv.setText("第" + post.position + "楼");
						holder.floorTv.setVisibility(View.VISIBLE);
						holder.sofaFlagTv.setVisibility(View.GONE);
					}
				} else {
					holder.recommendFlagTv.setVisibility(View.VISIBLE);
					holder.floorTv.setVisibility(View.GONE);
					holder.sofaFlagTv.setVisibility(View.GONE);
				}
				int contentWith = mListView.getMeasuredWidth() - 
						getResources().getDimensionPixelSize(R.dimen.forum_post_content_margin_left) - 
						getResources().getDimensionPixelSize(R.dimen.forum_post_content_margin_right);
				setVideoViews(holder.videoLLayout, post.videoUrlList, contentWith);
				String msg = HtmlHelper.preDealHtmlCode(ForumMoreCommentActivityX32.this, post.message);
				String[] msgs = HtmlHelper.spiltHtmlCode(msg);
				// A message that splits into two parts with a non-empty first part shows that part
				// as a quoted block and the second part as the body. If the quote splits further,
				// its first piece goes to the time line in lighter gray.
				if (msgs != null && msgs.length == 2 && msgs[0] != null && msgs[0].length() > 0) {
					holder.replyLayout.setVisibility(View.VISIBLE);
					String[] subTxs = HtmlHelper.spiltReplyText(msgs[0]);
					if (subTxs != null && subTxs.length > 1) {
						HtmlHelper.setContent(ForumMoreCommentActivityX32.this, holder.replyTimeTv, subTxs[0],
								contentWith, true, R.color.forum_main_text_gray_2);
						HtmlHelper.setContent(ForumMoreCommentActivityX32.this, holder.replyPostTv, subTxs[1],
								contentWith, true, R.color.forum_main_text_gray_1);
					} else {
						HtmlHelper.setContent(ForumMoreCommentActivityX32.this, holder.replyPostTv, msgs[0],
								contentWith, true, R.color.forum_main_text_gray_1);
					}
					HtmlHelper.setContent(ForumMoreCommentActivityX32.this, holder.contentTv,
							msgs[1], contentWith, false, R.color.forum_main_text_gray_1);
				} else {
					holder.replyLayout.setVisibility(View.GONE);
					HtmlHelper.setContent(ForumMoreCommentActivityX32.this, holder.contentTv,
							msg, contentWith, false, R.color.forum_main_text_gray_1);
				}
				// The comment widget gets the post's comment list and total. Comments added to
				// sCommentPostDetail therefore show up here on the next bind.
				holder.commentWidget.setData(post.commentList, post.commentCount, false);
				holder.commentWidget.setOnUserClickListener(new CommentWidget.OnUserClickListener() {
					@Override
					public void onClick(ForumPostDetailX32.Comment comment) {
						if (mAppDataHelper.isLogin(getApplicationContext(), false)) {
							ForumUrlHelperX32.goToUserCenter(
									ForumMoreCommentActivityX32.this, comment.authorId, comment.author,
									comment.avatar);
						} else {
							Commons.gotoLoginActivity(ForumMoreCommentActivityX32.this);
						}
					}
				});
				// Stripping &nbsp; on the model itself means every bind after the first finds
				// nothing left to strip.
				post.dateline = post.dateline.replace("&nbsp;", "");
				// Html.fromHtml turns any remaining entities into text.
				holder.timeTv.setText(Html.fromHtml(post.dateline));
				// Every bind starts with the option menu collapsed, and the option icon itself is
				// hidden further down.
				holder.optionLayout.setVisibility(View.GONE);
				final LinearLayout optionLayout = holder.optionLayout;
				holder.optionIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (optionLayout.isShown()) {
							optionLayout.setVisibility(View.GONE);
						} else {
							optionLayout.setVisibility(View.VISIBLE);
						}
					}
				});
				holder.optionIv.setVisibility(View.GONE);
				holder.commentTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onCommentPressed(post);
					}
				});
				holder.replyTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onReplyPressed(post);
					}
				});
				final ImageView finalImageView = holder.supportIv;
				final TextView finalTextView = holder.supportCountTv;
				// Each reply row checks and sends support by its own pid under the same thread id.
				if (ForumSupportTask.hasSupported(getApplicationContext(), mTid, post.pid)) {
					finalImageView.setImageResource(R.drawable.btn_nice2_pressed);
		    	} else {
		    		finalImageView.setImageResource(R.drawable.forum_post_support_button_selector);
		    	}
				if (post.supportCount > 0) {
					finalTextView.setText(Commons.convertCount(post.supportCount));
		    	} else {
		    		finalTextView.setText(null);
		    	}
				holder.supportIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!mAppDataHelper.isLogin(ForumMoreCommentActivityX32.this, false)) {
							Commons.gotoLoginActivity(ForumMoreCommentActivityX32.this);
						} else if (!ForumSupportTask.hasSupported(getApplicationContext(), mTid, post.pid)){
							// The count is raised on the model, not only on the view, so a later
							// rebind of a recycled row still shows the new number.
							post.supportCount++;
							finalTextView.setText(Commons.convertCount(post.supportCount));
							finalImageView.setImageResource(R.drawable.btn_nice2_pressed);
							new ForumSupportTask(getApplicationContext(), mFormhash, mTid, post.pid).execute();
						}
					}
				});
				holder.authorTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onUserNameOrAvatarPressed(post, hostPost);
					}
				});
				holder.avatarIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onUserNameOrAvatarPressed(post, hostPost);
					}
				});
				// A touch on the body resets the input to a thread reply, and returning false
				// leaves link clicks and scrolling to the TextView.
				holder.contentTv.setOnTouchListener(new View.OnTouchListener() {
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

		/**
		 * Views of a reply row, looked up once when the row is inflated and kept in the view's
		 * tag.
		 */
		class ViewHolder {
			public TextView sofaFlagTv;
			public TextView timeTv;
			public TextView authorTv;
			public TextView floorTv;
			public TextView contentTv;
			public ImageView avatarIv;
			public ImageView optionIv;
			public ImageView phoneIv;
			public ImageView supportIv;
			public TextView supportCountTv;
			public TextView authorFlagTv;
			public TextView recommendFlagTv;
			public TextView replyPostTv;
			public TextView replyTimeTv;
			public RelativeLayout replyLayout;
			public LinearLayout videoLLayout;
			public CommentWidget commentWidget;
			public LinearLayout optionLayout;
			public TextView commentTv;
			public TextView replyTv;
		}
		
		/**
		 * Views of the header row, kept in the tag in the same way.
		 */
		class HeadViewHolder {
			public TextView subjectTv;
			public TextView authorTv;
			public TextView otherTv;
			public TextView attachTipsTv;
			public TextView showTipsTv;
			public RelativeLayout gotoFirstRLayout;
			public RelativeLayout loadLastRLayout;
			public LinearLayout jumpLLayout;
			public ImageView avatarIv;
			public ImageView phoneIv;
			public TextView contentTv;
			public LinearLayout videoLLayout;
			public ImageView supportIv;
			public TextView supportCountTv;
		}
	}

	/**
	 * Reloads thread page 1 when the list reports a pull-down.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		new RefreshPostTask().execute();
		LogHelper.i(TAG, "onPullDownToRefresh");
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		new LoadMorePostTask().execute();
		LogHelper.i(TAG, "onPullUpToRefresh");
	}
	/**
	 * Sends a comment on post mPid of thread mTid. The constructor runs on the UI thread and shows
	 * the loading dialog, which onPostExecute cancels.
	 */
	private class PostCommentTask extends AsyncTask<Integer, Void, String> {

		private final String SUCCEED = "发表成功";
		private final String FAILED = "发表失败";
		private String mDescription = "发表失败";
		private String mMessage;

		public PostCommentTask(String message) {
			mMessage = message == null ? "" : message;
			try {
				mLoadingDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		protected String doInBackground(Integer... params) {
			// Without a form hash nothing is sent, and this message becomes the toast.
			if(null == mFormhash) {
				mDescription = "回复失败，获取凭证失败";
				return null;
			}
			try {
				String url = ForumHelper.getHostUrl(ForumMoreCommentActivityX32.this)+
								 "version=163&charset=utf-8&module=sendreply&commentsubmit=yes&comment=yes";
				StringBuilder commentBuilder = new StringBuilder();
				// The message is URL-encoded before going into the form body. tid, pid and
				// formhash are sent as they are.
				commentBuilder.append("&tid=").append(mTid)
				.append("&pid=").append(mPid)
				.append("&message=").append(Commons.getURLCode(mMessage))
				.append("&formhash=").append(mFormhash);
				LogHelper.i(TAG, url+"/n"+commentBuilder.toString());
				String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumMoreCommentActivityX32.this,
						url, commentBuilder.toString(), 1);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				mLoadingDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (null == result) {
				ToastUtils.showShort(ForumMoreCommentActivityX32.this, mDescription);
			} else {
				LogHelper.i(TAG, result);
				try {
					JSONObject json = new JSONObject(result);
					JSONObject messageJson = json.optJSONObject("Message");
					String msg = messageJson.optString("messageval");
					// On success the input is cleared and reset to a thread reply. A local comment
					// built from the member fields, with "刚刚" as its time, goes to the top of the
					// static post's comments.
					if (msg != null && msg.contains("succeed")) {
						mContentEditText.setText("");
						resetSendStatus();
						ForumPostDetailX32.Comment comment = new ForumPostDetailX32.Comment();
						JSONObject variables = json.optJSONObject("Variables");
						comment.author = variables.optString("member_username");
						comment.authorId = variables.optInt("member_uid");
						comment.avatar = variables.optString("member_avatar");
						comment.dateline = "刚刚";
						comment.comment = mMessage;
						comment.tid=mTid;
						comment.pid=mPid;
						sCommentPostDetail.commentList.add(0,comment);
						// notifyDataSetChanged is enough here because the adapter's copy holds the
						// same post object that was just changed.
						mAdapter.notifyDataSetChanged();
						mDescription = messageJson.optString("messagestr");
					} else {
						mDescription = messageJson.optString("messagestr");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				LogHelper.i(TAG, mDescription);
				// The success tip shows only when the server's text is exactly "发表成功". Any other
				// text, including the default failure text left when the JSON could not be read,
				// goes to a short toast.
				if (SUCCEED.equals(mDescription)) {
					ToastUtils.showSuccessTips(ForumMoreCommentActivityX32.this, mDescription);
				} else {
					ToastUtils.showShort(ForumMoreCommentActivityX32.this, mDescription);
				}
			}
		}
	}
	/**
	 * Posts a thread or quoted reply in two requests. The first asks the reply form with
	 * repquote=mPid for a fresh form hash and quote fields, and the second submits the message
	 * with them.
	 */
	private class PostReplyTask extends AsyncTask<Integer, Void, String> {

		private final String SUCCEED = "发表成功";
		private final String FAILED = "发表失败";
		private final String INTERVAL = "需要间隔15秒才能继续发表哦";
		private String mDescription = "发表失败";
		private String mMessage;
		public PostReplyTask(String message, String tips) {
			mMessage = message == null ? "" : message;
		}
		@Override
		protected String doInBackground(Integer... params) {
			boolean quote = false;
			// Any target other than a thread reply is sent as a quote of mPid.
			if (mReplyType != ReplyType.REPLY_THREAD) {
				quote = true;
			}
			if(null == mFormhash) {
				mDescription = "回复失败，获取凭证失败";
				return null;
			}
			try {
				// Image URLs from the upload step are added to the message before the whole
				// message is URL-encoded as UTF-8.
				mMessage = ForumHelper.appendImageUrl(mMessage, mImageUrlList);
				mMessage = Commons.getURLCode(mMessage, "UTF-8");
				String url = ForumHelper.getHostUrl(ForumMoreCommentActivityX32.this) +
								 "version=163&charset=utf-8&module=sendreply&replysubmit=yes";
				StringBuilder replyParmBuilder = new StringBuilder();
				replyParmBuilder.append("&tid=").append(mTid)
				.append("&fid=").append(mFid)
				.append("&message=").append(mMessage);
				String secondUrl = ForumHelper.getHostUrl(ForumMoreCommentActivityX32.this)
						+ "version=163&charset=utf-8&module=sendreply";
				StringBuilder secondParms = new StringBuilder();
				secondParms.append("&tid=").append(mTid)
				.append("&fid=").append(mFid)
				.append("&repquote=").append(mPid);
				
				String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumMoreCommentActivityX32.this,
						secondUrl, secondParms.toString(), 1);
				// A null or non-JSON form response throws. The catch below then returns null, and
				// onPostExecute shows the default failure text.
				JSONObject jsonVariables = new JSONObject(result).getJSONObject("Variables");
				mFormhash = jsonVariables.optString("formhash");
				
				replyParmBuilder.append("&formhash=").append(mFormhash);
				if (quote) {
					String noticauthor = Commons.getURLCode(jsonVariables.optString("noticeauthor"));
					String noticetrimstr = Commons.getURLCode(jsonVariables.optString("noticetrimstr"));
					String noticeauthormsg = Commons.getURLCode(jsonVariables.optString("noticeauthormsg"));
					replyParmBuilder.append("&noticeauthor=").append(noticauthor);
					replyParmBuilder.append("&noticetrimstr=").append(noticetrimstr);
					replyParmBuilder.append("&noticeauthormsg=").append(noticeauthormsg);
					replyParmBuilder.append("&pid=").append(mPid);
					replyParmBuilder.append("&ptid=").append(mTid);
					replyParmBuilder.append("&reppid=").append(mPid);
					replyParmBuilder.append("&reppost=").append(mPid);
				}
				// With a captcha, the hash, the typed answer and the dialog's cookies go with the
				// reply. Otherwise the plain cookie request is used.
				if (mNeedSecurityCode) {
					replyParmBuilder.append("&seccodehash=").append(mSecurityHash);
					replyParmBuilder.append("&seccodeverify=").append(mSecurityCode);
					result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumMoreCommentActivityX32.this,
							url, replyParmBuilder.toString(), mCookies, 1);
				} else {
					result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumMoreCommentActivityX32.this, url,
							replyParmBuilder.toString(), 1);
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			// The in-progress lock and the uploaded image URLs are cleared first, on success and
			// failure alike.
			mForbidPost = false;
			try {
				mLoadingDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mImageUrlList.clear();
			if (null == result) {
				ToastUtils.showShort(ForumMoreCommentActivityX32.this, mDescription);
			} else {
				LogHelper.i(TAG, result);
				try {
					JSONObject json = new JSONObject(result);
					JSONObject messageJson = json.optJSONObject("Message");
					String msg = messageJson.optString("messageval");
					// Success clears the shared image selection, the text and the toolbox preview,
					// and marks the header for rebind.
					if (msg != null && msg.contains("succeed")) {
						SelectImageAdapter.mSelectedImageList.clear();
						mContentEditText.setText("");
						mToolboxWidget.setSelectedImages();
						if (SelectImageAdapter.mSelectedImageList.size() > 0) {
							mNoticeImageView.setVisibility(View.VISIBLE);
						} else {
							mNoticeImageView.setVisibility(View.GONE);
						}
						mRefreshFirstFloor=true;
						resetSendStatus();
						// A post held for moderation shows the server's text, which is not
						// SUCCEED. The screen therefore stays open and no credit task runs.
						if ("post_reply_mod_succeed".equals(msg)) {
							mDescription = messageJson.optString("messagestr");
						} else {
							mDescription = SUCCEED;
						}
					} else if(msg!=null&&msg.contains("flood"))
					{
						// A flood answer is replaced by the fixed wait-15-seconds message.
						mDescription=INTERVAL;
					}
					else {
						mDescription = messageJson.optString("messagestr");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				LogHelper.i(TAG, mDescription);
				// Only a plain success shows the success tip, starts ExtcreditsTask and leaves the
				// screen. onBackPressed finishes because resetSendStatus has already hidden the
				// toolbox.
				if (SUCCEED.equals(mDescription)) {
					ToastUtils.showSuccessTips(ForumMoreCommentActivityX32.this, mDescription);
					new ExtcreditsTask(ForumMoreCommentActivityX32.this, 2).execute();
					onBackPressed();
				} else {
					ToastUtils.showShort(ForumMoreCommentActivityX32.this, mDescription);
				}
			}
		}
	}


	private class JumpPageTask extends AsyncTask<Integer, Void, Boolean> {
		private int mPageToJump;
		public JumpPageTask(int pageToJump) {
			mPageToJump = pageToJump;
			// Page 1 is handled as a full refresh started from the constructor. doInBackground
			// then returns null for it, and RefreshPostTask updates the list.
			if (mPageToJump == 1) {
				new RefreshPostTask().execute();
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			if (mPageToJump <= 1) {
				return null;
			}
			String authorId = null;
			if (mAuthorOnly) {
				authorId = mAuthorId;
			}
			String url = ForumUrlHelperX32.postListUrl(ForumMoreCommentActivityX32.this, mTid, mPageToJump,
					authorId);
			String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumMoreCommentActivityX32.this,
					url, null, 0);
			if (result == null) {
				return null;
			}
			try {
				JSONObject json = new JSONObject(result);
				JSONObject jsonVariables = json.getJSONObject("Variables");
				// The result is not used. The call only makes a response without a thread object
				// throw JSONException and abort the jump.
				jsonVariables.getJSONObject("thread");
				JSONArray postList = jsonVariables.getJSONArray("postlist");
				mMoreList.clear();
				List<String> videoUrlList = new ArrayList<String>();
				for(int j = 0; j< postList.length(); j++) {
					ForumPostDetailX32 detailMore = new ForumPostDetailX32(jsonVariables, j);
					mMoreList.add(detailMore);
				}
				// subList keeps a view of just the host post, so adding the new page through it
				// also writes into the old backing list.
				mPostList = mPostList.subList(0, 1);
				sortAndAddToPostList(mMoreList, true);
				// After a jump the loaded range is the single chosen page, and MODE_JUMP brings up
				// the jump bar in the header row.
				mCurrentPageStart = mPageToJump;
				mCurrentPageEnd = mPageToJump;
				mMode = MODE_JUMP;
				mRefreshFirstFloor=true;
				mDialogForJump.dismiss();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The footer shows once the jump reaches the last page and hides before it. Example:
			// mMaxPage 5, jump to 5 shows it, jump to 3 hides it.
			if (mCurrentPageEnd >= mMaxPage && !mFooterAdded) {
				showFooter();
			} else if (mCurrentPageEnd <  mMaxPage && mFooterAdded){
				hideFooter();
			}
			if (result != null && result) {
				mAdapter.setListData(mPostList);
		        mListView.setSelectionPosition(0);
			}
		}
	}
	
	/**
	 * Loads the page before mCurrentPageStart and inserts it after the host post. Page 2 as the
	 * start triggers a full refresh instead, since the page before it is page 1.
	 */
	private class LoadLastPageTask extends AsyncTask<Void, Void, Boolean> {
		public LoadLastPageTask() {
			if (mCurrentPageStart == 2) {
				new RefreshPostTask().execute();
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Covers page 2, handled by the refresh started in the constructor, and page 1, which
			// has nothing before it.
			if (mCurrentPageStart <= 2) {
				return null;
			}
			String authorId = null;
			if (mAuthorOnly) {
				authorId = mAuthorId;
			}
			String url = ForumUrlHelperX32.postListUrl(ForumMoreCommentActivityX32.this, mTid,
					mCurrentPageStart - 1, authorId);
			String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumMoreCommentActivityX32.this,
					url, null, 0);
			if (result == null) {
				return null;
			}
			try {
				JSONObject json = new JSONObject(result);
				JSONObject jsonVariables = json.getJSONObject("Variables");
				jsonVariables.getJSONObject("thread");
				JSONArray postList = jsonVariables.getJSONArray("postlist");
				mMoreList.clear();
				for(int j = 0; j< postList.length(); j++) {
					ForumPostDetailX32 detailMore = new ForumPostDetailX32(jsonVariables, j);
					mMoreList.add(detailMore);
				}
				// Example: start page 5 fetches page 4, inserts it at index 1 and moves the start
				// to 4.
				sortAndAddToPostList(mMoreList, false);
				mCurrentPageStart = mCurrentPageStart - 1;
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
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
			if (result != null && result) {
				mAdapter.setListData(mPostList);
		        // Selects the row one past the inserted block, which keeps the rows that were on
		        // screen before the insert in view.
		        mListView.setSelectionPosition(mMoreList.size() + 1);
			} else if (mCurrentPageStart <= 1){
				ToastUtils.showShort(ForumMoreCommentActivityX32.this, "已是首页");
			}
		}
	}
	
	private class LoadMoreCommentTask extends AsyncTask<Void, Void, Boolean> {
		private List<ForumPostDetailX32.Comment> mMoreCommentList;
	
		@Override
		protected Boolean doInBackground(Void... params) {
			// Asks for page mCommentPageToLoad of the comments on post mPid.
			String url = ForumUrlHelperX32.commentListUrl(ForumMoreCommentActivityX32.this, mTid, mPid,
					mCommentPageToLoad);
			LogHelper.i(TAG,url);
			String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumMoreCommentActivityX32.this,
					url, null, 0);
			if (result == null) {
				return null;
			}
			LogHelper.i(TAG,result);
			try {
				JSONObject jsonObject = new JSONObject(result);
				JSONObject jsonVariables =jsonObject.getJSONObject("Variables");
			    JSONArray commentJsonArray = jsonVariables.getJSONArray("comments");
			    List<ForumPostDetailX32.Comment> moreCommentList = new ArrayList<ForumPostDetailX32.Comment>();
				for (int i = 0; i < commentJsonArray.length(); i++) {
					JSONObject commentJson = commentJsonArray.getJSONObject(i);
					ForumPostDetailX32.Comment comment = new ForumPostDetailX32.Comment(commentJson);
					moreCommentList.add(comment);
			    }
				// An empty page returns false, so the page counter stays where it is.
				if(moreCommentList.size()==0){
					return false;
				}
				// New comments go to the shared static post, the object the adapter row shows,
				// on the UI thread in onPostExecute, while no row is being built from it.
				mMoreCommentList = moreCommentList;
				// The counter is raised here, before onPostExecute, so the showFooter call there
				// already compares the new value with mMaxPage.
				mCommentPageToLoad=mCommentPageToLoad+1;
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
		    // The footer is reset on every outcome, including a failed request, which ends the
		    // spinner.
		    showFooter();
		    if (result != null&&result) {
				// Appends to the static post's list. setListData then re-copies mPostList, whose
				// only row is that post.
				sCommentPostDetail.commentList.addAll(mMoreCommentList);
				mAdapter.setListData(mPostList);
		        mListView.onRefreshComplete();
			}
		}
	}
	
    /**
     * Fetches the thread page after mCurrentPageEnd and appends it.
     */
    private class LoadMorePostTask extends AsyncTask<Void, Void, Boolean> {
	
		@Override
		protected Boolean doInBackground(Void... params) {
			String authorId = null;
			if (mAuthorOnly) {
				authorId = mAuthorId;
			}
			String url = ForumUrlHelperX32.postListUrl(ForumMoreCommentActivityX32.this, mTid,
					mCurrentPageEnd + 1, authorId);
			String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumMoreCommentActivityX32.this,
					url, null, 0);
			if (result == null) {
				return null;
			}
			try {
				JSONObject json = new JSONObject(result);
				JSONObject jsonVariables = json.getJSONObject("Variables");
				jsonVariables.getJSONObject("thread");
				JSONArray postList = jsonVariables.getJSONArray("postlist");
				mMoreList.clear();
				boolean append = true;
				for(int j = 0; j< postList.length(); j++) {
					ForumPostDetailX32 detailMore = new ForumPostDetailX32(jsonVariables, j);
					// Once the last known page has been reached, posts whose pid is already in
					// mPostList are skipped. Example: at page 5 of 5, only pids not yet listed are
					// appended.
					if (mCurrentPageEnd >= mMaxPage) {
						append = true;
						for (int i = mPostList.size() - 1; i >= 0; i--) {
							ForumPostDetailX32 item = mPostList.get(i);
							if (item.pid == detailMore.pid) {
								append = false;
								break;
							}
						}
					}
					if (append) {
						mMoreList.add(detailMore);
					}
				}
				// With nothing new, false is returned and mCurrentPageEnd is not advanced, so the
				// next pull asks for the same page.
				if (mMoreList.size() == 0) {
					return false;
				}
				sortAndAddToPostList(mMoreList, true);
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
			// A visible footer stops its spinner and switches to the no-more-posts text.
			if (mFooterAdded) {
				mFootView.findViewById(R.id.iv_loading).clearAnimation();
				mFootView.findViewById(R.id.iv_loading).setVisibility(View.GONE);
				((TextView) findViewById(R.id.foot_text)).setTextColor(getResources().getColor(
						R.color.forum_main_text_gray_2));
				((TextView) findViewById(R.id.foot_text)).setText(getResources().getText(
						R.string.forum_no_more_post));
			}
			
			if (mCurrentPageEnd >= mMaxPage && !mFooterAdded) {
				showFooter();
			}
			if (result != null && result) {
				mAdapter.setListData(mPostList);
				mListView.onRefreshComplete();
			}
		}
	}

	private class RefreshPostTask extends AsyncTask<Void, Void, Boolean> {
		private JSONObject mMessageObject;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Waits 300 ms on the worker thread before sending the request.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String authorId = null;
			if (mAuthorOnly) {
				authorId = mAuthorId;
			}
			String url = ForumUrlHelperX32.postListUrl(ForumMoreCommentActivityX32.this, mTid, 1, authorId);
			LogHelper.i(TAG, url);
			String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumMoreCommentActivityX32.this,
					url, null, 0);
			if (result == null) {
				return false;
			}
			LogHelper.i(TAG, result);
			try {
				JSONObject json = new JSONObject(result);
				mMessageObject = json.optJSONObject("Message");
				JSONObject jsonVariables = json.getJSONObject("Variables");
				mFormhash=jsonVariables.optString("formhash");
			try {
				// The fid arrives as a string. An empty or non-numeric value throws
				// NumberFormatException, which keeps the previous mFid.
				mFid = Integer.valueOf(jsonVariables.optString("fid"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			JSONObject threadObject = jsonVariables.getJSONObject("thread");
			mReplies = threadObject.getInt("replies") + 1;
	    	mAuthorId = threadObject.optString("authorid");
	    	mThreadSupportCount = threadObject.optInt("recommend_add");
	    	mPostsPerPage = jsonVariables.optInt("ppp", mPostsPerPage);
	    	// Page count is mReplies divided by posts per page, rounded up. Example: 19 replies
	    	// gives mReplies 20, which at 10 per page is 2 pages; 20 replies gives 21, which is 3
	    	// pages.
	    	if (mReplies % mPostsPerPage == 0) {
		    	mMaxPage = mReplies / mPostsPerPage;
			} else {
				mMaxPage = mReplies / mPostsPerPage + 1;
			}	
	    	mInverted = "1".equals(threadObject.optString("ordertype"));
	    	// When logged in, the forum host and member uid are saved together as "host#uid".
	    	if (AppDataHelper.getInstance(ForumMoreCommentActivityX32.this).isLogin(ForumMoreCommentActivityX32.this, false)) {
	    		String forumHost = AppDataHelper.getInstance(ForumMoreCommentActivityX32.this)
	    				.getString("forum_host", null);
	    		String forumUserInfo = forumHost + "#" + jsonVariables.optString("member_uid");
	    		AppDataHelper.getInstance(ForumMoreCommentActivityX32.this)
	    			.putString("forum_logined_user_uid", forumUserInfo);
	    	}
			JSONArray postList = jsonVariables.getJSONArray("postlist");
			// The clear happens on the worker thread. The adapter keeps drawing its own copy until
			// onPostExecute calls setListData, and the static post is not part of the new rows.
			mPostList.clear();
			mCurrentPageEnd = 1;
			ArrayList<ForumPostDetailX32> refresh = new ArrayList<ForumPostDetailX32>();
			for(int j = 0; j< postList.length(); j++) {
				ForumPostDetailX32 post = new ForumPostDetailX32(jsonVariables, j);
				refresh.add(post);
			}		
			sortAndAddToPostList(refresh, true);
			mMode = MODE_NORMAL;
			mRefreshFirstFloor=true;
			return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}	

		@SuppressLint("ClickableViewAccessibility") @Override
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
			if (result != null && result) {
				if (mPostList.size() != 0) {
					mAdapter.setListData(mPostList);
				}
				// One page shows the footer and several pages hide it.
				if (mMaxPage == 1 && !mFooterAdded) {
					showFooter();
				} else if (mMaxPage > 1 && mFooterAdded) {
					hideFooter();
				}
				// Only the first result after getPostData changes the loading view. A list with no
				// posts shows the empty layout, with the no-permission text when messageval
				// contains "disallow".
				if (mIsFirst) {
					if (mPostList.size() == 0) {
						if (mMessageObject != null
								&& mMessageObject.optString("messageval") != null
								&& mMessageObject.optString("messageval").contains("disallow")) {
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
			} else {
				// A first load that fails shows the retry layout. Touching it calls getPostData,
				// which rebuilds from the static post.
				if (mIsFirst) {
					mLoadingView.hideLoadingImage();
					mLoadingView.showFailLayout(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								getPostData();
								break;
							default:
								break;
							}
							return true;
						}
					});
				}
			}
			// Every result, success or failure, resets the page range to 1 and scrolls to the top.
			// The jump button then reads "1/N页".
			mCurrentPageStart = 1;
	    	mCurrentPageEnd = 1;
	    	mJumpButton.setText("1/" + mMaxPage + "页");
			mListView.onRefreshComplete();
			mListView.setSelectionPosition(0);
		}
	}
	
	private class SendImageAndPostTask extends AsyncTask<Void, Void, Void> {
		public SendImageAndPostTask() {
			// Replaces the shared loading dialog with an uploading one. PostReplyTask later
			// cancels it.
			mLoadingDialog = new DialogLoading(ForumMoreCommentActivityX32.this, "正在上传...");
			try {
				mLoadingDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Each selected image gets its own upload token from the stored token URL. Images
			// whose token request fails or returns a code other than 200 are skipped.
			for (String imagePath : SelectImageAdapter.mSelectedImageList) {
				String url = mAppDataHelper.getString("nos_token_url", "");
				String result = HttpHelper.doHttpGet(url);
				try {
					JSONObject json = new JSONObject(result);
					int code = json.optInt("code");
					if(200 == code) {
						String token = json.optString("token");
						String bucketName = json.optString("bucketName");
						String objectName = json.optString("objectName");
						// The public URL is host plus object name. It is added to mImageUrlList
						// before doUpload runs.
						mImageUrlList.add(json.optString("host") + 
								json.optString("objectName"));
						ForumHelper.doUpload(ForumMoreCommentActivityX32.this, imagePath, token, 
								bucketName, objectName, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {	
			String message = mContentEditText.getText().toString();
			String tips = mContentEditText.getHint().toString();
			// The reply task is started after the uploads, with the current text and hint.
			new PostReplyTask(message, tips).execute();
		}
	}

	private class GetFormHashTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// Set here and cleared in PostReplyTask.onPostExecute, when the captcha cannot be
			// fetched or when the captcha dialog is dismissed. While it is set, postReplyToThread
			// returns at once.
			mForbidPost = true;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Fetches the reply form for this forum and thread to get a fresh form hash and the
			// captcha switch.
			String url = ForumUrlHelperX32.sendReplyFormUrl(ForumMoreCommentActivityX32.this, mFid, mTid);
			String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumMoreCommentActivityX32.this,
					url, null, 0);
			try {
				JSONObject json = new JSONObject(result);
				JSONObject variables = json.optJSONObject("Variables");
				mFormhash = variables.optString("formhash");
				String seccodecheck = variables.optString("seccodecheck");
				// A seccodecheck of "1" sets the captcha flag and fetches the captcha hash. The
				// returned seccode goes to onPostExecute, which shows the captcha dialog.
				if (seccodecheck != null && seccodecheck.equals("1")) {
					mNeedSecurityCode = true;
					url = ForumUrlHelperX32.securityCodeHashUrl(ForumMoreCommentActivityX32.this);
					result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumMoreCommentActivityX32.this,
							url, null, 0);
					JSONObject codeJson = new JSONObject(result);
					JSONObject codeVariables = codeJson.optJSONObject("Variables");
					mSecurityHash = codeVariables.optString("sechash");
					return codeVariables.optString("seccode");
				}
				// An exception before this line leaves mNeedSecurityCode at its value from an
				// earlier run, and that value then decides the branch in onPostExecute.
				mNeedSecurityCode = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				if (!mNeedSecurityCode) {
					new SendImageAndPostTask().execute();
				} else {
					// The captcha is needed but its fetch failed, so the lock is released without
					// posting.
					mForbidPost = false;
				}
			} else {
				final DialogForSecurityCode dialog = new DialogForSecurityCode(
						ForumMoreCommentActivityX32.this, result);
				dialog.setOnConfirmClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cookies and answer are saved before the dialog closes. dismiss also
						// fires the dismiss listener, which clears mForbidPost before the upload
						// task starts.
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
	
	private class CollectThreadTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// Gets a fresh form hash from page 1 with no author filter. If that request fails, the
			// existing mFormhash is used for the collect call.
			String url = ForumUrlHelperX32.postListUrl(ForumMoreCommentActivityX32.this, mTid, 1, null);
			LogHelper.i(TAG, url);
			String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumMoreCommentActivityX32.this,
					url, null, 0);
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					JSONObject jsonVariables = json.getJSONObject("Variables");
					mFormhash = jsonVariables.optString("formhash");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			url = ForumUrlHelperX32.collectThreadUrl(ForumMoreCommentActivityX32.this, mTid, mFormhash);
			LogHelper.i(TAG, url);
			result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumMoreCommentActivityX32.this,
					url, null, 0);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				ToastUtils.showShort(ForumMoreCommentActivityX32.this, "收藏失败");
			} else {
				try {
					JSONObject json = new JSONObject(result);
					JSONObject message = json.optJSONObject("Message");
					String messageStr = message.optString("messagestr");
					// Only text containing "收藏成功" gets the fixed success toast. Any other server
					// text is shown as it is, and a missing Message object is caught without any
					// toast.
					if (messageStr.contains("收藏成功")) {
						ToastUtils.showShort(ForumMoreCommentActivityX32.this, "收藏成功");
					} else {
						ToastUtils.showShort(ForumMoreCommentActivityX32.this,
								messageStr);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
		
	/**
	 * Possible targets of the input box, held in mReplyType.
	 */
	private enum ReplyType {
		REPLY_THREAD,
		REPLY_POST,
		COMMENT_THREAD,
		COMMENT_POST
	}
	@Override
	public void onBackPressed() {
		// The first back press closes an open toolbox. The next one leaves the screen and clears
		// the shared image selection.
		if (mToolboxWidget.isShown()) {
			mToolboxWidget.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			SelectImageAdapter.mSelectedImageList.clear();
			finish();
		}
	}
	/**
	 * Watches intercepted touches for a fast rightward swipe and then acts like a back press.
	 */
	private class MyOnTouchListener implements InterceptTouchLinearLayout.OnInterceptTouchListener {
		private VelocityTracker vTracker = null;
		private float x1 = 0;
		private float x2 = 0;
		private float y1 = 0;
		private float y2 = 0;
		private static final int VELOCITYX = 100;
		@SuppressLint("Recycle") 
		@Override
		public void onInterceptTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            LogHelper.i(TAG, "Down");
	            // The tracker is created only on the first down and reused for later gestures.
	            if (vTracker == null) {
	                vTracker = VelocityTracker.obtain();
	                vTracker.addMovement(event);
	            }
	            x1 = event.getRawX();
	            y1 = event.getRawY();
	            break;
	        case MotionEvent.ACTION_MOVE:
	            LogHelper.i(TAG, "Move");
	            x2 = 0;
	            y2 = 0;
	            // If no tracker exists, x2 and y2 stay 0. moved is then negative and no swipe
	            // fires.
	            int velocityX = 0;
	            if (vTracker != null) {
	            	vTracker.addMovement(event);
	            	// computeCurrentVelocity(1000) gives pixels per second, so VELOCITYX is a
	            	// limit of 100 px/s.
	            	vTracker.computeCurrentVelocity(1000);
	            	velocityX = (int) vTracker.getXVelocity();
	            	x2 = event.getRawX();
	                y2 = event.getRawY();
	            }
	            float moved = x2 - x1;
	            float dY = y2 - y1;
	            // dValue is positive only when the horizontal move is larger than the vertical
	            // one. Example: 200 px right and 50 px down gives 150.
	            float dValue = moved - Math.abs(dY);
	            // Example: a 1080 px wide screen gives a 180 px threshold, so a 200 px swipe at
	            // more than 100 px/s closes the screen.
	            float dThreshold = ScreenUtil.screenWidth / 6.0F;
	            // swipe right past a sixth of the screen closes the page
	            if (velocityX > VELOCITYX &&
	            	dValue > 0 && 
	            	moved > dThreshold) {
	            	onBackPressed();
	            }
	            break;
	        default:
	            break;
	        }
		}
	}
}
