/*
 * Turns push broadcasts into stored state and status-bar notifications. The "message" extra is
 * parsed as a JSON array, and each entry's "message.content" is itself JSON text. For topics
 * ending in "specify", entries are dispatched by their "type": STATUS saves the customer-service
 * status, NOL/PEN posts a chat notification, and SYSTEM posts a system notification. Any other
 * topic treats every entry as a system message. Both notification helpers read the mMessageItem
 * field as well as their argument, so the field is assigned just before each call. Any SYSTEM or
 * public entry starts a GetSystemMessageTask once parsing ends.
 */
package com.netease.gameforums.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.netease.gameforums.R;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.config.Configs;
import com.netease.gameforums.model.MessageItem;
import com.netease.gameforums.task.GetSystemMessageTask;
import com.netease.gameforums.ui.activity.MyGmProfileActivity;
import com.netease.gameforums.ui.activity.MyMessageActivity;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.NotificationUtil;
import com.netease.gameforums.util.PushUtils;
import com.netease.gameforums.util.VIPChatUtils;
import com.netease.pushservice.core.ServiceManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 接受轮询
 */
public class PomeloMessageReceiver extends BroadcastReceiver
{
    public static final String TAG = PomeloMessageReceiver.class.getSimpleName();
    /**
     * Static, so it is shared by every receiver instance in the process. System notifications post
     * with notificationID++, so the first gets id 1, then 2, 3, and so on, and each stays as its
     * own entry, apart from the chat notification's id 0.
     */
    public static int notificationID = 1;
    private AppDataHelper mAppDataHelper;
    /**
     * Holds the most recently parsed entry and is overwritten for every array element. The
     * notification helpers take their ticker text from this field rather than from their
     * parameter.
     */
    private MessageItem mMessageItem;
    /**
     * Application context, used for the app-started check and to build GetSystemMessageTask.
     */
    private Context mAppContext;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Fields are refreshed on every broadcast so the helpers below use the current context and
        // preferences.
        mAppDataHelper = AppDataHelper.getInstance(context);
        mAppContext = context.getApplicationContext();
        String topic = intent.getStringExtra("topic");
        String message = intent.getStringExtra("message");
        LogHelper.i(TAG, "receive topic:" + topic);
        LogHelper.i(TAG, "receive message:" + message);
        ServiceManager serviceManager = ServiceManager.getInstance();
        // The service manager is initialised here, before ackMessage is called inside the loop.
        serviceManager.init(context);
        boolean newMessage = false;
        if (topic.endsWith("specify"))// 如果定位到特定用户
        {
            try
            {
                // If the message is not a JSON array, or any entry lacks a "message" object or has
                // non-JSON content, the catch below skips the rest of the batch. Entries already
                // handled keep their effects, including acks and newMessage.
                JSONArray array = new JSONArray(message);
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject arrayJSONObject = array.getJSONObject(i);
                    JSONObject messageJSONObject = arrayJSONObject.getJSONObject("message");
                    String content = messageJSONObject.optString("content");
                    // The inner "content" string is parsed a second time. The same raw string is
                    // also passed to PushUtils.getMessage.
                    JSONObject contentJSONObject = new JSONObject(content);
                    String type = contentJSONObject.optString("type");
                    LogHelper.i(TAG, type);
                    if ("STATUS".equals(type))
                    {
                        // 客服状态
                        String c = contentJSONObject.optString("content");
                        // The raw inner "content" string is stored as the status value without
                        // further parsing.
                        VIPChatUtils.saveManagerStatus(context, c);
                    }
                    else if ("NOL".equals(type) || "PEN".equals(type))
                    {
                        // 用户与客服消息沟通
                        if (!mAppDataHelper.getBoolean("chatting", false))
                        {
                            // 非在沟通界面直接通知广播(在通知栏上显示)
                            mMessageItem = PushUtils.getMessage(content);
                            if (PushUtils.isMessageValid(mMessageItem))
                            {
                                if (mAppDataHelper.getBoolean("notify", true))
                                {
                                    addChatNotification(context, mMessageItem);
                                }
                            }
                            // 当用户未在聊天界面时, 有客服未读消息
                            String admin = contentJSONObject.optString("admin");
                            int gameId = mAppDataHelper.getInt("select_game_id", 0);
                            // Stored as "gameId,admin,true". For example, game 5 and admin "a1"
                            // give "5,a1,true"; with no selected game the id part is 0.
                            mAppDataHelper.putString("have_message_from_manager2", gameId + "," + admin + "," + "true");
                        }
                    }
                    else if ("SYSTEM".equals(type))
                    {
                        mMessageItem = PushUtils.getMessage(content);
                        if (PushUtils.isMessageValid(mMessageItem))
                        {
                            if (mAppDataHelper.getBoolean("notify", true))
                            {
                                addSystemNotification(context, mMessageItem);
                            }
                        }
                        // The flag is set even when the item is invalid or notifications are
                        // switched off, so the unread count is still refreshed.
                        newMessage = true;
                    }
                    // The whole message string is acknowledged once per processed entry, so a
                    // batch of three entries sends three acks of the same payload. No ack is sent
                    // for public topics.
                    serviceManager.ackMessage(context, "yxzs.163.com", message);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else // 公共消息
        {
            try
            {
                // Public topics skip the type check, so every entry is handled as a system
                // message.
                JSONArray array = new JSONArray(message);
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject arrayJSONObject = array.getJSONObject(i);
                    JSONObject messageJSONObject = arrayJSONObject.getJSONObject("message");
                    String content = messageJSONObject.optString("content");
                    mMessageItem = PushUtils.getMessage(content);
                    if (PushUtils.isMessageValid(mMessageItem))
                    {
                        if (mAppDataHelper.getBoolean("notify", true))
                        {
                            addSystemNotification(context, mMessageItem);
                        }
                    }
                    newMessage = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // 每次有新消息时候, 都读取数据库中最新的未读数量, 如果>0 则 消息tab上显示
        if (newMessage)
        {
            // Reads the latest unread count so the message tab can show it. This runs after the
            // whole batch, even when a later entry failed to parse.
            GetSystemMessageTask task = new GetSystemMessageTask(mAppContext);
            task.execute();
        }
    }

    /**
     * 添加系统消息通知
     * 
     * @param context
     * @param mPomeloMessage
     */
    private void addSystemNotification(Context context, MessageItem mPomeloMessage)
    {
        // Any exception while building or posting the notification is caught here, so one bad item
        // does not stop the receiver's loop.
        try
        {
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            int iconId = R.drawable.icon_push;
            // The alternate push icon is chosen only when the stored app type equals
            // Configs.GAMESERVICE; the default -1 keeps icon_push.
            if (mAppDataHelper.getInt("app_type", -1) == Configs.GAMESERVICE)
            {
                iconId = R.drawable.app_name_yxzs_push;
            }

            String tickerText = "";
            if (mMessageItem.title != null && !mMessageItem.title.isEmpty())
            {
                tickerText = mMessageItem.title;
            }
            else
            {
                tickerText = context.getResources().getString(R.string.message_title);
            }

            String contentText = tickerText;

            // Resolves the sound and vibrate preferences, both defaulting to on. Both on gives
            // SOUND|VIBRATE, one on gives just that flag, and both off leaves 0.
            int defaults = 0;
            if (mAppDataHelper.getBoolean("sound", true) && mAppDataHelper.getBoolean("vibrate", true))
            {
                defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            }
            else if (!mAppDataHelper.getBoolean("sound", true) && mAppDataHelper.getBoolean("vibrate", true))
            {
                defaults = Notification.DEFAULT_VIBRATE;
            }
            else if (mAppDataHelper.getBoolean("sound", true) && !mAppDataHelper.getBoolean("vibrate", true))
            {
                defaults = Notification.DEFAULT_SOUND;
            }

            Intent notificationIntent = new Intent();
            // NEW_TASK is required because the activity is started from a receiver context, not
            // from an activity.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 应用尚未启动时先经过启动页
            if (!AppConfig.getAppStartStatus(mAppContext, false))
            {
                notificationIntent.putExtra("data", MyMessageActivity.class.getSimpleName());
                notificationIntent.setClass(context, StartActivity.class);
            }
            else
            {
                notificationIntent.setClass(context, MyMessageActivity.class);
            }

            // Request code is the notification id, with FLAG_ONE_SHOT: each PendingIntent can be sent only once.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            Notification notification;
            String messageString = mPomeloMessage.brief;
            if (mPomeloMessage.brief != null)
            {
                // Renders the HTML brief to plain text. Each object-replacement character left by
                // images becomes the 【图片】 label.
                messageString = Html.fromHtml(mPomeloMessage.brief).toString().replace("\uFFFC", "【图片】");
            }
            String messageTitle = mPomeloMessage.title;
            if (mPomeloMessage.title == null || mPomeloMessage.title.isEmpty())
            {
                messageTitle = context.getResources().getString(R.string.message_title);
            }
            notification = NotificationUtil.createNotification(context, contentIntent, messageTitle, messageString, iconId);
            notification.tickerText = contentText;
            notification.defaults = defaults;
            // This assignment replaces any flags createNotification may have set, leaving only
            // auto-cancel.
            notification.flags = notification.FLAG_AUTO_CANCEL;
            notification.audioStreamType = Notification.STREAM_DEFAULT;
            // The id is used first and then incremented, matching the request code of the
            // PendingIntent built above.
            nm.notify(notificationID++, notification);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts the customer-service chat notification. Unlike system notifications, it always uses id
     * 0 and request code 0, so each new chat message replaces the previous one.
     */
    private void addChatNotification(Context context, MessageItem mPomeloMessage)
    {
        try
        {
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            int iconId = R.drawable.icon_push;
            if (mAppDataHelper.getInt("app_type", -1) == Configs.GAMESERVICE)
            {
                iconId = R.drawable.app_name_yxzs_push;
            }

            String tickerText = "";
            if (mMessageItem.title != null && !mMessageItem.title.isEmpty())
            {
                tickerText = mMessageItem.title;
            }
            else
            {
                tickerText = context.getResources().getString(R.string.message_title_vip);
            }

            String contentText = tickerText;

            int defaults = 0;
            if (mAppDataHelper.getBoolean("sound", true) && mAppDataHelper.getBoolean("vibrate", true))
            {
                defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            }
            else if (!mAppDataHelper.getBoolean("sound", true) && mAppDataHelper.getBoolean("vibrate", true))
            {
                defaults = Notification.DEFAULT_VIBRATE;
            }
            else if (mAppDataHelper.getBoolean("sound", true) && !mAppDataHelper.getBoolean("vibrate", true))
            {
                defaults = Notification.DEFAULT_SOUND;
            }

            Intent notificationIntent = new Intent();
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 应用尚未启动时先经过启动页
            if (!AppConfig.getAppStartStatus(mAppContext, false))
            {
                notificationIntent.putExtra("data", MyGmProfileActivity.class.getSimpleName());
                notificationIntent.setClass(context, StartActivity.class);
            }
            else if (mAppDataHelper.isLogin(context, true))
            {
                notificationIntent.setClass(context, MyGmProfileActivity.class);
            }
            else
            {
                notificationIntent.putExtra("data", MyGmProfileActivity.class.getSimpleName());
                notificationIntent.setClass(context, MainActivity.class);
            }

            PendingIntent contentIntent =
                PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            Notification notification;
            // Unlike the system notification, the brief is shown as-is, without HTML conversion.
            String messageString = mPomeloMessage.brief;
            String messageTitle = mPomeloMessage.title;
            if (mPomeloMessage.title == null || mPomeloMessage.title.isEmpty())
            {
                messageTitle = context.getResources().getString(R.string.message_title_vip);
            }
            notification = NotificationUtil.createNotification(context, contentIntent, messageTitle, messageString, iconId);
            notification.tickerText = contentText;
            notification.defaults = defaults;
            notification.flags = notification.FLAG_AUTO_CANCEL;
            notification.audioStreamType = Notification.STREAM_DEFAULT;
            nm.notify(0, notification);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
