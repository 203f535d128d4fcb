/*
 * Moves one dialog between input, loading and result states by switching which child views are
 * visible, with the game name shown in its header. Each show method sets mState together with the
 * matching visibility, so getState tells a caller which view is up; DONE and NODONE are reached
 * only through setState. The keyboard is raised shortly after show and hidden again on showTips
 * and on dismiss. The caller wires the confirm and cancel actions through the two listener setters
 * and reads the typed text with getUserInput.
 */
package com.netease.gameforums.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameforums.R;

/**
 * 论坛-输入窗口
 * 
 */
public class DialogForInput extends Dialog {
    
    /**
     * State codes kept in mState; the show methods set INPUT, LOADING and TIPS, and DONE and
     * NODONE come only from a caller using setState.
     */
    public static final int INPUT    = 0;
    public static final int LOADING  = 1;
    public static final int TIPS     = 2;
    public static final int DONE     = 3;
    public static final int NODONE   = 4;
    
    /**
     * -1 means no show method or setState call has run yet.
     */
    private int  mState  = -1;
    private TextView mTipsTextView;
    private EditText mContentEditText;
    private TextView mExtraTipsTextView;
    private ImageView mLoadingImageView;
    private TextView mResultTextView;
    private RelativeLayout mConfirmLayout;
    private RelativeLayout mCancelLayout;
    
    /**
     * Kept so the loading animation can be loaded and the input method service reached in show and
     * dismiss.
     */
    private Context mContext;

    public DialogForInput(Context context, String gameName) {
        super(context, R.style.NoTitleDialog);
        init(context, gameName);
    }

    public DialogForInput(Context context, int theme, String gameName) {
        super(context, theme);
        init(context, gameName);
    }
    
    private void init(Context context, String gameName) {
        // The content view must be set before the findViewById calls below, which would otherwise
        // find nothing.
        setContentView(R.layout.dialog_for_forum_register);
        mContext = context;
        // 获取控件实例
        mTipsTextView = (TextView) findViewById(R.id.tips_textview);
        mContentEditText = (EditText) findViewById(R.id.content_edittext);
        mExtraTipsTextView = (TextView) findViewById(R.id.tips_nickname_unique);
        mLoadingImageView = (ImageView) findViewById(R.id.loading_imageview);
        mResultTextView = (TextView) findViewById(R.id.result_textview);
        mConfirmLayout = (RelativeLayout) findViewById(R.id.rlayout_confirm);
        mCancelLayout = (RelativeLayout) findViewById(R.id.rlayout_cancel);
		TextView forumNameTextView = (TextView) findViewById(R.id.forum_name_textview);
		forumNameTextView.setText(gameName);
    }
    
    /**
     * 显示动态结果
     */
    public void showTips(String tips) {
        mState = TIPS;
        
        mTipsTextView.setVisibility(View.GONE);
        mExtraTipsTextView.setVisibility(View.GONE);
        mContentEditText.setVisibility(View.GONE);
        mResultTextView.setVisibility(View.VISIBLE);
        mLoadingImageView.setVisibility(View.GONE);
        // Stops the spinner started by showLoadingImageView; hiding the view alone does not end
        // its animation.
        mLoadingImageView.clearAnimation();   
        mResultTextView.setText(tips);      
        
        // 隐藏输入法
        InputMethodManager imm = (InputMethodManager) mContentEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
    }

    /**
     * 显示注册/申请页面
     * 
     * @param title 显示文字
     */
    public void showInputLayout(String title) {
        mState = INPUT;
        
        mTipsTextView.setVisibility(View.VISIBLE);
        mExtraTipsTextView.setVisibility(View.VISIBLE);
        mContentEditText.setVisibility(View.VISIBLE);
        mResultTextView.setVisibility(View.GONE);
        mLoadingImageView.setVisibility(View.GONE);
        // Clears any spinner animation left from the loading state before the input views return.
        mLoadingImageView.clearAnimation(); 
        
        mTipsTextView.setText(title);
    }
    
    /**
     * 显示注册/申请页面
     * 
     * @param title 显示文字
     * @param redLabel 是否以红色显示提示文字
     */
    public void showInputLayout(String title, boolean redLabel) {
        mState = INPUT;
        
        mTipsTextView.setVisibility(View.VISIBLE);
        mExtraTipsTextView.setVisibility(View.VISIBLE);
        mContentEditText.setVisibility(View.VISIBLE);
        mResultTextView.setVisibility(View.GONE);
        mLoadingImageView.setVisibility(View.GONE);
        mLoadingImageView.clearAnimation(); 
        
        mTipsTextView.setText(title); 
        
        // A red title marks an entry to correct, and select-all-on-focus lets the user overwrite
        // the previous text in one step.
        if (redLabel) {
        	mTipsTextView.setTextColor(getContext().getResources().getColor(R.color.forum_main_text_red));
        	mContentEditText.setSelectAllOnFocus(true);
        }
    }
    
    /**
     * 显示转动的图标
     */
    public void showLoadingImageView() {
        mState = LOADING;
        
        mTipsTextView.setVisibility(View.GONE);
        mExtraTipsTextView.setVisibility(View.GONE);
        mContentEditText.setVisibility(View.GONE);
        mResultTextView.setVisibility(View.GONE);
        mLoadingImageView.setVisibility(View.VISIBLE);
        
        // A fresh animation is loaded on each call and runs until a later showTips or
        // showInputLayout clears it.
        Animation loadingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loading_animation);
        mLoadingImageView.startAnimation(loadingAnimation);
    }
    
    /**
     * 设置状态
     * 
     * @param state 状态
     */
    public void setState(int state) {
        // Stores any int without checking it against the codes above.
        mState = state;
    }

    /**
     * 获取当前状态
     * 
     * @return 状态
     */
    public int getState() {
        return mState;
    }
    
    /**
     * 获取用户输入内容
     * 
     * @return 用户输入
     */
    public String getUserInput() {
        // Returns the raw text, which may be empty, with no trimming.
        return mContentEditText.getText().toString();
    }
    
    /**
     * 设置确定按钮的点击监听事件
     * 
     * @param onClickListener 点击监听事件
     */
    public void setOnConfirmClickListener(View.OnClickListener onClickListener){
        mConfirmLayout.setOnClickListener(onClickListener);
    }
    
    /**
     * 设置取消按钮的点击监听事件
     * 
     * @param onClickListener 点击监听事件
     */
    public void setOnCancelClickListener(View.OnClickListener onClickListener){
        mCancelLayout.setOnClickListener(onClickListener);
    }
    
    
    @Override
    public void show() {
        // Focus is requested before the window shows, so the keyboard request below has a target.
        mContentEditText.setFocusable(true);
        mContentEditText.setFocusableInTouchMode(true);
        mContentEditText.requestFocus();
        // The keyboard request waits 300 ms so that the dialog window is up when it runs. The
        // Handler binds to the calling thread's looper, so show must be called from a thread that
        // has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mContentEditText, InputMethodManager.SHOW_FORCED);
            }
        }, 300); 
        super.show();
    }
    
    @Override
    public void dismiss() {
        // The keyboard is hidden before super.dismiss, while the edit text still has a window
        // token to hide it from.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
        super.dismiss();
    }
    
}
