/*
 * Draws the letters in equal-height rows and maps the touch Y position back to a row.
 * dispatchTouchEvent keeps mChoose as the pressed row, calls the listener only when the row
 * changes, and clears the state on release. mLetterStrings is public and mutable; both drawing and
 * touch handling read its current size on every call.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 列表右侧的字母索引条：竖排画出 mLetterStrings，手指按到的字母回调给列表并显示在中间的 TextView 上。
 */
public class SideBar extends View {
    public List<String> mLetterStrings = new ArrayList<String>(Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"));

    private OnTouchingLetterChangedListener mListener;
    private TextView mTextDialog;
    /**
     * Index of the highlighted letter, or -1 while nothing is pressed.
     */
    private int mChoose = -1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextView(TextView textDialog) {
        mTextDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mLetterStrings.size();
        if (count == 0) {
            return;
        }
        // Each letter gets an equal row: 540px high with 27 letters gives 20px rows. The text size
        // is 80% of the row height, capped at 12sp.
        float singleHeight = (float) getHeight() / count;
        mPaint.setTextSize(Math.min(singleHeight * 0.8f, 12 * getResources().getDisplayMetrics().scaledDensity));
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mChoose ? Color.parseColor("#3399ff") : Color.GRAY);
            String letter = mLetterStrings.get(i);
            float x = (getWidth() - mPaint.measureText(letter)) / 2;
            // The baseline sits 80% of the way down the letter's row, and the text is centred
            // horizontally.
            canvas.drawText(letter, x, singleHeight * i + singleHeight * 0.8f, mPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int count = mLetterStrings.size();
        // Turns Y into a row from its fraction of the height: y=105 of 540 with 27 letters gives
        // (int)5.25 = 5, which is "F". Rows outside 0..count-1, from drags past the ends, fail the
        // range check below.
        int c = count == 0 ? -1 : (int) (event.getY() / getHeight() * count);
        // Release or cancel clears the highlight and hides the centre letter, wherever the finger
        // is.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mChoose = -1;
            if (mTextDialog != null) {
                mTextDialog.setVisibility(View.INVISIBLE);
            }
        } else if (c != mChoose && c >= 0 && c < count) {
            mChoose = c;
            String letter = mLetterStrings.get(c);
            if (mListener != null) {
                mListener.onTouchingLetterChanged(letter);
            }
            if (mTextDialog != null) {
                mTextDialog.setText(letter);
                mTextDialog.setVisibility(View.VISIBLE);
            }
        }
        invalidate();
        // Returning true for every event keeps the whole gesture coming here. Because this
        // overrides dispatch without calling super, onTouchEvent and any OnTouchListener are never
        // reached.
        return true;
    }
}
