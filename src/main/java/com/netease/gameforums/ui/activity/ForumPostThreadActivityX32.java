/*
 * Lets a user write and publish a forum thread with a title, a body, an optional category and
 * optional images. onCreate builds the views with both text fields unfocusable, then GetDataTask
 * loads the posting form for the forum id from the launching intent, restores a matching draft and
 * enables the fields. Picking a section or category goes through ForumSelectSectionActivityX32 and
 * comes back in onActivityResult, which repeats the section and draft steps. Posting runs
 * GetSecurityCodeTask when a code is required, then SendImageAndPostTask uploads the images and
 * PostArticleTask submits the form. mForbidPost blocks a second post during this chain, and
 * onPause saves a JSON draft to app preferences.
 */
package com.netease.gameforums.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.cloud.nos.android.core.CallRet;
import com.netease.cloud.nos.android.core.Callback;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.task.ExtcreditsTask;
import com.netease.gameforums.ui.widget.DialogForSecurityCode;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.SelectImageAdapter;
import com.netease.gameforums.ui.widget.ToolboxForForum;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumRegisterUtils;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.StringUtils;
import com.netease.gameforums.util.ToastUtils;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumPostThreadActivityX32 extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code used by onRepick for the picker; onActivityResult handles only results carrying
	 * this code.
	 */
	public static final int CODE_REPICK = 0;

	/**
	 * Stored under the draft's "focus" key when the title was edited last; the caret position goes
	 * into "contentFocus".
	 */
	public static final int DRAFT_FOCUS_TITLE = 1;

	/**
	 * Stored under "focus" when the body was edited last; on restore it makes enableFocus focus
	 * the body instead of the title.
	 */
	public static final int DRAFT_FOCUS_BODY = 2;

	private static final String TAG = ForumPostThreadActivityX32.class.getSimpleName();

	private AppDataHelper mAppDataHelper;

	/**
	 * Shared loading dialog; whichever task was created last owns it, and postThread and both
	 * tasks' result handlers cancel it.
	 */
	private Dialog mDialog;

	private TextView mPostButton;

	private EditText mTitleEditText;

	private EditText mBodyEditText;

	private ImageView mEmotionImageView;

	private ImageView mPhotoImageView;

	private ImageView mVoiceImageView;

	private ToolboxForForum mToolboxWidget;

	private TextView mImageCountTextView;

	private int mFid;

	private String mForumName;

	/**
	 * -1 means no category; the typeid parameter is then left out of the post, and setSectionData
	 * hides the category row.
	 */
	private int mTypeId = -1;

	private String mTypeName;

	private int mGameId;

	private String mGameName;

	private String mAccount;

	/**
	 * Form token sent with the post; GetDataTask reads it from the server reply, and a picker
	 * result can replace it.
	 */
	private String mFormHash;

	/**
	 * Hash returned with the security code; it is sent as seccodehash only when mNeedSecurityCode
	 * is true.
	 */
	private String mSecurityHash;

	private String mSecurityCode;

	private boolean mNeedSecurityCode;

	/**
	 * Forum list taken from the intent and passed on unchanged to the picker in onRepick.
	 */
	private ArrayList<String> mInfoStringList;

	private TextView mForumNameTextView;

	private TextView mTypeNameTextView;

	/* 是否禁止发帖 */
	private boolean mForbidPost = false;

	/**
	 * Download URLs of the images, built as host plus objectName, one entry for each upload
	 * started; PostArticleTask appends them to the body.
	 */
	private List<String> mImageUrlList;

	/* 是否已经有草稿 */
	private boolean mDraft = false;

	/* 草稿当前焦点位置，false为title焦点，true为body焦点 */
	private boolean mCurrentBodyFocus;

	/* 草稿当时焦点位置，false为title焦点，true为body焦点 */
	private boolean mDraftBodyFocus;

	/**
	 * Cookies taken from the security code dialog; they are attached to the post request only on
	 * the security code path.
	 */
	private String mCookies;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_post_artical_layout);
		Commons.setBottomPadding(this);
		setStatusBar(findViewById(R.id.common_titlebar));
		Commons.fixAndroidBug5497(this, true);
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* 刷新已选定的图片 */
		mToolboxWidget.setSelectedImages();
		/* 刷新已选图片数量 */
		setSelectedImageCount();
	}

	@Override
	protected void onPause() {
		// This condition comes down to saving whenever a draft was loaded or either field has
		// text, so a loaded draft is also overwritten with empty fields.
		if ((!mDraft && (mTitleEditText.length() > 0 || mBodyEditText.length() > 0)) || mDraft) {
			// mCurrentBodyFocus follows the field edited last, not the focused view. Example: if
			// the body was typed in last with the caret at 12, the draft stores focus 2 and
			// contentFocus 12.
			if (mCurrentBodyFocus) {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("fid", mFid);
					jsonObject.put("titleContent", mTitleEditText.getText());
					jsonObject.put("bodyContent", mBodyEditText.getText());
					jsonObject.put("focus", DRAFT_FOCUS_BODY);
					jsonObject.put("contentFocus", mBodyEditText.getSelectionEnd());
					jsonObject.put("gameName", mGameName);
					jsonObject.put("account", mAccount);
					mAppDataHelper.putString("forum_post_draft", jsonObject.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("fid", mFid);
					jsonObject.put("titleContent", mTitleEditText.getText());
					jsonObject.put("bodyContent", mBodyEditText.getText());
					jsonObject.put("focus", DRAFT_FOCUS_TITLE);
					jsonObject.put("contentFocus", mTitleEditText.getSelectionEnd());
					jsonObject.put("gameName", mGameName);
					jsonObject.put("account", mAccount);
					mAppDataHelper.putString("forum_post_draft", jsonObject.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picked section or category comes back with RESULT_OK and the full set of extras that
		// getDataFromIntent reads.
		if (CODE_REPICK == requestCode && Activity.RESULT_OK == resultCode && null != data) {
			getDataFromIntent(data);
			/* 设置板块或分类 */
			setSectionData();
			/* 保存板块和分类的选择时间 */
			saveSectionAndTypeData();
			/* 读取草稿 */
			String draft = mAppDataHelper.getString("forum_post_draft", null);
			LogHelper.i(TAG + "Draft", draft);
			// The draft is restored only when forum id and game name both match and the account is
			// the same or either side is "visitor".
			if (draft != null && !draft.isEmpty()) {
				try {
					JSONObject jsonObject = new JSONObject(draft);
					int fid = jsonObject.getInt("fid");
					String titleContent = jsonObject.getString("titleContent");
					String bodyContent = jsonObject.getString("bodyContent");
					int focus = jsonObject.getInt("focus");
					int contentFocus = jsonObject.getInt("contentFocus");
					String gameName = jsonObject.getString("gameName");
					String account = jsonObject.getString("account");
					if (fid == mFid && gameName.equals(mGameName)
							&& (account.equals(mAccount) || account.equals("visitor") || mAccount
									.equals("visitor"))) {
						mDraft = true;
						mTitleEditText.setText(titleContent);
						mBodyEditText.setText(bodyContent);
						if (focus == DRAFT_FOCUS_TITLE) {
							mTitleEditText.setSelection(contentFocus);
						}
						if (focus == DRAFT_FOCUS_BODY) {
							mDraftBodyFocus = true;
							mBodyEditText.setSelection(contentFocus);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The fields become focusable only after the section data and the draft are in place;
			// focus goes to the body when the draft had body focus.
			enableFocus();
			// The keyboard is requested after 300 ms instead of at once, so the focus change made
			// just above is already in effect.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mTitleEditText, 0);
				}
			}, 300);
		} else if (CODE_REPICK == requestCode && Activity.RESULT_CANCELED == resultCode && -1 == mFid) {
			onBackPressed();
		}
	}

	/**
	 * 初始化布局
	 */
	private void initView() {
		((TextView) findViewById(R.id.titlebar_title)).setText("发表帖子");
		// The right title bar text view becomes the publish button, sized 60 by 30 dp with a 10 dp
		// right margin.
		mPostButton = (TextView) findViewById(R.id.titlebar_right_textview1);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPostButton.getLayoutParams();
		params.height = ScreenUtil.dip2px(30);
		params.width = ScreenUtil.dip2px(60);
		params.rightMargin = ScreenUtil.dip2px(10);
		mPostButton.setLayoutParams(params);
		mPostButton.setBackgroundResource(R.drawable.forum_publish_button_selector);
		mPostButton.setText("发表");
		mPostButton.setTextColor(getResources().getColor(R.color.forum_main_text_black));
		mPostButton.setVisibility(View.VISIBLE);

		mTitleEditText = (EditText) findViewById(R.id.title_edittext);
		mBodyEditText = (EditText) findViewById(R.id.body_edittext);
		// Typing stays off until the form data arrives; GetDataTask or onActivityResult calls
		// enableFocus.
		disableFocus();

		mForumNameTextView = (TextView) findViewById(R.id.forum_name_textview);
		mTypeNameTextView = (TextView) findViewById(R.id.type_name_textview);

		mVoiceImageView = (ImageView) findViewById(R.id.voice_imageview);
		mEmotionImageView = (ImageView) findViewById(R.id.emotion_imageview);
		mPhotoImageView = (ImageView) findViewById(R.id.photo_imageview);
		mImageCountTextView = (TextView) findViewById(R.id.image_count_textview);
		mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		mAppDataHelper = AppDataHelper.getInstance(this);
		mGameName = AppDataHelper.getInstance(this).getString("game_current_game_name", null);
		mAccount = AppDataHelper.getInstance(this).getAccount(this);
		// A missing or empty account is stored as "visitor", the value that draft matching accepts
		// for any account.
		if (mAccount == null || mAccount.isEmpty()) {
			mAccount = "visitor";
		}
		// The game id forms the first half of the "gameId_fid" key used for remembered categories.
		mGameId = AppDataHelper.getInstance(this).getInt("forum_game_id", 0);
		mImageUrlList = new ArrayList<String>();
		getData();
	}

	/**
	 * 获取板块的名称及ID，并请求板块数据
	 */
	private void getData() {
		Intent intent = getIntent();
		if (null != intent) {
			// Without a "fid" extra the id is -1, and GetDataTask still runs with that value.
			mFid = intent.getIntExtra("fid", -1);
			mForumName = intent.getStringExtra("forumname");
			mInfoStringList = intent.getStringArrayListExtra("forum_list");
		}
		new GetDataTask(mFid).execute();
	}

	/**
	 * Unlike getData, this also reads the category, form hash and security code flag, since a
	 * picker result carries them.
	 */
	private void getDataFromIntent(Intent intent) {
		if (null != intent) {
			mFid = intent.getIntExtra("fid", -1);
			mForumName = intent.getStringExtra("forumname");
			mTypeId = intent.getIntExtra("typeid", -1);
			mTypeName = intent.getStringExtra("typename");
			mFormHash = intent.getStringExtra("formhash");
			mNeedSecurityCode = intent.getBooleanExtra("needSecurityCode", false);
			mInfoStringList = intent.getStringArrayListExtra("forum_list");
		}
	}

	private void setSectionData() {
		mForumNameTextView.setText("板块：" + mForumName);
		// With a category, it is remembered under the key gameId_fid, for example game 5 and forum
		// 37 give "5_37", which querySelectType reads the next time.
		if (-1 != mTypeId) {
			findViewById(R.id.type_layout).setVisibility(View.VISIBLE);
			mTypeNameTextView.setText("分类：" + mTypeName);
			String key = mGameId + "_" + mFid;
			saveSelectType(key, mTypeId, mTypeName);
		} else {
			findViewById(R.id.type_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Two history rows get the same timestamp, for example fid 37 and type 4 give
	 * forum_select_history_37 and forum_select_history_37_4; with no category the second key ends
	 * in _-1.
	 */
	private void saveSectionAndTypeData() {
		String key = "forum_select_history_" + mFid;
		String time = String.valueOf(System.currentTimeMillis());
		Commons.insertOrReplaceCommon(this, key, time);
		key = "forum_select_history_" + mFid + "_" + mTypeId;
		Commons.insertOrReplaceCommon(this, key, time);
	}

	public void saveSelectType(String key, int typeId, String typeName) {
		SQLiteDatabase db = DBHelper.getDatabase(this);
		ContentValues values = new ContentValues();
		values.put("type_id", typeId);
		values.put("type_name", typeName);
		// The key is looked up first, so an existing row is updated in place and a new key is
		// inserted with the key column added.
		Cursor cursor = db.query("`forum_post_selete_type_table`", null, "key=?", new String[] { key }, null,
				null, null);
		if (cursor.moveToNext()) {
			db.update("`forum_post_selete_type_table`", values, "key=?", new String[] { key });
		} else {
			values.put("key", key);
			db.insertWithOnConflict("`forum_post_selete_type_table`", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
		cursor.close();
	}

	/**
	 * When a row exists for the key, it fills mTypeId and mTypeName as a side effect and returns
	 * true; otherwise both fields keep their values.
	 */
	public boolean querySelectType(Context context, String key) {
		SQLiteDatabase db = DBHelper.getDatabase(context);
		Cursor cursor = db.query("`forum_post_selete_type_table`", null, "key=?", new String[] { key }, null,
				null, null);
		if (cursor.moveToNext()) {
			mTypeId = cursor.getInt(cursor.getColumnIndex("type_id"));
			mTypeName = cursor.getString(cursor.getColumnIndex("type_name"));
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.titlebar_right_textview1:
			onPostPressed();
			break;
		case R.id.section_layout:
			onRepick(ForumSelectSectionActivityX32.FOR_REPICK_SECTION);
			break;
		case R.id.type_layout:
			onRepick(ForumSelectSectionActivityX32.FOR_REPICK_TYPE);
			break;
		case R.id.voice_imageview:
			// Voice input starts recognition and shows the keyboard again for whichever field
			// currently has focus.
			mToolboxWidget.startRecognize();
			if (mTitleEditText.hasFocus()) {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mTitleEditText, 0);
			} else {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mBodyEditText, 0);
			}
			break;
		case R.id.emotion_imageview:
			onEmotionPressed();
			break;
		case R.id.photo_imageview:
			onPhotoPressed();
			break;
		// Tapping either text field hides the emotion or image toolbox so the keyboard has the
		// space.
		case R.id.title_edittext:
			if (mToolboxWidget.isShown()) {
				mToolboxWidget.setVisibility(View.GONE);
			}
			break;
		case R.id.body_edittext:
			if (mToolboxWidget.isShown()) {
				mToolboxWidget.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 发表按钮被点击
	 */
	private void onPostPressed() {
		// Set while a post is in progress; failure paths and PostArticleTask clear it again.
		if (mForbidPost) {
			return;
		}
		int titleLength = mTitleEditText.getText().length();
		if (0 == titleLength) {
			new GSToastBottom(this, "标题不能为空", Toast.LENGTH_SHORT).show();
		} else {
			int bodyLength = mBodyEditText.getText().length();
			// The image count comes from the static list shared with SelectImageAdapter, so an
			// empty body is allowed when images are selected.
			int imageLength = SelectImageAdapter.mSelectedImageList.size();
			if (0 == bodyLength && 0 == imageLength) {
				new GSToastBottom(this, "请输入正文或者选择图片", Toast.LENGTH_SHORT).show();
			} else {
				if (-1 == mFid) {
					new GSToastBottom(this, "请选择板块", Toast.LENGTH_SHORT).show();
				} else {
					mForbidPost = true;
					if (mNeedSecurityCode) {
						// The saved draft is cleared before sending; the text stays in the fields,
						// so a later onPause saves it again.
						mAppDataHelper.putString("forum_post_draft", "");
						new GetSecurityCodeTask().execute();
					} else {
						mAppDataHelper.putString("forum_post_draft", "");
						new SendImageAndPostTask().execute();

					}

				}
			}
		}
	}

	/**
	 * 表情按钮被点击
	 */
	private void onEmotionPressed() {
		// This toggles the toolbox: when hidden it shows emotions and hides the keyboard, when
		// showing emotions it closes, and when showing images it switches to emotions.
		if (!mToolboxWidget.isShown()) {
			mToolboxWidget.setVisibility(View.VISIBLE);
			mToolboxWidget.showEmotionPickerLayout();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = getCurrentFocus();
			if (imm != null && view != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} else {
			if (mToolboxWidget.isEmotionLayoutShown()) {
				mToolboxWidget.setVisibility(View.GONE);
			} else {
				mToolboxWidget.showEmotionPickerLayout();
			}
		}

	}

	/**
	 * 照片按钮被点击
	 */
	private void onPhotoPressed() {
		// Same toggle as onEmotionPressed, but for the selected image strip.
		if (!mToolboxWidget.isShown()) {
			mToolboxWidget.setVisibility(View.VISIBLE);
			mToolboxWidget.showSelectedImagesScrollView();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = getCurrentFocus();
			if (imm != null && view != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} else {
			if (mToolboxWidget.isSelectImageLayoutShown()) {
				mToolboxWidget.setVisibility(View.GONE);
			} else {
				mToolboxWidget.showSelectedImagesScrollView();
			}
		}
	}

	/**
	 * 重新选择板块或分类
	 */
	private void onRepick(int forWhat) {
		// The keyboard is hidden before the picker opens so it does not remain over the next
		// screen.
		InputMethodManager imm = (InputMethodManager) mTitleEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTitleEditText.getWindowToken(), 0);
		Intent intent = new Intent(this, ForumSelectSectionActivityX32.class);
		intent.putExtra("for_what", forWhat);
		intent.putStringArrayListExtra("forum_list", mInfoStringList);
		// Picking a type needs the current forum. Picking a section does not send one.
		if (ForumSelectSectionActivityX32.FOR_REPICK_TYPE == forWhat) {
			intent.putExtra("fid", mFid);
			intent.putExtra("forumname", mForumName);
		}
		startActivityForResult(intent, CODE_REPICK);
	}

	private void setSelectedImageCount() {
		// The badge shows the size of the shared selection list and is hidden at zero.
		int count = SelectImageAdapter.mSelectedImageList.size();
		if (count > 0) {
			mImageCountTextView.setVisibility(View.VISIBLE);
			mImageCountTextView.setText(String.valueOf(count));
		} else {
			mImageCountTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * 修正标题的字数
	 */
	private void fixTitleTextCount() {
		String textString = mTitleEditText.getText().toString();
		boolean changed = false;
		// Characters are removed from the end one at a time until
		// StringUtils.getChineseCharacterLength gives 80 or less; the length check stops the loop
		// on an empty string.
		while (StringUtils.getChineseCharacterLength(textString) > 80 && textString.length() > 0) {
			changed = true;
			textString = textString.substring(0, textString.length() - 1);
		}
		if (changed) {
			// setText starts the title watcher again, which calls this method once more; that call
			// finds nothing to trim and makes no change.
			mTitleEditText.setText(textString);
			// The caret moves to the end because setText would otherwise leave it at the start.
			mTitleEditText.setSelection(textString.length());
		}
	}

	/**
	 * 先收起工具栏，否则清空已选图片并退出
	 */
	@Override
	public void onBackPressed() {
		// The first back press only closes an open toolbox; a second one leaves.
		if (mToolboxWidget.isShown()) {
			mToolboxWidget.setVisibility(View.GONE);
		} else {
			InputMethodManager imm = (InputMethodManager) mTitleEditText.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mTitleEditText.getWindowToken(), 0);
			// The static image selection is cleared on exit so the next compose screen starts with
			// no images.
			SelectImageAdapter.mSelectedImageList.clear();
			super.onBackPressed();
		}
	}

	/**
	 * With succeed true, it posts the current field text; otherwise it allows posting again,
	 * closes the loading dialog and shows the failure toast it was given.
	 */
	private void postThread(boolean succeed, GSToastBottom toast) {
		if (succeed) {
			String title = mTitleEditText.getText().toString();
			String body = mBodyEditText.getText().toString();
			new PostArticleTask(title, body).execute();
		} else {
			mForbidPost = false;
			try {
				mDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			toast.show();
		}
	}

	/**
	 * 使EditText能够获取焦点
	 */
	private void enableFocus() {
		mTitleEditText.setFocusable(true);
		mTitleEditText.setFocusableInTouchMode(true);
		mBodyEditText.setFocusable(true);
		mBodyEditText.setFocusableInTouchMode(true);
		// mDraftBodyFocus is set only by restoring a draft whose focus was on the body, so in
		// every other case the title gets focus.
		if (mDraftBodyFocus) {
			mBodyEditText.requestFocus();
		} else {
			mTitleEditText.requestFocus();
		}
	}

	/**
	 * 禁止EditText获取焦点
	 */
	private void disableFocus() {
		mTitleEditText.setFocusable(false);
		mTitleEditText.setFocusableInTouchMode(false);
		mBodyEditText.setFocusable(false);
		mBodyEditText.setFocusableInTouchMode(false);
		mTitleEditText.clearFocus();
		mBodyEditText.clearFocus();
	}

	/**
	 * 提交帖子
	 * 
	 */
	private class PostArticleTask extends AsyncTask<Void, Void, String> {

		private String mTitle;

		private String mBody;

		public PostArticleTask(String title, String body) {
			mTitle = title;
			mBody = body;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Image URLs are appended to the body before URL encoding, so they are encoded
			// together with the text.
			mBody = ForumHelper.appendImageUrl(mBody, mImageUrlList);
			mTitle = Commons.getURLCode(mTitle, "UTF-8");
			mBody = Commons.getURLCode(mBody, "UTF-8");
			String url = ForumHelper.getHostUrl(ForumPostThreadActivityX32.this) + "module=newthread&topicsubmit=yes&version=163&charset=utf-8";
			StringBuilder sb = new StringBuilder();
			// The form is sent as URL-encoded pairs: fid, subject, message and formhash always,
			// and typeid only when a category is set.
			sb.append("allownoticeauthor=1&addfeed=1&usesig=1").append("&fid=").append(mFid);
			sb.append("&subject=").append(mTitle).append("&message=").append(mBody);
			sb.append("&formhash=").append(mFormHash);
			if (-1 != mTypeId) {
				sb.append("&typeid=").append(mTypeId);
			}
			String postString;
			// On the security code path, the hash, the user's answer and the dialog cookies all go
			// with the request.
			if (mNeedSecurityCode) {
				sb.append("&seccodehash=").append(mSecurityHash).append("&seccodeverify=").append(mSecurityCode);
				postString = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumPostThreadActivityX32.this, url, sb.toString(), mCookies,
						1);
			} else {
				postString = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumPostThreadActivityX32.this, url, sb.toString(), 1);
			}
			return postString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Posting is allowed again and the dialog closes whatever the outcome, before the
			// reply is checked.
			mForbidPost = false;
			try {
				mDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null reply means the request failed and only a generic toast is shown.
			if (null == result) {
				ToastUtils.showShort(ForumPostThreadActivityX32.this, "发帖失败");
			} else {
				LogHelper.i(TAG, result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONObject msgJsonObject = jsonObject.optJSONObject("Message");
					String errString = msgJsonObject.optString("messageval");
					// Success is recognised only when Message.messageval contains "succeed"; any
					// other reply shows the server's messagestr.
					if (null == errString || !errString.contains("succeed")) {
						LogHelper.i(TAG, msgJsonObject.optString("messagestr"));
						ToastUtils.showShort(ForumPostThreadActivityX32.this, msgJsonObject.optString("messagestr"));
					} else {
						// On success, both image lists are cleared so the shared selection does
						// not carry over into the next post.
						mImageUrlList.clear();
						SelectImageAdapter.mSelectedImageList.clear();
						ToastUtils.showSuccessTips(ForumPostThreadActivityX32.this, "发帖成功");
						new ExtcreditsTask(getApplicationContext(), 1).execute();
						// The fields are emptied before finish, so any draft that onPause saves
						// while finishing holds an empty title and body.
						mTitleEditText.setText("");
						mBodyEditText.setText("");
						// The posted forum id is recorded in ForumActivityX32_1.mPostFid before
						// this screen closes.
						ForumActivityX32_1.mPostFid = mFid;
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * 发送图片并发表帖子
	 * 
	 */
	private class SendImageAndPostTask extends AsyncTask<Void, Void, Boolean> {

		private GSToastBottom mToast;

		/**
		 * Counts upload callbacks reporting success; the post goes out only when it reaches the
		 * number of selected images.
		 */
		private int mSucceedCount = 0;

		/**
		 * The loading dialog is shown in the constructor, on the thread that creates the task, and
		 * is stored in the shared mDialog.
		 */
		public SendImageAndPostTask() {
			mToast = new GSToastBottom(ForumPostThreadActivityX32.this, "上传图片失败", Toast.LENGTH_SHORT);
			mDialog = new DialogLoading(ForumPostThreadActivityX32.this, "正在发表...");
			try {
				mDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The URL list is rebuilt for each attempt, so a retry does not keep URLs from an
			// earlier run.
			mImageUrlList.clear();
			// With no images, posting goes straight to postThread without any upload.
			if (0 == SelectImageAdapter.mSelectedImageList.size()) {
				postThread(true, mToast);
			} else {
				for (String imagePath : SelectImageAdapter.mSelectedImageList) {
					// A new upload token is fetched for every image. Example: three images mean
					// three token requests and three uploads, and the third onSuccess starts the
					// post.
					String getTokenUrl = mAppDataHelper.getString("nos_token_url", "");
					String uploadInfoString = HttpHelper.doHttpGet(getTokenUrl);
					try {
						JSONObject uploadInfoObject = new JSONObject(uploadInfoString);
						// Only a code of 200 in the token reply allows the upload; any other code
						// reports failure through postThread.
						if (200 == uploadInfoObject.optInt("code")) {
							String token = uploadInfoObject.optString("token");
							String bucketName = uploadInfoObject.optString("bucketName");
							String objectName = uploadInfoObject.optString("objectName");
							// The URL is added when the upload starts, so the list order follows
							// the selection order and not the order in which uploads finish.
							mImageUrlList.add(uploadInfoObject.optString("host") + uploadInfoObject.optString("objectName"));
							ForumHelper.doUpload(getApplicationContext(), imagePath, token, bucketName, objectName,
									new Callback() {

										@Override
										public void onUploadContextCreate(Object obj, String arg1, String arg2) {
										}

										@Override
										public void onProcess(Object arg0, long arg1, long arg2) {
										}

										@Override
										public void onSuccess(CallRet arg0) {
											mSucceedCount++;
											if (mSucceedCount == SelectImageAdapter.mSelectedImageList.size()) {
												postThread(true, mToast);
											}
											LogHelper.i(TAG, "succeed count:" + mSucceedCount);
										}

										@Override
										public void onFailure(CallRet arg0) {
											// Any single failed or cancelled upload reports
											// failure through postThread.
											postThread(false, mToast);
											LogHelper.i(TAG, "onFailure");
										}

										@Override
										public void onCanceled(CallRet arg0) {
											postThread(false, mToast);
											LogHelper.i(TAG, "onCanceled");
										}
									});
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

	private class GetSecurityCodeTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String code = null;
			// Posting stays blocked until a code arrives and the dialog is dismissed, or until
			// fetching the code fails.
			mForbidPost = true;
			String url = ForumUrlHelperX32.securityCodeHashUrl(ForumPostThreadActivityX32.this);
			String jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumPostThreadActivityX32.this, url, null, 0);
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				JSONObject variablesObject = jsonObject.optJSONObject("Variables");
				mSecurityHash = variablesObject.optString("sechash");
				// A missing Variables object throws and leaves code null; a missing seccode key
				// gives an empty string, so the dialog still opens.
				code = variablesObject.optString("seccode");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return code;
		}

		@Override
		protected void onPostExecute(String code) {
			if (code != null) {
				DialogForSecurityCode dialog = new DialogForSecurityCode(ForumPostThreadActivityX32.this, code);
				dialog.setOnConfirmClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Cookies and the typed answer are copied before dismiss, because
						// PostArticleTask reads them later.
						mCookies = dialog.getCookies();
						mSecurityCode = dialog.getUserInput();
						dialog.dismiss();
						new SendImageAndPostTask().execute();
					}
				});
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						// Any dismissal, including cancel, allows another post attempt.
						mForbidPost = false;
					}
				});
				dialog.show();
			} else {
				/* 获取验证码失败，允许再次发帖 */
				mForbidPost = false;
			}
		}

	}

	/**
	 * 向服务器请求板块及分类信息数据，以及判断该版块和分类是否之前被选过
	 * 
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, String> {

		private int mFidInTask;

		/**
		 * The loading dialog is shown in the constructor, so it is already on screen before the
		 * request starts.
		 */
		public GetDataTask(int fid) {
			mFidInTask = fid;
			mDialog = new DialogLoading(ForumPostThreadActivityX32.this, "正在加载...");
			mDialog.show();
		}

		@Override
		protected String doInBackground(Integer... params) {
			try {
				// The request is delayed 300 ms after the task starts.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String sectionHashUrl = ForumUrlHelperX32.postThreadFormUrl(ForumPostThreadActivityX32.this, mFidInTask);
			LogHelper.i(TAG, sectionHashUrl);
			// The form request for the given forum id returns the raw reply, or null, which
			// onPostExecute reports as a load failure.
			return ForumUrlHelperX32.doHttpWithCookieAndTry(ForumPostThreadActivityX32.this, sectionHashUrl, null, 0);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				mDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (null == result) {
				ToastUtils.showShort(ForumPostThreadActivityX32.this, "加载数据失败");
			} else {
				LogHelper.i(TAG, result);
				// 游客注册完成后重新加载，否则退出
				ForumRegisterUtils.OnCheckListener onCheckListener = new ForumRegisterUtils.OnCheckListener() {

					@Override
					public void onCheckDone(boolean doneLogin) {
						if (doneLogin) {
							new GetDataTask(mFid).execute();
						} else {
							finish();
						}
					}
				};
				// A visitor gets the registration prompt instead of the form; the listener above
				// reloads or leaves depending on the outcome.
				if (Constants.IS_FORUM_VISTOR == AppDataHelper.getInstance(ForumPostThreadActivityX32.this).getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS)) {
					new ForumRegisterUtils(ForumPostThreadActivityX32.this, mGameName, onCheckListener).registerPopup();
				} else {
					try {
						JSONObject resultObject = new JSONObject(result);
						JSONObject messageObject = resultObject.optJSONObject("Message");
						if (null != messageObject) {
							String messageval = messageObject.optString("messageval");
							String messagestr;
							// "upgrade_nopermission" also contains "nopermission", so it must be
							// checked first to get the upgrade message.
							if (messageval.contains("upgrade_nopermission")) {
								// For each permission refusal the forum is cleared to -1 and the
								// section picker opens; cancelling the picker then closes this
								// screen.
								mFid = -1;
								mForumName = "";
								onRepick(ForumSelectSectionActivityX32.FOR_REPICK_SECTION);
								messagestr = "抱歉，您需要升级所在的用户组后才能发帖";
							} else if (messageval.contains("nopermission")) {
								mFid = -1;
								mForumName = "";
								onRepick(ForumSelectSectionActivityX32.FOR_REPICK_SECTION);
								messagestr = "抱歉，您没有权限在该版块发帖";
							} else if (messageval.contains("custom")) {
								mFid = -1;
								mForumName = "";
								onRepick(ForumSelectSectionActivityX32.FOR_REPICK_SECTION);
								messagestr = "抱歉，您没有权限在该版块发帖";
							} else {
								messagestr = messageObject.optString("messagestr");
							}
							ToastUtils.showShort(ForumPostThreadActivityX32.this, messagestr);
						} else {
							JSONObject variablesObject = resultObject.optJSONObject("Variables");
							mFormHash = variablesObject.optString("formhash");
							// A security code is required only when seccodecheck is exactly "1".
							mNeedSecurityCode = variablesObject.optString("seccodecheck").equals("1");
							// A category remembered for this game and forum takes priority over
							// the server's category list.
							boolean typeSaved = querySelectType(ForumPostThreadActivityX32.this, mGameId + "_" + mFid);
							if (!typeSaved) {
								JSONObject threadtypes = variablesObject.optJSONObject("threadtypes");
								if (null == threadtypes) {
									mTypeId = -1;
								} else {
									JSONObject types = threadtypes.optJSONObject("types");
									JSONObject moderators = threadtypes.optJSONObject("moderators");
									if (null != types) {
										// Keys are tried in order and the loop stops at the first
										// category without a moderator entry (missing or "null").
										// Example: types {1, 2} with a moderator only for 1
										// selects 2; if all have moderators, the last key stays
										// selected.
										Iterator<?> it = types.keys();
										while (it.hasNext()) {
											String key = it.next().toString();
											// A non-numeric key throws here, and the outer catch
											// shows the load failure toast.
											mTypeId = Integer.valueOf(key);
											mTypeName = types.getString(key);
											if (null == moderators || "null".equals(moderators.optString(key, "null"))) {
												break;
											}
										}
									} else {
										mTypeId = -1;
									}
								}
							}
							/* 设置板块或分类 */
							setSectionData();
							/* 读取草稿 */
							String dataDraft = mAppDataHelper.getString("forum_post_draft", null);
							// The draft is restored by the same rules as in onActivityResult:
							// matching forum, game and account, or a visitor on either side.
							if (dataDraft != null && !dataDraft.isEmpty()) {
								LogHelper.i(TAG + "Draft", dataDraft);
								try {
									JSONObject jsonObject = new JSONObject(dataDraft);
									int fid = jsonObject.getInt("fid");
									String titleContent = jsonObject.getString("titleContent");
									String bodyContent = jsonObject.getString("bodyContent");
									int focus = jsonObject.getInt("focus");
									int contentFocus = jsonObject.getInt("contentFocus");
									String gameName = jsonObject.getString("gameName");
									String account = jsonObject.getString("account");
									if (fid == mFid
											&& gameName.equals(mGameName)
											&& (account.equals(mAccount) || account.equals("visitor") || mAccount
													.equals("visitor"))) {
										mDraft = true;
										mTitleEditText.setText(titleContent);
										mBodyEditText.setText(bodyContent);
										if (focus == DRAFT_FOCUS_TITLE) {
											mTitleEditText.setSelection(contentFocus);
										}
										if (focus == DRAFT_FOCUS_BODY) {
											mDraftBodyFocus = true;
											mBodyEditText.setSelection(contentFocus);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
							// Focus is enabled only on this successful form path; on refusals and
							// errors the fields stay locked.
							enableFocus();
						}
					} catch (Exception e) {
						ToastUtils.showShort(ForumPostThreadActivityX32.this, "加载数据失败");
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 初始化按钮及文字点击监听器
	 */
	private void initListener() {
		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
		findViewById(R.id.type_layout).setOnClickListener(this);
		findViewById(R.id.section_layout).setOnClickListener(this);
		mPostButton.setOnClickListener(this);
		mVoiceImageView.setOnClickListener(this);
		mEmotionImageView.setOnClickListener(this);
		mPhotoImageView.setOnClickListener(this);
		mTitleEditText.setOnClickListener(this);
		mBodyEditText.setOnClickListener(this);
		// While the title has focus, the emotion and photo buttons are disabled with grey icons,
		// so both can only be used for the body.
		mTitleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (mToolboxWidget.isShown()) {
					mToolboxWidget.setVisibility(View.GONE);
				}
				if (hasFocus) {
					mEmotionImageView.setEnabled(false);
					mEmotionImageView.setBackgroundResource(R.drawable.icon_face_disabled);
					mPhotoImageView.setEnabled(false);
					mPhotoImageView.setBackgroundResource(R.drawable.icon_photo_disabled);
				} else {
					mEmotionImageView.setEnabled(true);
					mEmotionImageView.setBackgroundResource(R.drawable.icon_face_normal);
					mPhotoImageView.setEnabled(true);
					mPhotoImageView.setBackgroundResource(R.drawable.icon_photo_normal);
				}

			}
		});
		mTitleEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				/* 标题被改变，则焦点为标题 */
				mCurrentBodyFocus = false;
				// Every title change is trimmed right away, so a longer paste is cut back to the
				// limit.
				fixTitleTextCount();
			}
		});
		// The body's focus listener only closes the toolbox and leaves the buttons as they are.
		mBodyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (mToolboxWidget.isShown()) {
					mToolboxWidget.setVisibility(View.GONE);
				}
			}
		});
		mBodyEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				/* 正文被改变，则焦点为正文 */
				mCurrentBodyFocus = true;
			}
		});
		mToolboxWidget.setOnVoiceInputListener(new ToolboxForForum.OnVoiceInputListener() {

			@Override
			public void onVoiceInput(String content) {
				// Recognised speech is added at the end of the focused field, not at the caret.
				if (mTitleEditText.hasFocus()) {
					mTitleEditText.append(content);
				} else {
					mBodyEditText.append(content);
				}
			}
		});
		mToolboxWidget.setOnEmotionSelectedListener(new ToolboxForForum.OnEmotionSelectedListener() {

			@Override
			public void onEmotionSelected(String emotionName) {
				if (mTitleEditText.hasFocus()) {
					// Emotion names are inserted at the start of the current selection in the
					// focused field.
					int index = mTitleEditText.getSelectionStart();
					Editable editable = mTitleEditText.getText();
					editable.insert(index, emotionName);
				} else {
					int index = mBodyEditText.getSelectionStart();
					Editable editable = mBodyEditText.getText();
					editable.insert(index, emotionName);
				}
			}

			@Override
			public void onEmotionDelete() {
				if (mTitleEditText.hasFocus()) {
					// Deletion is left to ForumHelper.deleteEmotionInEditText for whichever field
					// has focus.
					ForumHelper.deleteEmotionInEditText(mTitleEditText);
				} else {
					ForumHelper.deleteEmotionInEditText(mBodyEditText);
				}
			}
		});
		mToolboxWidget.setOnImageDeleteListener(new ToolboxForForum.OnImageDeleteListener() {

			@Override
			public void onImageDelete(String imagePath) {
				// Removing an image in the toolbox updates the count badge, which otherwise
				// refreshes only in onResume.
				setSelectedImageCount();
			}
		});
	}
}
