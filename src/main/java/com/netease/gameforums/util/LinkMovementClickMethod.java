/*
 * Lets a TextView with ClickableSpans open a link only on a short tap that lands on the link.
 * onTouchEvent stores the down time, hit-tests down and up events through getClickableSpan, and
 * consumes an event only when a link is under the finger. Moves, cancels and touches off a link
 * return false, so the view's own handlers get them. SupportCopyAndLinkMovement reuses
 * getClickableSpan.
 */
package com.netease.gameforums.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * 链接点击：只有短按落在链接上才打开链接，其余触摸不消费
 *
 * Unlike LinkMovementMethod, touches outside a link and long presses are left to the view, so a
 * list row keeps its own click and long-click (copy).
 */
public class LinkMovementClickMethod extends LinkMovementMethod {

    private static LinkMovementClickMethod sInstance;
    /**
     * The time of the last ACTION_DOWN. Every TextView using the singleton shares this one field.
     */
    private long mDownTime;

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LinkMovementClickMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = System.currentTimeMillis();
        }
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
            // Returning false for moves lets a scrolling list keep the gesture.
            return false;
        }
        ClickableSpan span = getClickableSpan(widget, buffer, event);
        if (span == null) {
            return false;
        }
        // A press held longer than the long-press timeout is still consumed on release but does
        // not click the link.
        if (action == MotionEvent.ACTION_UP
                && System.currentTimeMillis() - mDownTime < ViewConfiguration.getLongPressTimeout()) {
            span.onClick(widget);
        }
        return true;
    }

    /**
     * The link under the touch point, or null.
     */
    static ClickableSpan getClickableSpan(TextView widget, Spannable buffer, MotionEvent event) {
        // Converts view coordinates to layout coordinates by removing padding and adding the
        // scroll offset.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }
        int line = layout.getLineForVertical(y);
        // Without this check, a tap past the end of a line would map to the nearest offset, which
        // can be the last character of a link.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int off = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = buffer.getSpans(off, off, ClickableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
