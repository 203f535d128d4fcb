/*
 * Builds, in code, a centred vertical panel that stands in for page content while it loads, fails
 * or turns out empty. The constructor stacks four rows: a state image, a horizontal row holding
 * the spinning loading image and its text, an inflated button and a bottom hint text. The public
 * show*Layout methods switch states by toggling the visibility of these children and swapping the
 * state image. showBottomTv adds a hint that only showLoadingImage hides again. No state is
 * tracked beyond the children's own visibility and listeners, so callers just call the state
 * method they need.
 */
package com.netease.gameforums.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameforums.R;

/**
 * 自定义控件：LoadingWidget 自定义LinearLayout,辅助显示加载页面状态
 */
public class LoadingWidget extends LinearLayout {

    ImageView mCircleImageView;
    TextView mTextView;
    ImageView mStateImageView;
    Button mButton;
    LinearLayout mBottomLinearLayout;
    TextView mBottomTv;
    Animation mAnimation;

    public LoadingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        mStateImageView = new ImageView(context);
        // getDimension returns pixels as a float for the current density, and the cast truncates,
        // so 47.9 px becomes 47.
        int size = (int) context.getResources().getDimension(R.dimen.state_iamge_size);
        LayoutParams params = new LayoutParams(size, size);
        params.setMargins(0, 0, 0, (int) context.getResources().getDimension(R.dimen.loading_image_margin));
        mStateImageView.setLayoutParams(params);
        // Hidden until a fail or empty layout calls setStateImageResource, which also makes it
        // visible.
        mStateImageView.setVisibility(GONE);
        addView(mStateImageView);

        mBottomLinearLayout = new LinearLayout(context);

        mBottomLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        mBottomLinearLayout.setGravity(Gravity.CENTER);
        LayoutParams bottomLp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        mBottomLinearLayout.setLayoutParams(bottomLp);
        addView(mBottomLinearLayout);

        mCircleImageView = new ImageView(context);
        mCircleImageView.setImageResource(R.drawable.loading);
        int imageSize = (int) context.getResources().getDimension(R.dimen.loading_image_size);
        LayoutParams lp = new LayoutParams(imageSize, imageSize);
        lp.setMargins(0, 0, (int) context.getResources().getDimension(R.dimen.loading_image_margin),
                0);
        mCircleImageView.setLayoutParams(lp);
        mAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        // The spinner starts animating in the constructor, so a freshly inflated widget already
        // shows motion before showLoadingLayout is called.
        mCircleImageView.startAnimation(mAnimation);
        mBottomLinearLayout.addView(mCircleImageView);

        mTextView = new TextView(context);

        LayoutParams mLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mLp.setMargins((int) context.getResources().getDimension(R.dimen.loading_image_margin), 0,
                (int) context.getResources().getDimension(R.dimen.loading_image_margin), 0);
        mLp.gravity = Gravity.CENTER;
        mTextView.setLayoutParams(mLp);
        // setTextSize with a plain number is in scaled pixels, so the loading text follows the
        // user's font size setting.
        mTextView.setTextSize(18);
        mTextView.setVisibility(GONE);
        mBottomLinearLayout.addView(mTextView);

        // Inflating against this parent with attachToRoot false gives the button LinearLayout
        // params from its XML attributes; it is then added once, below the loading row.
        mButton = (Button) LayoutInflater.from(context).inflate(R.layout.button_with_selector, this, false);

        addView(mButton);

        mBottomTv = new TextView(context);
        LayoutParams tvLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvLp.gravity = Gravity.CENTER_HORIZONTAL;
        // This margin is a raw pixel count, unlike the dimension resources above, so its visual
        // size changes with screen density.
        tvLp.topMargin = 10;
        mBottomTv.setLayoutParams(tvLp);
        mBottomTv.setTextSize(15);
        mBottomTv.setGravity(Gravity.CENTER);
        addView(mBottomTv);
        mBottomTv.setVisibility(GONE);
    }

    private void startAnimation() {
        mCircleImageView.startAnimation(mAnimation);
    }

    private void stopAnimation() {
        mCircleImageView.clearAnimation();
    }

    /**
     * 设置 loading 文字
     *
     * @param text
     */
    public void setText(String text) {
        // Every call makes the text visible, because it starts hidden after construction.
        mTextView.setVisibility(VISIBLE);
        mTextView.setText(text);
    }

    public void setStateImageResource(int resourceId) {
        mStateImageView.setImageResource(resourceId);
        mStateImageView.setVisibility(VISIBLE);
    }

    /**
     * 隐藏 loading 圆形
     */
    public void hideLoadingImage() {
        mCircleImageView.clearAnimation();
        mCircleImageView.setVisibility(GONE);
    }

    /**
     * 显示 loading 圆形
     */
    public void showLoadingImage() {
        // Restarts the animation that hideLoadingImage cleared. It also hides the bottom hint, and
        // this is the only place mBottomTv is hidden after construction.
        mCircleImageView.startAnimation(mAnimation);
        mCircleImageView.setVisibility(VISIBLE);
        mBottomTv.setVisibility(GONE);
    }

    /**
     * 隐藏状态图片
     */
    public void hideStateImage() {
        mStateImageView.setVisibility(GONE);
    }

    /**
     * 显示状态图片
     */
    public void showStateImage() {
        mStateImageView.setVisibility(VISIBLE);
    }

    /**
     * 隐藏按钮
     */
    private void hideButton() {
        mButton.setVisibility(GONE);
    }

    /**
     * 显示按钮
     */
    private void showButton() {
        mButton.setVisibility(VISIBLE);
    }

    /**
     * 设置按钮文字
     *
     * @param buttonText 要设置的文字
     */
    private void setButtonText(String buttonText) {
        mButton.setText(buttonText);
    }

    /**
     * 正在加载时显示的布局
     *
     * @param text loading 文字
     */
    public void showLoadingLayout(String text) {
        // State image and button are hidden first, then the spinner and text are shown;
        // showLoadingImage also hides the bottom hint.
        hideStateImage();
        hideButton();
        showLoadingImage();
        setText(text);
    }

    /**
     * 加载数据失败时显示的布局
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showFailLayout(OnTouchListener onTouchListener) {
        hideLoadingImage();
        hideButton();
        showStateImage();
        setStateImageResource(R.drawable.loading_fail);
        setText(getResources().getString(R.string.loading_fail));
        // The touch listener goes on the whole widget, so a touch anywhere on the panel reaches
        // it; no other method here resets it, so it stays attached after switching to another
        // layout.
        setOnTouchListener(onTouchListener);
    }

    /**
     * 无数据时显示的布局
     */
    public void showEmptyLayout() {
        hideLoadingImage();
        hideButton();
        showStateImage();
        setStateImageResource(R.drawable.loading_no_data);
        setText(getResources().getString(R.string.loading_nodata));
    }

    /**
     * 无数据时显示的布局
     *
     * @param tips 显示的无数据文字
     */
    public void showEmptyLayout(String tips) {
        hideLoadingImage();
        hideButton();
        showStateImage();
        setStateImageResource(R.drawable.loading_no_data);
        setText(tips);
    }

    /**
     * 无数据时显示带按钮的页面
     *
     * @param tips            显示的无数据文字
     * @param buttonText      按钮文字信息
     * @param onClickListener 按钮点击事件
     */
    public void showEmptyLayoutWithButton(String tips, String buttonText, OnClickListener onClickListener) {
        // Unlike the other empty layouts, this one shows the button with its text and click
        // listener; the bottom hint keeps whatever visibility it had.
        hideLoadingImage();
        showStateImage();
        setStateImageResource(R.drawable.loading_no_data);
        setText(tips);
        showButton();
        setButtonText(buttonText);
        mButton.setOnClickListener(onClickListener);
    }

    /**
     * 显示底部提示文字
     *
     * @param text
     */
    public void showBottomTv(String text) {
        // Independent of the state methods: the hint stays visible across fail and empty layouts
        // until showLoadingImage runs.
        mBottomTv.setVisibility(VISIBLE);
        mBottomTv.setText(text);
    }

}
