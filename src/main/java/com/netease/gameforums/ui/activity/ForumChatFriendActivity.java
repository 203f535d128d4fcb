/*
 * Shows the chat-settings screen for one friend: the friend's name, UID and avatar from the
 * launching intent, a pin toggle, a link to the friend's profile and a clear-history action. Pin
 * state lives in the Commons common store under "forum_chat_top_" plus the UID. The key's presence
 * alone means pinned, and its value is the pin time in milliseconds. Clearing asks for
 * confirmation first. DeleteChatTask then sends the delete request off the UI thread, and on a
 * result code of 200 it raises the static mDeleteChat flag and unpins the chat.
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
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;

import org.json.JSONObject;

public class ForumChatFriendActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ForumChatFriendActivity.class.getSimpleName();
    private RelativeLayout mUserDetailLayout;
    private ImageView mAvatarImageView;
    private ToggleButton mTopButton;
    private String mUid;
    private String mUserName;
    private String mUserAvatarUrl;
    /**
     * Static, so it outlives this screen. It becomes true after a successful clear, and nothing in
     * this class sets it back to false.
     */
    public static boolean mDeleteChat = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_chat_friend_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        // initData must run before initListener. It sets the toggle from the stored pin state, and
        // doing that with the listener attached would rewrite the key with a new timestamp.
        initView();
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
            ((TextView) findViewById(R.id.name_textview)).setText(mUserName);
            ((TextView) findViewById(R.id.uid_textview)).setText("UID : "+mUid);
        }
        ((TextView) findViewById(R.id.titlebar_title)).setText("聊天信息");
        // The avatar is loaded from the network only when Commons.verifyURL accepts the intent's
        // URL. Otherwise, including when no URL was passed, the default avatar is shown.
        if (Commons.verifyURL(mUserAvatarUrl)) {
            ForumHelper.setImageWithUrl(this, mAvatarImageView, mUserAvatarUrl, R.drawable.noavatar_middle);
        } else {
            mAvatarImageView.setImageResource(R.drawable.noavatar_middle);
        }
        // Without a UID no key can be built, so the toggle keeps the state it has in the layout.
        if (mUid != null) {
            String key = "forum_chat_top_" + mUid;
            String value = Commons.queryCommon(this, key);
            if (value != null) {
                mTopButton.setChecked(true);
            }else {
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
                // Checking stores the current time under the key, replacing any earlier pin time,
                // and unchecking removes the key. The listener also fires when code calls
                // setChecked, as DeleteChatTask does.
                String key = "forum_chat_top_" + mUid;
                if (isChecked) {
                    Commons.insertOrReplaceCommon(ForumChatFriendActivity.this,key,String.valueOf(System.currentTimeMillis()));
                }else {
                    Commons.deleteCommon(ForumChatFriendActivity.this,key);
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
                // Integer.valueOf parses the UID string from the intent, so the profile link needs
                // a decimal integer UID.
                ForumHelper.goToUserCenter(this, Integer.valueOf(mUid), mUserName);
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
                // The request starts only after the user confirms; the cancel button just closes
                // the dialog.
                new DeleteChatTask().execute();
            }
        });
        dialog.show();
    }

    class DeleteChatTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a worker thread with the friend's UID in the URL. A null return is treated
            // by onPostExecute as no result and dropped without telling the user.
            String url = ForumUrlHelper.deleteMessageUrl(ForumChatFriendActivity.this, mUid);
            return ForumUrlHelper.doHttpWithCookieAndTry(ForumChatFriendActivity.this, url, null, 0);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                LogHelper.i(TAG, result);
                try {
                    // Success is read from result.code in the JSON reply. Any other code,
                    // malformed JSON or a missing "result" object ends with no message to the
                    // user, and any exception is only printed.
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject object = jsonObject.optJSONObject("result");
                    int code = object.optInt("code");
                    if (200 == code) {
                        mDeleteChat = true;
                        ToastUtils.showShort(ForumChatFriendActivity.this,"清空记录成功");
                        // Unchecking the toggle fires its listener, which deletes the pin key, so
                        // a cleared chat is also unpinned.
                        mTopButton.setChecked(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
