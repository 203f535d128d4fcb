/*
 * Clips the image to a rounded rectangle or an oval and can stroke the same outline as a border.
 * setOval and setBorderWidth change the state that onDraw reads, and each calls invalidate so the
 * new shape shows on the next frame.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角或圆形的图片（头像、游戏图标），可带一圈边框。默认是圆角矩形、无边框。
 */
public class RoundedImageView extends ImageView {
    private static final float DEFAULT_RADIUS_DP = 6f;

    private boolean mOval;
    private float mCornerRadius;
    private float mBorderWidth;
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default corner radius is converted from dp to pixels, e.g. 6dp at density 3 gives
        // 18px.
        mCornerRadius = DEFAULT_RADIUS_DP * getResources().getDisplayMetrics().density;
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
    }

    public void setOval(boolean oval) {
        mOval = oval;
        invalidate();
    }

    public void setBorderWidth(float width) {
        mBorderWidth = width;
        mBorderPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets the outline by half the stroke width so the centred border stroke stays inside
        // the view: a 4px border on a 100px view gives a rect from 2 to 98.
        float half = mBorderWidth / 2;
        mRect.set(half, half, getWidth() - half, getHeight() - half);
        mPath.reset();
        if (mOval) {
            mPath.addOval(mRect, Path.Direction.CW);
        } else {
            mPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        }
        // Save and restore limit the clip to the image drawing only, so the border drawn
        // afterwards shows its full stroke on both sides of the path.
        canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restore();
        // A stroke width of 0 would still draw a one-pixel hairline, so a zero width has to skip
        // the border entirely.
        if (mBorderWidth > 0) {
            canvas.drawPath(mPath, mBorderPaint);
        }
    }
}
