/*
 * A two-button dialog with a title, content text and an optional checkbox row, built from
 * dialog_normal with a theme the caller picks. The views are public fields, and no button gets a
 * click listener here. Callers attach listeners to mLeftButton and mRightButton and read
 * getCheckState when a button is pressed. setData fills all texts at once, while the single
 * setters each change one view.
 */
package com.netease.gameforums.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameforums.R;

/*
 * 普通的对话框（标题、介绍、两个按钮）
 */
public class DialogNormal extends Dialog {
    public TextView mTitleTextView;
    public TextView mContentTextView;
    public RelativeLayout mLeftButton;
    public RelativeLayout mRightButton;
    public CheckBox mCheckBox;
    public RelativeLayout mCheckLayout;
    public TextView mLeftButtonTextView;
    public TextView mRightButtonTextView;
    public LinearLayout mButtonLayout;// 底部的布局

    public DialogNormal(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_normal);

        mTitleTextView = (TextView) findViewById(R.id.title_textview);
        mContentTextView = (TextView) findViewById(R.id.content_textview);
        mLeftButton = (RelativeLayout) findViewById(R.id.rlayout_left);
        mRightButton = (RelativeLayout) findViewById(R.id.rlayout_right);
        mCheckLayout = (RelativeLayout) findViewById(R.id.check_layout);
        mCheckBox = (CheckBox) findViewById(R.id.check_nomore_notice);
        mLeftButtonTextView = (TextView) findViewById(R.id.tv_left);
        mRightButtonTextView = (TextView) findViewById(R.id.tv_right);
        mButtonLayout = (LinearLayout) findViewById(R.id.llayout_button);
    }

    /**
     * Overrides Dialog.setTitle to write into the layout's title view instead of the window title.
     */
    public void setTitle(CharSequence title) {
        mTitleTextView.setText(title);
    }

    public void setContent(String content) {
        mContentTextView.setText(content);
    }

    public void setLeftButtonText(String string) {
        mLeftButtonTextView.setText(string);
    }

    public void setRightButtonText(String string) {
        mRightButtonTextView.setText(string);
    }

    public void setContentGravity(int gravity) {
        mContentTextView.setGravity(gravity);
    }

    public void setData(String title, String content, String leftButton,
                        String rightButton) {
        // An empty title hides the title view, and a null title throws on isEmpty(). Nothing here
        // sets the view back to VISIBLE, so a later non-empty title fills a view that stays
        // hidden.
        if (title.isEmpty()) {
            mTitleTextView.setVisibility(View.GONE);
        } else {
            mTitleTextView.setText(title);
        }
        mContentTextView.setText(content);
        mLeftButtonTextView.setText(leftButton);
        mRightButtonTextView.setText(rightButton);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden row takes up no space.
     */
    public void setCheckVisibility(boolean visible) {
        if (visible) {
            mCheckLayout.setVisibility(View.VISIBLE);
        } else {
            mCheckLayout.setVisibility(View.GONE);
        }
    }

    public boolean getCheckState() {
        return mCheckBox.isChecked();
    }
}
