/*
 * Shows the signed-in user's forum center screen. onCreate wires the title bar and three rows to
 * onClick, then getData shows the loading widget and starts GetProfileTask. On a background
 * thread, getProfile fills mProfile, mExtCredits, mExtCreditTitles and mCode from the profile
 * JSON, and onPostExecute reads them on the UI thread. On success it shows the avatar, name and
 * UID and stores a host#uid key and a credit list; otherwise it shows a bind hint or a
 * tap-to-retry failure. The "from" extra controls whether the settings button shows and is passed
 * on to the detail screen, and a child returning result 1 closes this screen with
 * RESULT_CODE_LOGOUT.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.model.ForumExtCredits;
import com.netease.gameforums.model.ForumProfile;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumRegisterUtils;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumUserCenterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Used three ways: as the request code for the detail screen, as the "from" extra value that
     * marks the caller, and as the child result code checked in onActivityResult.
     */
    public static final int REQUEST_CODE = 1;
    private static final String TAG = "ForumUserCenterActivity";

    private ImageView mAvatar;
    private TextView mAuthorTv;
    private TextView mUidTv;

    private LinearLayout mContentLayout;

    private LoadingWidget mLoadingWidget;
    /**
     * Created again on every task completion and handed to the registration popup, which reports
     * whether a visitor finished registering.
     */
    private ForumRegisterUtils.OnCheckListener mOnCheckListener;

    private ForumProfile mProfile;
    /**
     * Written by getProfile on the background thread and read in onPostExecute once the task
     * completes, so the UI thread does not read it while a fetch is still writing it.
     */
    private List<ForumExtCredits> mExtCredits;
    /**
     * Kept as an ArrayList because putStringArrayListExtra accepts only that type.
     */
    private ArrayList<String> mExtCreditTitles;

    private String mGameName;
    /**
     * Last server result code. onPostExecute uses it to choose between the bind hint (301) and the
     * generic failure state.
     */
    private int mCode;
    private RelativeLayout mSettingButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forum_user_center_layout);
        Commons.setBottomMargin(this);

        setStatusBar(findViewById(R.id.common_titlebar));

        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
        ((TextView) findViewById(R.id.titlebar_title)).setText(getResources().getString(R.string.forum_user_center));

        ((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_user)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_posts)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_collect)).setOnClickListener(this);

        mAvatar = (ImageView) findViewById(R.id.iv_forum_user_center_avatar);
        mAuthorTv = (TextView) findViewById(R.id.tv_forum_user_center_author);
        mUidTv = (TextView) findViewById(R.id.tv_forum_user_center_uid);

        mContentLayout = (LinearLayout) findViewById(R.id.llayout_forum_user_center_content);

        mLoadingWidget = (LoadingWidget) findViewById(R.id.loading_view);

        mSettingButton = (RelativeLayout) findViewById(R.id.titlebar_right_2);
        mSettingButton.setOnClickListener(this);
        ((ImageView) findViewById(R.id.titlebar_right_2_image)).setBackgroundResource(R.drawable.setting);

        // Created before the first fetch so onClick can pass them even if loading has not finished
        // or failed; profile fields may still be null then.
        mProfile = new ForumProfile();
        mExtCredits = new ArrayList<ForumExtCredits>();
        mExtCreditTitles = new ArrayList<String>();

        // Read once and used both as the registration popup's game and as the key for the saved
        // credit list.
        mGameName = AppDataHelper.getInstance(this).getString("game_current_game_name", null);

        int from = getIntent().getIntExtra("from", 0);
        // When the caller passed from == 1, the settings button keeps whatever visibility the
        // layout gives it.
        if (REQUEST_CODE != from) {
            mSettingButton.setVisibility(View.VISIBLE);
        }

        getData();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the return from child screens, so logging out elsewhere
        // closes this screen. super.onResume is still called because finish does not stop the
        // current method, and Android requires the super call.
        if (!AppDataHelper.getInstance(this).isLogin(this, false)) {
            finish();
        }
        super.onResume();
    }

    /**
     * Resets the widget to its loading state, hides the content and starts a fresh task. It is
     * called from onCreate, from the registration callback and from the retry touch, and each call
     * starts a new AsyncTask without cancelling an earlier one.
     */
    private void getData() {
        mLoadingWidget.showLoadingImage();
        mLoadingWidget.hideStateImage();
        mLoadingWidget.setText(getResources().getString(R.string.loading_text));
        mContentLayout.setVisibility(View.GONE);
        mLoadingWidget.setVisibility(View.VISIBLE);

        new GetProfileTask().execute();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;

            case R.id.rlayout_forum_user_center_user:
                intent.setClass(this, ForumUserDetailActivity.class);
                intent.putExtra("profile", mProfile);
                intent.putStringArrayListExtra("extcredits", mExtCreditTitles);
                intent.putExtra("type", ForumUserDetailActivity.TYPE_SELF);
                // Forwards the marker only when this screen got it, so the detail screen sees the
                // same origin.
                int from = getIntent().getIntExtra("from", 0);
                if (REQUEST_CODE == from) {
                    intent.putExtra("from", REQUEST_CODE);
                }
                // Started for a result so onActivityResult can react when the detail screen
                // signals logout.
                startActivityForResult(intent, REQUEST_CODE);
                break;

            case R.id.rlayout_forum_user_center_my_posts:
                intent.setClass(this, ForumMyPostsActivity.class);
                // Before a successful fetch these fields are still null and are passed on as such.
                intent.putExtra("avatar_uc", mProfile.avatar_uc);
                intent.putExtra("username", mProfile.username);
                startActivity(intent);
                break;

            case R.id.rlayout_forum_user_center_my_collect:
                intent.setClass(this, ForumMyCollectActivity.class);
                startActivity(intent);
                break;
            case R.id.titlebar_right_2:
                intent.setClass(this, SettingActivity.class);
                startActivity(intent);
                break;
            default:
                break;

        }
    }

    private class GetProfileTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread. The Boolean returned here reaches onPostExecute, while the
            // parsed data travels through the activity's fields.
            return getProfile();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mOnCheckListener = new ForumRegisterUtils.OnCheckListener() {

                @Override
                public void onCheckDone(boolean isVisitorFinishRegister) {
                    if (isVisitorFinishRegister) {
                        getData();
                    } else {
                        finish();
                    }

                }
            };
            // Checked whatever the fetch result was, so the popup can appear over either the
            // success or the failure display. The callback refetches after registration and closes
            // the screen otherwise.
            if (Constants.IS_FORUM_VISTOR == AppDataHelper.getInstance(ForumUserCenterActivity.this).getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS)) {

                ForumRegisterUtils forumRegisterUtils = new ForumRegisterUtils(ForumUserCenterActivity.this, mGameName,
                        mOnCheckListener);
                forumRegisterUtils.registerPopup();

            }

            // The null check keeps the Boolean from failing on unboxing.
            if (null != result && result) {
                // The avatar is loaded only when the URL passes verification; otherwise the
                // ImageView keeps its layout image.
                if (Commons.verifyURL(mProfile.avatar_uc)) {
                    LogHelper.i(TAG, mProfile.avatar_uc);
                    ForumHelper.setImageWithUrl(ForumUserCenterActivity.this, mAvatar, mProfile.avatar_uc, R.drawable.noavatar_middle);
                }

                mLoadingWidget.hideLoadingImage();
                mLoadingWidget.setVisibility(View.GONE);
                mContentLayout.setVisibility(View.VISIBLE);

                mAuthorTv.setText(mProfile.username);
                mUidTv.setText("UID: " + mProfile.uid);

                // Stored as host, "#", uid. For example, host "h" and uid "42" give "h#42".
                // Nothing is stored when no host has been saved.
                String gameHost = AppDataHelper.getInstance(ForumUserCenterActivity.this).getString("forum_host", null);
                if (null != gameHost) {
                    String hostAndUid = gameHost + "#" + mProfile.uid;
                    AppDataHelper.getInstance(ForumUserCenterActivity.this).putString("forum_logined_user_uid", hostAndUid);

                }

                // Builds "title:typeId" pairs in sorted typeId order, joined by commas. For
                // example, credits A (1) and B (2) give "A:1,B:2", and an empty list saves an
                // empty string.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mExtCredits.size(); i++) {
                    sb.append(mExtCredits.get(i).title).append(":").append(mExtCredits.get(i).typeId);
                    if (i < mExtCredits.size() - 1) {
                        sb.append(",");
                    }
                }

                ForumHelper.saveCredits(ForumUserCenterActivity.this, mGameName, sb.toString());
            } else {
                mLoadingWidget.hideLoadingImage();
                // For 301, only the bind hint text is shown: no failure image and no retry
                // listener.
                if (301 == mCode) {
                    mLoadingWidget.setText(getResources().getString(R.string.forum_bind_hint));
                } else {
                    mLoadingWidget.showStateImage();
                    mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
                    mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
                    // The first ACTION_DOWN removes this listener and starts one new fetch; a
                    // failed fetch sets it again.
                    mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    mLoadingWidget.setOnTouchListener(null);
                                    getData();
                                    break;
                            }
                            return true;
                        }
                    });
                }
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Returns true only when the code is 200. This covers a full parse, and also a JSONException
     * thrown after the code was read, which can leave fields partly filled. Other codes fall out
     * of the switch and return false. A null response returns false with mCode 0.
     */
    private boolean getProfile() {
        String url = ForumUrlHelper.profileUrl(this);

        String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
        // Reset on each fetch, so a failed request is not judged by an earlier 200 or 301.
        mCode = 0;
        if (null != jsonString) {
            LogHelper.i(TAG, jsonString);
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                // If "result" is missing, the exception comes before mCode is set, so the code
                // stays 0 and the generic failure state shows.
                JSONObject result = jsonObj.getJSONObject("result");
                mCode = result.getInt("code");
                switch (mCode) {
                    case 200:
                        mProfile.avatar_uc = jsonObj.getString("avatar_uc");

                        JSONObject memberObj = jsonObj.getJSONObject("member");
                        mProfile.uid = memberObj.getString("uid");
                        mProfile.username = memberObj.getString("username");
                        mProfile.groupid = memberObj.getString("groupid");
                        mProfile.extgroupids = memberObj.getString("extgroupids");
                        mProfile.posts = memberObj.getString("posts");
                        mProfile.threads = memberObj.getString("threads");
                        mProfile.extcredits1 = memberObj.getString("extcredits1");
                        mProfile.extcredits2 = memberObj.getString("extcredits2");
                        mProfile.extcredits3 = memberObj.getString("extcredits3");
                        mProfile.extcredits4 = memberObj.getString("extcredits4");
                        mProfile.extcredits5 = memberObj.getString("extcredits5");
                        mProfile.extcredits6 = memberObj.getString("extcredits6");
                        mProfile.extcredits7 = memberObj.getString("extcredits7");
                        mProfile.extcredits8 = memberObj.getString("extcredits8");
                        mProfile.nickname = memberObj.getString("nickname");
                        mProfile.bio = memberObj.getString("bio");
                        mProfile.grouptitle = memberObj.getString("grouptitle");
                        mProfile.all_pm_num = memberObj.getString("all_pm_num");
                        mProfile.new_pm_num = memberObj.getString("new_pm_num");

                        JSONObject creditsObj = jsonObj.getJSONObject("extcredits");
                        Iterator<String> iterator = creditsObj.keys();
                        // Cleared before refilling so repeated fetches do not pile up duplicate
                        // entries.
                        mExtCredits.clear();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONObject obj = creditsObj.getJSONObject(key);
                            ForumExtCredits extCredits = new ForumExtCredits();
                            try {
                                extCredits.typeId = Integer.parseInt(key);
                            } catch (NumberFormatException e) {
                                // non-numeric keys keep the default type id
                            }
                            extCredits.img = obj.getString("img");
                            extCredits.title = obj.getString("title");
                            LogHelper.i(TAG, extCredits.title);
                            extCredits.unit = obj.getString("unit");
                            mExtCredits.add(extCredits);
                        }

                        // JSON key order is not defined, so sorting by typeId gives a fixed order.
                        // For example, keys "3","1","2" become 1,2,3. The title list below is
                        // rebuilt in that same order for the detail screen.
                        Collections.sort(mExtCredits, new ExtCreditComparator());
                        mExtCreditTitles.clear();
                        for (int i = 0; i < mExtCredits.size(); i++) {
                            LogHelper.i(TAG, mExtCredits.get(i).title);
                            mExtCreditTitles.add(mExtCredits.get(i).title);

                        }

                        return true;
                }

            } catch (JSONException e) {
                // A parse error after code 200 was read still counts as success, and whatever
                // fields were set before the error are shown.
                if (mCode == 200) {
                    return true;
                }
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public static class ExtCreditComparator implements Comparator<ForumExtCredits> {
        @Override
        public int compare(ForumExtCredits lhs, ForumExtCredits rhs) {
            // Compares instead of subtracting, so extreme typeId values cannot overflow. Ties
            // return 0, and Collections.sort is stable, so equal ids keep their parse order.
            return lhs.typeId < rhs.typeId ? -1 : (lhs.typeId > rhs.typeId ? 1 : 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Compares the child's resultCode, not requestCode, with REQUEST_CODE. A child returning 1
        // makes this screen return RESULT_CODE_LOGOUT and close.
        if (REQUEST_CODE == resultCode) {
            setResult(ForumActivity.RESULT_CODE_LOGOUT);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
