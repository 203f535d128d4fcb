/*
 * Builds a centred Toast from the toast_big layout, with an icon resource above or beside the
 * message, and the caller still calls show(). Any exception while inflating or filling the views
 * falls back to a plain system toast that is shown immediately.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameforums.R;

/**
 * 带图标的自定义布局Toast
 * 
 */
public class GSToastCenter extends Toast {

    TextView mContentTextView;

    ImageView mIconImageView;

    /**
     * UI初始化，加载资源，Toast居中，失败时退回系统Toast
     * 
     * @param context
     * @param iconResId
     * @param content
     * @param duration
     */
    public GSToastCenter(Context context, int iconResId, String content, int duration) {
        super(context);
        try {
            LayoutInflater inflate = LayoutInflater.from(context);
            View layout = inflate.inflate(R.layout.toast_big, null);
            mContentTextView = (TextView)layout.findViewById(R.id.content_textview);
            mIconImageView = (ImageView)layout.findViewById(R.id.iv_icon);
            setView(layout);
            mContentTextView.setText(content);
            // iconResId must name a drawable; a bad id throws and sends control to the fallback
            // toast.
            mIconImageView.setImageResource(iconResId);
            setDuration(duration);
            // 17 is Gravity.CENTER, that is CENTER_HORIZONTAL 1 combined with CENTER_VERTICAL 16,
            // with no x or y offset.
            setGravity(17, 0, 0);
        } catch (Exception e) {
            Toast.makeText(context, content, duration).show();
        }
    }
}
