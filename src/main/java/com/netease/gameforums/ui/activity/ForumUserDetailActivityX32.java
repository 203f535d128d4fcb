/*
 * Loads and shows a forum member's profile screen, either the signed-in user's own (type 1) or
 * another member's (type 2), from JSON fetched over HTTP with the stored cookies. onCreate reads
 * the type extra and starts GetSelfProfileTask, and for another member also GetPostsTask. Each
 * task parses on a background thread into shared fields (mProfile, the medal, credit and post
 * lists) and fills the views in onPostExecute. The two results can arrive in either order, so the
 * flags mGetProfileFinished and mGetPostFinished decide which task shows the empty-posts hint. For
 * the own profile, a successful load then queries the daily sign-in state and stores it in a local
 * SQLite table keyed by host and uid. A sign-in tap then requests the sign-in and adds the awarded
 * credits to the shown values.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.config.CookiesConfig;
import com.netease.gameforums.model.ForumExtCredits;
import com.netease.gameforums.model.ForumMedal;
import com.netease.gameforums.model.ForumMyPostX32;
import com.netease.gameforums.model.ForumPost;
import com.netease.gameforums.model.ForumProfile;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.DialogUpgrade;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.DensityUtils;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumRegisterUtils;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.StringUtils;
import com.netease.gameforums.util.ThreadDetailImageGetter;
import com.netease.gameforums.util.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * 用户详情
 */
public class ForumUserDetailActivityX32 extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ForumUserDetailActivityX32";

    /**
     * Intent extra keys. INTENT_TYPE carries TYPE_SELF, TYPE_FRIEND or TYPE_NONE, and
     * onMedalsClick passes the same key and value on to the medals screen, with INTENT_MEDAL
     * holding the medal list.
     */
    public static final String INTENT_TYPE = "type";
    public static final String INTENT_MEDAL = "medal";
    /**
     * TYPE_NONE is the default when the extra is missing. onCreate then sets up no title, no
     * type-specific listeners and no request for it, so the screen stays as laid out.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_SELF = 1;
    public static final int TYPE_FRIEND = 2;

    /**
     * Request code for the user-info screen started in goToUserInfo. onActivityResult matches on
     * it to pick up an edited introduction.
     */
    private static final int RESULT_USER_INfO = 3;

    /**
     * Form token read from the profile response under "formhash". The sign-in URL, the sign-in
     * query URL and the user-info screen all take it, so they depend on a profile load having run
     * first.
     */
    private String mFormhash;
    private int mFriendUid;
    private String mFriendUsername;
    /**
     * Filled by getPosts on a background thread and read on the main thread in GetPostsTask,
     * GetSelfProfileTask and onClick. It is only replaced when the response holds a non-empty
     * array.
     */
    private List<ForumMyPostX32> mPostList;
    private LoadingWidget mLoadingWidget;
    /**
     * mForumExtCredits and mExtCredits are parallel lists: after getSelfProfile,
     * mExtCredits.get(i) is the title of mForumExtCredits.get(i). setCredits relies on this when
     * it pairs values with labels.
     */
    private List<ForumExtCredits> mForumExtCredits;
    private ArrayList<String> mExtCredits;
    private AppDataHelper mAppDataHelper;
    private TextView mBioTv;
    private ImageView mArrowIv;
    private ProgressBar mUpgradeProgressBar;
    /**
     * Three post title views and four credit value/title pairs. The loops in setCredits and
     * GetPostsTask are bounded by these sizes.
     */
    private TextView[] mPostTvs;
    private TextView mPostHintTv;
    private TextView[] mCreditTvs;
    private TextView[] mCreditTitleTvs;
    /**
     * Three medal images and titles, four medal slots and three divider lines. setMedals fills at
     * most three medals and hides the unused slots and lines.
     */
    private GifImageView[] mMedalIvs = new GifImageView[3];
    private LinearLayout[] mMedalLayouts = new LinearLayout[4];
    private View[] mMedalLines = new View[3];
    private TextView[] mMedalTvs;
    private int mType;
    private ForumProfile mProfile;
    private Button mSendBtn;
    /**
     * Status code from the most recent sign-in or sign-in query response, shared by both. 1 means
     * success and the negative codes map to toasts in SigninTask. -10 is set locally when the
     * query response could not be parsed as JSON.
     */
    private int mStatus;
    private Dialog mDialog, mLoadingDialog;
    /**
     * Last sign-in time in seconds since the epoch (canSignin multiplies it by 1000). 0 means no
     * sign-in is known, which lets canSignin allow one.
     */
    private long mLastSigninTime;
    private int mContinuous;
    /**
     * Starts empty in onCreate. signin appends the streak and each awarded credit to it, and
     * SigninTask shows the result in a long toast.
     */
    private String mSigninHint;
    private String mGameName;
    private ForumRegisterUtils.OnCheckListener mOnCheckListener;
    /**
     * Each flag is cleared when its fetch starts and set at the top of its onPostExecute.
     * Whichever task finishes second sees the other flag already true and settles the empty-posts
     * display.
     */
    private boolean mGetPostFinished, mGetProfileFinished;
    private ImageLoader mImageLoader;
    private List<ForumMedal> mForumMedalList;
    private ScrollView mScrollView;
    private LinearLayout mPostLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_user_detail);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));

        // 标题
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);

        // 信息View
        mCreditTvs = new TextView[4];
        mCreditTvs[0] = (TextView) findViewById(R.id.tv_forum_user_detail_credit1);
        mCreditTvs[1] = (TextView) findViewById(R.id.tv_forum_user_detail_credit2);
        mCreditTvs[2] = (TextView) findViewById(R.id.tv_forum_user_detail_credit3);
        mCreditTvs[3] = (TextView) findViewById(R.id.tv_forum_user_detail_credit4);
        mCreditTitleTvs = new TextView[4];
        mCreditTitleTvs[0] = (TextView) findViewById(R.id.tv_forum_user_detail_credit_title1);
        mCreditTitleTvs[1] = (TextView) findViewById(R.id.tv_forum_user_detail_credit_title2);
        mCreditTitleTvs[2] = (TextView) findViewById(R.id.tv_forum_user_detail_credit_title3);
        mCreditTitleTvs[3] = (TextView) findViewById(R.id.tv_forum_user_detail_credit_title4);

        mPostTvs = new TextView[3];
        mPostTvs[0] = (TextView) findViewById(R.id.tv_forum_user_detail_post1);
        mPostTvs[1] = (TextView) findViewById(R.id.tv_forum_user_detail_post2);
        mPostTvs[2] = (TextView) findViewById(R.id.tv_forum_user_detail_post3);

        mMedalIvs[0] = (GifImageView) findViewById(R.id.giv_forum_user_detail_medal1);
        mMedalIvs[1] = (GifImageView) findViewById(R.id.giv_forum_user_detail_medal2);
        mMedalIvs[2] = (GifImageView) findViewById(R.id.giv_forum_user_detail_medal3);

        mMedalTvs = new TextView[3];
        mMedalTvs[0] = (TextView) findViewById(R.id.tv_forum_user_detail_medal_title1);
        mMedalTvs[1] = (TextView) findViewById(R.id.tv_forum_user_detail_medal_title2);
        mMedalTvs[2] = (TextView) findViewById(R.id.tv_forum_user_detail_medal_title3);

        mMedalLayouts[0] = (LinearLayout) findViewById(R.id.llayout_medal_1);
        mMedalLayouts[1] = (LinearLayout) findViewById(R.id.llayout_medal_2);
        mMedalLayouts[2] = (LinearLayout) findViewById(R.id.llayout_medal_3);
        mMedalLayouts[3] = (LinearLayout) findViewById(R.id.llayout_medal_4);
        mMedalLines[0] = findViewById(R.id.v_medal_line1);
        mMedalLines[1] = findViewById(R.id.v_medal_line2);
        mMedalLines[2] = findViewById(R.id.v_medal_line3);
        mForumMedalList = new ArrayList<>();

        mLoadingWidget = (LoadingWidget) findViewById(R.id.lw_forum_user_detail_loading);
        mScrollView = (ScrollView) findViewById(R.id.sl_forum_user_detail_content);
        mPostLayout = (LinearLayout) findViewById(R.id.llayout_forum_user_detail_post);
        mPostHintTv = (TextView) findViewById(R.id.tv_forum_user_detail_hint);
        mArrowIv = (ImageView) findViewById(R.id.iv_forum_user_go_to_posts);
        mArrowIv.setOnClickListener(this);

        mUpgradeProgressBar = (ProgressBar) findViewById(R.id.upgrade_pb);

        mAppDataHelper = AppDataHelper.getInstance(this);
        mPostList = new ArrayList<ForumMyPostX32>();
        mProfile = new ForumProfile();
        mForumExtCredits = new ArrayList<ForumExtCredits>();
        mExtCredits = new ArrayList<String>();

        // Avatar and medal images are loaded through Volley's ImageLoader on the application's
        // shared request queue, backed by ImageLruCache.
        RequestQueue queue = ((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue();
        mImageLoader = new ImageLoader(queue, ImageLruCache.getInstance(this));

        // 检测intent数据
        mType = getIntent().getIntExtra(INTENT_TYPE, TYPE_NONE);

        mSigninHint = "";
        // Game name read from preferences. It is handed to the register popup for visitors and
        // used as the key part when the credit titles are saved.
        mGameName = AppDataHelper.getInstance(this).getString("game_current_game_name", null);

        // The type decides the whole flow. The own profile makes the user, my-posts and my-collect
        // rows clickable and fetches only the profile, not the posts.
        if (mType == TYPE_SELF) {
            ((TextView) findViewById(R.id.titlebar_title)).setText(getResources().getString(R.string.forum_user_center));
            ((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_user)).setOnClickListener(this);
            ((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_posts)).setOnClickListener(this);
            ((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_collect)).setOnClickListener(this);
            ((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_posts)).setVisibility(View.VISIBLE);
            ((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_collect)).setVisibility(View.VISIBLE);
            getProfile();
        } else if (mType == TYPE_FRIEND) {
            ((TextView) findViewById(R.id.titlebar_title)).setText(getString(R.string.forum_user_detail));
            ((TextView) findViewById(R.id.tv_total_credit)).setText(getString(R.string.forum_ta_total_credits));
            ((TextView) findViewById(R.id.tv_my_medals)).setText(getString(R.string.forum_ta_medals));

            mSendBtn = (Button) findViewById(R.id.titlebar_right_1);
            mSendBtn.setOnClickListener(this);
            mSendBtn.setVisibility(View.VISIBLE);
            mSendBtn.setText(getString(R.string.forum_send_message));

            // The member's uid and name come from the "uid" and "username" extras; the uid falls
            // back to 0 when missing. The avatar URL is built from the uid right away, so the chat
            // and posts screens get it even before the profile has loaded.
            mFriendUid = getIntent().getIntExtra("uid", 0);
            mFriendUsername = getIntent().getStringExtra("username");

            mProfile.avatar_uc = ForumUrlHelperX32.makeAvatarUrl(this, mFriendUid, true);
            ((RelativeLayout) findViewById(R.id.rlayout_forum_user_detail_posts)).setVisibility(View.VISIBLE);
            ((RelativeLayout) findViewById(R.id.rlayout_forum_user_detail_posts)).setOnClickListener(this);
            // Both tasks are started back to back. Their results are handled in either order
            // through the two finish flags.
            getProfile();
            new GetPostsTask().execute();
        }
    }

    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, when mProfile may
        // not be filled yet. noavatar_middle is passed as the fallback image for that case.
        if (TYPE_SELF == mType) {
            Commons.setForumUserProfile(this, mProfile.avatar_uc, mProfile.username, (ImageView) findViewById(R.id.iv_user_detail_avatar), (TextView) findViewById(R.id.tv_forum_user_detail_author), R.drawable.noavatar_middle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with RESULT_OK and data carries the edited introduction under
        // "self_introduction". It is shown as plain text rather than parsed as HTML as in
        // setProfile, and an empty value shows the gray hint. Any exception here, including mBioTv
        // still being null before setProfile has run, is only printed.
        switch (requestCode) {
            case RESULT_USER_INfO:
                if (RESULT_OK == resultCode && data != null) {
                    try {
                        mProfile.bio = data.getStringExtra("self_introduction");
                        if (mProfile.bio != null && !mProfile.bio.isEmpty()) {
                            mBioTv.setText(mProfile.bio);
                            mBioTv.setTextColor(getResources().getColor(R.color.forum_text_color));
                        } else {
                            mBioTv.setText(getResources().getString(R.string.forum_mine_no_introduce_hint));
                            mBioTv.setTextColor(getResources().getColor(R.color.forum_gray_text_color));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Switches to the loading state and starts the profile request. It is also the retry path,
     * used by the failure touch listener and by the register callback after a visitor registers.
     */
    private void getProfile() {
        mScrollView.setVisibility(View.GONE);
        mLoadingWidget.setVisibility(View.VISIBLE);
        mLoadingWidget.showLoadingImage();
        mLoadingWidget.setText(getString(R.string.loading));
        mLoadingWidget.hideStateImage();
        new GetSelfProfileTask().execute();
    }

    /**
     * Fills the header, introduction, level, credits and medals from mProfile. It is only called
     * after getSelfProfile returned true. The avatar is fetched only when the URL passes
     * Commons.verifyURL; otherwise the layout's image stays.
     */
    private void setProfile() {
        if (mProfile != null) {
            if (Commons.verifyURL(mProfile.avatar_uc)) {
                ImageLoader.ImageListener listener = ImageLoader.getImageListener((ImageView) findViewById(R.id.iv_user_detail_avatar), R.drawable.noavatar_middle, R.drawable.noavatar_middle);
                mImageLoader.get(mProfile.avatar_uc, listener);
            }
            ((TextView) findViewById(R.id.tv_forum_user_detail_author)).setText(mProfile.username);
            ((TextView) findViewById(R.id.tv_forum_user_detail_uid)).setText(("UID: " + mProfile.uid));

            // The introduction is HTML, and images inside it go through ThreadDetailImageGetter.
            // The getter gets the screen width less 100dp as its width, e.g. 1080px minus 300px
            // gives 780px when 100dp is 300px.
            mBioTv = (TextView) findViewById(R.id.tv_forum_user_detail_introduce);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels - DensityUtils.dpToPx(this, 100.0F);
            ThreadDetailImageGetter imgGetter = new ThreadDetailImageGetter(this, mBioTv, width);
            if (mProfile.bio != null && mProfile.bio.length() > 0) {
                mBioTv.setText(Html.fromHtml(mProfile.bio, imgGetter, null));
                mBioTv.setTextColor(getResources().getColor(R.color.forum_text_color));
            } else {
                if (TYPE_SELF == mType) {
                    mBioTv.setText(getResources().getString(R.string.forum_mine_no_introduce_hint));
                } else {
                    mBioTv.setText(getResources().getString(R.string.forum_no_introduce_hint));
                }

                mBioTv.setTextColor(getResources().getColor(R.color.forum_gray_text_color));
            }

            setUpgrade();
            setCredits();
            setMedals();
        }
    }

    /**
     * The level row needs a non-empty upgradecredit and a group title to show the level text and
     * progress. With only a title it shows "用户组:" plus the title; with neither, the whole row is
     * hidden.
     */
    private void setUpgrade() {
        LogHelper.i(TAG, "upgrade:" + mProfile.upgradecredit + ";" + mProfile.credits);
        if (mProfile.upgradecredit != null && !mProfile.upgradecredit.isEmpty() && mProfile.grouptitle != null) {

            // The title is stripped of HTML and split at dots. For "Lv.3abc", when
            // StringUtils.getBeginNumString yields "3" for "3abc", the level view shows "Lv3" and
            // the group view "abc". If the first part only contains "Lv" or "lv", e.g. "VIP Lv",
            // both parts are shown as split; anything else puts "用户组" beside the whole title.
            // Extra dots give more parts, but only the first two are used.
            final String groupTitle = StringUtils.filterHtml(mProfile.grouptitle);
            String[] arr = groupTitle.split("\\.");
            LogHelper.i(TAG, "upgrade:" + groupTitle + arr.length);
            if (arr != null && arr.length > 1) {
                if ((arr[0].equals("Lv") || arr[0].equals("lv")) && !StringUtils.getBeginNumString(arr[1]).isEmpty()) {
                    ((TextView) findViewById(R.id.level_tv)).setText(arr[0] + StringUtils.getBeginNumString(arr[1]));
                    ((TextView) findViewById(R.id.tv_forum_user_detail_group)).setText(arr[1].substring(StringUtils.getBeginNumString(arr[1]).length()));
                } else if (arr[0].contains("Lv") || arr[0].contains("lv")) {
                    ((TextView) findViewById(R.id.level_tv)).setText(arr[0]);
                    ((TextView) findViewById(R.id.tv_forum_user_detail_group)).setText(arr[1]);
                } else {
                    ((TextView) findViewById(R.id.level_tv)).setText("用户组");
                    ((TextView) findViewById(R.id.tv_forum_user_detail_group)).setText(groupTitle);
                }
            } else {
                ((TextView) findViewById(R.id.level_tv)).setText("用户组");
                ((TextView) findViewById(R.id.tv_forum_user_detail_group)).setText(groupTitle);
            }

            // Progress is set only for the own profile. The maximum is current credits plus the
            // credits still needed, and the progress is current credits: 120 credits with 80 to go
            // give max 200 and progress 120, and a tap opens DialogUpgrade with 120, 200 and the
            // title. A non-numeric value throws before any tap listener is set.
            if (mType == TYPE_SELF) {
                try {
                    final int curGredits = Integer.parseInt(mProfile.credits);
                    final int remainCredits = Integer.parseInt(mProfile.upgradecredit);
                    final int sumGredits = curGredits + remainCredits;

                    mUpgradeProgressBar.setMax(sumGredits);
                    mUpgradeProgressBar.setProgress(curGredits);

                    findViewById(R.id.rl_forum_user_detail_group).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUpgrade dialog = new DialogUpgrade(ForumUserDetailActivityX32.this
                                    , R.style.NoTitleDialog, curGredits, sumGredits, groupTitle);
                            dialog.show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } else if (mProfile.grouptitle != null) {
            // Reached when upgradecredit is missing or empty but a title exists. The row gets a
            // minimum height, and the level label and progress bar are hidden.
            findViewById(R.id.rl_forum_user_detail_group).setMinimumHeight((int) getResources().getDimension(R.dimen.forum_user_group_minheight));
            ((TextView) findViewById(R.id.tv_forum_user_detail_group)).setText("用户组:" + StringUtils.filterHtml(mProfile.grouptitle));
            findViewById(R.id.level_tv).setVisibility(View.GONE);
            mUpgradeProgressBar.setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_forum_user_detail_group).setVisibility(View.GONE);
        }
    }

    /**
     * Shows at most four credits in the order of mForumExtCredits, each value taken from mProfile
     * by the credit's typeId. typeId 3 in position 0 puts extcredits3 in the first slot, with
     * mExtCredits.get(0) as its title; a typeId outside 1 to 8 sets the value text to null. Slots
     * beyond the list size keep their layout text. SigninTask calls this again after the sign-in
     * has updated mProfile.
     */
    private void setCredits() {
        if (mForumExtCredits != null) {
            int i;
            for (i = 0; i < mForumExtCredits.size() && i < 4; i++) {
                ForumExtCredits extCredits = mForumExtCredits.get(i);
                String credit = null;
                switch (extCredits.typeId) {
                    case 1:
                        credit = mProfile.extcredits1;
                        break;
                    case 2:
                        credit = mProfile.extcredits2;
                        break;
                    case 3:
                        credit = mProfile.extcredits3;
                        break;
                    case 4:
                        credit = mProfile.extcredits4;
                        break;
                    case 5:
                        credit = mProfile.extcredits5;
                        break;
                    case 6:
                        credit = mProfile.extcredits6;
                        break;
                    case 7:
                        credit = mProfile.extcredits7;
                        break;
                    case 8:
                        credit = mProfile.extcredits8;
                        break;
                    default:
                        break;
                }

                mCreditTvs[i].setText(credit);
                mCreditTitleTvs[i].setText(mExtCredits.get(i));
            }
            for (int j = i; j < 4; j++) {
            }
        }
    }

    /**
     * The total label replaces every "0" in the forum_my_total_medals text with the count padded
     * by spaces, e.g. two medals turn "0" into " 2 ". With no medals the text is left as it is,
     * and this class gives the medal row no click listener.
     */
    private void setMedals() {
        String totalMedals = getString(R.string.forum_my_total_medals);
        if (mForumMedalList.size() > 0) {
            totalMedals = totalMedals.replace("0", (" " + String.valueOf(mForumMedalList.size() + " ")));
            ((RelativeLayout) findViewById(R.id.rlayout_my_medals)).setOnClickListener(this);
            ((LinearLayout) findViewById(R.id.llayout_medals)).setVisibility(View.VISIBLE);

            int i;
            // At most three medals are filled in. With fewer than four, the layouts from index i
            // up to 3 are hidden. Example: 2 medals give i = 2, so layouts 2 and 3 are hidden and
            // the lines from index 1 up to 2 are hidden. The list is non-empty here, so the first
            // hidden line index is never negative.
            for (i = 0; i < mForumMedalList.size() && i < 3; i++) {
                mMedalTvs[i].setText(mForumMedalList.get(i).name);
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(mMedalIvs[i], R.drawable.default_icon_background, R.drawable.default_icon_background);
                // Each medal image goes through the shared ImageLoader, with
                // default_icon_background as both the loading image and the error image.
                mImageLoader.get(mForumMedalList.get(i).imageUrl, listener);
            }
            // With four or more medals nothing is hidden, and the fourth slot receives no data
            // here.
            if (mForumMedalList.size() < 4) {
                for (; i < 4; i++) {
                    mMedalLayouts[i].setVisibility(View.GONE);
                }
                for (int j = mForumMedalList.size() - 1; j < 3; j++) {
                    mMedalLines[j].setVisibility(View.GONE);
                }
            }
        }
        ((TextView) findViewById(R.id.tv_total_medals)).setText(totalMedals);
    }

    // 点击监听
    public void onClick(View v) {
        // One listener serves every clickable view. Views only get it in the branches for their
        // type, so e.g. the send-button case only fires on a member's profile.
        switch (v.getId()) {
            case R.id.rlayout_forum_user_center_user:
                goToUserInfo();
                break;
            case R.id.rlayout_forum_user_center_my_posts: {
                Intent intent = new Intent();
                intent.setClass(this, ForumMyPostsActivityX32.class);
                intent.putExtra("avatar_uc", mProfile.avatar_uc);
                intent.putExtra("username", mProfile.username);
                startActivity(intent);
                break;
            }
            case R.id.rlayout_forum_user_center_my_collect: {
                Intent intent = new Intent();
                intent.setClass(this, ForumMyCollectActivityX32.class);
                startActivity(intent);
                break;
            }
            case R.id.llayout_signin:
                onSigninClick();
                break;
            // The posts row and the arrow both lead to the post list. For the own profile, a
            // thread count of 0 or a non-number does nothing; otherwise ForumMyPostsActivityX32
            // opens. For other types, an empty fetched list gives a toast that tells a positive
            // thread count (no permission, e.g. threads "7") apart from none; otherwise
            // ForumTaPostActivityX32 opens for mFriendUid.
            case R.id.rlayout_forum_user_detail_posts:
            case R.id.iv_forum_user_go_to_posts: {
                if (mType == TYPE_SELF) {
                    try {
                        if (Integer.parseInt(mProfile.threads) == 0) {
                            return;
                        }
                    } catch (NumberFormatException e) {
                        return;
                    }
                    Intent intent = new Intent(this, ForumMyPostsActivityX32.class);
                    intent.putExtra("avatar_uc", mProfile.avatar_uc);
                    intent.putExtra("username", mProfile.username);
                    startActivity(intent);
                    break;
                } else if (mPostList.size() == 0) {
                    int post = 0;
                    try {
                        post = Integer.parseInt(mProfile.threads);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (post > 0) {
                        ToastUtils.showShort(this, getString(R.string.forum_user_detail_no_right));
                    } else {
                        ToastUtils.showShort(this, getString(R.string.forum_no_relate_post));
                    }
                    return;
                }
                Intent intent = new Intent(this, ForumTaPostActivityX32.class);
                intent.putExtra("uid", mFriendUid);
                intent.putExtra("avatar_uc", mProfile.avatar_uc);
                startActivity(intent);
                break;
            }
            case R.id.rlayout_my_medals:
                onMedalsClick();
                break;
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.titlebar_right_1:
                goToChat();
                break;
            default:
                break;
        }
    }

    /**
     * The chat screen gets the uid as a string, unlike the int "uid" extra passed to the posts
     * screen.
     */
    private void goToChat() {
        Intent intent = new Intent();
        intent.setClass(this, ForumChatDetailActivityX32.class);
        intent.putExtra("uid", String.valueOf(mFriendUid));
        intent.putExtra("userName", mFriendUsername);
        intent.putExtra("userAvatarUrl", mProfile.avatar_uc);
        startActivity(intent);
    }

    /**
     * 获取帖子数据
     *
     * @return 是否获取成功
     */
    private boolean getPosts() {
        // Runs on a background thread from GetPostsTask and requests only the first page. The
        // own-posts URL is a format string filled with 1, and the member URL takes the page as an
        // argument. A null response or malformed JSON returns false. A response without the
        // expected array returns true and leaves mPostList as it was.
        boolean success = true;
        mGetPostFinished = false;

        // 根据类型决定请求地址
        String url;
        if (TYPE_SELF == mType) {
            url = ForumUrlHelperX32.myPostUrl(this);
            url = String.format(url, 1);
        } else {
            url = ForumUrlHelperX32.friendPostUrl(this, mFriendUid, 1);
        }
        String jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);

        // 解析获取到的数据
        if (jsonString != null) {
            LogHelper.i(TAG, jsonString);
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                // Own posts come under Variables.data and a member's under Variables.list, and
                // each element becomes a ForumMyPostX32. A missing "Variables" object throws
                // JSONException, so the fetch fails.
                JSONObject jsonVar = jsonObj.getJSONObject("Variables");
                if (TYPE_SELF == mType) {
                    JSONArray threads_arr = jsonVar.optJSONArray("data");
                    if (threads_arr != null && threads_arr.length() > 0) {
                        mPostList.clear();
                        for (int i = 0; i < threads_arr.length(); i++) {
                            ForumMyPostX32 post = new ForumMyPostX32(threads_arr.getJSONObject(i));
                            mPostList.add(post);
                        }
                    }
                } else {
                    JSONArray threads_arr = jsonVar.optJSONArray("list");
                    if (threads_arr != null && threads_arr.length() > 0) {
                        mPostList.clear();
                        for (int i = 0; i < threads_arr.length(); i++) {
                            ForumMyPostX32 post = new ForumMyPostX32(threads_arr.getJSONObject(i));
                            mPostList.add(post);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                success = false;
            }
        } else {
            success = false;
        }

        return success;
    }

    /**
     * 登出的消息进程
     */
    private void logout() {
        // Shows a blocking progress dialog while LogoutTask runs; the task's onPostExecute cancels
        // it.
        mDialog = new DialogLoading(this, getString(R.string.logout_running));
        mDialog.show();

        new LogoutTask().execute();
    }

    /**
     * Background fetch behind GetSelfProfileTask. It passes mFriendUid for a member's profile and
     * uid 0 otherwise. It writes straight into mProfile and the medal and credit lists, so a
     * failure part way through leaves the earlier fields updated. It returns true only after every
     * step has parsed.
     */
    private boolean getSelfProfile() {
        mGetProfileFinished = false;
        // 访问网络
        String url;
        if (TYPE_FRIEND == mType) {
            url = ForumUrlHelperX32.profileUrl(this, mFriendUid);
        } else {
            url = ForumUrlHelperX32.profileUrl(this, 0);
        }
        String jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);

        // 解析获取到的数据
        if (jsonString != null) {
            LogHelper.i(TAG, jsonString);
            try {
                JSONObject jsonObj = new JSONObject(jsonString);

                JSONObject jsonVar = jsonObj.getJSONObject("Variables");
                JSONObject jsonSpace = jsonVar.getJSONObject("space");

                // 关键信息
                mFormhash = jsonVar.optString("formhash");
                mProfile.uid = jsonSpace.optString("uid");
                // For the own profile the avatar URL is rebuilt from the parsed uid. A non-numeric
                // uid leaves the previous URL in place.
                if (TYPE_SELF == mType && mProfile.uid != null) {
                    try {
                        mProfile.avatar_uc = ForumUrlHelperX32.makeAvatarUrl(this, Integer.parseInt(mProfile.uid));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // optString gives "" for missing keys, so these fields are not null after a
                // successful parse. upgradecredit is only overwritten when its key exists, so
                // setUpgrade can still see an older value.
                mProfile.username = jsonSpace.optString("username");
                mProfile.groupid = jsonSpace.optString("groupid");
                mProfile.extgroupids = jsonSpace.optString("extgroupids");
                mProfile.posts = jsonSpace.optString("posts");
                mProfile.threads = jsonSpace.optString("threads");
                mProfile.extcredits1 = jsonSpace.optString("extcredits1");
                mProfile.extcredits2 = jsonSpace.optString("extcredits2");
                mProfile.extcredits3 = jsonSpace.optString("extcredits3");
                mProfile.extcredits4 = jsonSpace.optString("extcredits4");
                mProfile.extcredits5 = jsonSpace.optString("extcredits5");
                mProfile.extcredits6 = jsonSpace.optString("extcredits6");
                mProfile.extcredits7 = jsonSpace.optString("extcredits7");
                mProfile.extcredits8 = jsonSpace.optString("extcredits8");
                mProfile.bio = jsonSpace.optString("bio");
                mProfile.credits = jsonSpace.optString("credits");
                if (jsonSpace.has("upgradecredit")) {
                    mProfile.upgradecredit = jsonSpace.optString("upgradecredit");
                }

                // group数据
                JSONObject jsonGroup = jsonSpace.getJSONObject("group");
                // A missing "group" object throws and fails the whole load. A missing title
                // becomes "", which setUpgrade still treats as a title.
                mProfile.grouptitle = jsonGroup.optString("grouptitle");

                // Medals come either as an array or as a keyed object, and both forms fill the
                // same list; the object form is added in its key iteration order. The list is
                // cleared first, so a reload does not duplicate medals.
                JSONArray medals_arr = jsonSpace.optJSONArray("medals");
                mForumMedalList.clear();

                if (medals_arr != null) {
                    for (int i = 0; i < medals_arr.length(); i++) {
                        JSONObject jsonObject = medals_arr.getJSONObject(i);
                        ForumMedal medal = new ForumMedal(this, jsonObject);
                        mForumMedalList.add(medal);
                    }
                } else {
                    JSONObject medals_obj = jsonSpace.optJSONObject("medals");
                    if (medals_obj != null) {
                        Iterator<String> iterator = medals_obj.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONObject jsonObject = medals_obj.optJSONObject(key);
                            ForumMedal medal = new ForumMedal(this, jsonObject);
                            mForumMedalList.add(medal);
                        }
                    }
                }

                // 信息补齐
                JSONObject jsonExtCredits = jsonVar.getJSONObject("extcredits");
                // Credit definitions come from Variables.extcredits, an object keyed by credit
                // number, so key "2" gives typeId 2; a missing object fails the load. The list is
                // sorted with ForumUserCenterActivity.ExtCreditComparator, and the titles are
                // copied afterwards in the same order, which keeps the two lists parallel.
                mForumExtCredits.clear();
                mExtCredits.clear();
                Iterator<String> iterator = jsonExtCredits.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject jsonExtCredit = jsonExtCredits.getJSONObject(key);
                    ForumExtCredits extCredit = new ForumExtCredits();
                    try {
                        extCredit.typeId = Integer.parseInt(key);
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                    extCredit.img = jsonExtCredit.optString("img");
                    extCredit.title = jsonExtCredit.optString("title");
                    LogHelper.i(TAG, extCredit.title);
                    extCredit.unit = jsonExtCredit.optString("unit");
                    mForumExtCredits.add(extCredit);
                }
                Collections.sort(mForumExtCredits, new ForumUserCenterActivity.ExtCreditComparator());
                for (int i = 0; i < mForumExtCredits.size(); i++) {
                    mExtCredits.add(mForumExtCredits.get(i).title);
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                // Any other exception is printed and falls through to the final return false.
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * 签到
     */
    private boolean signin() {
        // Background sign-in request behind SigninTask. It returns true whenever the response
        // parsed, whatever its status, and SigninTask then reads mStatus. A missing "message" key
        // throws and counts as a failure, even though its value is not kept.
        String url = ForumUrlHelperX32.getSigninUrl(this, mFormhash);
        String res = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);

        boolean success;
        // 解析获取到的数据
        if (res != null) {
            try {
                JSONObject jsonObject = new JSONObject(res);
                mStatus = jsonObject.getInt("status");
                jsonObject.getString("message");
                if (1 == mStatus) {
                    // On status 1 the server's time and streak replace the local ones. For a
                    // streak of 3, "您已连续签到3天" is appended to the hint before the credit parts.
                    JSONObject jsonCurrentSignin = jsonObject.getJSONObject("currentSignin");
                    mLastSigninTime = jsonCurrentSignin.getLong("currenttime");

                    JSONObject jsonMember = jsonObject.getJSONObject("member");
                    mContinuous = jsonMember.getInt("continuous");

                    mSigninHint += ("您已连续签到" + mContinuous + "天");

                    // Each of extcredits1 to extcredits8 in currentSignin is added to the matching
                    // profile value. optString never returns null, so every type is visited, and a
                    // missing or non-numeric award counts as 0. For example, an award of "5" on a
                    // profile value of "100" stores "105".
                    String extPre = "extcredits";
                    for (int i = 1; i <= 8; i++) {
                        String ext = jsonCurrentSignin.optString(extPre + i);
                        int addExt = 0;
                        try {
                            addExt = Integer.parseInt(ext);
                        } catch (NumberFormatException e) {
                            addExt = 0;
                        }
                        if (ext != null) {
                            switch (i) {
                                case 1:
                                    mProfile.extcredits1 = addExt(i, mProfile.extcredits1, addExt);
                                    break;
                                case 2:
                                    mProfile.extcredits2 = addExt(i, mProfile.extcredits2, addExt);
                                    break;
                                case 3:
                                    mProfile.extcredits3 = addExt(i, mProfile.extcredits3, addExt);
                                    break;
                                case 4:
                                    mProfile.extcredits4 = addExt(i, mProfile.extcredits4, addExt);
                                    break;
                                case 5:
                                    mProfile.extcredits5 = addExt(i, mProfile.extcredits5, addExt);
                                    break;
                                case 6:
                                    mProfile.extcredits6 = addExt(i, mProfile.extcredits6, addExt);
                                    break;
                                case 7:
                                    mProfile.extcredits7 = addExt(i, mProfile.extcredits7, addExt);
                                    break;
                                case 8:
                                    mProfile.extcredits8 = addExt(i, mProfile.extcredits8, addExt);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // 成功
                success = true;
            } catch (JSONException e) {
                e.printStackTrace();
                success = false;
            }

        } else {
            success = false;
        }

        return success;
    }

    /**
     * Parses the current value, treating a non-number as 0, and returns the sum as a string, so ""
     * plus an award of 5 gives "5". It also appends the hint part for this award through makeHint.
     */
    private String addExt(int typeId, String credit, int ext) {
        int base = 0;
        try {
            base = Integer.parseInt(credit);
        } catch (NumberFormatException e) {
            base = 0;
        }

        makeHint(typeId, ext);

        return String.valueOf(base + ext);
    }

    /**
     * Only a positive award for a credit among the first four of mForumExtCredits adds a part;
     * these are the credits setCredits displays. A type 2 credit with title T and an award of 5
     * appends ",T+5", and the first matching entry wins.
     */
    private void makeHint(int typeId, int ext) {
        if (ext > 0) {
            for (int i = 0; i < mForumExtCredits.size() && i < 4; i++) {
                ForumExtCredits extCredits = mForumExtCredits.get(i);
                if (extCredits.typeId == typeId) {
                    mSigninHint += ("," + extCredits.title + "+" + ext);
                    return;
                }
            }
        }
    }

    /**
     * 查询本地数据库签到数据
     *
     * @param context 上下文数据
     * @param key     数据索引（hostname_uid 的形式）
     */
    public void querySignin(Context context, String key) {
        // Reads only the first row for the key. The stored text is parsed as seconds, and a bad
        // value keeps the previous mLastSigninTime while the streak is still read. With no row,
        // both fields keep their current values.
        SQLiteDatabase db = DBHelper.getDatabase(context);
        Cursor cursor = db.query("`forum_signin_table`", null, "key=?", new String[]{key}, null, null, null);
        while (cursor.moveToNext()) {
            String time = cursor.getString(cursor.getColumnIndex("signin_time"));
            if (time != null) {
                try {
                    mLastSigninTime = Long.parseLong(time);
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }
            mContinuous = cursor.getInt(cursor.getColumnIndex("continuous"));
            break;
        }

        cursor.close();
    }

    /**
     * 保存签到时间到数据库
     *
     * @param key        数据索引
     * @param signtime   签到时间字符串
     * @param continuous 连续签到天数
     */
    public void saveSignin(String key, String signtime, int continuous) {
        // Updates the row for the key when one exists; otherwise it inserts a row with the key and
        // ignores a conflict. The time is stored as text, which querySignin parses back.
        SQLiteDatabase db = DBHelper.getDatabase(this);

        ContentValues cv = new ContentValues();
        cv.put("signin_time", signtime);
        cv.put("continuous", continuous);
        Cursor cursor = db.query("`forum_signin_table`", null, "key=?", new String[]{key}, null, null, null);
        if (cursor.moveToNext()) {
            db.update("`forum_signin_table`", cv, "key=?", new String[]{key});
        } else {
            cv.put("key", key);
            db.insertWithOnConflict("`forum_signin_table`", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        }
        cursor.close();
    }

    /**
     * 判断是否能签到：上一次的签到时间和当前签到时间不是同一天
     *
     * @return 是否能签到
     */
    private boolean canSignin() {
        // Compares calendar year and day-of-year in the device's default time zone, so a new
        // sign-in is allowed after local midnight rather than 24 hours later. A last sign-in at
        // 23:50 allows another at 00:10 the next day. 31 December and 1 January differ in year and
        // also pass.
        boolean canSign;

        if (0 == mLastSigninTime) {
            canSign = true;
        } else {
            Date lastSigninDate = new Date(mLastSigninTime * 1000);
            Calendar lastSigninCalendar = Calendar.getInstance();
            lastSigninCalendar.setTime(lastSigninDate);
            Date curDate = new Date();
            Calendar curCalendar = Calendar.getInstance();
            curCalendar.setTime(curDate);
            int lastYear = lastSigninCalendar.get(Calendar.YEAR);
            int curYear = curCalendar.get(Calendar.YEAR);
            int lastDay = lastSigninCalendar.get(Calendar.DAY_OF_YEAR);
            int curDay = curCalendar.get(Calendar.DAY_OF_YEAR);
            if (curYear != lastYear || curDay != lastDay) {
                canSign = true;
            } else {
                canSign = false;
            }
        }

        return canSign;
    }

    /**
     * 根据签到状态设置按钮
     */
    private void setSignState() {
        // The local row, keyed by the forum host and uid (e.g. "host_123"), supplies the time and
        // streak. QuerySigninTask has already saved any fresh server values into that row, so the
        // server state wins when the query succeeded.
        String key = ForumHelper.getHost(this) + "_" + mProfile.uid;
        querySignin(this, key);
        ((RelativeLayout) findViewById(R.id.rlayout_signin)).setVisibility(View.VISIBLE);

        // The sign-in row is shown in both cases. Only when a sign-in is still possible does the
        // button get its click listener; otherwise the streak text replaces it.
        if (canSignin()) {
            ((LinearLayout) findViewById(R.id.llayout_signin)).setOnClickListener(this);
        } else {
            setSigned();
        }
    }

    /**
     * 设置已签到
     */
    private void setSigned() {
        ((LinearLayout) findViewById(R.id.llayout_signin)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_continuous_signined)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_continuous_signined)).setText(("已连续签到" + mContinuous + "天"));
    }

    /**
     * 签到点击事件
     */
    private void onSigninClick() {
        // canSignin is checked again at tap time, so a tap after today's sign-in only shows a
        // toast. The dialog is created inside a try, so a failure there does not stop the request.
        if (canSignin()) {
            try {
                mLoadingDialog = new DialogLoading(this, getString(R.string.forum_signining));
                mLoadingDialog.show();
            } catch (Exception e) {
                // ignore
            }
            new SigninTask().execute();
        } else {
            ToastUtils.showShort(this, getResources().getString(R.string.forum_signin_result_signed));
        }
    }

    /**
     * 查询签到数据
     *
     * @return 是否查询成功
     */
    private boolean querySignin() {
        // Background query behind QuerySigninTask. Status 1 replaces the streak and last time with
        // the server's values. A JSON error sets mStatus to -10 so setSignState is skipped, while
        // a number error returns false but keeps the parsed status. A null response leaves mStatus
        // unchanged.
        boolean success = true;
        String url = ForumUrlHelperX32.querySigninUrl(this, mFormhash);
        String res = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);

        if (res != null) {
            try {
                JSONObject jsonObject = new JSONObject(res);
                mStatus = jsonObject.getInt("status");
                jsonObject.getString("message");
                if (1 == mStatus) {
                    JSONObject jsonMember = jsonObject.getJSONObject("member");
                    mContinuous = Integer.parseInt(jsonMember.getString("continuous"));
                    mLastSigninTime = Long.parseLong(jsonMember.getString("lasttime"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mStatus = -10;
                success = false;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                success = false;
            }
        } else {
            success = false;
        }

        return success;
    }

    /**
     * 点击查看用户详情
     */
    private void goToUserInfo() {
        // Opens the user-info screen for a result. The introduction is sent with HTML removed
        // under the key "self_instroduction", and the edited version comes back in
        // onActivityResult.
        Intent intent = new Intent(this, ForumUserInfoActivity.class);
        intent.putExtra("avatar", mProfile.avatar_uc);
        intent.putExtra("username", mProfile.username);
        intent.putExtra("self_instroduction", StringUtils.filterHtml(mProfile.bio));
        intent.putExtra("form_hash", mFormhash);
        startActivityForResult(intent, RESULT_USER_INfO);
    }

    /**
     * 勋章点击事件
     */
    private void onMedalsClick() {
        // The medal list is passed as parcelables; the cast needs mForumMedalList to be an
        // ArrayList, which onCreate creates. The screen only opens with at least three medals. The
        // type extra is forwarded only for the own profile or a member's profile.
        Intent intent = new Intent(this, ForumMedalsActivity.class);
        intent.putParcelableArrayListExtra(INTENT_MEDAL, (ArrayList<? extends Parcelable>) mForumMedalList);
        if (mForumMedalList.size() >= 3) {
            if (mType == TYPE_SELF) {
                intent.putExtra(INTENT_TYPE, TYPE_SELF);
            } else if (mType == TYPE_FRIEND) {
                intent.putExtra(INTENT_TYPE, TYPE_FRIEND);
            }
            startActivity(intent);
        }
    }

    /**
     * Started only after a successful own-profile load. Its onPostExecute is what finally reveals
     * the content in that case.
     */
    class QuerySigninTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return querySignin();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The content appears whatever the result. Fresh server values are saved first, so
            // setSignState, which reads the table, sees them. After an unparsable response (-10)
            // the sign-in row stays as laid out.
            mLoadingWidget.hideLoadingImage();
            mLoadingWidget.setVisibility(View.GONE);
            mScrollView.setVisibility(View.VISIBLE);
            if (result != null && result && 1 == mStatus) {
                String key = ForumHelper.getHost(ForumUserDetailActivityX32.this) + "_" + mProfile.uid;
                saveSignin(key, String.valueOf(mLastSigninTime), mContinuous);
            }
            if (-10 != mStatus) {
                setSignState();
            }
            super.onPostExecute(result);
        }
    }

    class SigninTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return signin();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The cancel is wrapped in a try so that a null mLoadingDialog, left when its creation
            // failed, does not throw.
            try {
                mLoadingDialog.cancel();
            } catch (Exception e) {
                // do nothing
            }
            // Only a parsed response reaches the status switch, and unlisted codes show nothing.
            // On status 1 the new time and streak are saved, the credit texts are redrawn with the
            // awarded amounts, and the button is replaced by the streak text.
            if (result != null && result) {
                switch (mStatus) {
                    case -5:
                        ToastUtils.showShort(ForumUserDetailActivityX32.this, getResources().getString(R.string.forum_signin_result_signed));
                        break;
                    case -4:
                        ToastUtils.showShort(ForumUserDetailActivityX32.this, getResources().getString(R.string.forum_signin_result_limited));
                        break;
                    case -3:
                        ToastUtils.showShort(ForumUserDetailActivityX32.this, getResources().getString(R.string.forum_signin_result_param_err));
                        break;
                    case -2:
                        ToastUtils.showShort(ForumUserDetailActivityX32.this, getResources().getString(R.string.forum_signin_result_need_login));
                        break;
                    case -1:
                        ToastUtils.showShort(ForumUserDetailActivityX32.this, getResources().getString(R.string.forum_signin_result_not_allowed));
                        break;
                    case 1:
                        String key = ForumHelper.getHost(ForumUserDetailActivityX32.this) + "_" + mProfile.uid;
                        saveSignin(key, String.valueOf(mLastSigninTime), mContinuous);
                        setCredits();
                        setSigned();
                        ToastUtils.showLong(ForumUserDetailActivityX32.this, mSigninHint);
                        break;
                    default:
                        break;
                }
            } else {
                ToastUtils.showShort(ForumUserDetailActivityX32.this, getResources().getString(R.string.forum_signin_result_fail));
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Orders posts by tid from high to low, e.g. tids 5, 9 and 7 sort as 9, 7, 5. Equal tids
     * compare as 0.
     */
    public static class ForumPostComparator implements Comparator<ForumPost> {
        @Override
        public int compare(ForumPost lhs, ForumPost rhs) {
            return lhs.tid < rhs.tid ? 1 : lhs.tid > rhs.tid ? -1 : 0;
        }
    }

    private class GetSelfProfileTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return getSelfProfile();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Marking the profile as finished first lets a later GetPostsTask show the empty-posts
            // hint itself.
            mGetProfileFinished = true;
            mOnCheckListener = new ForumRegisterUtils.OnCheckListener() {
                @Override
                public void onCheckDone(boolean isVisitorFinishRegister) {
                    if (isVisitorFinishRegister) {
                        getProfile();
                    } else {
                        finish();
                    }
                }
            };
            // A visitor gets the register popup whatever the result was.
            // Finishing registration reloads the profile. Declining closes this screen.
            if (Constants.IS_FORUM_VISTOR == AppDataHelper.getInstance(ForumUserDetailActivityX32.this).getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS)) {
                ForumRegisterUtils forumRegisterUtils = new ForumRegisterUtils(ForumUserDetailActivityX32.this, mGameName, mOnCheckListener);
                forumRegisterUtils.registerPopup();
                mLoadingWidget.hideLoadingImage();
                mLoadingWidget.setText("");
            } else {
                // On success, the own profile waits for QuerySigninTask to reveal the content,
                // while a member's profile is revealed at once. The credit titles are saved joined
                // by commas, so A, B and C become "A,B,C".
                if (result != null && result) {
                    setProfile();
                    if (TYPE_SELF == mType) {
                        new QuerySigninTask().execute();
                    } else {
                        mLoadingWidget.hideLoadingImage();
                        mLoadingWidget.setVisibility(View.GONE);
                        mScrollView.setVisibility(View.VISIBLE);
                    }
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < mExtCredits.size(); i++) {
                        sb.append(mExtCredits.get(i));
                        if (i < mExtCredits.size() - 1) {
                            sb.append(",");
                        }
                    }
                    ForumHelper.saveCredits(ForumUserDetailActivityX32.this, mGameName, sb.toString());

                    // If the post task has already finished, this is the second result and it
                    // settles the posts area. If not, a loading hint stays until GetPostsTask
                    // replaces it. onCreate starts no GetPostsTask for the own profile, so that
                    // case takes the loading branch.
                    if (mGetPostFinished) {
                        if (mPostList.size() > 0) {
                            ((TextView) findViewById(R.id.tv_forum_user_detail_post_num)).setText(mProfile.threads);
                        } else {
                            showNoPostHint();
                        }
                    } else {
                        mPostLayout.setVisibility(View.GONE);
                        mArrowIv.setVisibility(View.GONE);
                        mPostHintTv.setVisibility(View.VISIBLE);
                        mPostHintTv.setText(getString(R.string.forum_loading_post));
                    }
                } else {
                    // Failure turns the loading widget into a retry target. A touch down calls
                    // getProfile again, and the listener consumes every touch event.
                    mLoadingWidget.hideLoadingImage();
                    mLoadingWidget.showStateImage();
                    mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
                    mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
                    mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    getProfile();
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });
                }
                super.onPostExecute(result);
            }
        }
    }

    // 登出异步任务
    class LogoutTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Calls the logout service off the main thread. On success it resets the stored login
         * token, account, login flag, uid and visitor state and removes the cookies, then sets
         * result code 1 and finishes.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean res = Commons.logoutServer(ForumUserDetailActivityX32.this);
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mDialog.cancel();
            if (result != null && result) {
                mAppDataHelper.putString("loginToken", "");
                mAppDataHelper.setAccount(null, "");
                mAppDataHelper.setLogin(null, false);

                // 清除cookie
                mAppDataHelper.putString("forum_cookie_ip", "");
                mAppDataHelper.putString("forum_logined_user_uid", "");
                mAppDataHelper.putString("forum_cookie_ip", ";");
                mAppDataHelper.putInt("forum_is_visitor", Constants.NO_VISTOR_STATUS);
                CookiesConfig.removeCookies(getApplicationContext());

                ToastUtils.showShort(ForumUserDetailActivityX32.this, getResources().getString(R.string.logout_succeed));
                setResult(1);
                finish();
            } else {
                ToastUtils.showShort(ForumUserDetailActivityX32.this, getResources().getString(R.string.network_failed));
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Started only for a member's profile.
     */
    private class GetPostsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return getPosts();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Setting this first lets a later profile result take over the empty case.
            mGetPostFinished = true;
            if (result != null && result) {
                mPostLayout.setVisibility(View.VISIBLE);
                mArrowIv.setVisibility(View.VISIBLE);
                mPostHintTv.setVisibility(View.GONE);
                // Up to three post subjects are shown, each parsed as HTML. The count shown is
                // mProfile.threads, which may not be filled yet if the profile result has not
                // arrived. GetSelfProfileTask writes the count again when it sees that the posts
                // are finished.
                if (mPostList.size() > 0) {
                    for (int i = 0; i < mPostTvs.length && i < mPostList.size(); i++) {
                        mPostTvs[i].setText(Html.fromHtml(mPostList.get(i).subject));
                    }
                    ((TextView) findViewById(R.id.tv_forum_user_detail_post_num)).setText(mProfile.threads);
                } else {
                    // An empty list shows the hint only once the profile is known, because the
                    // hint depends on the thread count. Otherwise GetSelfProfileTask shows it when
                    // it finishes.
                    if (mGetProfileFinished) {
                        showNoPostHint();
                    }
                }
            } else {
                // A failed fetch hides the list and the arrow and shows an error hint instead.
                mPostLayout.setVisibility(View.GONE);
                mArrowIv.setVisibility(View.GONE);
                mPostHintTv.setVisibility(View.VISIBLE);
                mPostHintTv.setText(getString(R.string.forum_post_error));
            }
        }
    }

    /**
     * No post is listed: the count comes from the profile, and the hint says whether the posts
     * are hidden from this viewer or there are none.
     */
    private void showNoPostHint() {
        // threads "12" shows 12 with the no-permission hint. "", "0" or a non-number shows "0"
        // with the no-posts hint.
        int post = 0;
        try {
            post = Integer.parseInt(mProfile.threads);
        } catch (Exception e) {
            // do nothing
        }
        if (post > 0) {
            ((TextView) findViewById(R.id.tv_forum_user_detail_post_num)).setText(mProfile.threads);
            mPostHintTv.setText(getString(R.string.forum_user_detail_no_right));
        } else {
            ((TextView) findViewById(R.id.tv_forum_user_detail_post_num)).setText("0");
            mPostHintTv.setText(getString(R.string.forum_user_detail_no_post));
        }
        mPostLayout.setVisibility(View.GONE);
        mArrowIv.setVisibility(View.GONE);
        mPostHintTv.setVisibility(View.VISIBLE);
    }
}
