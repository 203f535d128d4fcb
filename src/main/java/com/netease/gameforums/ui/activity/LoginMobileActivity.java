/*
 * Signs a user in with a mobile number and an SMS code. The number and code come from two text
 * fields, and the request's JSON parameters are RSA-encrypted with a bundled public key, Base64
 * and URL encoded, and sent by HTTP GET. Replies are Base64-decoded and RC4-decrypted with the key
 * created for that request, then parsed as JSON. SMS code requests run in GetSmsCodeTask; on
 * success they start a 60-second Timer countdown whose ticks TimeHandler applies to the views on
 * the main thread. Login runs on a plain Thread through LoginRunnable, which reports to
 * LoginHandler; on success that handler stores the session, leaves guest mode, clears cookies and
 * finishes with a result code.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.config.CookiesConfig;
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
import com.netease.gameforums.util.NetWorkHelper;
import com.netease.gameforums.util.RC4Utils;
import com.netease.gameforums.util.RSAUtils;
import com.netease.gameforums.util.ToastUtils;
import com.netease.gameforums.util.VerifyUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机登录界面
 * 
 */
public class LoginMobileActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Message codes read by LoginHandler. LoginRunnable only sends SUCC, ERROR or FAIL. CODE_ERROR
	 * shares the ERROR toast, TIMEOUT has its own toast, and any other value falls to the
	 * network-error toast.
	 */
	private static final int MSG_LOGIN_SUCC = 0;
	private static final int MSG_LOGIN_ERROR = 1;
	private static final int MSG_LOGIN_FAIL = 2;
	// 验证码错误
	private static final int MSG_LOGIN_CODE_ERROR = 3;
	// 超时
	private static final int MSG_LOGIN_TIMEOUT = 4;
	// url 类型
	private static final int TYPE_LOGIN_URL = 0;
	/**
	 * With this type, getUrl leaves out the logintype and smscode parameters, so the SMS request
	 * carries only the number, platform, device id, RC4 key and host.
	 */
	private static final int TYPE_GET_SMS_URL = 1;
	
	private static final String LOGIN_TYPE_MOBILE = "mobile";
	
	private static final String PLATFORM = "android";
	// 验证码生命周期
	private static final int LIFE_TIME = 60;
	
	private static final String TAG = "LoginMobileActivity";	
	
	/**
	 * Static so the static LoginHandler can reach it without going through its weak reference.
	 * getUrl reads forum_host and sid from it, and a successful login writes the session values
	 * into it.
	 */
	private static AppDataHelper mAppDataHelper;
	// 账号 输入框
	private AccountAutoCompleteTextView mAccountsAct;
	// 密码 输入框
	private EditText mPwdEt;
	// 返回 按钮
	private LinearLayout mBackBtn;
	// 删除 按钮
	private ImageView mClearBtn;
	// 密码 删除按钮
	private ImageButton mClearKeyBtn;
	// 登录 按钮
	private Button mLoginBtn;
	// 登录对话框
	private Dialog mLoginDialog;
	/**
	 * Built in initData on the main thread, so the messages LoginRunnable sends from its worker
	 * thread are handled on the main thread.
	 */
	private LoginHandler mLoginHandler;
	// 打码 layout
	private RelativeLayout mMainLayout;
	// 打码 view
	private SecurityCodeView mSecurityCodeView;
	// 打码验证码
	private String mSecurityCode;
	// mSecurityCodeView 是否show
	private boolean mShowing;
	// 获取验证码控件
	private TextView mGetVerifyCodeTv;
	// 计时
	private Timer mTimer;
	// 定时器
	private TimerTask mTimerTask;
	// 计时器
	private int mCount;
	// 是否倒计时中
	private boolean mIsCounting;
	// 是否正在获取验证码
	private boolean mIsRequesting;
	/**
	 * Also created on the main thread, so Timer ticks, which run on the Timer's own thread, change
	 * the views only through this handler.
	 */
	private TimeHandler mTimeHandler;
	/**
	 * Written by the TimerTask on each tick, then handed to mTimeHandler.
	 */
	private Message mMsg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_mobile_layout);
		Commons.setBottomMargin(this);
		setStatusBar(findViewById(R.id.common_titlebar));
		// initData must run before setListener and before any click, because the handlers and
		// mAppDataHelper it creates are used by the login thread, the countdown and getUrl.
		initData();
		initView();
		setListener();
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops the countdown so no further ticks reach TimeHandler after the activity is
		// destroyed.
		if (mTimer != null)
		{
			mTimer.cancel();
		}
		super.onDestroy();
	}
	
	private void initData()
	{
		mAppDataHelper = AppDataHelper.getInstance(this);
		mLoginHandler = new LoginHandler(this);
		mTimeHandler = new TimeHandler();
	}
	
	private void initView()
	{
		mMainLayout = (RelativeLayout) findViewById(R.id.llayout_login_main);
		((TextView) findViewById(R.id.titlebar_title))
				.setText(R.string.login_by_mobile_num);
		mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mLoginBtn = (Button) findViewById(R.id.btn_login_login);
		mAccountsAct = (AccountAutoCompleteTextView) findViewById(R.id.et_login_account);
		mPwdEt = (EditText) findViewById(R.id.et_login_pwd);
		mClearBtn = (ImageView) findViewById(R.id.btn_login_clear);
		mClearKeyBtn = (ImageButton) findViewById(R.id.btn_key_clear);
		mGetVerifyCodeTv = (TextView) findViewById(R.id.tv_get_verify_code);
	}
	
	private void setListener()
	{
		mLoginBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mClearBtn.setOnClickListener(this);
		mClearKeyBtn.setOnClickListener(this);
		mGetVerifyCodeTv.setOnClickListener(this);

		mAccountsAct.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// The clear button is shown only while the account field has text.
				if (mAccountsAct.getText().toString().isEmpty())
				{
					mClearBtn.setVisibility(View.GONE);
				} else
				{
					mClearBtn.setVisibility(View.VISIBLE);
				}
				// The "get code" label turns red only when the text is exactly 11 digits and no
				// countdown is running. While a countdown runs, TimeHandler controls the colour on
				// every tick.
				if (isMobileNum(mAccountsAct.getText().toString())
						&& !mIsCounting)
				{
					mGetVerifyCodeTv.setTextColor(getResources().getColor(
							R.color.forum_main_title_red));
				} else
				{
					mGetVerifyCodeTv.setTextColor(getResources().getColor(
							R.color.forum_edit_text_color));
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		
		mPwdEt.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				if (mPwdEt.getText().toString().isEmpty())
				{
					mClearKeyBtn.setVisibility(View.GONE);
				} else
				{
					mClearKeyBtn.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		
		mAccountsAct
				.setOnFocusChangedListener(new AccountAutoCompleteTextView.onFocusChangedInterface()
				{
					
					@Override
					public void onFocusChanged(boolean hasFocus)
					{
						// On focus, the clear button reappears only if the field already has text;
						// losing focus always hides it.
						if (hasFocus
								&& !mAccountsAct.getText().toString()
										.isEmpty())
						{
							mClearBtn.setVisibility(View.VISIBLE);
						} else
						{
							mClearBtn.setVisibility(View.GONE);
						}
					}
				});
		
		mPwdEt.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Same rule for the code field's clear button.
				if (hasFocus && !TextUtils.isEmpty(mPwdEt.getText()))
				{
					mClearKeyBtn.setVisibility(View.VISIBLE);
				} else
				{
					mClearKeyBtn.setVisibility(View.GONE);
				}
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		// Back first closes the verification overlay if it is showing; only a second back leaves
		// the activity.
		if (mShowing)
		{
			hideVerifyView();
		} else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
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
		
		case R.id.tv_get_verify_code:
			onGetCodeClick();
			
		default:
			break;
		}
	}
	
	private void loginOnClick()
	{
		Commons.hideKeyboard(this);
		// With no network, a dialog is shown instead of a toast. Otherwise both fields must be
		// non-empty before login starts.
		if (NetWorkHelper.getNetworkType(getApplicationContext()) == NetWorkHelper.NETWORK_NONE)
		{
			showTips();
		} else
		{
			String name = mAccountsAct.getText().toString();
			String pwd = mPwdEt.getText().toString();
			if (name.isEmpty() || pwd.isEmpty())
			{
				ToastUtils.showShort(this, getResources().getString(
						R.string.login_empty_hint));
			} else
			{
				login();
			}
		}
	}
	
	/**
	 * 手机登录
	 */
	private void login()
	{
		// If the dialog cannot be shown, login still starts. LoginHandler cancels the dialog
		// whatever the outcome, so each login attempt is paired with one dialog.
		try
		{
			mLoginDialog = new DialogLoading(this, getResources().getString(R.string.login_logining));
			mLoginDialog.show();
		} catch (Exception e)
		{
			LogHelper.i(TAG, "fail to show dialog");
		}
		Thread loginThread = new Thread(new LoginRunnable());
		loginThread.start();
	}
	
	
	/**
	 * 没有网络连接提示框
	 */
	private void showTips()
	{
		// "Cancel" closes the dialog and finishes the activity; "OK" opens the system settings and
		// leaves the activity open.
		final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
		dialog.setData("无网络连接", "当前网络不可用，是否去设置网络？", "取消", "确定");
		dialog.mLeftButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
				finish();
			}
		});
		
		dialog.mRightButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
				startActivity(new Intent(Settings.ACTION_SETTINGS));
			}
		});
		dialog.show();
	}

	
	/**
	 * 在服务器中进行登录
	 * 
	 * @param account
	 *            用户名
	 * @param rc4Key
	 *            rc4加密密钥
	 * @return
	 */
	private String loginServer(String account, String rc4Key)
	{
		// Returns null when the configured URL fails verification or getUrl cannot build a
		// request. LoginRunnable treats null or empty as MSG_LOGIN_FAIL.
		String result = null;
		String url = AppConfig.getMobileLoginUrl(this);
		if (Commons.verifyURL(url))
		{
			url = getUrl(TYPE_LOGIN_URL, url, rc4Key);
			if (url != null)
			{
				result = HttpHelper.doHttpGet(url);
			}
		}
		return result;
	}
	
	/**
	 * 获取服务器地址
	 * 
	 * @param type
	 * @param url
	 * @param rc4Key
	 * @return
	 */
	private String getUrl(int type, String url, String rc4Key)
	{
		// Builds "url?data=<payload>&sid=<stored sid>". The payload is the JSON map, RSA-encrypted
		// with the public key, then Base64 and URL encoded. If no sid is stored, "&sid=" is left
		// empty. Both request types share the five base keys. Login adds logintype "mobile" and
		// smscode, which is read from the field named mPwdEt, so that field holds the SMS code.
		String result = null;
		// 设备id
		String eqid = Commons.getUDID(this);
		// rsa 公钥
		String public_key = getString(R.string.public_key);
		
		String forumHost = mAppDataHelper.getString("forum_host", null);
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("mobile", mAccountsAct.getText().toString());
		map.put("platform", PLATFORM);
		map.put("eqid", eqid);
		map.put("rc4key", rc4Key);
		map.put("host", forumHost);
		if (type == TYPE_LOGIN_URL)
		{
			map.put("logintype", LOGIN_TYPE_MOBILE);
			map.put("smscode", mPwdEt.getText().toString());
		}
		String json = Commons.getJsonStr(map);
		if (json != null)
		{
			byte[] rsaEncrypt = RSAUtils.encryptByPublicKey(json.getBytes(),
					public_key);
			String loginReq = Base64Utils.encode(rsaEncrypt);
			// An empty or null encoding ends here with null, so no request is sent for login.
			if (loginReq == null || loginReq.isEmpty())
			{
				return result;
			}
			// URL encoding is needed because Base64 output can contain '+', '/' and '=', which
			// would otherwise change meaning inside the query string.
			loginReq = Commons.getURLCode(loginReq);
			StringBuilder buffer = new StringBuilder();
			buffer.append(url).append("?data=").append(loginReq)
					.append("&sid=").append(mAppDataHelper.getString("sid", ""));
			result = buffer.toString();
		}
		return result;
	}
	
	/**
	 * 点击⊙事件 清空mAccount
	 */
	private void clearOnClick()
	{
		// Clearing the number also clears the code field, because a code only belongs to the
		// number it was sent to.
		mAccountsAct.setText("");
		mPwdEt.setText("");
		mClearBtn.setVisibility(View.GONE);
	}
	
	/**
	 * 点击⊙事件 清空mPwdEt
	 */
	private void clearKeyOnClick()
	{
		mPwdEt.setText("");
		mClearKeyBtn.setVisibility(View.GONE);
	}
	
	/**
	 * 显示打码view
	 */
	private void showVerifyView()
	{
		// A new view is built on every call. When input finishes, the code goes into mSecurityCode
		// and then, unless cancelled, login runs again. Cancelling removes the overlay.
		mSecurityCodeView = VerifyUtils.getVerifyView(this);
		mSecurityCodeView.setFinish(new SecurityCodeView.IFinish()
		{
			public void onFinish(String securityCode, boolean isCancel)
			{
				mSecurityCode = securityCode;
				if (isCancel)
				{
					hideVerifyView();
				} else
				{
					login();
				}
			}
		});
		mMainLayout.addView(mSecurityCodeView);
		// Receives the value of mShowing from before this call; only after that is the flag set to
		// true.
		VerifyUtils.showVerifyView(mSecurityCodeView, mShowing, this);
		mShowing = true;
	}
	
	/**
	 * 隐藏打码view
	 */
	private void hideVerifyView()
	{
		// Clearing mShowing lets back press leave the activity again.
		VerifyUtils.hideVerifyView(mSecurityCodeView, this);
		mMainLayout.removeView(mSecurityCodeView);
		mShowing = false;
	}
	
	/**
	 * 开始倒计时
	 */
	private void startCount()
	{
		// A cancelled Timer cannot be rescheduled, so a fresh one is made. Cancelling the old one
		// first stops two tasks from decrementing mCount together.
		if (mTimer != null)
		{
			mTimer.cancel();
		}
		mTimer = new Timer();
		mCount = LIFE_TIME;
		mIsCounting = true;
		mTimerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// Trace: the first tick sends what=60, then 59 down to 1, one per second. The 61st
				// tick finds mCount at 0 and sends -1, which makes TimeHandler stop the timer.
				mMsg = mTimeHandler.obtainMessage();
				if (mCount > 0)
				{
					mMsg.what = mCount;
				} else
				{
					mMsg.what = -1;
				}
				mCount--;
				mTimeHandler.sendMessage(mMsg);
			}
		};
		// Delay 0 makes the first tick, showing 60s, appear at once; later ticks follow every 1000
		// ms.
		mTimer.schedule(mTimerTask, 0, 1000);
	}
	
	private void onGetCodeClick()
	{
		String mobileNum = mAccountsAct.getText().toString();
		// An empty number shows a prompt. A non-empty number that is not 11 digits does nothing.
		if (TextUtils.isEmpty(mobileNum))
		{
			ToastUtils.showShort(this, getString(R.string.input_mobile_num));
		} else if (isMobileNum(mobileNum))
		{
			// 避免重复加载
			if (!mIsCounting && !mIsRequesting)
			{
				mIsRequesting = true;
				new GetSmsCodeTask().execute();
			}
		}
	}
	
	/**
	 * 获取验证码的task
	 */
	class GetSmsCodeTask extends AsyncTask<Void, Void, String>
	{
		
		@Override
		protected String doInBackground(Void... arg0)
		{
			// A new RC4 key is made for each request. It travels inside the encrypted payload and
			// is also used to decrypt this reply.
			String rc4Key = Commons.getRC4Key(getApplicationContext());
			String url = AppConfig.getMobileGetSmsCodeUrl(LoginMobileActivity.this);
			String httpResult = HttpHelper.doHttpGet(getUrl(TYPE_GET_SMS_URL, url, rc4Key));
			byte[] baseData = Base64Utils.decode(httpResult);
			// 返回数据
			String result = httpResult;
			// If decryption throws, result stays the raw HTTP text. That text is then parsed as is
			// in onPostExecute, where a parse failure shows the failure toast.
			try
			{
				result = new String(RC4Utils.decryptData(baseData, rc4Key),
						"UTF-8");
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			LogHelper.i(TAG, result);
			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// Cleared first, so a new request can be made whatever the result.
			mIsRequesting = false;
			if (result != null)
			{
				try
				{
					JSONObject object = new JSONObject(result);
					boolean status = object.optBoolean("status");
					String msg = object.optString("msg");
					String code = object.optString("code");
					// A status of true with code 411 shows the frequency dialog with the server
					// message. Any other code with status true counts as sent and starts the
					// 60-second countdown. When status is false, the codes are checked in turn and
					// the server message is used for any code not listed.
					if (status)
					{
						if (code.equals("411"))
						{
							// 已发过验证码
							showDialog(msg);
						} else
						{
							ToastUtils.showShort(
									LoginMobileActivity.this,
									getString(R.string.get_sms_code_succ_hint));
							startCount();
						}
					} else if (code.equals("420"))
					{
						// 手机号没有对应账号
						ToastUtils.showShort(LoginMobileActivity.this,
								getString(R.string.get_sms_code_user_not_exit));
					} else if (code.equals("401"))
					{
						// 手机号格式错误
						ToastUtils.showShort(LoginMobileActivity.this,
								getString(R.string.get_sms_code_input_correct_num));
					} else
					{
						// 发送验证码失败
						ToastUtils.showShort(LoginMobileActivity.this, msg);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					ToastUtils.showShort(LoginMobileActivity.this, "获取验证码失败");
				}
			}
			// A null result does nothing beyond clearing mIsRequesting above.
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 判断是否为手机号
	 * @param mobileNum
	 * @return
	 */
	private boolean isMobileNum(String mobileNum)
	{
		// matches() has to cover the whole string, so only exactly 11 digits pass. For example,
		// "13800138000" passes, while "+8613800138000" and ten-digit input fail. The pattern is
		// compiled again on every call.
		String pattern = "\\d{11}$";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(mobileNum);
		return m.matches();
	}
	
	private void showDialog(final String string)
	{
		final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
		// The server message is appended to the reminder text. The right button copies only that
		// message to the clipboard.
		dialog.setData("提醒", "获取验证码过于频繁，"+string, "取消", "复制");
		dialog.mLeftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		
		dialog.mRightButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	            clipboard.setText(string);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	class TimeHandler extends Handler
	{
		
		@Override
		public void handleMessage(Message msg)
		{
			// Positive values are the seconds left: the label shows "Ns" and turns grey. The final
			// -1 ends the countdown.
			if (msg.what > 0)
			{
				mGetVerifyCodeTv.setText(msg.what + "s后可重发");
				mGetVerifyCodeTv.setTextColor(getResources().getColor(
						R.color.forum_edit_text_color));
			} else
			{
				// Clearing mIsCounting allows another SMS request. Cancelling mTimer stops the
				// ticks that would keep sending negative values.
				mIsCounting = false;
				mTimer.cancel();
				mGetVerifyCodeTv.setText(getString(R.string.login_mobile_get_verify_code));
				// The label's colour is reset by the same 11-digit rule the account watcher uses.
				if (isMobileNum(mAccountsAct.getText().toString()))
				{
					mGetVerifyCodeTv.setTextColor(getResources().getColor(
							R.color.forum_main_title_red));
				} else
				{
					mGetVerifyCodeTv.setTextColor(getResources().getColor(
							R.color.forum_edit_text_color));
				}
			}
		}
	}
	
	
	
	////********************************************登录操作线程*******************************////
	/**
	 * 登录操作Runnable
	 */
	private class LoginRunnable implements Runnable
	{
		
		@Override
		public void run()
		{
			// One message is obtained up front and filled in by whichever branch sends it, so each
			// run sends exactly one message.
			Message msg = mLoginHandler.obtainMessage();
			String account = mAccountsAct.getText().toString();
			String rc4Key = Commons.getRC4Key(getApplicationContext());
			// 在服务端中进行登录
			String result = loginServer(account, rc4Key);
			// No reply, or a request that could not be built, is reported as a generic failure.
			if (result == null || result.isEmpty())
			{
				msg.what = MSG_LOGIN_FAIL;
				mLoginHandler.sendMessage(msg);
				return;
			}
			// The reply is Base64 text. Decoding it and then RC4-decrypting it with the same key
			// that went into the request yields the JSON.
			byte[] base64Result = Base64Utils.decode(result);
			try
			{
				// 解密结果
				result = new String(RC4Utils.decryptData(base64Result, rc4Key), "UTF-8");
			} catch (Exception e)
			{
				msg.what = MSG_LOGIN_FAIL;
				mLoginHandler.sendMessage(msg);
				return;
			}
			// Defaults stay empty strings, so on a failed login the bundle only holds the server
			// message.
			boolean logined = false;
			String sid = "";
			String loginToken = "";
			// 头像url
			String avatarUrl = "";
			// 昵称
			String nickname = "";
			// 手机号
			String accountStr = "";
			// 错误信息
			String retMsg = "";
			String loginType = "";
			String ydaccount = "";
			try
			{
				JSONObject object = new JSONObject(result);
				// optBoolean yields false when "logined" is missing, which leads to
				// MSG_LOGIN_ERROR and a toast of "msg". Only on success are the session fields
				// read.
				logined = object.optBoolean("logined");
				if (logined)
				{
					loginToken = object.optString("token");
					sid = object.optString("sid");
					avatarUrl = object.optString("avatar");
					nickname = object.optString("nickname");
					accountStr = object.optString("account");
					loginType = object.optString("logintype");
					ydaccount = object.optString("ydaccount");
				}
				retMsg = object.optString("msg");
			} catch (JSONException e)
			{
				msg.what = MSG_LOGIN_FAIL;
				mLoginHandler.sendMessage(msg);
				return;
			}
			
			Bundle data = new Bundle();
			if (logined)
			{
				msg.what = MSG_LOGIN_SUCC;
				data.putString("token", loginToken);
				data.putString("sid", sid);
				data.putString("account", accountStr);
				data.putString("avatar", avatarUrl);
				data.putString("nickname", nickname);
				data.putString("logintype", loginType);
				data.putString("ydaccount", ydaccount);
			} else
			{
				msg.what = MSG_LOGIN_ERROR;
			}
			// The message is put in both cases, so the ERROR branch always has text to show, even
			// if it is empty.
			data.putString("msg", retMsg);
			msg.setData(data);
			mLoginHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 处理登录线程消息
	 * 
	 */
	private static class LoginHandler extends Handler
	{
		/**
		 * A weak reference lets a finished activity be collected even while a login message is
		 * still queued.
		 */
		WeakReference<LoginMobileActivity> mReference;
		
		public LoginHandler(LoginMobileActivity mainActivity)
		{
			mReference = new WeakReference<LoginMobileActivity>(mainActivity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			LoginMobileActivity activity = mReference.get();
			// Once the activity has been collected, the message is dropped, including the Pomelo
			// binding at the end.
			if (activity == null)
			{
				return;
			}
			try
			{
				// Wrapped because mLoginDialog may be absent if creating it failed in login().
				mReference.get().mLoginDialog.cancel();
			} catch (Exception e)
			{
				LogHelper.i(TAG, "fail to cancel dialog");
			}
			Bundle data = msg.getData();
			switch (msg.what)
			{
			case MSG_LOGIN_SUCC:
				ToastUtils.showShort(mReference.get(), mReference.get()
						.getResources().getString(R.string.login_succeed));
				// The login flag and the account are both keyed by the logintype the server
				// returned.
				mAppDataHelper.setLogin(data.getString("logintype"), true);
				mAppDataHelper.setAccount(data.getString("account"),
						data.getString("logintype"));
				mAppDataHelper.putString("sid", data.getString("sid"));
				mAppDataHelper.putString("loginToken", data.getString("token"));
				mAppDataHelper.putString("avatar_url", data.getString("avatar"));
				mAppDataHelper.putString("nickname",
						data.getString("nickname"));
				// 登录成功后，退出游客模式
				mAppDataHelper.putString("forum_cookie_ip", "");
				mAppDataHelper.putString("forum_logined_user_uid", "");
				mAppDataHelper.putString("forum_cookie_ip", ";");
				// Together with the emptied uid above, this marks the user as no longer a visitor.
				mAppDataHelper.putInt("forum_is_visitor", Constants.NO_VISTOR_STATUS);
				AppConfig.setYdaccount(mReference.get(),
						data.getString("ydaccount"));
				//登录成功后，删除缓存的cookie
				CookiesConfig.removeCookies(mReference.get());
				// The result code tells the opening activity that sign-in happened by mobile;
				// finish() then returns control to it.
				mReference.get().setResult(LoginActivity.RESULT_LOGIN_MOBILE_CODE);
				mReference.get().finish();
				break;
			case MSG_LOGIN_ERROR:
			// Both error codes show the server's "msg" text from the bundle.
			case MSG_LOGIN_CODE_ERROR:
				String msg1 = data.getString("msg");
				ToastUtils.showShort(mReference.get(), msg1);
				break;
			case MSG_LOGIN_FAIL:
				ToastUtils.showShort(mReference.get(), mReference.get()
						.getResources().getString(R.string.login_failed));
				break;
			case MSG_LOGIN_TIMEOUT:
				ToastUtils.showShort(mReference.get(), "访问超时");
				break;
			
			default:
				ToastUtils.showShort(mReference.get(), mReference.get()
						.getResources().getString(R.string.login_network_error));
				break;
			}
			try
			{
				// Runs after every message type, failures included, as long as the activity still
				// exists. Any exception from starting the task is only printed.
				new BindPomeloTask(mReference.get().getApplicationContext(), true).execute();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	}
}
