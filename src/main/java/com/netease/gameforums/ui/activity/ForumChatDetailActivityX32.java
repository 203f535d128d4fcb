/*
 * Runs a one-to-one forum chat screen. GetMessageTask fetches the newest messages on every resume
 * and then every 15 seconds from a Timer while the screen is visible. GetHistoryTask loads older
 * pages on pull-down, and SendMessageTask posts new text. All three write to the shared
 * mChatDetailList on the UI thread, and ChatDetailAdapter draws it as left rows (from mToUid) and
 * right rows. Sending and history depend on a prior successful GetMessageTask, which supplies
 * mFormHash, the user's own name and avatar, and the starting page number.
 */
package com.netease.gameforums.ui.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.ForumChatDetailItemX32;
import com.netease.gameforums.ui.widget.DialogMenu;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.RoundedImageView;
import com.netease.gameforums.ui.widget.ToolboxForForum;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumChatImageGetterX32;
import com.netease.gameforums.util.ForumChatTagHandler;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.HtmlHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LinkMovementClickMethod;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.StringUtils;
import com.netease.gameforums.util.ToastUtils;
import com.netease.share.sticker.util.ScreenUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/********************************************************************************
 * @purpose 聊天详情界面
 ********************************************************************************/
public class ForumChatDetailActivityX32 extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = ForumChatDetailActivityX32.class
			.getSimpleName();

	/**
	 * Placeholder shown for a sent message that contains '#'; GetMessageTask drops any list item
	 * whose message equals this text.
	 */
	private static final String SENDING = "发送中...";

	/**
	 * Both values are in milliseconds: the first timer tick comes 15 s after onResume, then one
	 * every 15 s.
	 */
	private static final int GET_UNREAD_PERIOD = 15000;
	private static final int GET_UNREAD_DELAY = 15000;

	/**
	 * Page number of the oldest loaded page. It is set from "page" on the first successful
	 * GetMessageTask and lowered by one on each GetHistoryTask that returns items; 1 or less means
	 * nothing older.
	 */
	private int mPageIndex = 0;
	/**
	 * Static, so the 500 ms send guard is shared by every instance of this activity.
	 */
	private static long mLastClickTime = 0;

	private TextView mTitleTv;
	private ImageView mMoreImageView;
	private Button mSendButton;
	private EditText mContentEditText;
	private ToolboxForForum mToolboxWidget;
	private PullToRefreshListView mChatListView;

	// 获取消息的状态
	private boolean mGettingMessage = false;
	
	//标识第一次获取信息时得到的pagenum
	private boolean isFirstGetData = true;

	private ImageLoader mImageLoader;

	private List<ForumChatDetailItemX32> mChatDetailList;
	private ChatDetailAdapter mChatAdapter;

	private ImageView mFriendButton;
	
	/**
	 * Form hash from the latest successful poll; while it is null, SendMessageTask makes no
	 * request and reports failure.
	 */
	private String mFormHash;

	//聊天对象
	private String mToUid;
	private String mUserName;
	private String mUserAvatarUrl;
	
	//自己
	private String mMeUid;
	private String mMeName;
	private String mMeAvatarUrl;
	

	/**
	 * Created in onResume and cancelled in onPause; a cancelled Timer cannot be scheduled again,
	 * so each resume makes a new one.
	 */
	private Timer mGetUnreadTimer;

	/**
	 * initView must run first, because initData sets the title text and the list adapter on the
	 * views it finds, and initListener attaches to them.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_chat_detail_activity_layout_x32);
		Commons.setBottomPadding(this);
		setStatusBar(findViewById(R.id.common_titlebar));
		// 设置软键盘弹出方式
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// 沉浸式
		Commons.fixAndroidBug5497(this, true);

		initView();

		initData();

		initListener();

	}

	@Override
	protected void onResume() {
		super.onResume();
		mToolboxWidget.setSelectedImages();
		// When the static flag on ForumChatFriendActivityX32 is set, the list is emptied so the
		// fetch below rebuilds it from the server.
		if (ForumChatFriendActivityX32.mDeleteChat) {
			mChatDetailList.clear();
			mChatAdapter.notifyDataSetChanged();
		}
		
		// Immediate fetch on resume; the timer below only starts after GET_UNREAD_DELAY.
		new GetMessageTask().execute();
		// 启动定时刷新新消息
		mGetUnreadTimer = new Timer();
		mGetUnreadTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread; it skips a tick while a fetch or history load
				// has set the shared mGettingMessage flag.
				if (mGettingMessage == false) {
					new GetMessageTask().execute();
				}
			}
		}, GET_UNREAD_DELAY, GET_UNREAD_PERIOD);
		
	}

	@Override
	protected void onPause() {
		// Cancelling stops future ticks only; a task already started still finishes and updates
		// the list.
		super.onPause();
		// 停止定时刷新
		mGetUnreadTimer.cancel();
	}

	/**
	 * 函 数 名：initView 功 能：初始化控件
	 */
	private void initView() {
		mTitleTv = (TextView) findViewById(R.id.titlebar_title);
		mMoreImageView = (ImageView) findViewById(R.id.more_imageview);
		mSendButton = (Button) findViewById(R.id.send_button);
		mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box_layout);
		mChatListView = (PullToRefreshListView) findViewById(R.id.chat_listview);
		mContentEditText = (EditText) findViewById(R.id.content_edittext);
		mContentEditText.setHint(getResources().getString(R.string.content_tips_chat));
		mFriendButton = (ImageView) findViewById(R.id.titlebar_right_button1);
		findViewById(R.id.titlebar_right_layout1).setVisibility(View.VISIBLE);
		
		// Only pulling from the top is enabled, and that gesture loads older history.
		mChatListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mChatListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.loading));
		mChatListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
		mChatListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
		
	}

	/**
	 * 函 数 名：initData 功 能：初始化数据
	 */
	private void initData() {
		
		Intent intent = getIntent();
		if (intent != null) {
			// The other user's uid decides left or right rows, the name is the title and the send
			// target, and all three extras are forwarded to the friend screen.
			mToUid = intent.getStringExtra("uid");
			mUserName = intent.getStringExtra("userName");
			mUserAvatarUrl = intent.getStringExtra("userAvatarUrl");
			mTitleTv.setText(mUserName);
		}

		RequestQueue queue = ((GameServiceApplication) getApplicationContext())
				.getVolleyRequestQueue();
		// Avatars load through the application-wide Volley queue with the shared ImageLruCache.
		mImageLoader = new ImageLoader(queue, ImageLruCache
				.getInstance(ForumChatDetailActivityX32.this));

		// The adapter holds this same list instance, so every task changes it and then calls
		// notifyDataSetChanged.
		mChatDetailList = new ArrayList<ForumChatDetailItemX32>();
		mChatAdapter = new ChatDetailAdapter(ForumChatDetailActivityX32.this,
				mChatDetailList);
		mChatListView.setAdapter(mChatAdapter);
		mFriendButton.setBackgroundResource(R.drawable.icon_member);

	}

	/**
	 * 函 数 名: initListener 功 能: 监听器
	 */
	private void initListener() {
		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);

		mMoreImageView.setOnClickListener(this);
		mContentEditText.setOnClickListener(this);
		mSendButton.setOnClickListener(this);
		findViewById(R.id.voice_imageview).setOnClickListener(this);
		findViewById(R.id.titlebar_right_layout1).setOnClickListener(this);

		mChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping any row closes the toolbox and the soft keyboard.
				hideMoreLayoutAndInputMethod();
			}
		});

		mChatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll state change closes them as well, so the panel never stays open while
				// browsing.
				hideMoreLayoutAndInputMethod();
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		mChatListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// GetHistoryTask always calls onRefreshComplete, which ends this pull
						// gesture whatever the result.
						new GetHistoryTask().execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}
				});

		mChatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// PullToRefreshListView counts its header row in positions, so one is subtracted
				// to get the list index; position 1 is mChatDetailList item 0.
				int realPositon = position - 1;
				final ForumChatDetailItemX32 item = mChatDetailList.get(realPositon);
				final DialogMenu dialog = new DialogMenu(ForumChatDetailActivityX32.this);
				// The menu is titled with the sender's name and has a single entry, so index 0 is
				// the copy action.
				dialog.setData(item.messageFrom, "复制", new DialogMenu.OnItemClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void OnItemClick(int index) {
						if (index == 0) {
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							// The copied text has its HTML markup stripped by
							// StringUtils.filterHtml.
							ClipData clip = ClipData.newPlainText("copy",StringUtils.filterHtml(item.message)); 
							clipboard.setPrimaryClip(clip);
							new GSToastBottom(ForumChatDetailActivityX32.this, "已复制到剪切板", 0).show();
						}
						dialog.dismiss();
					}
				});
				dialog.show();
				return true;
			}
		});
		mToolboxWidget.setOnVoiceInputListener(new ToolboxForForum.OnVoiceInputListener() {

			@Override
			public void onVoiceInput(String result) {
				// Recognized speech goes in at the cursor, or at the selection start when text is
				// selected.
				int index = mContentEditText.getSelectionStart();
				Editable editable = mContentEditText.getText();
				editable.insert(index, result);
			}
		});
		mToolboxWidget.setOnEmotionSelectedListener(new ToolboxForForum.OnEmotionSelectedListener() {
			@Override
			public void onEmotionSelected(String key) {
				// The emotion's key text is inserted at the cursor; deleting an emotion is left to
				// ForumHelper so the whole key is removed.
				int index = mContentEditText.getSelectionStart();
				Editable editable = mContentEditText.getText();
				editable.insert(index, key);
			}

			@Override
			public void onEmotionDelete() {
				ForumHelper.deleteEmotionInEditText(mContentEditText);
			}
		});
		
		// View.addOnLayoutChangeListener exists only from API 11.
		if (Build.VERSION.SDK_INT >= 11) {
			mChatListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right,int bottom, int oldLeft, int oldTop,int oldRight, int oldBottom) {
					// 判断键盘是否弹起
					int screeheight = getWindowManager().getDefaultDisplay().getHeight();
					// A drop in the list's bottom of more than a quarter of the screen counts as
					// the keyboard opening. With a 1920 px screen the threshold is 480, and a
					// bottom going from 1800 to 1100 (a 700 px drop) qualifies.
					int keyheight = screeheight / 4;
					// 键盘弹起时滚动到列表底部
					if ((bottom != 0 && oldBottom != 0) && (oldBottom - bottom) > keyheight) {
						LogHelper.i(TAG, "onLayoutChange1");
						// The scroll waits 100 ms so it runs after the list has been laid out at
						// its new height.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								// Because the header row is counted, position size() is the last
								// message.
								mChatListView.setSelectionPosition(mChatDetailList.size());
							}
						}, 100);
					} else if ((bottom != 0 && oldBottom != 0) && (bottom - oldBottom) > keyheight) {
						// A growth of more than a quarter of the screen, the keyboard closing, is
						// only logged.
						LogHelper.i(TAG, "onLayoutChange2");
					}
				}
			});
		}

		mContentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			// 输入框焦点变化时隐藏toolbox
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus gained or lost both close the toolbox, so it never shares space with the
				// keyboard.
				if (mToolboxWidget.isShown()) {
					mToolboxWidget.setVisibility(View.GONE);
				}
			}
		});
		
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.more_imageview:
			onMoreButtonPressed();
			break;
		case R.id.send_button:
			onSendButtonPressed();
			break;
		case R.id.titlebar_right_layout1:
			onFriendButtonPressed();
			break;
		case R.id.voice_imageview:
			// The recognized text comes back through the OnVoiceInputListener set in initListener.
			mToolboxWidget.startRecognize();
			break;
		case R.id.content_edittext:
			// Tapping the input box closes the toolbox before the keyboard opens.
			mToolboxWidget.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * 函 数 名：onSendButtonPressed
	 *
	 * 功 能：发送
	 *
	 */
	private void onSendButtonPressed() {
		// A press within 500 ms of the last accepted press is ignored; a gap of zero or less
		// (clock moved back) is accepted. Example: last 10000, now 10300, gap 300, ignored.
		long currentTime = System.currentTimeMillis();
		long timeD = currentTime - mLastClickTime;
		if (0 < timeD && timeD < 500) {
			return;
		}
		mLastClickTime = currentTime;
		String message = mContentEditText.getText().toString();
		// Only an empty string is rejected; whitespace-only text is sent.
		if (message.length() == 0) {
			ToastUtils.showShort(ForumChatDetailActivityX32.this, "发送内容不能为空");
			return;
		}
		// URL tags are added to the text sent to the server; the local echo uses the raw box text
		// captured by the task.
		message = HtmlHelper.addUrlTag(message);
		new SendMessageTask(message).execute();
	}

	/**
	 * 函 数 名：onMoreButtonPressed 功 能：更多功能
	 *
	 */
	private void onMoreButtonPressed() {
		// The keyboard is hidden first, and the toolbox is shown 100 ms later so the window resize
		// has settled.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		// Three states: hidden, so it opens with the chat menu; shown with the menu, so it closes;
		// shown with another panel, so it switches to the menu.
		if (!mToolboxWidget.isShown()) {
			
			new Handler().postDelayed(new Runnable() {
				public void run() {
					mToolboxWidget.setVisibility(View.VISIBLE);
					mToolboxWidget.showMenuInChat();
			}}, 100);
			
		} else {
			if (mToolboxWidget.isMenuLauoutShown()) {
				mToolboxWidget.setVisibility(View.GONE);
			} else {
				mToolboxWidget.showMenuLayout();
			}
		}
	}

	/**
	 * 函 数 名：onFriendButtonPressed 功 能：跳转到聊天人的个人空间
	 *
	 */
	private void onFriendButtonPressed() {

		// mFormHash is forwarded as it is and is still null if no poll has succeeded yet.
		Intent intent = new Intent(ForumChatDetailActivityX32.this,ForumChatFriendActivityX32.class);
		intent.putExtra("uid", mToUid);
		intent.putExtra("userName", mUserName);
		intent.putExtra("userAvatarUrl", mUserAvatarUrl);
		intent.putExtra("formHash", mFormHash);
		startActivity(intent);
	}

	/**
	 * 函 数 名：onUserHeadPressed 功 能：跳转到自己的个人空间
	 *
	 */
	private void onUserHeadPressed() {
		Intent intent = new Intent();
		intent.setClass(ForumChatDetailActivityX32.this, ForumUserDetailActivityX32.class);
		// TYPE_SELF opens the current user's own profile, so no uid is passed.
		intent.putExtra("type", ForumUserDetailActivityX32.TYPE_SELF);
		startActivity(intent);
	}

	/**
	 * Shared by the row click and scroll listeners.
	 */
	private void hideMoreLayoutAndInputMethod() {
		if (mToolboxWidget.isShown()) {
			mToolboxWidget.setVisibility(View.GONE);
		}
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) ForumChatDetailActivityX32.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 函 数 名：onBackPressed 功 能：捕获返回上一层事件
	 *
	 */
	@Override
	public void onBackPressed() {
		// Back first closes an open toolbox and only leaves the screen on a second press.
		if (mToolboxWidget.isShown()) {
			mToolboxWidget.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Binds mChatDetailList to rows, picking a left or right layout by sender and showing a time
	 * header when messages are far apart.
	 */
	private class ChatDetailAdapter extends BaseAdapter {
		private int ITEM_VIEW_TYPE_LEFT = 0;
		private int ITEM_VIEW_TYPE_RIGHT = 1;
		/**
		 * Must equal the number of values getItemViewType returns, so recycled views are only
		 * reused for the same layout.
		 */
		private int ITEM_VIEW_TYPE_COUNT = 2;

		private List<ForumChatDetailItemX32> mDataList;
		private Context mContext;

		public ChatDetailAdapter(Context context,List<ForumChatDetailItemX32> dataList) {
			this.mDataList = dataList;
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return ITEM_VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			ForumChatDetailItemX32 item = mDataList.get(position);
			// Messages from the other user go left; all others, including local echoes with an
			// empty sender id, go right.
			if (item.messageFromId.equals(mToUid)) {
				return ITEM_VIEW_TYPE_LEFT;
			}
			return ITEM_VIEW_TYPE_RIGHT;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {

			ViewHolder viewHolder;
			// A new row is inflated for its view type, and its child views are cached in a
			// ViewHolder tag for reuse.
			if (convertView == null) {
				if (getItemViewType(position) == ITEM_VIEW_TYPE_LEFT) {
					convertView = LayoutInflater.from(mContext).inflate( R.layout.forum_chat_item_left, parent,false);
				} else {
					convertView = LayoutInflater.from(mContext).inflate( R.layout.forum_chat_item_right,parent, false);
				}
				viewHolder = new ViewHolder();
				viewHolder.ivUserHead = (RoundedImageView) convertView.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
				viewHolder.gvContent = (GifImageView) convertView.findViewById(R.id.emotion_gif);
				viewHolder.llayoutSendTime = (LinearLayout) convertView
						.findViewById(R.id.llayout_sendtime);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ForumChatDetailItemX32 item = mDataList.get(position);
			// Reset first, since a recycled row keeps its previous header visibility.
			viewHolder.llayoutSendTime.setVisibility(View.GONE);
			if (position > 0) {
				// 获取发送时间
				ForumChatDetailItemX32 lastItem = mDataList.get(position - 1);
				long timeStamp = 0;
				long lastTimeStamp = 0;
				try {
					// vdateline is in epoch seconds, as for row 0 below. If parsing throws, a
					// stamp stays 0. A failed current item gives a gap of 0 or less, so no header.
					// A failed previous item gives a large gap, so the header is shown.
					timeStamp = Long.parseLong(item.dateLine) * 1000;
					lastTimeStamp = Long.parseLong(lastItem.dateLine) * 1000;
				} catch (Exception e) {
				}
				// The header shows when a message is more than 10 minutes after the one before it;
				// row 0 always shows it. Example: stamps 1000 s and 1700 s give 700000 ms, above
				// 600000, so the header is shown.
				if (timeStamp - lastTimeStamp > 10 * 60 * 1000) {
					String time = ForumHelper.convertChatTimeStamp(item.dateLine);
					viewHolder.tvSendTime.setText(time);
					viewHolder.llayoutSendTime.setVisibility(View.VISIBLE);
				} else {
					viewHolder.llayoutSendTime.setVisibility(View.GONE);
				}
			} else {
				// 获取发送时间
				String time = ForumHelper.convertChatTimeStamp(item.dateLine);
				viewHolder.tvSendTime.setText(time);
				viewHolder.llayoutSendTime.setVisibility(View.VISIBLE);
			}
			
			// Embedded images are sized to 160 dp; a new getter is made for each bind because it
			// is tied to this row's TextView.
			ForumChatImageGetterX32 imageGetter = new ForumChatImageGetterX32(mContext, viewHolder.tvContent, ScreenUtil.dip2px(160.0f));
			Spanned text = Html.fromHtml(item.message, imageGetter,new ForumChatTagHandler(ForumChatDetailActivityX32.this));
			Spannable spannale = new SpannableString(text);
			// URL spans are replaced by HtmlHelper, and LinkMovementClickMethod makes the
			// resulting links respond to taps.
			spannale = HtmlHelper.replaceURLSpan(ForumChatDetailActivityX32.this, spannale);
			viewHolder.tvContent.setText(spannale, TextView.BufferType.SPANNABLE);
			viewHolder.tvContent.setMovementMethod(LinkMovementClickMethod.getInstance());
			
			// A missing avatar is built from the numeric sender id and stored on the item, so
			// later binds reuse it.
			if (item.avatar == null || item.avatar.isEmpty()) {
				item.avatar = ForumUrlHelperX32.makeAvatarUrl(ForumChatDetailActivityX32.this,	Integer.valueOf(item.messageFromId));
			}
			// Only a URL that passes Commons.verifyURL is loaded, with the default avatar shown
			// while loading and on error.
			if (Commons.verifyURL(item.avatar)) {
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewHolder.ivUserHead,R.drawable.noavatar_middle, R.drawable.noavatar_middle);
				mImageLoader.get(item.avatar, listener);
			} else {
				viewHolder.ivUserHead.setImageResource(R.drawable.noavatar_middle);
			}

			// Listeners are set on every bind because the row may have been recycled from another
			// message.
			if (item.messageFromId.equals(mToUid)) {
				viewHolder.ivUserHead.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onFriendButtonPressed();
					}
				});
			} else {
				viewHolder.ivUserHead.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onUserHeadPressed();
					}
				});
			}
			return convertView;

		}

		/**
		 * Per-row cache of child views, stored as the row's tag.
		 */
		class ViewHolder {
			public RoundedImageView ivUserHead;
			public LinearLayout llayoutSendTime;
			public TextView tvSendTime;
			public TextView tvContent;
			public GifImageView gvContent;
		}
	}

	/**
	 * Posts one message. On success it appends a local echo with no pmId and schedules a fetch
	 * that swaps the echo for the server copy.
	 */
	private class SendMessageTask extends AsyncTask<Void, Void, String> {
		private String mMessage;
		// The input as it was when sending began; the box may change before the reply.
		private final String mText = mContentEditText.getText().toString();

		private SendMessageTask(String message) {
			this.mMessage = message;
		}

		protected String doInBackground(Void... param) {
			
			String result = null;
			// With no form hash the result stays null, and onPostExecute shows the send failure
			// toast.
			if (mFormHash != null) {
				// The message and the target username are URL-encoded for the form body.
				String message = Commons.getURLCode(mMessage);
				String url = ForumHelper.getHostUrl(ForumChatDetailActivityX32.this) + "version=163&charset=utf-8&module=sendpm&pmsubmit=1";
				StringBuilder params = new StringBuilder();
				params.append("formhash=").append(mFormHash).append("&message=")
						.append(message).append("&username=").append(Commons.getURLCode(mUserName));
				// http协议发送请求时用URLcode
				result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumChatDetailActivityX32.this, url, params.toString(), 1);
			}
			return result;
		}

		protected void onPostExecute(String result) {
			// Null covers both a missing form hash and a failed request.
			if (result == null) {
				new GSToastBottom(ForumChatDetailActivityX32.this, "发送消息失败", 0).show();
			} else {
				LogHelper.i(TAG, result);
				try {
					JSONObject object = new JSONObject(result);
					// A missing "Message" object or bad JSON ends in the catch below, and nothing
					// is shown to the user.
					JSONObject messageObject = object.optJSONObject("Message");
					String status = messageObject.optString("messageval");
					// Success is judged only by "messageval" containing "success"; anything else
					// shows the server's "messagestr".
					if (status != null && status.contains("success")) {
						// 更新消息
						String sendMessage = mText;
						// The fetch runs one second later so the server copy can replace the local
						// echo.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								new GetMessageTask().execute();
							}
						}, 1000);
						if (sendMessage.contains("#")) {
							sendMessage = SENDING;
						}
						// Converted to HTML because the adapter renders every message with
						// Html.fromHtml.
						sendMessage = ForumHelper.convertToHtml(sendMessage);
						ForumChatDetailItemX32 item = new ForumChatDetailItemX32();
						// A local item stores epoch seconds, as the server's vdateline.
						item.dateLine = String.valueOf(System.currentTimeMillis() / 1000);
						item.message = sendMessage;
						// An empty sender id puts the echo on the right, and the unset pmId makes
						// the next poll remove it.
						item.messageFromId = "";
						item.avatar = mMeAvatarUrl;
						item.messageFrom = mMeName;
						
						mChatDetailList.add(item);
						mChatAdapter.notifyDataSetChanged();
						// Jumps to the end so the new echo is visible.
						mChatListView.setSelectionPosition(mChatDetailList.size());
						// A draft typed since sending began is kept.
						if (mContentEditText.getText().toString().equals(mText)) {
							mContentEditText.setText("");
						}
					} else {
						String status_desc = messageObject.optString("messagestr");
						ToastUtils.showShort(ForumChatDetailActivityX32.this, status_desc);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches the page before mPageIndex and inserts its messages at the top of the list.
	 */
	private class GetHistoryTask extends AsyncTask<Void, Void, String> {
		/**
		 * Toast text for a null result; changed to the no-more text when no older page exists.
		 */
		String message = "加载失败";
		
		protected String doInBackground(Void... param) {
			// Sets the shared flag so timer ticks skip polling while this runs.
			mGettingMessage = true;
			try {
				Thread.sleep(300);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A page index of 1 or less, including the 0 it holds before the first poll, means
			// nothing older, so no request is made.
			if (mPageIndex <= 1) {
				message = "已无更多";
				return null;
			}
			
			// Example: with mPageIndex 3, page 2 is requested and mPageIndex becomes 2 only if
			// that page has items.
			String url = ForumUrlHelperX32.chatDetailUrl(ForumChatDetailActivityX32.this, mToUid, mPageIndex - 1);
			return ForumUrlHelperX32.doHttpWithCookieAndTry(ForumChatDetailActivityX32.this, url, null, 0);
		}

		protected void onPostExecute(String result) {
			mGettingMessage = false;
			// The pull indicator is stopped for every outcome, including the no-more case.
			mChatListView.onRefreshComplete();
			if (result == null) {
				ToastUtils.showShort(ForumChatDetailActivityX32.this, message);
			} else {
				LogHelper.i(TAG, "HistoryResult:" + result);
				try {
					JSONObject object = new JSONObject(result);
					JSONObject variables_object = object.getJSONObject("Variables");
					
					JSONArray pmlist = variables_object.optJSONArray("list");
					if (pmlist != null && pmlist.length() > 0) {
						for (int i = 0; i < pmlist.length(); i++) {
							JSONObject pmobject = (JSONObject)pmlist.getJSONObject(i);
							ForumChatDetailItemX32 item = new ForumChatDetailItemX32(pmobject);
							// Inserting at index i keeps the page in server order at the top: item
							// 0 at 0, item 1 at 1, and so on.
							mChatDetailList.add(i, item);
						}
						
						// Lowered only when items arrived, so an empty page is asked for again on
						// the next pull.
						mPageIndex--;
						
						mChatAdapter.notifyDataSetChanged();
						// Selects the position equal to the number of prepended items, so the view
						// stays near where the old list began.
						mChatListView.setSelectionPosition(pmlist.length());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Polls page 0 of the conversation, updates the form hash and identity fields, and merges any
	 * messages not yet in the list.
	 */
	private class GetMessageTask extends AsyncTask<Void, Void, String> {
		protected String doInBackground(Void... param) {
			mGettingMessage = true;
			String url = ForumUrlHelperX32.chatDetailUrl(ForumChatDetailActivityX32.this, mToUid, 0);
			return ForumUrlHelperX32.doHttpWithCookieAndTry(ForumChatDetailActivityX32.this, url, null, 0);
		}

		protected void onPostExecute(String result) {
			mGettingMessage = false;
			if (result != null) {
				LogHelper.i(TAG, "MessageResult:" + result);
				try {
					JSONObject object = new JSONObject(result);
					JSONObject variables_object = object.getJSONObject("Variables");
					
					// Every successful poll refreshes these values, which sending and the local
					// echo rely on.
					mFormHash = variables_object.optString("formhash");
					mMeUid = variables_object.optString("member_uid");
					mMeName = variables_object.optString("member_username");
					// A member_uid that is not a number throws here, and the catch skips the rest
					// of this poll.
					mMeAvatarUrl = ForumUrlHelperX32.makeAvatarUrl(ForumChatDetailActivityX32.this, Integer.valueOf(mMeUid));
					
					// The page is read only once, so later polls do not undo the decrements made
					// by GetHistoryTask.
					if (isFirstGetData) {
						mPageIndex = Integer.valueOf(variables_object.optString("page"));
						isFirstGetData = false;
					}
					
					
					JSONArray pmlist = variables_object.optJSONArray("list");
					if (pmlist != null && pmlist.length() > 0) {
						
						// 1. 轮询检查发送中状态 (未按成功则暂时显示的SENDING提示)
						// 2. 检测是否有新的消息更新
						boolean sending_status_check = false;
						boolean has_message_update = false;
						//1.
						List<ForumChatDetailItemX32> removeitems = new ArrayList<ForumChatDetailItemX32>();
						for (ForumChatDetailItemX32 item : mChatDetailList) {
							if (item.message != null && item.message.equals(SENDING)) {
								sending_status_check = true;
								removeitems.add(item);
							} else if (item.message != null && item.pmId == null){
								sending_status_check = true;
								removeitems.add(item);
							}
						}
						for (ForumChatDetailItemX32 removeitem: removeitems) {
							mChatDetailList.remove(removeitem);
						}
						
						//2.
						if (mChatDetailList.size() > 0) {
							JSONObject lastpmobject = (JSONObject)pmlist.getJSONObject(pmlist.length() - 1);
							ForumChatDetailItemX32 lastitem = new ForumChatDetailItemX32(lastpmobject);
							ForumChatDetailItemX32 mylastitem = mChatDetailList.get(mChatDetailList .size() - 1);
							if (!lastitem.pmId.equals(mylastitem.pmId)) {
								has_message_update = true;
							}
						} else {
							has_message_update = true;
						}
						
						// Any echo removal also forces a merge, so the removed echo is replaced
						// even when the last pmIds match.
						if (sending_status_check || has_message_update) {
							for (int i = 0; i < pmlist.length(); i++) {
								JSONObject pmobject = (JSONObject)pmlist.getJSONObject(i);
								ForumChatDetailItemX32 item = new ForumChatDetailItemX32(pmobject);
								
								boolean isExist = false;
								// Scans from the end, where recent messages sit, looking for the
								// same pmId so duplicates are not added.
								for (int j = mChatDetailList.size() - 1; j >= 0 ; j--) {
									ForumChatDetailItemX32 chatDetailItem = mChatDetailList.get(j);
									if (item.pmId.equals(chatDetailItem.pmId)) {
										isExist = true;
										break;
									}
								}
								
								if (!isExist) {
									// Missing messages are appended in server order after the
									// existing ones.
									mChatDetailList.add(item);
								}
								
							}
							mChatAdapter.notifyDataSetChanged();
							// Scrolls to the end only when something was merged, so reading older
							// history is not interrupted by quiet polls.
							mChatListView.setSelectionPosition(mChatDetailList.size());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
