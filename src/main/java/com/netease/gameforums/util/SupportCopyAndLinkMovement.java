package com.netease.gameforums.util;

import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 支持复制（可选中文本）的同时响应链接点击
 *
 * Selection works as for any selectable TextView (long press selects, then copy); a tap released
 * on a link without a selection opens the link.
 */
public class SupportCopyAndLinkMovement extends ArrowKeyMovementMethod {

    private static SupportCopyAndLinkMovement sInstance;

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new SupportCopyAndLinkMovement();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !widget.hasSelection()) {
            ClickableSpan span = LinkMovementClickMethod.getClickableSpan(widget, buffer, event);
            if (span != null) {
                span.onClick(widget);
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
