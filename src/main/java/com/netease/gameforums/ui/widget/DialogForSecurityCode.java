/*
 * Shows a code-entry dialog whose picture is a web page loaded into a WebView from the given URL,
 * next to a text field for what the user types. The constructor first hands cookies for that URL
 * to the WebView through CookiesConfig, then loads the page half a second later, and touching the
 * picture reloads it. After confirmation the caller reads getUserInput and getCookies; getCookies
 * pulls the "_seccode" piece out of the cookies the WebView now holds for the same URL.
 */
package com.netease.gameforums.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.netease.gameforums.R;
import com.netease.gameforums.config.CookiesConfig;
import com.netease.gameforums.util.LogHelper;

/*
 * 通用模式验证码对话框
 */
public class DialogForSecurityCode extends Dialog {

	private String mUrl;// 验证图片的网址
	
	private EditText mCodeEditText;// 输入框

	private WebView mCodeWebView;// 验证码图片

	private RelativeLayout mCancelLayout;// 取消按钮
	private RelativeLayout mConfirmLayout;// 确定按钮

	public DialogForSecurityCode(Context context, String url) {
		super(context, R.style.NoTitleDialog);
		setContentView(R.layout.dialog_for_security_code);
		mUrl = url;

		mCodeEditText = (EditText) findViewById(R.id.content_edittext);
		mCodeWebView = (WebView) findViewById(R.id.code_imageview);

		mConfirmLayout = (RelativeLayout) findViewById(R.id.rlayout_confirm);
		mCancelLayout = (RelativeLayout) findViewById(R.id.rlayout_cancel);

		mCancelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

		mCodeWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Runs on every touch event, not only a finished tap, and returning true consumes
				// the event.
				mCodeWebView.reload();
				return true;
			}
		});

		// Called before the delayed load, so whatever it stores for mUrl is in place when the page
		// is requested.
		CookiesConfig.setCookiesForWebView(context, mUrl);
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mCodeWebView.loadUrl(mUrl);
			}
		}, 500);
		
	}

	public String getUserInput() {
		return mCodeEditText.getText().toString();
	}

	public String getCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = cookieManager.getCookie(mUrl); // 从webView中获取cookie
		LogHelper.i("cookie", "From WebView:" + (cookie != null ? "present" : "null"));
		if (cookie == null) {
			return null;
		}
		// The cookie string is "name=value" pairs joined by ";", so "sid=1; x_seccode=ab" splits
		// into "sid=1" and " x_seccode=ab". The first piece containing "_seccode" comes back with
		// all spaces removed, as "x_seccode=ab", and null comes back if no piece matches.
		String[] ss = cookie.split(";");
		for (int i = 0; i < ss.length; i++) {

			if (ss[i].contains("_seccode")) {
				ss[i] = ss[i].replace(" ", "");
				return ss[i];
			}
		}
		return null;
	}

	/**
	 * Confirm has no built-in action, so the caller's listener decides what happens, including
	 * whether to dismiss.
	 */
	public void setOnConfirmClickListener(View.OnClickListener onClickListener) {
		mConfirmLayout.setOnClickListener(onClickListener);
	}

}
