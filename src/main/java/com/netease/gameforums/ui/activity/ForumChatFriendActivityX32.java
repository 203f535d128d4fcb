/*
 * Shows the chat-settings screen for the newer forum API: the friend's name, UID and avatar from
 * the launching intent, a pin toggle, a profile link and a clear-history action. It differs from
 * ForumChatFriendActivity in three ways: it also takes a "formHash" extra that goes into the
 * delete URL built by ForumUrlHelperX32, it opens the profile through ForumUrlHelperX32 with the
 * avatar URL, and it reads a different reply format. Pin state is the presence of the
 * "forum_chat_top_" plus UID key in the Commons common store, whose value is the pin time. After
 * confirmation, DeleteChatTask sends the request off the UI thread. A reply whose
 * Message.messageval contains "success" sets mDeleteChat and unpins; any other reply shows
 * Message.messagestr as a toast.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.ui.widget.DialogNormal;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;

import org.json.JSONObject;

public class ForumChatFriendActivityX32 extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ForumChatFriendActivityX32.class.getSimpleName();
    private RelativeLayout mUserDetailLayout;
    private ImageView mAvatarImageView;
    private ToggleButton mTopButton;
    private String mUid;
    private String mUserName;
    private String mUserAvatarUrl;
    /**
     * Taken from the "formHash" intent extra and passed unchanged into the delete URL; it stays
     * null when the extra is absent.
     */
    private String mFormHash;
    /**
     * Static and separate from the flag of the same name in ForumChatFriendActivity. It becomes
     * true after a successful clear here and is never reset in this class.
     */
    public static boolean mDeleteChat = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_chat_friend_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        initView();
        // Order matters here. initData sets the toggle from storage before initListener attaches
        // the listener, so opening the screen does not overwrite the stored pin time.
        initData();
        initListener();
    }

    private void initView() {
        mTopButton = (ToggleButton) findViewById(R.id.top_chat_togglebutton);
        mAvatarImageView = (ImageView) findViewById(R.id.friend_avatar_imageview);
        mUserDetailLayout = (RelativeLayout) findViewById(R.id.user_detial_layout);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mUid = intent.getStringExtra("uid");
            mUserName = intent.getStringExtra("userName");
            mUserAvatarUrl = intent.getStringExtra("userAvatarUrl");
            mFormHash = intent.getStringExtra("formHash");
            ((TextView) findViewById(R.id.name_textview)).setText(mUserName);
            ((TextView) findViewById(R.id.uid_textview)).setText("UID : " + mUid);
        }
        ((TextView) findViewById(R.id.titlebar_title)).setText("聊天信息");
        // The network image is used only when Commons.verifyURL accepts the URL; a missing or
        // rejected URL shows the default avatar.
        if (Commons.verifyURL(mUserAvatarUrl)) {
            ForumHelper.setImageWithUrl(this, mAvatarImageView, mUserAvatarUrl, R.drawable.noavatar_middle);
        } else {
            mAvatarImageView.setImageResource(R.drawable.noavatar_middle);
        }
        // With no UID the toggle is left in its layout state, because no storage key can be
        // formed.
        if (mUid != null) {
            String key = "forum_chat_top_" + mUid;
            String value = Commons.queryCommon(this, key);
            if (value != null) {
                mTopButton.setChecked(true);
            } else {
                mTopButton.setChecked(false);
            }
        }
    }

    private void initListener() {
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.clear_chat_layout)).setOnClickListener(this);
        mUserDetailLayout.setOnClickListener(this);
        mTopButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking writes the current time in milliseconds, replacing any earlier value,
                // and unchecking deletes the key. The listener also runs on programmatic
                // setChecked calls, such as the one after a successful clear.
                String key = "forum_chat_top_" + mUid;
                if (isChecked) {
                    Commons.insertOrReplaceCommon(ForumChatFriendActivityX32.this, key, String.valueOf(System.currentTimeMillis()));
                } else {
                    Commons.deleteCommon(ForumChatFriendActivityX32.this, key);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_back_btn: {
                onBackPressed();
                break;
            }
            case R.id.clear_chat_layout: {
                onClearPressed();
                break;
            }
            case R.id.user_detial_layout: {
                // Integer.valueOf requires the UID extra to be a decimal integer string. The
                // avatar URL is handed on along with the id and name.
                ForumUrlHelperX32.goToUserCenter(this, Integer.valueOf(mUid), mUserName, mUserAvatarUrl);
                break;
            }
            default:
                break;
        }
    }

    private void onClearPressed() {
        final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
        dialog.setData("提醒", "您正在删除与" + mUserName + "小伙伴儿的聊天记录！", "取消", "确定");
        dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.mRightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // Runs only from the confirm button; the cancel button only dismisses the dialog.
                new DeleteChatTask().execute();
            }
        });
        dialog.show();
    }

    private class DeleteChatTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a worker thread. Both the UID and the form hash go into the URL, and a null
            // reply is ignored by onPostExecute.
            String url = ForumUrlHelperX32.deleteMessageUrl(ForumChatFriendActivityX32.this, mUid, mFormHash);
            return ForumUrlHelperX32.doHttpWithCookieAndTry(ForumChatFriendActivityX32.this, url, null, 0);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                LogHelper.i(TAG, result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The outcome is decided by a substring test, so any messageval that contains
                    // "success", for example "delete_success", counts as a successful clear.
                    JSONObject object = jsonObject.optJSONObject("Message");
                    String messageVal = object.optString("messageval");
                    if (messageVal != null && messageVal.contains("success")) {
                        mDeleteChat = true;
                        ToastUtils.showShort(ForumChatFriendActivityX32.this, "清空记录成功");
                        // Unchecking fires the toggle listener, which deletes the pin key, so
                        // clearing also unpins the chat.
                        mTopButton.setChecked(false);
                    } else {
                        // optString gives an empty string for a missing key, so this toast can be
                        // blank. A missing Message object or malformed JSON throws instead, and
                        // the exception is only printed.
                        String messageStr = object.optString("messagestr");
                        ToastUtils.showShort(ForumChatFriendActivityX32.this, messageStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
