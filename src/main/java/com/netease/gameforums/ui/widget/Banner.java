/*
 * Auto-rotating image pager: setBannerData copies and sorts the items, optionally rewrites their
 * image URLs, rebuilds the dots and installs a new adapter that creates one click-forwarding
 * ImageView per item. A self-reposting Runnable advances the pager while the view is attached and
 * holds more than one item; attach, detach and each data change restart or cancel it. Page
 * changes, by timer or by swipe, go through showPage, which updates the title and dot colours.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.BannerItem;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 轮播广告：按优先级排列的图片，每 4 秒翻一页，下方显示标题和页码圆点。
 * 点击任一页回调 setOnClickListener 设置的监听（参数是 Banner 本身），用 getCurrentItem() 取当前项。
 */
public class Banner extends FrameLayout {
    /**
     * Delay in milliseconds between automatic page turns.
     */
    private static final long SWITCH_INTERVAL = 4000;

    private ViewPager mViewPager;
    private TextView mTitleTv;
    private LinearLayout mDotLayout;
    /**
     * Starts empty, so getCurrentItem returns null and showPage shows no title before any data is
     * set.
     */
    private List<BannerItem> mItems = new ArrayList<BannerItem>();
    private ImageLoader mImageLoader;
    private OnClickListener mOnClickListener;

    private final Runnable mSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            // Wraps to the first page after the last: with 3 items, page 2 turns to (2 + 1) % 3 =
            // 0; startSwitching then queues the next turn, which keeps the timer going.
            mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mItems.size(), true);
            startSwitching();
        }
    };

    public Banner(Context context) {
        super(context);
        init(context);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Images load through the application's Volley request queue and ImageLruCache.
        mImageLoader = new ImageLoader(((GameServiceApplication) context.getApplicationContext()).getVolleyRequestQueue(),
                ImageLruCache.getInstance(context));
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // 6 dp in pixels, used for the caption bar padding.
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(pad * 2, pad, pad * 2, pad);
        bottom.setBackgroundColor(0x66000000);
        mTitleTv = new TextView(context);
        mTitleTv.setTextColor(Color.WHITE);
        mTitleTv.setSingleLine(true);
        bottom.addView(mTitleTv, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mDotLayout = new LinearLayout(context);
        bottom.addView(mDotLayout);
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Keeps title and dots in step with swipes as well as timed turns.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
    }

    /** Same as setBannerData(items, true). */
    public void setBannerData(List<BannerItem> items) {
        setBannerData(items, true);
    }

    /**
     * Shows the items sorted by priority; an empty list clears the banner. With scaleImage the
     * image URLs are rewritten to the banner-sized thumbnail (ImageUtils.convertToScaledImgUrl),
     * so getCurrentItem().imgUrl is that URL.
     */
    public void setBannerData(List<BannerItem> items, boolean scaleImage) {
        // The list is copied, but the BannerItem objects are shared with the caller, so the imgUrl
        // rewrite below also changes the caller's items.
        mItems = new ArrayList<BannerItem>(items);
        Collections.sort(mItems, new BannerItem.PriorityComparator());
        if (scaleImage) {
            int width = getResources().getDimensionPixelSize(R.dimen.banner_image_width);
            int height = getResources().getDimensionPixelSize(R.dimen.banner_image_height);
            for (BannerItem item : mItems) {
                item.imgUrl = ImageUtils.convertToScaledImgUrl(item.imgUrl, width, height);
            }
        }
        mDotLayout.removeAllViews();
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        // A single item gets no dots; with two or more there is one 6 dp dot per item, each spaced
        // by a left margin of its own size.
        for (int i = 0; i < mItems.size() && mItems.size() > 1; i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.leftMargin = size;
            mDotLayout.addView(dot, lp);
        }
        mViewPager.setAdapter(new BannerAdapter());
        // Draws the first title and dot directly rather than waiting for a page change callback.
        showPage(0);
        startSwitching();
    }

    /** Turns pages only while attached and with more than one item. */
    private void startSwitching() {
        // Removing any pending turn first keeps at most one queued, however often this is called.
        removeCallbacks(mSwitchRunnable);
        // A null window token means the view is not attached; onAttachedToWindow starts the timer
        // later.
        if (getWindowToken() != null && mItems.size() > 1) {
            postDelayed(mSwitchRunnable, SWITCH_INTERVAL);
        }
    }

    public BannerItem getCurrentItem() {
        int index = mViewPager.getCurrentItem();
        // Null while there are no items.
        return index < mItems.size() ? mItems.get(index) : null;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is kept rather than set on the frame itself; only taps on a page image
        // reach it, with this Banner as the argument.
        mOnClickListener = l;
    }

    private void showPage(int position) {
        // An out-of-range position, as with an empty list, gives an empty title.
        BannerItem item = position < mItems.size() ? mItems.get(position) : null;
        mTitleTv.setText(item == null || item.title == null ? "" : item.title);
        for (int i = 0; i < mDotLayout.getChildCount(); i++) {
            // A new oval drawable per dot: white for the selected page, grey for the rest.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.WHITE : Color.GRAY);
            mDotLayout.getChildAt(i).setBackgroundDrawable(dot);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the pending turn so the runnable does not run for a detached view.
        removeCallbacks(mSwitchRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startSwitching();
    }

    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BannerItem item = mItems.get(position);
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The item's own image resource, when set, is the placeholder; otherwise the default
            // background.
            int defaultImage = item.imgId != 0 ? item.imgId : R.drawable.default_img_background;
            imageView.setImageResource(defaultImage);
            if (item.imgUrl != null && item.imgUrl.length() > 0) {
                // The placeholder stays while loading and is shown again if the load fails; a null
                // or empty URL skips loading.
                mImageLoader.get(item.imgUrl, ImageLoader.getImageListener(imageView, defaultImage, defaultImage));
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(Banner.this);
                    }
                }
            });
            container.addView(imageView);
            // The returned ImageView is the page key that isViewFromObject compares by identity
            // and destroyItem removes.
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
