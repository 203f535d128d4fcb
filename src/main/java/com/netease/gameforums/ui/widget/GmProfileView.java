/*
 * Fills a profile card from a `GmProfile`: avatar, nickname, sex icon, birthday line, up to three
 * titles, a five-star rating and an optional online-state label. `initView` runs from both
 * constructors and must finish before any setter, since every other method uses the views it looks
 * up. `setData` overwrites every field it touches on each call, so one view can be rebound to
 * different profiles. `setStatus` and `hideRows` are optional extra steps the owner applies after
 * `setData`.
 */
package com.netease.gameforums.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.GmProfile;
import com.netease.gameforums.util.Commons;

/**
 * The context passed to either constructor must be an `Activity` whose application is a
 * `GameServiceApplication`, because `initView` casts it to reach the shared Volley queue and image
 * cache.
 */
public class GmProfileView extends RelativeLayout {

    private RoundedImageView mAvatarIv;
    private ImageView mDiamondIv;
    private TextView mNicknameTv;
    private ImageView mSexIv;
    private LinearLayout mRow1Layout;
    private TextView mBirthdateTv;
    private TextView[] mTitleTvs;
    private ImageView[] mStarIvs;
    private TextView mStateTv;
    private LinearLayout mRow4Layout;
    private LinearLayout mRow2Layout;
    private ImageLoader mImageLoader;
    /**
     * Stays null until `setOnAvatarClickListener` is called; the avatar click handler checks for
     * null, so clicks do nothing until then.
     */
    private AvatarClickListener mAvatarClickListener;
    /**
     * Holds the nickname of the last profile bound, returned by `getNickName`.
     */
    private String mNickName;

    public GmProfileView(Context context) {
        super(context);
        initView(context);
    }

    public GmProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    
    public void setOnAvatarClickListener(AvatarClickListener avatarClickListener) {
        mAvatarClickListener = avatarClickListener;
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.gm_profile_layout, this);

        mAvatarIv = (RoundedImageView) findViewById(R.id.iv_gmprofile_avatar);
        mAvatarIv.setBackgroundResource(R.drawable.gm_avatar_background3);
        mDiamondIv = (ImageView) findViewById(R.id.iv_gmprofile_diamond);

        mRow1Layout = (LinearLayout) findViewById(R.id.llayout_gmprofile_row1);
        mNicknameTv = (TextView) findViewById(R.id.tv_gmprofile_nickname);
        mSexIv = (ImageView) findViewById(R.id.iv_gmprofile_sex);
        mStateTv = (TextView) findViewById(R.id.tv_gmprofile_state);
        // The state label starts hidden and only `setStatus` makes it visible.
        mStateTv.setVisibility(GONE);

        mRow2Layout = (LinearLayout) findViewById(R.id.llayout_gmprofile_row2);

        mRow4Layout = (LinearLayout) findViewById(R.id.llayout_gmprofile_row4);

        mTitleTvs = new TextView[3];
        mTitleTvs[0] = (TextView) findViewById(R.id.tv_gmprofile_title1);
        mTitleTvs[1] = (TextView) findViewById(R.id.tv_gmprofile_title2);
        mTitleTvs[2] = (TextView) findViewById(R.id.tv_gmprofile_title3);
        mBirthdateTv = (TextView) findViewById(R.id.tv_gmprofile_date);

        mStarIvs = new ImageView[5];
        mStarIvs[0] = (ImageView) findViewById(R.id.iv_gmprofile_star0);
        mStarIvs[1] = (ImageView) findViewById(R.id.iv_gmprofile_star1);
        mStarIvs[2] = (ImageView) findViewById(R.id.iv_gmprofile_star2);
        mStarIvs[3] = (ImageView) findViewById(R.id.iv_gmprofile_star3);
        mStarIvs[4] = (ImageView) findViewById(R.id.iv_gmprofile_star4);

        // Built once per view from the application's shared request queue and image cache, so
        // avatars loaded here share the app-wide cache.
        mImageLoader = new ImageLoader(((GameServiceApplication) ((Activity) context).getApplication())
                .getVolleyRequestQueue(), ((GameServiceApplication) ((Activity) context).getApplication())
                .getImageCache());
    }

    public void setData(final GmProfile profile) {
        // 头像
        mNickName = profile.nickname;
        // A URL that fails `verifyURL` is never requested; the default avatar is set directly, and
        // the same drawable also serves as the loading and error image for valid URLs.
        if (Commons.verifyURL(profile.avatarUrl)) {
            ImageLoader.ImageListener listener = ImageLoader
                    .getImageListener(mAvatarIv, R.drawable.avatar_default, R.drawable.avatar_default);
            mImageLoader.get(profile.avatarUrl, listener);
        } else {
            mAvatarIv.setImageResource(R.drawable.avatar_default);
        }
        mAvatarIv.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if ( mAvatarClickListener != null) {
                    // Passes the raw `avatarUrl`, even one that failed verification, so the
                    // listener must cope with any value.
                    mAvatarClickListener.OnClick(profile.avatarUrl);
                }
            }
        });
        
        // 用户类型
        mDiamondIv.setVisibility(VISIBLE);
        
        // 昵称
        mNicknameTv.setText(profile.nickname);
        
        // 性别
        if (profile.sex.equals("男")) {
            mSexIv.setBackgroundResource(R.drawable.boy);
        } else {
            mSexIv.setBackgroundResource(R.drawable.girl);
        }
        
        // 生日
        try {
            String[] dataStrings = profile.birthdate.split("-");
            if (dataStrings.length == 3) {
                // For a value like "1990-05-12", the split gives three parts and the text uses
                // "05" as the month and "12" as the day, followed by `xingzuo`; the year is
                // dropped.
                mBirthdateTv.setText("生日：" + dataStrings[1] + "月" + dataStrings[2] + "日  " + profile.xingzuo);
            }else {
                mBirthdateTv.setText(profile.xingzuo);
            }
        } catch (Exception e) {
            // Any exception while splitting or formatting falls back to showing `xingzuo` alone.
            mBirthdateTv.setText(profile.xingzuo);
            e.printStackTrace();
        }
        
        // All title slots are hidden first, so titles left over from a previously bound profile do
        // not stay visible.
        for (int i = 0; i < mTitleTvs.length; i++) {
            mTitleTvs[i].setVisibility(INVISIBLE);
        }
        
        // 称号
        if (profile.title != null && !profile.title.isEmpty()) {
            // Titles are separated by `|` (escaped because `split` takes a regex); "a|b|c|d" fills
            // the three slots with a, b and c and drops d.
            String[] titles = profile.title.split("\\|");
            for (int i = 0; i < titles.length && i < mTitleTvs.length; i++) {
                mTitleTvs[i].setText(titles[i]);
                mTitleTvs[i].setVisibility(VISIBLE);
            }
        } else {
            mTitleTvs[0].setText("贴心");
            mTitleTvs[0].setVisibility(VISIBLE);
        }
        
        //星级
        for (int i = 0; i < 4; i++) {
            mStarIvs[i].setBackgroundResource(R.drawable.star_satisfy_gold);
        }
        double satisfy = profile.satisfication;
        // A fifth star at 4.5 gets the half-gold drawable, 5.0 or above gets gold, and 4.0 or
        // below gets grey.
        if (satisfy > 4) {
            if (satisfy < 5) {
                mStarIvs[4].setBackgroundResource(R.drawable.star_satisfy_both);
            } else {
                mStarIvs[4].setBackgroundResource(R.drawable.star_satisfy_gold);
            }
        } else {
            mStarIvs[4].setBackgroundResource(R.drawable.star_satisfy_grey);
        }

    }
    /**
     * The state label is updated only when `showStatus` is true; otherwise its current visibility
     * and text are left as they were.
     */
    public void setData(final GmProfile profile, boolean showStatus) {
        setData(profile);
        if (showStatus){
            setStatus(profile.state);
        }
    }
    
    public void setStatus(String status) {
        mStateTv.setVisibility(VISIBLE);
        mStateTv.setText(GmProfile.convertStatus(status));
        // Only the exact string "ONLINE" clears the filter, and a null status would throw here;
        // any other value greys the avatar.
        if (status.equals("ONLINE")) {
            mAvatarIv.setColorFilter(null);
        } else {
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 turns the avatar into grayscale to mark a non-online state.
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            mAvatarIv.setColorFilter(filter);
        }
    }
    
    /**
     * Hides the nickname row and the birthday, then gives rows 2 and 4 a fixed top margin from a
     * dimension resource, so the remaining rows keep their spacing.
     */
    public void hideRows() {
        mRow1Layout.setVisibility(GONE);
        mBirthdateTv.setVisibility(GONE);
        
        LinearLayout.LayoutParams row2LayoutParams =  (LinearLayout.LayoutParams) mRow2Layout.getLayoutParams();
        row2LayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.gm_profile_row_margintop);
        
        LinearLayout.LayoutParams row4Layoutparams2 = (LinearLayout.LayoutParams) mRow4Layout.getLayoutParams();
        row4Layoutparams2.topMargin = getResources().getDimensionPixelSize(R.dimen.gm_profile_row_margintop);
    }
    
    public String getNickName() {
        return mNickName;
    }
    
    public interface AvatarClickListener {
        void OnClick(String avatarUrl);
    }
}
