/*
 * Stand-in for the PagerSlidingTabStrip library, written from this app's calls. A
 * HorizontalScrollView holding a row of text tabs, one per page of the ViewPager given to
 * setViewPager, titled by the adapter's getPageTitle. A tab click selects its page; page scrolls
 * move the indicator under the tabs and keep the current tab in view; a change of the adapter's
 * data rebuilds the tabs.
 */
package com.astuetz;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout mTabsContainer;
    private final Paint mPaint = new Paint();
    private final float mDensity;
    private ViewPager mPager;
    private PagerAdapter mAdapter;
    private int mCurrentPosition;
    private float mCurrentOffset;

    private final DataSetObserver mAdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildTabs();
        }
    };

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mCurrentPosition = position;
            mCurrentOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
        }
    };

    /**
     * Unlike the library, which reads its indicator, underline, divider and tab settings from the
     * layout attributes, this stub passes attrs only to HorizontalScrollView and uses fixed values
     * instead.
     */
    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mAdapterObserver);
        if (mPager != null) mPager.removeOnPageChangeListener(mPageListener);
        mPager = pager;
        mAdapter = pager.getAdapter();
        mAdapter.registerDataSetObserver(mAdapterObserver);
        pager.addOnPageChangeListener(mPageListener);
        buildTabs();
    }

    private void buildTabs() {
        mTabsContainer.removeAllViews();
        int padding = (int) (12 * mDensity);
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(mAdapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        mCurrentPosition = mPager.getCurrentItem();
        mCurrentOffset = 0f;
        invalidate();
    }

    private void scrollToTab(int position, float offset) {
        View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            // The library leaves out the 52dp offset for the first tab when there is no page
            // offset; here it is always subtracted, and HorizontalScrollView clamps the negative
            // result to 0.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - (int) (52 * mDensity), 0);
        }
    }

    /** Draws a thin underline across the strip and an indicator under the current tab. */
    @Override
    protected void onDraw(Canvas canvas) {
        // Unlike the library, this stub draws no divider lines between the tabs.
        super.onDraw(canvas);
        View tab = mTabsContainer.getChildAt(mCurrentPosition);
        if (tab == null) return;
        int height = getHeight();
        mPaint.setColor(0x1A000000);
        canvas.drawRect(0, height - 2 * mDensity, mTabsContainer.getWidth(), height, mPaint);
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
        if (next != null && mCurrentOffset > 0f) {
            left += (next.getLeft() - left) * mCurrentOffset;
            right += (next.getRight() - right) * mCurrentOffset;
        }
        mPaint.setColor(0xFF666666);
        canvas.drawRect(left, height - 3 * mDensity, right, height, mPaint);
    }
}
