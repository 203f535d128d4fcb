/*
 * Stand-in for the SwipeBackLayout library's SwipeBackLayout, written from this app's calls. A
 * FrameLayout that takes over the activity's content in attachToActivity. A drag that starts at
 * an enabled edge (only the left edge is used here) moves the content with the finger; released
 * past 30% of the width, or flung to the right, it slides out and the activity finishes;
 * otherwise it slides back.
 */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {

    public static final int EDGE_LEFT = ViewDragHelper.EDGE_LEFT;

    private static final float FINISH_THRESHOLD = 0.3f;

    private final ViewDragHelper mDragHelper;
    private Activity mActivity;
    private View mContentView;
    private boolean mEnable = true;
    private int mEdgeFlags;

    public SwipeBackLayout(Context context) {
        super(context);
        mDragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == mContentView && (mEdgeFlags & EDGE_LEFT) != 0
                        && mDragHelper.isEdgeTouched(EDGE_LEFT, pointerId);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return child.getWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(0, Math.min(left, child.getWidth()));
            }

            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                boolean out = xvel > 0 || child.getLeft() > child.getWidth() * FINISH_THRESHOLD;
                mDragHelper.settleCapturedViewAt(out ? child.getWidth() : 0, 0);
                invalidate();
            }

            @Override
            public void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
                if (left >= child.getWidth() && child.getWidth() > 0 && !mActivity.isFinishing()) {
                    mActivity.finish();
                    mActivity.overridePendingTransition(0, 0);
                }
            }
        });
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        mEdgeFlags = edgeFlags;
        mDragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    public void setEnableGesture(boolean enable) {
        mEnable = enable;
    }

    /** Moves the activity's content from the window's decor view into this layout. */
    public void attachToActivity(Activity activity) {
        mActivity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        mContentView = decor.getChildAt(0);
        decor.removeView(mContentView);
        addView(mContentView);
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mEnable && mContentView != null && mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mEnable || mContentView == null) return false;
        mDragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
