/*
 * Account input that lets the host react to focus changes through one optional listener and allows
 * its dropdown filtering at any text length.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * 登录账号输入框：下拉提示账号和邮箱后缀，并把焦点变化告诉外部（用来显示或隐藏清空按钮）。
 */
public class AccountAutoCompleteTextView extends AutoCompleteTextView {
    private onFocusChangedInterface mOnFocusChangedListener;

    public interface onFocusChangedInterface {
        void onFocusChanged(boolean hasFocus);
    }

    public AccountAutoCompleteTextView(Context context) {
        super(context);
    }

    public AccountAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFocusChangedListener(onFocusChangedInterface listener) {
        mOnFocusChangedListener = listener;
    }

    // 输入一个字符就开始提示
    @Override
    public boolean enoughToFilter() {
        // Returning true regardless of length lets filtering run even on empty text.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // The superclass runs first so the view's own focus state is updated before the listener
        // hears of it.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (mOnFocusChangedListener != null) {
            mOnFocusChangedListener.onFocusChanged(focused);
        }
    }
}
