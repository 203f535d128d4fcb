/*
 * Full-screen image pager that reads a URL list and a start index from the intent and shows one
 * URL per page through a Volley ImageLoader backed by the app's request queue and the shared LRU
 * cache. A label shows "current/total" and is updated from the page-change listener. Pages are
 * plain ImageViews created on demand by the inner adapter, and tapping any page finishes the
 * activity.
 */
package com.netease.gameforums.third.imageviewer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.util.ImageLruCache;

import java.util.ArrayList;

/**
 * Full-screen image browser. Extras: "image_urls" (ArrayList of image URLs) and "image_index"
 * (the page shown first). Swiping changes the image, a tap closes the screen.
 */
public class ImagePagerActivity extends Activity {
    public static final String EXTRA_IMAGE_URLS = "image_urls";
    public static final String EXTRA_IMAGE_INDEX = "image_index";

    private ArrayList<String> mUrls;
    private TextView mIndexTv;
    private ImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window rejects the feature request.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_pager_layout);
        mImageLoader = new ImageLoader(((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue(),
                ImageLruCache.getInstance(this));
        mUrls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
        // A missing extra becomes an empty list, so the adapter reports zero pages and the label
        // stays blank.
        if (mUrls == null) {
            mUrls = new ArrayList<String>();
        }
        int index = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
        mIndexTv = (TextView) findViewById(R.id.tv_image_pager_index);
        ViewPager pager = (ViewPager) findViewById(R.id.vp_image_pager);
        pager.setAdapter(new ImageAdapter());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // Only a valid non-zero index moves the pager; 0 is already the default, and an
        // out-of-range value falls back to the first page.
        if (index > 0 && index < mUrls.size()) {
            pager.setCurrentItem(index);
        }
        // onPageSelected is not relied on for the first label, so it is set here from whichever
        // page is current.
        showIndex(pager.getCurrentItem());
    }

    private void showIndex(int position) {
        // Positions are 0-based, so page index 2 of 5 images shows "3/5".
        mIndexTv.setText(mUrls.isEmpty() ? "" : (position + 1) + "/" + mUrls.size());
    }

    private class ImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImagePagerActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // The listener shows the default background while loading and the failure drawable if
            // the request fails.
            mImageLoader.get(mUrls.get(position), ImageLoader.getImageListener(imageView,
                    R.drawable.default_img_background, R.drawable.loading_fail));
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The view itself is the page key, which is why isViewFromObject compares by identity.
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
