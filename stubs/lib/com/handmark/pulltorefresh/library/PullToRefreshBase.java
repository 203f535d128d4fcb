/*
 * Stand-in for the pull-to-refresh library's PullToRefreshBase, written from this app's calls.
 * A vertical LinearLayout: a header label, the refreshable view, a footer label. Dragging down
 * while the view is at its start (or up while it is at its end, as the Mode allows) shows the
 * label and makes it grow; released past the threshold, it shows the refreshing label and calls
 * the listener. onRefreshComplete() hides the label again.
 */
package com.handmark.pulltorefresh.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The finger moves this many pixels for each pixel the label grows. */
    private static final float FRICTION = 2f;

    private final T mRefreshableView;
    private final LoadingLayout mHeaderLayout;
    private final LoadingLayout mFooterLayout;
    private final int mTouchSlop;
    /** Height the label must reach to refresh on release; also its height while refreshing. */
    private final int mThreshold;

    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private boolean mRefreshing;
    /** The label being pulled during a drag, else null. */
    private LoadingLayout mPulling;
    private float mInitialX;
    private float mInitialY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = (int) (50 * context.getResources().getDisplayMetrics().density);
        mHeaderLayout = new LoadingLayout(context);
        mFooterLayout = new LoadingLayout(context);
        mRefreshableView = createRefreshableView(context, attrs);
        // It is built from the layout's attributes; the id and visibility stay the wrapper's.
        mRefreshableView.setId(View.NO_ID);
        mRefreshableView.setVisibility(View.VISIBLE);
        super.addView(mHeaderLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        super.addView(mFooterLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    /** Children from the layout go into the refreshable view, as with the library. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        ((ViewGroup) mRefreshableView).addView(child, index, params);
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    /**
     * In the library, each setter clears the listener of the other kind; here both can be set at
     * once, and startRefreshing then calls only the OnRefreshListener.
     */
    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
    }

    /** This stand-in pulls only by touch, never by over-scroll, so the flag changes nothing. */
    public void setPullToRefreshOverScrollEnabled(boolean enabled) {
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return getLoadingLayoutProxy(true, true);
    }

    public ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence label) {
                if (includeStart) mHeaderLayout.setLabel(LoadingLayout.PULL, label);
                if (includeEnd) mFooterLayout.setLabel(LoadingLayout.PULL, label);
            }

            @Override
            public void setRefreshingLabel(CharSequence label) {
                if (includeStart) mHeaderLayout.setLabel(LoadingLayout.REFRESHING, label);
                if (includeEnd) mFooterLayout.setLabel(LoadingLayout.REFRESHING, label);
            }

            @Override
            public void setReleaseLabel(CharSequence label) {
                if (includeStart) mHeaderLayout.setLabel(LoadingLayout.RELEASE, label);
                if (includeEnd) mFooterLayout.setLabel(LoadingLayout.RELEASE, label);
            }
        };
    }

    public final void onRefreshComplete() {
        // The library scrolls the header back with an animation when a refresh completes; this
        // stub removes the label at once, and only fakePullDownRefreshingOver collapses it over a
        // duration.
        finishRefreshing(0);
    }

    void finishRefreshing(int durationMs) {
        if (mRefreshing) {
            mRefreshing = false;
            mHeaderLayout.collapse(durationMs);
            mFooterLayout.collapse(durationMs);
        }
    }

    private void startRefreshing(LoadingLayout layout) {
        mRefreshing = true;
        layout.show(LoadingLayout.REFRESHING, mThreshold);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (layout == mHeaderLayout) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    /** Starts a pull once the finger has moved mostly vertically towards an edge the view is at. */
    private void checkStartPull(MotionEvent ev) {
        float dy = ev.getY() - mInitialY;
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(ev.getX() - mInitialX)) return;
        if (dy > 0 && mMode.allowsStart() && isReadyForPullStart()) {
            mPulling = mHeaderLayout;
        } else if (dy < 0 && mMode.allowsEnd() && isReadyForPullEnd()) {
            mPulling = mFooterLayout;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a refresh runs, this stub takes no touches, so the wrapped view keeps scrolling;
        // the library by default intercepts move events during a refresh instead.
        if (mMode == Mode.DISABLED || mRefreshing) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mInitialX = ev.getX();
            mInitialY = ev.getY();
            mPulling = null;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mPulling == null) {
            checkStartPull(ev);
        }
        return mPulling != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mMode == Mode.DISABLED || mRefreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = ev.getX();
                mInitialY = ev.getY();
                mPulling = null;
                return isReadyForPullStart() || isReadyForPullEnd();
            case MotionEvent.ACTION_MOVE:
                if (mPulling == null) checkStartPull(ev);
                if (mPulling == null) return false;
                float dy = ev.getY() - mInitialY;
                int distance = (int) (Math.max(0f, mPulling == mHeaderLayout ? dy : -dy) / FRICTION);
                // The library brings its header into view by scrolling the whole wrapper, and the
                // header shows an image and a progress indicator; here only a text label is
                // resized to the pull distance.
                mPulling.show(distance >= mThreshold ? LoadingLayout.RELEASE : LoadingLayout.PULL, distance);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling == null) return false;
                LoadingLayout pulled = mPulling;
                mPulling = null;
                if (pulled.mShown == LoadingLayout.RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    startRefreshing(pulled);
                } else {
                    pulled.collapse(0);
                }
                return true;
            default:
                return mPulling != null;
        }
    }

    /** The header or footer: one centred label whose text follows the pull state. */
    private static class LoadingLayout extends TextView {
        static final int PULL = 0, RELEASE = 1, REFRESHING = 2;

        private final CharSequence[] mLabels = {"下拉刷新", "松开刷新", "正在刷新..."};
        int mShown = -1;
        private ValueAnimator mCollapse;

        LoadingLayout(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setVisibility(GONE);
        }

        void setLabel(int state, CharSequence label) {
            mLabels[state] = label;
            if (mShown == state) setText(label);
        }

        void show(int state, int height) {
            if (mCollapse != null) mCollapse.cancel();
            mShown = state;
            setText(mLabels[state]);
            setLabelHeight(height);
            setVisibility(VISIBLE);
        }

        void collapse(int durationMs) {
            mShown = -1;
            if (mCollapse != null) mCollapse.cancel();
            if (durationMs <= 0 || getVisibility() != VISIBLE) {
                setLabelHeight(0);
                setVisibility(GONE);
                return;
            }
            mCollapse = ValueAnimator.ofInt(getLayoutParams().height, 0).setDuration(durationMs);
            mCollapse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int height = (Integer) animation.getAnimatedValue();
                    setLabelHeight(height);
                    if (height == 0) setVisibility(GONE);
                }
            });
            mCollapse.start();
        }

        void setLabelHeight(int height) {
            getLayoutParams().height = height;
            requestLayout();
        }
    }
}
