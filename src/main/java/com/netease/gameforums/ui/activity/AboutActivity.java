/*
 * Shows the about screen: a title bar with a back button, a slogan in bold italic monospace and an
 * underlined protocol link. onCreate sets the layout, then initView finds the views and styles the
 * text, then setListener attaches this activity as the click handler. That order matters because
 * setListener uses fields that initView fills. Tapping the protocol opens RegisterActivity with a
 * "type" extra of 2, and the back button calls onBackPressed.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.LogHelper;

public class AboutActivity extends BaseActivity implements OnClickListener {
	private static final String TAG = AboutActivity.class.getSimpleName();
	private LinearLayout mBackBtn;
	private TextView mSloganTv;
	private TextView mProtocolTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		Commons.setBottomMargin(this);
		setStatusBar(findViewById(R.id.common_titlebar));
		initView();
		// setListener must follow initView; called earlier, mBackBtn and mProtocolTv would still
		// be null.
		setListener();
		LogHelper.i(TAG, "=============>onCreate");
	}

	private void initView() {
		((TextView) findViewById(R.id.titlebar_title)).setText(R.string.about);
		mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mSloganTv = (TextView) findViewById(R.id.tv_about_slogan);
		mProtocolTv = (TextView) findViewById(R.id.tv_about_protocol);
		setSpannableStr();

	}

	private void setListener() {
		mBackBtn.setOnClickListener(this);
		mProtocolTv.setOnClickListener(this);
	}

	private void setSpannableStr() {
		String str = getString(R.string.slogan);
		SpannableString mSpannableStr = new SpannableString(str);
		// 设置字体
		mSpannableStr.setSpan(new TypefaceSpan("monospace"), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// 设置粗斜体
		mSpannableStr.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mSloganTv.setText(mSpannableStr);
		// 设置字体下划线
		String text = "<<" + getString(R.string.protocol) + ">>";
		// The start offset 2 equals the length of the "<<" prefix placed before the protocol name.
		mProtocolTv.setText(Commons.setUnderline(text, 2, 14));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_about_protocol:
			openProtocol();
			break;
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	private void openProtocol() {
		Intent intent = new Intent();
		intent.setClass(this, RegisterActivity.class);
		intent.putExtra("type", 2);
		startActivity(intent);
	}
}
