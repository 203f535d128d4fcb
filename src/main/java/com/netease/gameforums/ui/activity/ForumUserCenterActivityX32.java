/*
 * Shows the signed-in forum user's personal center: a header with avatar, username and UID, plus
 * rows that open the profile detail, my posts, my collections and settings screens. The profile
 * comes from the intent extra, or, when that extra has no usable uid, from GetProfileTask. That
 * task runs getProfile on a worker thread to fill mProfileX32 and mExtCreditTitles. Its
 * onPostExecute then either renders the header and stores the host#uid pair and the joined credit
 * titles, or shows a tap-to-retry failure state. Visitor accounts also get a registration popup
 * whose callback either fetches again or closes the screen.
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

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.model.ForumExtCredits;
import com.netease.gameforums.model.ForumProfileX32;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumRegisterUtils;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论坛个人中心
 */
public class ForumUserCenterActivityX32 extends BaseActivity implements
        View.OnClickListener
{

    /**
     * Key of the ForumProfileX32 extra read in onCreate; the detail screen is started with the
     * same key so it gets the profile shown here.
     */
    public static final String INTENT_EXTRA_FLAG_PROFILE = "intent_extra_flag_profile";

    /**
     * Request code used when starting the detail screen.
     */
    public static final int REQUEST_CODE = 1;

    private static final String TAG = "ForumUserCenterActivityX32";

    /**
     * Profile shown on screen: taken from the intent in onCreate, or created and filled by
     * getProfile on the worker thread, then read by onPostExecute and onClick.
     */
    private ForumProfileX32 mProfileX32;

    private ImageView mAvatar;

    private TextView mAuthorTv;

    private TextView mUidTv;

    private LinearLayout mContentLayout;

    private LoadingWidget mLoadingWidget;

    private List<ForumExtCredits> mExtCredits;

    /**
     * Credit titles sorted by typeId; rebuilt by each getProfile that parses cleanly and joined
     * with commas in onPostExecute.
     */
    private ArrayList<String> mExtCreditTitles;

    private RelativeLayout mSettingButton;

    /**
     * Current game name from stored app data, null when none is stored; passed to the registration
     * popup and to ForumHelper.saveCredits.
     */
    private String mGameName;
    
    /**
     * Image loader built on the application's Volley queue and ImageLruCache; only used for the
     * avatar of a profile passed in the intent.
     */
    private ImageLoader mImageLoader;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_user_center_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        LinearLayout back = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        back.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.titlebar_title);
        title.setText(getResources().getString(R.string.forum_user_center));
        RelativeLayout userCenter = (RelativeLayout) this
                .findViewById(R.id.rlayout_forum_user_center_user);
        userCenter.setOnClickListener(this);
        RelativeLayout myPosts = (RelativeLayout) this
                .findViewById(R.id.rlayout_forum_user_center_my_posts);
        myPosts.setOnClickListener(this);
        RelativeLayout myCollect = (RelativeLayout) this
                .findViewById(R.id.rlayout_forum_user_center_my_collect);
        myCollect.setOnClickListener(this);
        mAvatar = (ImageView) findViewById(R.id.iv_forum_user_center_avatar);
        mAuthorTv = (TextView) findViewById(R.id.tv_forum_user_center_author);
        mUidTv = (TextView) findViewById(R.id.tv_forum_user_center_uid);
        mContentLayout = (LinearLayout) findViewById(R.id.llayout_forum_user_center_content);
        mLoadingWidget = (LoadingWidget) findViewById(R.id.loading_view);
        mSettingButton = (RelativeLayout) findViewById(R.id.titlebar_right_2);
        mSettingButton.setOnClickListener(this);

        ImageView settingIcon = (ImageView) findViewById(R.id.titlebar_right_2_image);
        settingIcon.setBackgroundResource(R.drawable.setting);
        mExtCreditTitles = new ArrayList<String>();
        
        mGameName = AppDataHelper.getInstance(this).getString(
        		"game_current_game_name", null);
        
		RequestQueue requestQueue = ((GameServiceApplication)getApplicationContext()).getVolleyRequestQueue();
		mImageLoader = new ImageLoader(requestQueue, 
				ImageLruCache.getInstance(this));

        // 如果设置了不让登录界面点击设置按钮，则不显示设置按钮
        int from = getIntent().getIntExtra("from", 0);
        // Any "from" value other than 1, including a missing extra, which reads as 0, makes the
        // settings button visible.
        if (1 != from)
        {
            mSettingButton.setVisibility(View.VISIBLE);
        }

        mProfileX32 = (ForumProfileX32) getIntent().getParcelableExtra(
                ForumUserCenterActivityX32.INTENT_EXTRA_FLAG_PROFILE);
        // A fetch is needed when no profile was passed or its uid is null, empty or "0"; for
        // example a profile with uid "0" is refetched even if it has a username.
        if (null == mProfileX32 || null == mProfileX32.member_uid
                || 0 >= mProfileX32.member_uid.length()
                || mProfileX32.member_uid.equals("0"))
        {
            getData();
        }
        else
        {
            try
            {
                // The avatar URL needs a numeric uid; a uid such as "12a" throws, is caught, and
                // skips the image request while the name and UID are still shown.
                String avatarUrl = ForumUrlHelperX32.makeAvatarUrl(this, Integer.parseInt(mProfileX32.member_uid), true);
                if (Commons.verifyURL(avatarUrl))
				{
					ImageLoader.ImageListener listener = ImageLoader.getImageListener(
							mAvatar, R.drawable.noavatar_middle, R.drawable.noavatar_middle);
					mImageLoader.get(avatarUrl, listener);
				}
            }
            catch (NumberFormatException e)
            {
            }

            mAuthorTv.setText(mProfileX32.member_username);
            mUidTv.setText("UID: " + mProfileX32.member_uid);
            LogHelper.i(TAG, "UID: " + mProfileX32.member_uid);
        }
    }

    protected void onResume()
    {
        // Checked on every resume, including returns from the screens opened here, so a logout
        // elsewhere closes this screen.
        if (!AppDataHelper.getInstance(this).isLogin(this, false))
        {
            finish();
        }
        super.onResume();
    }

    private void getData()
    {
        // Switches to the loading state and hides the content before fetching; also used by the
        // retry touch and after a visitor finishes registering.
        mLoadingWidget.showLoadingImage();
        mLoadingWidget.hideStateImage();
        mLoadingWidget.setText(getResources().getString(R.string.loading_text));
        mContentLayout.setVisibility(View.GONE);
        mLoadingWidget.setVisibility(View.VISIBLE);
        new GetProfileTask().execute();
    }

    private class GetProfileTask extends AsyncTask<Void, Void, Boolean>
    {

        protected void onPostExecute(Boolean result)
        {
            // A new listener is stored each time a fetch finishes: a finished registration
            // triggers another fetch, anything else closes the screen.
            mOnCheckListener= new ForumRegisterUtils.OnCheckListener()
            {
                
                @Override
                public void onCheckDone(boolean isVisitorFinishRegister)
                {
                    if (isVisitorFinishRegister)
                    {
                        getData();
                    }
                    else
                    {
                        //	如果没有完成注册，退出当前界面
                        finish();
                    }
                }
            };

            // A visitor gets the registration popup whether the fetch succeeded or failed.
            if (Constants.IS_FORUM_VISTOR == AppDataHelper.getInstance(ForumUserCenterActivityX32.this)
                    .getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS))
            {
                ForumRegisterUtils forumRegisterUtils = new ForumRegisterUtils(
                        ForumUserCenterActivityX32.this, mGameName,
                        mOnCheckListener);
                forumRegisterUtils.registerPopup();
            }

            // Guards against a null Boolean before unboxing; only true shows the content.
            if (null != result && result)
            {
                // member_avatar here is the URL getProfile built from the parsed uid.
                if (Commons.verifyURL(mProfileX32.member_avatar))
                {
                    ForumHelper.setImageWithUrl(ForumUserCenterActivityX32.this,
                            mAvatar, mProfileX32.member_avatar,
                            R.drawable.noavatar_middle);
                }
                mLoadingWidget.hideLoadingImage();
                mLoadingWidget.setVisibility(View.GONE);
                mContentLayout.setVisibility(View.VISIBLE);
                mAuthorTv.setText(mProfileX32.member_username);
                mUidTv.setText("UID: " + mProfileX32.member_uid);

                String host = AppDataHelper.getInstance(
                        ForumUserCenterActivityX32.this).getString(
                        "forum_host", null);
                // The uid is stored only when a forum host is stored; with host H and uid 123 the
                // saved value is "H#123".
                if (null != host)
                {
                    String data = host + "#" + mProfileX32.member_uid;
                    AppDataHelper.getInstance(ForumUserCenterActivityX32.this)
                            .putString("forum_logined_user_uid",
                                    data);
                }

                // Joins titles with commas and no trailing comma, so ["A","B"] becomes "A,B" and
                // an empty list saves an empty string.
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < mExtCreditTitles.size(); i++)
                {
                    builder.append(mExtCreditTitles.get(i));
                    if (i < mExtCreditTitles.size() - 1)
                    {
                        builder.append(",");
                    }
                }
                ForumHelper.saveCredits(ForumUserCenterActivityX32.this, mGameName,
                        builder.toString());
            }
            else
            {
                // On failure the content stays hidden and the widget shows the failure image and
                // text.
                mLoadingWidget.hideLoadingImage();
                mLoadingWidget.showStateImage();
                mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
                mLoadingWidget.setText(getResources().getString(
                        R.string.loading_fail));
                // The whole widget becomes a retry button; every touch event is consumed.
                mLoadingWidget.setOnTouchListener(new View.OnTouchListener()
                {
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        switch (event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:
                                // The listener is removed before refetching so further touches
                                // cannot start a second task; a later failure installs it again.
                                mLoadingWidget.setOnTouchListener(null);
                                getData();
                                break;
                        }
                        return true;
                    }
                });
            }
            super.onPostExecute(result);
        }

        /**
         * Runs on the worker thread, so the network call and JSON parsing in getProfile stay off
         * the UI thread.
         */
        protected Boolean doInBackground(Void... params)
        {
            return getProfile();
        }
    }
    
    private ForumRegisterUtils.OnCheckListener mOnCheckListener;

    public void onClick(View v)
    {
        // One Intent is shared by all branches; each branch sets its own target class.
        Intent intent = new Intent();

        switch (v.getId())
        {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.rlayout_forum_user_center_user:
            {
                // 跳转至个人资料
                intent.setClass(ForumUserCenterActivityX32.this,
                        ForumUserDetailActivityX32.class);
                // Passes whatever profile is current, either the one from the intent or the one
                // getProfile filled.
                intent.putExtra(INTENT_EXTRA_FLAG_PROFILE, mProfileX32);
                intent.putExtra("type", ForumUserDetailActivityX32.TYPE_SELF);
                
                // Passes "from" = 1 on to the detail screen so it gets the same restriction this
                // screen applied.
                int from = getIntent().getIntExtra("from", 0);
                if (1 == from)
                {
                    intent.putExtra("from", 1);
                }
                // onActivityResult looks only at the result code.
                startActivityForResult(intent, REQUEST_CODE);
                
                break;
            }
            case R.id.rlayout_forum_user_center_my_posts:
            {
                // 跳转至我的帖子
                intent.setClass(ForumUserCenterActivityX32.this,
                        ForumMyPostsActivityX32.class);
                
                try
                {
                    // Only a numeric uid yields an avatar extra; otherwise only the username is
                    // sent.
                    int userId = Integer.parseInt(mProfileX32.member_uid);
                    intent.putExtra("avatar_uc", ForumUrlHelperX32.makeAvatarUrl(this, userId, true));
                }
                catch (NumberFormatException e)
                {
                    
                }
                intent.putExtra("username", mProfileX32.member_username);
                
                startActivity(intent);
                
                break;
            }
            case R.id.rlayout_forum_user_center_my_collect:
            {
                // 跳转至我的收藏
                intent.setClass(ForumUserCenterActivityX32.this,
                        ForumMyCollectActivityX32.class);
                startActivity(intent);
                break;
            }
            case R.id.titlebar_right_2:
            {
                // 跳转至设置页面
                intent.setClass(ForumUserCenterActivityX32.this,
                        SettingActivity.class);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Requests the profile with cookies, then reads Variables.space uid and username and the
     * optional extcredits map. Returns true only when a response arrived and parsing finished. A
     * missing Variables, space, uid or username, or an extcredits entry that is not an object,
     * throws JSONException and returns false. Fields set before the throw stay in mProfileX32.
     */
    private boolean getProfile()
    {
        boolean result = false;

        String url = ForumUrlHelperX32.profileUrl(this, 0);
        String response = ForumUrlHelperX32.doHttpWithCookieAndTry(this,
                url, null, 0);
        if (null != response)
        {
            LogHelper.i(TAG, response);
            try
            {
                JSONObject jsonVariables = new JSONObject(response).getJSONObject("Variables");
                JSONObject jsonSpace = jsonVariables.getJSONObject("space");
                // A profile passed in without a usable uid is reused and overwritten rather than
                // replaced.
                if (null == mProfileX32) mProfileX32 = new ForumProfileX32();
                mProfileX32.member_uid = jsonSpace.getString("uid");
                if (null != mProfileX32.member_uid)
                {
                    try
                    {
                    	// The avatar URL is built from the uid instead of being read from the
                    	// response; a non-numeric uid leaves the previous member_avatar in place.
                    	mProfileX32.member_avatar = ForumUrlHelperX32.makeAvatarUrl(this, Integer.parseInt(mProfileX32.member_uid));
                    }
                    catch (NumberFormatException e)
                    {
                        
                    	
                    }
                }
                mProfileX32.member_username = jsonSpace.getString("username");

                // The credit titles, in typeId order, are saved for the game in onPostExecute.
                JSONObject jsonExtCredits = jsonVariables.optJSONObject("extcredits");
                // A missing extcredits object leaves this list empty, which later clears the saved
                // titles.
                List<ForumExtCredits> extCredits = new ArrayList<ForumExtCredits>();
                Iterator<String> keys = jsonExtCredits == null ? null : jsonExtCredits.keys();
                while (keys != null && keys.hasNext()) {
                    String key = keys.next();
                    ForumExtCredits extCredit = new ForumExtCredits();
                    try {
                        extCredit.typeId = Integer.parseInt(key);
                    } catch (NumberFormatException e) {
                        // a non-numeric key keeps the default type id
                    }
                    // optString gives an empty string when an entry has no title, so the entry is
                    // still kept.
                    extCredit.title = jsonExtCredits.getJSONObject(key).optString("title");
                    extCredits.add(extCredit);
                }
                // JSON key order is not fixed, so sorting makes the order stable; keys "3","1","2"
                // end up as types 1, 2, 3.
                Collections.sort(extCredits, new ExtCreditComparator());
                // The shared title list is cleared only after every entry parsed, so an exception
                // in the loop keeps the previous titles.
                mExtCreditTitles.clear();
                for (ForumExtCredits extCredit : extCredits) {
                    mExtCreditTitles.add(extCredit.title);
                }

                result = true;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Orders credits by ascending typeId. Explicit comparisons avoid the overflow that subtracting
     * two ids could cause. Equal ids compare as 0, and Collections.sort is stable, so such entries
     * keep the order they were added in.
     */
    public static class ExtCreditComparator implements Comparator<ForumExtCredits>
    {

        public int compare(ForumExtCredits lsh, ForumExtCredits rsh)
        {
            return (lsh.typeId < rsh.typeId) ? -1 : (lsh.typeId > rsh.typeId) ? 1 : 0;
        }

    }
    
	/**
	 * Only the detail screen is started for a result here, so this handles that screen's result
	 * whatever the request code.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		// A result code of 1 from a started screen is passed up to this screen's caller as
		// RESULT_CODE_LOGOUT, and this screen closes with it.
		if (1 == resultCode)
		{
			setResult(ForumActivityX32.RESULT_CODE_LOGOUT);
			finish();
		}
		// super is still called after finish so the base class sees every result.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
