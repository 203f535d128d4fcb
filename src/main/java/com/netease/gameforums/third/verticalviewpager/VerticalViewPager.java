/*
 * Vertical pager that stacks one full-size page per adapter item, each laid out one container
 * height below the previous, and moves between pages by scrolling the container. setAdapter builds
 * every page at once and keeps the returned keys in mItems, whose index is the page number. Touch
 * handling intercepts mostly-vertical drags, follows the finger within the first and last page,
 * then on release picks a target page from position or fling direction. snapToPage animates there
 * through the Scroller, and computeScroll applies each step. Paging only reacts when there are at
 * least two pages.
 */
package com.netease.gameforums.third.verticalviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager whose full-size pages are stacked top to bottom. A vertical drag moves between pages and
 * snaps to the nearest one, or to the next one in the direction of a fling.
 */
public class VerticalViewPager extends ViewGroup {
    private PagerAdapter mAdapter;
    private final List<Object> mItems = new ArrayList<Object>();
    private int mCurItem;
    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinFlingVelocity;
    private float mLastMotionY;
    private float mInitialMotionX;
    private float mInitialMotionY;
    private boolean mIsBeingDragged;

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * Old pages are destroyed and all new pages are created right away, so memory grows with the
     * adapter count.
     */
    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            for (int i = 0; i < mItems.size(); i++) {
                mAdapter.destroyItem(this, i, mItems.get(i));
            }
        }
        mItems.clear();
        mAdapter = adapter;
        mCurItem = 0;
        // Resetting the scroll keeps the view in line with mCurItem being reset to page 0.
        scrollTo(0, 0);
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                mItems.add(adapter.instantiateItem(this, i));
            }
        }
        requestLayout();
    }

    private void snapToPage(int item) {
        if (mItems.isEmpty()) {
            return;
        }
        // The target is clamped to a valid page, so a fling past either end settles on the first
        // or last page.
        mCurItem = Math.max(0, Math.min(item, mItems.size() - 1));
        int dy = mCurItem * getHeight() - getScrollY();
        // The duration equals the distance in pixels, capped at 600 ms. Example: 250 px takes 250
        // ms, and 0 px ends at once.
        mScroller.startScroll(0, getScrollY(), 0, dy, Math.min(Math.abs(dy), 600));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pager takes whatever size its parent offers, and each child is forced to exactly
        // that size so a page fills the screen.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = pageOf(child);
            // Children are placed by page index, not child order. Example: with height 800, page 2
            // spans 1600 to 2400.
            child.layout(0, position * height, r - l, (position + 1) * height);
        }
        if (changed && mScroller.isFinished()) {
            // After a size change with no animation running, the scroll is realigned to the
            // current page, which keeps it in place after rotation.
            scrollTo(0, mCurItem * height);
        }
    }

    private int pageOf(View child) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mAdapter.isViewFromObject(child, mItems.get(i))) {
                return i;
            }
        }
        // A child that matches no key is laid out as page 0.
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionX = ev.getX();
                mInitialMotionY = mLastMotionY = ev.getY();
                // A touch that lands while a snap is still animating is taken over at once, so the
                // user can catch the moving page.
                mIsBeingDragged = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = Math.abs(ev.getY() - mInitialMotionY);
                // A drag needs vertical travel beyond the touch slop and larger than the
                // horizontal travel, which leaves horizontal gestures to the children.
                if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mInitialMotionX)) {
                    mIsBeingDragged = true;
                    mLastMotionY = ev.getY();
                }
                break;
            default:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged && mItems.size() > 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With one page or none, touches are not consumed and fall through to the parent.
        if (mItems.size() <= 1) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mScroller.abortAnimation();
                mLastMotionY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int maxScroll = (mItems.size() - 1) * getHeight();
                // A finger moving up (smaller y) increases the scroll offset; the result is
                // clamped between the top of page 0 and the top of the last page.
                int newScroll = (int) (getScrollY() + mLastMotionY - ev.getY());
                scrollTo(0, Math.max(0, Math.min(newScroll, maxScroll)));
                mLastMotionY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getYVelocity();
                // The height is kept at least 1 so the page arithmetic below never divides by
                // zero.
                int height = Math.max(getHeight(), 1);
                // Rounds to the nearest page. Example: with height 1000, a scroll of 1400 gives
                // page 1 and 1600 gives page 2.
                int target = (getScrollY() + height / 2) / height;
                if (Math.abs(velocity) > mMinFlingVelocity) {
                    // A fast fling overrides rounding: upward (negative) velocity goes to the page
                    // below the current offset and downward to the page containing it. Example: at
                    // scroll 1400, an upward fling targets 2 and a downward fling targets 1.
                    target = velocity < 0 ? getScrollY() / height + 1 : getScrollY() / height;
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mIsBeingDragged = false;
                snapToPage(target);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            // Each animation step requests another frame until the Scroller reports it is
            // finished.
            postInvalidate();
        }
    }
}
