/*
 * Handles push-service callbacks. A successful bind stores "userId,channelId" under eqid. Each
 * pass-through message is parsed, validated and stored through PushUtils; a newly stored message
 * clears the read flag and, if notifications are on, posts a status-bar notification. onListTags
 * replaces the device's tags with the currently selected forum game id. onMessage fills
 * mMessageItem before addNotificaction reads it.
 */
package com.netease.gameservice.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.api.FrontiaPush;
import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.netease.gameforums.R;
import com.netease.gameservice.config.Configs;
import com.netease.gameservice.model.MessageItem;
import com.netease.gameservice.ui.activity.MyMessageActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.PushUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FrontiaMessageReceiver extends FrontiaPushMessageReceiver {
    public static final String TAG = FrontiaMessageReceiver.class.getSimpleName();
    private AppDataHelper mAppDataHelper;
    private HashMap<String, String> mMessageHashMap = new HashMap<String, String>();
    /**
     * Set by onMessage and read by addNotificaction for the ticker text, so onMessage must run
     * first.
     */
    private MessageItem mMessageItem;

    /**
     * 绑定请求的结果通过onBind返回，成功时保存user id和channel id。
     *
     * @param context   BroadcastReceiver的执行Context
     * @param errorCode 绑定接口返回值，0 - 成功
     * @param appid     应用id。errorCode非0时为null
     * @param userId    应用user id。errorCode非0时为null
     * @param channelId 应用channel id。errorCode非0时为null
     * @param requestId 向服务端发起的请求id
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        LogHelper.i(TAG, "appId = " + appid + " userId = " + userId + " channelId = " + channelId);
        // Saved only when both ids are present; a later bind overwrites the stored pair.
        if (userId != null && channelId != null) {
            mAppDataHelper = AppDataHelper.getInstance(context);
            String eqid = userId + "," + channelId;
            mAppDataHelper.putString("eqid", eqid);
        }
    }

    /**
     * 接收透传消息的函数。
     *
     * @param context 上下文
     * @param message 推送的消息
     * @param customContentString 自定义内容,为空或者json字符串
     */
    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        LogHelper.i(TAG, "message = " + message
                + " customContentString = " + customContentString);
        // Fetched before the empty check because addNotificaction reads this field.
        mAppDataHelper = AppDataHelper.getInstance(context);
        if (message == null || message.isEmpty()) return;
        try {
            mMessageItem = PushUtils.getMessage(message);
            if (!PushUtils.isMessageValid(mMessageItem)) return;
            // Only a message that PushUtils actually stored goes on to set the red dot and notify.
            boolean isInserted = PushUtils.insertMessage(context, mMessageItem, false);
            if (isInserted) {
                // 设置小红点
                mAppDataHelper.putBoolean("readMessage", false);
                // 是否打开信息提示
                if (mAppDataHelper.getBoolean("notify", true)) {
                    addNotificaction(context, message, mMessageItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        LogHelper.i(TAG, "title = " + title
                + " description = " + description
                + " customContentString = " + customContentString);
    }

    /**
     * setTags() 的回调函数。
     */
    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
    }

    /**
     * listTags() 的回调函数。
     */
    @Override
    public void onListTags(Context context, int errorCode,
                           List<String> tags, String requestId) {
        try {
            // -1 means no forum game is selected, and the tags are left alone. Example: id 42
            // deletes all listed tags, then sets ["42"], so the device keeps exactly one game tag.
            // errorCode is not checked.
            int selectGameId = AppDataHelper.getInstance(context).getInt("forum_game_id", -1);
            if (selectGameId != -1) {
                FrontiaPush mPush = Frontia.getPush();
                if (mPush != null) {
                    if (tags != null) mPush.deleteTags(tags);
                    List<String> tagsToSet = new ArrayList<String>();
                    tagsToSet.add(String.valueOf(selectGameId));
                    mPush.setTags(tagsToSet);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * delTags() 的回调函数。
     */
    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
    }

    /**
     * 解绑请求的回调函数
     *
     * @param context   执行Context
     * @param errorCode 错误码。0表示从云推送解绑定成功；非0表示失败。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
    }

    /**
     * Static, so one counter is shared by every receiver instance in the process. It serves as
     * both the PendingIntent request code and the notification id, so each message gets its own
     * notification instead of replacing the last. It starts again at -1 when the process restarts.
     */
    public static int notificationID = -1;

    private void addNotificaction(Context context, String message, MessageItem messageItem) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            Notification notification = new Notification();
            // 设置 statusbar 显示的icon
            if (mAppDataHelper.getInt("app_type", -1) == Configs.GAMESERVICE) {
                notification.icon = R.drawable.app_name_yxzs_push;
            } else {
                notification.icon = R.drawable.icon_push;
            }
            // 设置 statusbar 显示的文字信息
            if (mMessageItem.title != null && !mMessageItem.title.isEmpty()) {
                notification.tickerText = mMessageItem.title;
            } else {
                notification.tickerText = context.getResources().getString(R.string.message_title);
            }

            // 点击后自动清除
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            // 响铃使用的音频流
            notification.audioStreamType = Notification.STREAM_DEFAULT;

            // 是否打开声音和振动提示
            if (mAppDataHelper.getBoolean("sound", true) && mAppDataHelper.getBoolean("vibrate", true)) {
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            } else if (!mAppDataHelper.getBoolean("sound", true) && mAppDataHelper.getBoolean("vibrate", true)) {
                notification.defaults = Notification.DEFAULT_VIBRATE;
            } else if (mAppDataHelper.getBoolean("sound", true) && !mAppDataHelper.getBoolean("vibrate", true)) {
                notification.defaults = Notification.DEFAULT_SOUND;
            }

            // 设置 当用户点击 状态栏的消息后的响应
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 应用未启动时先进入启动页
            if (!mAppDataHelper.getBoolean("isStarted", false)) {
                intent.putExtra("data", message);
                intent.setClass(context, StartActivity.class);
            } else {
                intent.setClass(context, MyMessageActivity.class);
            }
            // FLAG_ONE_SHOT lets the intent fire only once, and FLAG_UPDATE_CURRENT refreshes the
            // extras of an existing intent with the same request code.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            String brief = messageItem.brief;
            // HTML in the brief is reduced to plain text; a null brief is passed on as null.
            if (messageItem.brief != null)
                brief = Html.fromHtml(messageItem.brief).toString();

            String title = messageItem.title;
            // Unlike the ticker, which falls back to a string resource, the title falls back to a
            // fixed text.
            if (messageItem.title == null || messageItem.title.isEmpty()) {
                title = "您有新消息";
            }

            // 设置 notification的标题和内容
            notification.setLatestEventInfo(context, title, brief, pendingIntent);
            // 发送通知
            notificationManager.notify(notificationID++, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
