/*
 * Image span that redraws its drawable with two extra vertical alignments besides the inherited
 * bottom and baseline ones, computing the offset from the line bottom and the paint's font
 * metrics.
 */
package com.netease.gameforums.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

/**
 *
 * 为了显示居中图片，利用ImageSpan
 *
 */
public class CustomImageSpan extends ImageSpan {

    public static final int ALIGN_CENTER = 3;

    public static final int ALIGN_TOP = 2;

    private WeakReference<Drawable> mDrawableRef;

    public CustomImageSpan(Drawable d, int verticalAlignment) {
        super(d, verticalAlignment);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable binder = getCachedDrawable();
        canvas.save();

        // Starts with the drawable's bottom on the line bottom: for bottom 100 and bounds ending
        // at 40, transY is 60; ALIGN_CENTER with ascent -28 then moves it up by 14 to 46, and
        // bottom alignment keeps 60.
        int transY = bottom - binder.getBounds().bottom;

        if (mVerticalAlignment == ALIGN_BASELINE) {
            transY -= paint.getFontMetricsInt().descent;
        } else if (mVerticalAlignment == ALIGN_TOP) {
            transY += paint.getFontMetricsInt().ascent;
        } else if (mVerticalAlignment == ALIGN_CENTER) {
            transY += paint.getFontMetricsInt().ascent / 2;
        }

        canvas.translate(x, transY);
        binder.draw(canvas);
        canvas.restore();
    }

    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = mDrawableRef;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        // When the weak reference is missing or cleared, the drawable is fetched again from
        // getDrawable and re-cached.
        if (d == null) {
            d = getDrawable();
            mDrawableRef = new WeakReference<Drawable>(d);
        }
        return d;
    }
}
