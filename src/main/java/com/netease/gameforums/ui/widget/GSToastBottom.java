/*
 * Builds a Toast whose view is the toast_normal layout showing the given text for the given
 * duration; the caller still has to call show() on it. If building that view throws, a plain
 * system toast with the same text is shown right away instead.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameforums.R;

/**
 * 自定义布局的文字Toast
 * 
 */
public class GSToastBottom extends Toast {

    TextView mContentTextView;

    /**
     * UI初始化，加载资源，失败时退回系统Toast
     * 
     * @param context
     * @param content
     * @param duration
     */
    public GSToastBottom(Context context, String content, int duration) {
        super(context);
        try {
            LayoutInflater inflate = LayoutInflater.from(context);
            View layout = inflate.inflate(R.layout.toast_normal, null);
            // The layout is inflated without a parent because the Toast window holds the view.
            mContentTextView = (TextView)layout.findViewById(R.id.content_textview);
            setView(layout);
            mContentTextView.setText(content);
            setDuration(duration);
        } catch (Exception e) {
            // The fallback is shown at once, unlike the normal path, which waits for the caller's
            // show().
            Toast.makeText(context, content, duration).show();
        }
    }
}
