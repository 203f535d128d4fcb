/*
 * Runs a forum login screen with account and password fields, each with its own clear button, a
 * security-question spinner built from stored game config, and a verification-code view shown
 * before each attempt. When that view reports a code, a loading dialog appears and a background
 * thread sends the request. The request carries a JSON of the credentials, RSA-encrypted and
 * Base64/URL-encoded. The thread then decodes the reply with the same RC4 key it sent. The outcome
 * goes as a Message to LoginHandler on the main thread, which saves session data on success or
 * shows a toast and hides the verification view otherwise. mShowing records whether the
 * verification view is attached, so back presses dismiss it first.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.config.CookiesConfig;
import com.netease.gameforums.model.GameConfigItem;
import com.netease.gameforums.task.BindPomeloTask;
import com.netease.gameforums.ui.widget.AccountAutoCompleteTextView;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.DialogNormal;
import com.netease.gameforums.ui.widget.SecurityCodeView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.MD5Utils;
import com.netease.gameforums.util.NetWorkHelper;
import com.netease.gameforums.util.RC4Utils;
import com.netease.gameforums.util.RSAUtils;
import com.netease.gameforums.util.ToastUtils;
import com.netease.gameforums.util.VerifyUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginForumActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = LoginForumActivity.class.getSimpleName();
	private static final String LOGIN_TYPE_BBS = "bbs";
	private static final String PLATFORM = "android";
	private static final String LOGIN_URL = "http://forum.example/negs/i/login";

	/**
	 * Codes carried in Message.what from LoginRunnable to LoginHandler; a value outside these
	 * falls to the handler's default branch.
	 */
	private static final int MSG_LOGIN_SUCC = 0;
	private static final int MSG_LOGIN_ERROR = 1;
	private static final int MSG_LOGIN_FAIL = 2;
	private static final int MSG_LOGIN_CODE_ERROR = 3;
	private static final int MSG_LOGIN_TIMEOUT = 4;

	private RelativeLayout mMainLayout;
	private LinearLayout mBackBtn;
	private Button mLoginBtn;
	private Spinner mQuestionSpinner;
	private EditText mAnswerEditText;
	private TextView mAnswerTextView;
	private RelativeLayout mAnswerLayout;

	private Dialog mLoginDialog;
	private LoginHandler mLoginHandler;
	/**
	 * Static so the static LoginHandler can use it without an activity reference; reassigned on
	 * each onCreate through initData.
	 */
	private static AppDataHelper mAppDataHelper;

	private AccountAutoCompleteTextView mAccountsAct;
	private EditText mPwdEt;
	private ImageView mClearBtn;
	private ImageButton mClearKeyBtn;

	/**
	 * Set by the spinner listener; stays null while no item has been selected, and then
	 * getLoginUrl sends no questionid or answer.
	 */
	private Question mQuestion;
	private SecurityCodeView mSecurityCodeView;
	/**
	 * True while the verification view is attached to mMainLayout; showVerifyView passes the old
	 * value to VerifyUtils before setting it.
	 */
	private boolean mShowing;
	/**
	 * Written by the verification view's onFinish callback, then read on the login thread as the
	 * captcha parameter.
	 */
	private String mSecurityCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_forum_layout);
		Commons.setBottomMargin(this);
		setStatusBar(findViewById(R.id.common_titlebar));
		// initData must run before setListener, because getQuestionList reads mAppDataHelper.
		initData();
		initView();
		setListener();
	}

	private void initData() {
		mAppDataHelper = AppDataHelper.getInstance(this);
		mLoginHandler = new LoginHandler(this);
	}

	private void initView() {
		mMainLayout = (RelativeLayout) findViewById(R.id.llayout_login_main);

		TextView titleText = (TextView) findViewById(R.id.titlebar_title);
		titleText.setText(R.string.login_forum_title);

		mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);

		mLoginBtn = (Button) findViewById(R.id.btn_login_login);
		mQuestionSpinner = (Spinner)findViewById(R.id.spinner_question);
		mAnswerEditText = (EditText)findViewById(R.id.et_answer);
		mAnswerTextView = (TextView)findViewById(R.id.tv_answer_tips);
		mAnswerLayout = (RelativeLayout)findViewById(R.id.rlayout_answer);

		mAccountsAct = (AccountAutoCompleteTextView) findViewById(R.id.et_login_account);
		mPwdEt = (EditText) findViewById(R.id.et_login_pwd);
		mClearBtn = (ImageView) findViewById(R.id.btn_login_clear);
		mClearKeyBtn = (ImageButton) findViewById(R.id.btn_key_clear);
	}

	private void setListener() {
		mLoginBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mClearBtn.setOnClickListener(this);
		mClearKeyBtn.setOnClickListener(this);

		// The clear button follows the text (shown when non-empty, hidden when empty), and the
		// focus listener below also hides it whenever the field loses focus.
		mAccountsAct.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mAccountsAct.getText().toString().isEmpty()) {
					mClearBtn.setVisibility(View.GONE);
				} else {
					mClearBtn.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mAccountsAct.setOnFocusChangedListener(new AccountAutoCompleteTextView.onFocusChangedInterface() {

			@Override
			public void onFocusChanged(boolean focus) {
				if (focus
						&& !mAccountsAct.getText().toString()
								.isEmpty()) {
					mClearBtn.setVisibility(View.VISIBLE);
				} else {
					mClearBtn.setVisibility(View.GONE);
				}
			}
		});

		// Same show/hide rule as the account field, applied to the password clear button.
		mPwdEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mPwdEt.getText().toString().isEmpty()) {
					mClearKeyBtn.setVisibility(View.GONE);
				} else {
					mClearKeyBtn.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mPwdEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus
						&& !TextUtils.isEmpty(mPwdEt.getText())) {
					mClearKeyBtn.setVisibility(View.VISIBLE);
				} else {
					mClearKeyBtn.setVisibility(View.GONE);
				}
			}
		});

		// Spinner labels are built in the same order as questionList, so a selected position
		// indexes straight back into it; an empty list gives an empty spinner and leaves mQuestion
		// null.
		final List<Question> questionList = getQuestionList();
		String[] questionName = new String[questionList.size()];
		for(int i = 0; i < questionList.size(); i++) {
			questionName[i] = questionList.get(i).content;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item_textview, questionName);
		adapter.setDropDownViewResource(R.layout.spinner_item_textview);
		mQuestionSpinner.setAdapter(adapter);

		mQuestionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 only hides the answer inputs; mQuestion is still set to that entry,
				// so its id is sent with whatever answer text is present.
				if(position == 0) {
					mAnswerTextView.setVisibility(View.GONE);
					mAnswerLayout.setVisibility(View.GONE);
				} else {
					mAnswerTextView.setVisibility(View.VISIBLE);
					mAnswerLayout.setVisibility(View.VISIBLE);
				}

				mQuestion = questionList.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onBackPressed() {
		// A visible verification view is closed first; only a second back press leaves the
		// activity.
		if (mShowing) {
			hideVerifyView();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login_clear:
			clearOnClick();
			break;
		case R.id.btn_key_clear:
			clearKeyOnClick();
			break;
		case R.id.btn_login_login:
			loginOnClick();
			break;
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * Only checks connectivity and non-empty fields; the request itself starts later, from the
	 * verification view's onFinish callback.
	 */
	private void loginOnClick() {
		Commons.hideKeyboard(this);
		if (NetWorkHelper.getNetworkType(getApplicationContext()) == NetWorkHelper.NETWORK_NONE) {
			showTips();
			return;
		}

		final String name = mAccountsAct.getText().toString();
		final String pwd = mPwdEt.getText().toString();
		if (name.isEmpty() || pwd.isEmpty()) {
			ToastUtils.showShort(this, getResources().getString(
					R.string.login_empty_hint));
			return;
		}
		showVerifyView();
	}

	/**
	 * The left button closes the dialog and finishes the activity; the right one opens system
	 * settings and leaves this activity in place.
	 */
	private void showTips() {
		final DialogNormal dialog = new DialogNormal(this,
				R.style.NoTitleDialog);
		dialog.setData("无网络连接", "当前网络不可用，是否去设置网络？", "取消", "确定");
		dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
				finish();
			}
		});
		dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivity(intent);
			}
		});
		dialog.show();
	}

	/**
	 * Runs on its own thread and reports every path through one Message: an empty reply, a decrypt
	 * failure or a JSON error gives MSG_LOGIN_FAIL, and a reply with logined false gives
	 * MSG_LOGIN_ERROR.
	 */
	private class LoginRunnable implements Runnable {
		@Override
		public void run() {
			Message msg = mLoginHandler.obtainMessage();
			String account = mAccountsAct.getText().toString();
			// The same key is sent in the request and used below to decrypt the reply.
			String rc4Key = Commons.getRC4Key(getApplicationContext());
			String res = loginServer(account, LOGIN_TYPE_BBS, PLATFORM, rc4Key);
			if (res == null || res.isEmpty()) {
				msg.what = MSG_LOGIN_FAIL;
				mLoginHandler.sendMessage(msg);
				return;
			}
			// The reply body is Base64 text of RC4 ciphertext, decoded with rc4Key into a UTF-8
			// JSON string.
			byte[] basePwd = Base64Utils.decode(res);
			String json = "";
			try {
				json = new String(RC4Utils.decryptData(basePwd, rc4Key), "UTF-8");
			} catch (Exception e) {
				msg.what = MSG_LOGIN_FAIL;
				mLoginHandler.sendMessage(msg);
				return;
			}

			boolean logined = false;
			String token = "";
			String sid = "";
			String avatar = "";
			String nickname = "";
			String retMsg = "";
			String logintype = "";
			// getBoolean and getString throw when logined, msg, or on success token, sid or avatar
			// are missing, which ends as MSG_LOGIN_FAIL; optString returns an empty string
			// instead. The server's account value replaces the typed one.
			try {
				JSONObject jsonObject = new JSONObject(json);
				logined = jsonObject.getBoolean("logined");
				if (logined) {
					token = jsonObject.getString("token");
					sid = jsonObject.getString("sid");
					avatar = jsonObject.getString("avatar");
					nickname = jsonObject.optString("nickname");
					account = jsonObject.optString("account");
					logintype = jsonObject.optString("logintype");
				}
				retMsg = jsonObject.getString("msg");
			} catch (JSONException e) {
				msg.what = MSG_LOGIN_FAIL;
				mLoginHandler.sendMessage(msg);
				return;
			}

			// On error only msg is added, so the handler must not read the session keys in that
			// case.
			Bundle bundle = new Bundle();
			if (logined) {
				msg.what = MSG_LOGIN_SUCC;
				bundle.putString("token", token);
				bundle.putString("sid", sid);
				bundle.putString("account", account);
				bundle.putString("avatar", avatar);
				bundle.putString("nickname", nickname);
				bundle.putString("logintype", logintype);
			} else {
				msg.what = MSG_LOGIN_ERROR;
			}
			bundle.putString("msg", retMsg);
			msg.setData(bundle);
			mLoginHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns null when no URL can be built; otherwise returns what HttpHelper.doHttpGet returns.
	 */
	private String loginServer(String account, String logintype,
			String platform, String rc4Key) {
		String url = getLoginUrl(account, logintype, platform, rc4Key);
		if (url == null) {
			return null;
		}
		return HttpHelper.doHttpGet(url);
	}

	/**
	 * The base URL comes from the stored login_url, with LOGIN_URL as the default, and null is
	 * returned if Commons.verifyURL rejects it. The password is MD5-hashed before it goes into the
	 * map.
	 */
	private String getLoginUrl(String account, String logintype,
			String platform, String rc4Key) {
		String url = mAppDataHelper.getString("login_url", LOGIN_URL);
		String eqid = Commons.getUDID(this);
		String public_key = getString(R.string.public_key);
		if (!Commons.verifyURL(url)) {
			return null;
		}

		// Null when no forum host has been stored; it is still put into the map.
		String host = mAppDataHelper.getString("forum_host", null);

		Map<String, Object> m = new HashMap<String, Object>();
		m.put("account", mAccountsAct.getText().toString());
		m.put("pwd", MD5Utils.generateMD5(mPwdEt.getText().toString()));
		m.put("logintype", logintype);
		m.put("platform", platform);
		m.put("eqid", eqid);
		m.put("rc4key", rc4Key);
		m.put("captcha", mSecurityCode);
		m.put("host", host);
		if(mQuestion != null) {
			String answer = mAnswerEditText.getText().toString();
			m.put("questionid", mQuestion.id);
			m.put("answer", answer);
		}

		String json = Commons.getJsonStr(m);
		// A null JSON string, or an empty Base64 result below, yields a null URL, so loginServer
		// skips the request.
		if (json == null) {
			return null;
		}

		// login parameters are RSA-encrypted and sent as the data query parameter
		byte[] encryptedData = RSAUtils.encryptByPublicKey(json.getBytes(),
				public_key);
		String base64 = Base64Utils.encode(encryptedData);
		if (base64 == null || base64.isEmpty()) {
			return null;
		}
		base64 = Commons.getURLCode(base64);
		// For example, a base URL U, encoded data X and no stored sid give "U?data=X&sid=".
		StringBuilder sb = new StringBuilder();
		sb.append(url).append("?data=").append(base64).append("&sid=")
				.append(mAppDataHelper.getString("sid", ""));
		return sb.toString();
	}

	/**
	 * Static, with a WeakReference, so queued messages do not keep the activity strongly
	 * reachable. Created in onCreate, so it handles messages on the main thread.
	 */
	private static class LoginHandler extends Handler {
		WeakReference<LoginForumActivity> mReference;

		public LoginHandler(LoginForumActivity activity) {
			this.mReference = new WeakReference<LoginForumActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				// mLoginDialog can be null if showing it failed, or the reference can be cleared;
				// either exception is only logged, so handling continues.
				mReference.get().mLoginDialog.cancel();
			} catch (Exception e) {
				LogHelper.i(TAG, "fail to cancel dialog");
			}
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case MSG_LOGIN_SUCC:
				ToastUtils.showShort(
						mReference.get(),
						mReference.get().getResources()
								.getString(R.string.login_succeed));

				// Stores the login state and the session values, resets stored forum cookie data,
				// marks the user as not a visitor, and removes cookies before returning result 1.
				mAppDataHelper.setLogin(bundle.getString("logintype"), true);
				mAppDataHelper.setAccount(bundle.getString("account"),
						bundle.getString("logintype"));
				mAppDataHelper.putString("sid", bundle.getString("sid"));
				mAppDataHelper
						.putString("loginToken", bundle.getString("token"));
				mAppDataHelper.putString("avatar_url",
						bundle.getString("avatar"));
				mAppDataHelper.putString("nickname",
						bundle.getString("nickname"));

				// 清空现有cookie
				mAppDataHelper.putString("forum_cookie_ip", "");
				mAppDataHelper.putString("forum_logined_user_uid", "");

				// 清空曾经登录过数据
				mAppDataHelper.putString("forum_cookie_ip", ";");
				mAppDataHelper.putInt("forum_is_visitor", Constants.NO_VISTOR_STATUS);

				CookiesConfig.removeCookies(mReference.get());
				mReference.get().setResult(1);
				mReference.get().finish();
				break;
			case MSG_LOGIN_ERROR:
			// Both cases show the server's message text, which LoginRunnable puts in the bundle
			// for every non-fail result.
			case MSG_LOGIN_CODE_ERROR:
				String retMsg = bundle.getString("msg");
				ToastUtils.showShort(mReference.get(), retMsg);
				mReference.get().hideVerifyView();
				break;
			case MSG_LOGIN_FAIL:
				ToastUtils.showShort(
						mReference.get(),
						mReference.get().getResources()
								.getString(R.string.login_failed));
				mReference.get().hideVerifyView();
				break;
			case MSG_LOGIN_TIMEOUT:
				ToastUtils.showShort(mReference.get(), "访问超时");
				mReference.get().hideVerifyView();
				break;
			default:
				ToastUtils.showShort(
						mReference.get(),
						mReference.get().getResources()
								.getString(R.string.login_network_error));
				mReference.get().hideVerifyView();
				break;
			}

			// 登录成功、失败均绑定一次pomelo
			try {
				new BindPomeloTask(mReference.get().getApplicationContext(),
						true).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clearing the password text fires its watcher, which hides the password clear button, so only
	 * the account button is hidden here.
	 */
	private void clearOnClick() {
		mAccountsAct.setText("");
		mPwdEt.setText("");
		mClearBtn.setVisibility(View.GONE);
	}

	private void clearKeyOnClick() {
		mPwdEt.setText("");
		mClearKeyBtn.setVisibility(View.GONE);
	}

	/**
	 * Builds a fresh SecurityCodeView on each call. onFinish either just hides it, or stores the
	 * code, shows the loading dialog and starts a new login thread.
	 */
	private void showVerifyView() {
		mSecurityCodeView = VerifyUtils.getVerifyView(this);
		mSecurityCodeView.setFinish(new SecurityCodeView.IFinish() {

			@Override
			public void onFinish(String scode, boolean justHide) {
				mSecurityCode = scode;
				if (justHide) {
					hideVerifyView();
				} else {
					try {
						mLoginDialog = new DialogLoading(
								LoginForumActivity.this,
								getResources().getString(
										R.string.login_logining));
						mLoginDialog.show();
					} catch (Exception e) {
						LogHelper.i(TAG, "fail to show dialog");
					}
					Thread loginThread = new Thread(new LoginRunnable());
					loginThread.start();
				}
			}
		});
		mMainLayout.addView(mSecurityCodeView);
		VerifyUtils.showVerifyView(mSecurityCodeView, mShowing, this);

		mShowing = true;
	}

	/**
	 * Resets mShowing so the next back press leaves the activity.
	 */
	private void hideVerifyView() {
		VerifyUtils.hideVerifyView(mSecurityCodeView, this);
		mMainLayout.removeView(mSecurityCodeView);

		mShowing = false;
	}

	/**
	 * Reads the stored game id, or -1 if none, and loads its config items. The first item whose
	 * template and name match the two fixed strings and whose link is non-null is parsed, and the
	 * scan then stops. Items that match but have a null link are skipped.
	 */
	private List<Question> getQuestionList() {
		List<Question> questionList = new ArrayList<Question>();
		int gid = mAppDataHelper.getInt("forum_game_id", -1);
		List<GameConfigItem> items = Commons.getConfigListFromDataBase(this, gid, 0);
		for(GameConfigItem item : items) {
			if("接口".equals(item.template) && "安全问题".equals(item.name)) {
				if(item.link == null) {
					continue;
				}

				// Entries are separated by ";" and each must split on "," into exactly two parts,
				// id then label. For example, "1,A;2,B;x" yields two questions and drops "x".
				String[] ss = item.link.split(";");
				for(String s : ss) {
					String[] question = null;
					if(s != null) {
						question = s.split(",");
					}

					if(question != null && question.length == 2) {
						questionList.add(new Question(question[0], question[1]));
					}
				}
				break;
			}
		}

		return questionList;
	}

	/**
	 * id is sent as questionid, and content is the label shown in the spinner.
	 */
	private class Question {
		public Question(String id, String content) {
			this.id = id;
			this.content = content;
		}

		public String id;
		public String content;
	}
}
