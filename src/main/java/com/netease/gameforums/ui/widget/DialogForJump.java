/*
 * Asks for a page number to jump to, shows the current and total pages, and can switch to a
 * spinning loading image once a jump starts. The caller supplies the confirm action through
 * setData and reads the typed value with getPageNumber, which returns negative codes for empty or
 * unparsable input. Cancel only dismisses the dialog, and dismiss also closes the keyboard.
 */
package com.netease.gameforums.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameforums.R;

/**
 * 跳转到某一页对话框
 * 设计“加载中”界面
 * 
 */
public class DialogForJump extends Dialog {

	private EditText mPageNumberEditText;
	private TextView mPageTipsTextView;
	private RelativeLayout mConfirmLayout;
	private RelativeLayout mCanceLayout;
	private LinearLayout mInputLayout;
	private ImageView mRollingImageView;
	private Context mContext;

	/**
	 * Returned by getPageNumber in place of a page number.
	 */
	public static final int NUMBER_ERROR = -2;
	public static final int NUMBER_EMPTY = -1; 


	public DialogForJump(Context context) {
		super(context, R.style.NoTitleDialog);
		setContentView(R.layout.dialog_for_jump_page);
		this.mContext = context;
		mConfirmLayout = (RelativeLayout) findViewById(R.id.rlayout_confirm);		
		mCanceLayout = (RelativeLayout)findViewById(R.id.rlayout_cancel);
		mPageNumberEditText = (EditText) findViewById(R.id.et_page_number);
		mPageTipsTextView = (TextView) findViewById(R.id.tv_page_tips);
		mRollingImageView = (ImageView) findViewById(R.id.iv_rolling);
		mInputLayout = (LinearLayout) findViewById(R.id.llayout_input);

		//设置
		mCanceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Asks for the keyboard to be visible when the dialog window gains focus, so the page
		// field is ready for typing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	public void setData(int currentPage, int totalPage, View.OnClickListener confirmOnClickListener){
		mConfirmLayout.setOnClickListener(confirmOnClickListener);
		// For page 3 of 20 this shows 3/20 between the fixed text.
		mPageTipsTextView.setText("当前" + currentPage + "/" + totalPage + "页");	
	}

	/**
	 * 获取跳转页码
	 * @return 返回页码数 -1 为页码为空 -2 为页码格式错误
	 */
	public int getPageNumber(){
		int mPageNumber;
		try {	
			String mPageString = mPageNumberEditText.getText().toString();
			// Empty text gives NUMBER_EMPTY (-1), while text such as "12" parses to 12.
			if(mPageString ==null || mPageString.isEmpty()){
				mPageNumber = NUMBER_EMPTY;
			}else{
				mPageNumber = Integer.valueOf(mPageString);	
			}
		} catch (Exception e) {
			e.printStackTrace();
			mPageNumber = NUMBER_ERROR;
		}
		return mPageNumber;
	}

	/**
	 * 显示旋转图标
	 */
	public void showLoadingImage(){
		// Hides the whole input row at once; nothing in this class shows it again.
		mInputLayout.setVisibility(View.GONE);
		mRollingImageView.setVisibility(View.VISIBLE);
		Animation loadingAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.loading_animation);
		// A fresh animation is loaded on each call and keeps spinning until the dialog is
		// dismissed.
		mRollingImageView.startAnimation(loadingAnimation);
	}

	@Override
	public void dismiss() {
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mPageNumberEditText.getWindowToken(), 0);
		super.dismiss();
	}

}
