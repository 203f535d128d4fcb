/*
 * Runs a chat page with the user's dedicated agent. onCreate binds the send button, takes the
 * message list kept by ChatMessages for the current account, registers a broadcast receiver and
 * starts a LoadTask. LoadTask replaces that list with the server's latest messages, SendTask
 * appends the user's own message once the server accepts it, and ChatAdapter renders the list by
 * message type. The chatting flag written in onResume and onPause marks whether this page is in
 * front, and the receiver lives from onCreate to onDestroy.
 */
package com.netease.gameforums.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.model.ChatMessageEntity;
import com.netease.gameforums.util.ChatMessages;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ToastUtils;
import com.netease.gameforums.util.VIPChatUtils;
import com.netease.gameforums.util.VIPUrlHelper;
import com.netease.pushservice.core.ServiceManager;

import java.util.List;

import org.json.JSONObject;

/**
 * 与专属客服在线沟通。附加数据：value（GmProfile.getJsonString()）。
 * 打开时取最近消息（action=getMsg），发送文字消息（action=sendMsg，消息用聊天密钥加密）；
 * 在本页时推送不进通知栏（chatting=true），收到客服推送就重新取消息。
 */
public class ManagerOnlineActivity extends ManagerBaseActivity {
    /**
     * Domain given to the push service when acknowledging a message, and the prefix of the
     * broadcast action this page listens for.
     */
    private static final String PUSH_DOMAIN = "yxzs.163.com";

    private String mAccount;
    /**
     * List object obtained from ChatMessages for this account. The tasks change it in place, and
     * the adapter reads it directly after notifyDataSetChanged.
     */
    private List<ChatMessageEntity> mMessages;
    private ChatAdapter mAdapter;
    private EditText mInputEt;
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initManagerView(R.layout.manager_online_layout);
        findViewById(R.id.btn_manager_chat_send).setOnClickListener(this);
        ((TextView) findViewById(R.id.titlebar_title)).setText(mGmProfile.nickname);
        mAccount = mAppDataHelper.getAccount(this);
        mMessages = ChatMessages.getInstance(this, mAccount);
        mInputEt = (EditText) findViewById(R.id.et_manager_chat_input);
        mAdapter = new ChatAdapter();
        ((ListView) findViewById(R.id.lv_manager_chat)).setAdapter(mAdapter);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String topic = intent.getStringExtra("topic");
                // Only pushes whose topic ends in "specify" are handled; each is acknowledged to
                // the push service, and then the whole list is fetched again rather than the
                // pushed message being inserted.
                if (topic != null && topic.endsWith("specify")) {
                    ServiceManager.getInstance().ackMessage(ManagerOnlineActivity.this, PUSH_DOMAIN,
                            intent.getStringExtra("message"));
                    new LoadTask().execute();
                }
            }
        };
        // Must stay paired with the unregisterReceiver in onDestroy, otherwise the receiver
        // outlives the activity.
        registerReceiver(mReceiver, new IntentFilter(PUSH_DOMAIN + "_G7"));
        new LoadTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set while the page is in front and cleared in onPause, so the flag is true only between
        // these two callbacks.
        mAppDataHelper.putBoolean("chatting", true);
    }

    @Override
    protected void onPause() {
        mAppDataHelper.putBoolean("chatting", false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_manager_chat_send) {
            String text = mInputEt.getText().toString().trim();
            // Blank or whitespace-only input is ignored; the text stays in the box until a send
            // succeeds.
            if (text.length() > 0) {
                new SendTask(text).execute();
            }
        } else {
            // Everything else, including the title bar back button, goes to the base class.
            super.onClick(v);
        }
    }

    private String getKf() {
        // Prefers the agent id from the profile extra, then the stored bound agent id, and gives
        // an empty string when neither exists.
        return mGmProfile.gmid != null && !mGmProfile.gmid.isEmpty() ? mGmProfile.gmid
                : mAppDataHelper.getString("bind_gm_id", "");
    }

    /** 取最近 20 条消息：{code:200, data:[{id, content, time, direction, type, key}]} */
    private class LoadTask extends AsyncTask<Void, Void, List<ChatMessageEntity>> {
        @Override
        protected List<ChatMessageEntity> doInBackground(Void... params) {
            String url = VIPUrlHelper.getMessageListUrl(ManagerOnlineActivity.this, getGameId(),
                    mAppDataHelper.getString("sid", ""), getData(mAccount), getKf(), "0", "20", "0");
            return loadList(url, new ItemParser<ChatMessageEntity>() {
                @Override
                public ChatMessageEntity parse(JSONObject json) {
                    return VIPChatUtils.convertMessage(ManagerOnlineActivity.this, json);
                }
            });
        }

        @Override
        protected void onPostExecute(List<ChatMessageEntity> result) {
            if (result != null) {
                // On success the local list is replaced wholesale with the server's page; on
                // failure (null) the current messages stay on screen.
                mMessages.clear();
                mMessages.addAll(result);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private class SendTask extends AsyncTask<Void, Void, Boolean> {
        private String mText;
        /**
         * A fresh key is generated for each send and used both in the request and on the locally
         * appended entry.
         */
        private String mKey = VIPChatUtils.generateKey();

        SendTask(String text) {
            mText = text;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = VIPUrlHelper.getSendMessageUrl(ManagerOnlineActivity.this, getGameId(),
                    mAppDataHelper.getString("sid", ""), getData(mAccount), VIPChatUtils.encodeMessage(mText, mAccount),
                    "NOL", mKey, getKf());
            return isSuccess(url);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The sent message is appended locally with the current date and time instead of
                // reloading the list. The input is cleared only here, so a failed send keeps the
                // text for another try.
                mMessages.add(new ChatMessageEntity(0, 1, VIPChatUtils.getDate(), System.currentTimeMillis(), mText, mKey));
                mAdapter.notifyDataSetChanged();
                mInputEt.setText("");
            } else {
                ToastUtils.showShort(ManagerOnlineActivity.this, "发送失败");
            }
        }
    }

    private class ChatAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so alignment, visibility, text, image and click listener are all
            // reset on every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(ManagerOnlineActivity.this).inflate(R.layout.manager_chat_item, parent, false);
            }
            final ChatMessageEntity entity = mMessages.get(position);
            TextView dateTv = (TextView) convertView.findViewById(R.id.tv_manager_chat_date);
            TextView textTv = (TextView) convertView.findViewById(R.id.tv_manager_chat_text);
            ImageView imageIv = (ImageView) convertView.findViewById(R.id.iv_manager_chat_image);
            // 类型 1-3 是自己发的（靠右），4-6 是客服发的（靠左），7 是分割线
            ((LinearLayout) convertView).setGravity(entity.type <= 3 ? Gravity.RIGHT : Gravity.LEFT);
            // Example: type 7 gives a centered rule with both text and image hidden; type 5 is
            // aligned left and shows a built-in image from resourceId; type 1 is aligned right
            // with text only.
            dateTv.setGravity(entity.type == 7 ? Gravity.CENTER : Gravity.NO_GRAVITY);
            dateTv.setText(entity.type == 7 ? "————————" : entity.date);
            boolean isText = entity.type == 1 || entity.type == 4;
            textTv.setVisibility(isText ? View.VISIBLE : View.GONE);
            imageIv.setVisibility(isText || entity.type == 7 ? View.GONE : View.VISIBLE);
            // Cleared first so a recycled row that once showed a network image does not keep
            // opening it.
            imageIv.setOnClickListener(null);
            if (isText) {
                textTv.setText(entity.msg);
            } else if (entity.type == 2 || entity.type == 5) {
                imageIv.setImageResource(entity.resourceId);
            } else if (entity.type == 3 || entity.type == 6) {
                // Only URLs that pass Commons.verifyURL are loaded and made tappable; any other
                // URL just shows the placeholder.
                if (Commons.verifyURL(entity.url)) {
                    mImageLoader.get(entity.url, ImageLoader.getImageListener(imageIv,
                            R.drawable.default_img_background, R.drawable.default_img_background));
                    imageIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ManagerOnlineActivity.this, ImageViewerActivity.class);
                            // Passes a single URL without the ImageList part, so the viewer opens
                            // only this one image.
                            intent.putExtra("url", entity.url);
                            startActivity(intent);
                        }
                    });
                } else {
                    imageIv.setImageResource(R.drawable.default_img_background);
                }
            }
            return convertView;
        }
    }
}
