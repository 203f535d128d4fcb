/*
 * A tip dialog without buttons, showing a title and a content line from dialog_tips. The second
 * constructor fills both through setData, and the first leaves them for setTitle, setContent or
 * setData.
 */
package com.netease.gameforums.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.netease.gameforums.R;

/*
 * 普通提示对话框
 */
public class DialogTips extends Dialog {

    public TextView mTitleTextView;
    public TextView mContentTextView;

    public DialogTips(Context context) {
        super(context, R.style.NoTitleDialog);
        setContentView(R.layout.dialog_tips);

        mTitleTextView = (TextView) findViewById(R.id.title_textview);
        mContentTextView = (TextView) findViewById(R.id.content_textview);
    }
    
    public DialogTips(Context context, String title, String content) {
    	super(context, R.style.NoTitleDialog);
        setContentView(R.layout.dialog_tips);

        mTitleTextView = (TextView) findViewById(R.id.title_textview);
        mContentTextView = (TextView) findViewById(R.id.content_textview);
        
        setData(title, content);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitleTextView.setText(title);
    }

    public void setContent(String content) {
        mContentTextView.setText(content);
    }
    
    /**
     * An empty title hides the title view and a null title throws, while the content is set either
     * way; setData("", "Saved") shows only "Saved". A title hidden this way stays hidden on later
     * calls.
     */
    public void setData(String title, String content) {
    	if (title.isEmpty()) {
            mTitleTextView.setVisibility(View.GONE);
        } else {
            mTitleTextView.setText(title);
        }
        mContentTextView.setText(content);
    }
}
