/*
 * Shows a forum member's profile page in one of two modes chosen by the "type" intent extra: the
 * signed-in user's own center, or another member's page. In own mode, GetUserProfileTask fetches
 * the profile and the credit definitions and caches the credits per game as "title:typeId" pairs.
 * setProfile then fills the views and starts GetPostsTask for the user's recent threads. In friend
 * mode the member's profile, the credit titles (from the cache or via GetSelfProfileTask) and a
 * thread search id are fetched, and GetThreadsTask then loads that search and sorts it newest
 * first. The background halves of the tasks write shared fields such as mProfile, mPostList,
 * mResult, mThreads and mSearchId, which the matching onPostExecute reads on the UI thread.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.config.CookiesConfig;
import com.netease.gameforums.model.ForumExtCredits;
import com.netease.gameforums.model.ForumPost;
import com.netease.gameforums.model.ForumProfile;
import com.netease.gameforums.model.ForumResult;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.DensityUtils;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumRegisterUtils;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.StringUtils;
import com.netease.gameforums.util.ThreadDetailImageGetter;
import com.netease.gameforums.util.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so the back button, the title bar's right button and the
 * post rows all route through onClick, which branches on the view id and on mType.
 */
public class ForumUserDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private final static String TAG = "ForumUserDetailActivity";

	/**
	 * Values of the "type" intent extra. TYPE_NONE is the default when the extra is missing; it
	 * starts no fetch and leaves the layout as inflated.
	 */
	public final static int TYPE_NONE = 0;
	public final static int TYPE_SELF = 1;
	public final static int TYPE_FRIEND = 2;

	/**
	 * Can change from TYPE_FRIEND to TYPE_SELF in onCreate when the requested uid is the signed-in
	 * user's own, so later code reads this field rather than the intent.
	 */
	private int mType = TYPE_NONE; // 0 default; 1 self; 2 friend
	/**
	 * Created empty in each loading mode and filled field by field by the background fetches;
	 * setProfile, setCredits and the intents built in onClick read it on the UI thread.
	 */
	private ForumProfile mProfile;
	/**
	 * Latest server result from getProfileOfFriend or getSearchId. It is assigned before the code
	 * is checked, so a failure handler can still test it for code 490.
	 */
	private ForumResult mResult;
	/**
	 * Four credit value slots, with matching title slots below. setCredits fills them by position,
	 * so only the first four configured credits are shown.
	 */
	private TextView[] mCreditTvs;
	private TextView[] mCreditTitleTvs;
	/**
	 * Three slots for thread subjects, filled from the head of mPostList.
	 */
	private TextView[] mPostTvs;
	private TextView mBioTv;
	/**
	 * Cleared and refilled by getSelfPosts or getThreads on a worker thread, then read by the post
	 * tasks' onPostExecute.
	 */
	private List<ForumPost> mPostList;
	/**
	 * Search id and thread total from getSearchId. The id is passed on to the member's thread
	 * list, and a total of 0 blocks opening that list.
	 */
	private int mSearchId;
	private int mThreads;
	private Button mSendBtn;
	private int mFriendUid;
	private String mFriendUsername;
	/**
	 * Signed-in uid taken from the stored "host#uid" string, kept only when the host part equals
	 * the current forum host. It stays 0 otherwise, which onClick treats as not signed in.
	 */
	private int mLoginUid;
	private LoadingWidget mLoadingWidget;
	private ScrollView mScrollView;

	/**
	 * Credit definitions parsed from the server and sorted. After getProfile, index i here and
	 * index i of mExtCredits describe the same credit.
	 */
	private List<ForumExtCredits> mForumExtCredits;
	private Dialog mDialog;
	private AppDataHelper mAppDataHelper;

	/**
	 * Credit entries read by setCredits. They hold either "title:typeId" strings from the per-game
	 * cache or bare titles appended by the profile parsers.
	 */
	private List<String> mExtCredits;

	private String mGameName;
	private LinearLayout mPostLayout;
	private TextView mPostHintTv;
	private ImageView mArrowIv;
	/**
	 * Result code of the last getProfile call, reset to 0 before each request so a failed parse
	 * before the code is read counts as failure.
	 */
	private int mCode;
	/**
	 * Registration callback, rebuilt by each profile task when the stored visitor flag makes it
	 * show the registration popup.
	 */
	private ForumRegisterUtils.OnCheckListener mOnCheckListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_user_detail);
		Commons.setBottomMargin(this);
		setStatusBar(findViewById(R.id.common_titlebar));

		((LinearLayout) findViewById(R.id.titlebar_back_btn))
				.setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_title)).setText(getResources()
				.getString(R.string.forum_user_detail));
		((RelativeLayout) findViewById(R.id.rlayout_forum_user_detail_posts))
				.setOnClickListener(this);
		// The array index is the on-screen position, which setCredits pairs with the same index in
		// mExtCredits.
		mCreditTvs = new TextView[4];
		mCreditTvs[0] = (TextView) findViewById(R.id.tv_forum_user_detail_credit1);
		mCreditTvs[1] = (TextView) findViewById(R.id.tv_forum_user_detail_credit2);
		mCreditTvs[2] = (TextView) findViewById(R.id.tv_forum_user_detail_credit3);
		mCreditTvs[3] = (TextView) findViewById(R.id.tv_forum_user_detail_credit4);
		mCreditTitleTvs = new TextView[4];
		mCreditTitleTvs[0] = (TextView) findViewById(R.id.tv_forum_user_detail_credit_title1);
		mCreditTitleTvs[1] = (TextView) findViewById(R.id.tv_forum_user_detail_credit_title2);
		mCreditTitleTvs[2] = (TextView) findViewById(R.id.tv_forum_user_detail_credit_title3);
		mCreditTitleTvs[3] = (TextView) findViewById(R.id.tv_forum_user_detail_credit_title4);
		mPostTvs = new TextView[3];
		mPostTvs[0] = (TextView) findViewById(R.id.tv_forum_user_detail_post1);
		mPostTvs[1] = (TextView) findViewById(R.id.tv_forum_user_detail_post2);
		mPostTvs[2] = (TextView) findViewById(R.id.tv_forum_user_detail_post3);

		mLoadingWidget = (LoadingWidget) findViewById(R.id.lw_forum_user_detail_loading);
		mScrollView = (ScrollView) findViewById(R.id.sl_forum_user_detail_content);
		mPostLayout = (LinearLayout) findViewById(R.id.llayout_forum_user_detail_post);
		mPostHintTv = (TextView) findViewById(R.id.tv_forum_user_detail_hint);
		mArrowIv = (ImageView) findViewById(R.id.iv_forum_user_go_to_posts);
		mArrowIv.setOnClickListener(this);

		mAppDataHelper = AppDataHelper.getInstance(this);
		mPostList = new ArrayList<ForumPost>();
		mResult = new ForumResult();
		mExtCredits = new ArrayList<String>();
		mForumExtCredits = new ArrayList<ForumExtCredits>();
		// Key for the cached credit list and the game passed to the registration popup.
		mGameName = AppDataHelper.getInstance(this).getString(
				"game_current_game_name", null);

		mType = getIntent().getIntExtra("type", TYPE_NONE);
		((RelativeLayout) findViewById(R.id.rlayout_my_medals))
				.setVisibility(View.GONE);
		// Own center: the my-posts and my-collect rows are revealed, and getData loads everything
		// else.
		if (mType == TYPE_SELF) {
			mProfile = new ForumProfile();
			((TextView) findViewById(R.id.titlebar_title))
					.setText(getResources().getString(
							R.string.forum_user_center));
			((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_posts))
					.setOnClickListener(this);
			((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_collect))
					.setOnClickListener(this);
			((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_posts))
					.setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_collect))
					.setVisibility(View.VISIBLE);
			getData();
		} else if (mType == TYPE_FRIEND) {
			mSendBtn = (Button) findViewById(R.id.titlebar_right_1);
			mProfile = new ForumProfile();
			mFriendUid = getIntent().getIntExtra("uid", 0);
			mFriendUsername = getIntent().getStringExtra("username");
			// The stored value has the form "host#uid". For example, a stored "h#123" with
			// forum_host "h" gives mLoginUid 123, while a different host or a missing '#' leaves
			// it at 0.
			String hostAndUid = AppDataHelper.getInstance(this).getString(
					"forum_logined_user_uid", null);
			if (hostAndUid != null) {
				String[] arr = hostAndUid.split("#");
				if (arr != null && arr.length > 1) {
					String host = AppDataHelper.getInstance(this).getString(
					"forum_host", null);
					if(host!=null&&host.equals(arr[0])){
						try {
							// A non-numeric uid part is ignored, leaving mLoginUid at 0.
							mLoginUid = Integer.parseInt(arr[1]);
						} catch (NumberFormatException nfe) {
							
						}
					}
				}
				
			} 
			((Button) findViewById(R.id.titlebar_right_1))
					.setText(getResources().getString(
							R.string.forum_send_message));
			// Opening one's own uid switches to the own-center flow. The nonzero check keeps an
			// unparsed login and a missing "uid" extra (both 0) from matching each other.
			if (mLoginUid == mFriendUid&&mLoginUid!=0) {
				mType = TYPE_SELF;
				((TextView) findViewById(R.id.titlebar_title))
						.setText(getResources().getString(
								R.string.forum_user_center));
				((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_posts))
						.setOnClickListener(this);
				((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_collect))
						.setOnClickListener(this);
				((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_posts))
						.setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_collect))
						.setVisibility(View.VISIBLE);
				getData();
			} else {
				((TextView) findViewById(R.id.tv_total_credit))
						.setText(getString(R.string.forum_ta_total_credits));
				((RelativeLayout) findViewById(R.id.rlayout_forum_user_detail_posts))
						.setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.rlayout_forum_user_detail_posts))
						.setOnClickListener(this);
				// These three run independently. The credit titles may start a GetSelfProfileTask,
				// the profile fetch drives the loading widget, and GetPostsTask fetches the
				// member's thread total.
				getCreditTitles();
				getFriendProfile();
				new GetPostsTask().execute();
			}

		}
	}

	/**
	 * Hides the content behind the spinner and refetches the member's profile. It is also the
	 * retry action after a failed load and the follow-up after a visitor registers.
	 */
	private void getFriendProfile() {
		mScrollView.setVisibility(View.GONE);
		mLoadingWidget.setVisibility(View.VISIBLE);
		mLoadingWidget.showLoadingImage();
		mLoadingWidget.hideStateImage();
		new GetProfileTask().execute();

	}

	/**
	 * Same loading display as getFriendProfile, but it runs the user_center fetch.
	 */
	private void getProfileOfSelf() {
		mScrollView.setVisibility(View.GONE);
		mLoadingWidget.setVisibility(View.VISIBLE);
		mLoadingWidget.showLoadingImage();
		mLoadingWidget.hideStateImage();
		new GetSelfProfileTask().execute();
	}

	/**
	 * Fills mExtCredits from the per-game cached "title:typeId" list. With no cache,
	 * GetSelfProfileTask fetches the definitions, saves the cache and then calls setCredits
	 * itself.
	 */
	private void getCreditTitles() {
		String gameName = AppDataHelper.getInstance(this).getString(
				"game_current_game_name", null);
		String credits = ForumHelper.queryCredits(this, gameName);
		if (credits != null) {
			String[] creditArr = credits.split(",");
			if (creditArr != null) {
				for (int i = 0; i < creditArr.length; ++i) {
					mExtCredits.add(creditArr[i]);
				}
			}
		} else {
			new GetSelfProfileTask().execute();
		}

	}

	/**
	 * Binds mProfile to the views. Callers run it only after a fetch reported success, so the
	 * fields it reads have been assigned.
	 */
	private void setProfile() {
		if (mProfile != null) {
			if (mType == TYPE_FRIEND) {
				// mSendBtn is assigned on the friend path of onCreate.
				mSendBtn.setVisibility(View.VISIBLE);
				mSendBtn.setOnClickListener(this);
			} else {
				// 自己的主页：右上角为退出登录，并显示自己最近的帖子
				mSendBtn = (Button) findViewById(R.id.titlebar_right_1);
				mSendBtn.setText(getString(R.string.forum_logout));
				mSendBtn.setVisibility(View.VISIBLE);
				mSendBtn.setOnClickListener(this);
				findViewById(R.id.rlayout_forum_user_detail_posts).setVisibility(View.VISIBLE);
				// Own posts are requested only here, after the profile has loaded, and
				// GetPostsTask picks the own-thread request because mType is TYPE_SELF.
				new GetPostsTask().execute();
			}
			// When the avatar URL fails the check, the layout's default image stays.
			if (Commons.verifyURL(mProfile.avatar_uc)) {
				ForumHelper.setImageWithUrl(this,
						(ImageView) findViewById(R.id.iv_user_detail_avatar),
						mProfile.avatar_uc, R.drawable.noavatar_middle);
			}
			((TextView) findViewById(R.id.tv_forum_user_detail_author))
					.setText(mProfile.username);
			((TextView) findViewById(R.id.tv_forum_user_detail_uid))
					.setText("UID: " + mProfile.uid);
			((RelativeLayout) findViewById(R.id.rl_forum_user_detail_group))
					.setMinimumHeight((int) getResources().getDimension(
							R.dimen.forum_user_group_minheight));
			((TextView) findViewById(R.id.tv_forum_user_detail_group))
					.setText("用户组:"
							+ StringUtils.filterHtml(mProfile.grouptitle));
            ((TextView) findViewById(R.id.level_tv)).setVisibility(View.GONE);
            ((ProgressBar) findViewById(R.id.upgrade_pb)).setVisibility(View.GONE);

			mBioTv = (TextView) findViewById(R.id.tv_forum_user_detail_introduce);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Leaves room beside the bio so inline images fit. For example, a 1080-pixel-wide
			// screen where dpToPx returns 300 gives images 780 pixels.
			int width = metrics.widthPixels - DensityUtils.dpToPx(this, 100.0F);
			ThreadDetailImageGetter imageGetter = new ThreadDetailImageGetter(this, mBioTv,
					width);

			// getProfileOfFriend blanks the forum's default hint text, so such a profile also
			// lands in the placeholder branch.
			if (mProfile.bio != null && mProfile.bio.length() > 0) {
				mBioTv.setText(Html.fromHtml(mProfile.bio, imageGetter, null));
			} else {
				mBioTv.setText(getResources().getString(
						R.string.forum_no_introduce_hint));
				mBioTv.setTextColor(getResources()
						.getColor(R.color.comment_time));
			}

			((TextView) findViewById(R.id.tv_forum_user_detail_post_num))
					.setText(mProfile.threads);
			// Credits are bound last. In friend mode the post count set just above is later
			// replaced by the search total when GetPostsTask finishes.
			setCredits();

		}
	}

	/**
	 * Maps each configured credit to one of the profile's eight extcredits fields and shows at
	 * most four of them.
	 */
	private void setCredits() {
		if (mExtCredits != null) {
			String gameName = AppDataHelper.getInstance(this).getString(
					"game_current_game_name", null);
			if (gameName != null) {
				String extCreditStr = ForumHelper
						.queryCredits(this, gameName);

				// The cached list wins when present. mExtCredits is then replaced by a fixed-size
				// view of the split array rather than being added to.
				if (extCreditStr != null) {
					String[] extArr = extCreditStr.split(",");
					mExtCredits = Arrays.asList(extArr);
				}
			}

			// each entry is "title:typeId"
			for (int i = 0; i < mExtCredits.size() && i < 4; ++i) {
				// Example: "Gold:2" splits into {"Gold", "2"}, so the slot shows
				// mProfile.extcredits2 under the title "Gold". A bare title gives one part and is
				// skipped.
				String[] extArr = mExtCredits.get(i).split(":");

				if (extArr != null) {
					int length = extArr.length;
					try {
						if (length > 1) {
							int typeId = Integer.parseInt(extArr[1]);
							String credit = null;
							// A type id outside 1..8 leaves credit null, which sets the slot's
							// text to null.
							switch (typeId) {
							case 1:
								credit = mProfile.extcredits1;
								break;
							case 2:
								credit = mProfile.extcredits2;
								break;
							case 3:
								credit = mProfile.extcredits3;
								break;
							case 4:
								credit = mProfile.extcredits4;
								break;
							case 5:
								credit = mProfile.extcredits5;
								break;
							case 6:
								credit = mProfile.extcredits6;
								break;
							case 7:
								credit = mProfile.extcredits7;
								break;
							case 8:
								credit = mProfile.extcredits8;
								break;
							default:
								break;
							}
							mCreditTvs[i].setText(credit);
							mCreditTitleTvs[i].setText(extArr[0]);
						}
					} catch (NumberFormatException nfe) {
						
					}

				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.titlebar_right_1:
			// mType may have been switched to TYPE_SELF in onCreate, so a user viewing their own
			// page gets logout here.
			if (mType == TYPE_SELF) {
				logout();
			} else if (mType == TYPE_FRIEND) {
				// Chatting needs a signed-in uid that matched the current host; without it only a
				// hint toast is shown.
				if (mLoginUid > 0) {
					goToChat();
				} else {
					ToastUtils.showLong(this,
							getString(R.string.forum_no_uid_hint));
				}

			}

			break;
		case R.id.rlayout_forum_user_center_my_posts:
			Intent intent = new Intent(this, ForumMyPostsActivity.class);
			intent.putExtra("avatar_uc", mProfile.avatar_uc);
			intent.putExtra("username", mProfile.username);
			startActivity(intent);
			break;
		case R.id.rlayout_forum_user_center_my_collect:
			intent = new Intent(this, ForumMyCollectActivity.class);
			startActivity(intent);
			break;
		case R.id.rlayout_forum_user_detail_posts:
		case R.id.iv_forum_user_go_to_posts:
			// threads is the server's string. Both a zero count and a value that does not parse
			// leave the click with no effect.
			if (mType == TYPE_SELF) {
				try{
					if(Integer.parseInt(mProfile.threads)==0){
						break;
					}
				}catch(NumberFormatException nfe){
					break;
				}
				
				intent = new Intent(this, ForumMyPostsActivity.class);
				intent.putExtra("avatar_uc", mProfile.avatar_uc);
				intent.putExtra("username", mProfile.username);
				startActivity(intent);
			} else {
				// mThreads is 0 until getSearchId succeeds, so tapping before the search finishes
				// does nothing.
				if(mThreads==0){
					break;
				}
				intent = new Intent(this, ForumTaPostActivity.class);
				intent.putExtra("uid", mFriendUid);
				// Passes the search id from getSearchId so the target screen can use the same
				// search.
				intent.putExtra("searchid", mSearchId);
				intent.putExtra("avatar_uc", mProfile.avatar_uc);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens a chat with the viewed member. The uid is sent as a string, unlike the int used for
	 * the thread list.
	 */
	private void goToChat() {
		Intent intent = new Intent();
		intent.setClass(this, ForumChatDetailActivity.class);
		intent.putExtra("uid", String.valueOf(mFriendUid));
		intent.putExtra("userName", mFriendUsername);
		intent.putExtra("userAvatarUrl", mProfile.avatar_uc);
		startActivity(intent);
	}

	/**
	 * Runs on a worker thread: fetches page 1 of the user's own threads and replaces mPostList. A
	 * parse error after code 200 was read still returns true with whatever entries were added
	 * before it. A null response, a non-200 code or a parse error before the code returns false.
	 */
	private boolean getSelfPosts() {
		boolean success = true;
		String url = ForumHelper.getHostUrl(this)
				+ "request_name=my&item=threads&page=1";

		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url,
				null, 0);
		int code = 0;
		if (jsonString != null) {
			LogHelper.i(TAG, jsonString);
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				code = jsonObj.getJSONObject("result").getInt("code");
				if (200 == code) {
					JSONArray threadlist = jsonObj.getJSONArray("threadlist");
					mPostList.clear();
					for (int i = 0; i < threadlist.length(); ++i) {
						ForumPost post = new ForumPost(
								threadlist.getJSONObject(i));
						mPostList.add(post);
					}
				} else {
					success = false;
				}
			} catch (JSONException e) {
				if (code == 200) {
					return success;
				} else {
					e.printStackTrace();
					success = false;
				}
			}
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Second step of the friend-mode chain, started by GetPostsTask once a search id exists.
	 */
	class GetThreadsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return getThreads();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null && result) {
				int i = 0;
				// Stops at whichever runs out first, the three slots or the fetched threads.
				for (i = 0; i < mPostTvs.length && i < mPostList.size(); ++i) {
					mPostTvs[i].setText(Html.fromHtml(mPostList.get(i).subject));
				}
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Picks the own-thread fetch or the author search from mType at run time, so one class serves
	 * both modes.
	 */
	private class GetPostsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return (mType == TYPE_SELF) ? getSelfPosts() : getSearchId();
		}

		protected void onPostExecute(Boolean result) {
			if (result != null && result) {
				if (mType == TYPE_SELF) {

					// An empty own list swaps the three rows for the no-post hint and hides the
					// arrow.
					if (mPostList.size() > 0) {
						int i = 0;
						for (i = 0; i < mPostTvs.length && i < mPostList.size(); ++i) {
							mPostTvs[i].setText(Html.fromHtml(mPostList.get(i).subject));
						}
					} else {
						mPostLayout.setVisibility(View.GONE);
						mArrowIv.setVisibility(View.GONE);
						mPostHintTv.setVisibility(View.VISIBLE);
						mPostHintTv
								.setText(getString(R.string.forum_user_detail_no_post));
					}
				} else {
					((TextView) findViewById(R.id.tv_forum_user_detail_post_num))
							.setText(Integer.toString(mThreads));
					// The thread total comes from the search, not from the profile's own threads
					// field.
					if (mThreads > 0) {
						// GetThreadsTask needs the mSearchId stored by getSearchId, so it can only
						// start after that search succeeded.
						new GetThreadsTask().execute();
					} else {
						mPostLayout.setVisibility(View.GONE);
						mArrowIv.setVisibility(View.GONE);
						mPostHintTv.setVisibility(View.VISIBLE);
						mPostHintTv
								.setText(getString(R.string.forum_user_detail_no_post));
					}

				}
			} else {
				// Code 490 is read from mResult as set by getSearchId. It is shown as a
				// search-time-limit hint; other failures leave the post rows unchanged.
				if (mType != TYPE_SELF && 490 == mResult.code) {
					mPostLayout.setVisibility(View.GONE);
					mArrowIv.setVisibility(View.GONE);
					mPostHintTv.setVisibility(View.VISIBLE);
					mPostHintTv
							.setText(getString(R.string.forum_search_post_time_limit));
				}
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Searches threads by author uid, newest last post first. On code 200 it stores the search id
	 * and thread total and returns true; any other code, a null response or a parse error returns
	 * false.
	 */
	private boolean getSearchId() {
		boolean success = false;
		String url = ForumHelper.getHostUrl(this)
				+ "request_name=search&orderby=lastpost&ascdesc=desc&searchsubmit=yes&srchuid="
				+ mFriendUid;

		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url,
				null, 0);
		if (jsonString != null) {
			LogHelper.i(TAG, jsonString);
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONObject res = jsonObj.getJSONObject("result");
				mResult = new ForumResult(res);
				int code = res.getInt("code");
				if (200 == code) {
					mSearchId = jsonObj.getInt("searchid");
					mThreads = jsonObj.getInt("threads");
					success = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Shows a blocking progress dialog, then signs out in the background.
	 */
	private void logout() {
		mDialog = new DialogLoading(this,
				getString(R.string.logout_running));
		mDialog.show();
		new LogoutTask().execute();
	}

	class LogoutTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean res = Commons.logoutServer(ForumUserDetailActivity.this);
			return res;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The dialog is dismissed before either outcome is handled.
			mDialog.cancel();
			if (result != null && result) {
				// Clears the stored token, account, login flag, uid binding, visitor flag and
				// cookies, so other screens see the user as signed out.
				mAppDataHelper.putString("loginToken", "");
				mAppDataHelper.setAccount(null, "");

				mAppDataHelper.setLogin(null, false);
				mAppDataHelper.putString("forum_cookie_ip", "");
				mAppDataHelper.putString(
						"forum_logined_user_uid", "");
				mAppDataHelper.putString(
						"forum_cookie_ip", ";");
				mAppDataHelper.putInt("forum_is_visitor", Constants.NO_VISTOR_STATUS);
				CookiesConfig.removeCookies(getApplicationContext());
				ToastUtils.showShort(ForumUserDetailActivity.this,
						getResources().getString(R.string.logout_succeed));
				// Result code 1 tells the calling screen that a logout happened before this screen
				// closes.
				ForumUserDetailActivity.this.setResult(1);
				finish();
			} else {
				// On failure nothing stored is changed and the screen stays open.
				ToastUtils.showShort(ForumUserDetailActivity.this,
						getResources().getString(R.string.network_failed));
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the viewed member's profile. For example, uid 42 formats the request with "uid=42".
	 * Like getSelfPosts, a parse error after code 200 returns true with the fields assigned so
	 * far.
	 */
	private boolean getProfileOfFriend() {
		boolean success = true;
		String url = ForumHelper.getHostUrl(this)
				+ "request_name=space&uid=%d";

		url = String.format(url, mFriendUid);

		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url,
				null, 0);
		int code = 0;
		if (jsonString != null) {
			LogHelper.i(TAG, jsonString);
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONObject res = jsonObj.getJSONObject("result");
				// Stored before the code check so GetProfileTask can show the server's 490
				// description.
				mResult = new ForumResult(res);
				code = res.getInt("code");
				if (200 == code) {
					mProfile.avatar_uc = jsonObj.getString("avatar_uc");
					JSONObject member = jsonObj.getJSONObject("member");
					mProfile.uid = member.getString("uid");
					mProfile.username = member.getString("username");
					mProfile.posts = member.getString("posts");
					mProfile.threads = member.getString("threads");
					mProfile.nickname = member.getString("nickname");
					mProfile.grouptitle = member.getString("grouptitle");
					mProfile.bio = member.getString("bio");

					// the forum's default bio hint text counts as no bio
					if (mProfile.bio.equals("200 字节以内<br />\r\n"
							+ "不支持自定义 Discuz! 代码")) {
						mProfile.bio = "";
					}
					mProfile.extcredits1 = member.getString("extcredits1");
					mProfile.extcredits2 = member.getString("extcredits2");
					mProfile.extcredits3 = member.getString("extcredits3");
					mProfile.extcredits4 = member.getString("extcredits4");
					mProfile.extcredits5 = member.getString("extcredits5");
					mProfile.extcredits6 = member.getString("extcredits6");
					mProfile.extcredits7 = member.getString("extcredits7");
					mProfile.extcredits8 = member.getString("extcredits8");

				} else {
					success = false;
				}
			} catch (JSONException e) {
				if (code == 200) {
					return success;
				} else {
					e.printStackTrace();
					success = false;
				}
			}
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Friend-mode profile load that drives the loading widget: it shows the content or a failure
	 * state.
	 */
	private class GetProfileTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return getProfileOfFriend();

		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null && result) {
				mLoadingWidget.hideLoadingImage();
				mLoadingWidget.setVisibility(View.GONE);
				mScrollView.setVisibility(View.VISIBLE);
				setProfile();
			} else {
				mLoadingWidget.hideLoadingImage();
				mLoadingWidget.showStateImage();
				// Code 490 shows the server's description with a no-data image and hides the send
				// button, since there is no profile to message.
				if (490 == mResult.code) {
					mLoadingWidget
							.setStateImageResource(R.drawable.loading_no_data);
					mLoadingWidget.setText(mResult.desc);
					mSendBtn.setVisibility(View.GONE);
				} else {
					mLoadingWidget
							.setStateImageResource(R.drawable.loading_fail);
					mLoadingWidget.setText(getResources().getString(
							R.string.loading_fail));
					// Any touch-down on the widget retries the load. Returning true consumes every
					// touch event on the widget.
					mLoadingWidget
							.setOnTouchListener(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction()) {
									case MotionEvent.ACTION_DOWN:
										getFriendProfile();
										break;
									default:
										break;
									}
									return true;
								}
							});
				}

			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Fetches page 1 of the search stored in mSearchId and replaces mPostList. It returns true
	 * only on code 200 with a fully parsed list.
	 */
	private boolean getThreads() {
		boolean success = true;
		String url = ForumHelper.getHostUrl(this)
				+ "request_name=search&orderby=lastpost&ascdesc=desc&searchsubmit=yes&page=1&searchid=%d";

		url = String.format(url, mSearchId);

		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url,
				null, 0);
		if (jsonString != null) {
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				int code = jsonObj.getJSONObject("result").getInt("code");
				if (200 == code) {
					JSONArray threadlist = jsonObj.getJSONArray("threadlist");
					mPostList.clear();
					for (int i = 0; i < threadlist.length(); ++i) {
						ForumPost post = new ForumPost(threadlist
								.getJSONObject(i));
						mPostList.add(post);
					}
					// Sorting here means GetThreadsTask shows the highest thread ids in its three
					// slots.
					Collections.sort(mPostList, new ForumPostComparator());
					return success;
				}
				return false;
			} catch (JSONException e) {
				return false;
			}
		} else {
			return false;
		}

	}

	// newest thread (highest tid) first
	public static class ForumPostComparator implements Comparator<ForumPost> {

		@Override
		public int compare(ForumPost lhs, ForumPost rhs) {
			// Compares instead of subtracting, so large ids cannot overflow. For example, lhs 10
			// and rhs 12 returns 1, which places 12 before 10.
			if (lhs.tid < rhs.tid) {
				return 1;
			} else if (lhs.tid > rhs.tid) {
				return -1;
			} else {
				return 0;
			}
		}

	}

	/**
	 * Fetches the signed-in user's center. mProfile is filled only in own mode; in friend mode the
	 * call just gathers the credit definitions and records the login binding. It returns false
	 * only for a null response or a parse error before the code is read.
	 */
	private boolean getSelfProfile() {
		String url = ForumHelper.getHostUrl(this)
				+ "request_name=user_center";

		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url,
				null, 0);
		int code = 0;
		if (jsonString != null) {
			LogHelper.i(TAG, jsonString);
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONObject res = jsonObj.getJSONObject("result");
				code = res.getInt("code");
				if (200 == code) {
					JSONObject member = jsonObj.getJSONObject("member");
					if (TYPE_SELF == mType) {
						mProfile.avatar_uc = jsonObj.getString("avatar_uc");
						mProfile.uid = member.getString("uid");
						mProfile.username = member.getString("username");
						mProfile.groupid = member.getString("groupid");
						mProfile.extgroupids = member.getString("extgroupids");
						mProfile.posts = member.getString("posts");
						mProfile.threads = member.getString("threads");
						mProfile.extcredits1 = member.getString("extcredits1");
						mProfile.extcredits2 = member.getString("extcredits2");
						mProfile.extcredits3 = member.getString("extcredits3");
						mProfile.extcredits4 = member.getString("extcredits4");
						mProfile.extcredits5 = member.getString("extcredits5");
						mProfile.extcredits6 = member.getString("extcredits6");
						mProfile.extcredits7 = member.getString("extcredits7");
						mProfile.extcredits8 = member.getString("extcredits8");
						mProfile.nickname = member.getString("nickname");
						mProfile.bio = member.getString("bio");
						mProfile.grouptitle = member.getString("grouptitle");
						mProfile.all_pm_num = member.getString("all_pm_num");
						mProfile.new_pm_num = member.getString("new_pm_num");
					}
					// Records "host#uid" in either mode, which onCreate later matches against the
					// current forum host.
					String uid = member
							.getString("uid");
					String gameHost = AppDataHelper.getInstance(this).getString(
					    	"forum_host", null);
					if(gameHost!=null) {
						String hostAndUid = gameHost + "#" + uid;
						AppDataHelper.getInstance(this).putString(
						"forum_logined_user_uid", hostAndUid);
					}
					JSONObject extcredits = jsonObj
							.getJSONObject("extcredits");
					Iterator<String> iterator = extcredits.keys();
					mForumExtCredits.clear();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONObject item = extcredits.getJSONObject(key);
						ForumExtCredits extCredit = new ForumExtCredits();
						try {
							// The key is the credit's type id. A non-numeric key leaves typeId as
							// the new object had it.
							extCredit.typeId = Integer.parseInt(key);
						} catch (NumberFormatException e) {

						}

						extCredit.img = item.getString("img");
						extCredit.title = item.getString("title");
						LogHelper.i(TAG, extCredit.title);
						extCredit.unit = item.getString("unit");
						mForumExtCredits.add(extCredit);
					}

					// Titles are appended to mExtCredits in the sorted order produced by the
					// shared comparator.
					Collections.sort(mForumExtCredits,
							new ForumUserCenterActivity.ExtCreditComparator());
					int i = 0;
					for (i = 0; i < mForumExtCredits.size(); ++i) {
						mExtCredits.add(mForumExtCredits.get(i).title);

					}
				}
			} catch (JSONException e) {
				if (code == 200) {
					return true;
				} else {
					e.printStackTrace();
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Loads credit definitions, and in own mode the whole profile. It also checks the visitor flag
	 * before using the result.
	 */
	private class GetSelfProfileTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return getSelfProfile();
		}

		protected void onPostExecute(Boolean result) {
			mOnCheckListener = new ForumRegisterUtils.OnCheckListener() {
				
				
				@Override
				public void onCheckDone(boolean isVisitorFinishRegister) {
					// A visitor who finishes registering reloads the own profile, and on a friend
					// page the friend's profile too. Otherwise the screen closes.
					if (isVisitorFinishRegister) {
						getProfileOfSelf();
						if (TYPE_FRIEND == mType) {
							getFriendProfile();
						}
					} else {
						finish();
					}

				}
			};
			// A visitor gets the registration popup whatever the fetch returned. Finishing
			// registration reloads the data; declining closes the screen.
			int isVisitor = 
				AppDataHelper.getInstance(ForumUserDetailActivity.this).getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS);
			if (Constants.IS_FORUM_VISTOR == isVisitor) {
				mGameName = AppDataHelper.getInstance(ForumUserDetailActivity.this).getString(
						"game_current_game_name", null);
				ForumRegisterUtils forumRegisterUtils = new ForumRegisterUtils(
						ForumUserDetailActivity.this, mGameName, mOnCheckListener);
				forumRegisterUtils.registerPopup();
				mLoadingWidget.hideLoadingImage();
				mLoadingWidget.setText("");          
			} else {
				if (result != null && result) {
					// Builds the cache string. For example, sorted credits (Gold, 2) and
					// (Prestige, 1) give "Gold:2,Prestige:1", with commas only between entries.
					StringBuilder sb = new StringBuilder();
					int i = 0;
					for (i = 0; i < mForumExtCredits.size(); ++i) {
						sb.append(mForumExtCredits.get(i).title).append(":").append(mForumExtCredits.get(i).typeId);
						if (i < mForumExtCredits.size() - 1) {
							sb.append(",");
						}

					}
					String gameName = AppDataHelper.getInstance(ForumUserDetailActivity.this).getString(
		   					"game_current_game_name", null);
					ForumHelper.saveCredits(ForumUserDetailActivity.this, gameName, sb.toString());
					// In friend mode the profile views are bound by GetProfileTask, so only the
					// credit slots are refreshed here from the cache just saved.
					if (TYPE_FRIEND == mType) {
						setCredits();
					} else {
						mLoadingWidget.hideLoadingImage();
						mLoadingWidget.setVisibility(View.GONE);
						mScrollView.setVisibility(View.VISIBLE);
						setProfile();
					}
				} else {
					// A friend-mode failure changes no view, leaving the credit slots empty.
					if (TYPE_SELF == mType) {
						mLoadingWidget.hideLoadingImage();
						mLoadingWidget.showStateImage();
						mLoadingWidget
								.setStateImageResource(R.drawable.loading_fail);
						mLoadingWidget.setText(getResources().getString(
								R.string.loading_fail));
						mLoadingWidget
								.setOnTouchListener(new View.OnTouchListener() {

									@Override
									public boolean onTouch(View v,
											MotionEvent event) {
										switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											getProfileOfSelf();
											break;
										default:
											break;
										}
										return true;
									}
								});
					}

				}
				super.onPostExecute(result);
			}

		}
	}

	/**
	 * Entry point of the own-center load, also used as its retry and after visitor registration.
	 */
	private void getData() {
		mScrollView.setVisibility(View.GONE);
		mLoadingWidget.showLoadingImage();
		mLoadingWidget.hideStateImage();
		mLoadingWidget.setText(getResources().getString(R.string.loading_text));
		mLoadingWidget.setVisibility(View.VISIBLE);
		new GetUserProfileTask().execute();
	}

	/**
	 * Fetches the user's profile and credit definitions. Both credit lists are cleared before
	 * refilling, so retries do not duplicate entries. A parse error after code 200 still returns
	 * true.
	 */
	private boolean getProfile() {
		String url = ForumUrlHelper.profileUrl(this);
		boolean success = true;
		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url,
				null, 0);
		mCode = 0;
		if (jsonString != null) {
			LogHelper.i(TAG, jsonString);
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				mCode = jsonObj.getJSONObject("result").getInt("code");
				if (200 == mCode) {
					mProfile.avatar_uc = jsonObj.getString("avatar_uc");
					JSONObject member = jsonObj.getJSONObject("member");
					mProfile.uid = member.getString("uid");
					mProfile.username = member.getString("username");
					mProfile.groupid = member.getString("groupid");
					mProfile.extgroupids = member.getString("extgroupids");
					mProfile.posts = member.getString("posts");
					mProfile.threads = member.getString("threads");
					mProfile.extcredits1 = member.getString("extcredits1");
					mProfile.extcredits2 = member.getString("extcredits2");
					mProfile.extcredits3 = member.getString("extcredits3");
					mProfile.extcredits4 = member.getString("extcredits4");
					mProfile.extcredits5 = member.getString("extcredits5");
					mProfile.extcredits6 = member.getString("extcredits6");
					mProfile.extcredits7 = member.getString("extcredits7");
					mProfile.extcredits8 = member.getString("extcredits8");
					mProfile.nickname = member.getString("nickname");
					mProfile.bio = member.getString("bio");
					mProfile.grouptitle = member.getString("grouptitle");
					mProfile.all_pm_num = member.getString("all_pm_num");
					mProfile.new_pm_num = member.getString("new_pm_num");

					JSONObject extcredits = jsonObj
							.getJSONObject("extcredits");
					Iterator<String> iterator = extcredits.keys();
					mExtCredits.clear();
					mForumExtCredits.clear();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONObject item = extcredits.getJSONObject(key);
						ForumExtCredits extCredit = new ForumExtCredits();
						try {
							extCredit.typeId = Integer.parseInt(key);
						} catch (NumberFormatException e) {

						}

						extCredit.img = item.getString("img");
						extCredit.title = item.getString("title");
						LogHelper.i(TAG, extCredit.title);
						extCredit.unit = item.getString("unit");
						mForumExtCredits.add(extCredit);
					}

					Collections.sort(mForumExtCredits,
							new ForumUserCenterActivity.ExtCreditComparator());
					int i = 0;
					for (i = 0; i < mForumExtCredits.size(); ++i) {
						LogHelper.i(TAG, mForumExtCredits.get(i).title);
						mExtCredits.add(mForumExtCredits.get(i).title);

					}
				} else {
					success = false;
				}
			} catch (JSONException e) {
				if (mCode == 200) {
					return true;
				} else {
					e.printStackTrace();
					success = false;
				}
			}
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Own-center load: handles visitors, records the login binding, caches the credits and binds
	 * the profile.
	 */
	private class GetUserProfileTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return getProfile();
		}

		protected void onPostExecute(Boolean result) {
			mOnCheckListener = new ForumRegisterUtils.OnCheckListener() {
				
				
				@Override
				public void onCheckDone(boolean isVisitorFinishRegister) {
					if (isVisitorFinishRegister) {
						getData();
					} else {
						finish();
					}

				}
			};
			int isVisitor = 
				AppDataHelper.getInstance(ForumUserDetailActivity.this).getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS);
			// Visitors see the registration popup instead of the profile, even when the fetch
			// succeeded.
			if (Constants.IS_FORUM_VISTOR == isVisitor) {
				ForumRegisterUtils forumRegisterUtils = new ForumRegisterUtils(
						ForumUserDetailActivity.this, mGameName, mOnCheckListener);
				forumRegisterUtils.registerPopup();
				mLoadingWidget.hideLoadingImage();
				mLoadingWidget.setText("");          
			} else {
				if (result != null && result) {
					mScrollView.setVisibility(View.VISIBLE);
					mLoadingWidget.hideLoadingImage();
					mLoadingWidget.setVisibility(View.GONE);
					// Saving "host#uid" lets a later friend-mode page recognise the user's own
					// uid.
					String gameHost = AppDataHelper.getInstance(ForumUserDetailActivity.this).getString(
							"forum_host", null);
					if(gameHost!=null) {
						String hostAndUid = gameHost + "#" + mProfile.uid;
						AppDataHelper.getInstance(ForumUserDetailActivity.this).putString(
						"forum_logined_user_uid", hostAndUid);
					}
					StringBuilder sb = new StringBuilder();
					int i = 0;
					// getProfile fills both lists in one loop, so their sizes match and index i is
					// valid in mForumExtCredits.
					for (i = 0; i < mExtCredits.size(); ++i) {
						sb.append(mForumExtCredits.get(i).title).append(":").append(mForumExtCredits.get(i).typeId);
						if (i < mExtCredits.size() - 1) {
							sb.append(",");
						}

					}

					// Saved under the game name read in onCreate; setCredits reads the cache back
					// under the current game name.
					ForumHelper.saveCredits(ForumUserDetailActivity.this, mGameName, sb.toString());
					// For TYPE_SELF, setProfile also starts the own-posts fetch and turns the
					// right button into logout.
					setProfile();
				} else {
					mLoadingWidget.hideLoadingImage();
					mLoadingWidget.showStateImage();
					mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
					mLoadingWidget.setText(getResources().getString(
							R.string.loading_fail));
					// Touching the failure state runs getData again, showing the spinner and
					// repeating the fetch.
					mLoadingWidget
							.setOnTouchListener(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction()) {
									case MotionEvent.ACTION_DOWN:
										getData();
										break;
									default:
										break;
									}
									return true;
								}
							});
	

				}
				super.onPostExecute(result);
			}

		}
	}

}
