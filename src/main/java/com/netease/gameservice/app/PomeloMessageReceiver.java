/*
 * Handles push broadcasts that carry a topic and a message holding a JSON array. For topics ending
 * in "specify", each element's inner content is parsed and dispatched by type: manager status is
 * stored, chat messages raise a chat notification and record the manager, system messages raise a
 * system notification, and each element is acknowledged. Other topics go to saveAndNotice, which
 * stores each valid item and notifies only when insertion succeeds. Both notification builders
 * read the sound, vibrate and isStarted flags from AppDataHelper and rely on mMessageItem having
 * been set to the item passed in.
 */
package com.netease.gameservice.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.netease.gameforums.R;
import com.netease.gameservice.config.Configs;
import com.netease.gameservice.model.MessageItem;
import com.netease.gameservice.ui.activity.MyGmProfileActivity;
import com.netease.gameservice.ui.activity.MyMessageActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.PushUtils;
import com.netease.gameservice.util.VIPChatUtils;
import com.netease.pushservice.core.ServiceManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class PomeloMessageReceiver extends BroadcastReceiver {
	/**
	 * Static, so it lasts as long as the process. The first system notification uses -1, then each
	 * one takes the next lower id. Chat notifications always use 0.
	 */
	public static int notificationID = -1;
    public static final String TAG = PomeloMessageReceiver.class.getSimpleName();
	private AppDataHelper mAppDataHelper;
	private ServiceManager serviceManager;
	/**
	 * Set from each parsed element just before a notification call. The builders read its title
	 * for the ticker text, so it must hold the same item that is passed as the argument.
	 */
	private MessageItem mMessageItem;

	@Override
	public void onReceive(Context context, Intent intent) {
		mAppDataHelper = AppDataHelper.getInstance(context);
		String topic = intent.getStringExtra("topic");
		String message = intent.getStringExtra("message");
		serviceManager = ServiceManager.getInstance();
		serviceManager.init(context);

		LogHelper.i(TAG, "receive topic:" + topic);
		LogHelper.i(TAG, "receive message:" + message);
		// Topics ending in specify carry typed content; every other topic is treated as a plain
		// list of messages.
		if (topic.endsWith("specify")) {
			try {
				JSONArray messageArray = new JSONArray(message);
				for (int i = 0; i < messageArray.length(); i++) {
					// Each array element must hold a message object whose content field is itself
					// a JSON string, which is parsed again below. A parse failure ends the loop,
					// so the remaining elements are skipped.
					JSONObject jsonMessage = messageArray.getJSONObject(i).getJSONObject("message");
					String content = jsonMessage.optString("content");
					JSONObject contentObject = new JSONObject(content);
					String type = contentObject.optString("type");
					LogHelper.i(TAG, type);
					
					if("STATUS".equals(type)){
						//客服状态
						String status = contentObject.optString("content");
						VIPChatUtils.saveManagerStatus(context, status);
					}else if("NOL".equals(type) || "PEN".equals(type)){
						//用户消息，在聊天界面则不creatNotification、不计数
						if(!mAppDataHelper.getBoolean("chatting", false)){
							mMessageItem = PushUtils.getMessage(content);
							// Notifications are on unless notify has been stored as false.
							if (PushUtils.isMessageValid(mMessageItem) && mAppDataHelper.getBoolean("notify", true)) {
								addChatNotification(context, mMessageItem);
							} 
							String managerid = contentObject.optString("admin");
							int id = mAppDataHelper.getInt("select_game_id", 0);
							// Stored as game id, manager id and true joined by commas: game 12 and
							// admin m7 give "12,m7,true". A missing game id gives 0.
							mAppDataHelper.putString("have_message_from_manager2", id+","+managerid+",true");
						}
					}else if("SYSTEM".equals(type)){
						// The flag is marked unread even when the item is invalid or notifications
						// are off.
						mAppDataHelper.putBoolean("readMessage", false);
						mMessageItem = PushUtils.getMessage(content);
						if (PushUtils.isMessageValid(mMessageItem) && mAppDataHelper.getBoolean("notify", true)) {
							addSystemNotification(context, mMessageItem);
						} 
					}
					
					// ack message
					serviceManager.ackMessage(context, "push-domain.example", message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		else {
			// insert message to database and notice user
			saveAndNotice(context, message, false);
		}
	}

	private void saveAndNotice(Context context, String message, boolean isSpecify) {
		try {
			JSONArray messageArray = new JSONArray(message);
			for (int i = 0; i < messageArray.length(); i++) {
				JSONObject jsonMessage = messageArray.getJSONObject(i).getJSONObject("message");
				String content = jsonMessage.optString("content");
				mMessageItem = PushUtils.getMessage(content);
				// The item is marked unread and shown only when insertion reports success, so a
				// false return produces no notification.
				if (PushUtils.isMessageValid(mMessageItem)) {
					boolean insert = PushUtils.insertMessage(context, mMessageItem, isSpecify);
					if (insert) {
						mAppDataHelper.putBoolean("readMessage", false);
						if (mAppDataHelper.getBoolean("notify", true)) {
							addSystemNotification(context, mMessageItem);
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void addSystemNotification(Context context, MessageItem messageItem) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// 创建Notification的对象
			int icon;
			String tickerText;
			// 定义Notification的各种属性
			Notification notification = new Notification();

			// The app type stored in AppDataHelper picks the status bar icon. A missing value (-1)
			// falls through to the generic icon.
			if (mAppDataHelper.getInt("app_type", -1) == Configs.GAMESERVICE) {
				icon = R.drawable.app_name_yxzs_push;
			} else {
				icon = R.drawable.icon_push;
			}

			if (mMessageItem.title != null && !mMessageItem.title.isEmpty()) {
				tickerText = mMessageItem.title;
			} else {
				tickerText = context.getResources().getString(R.string.message_title);

			}

			notification.icon = icon;
			notification.tickerText = tickerText;

			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.audioStreamType = Notification.STREAM_DEFAULT;

			// Sound and vibrate both default to on. Both on sets both defaults, one on sets only
			// that one, and with both off no branch sets defaults.
			if (mAppDataHelper.getBoolean("sound", true) && mAppDataHelper.getBoolean("vibrate", true)) {
				notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
			} else if (!mAppDataHelper.getBoolean("sound", true)
					&& mAppDataHelper.getBoolean("vibrate", true)) {
				notification.defaults = Notification.DEFAULT_VIBRATE;
			} else if (mAppDataHelper.getBoolean("sound", true)
					&& !mAppDataHelper.getBoolean("vibrate", true)) {
				notification.defaults = Notification.DEFAULT_SOUND;
			}

			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// If the app has not been started, a tap opens StartActivity with MyMessageActivity's
			// simple name in the data extra; otherwise it opens the message list directly.
			if (!mAppDataHelper.getBoolean("isStarted", false)) {
				intent.putExtra("data", MyMessageActivity.class.getSimpleName());
				intent.setClass(context, StartActivity.class);
			} else {
				intent.setClass(context, MyMessageActivity.class);
			}
			// Every notification uses its own id as request code. With FLAG_ONE_SHOT the
			// PendingIntent can be sent only once.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, intent,
					PendingIntent.FLAG_ONE_SHOT);
			String briefString = messageItem.brief;
			if (messageItem.brief != null) {
				// The brief may contain HTML and is reduced to plain text; a null brief is passed
				// on unchanged.
				briefString = Html.fromHtml(messageItem.brief).toString();
			}
			String titleString = messageItem.title;
			if (messageItem.title == null || messageItem.title.isEmpty()) {
				titleString = "您有新消息";
			}

			notification.setLatestEventInfo(context, titleString, briefString, pendingIntent);
			// The current id is used and then decremented, so the next system notification gets a
			// new id and does not replace this one.
			manager.notify(notificationID--, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@SuppressWarnings("deprecation")
	private void addChatNotification(Context context, MessageItem messageItem) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// 创建Notification的对象
			int icon;
			String tickerText;
			// 定义Notification的各种属性
			Notification notification = new Notification();

			if (mAppDataHelper.getInt("app_type", -1) == Configs.GAMESERVICE) {
				icon = R.drawable.app_name_yxzs_push;
			} else {
				icon = R.drawable.icon_push;
			}

			if (mMessageItem.title != null && !mMessageItem.title.isEmpty()) {
				tickerText = mMessageItem.title;
			} else {
				tickerText = context.getResources().getString(R.string.message_title_vip);

			}

			notification.icon = icon;
			notification.tickerText = tickerText;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.audioStreamType = Notification.STREAM_DEFAULT;

			if (mAppDataHelper.getBoolean("sound", true) && mAppDataHelper.getBoolean("vibrate", true)) {
				notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
			} else if (!mAppDataHelper.getBoolean("sound", true)
					&& mAppDataHelper.getBoolean("vibrate", true)) {
				notification.defaults = Notification.DEFAULT_VIBRATE;
			} else if (mAppDataHelper.getBoolean("sound", true)
					&& !mAppDataHelper.getBoolean("vibrate", true)) {
				notification.defaults = Notification.DEFAULT_SOUND;
			}

			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// There are three routes: if not started, the tap goes through StartActivity; if
			// logged in, it opens the profile directly; otherwise MainActivity opens the profile
			// from its data extra.
			if (!mAppDataHelper.getBoolean("isStarted", false)) {
				intent.putExtra("data", MyGmProfileActivity.class.getSimpleName());
				intent.setClass(context, StartActivity.class);
			} else if(mAppDataHelper.getBoolean("isLogin", false)) {
				intent.setClass(context, MyGmProfileActivity.class);
			}else{
				intent.putExtra("data", MyGmProfileActivity.class.getSimpleName());
				intent.setClass(context, MainActivity.class);
			}
			
			// The request code and the notification id are both 0, so each new chat notification
			// replaces the previous one in the status bar.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_ONE_SHOT);
			// Unlike system notifications, the chat brief is shown as received, with no HTML
			// conversion.
			String briefString = messageItem.brief;
			String titleString = messageItem.title;
			if (messageItem.title == null || messageItem.title.isEmpty()) {
				titleString = "您的专属经理给您留言了，请查看！";
			}

			notification.setLatestEventInfo(context, titleString, briefString, pendingIntent);
			manager.notify(0, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
