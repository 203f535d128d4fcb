/*
 * Moves a registration dialog between input, loading and result states by switching which child
 * views are visible, and hands the entered text to the caller. When the app data helper reports
 * that username login is supported, the guide text is swapped and a bind link appears in the input
 * state; the caller wires that link through setOnBindClickListener. Each show method records its
 * state in mState for getState, while DONE and NODONE come only through setState. Hidden views are
 * mostly made INVISIBLE rather than GONE, so they keep their space in the layout.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.util.AppDataHelper;

/**
 * 论坛-注册窗口
 * 
 */
public class DialogForRegister extends Dialog {
    
    /**
     * State codes kept in mState; this class itself sets only INPUT, LOADING and TIPS.
     */
    public static final int INPUT    = 0;
    public static final int LOADING  = 1;
    public static final int TIPS     = 2;
    public static final int DONE     = 3;
    public static final int NODONE   = 4;
    
    /**
     * -1 until a show method or setState runs.
     */
    private int  mState  = -1;
    private TextView mTipsTextView;
    private EditText mContentEditText;
    private TextView mExtraTipsTextView;
    private ImageView mLoadingImageView;
    private TextView mResultTextView;
    private RelativeLayout mConfirmLayout;
    private ImageView mCancelIv;
    private TextView mBindTv;
    private TextView mRegisterGuideTv;
    /**
     * Read once during construction, so a later change in login support is not reflected in an
     * existing dialog.
     */
    private boolean mShowBind;
    
    private Context mContext;

    public DialogForRegister(Context context) {
        super(context, R.style.NoTitleDialog);
        init(context);
    }

    public DialogForRegister(Context context, int theme) {
        super(context, theme);
        init(context);
    }
    
    private void init(Context context) {
        // Uses the same layout resource as DialogForInput; the cancel icon, bind link and guide
        // text are looked up here as well.
        setContentView(R.layout.dialog_for_forum_register);
        mContext = context;
        // 获取控件实例
        mTipsTextView = (TextView) findViewById(R.id.tips_textview);
        mContentEditText = (EditText) findViewById(R.id.content_edittext);
        mExtraTipsTextView = (TextView) findViewById(R.id.tips_nickname_unique);
        mLoadingImageView = (ImageView) findViewById(R.id.loading_imageview);
        mResultTextView = (TextView) findViewById(R.id.result_textview);
        mConfirmLayout = (RelativeLayout) findViewById(R.id.rlayout_confirm);
        mCancelIv = (ImageView) findViewById(R.id.iv_cancel);
        mBindTv = (TextView)findViewById(R.id.tv_bind);
        mRegisterGuideTv = (TextView)findViewById(R.id.tv_register_guide);
        mShowBind = AppDataHelper.getInstance(mContext).supportUsernameLogin(mContext);
        // With username login supported, the guide switches to the alternate string; otherwise the
        // layout's own text stays.
        if (mShowBind){
            mRegisterGuideTv.setText(mContext.getResources().getString(R.string.forum_register_guide2));
        }
    }
    
    /**
     * 显示动态结果
     */
    public void showTips(String tips) {
        mState = TIPS;
        
        mTipsTextView.setVisibility(View.GONE);
        // INVISIBLE keeps these views' space, unlike the GONE used for the title just above.
        mExtraTipsTextView.setVisibility(View.INVISIBLE);
        mContentEditText.setVisibility(View.INVISIBLE);
        mResultTextView.setVisibility(View.VISIBLE);
        mBindTv.setVisibility(View.INVISIBLE);
        mRegisterGuideTv.setVisibility(View.INVISIBLE);
        mLoadingImageView.setVisibility(View.INVISIBLE);
        // Clears the spinner's animation; making the view invisible does not stop it.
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
        mRegisterGuideTv.setVisibility(View.VISIBLE);
        mResultTextView.setVisibility(View.INVISIBLE);
        mLoadingImageView.setVisibility(View.INVISIBLE);
        mLoadingImageView.clearAnimation();
        // The bind link is only ever made visible here; when mShowBind is false its visibility
        // stays as the layout or an earlier call left it.
        if (mShowBind){
            mBindTv.setVisibility(View.VISIBLE);
        }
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
        mRegisterGuideTv.setVisibility(View.VISIBLE);
        mResultTextView.setVisibility(View.INVISIBLE);
        mLoadingImageView.setVisibility(View.INVISIBLE);
        mLoadingImageView.clearAnimation();
        if (mShowBind){
            mBindTv.setVisibility(View.VISIBLE);
        }
        mTipsTextView.setText(title); 
        
        // A red title together with select-all-on-focus lets the user retype a rejected entry in
        // one step.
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
        
        // Unlike DialogForInput, the title view is left as it was, so whatever title state came
        // before stays while the spinner runs.
        mExtraTipsTextView.setVisibility(View.INVISIBLE);
        mContentEditText.setVisibility(View.INVISIBLE);
        mResultTextView.setVisibility(View.INVISIBLE);
        mBindTv.setVisibility(View.INVISIBLE);
        mRegisterGuideTv.setVisibility(View.INVISIBLE);
        mLoadingImageView.setVisibility(View.VISIBLE);
        
        // A fresh animation is loaded on each call and runs until showTips or showInputLayout
        // clears it.
        Animation loadingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loading_animation);
        mLoadingImageView.startAnimation(loadingAnimation);
    }
    
    /**
     * 设置状态
     * 
     * @param state 状态
     */
    public void setState(int state) {
        // Accepts any int, with no range check.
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
        // Returns the raw text, which may be empty and is not trimmed.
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
        // Cancel here is an image view rather than the layout used by DialogForInput.
        mCancelIv.setOnClickListener(onClickListener);
    }
    
    /**
     * 设置跳转到绑定页面的点击事件
     * @param onClickListener
     */
    public void setOnBindClickListener(View.OnClickListener onClickListener){
        mBindTv.setOnClickListener(onClickListener);
    }
    
    
    @Override
    public void show() {
        mContentEditText.setFocusable(true);
        mContentEditText.setFocusableInTouchMode(true);
        mContentEditText.requestFocus();
        // Instead of a delayed keyboard request, the window's soft input mode asks for the
        // keyboard when the dialog gains focus; it is set before super.show so it applies to this
        // showing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        super.show();
    }
    
    @Override
    public void dismiss() {
        // The keyboard is hidden before super.dismiss, while the edit text's window token is still
        // valid.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
        super.dismiss();
    }
    
}
