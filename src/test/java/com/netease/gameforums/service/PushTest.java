/*
 * Robolectric tests of push handling. startAndBind connects the message service and runs
 * StartActivity until the device is bound on the server. Each test then sends pushes by HTTP GET
 * to the push endpoint and waits for the effects: posted notifications in the shadow
 * NotificationManager, stored messages read through PushUtils, or preference values. Because
 * pushes reach the app only through that binding, startAndBind must run before any push. Two
 * further tests check PushUtils.getMessage and isMessageValid on raw JSON, and the toast shown
 * when the network changes.
 */
package com.netease.gameforums.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.netease.gameforums.app.StartActivity;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.menus.MenusTestSupport;
import com.netease.gameforums.model.MessageItem;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.PushUtils;

import java.net.URLEncoder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import host.Services;

/** Push: the client binds the device at start through the message service, and queued pushes become notifications and messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends MenusTestSupport {

    /** The app's start as far as the push binding: the service connects, the device is bound on the server. */
    private void startAndBind() throws Exception {
        // Makes the message service for this action and package available to bind, which the push
        // binding at start needs.
        Services.bindOnDemand((Application) mContext, new Intent("netease.pomelo.push.dl.new.messageservice_V1")
                .setPackage(mContext.getPackageName()));
        start(StartActivity.class, new Intent(Intent.ACTION_MAIN));
        // A bind time above zero marks the binding as done; the server row then holds the device's
        // UDID as its account.
        waitFor(() -> AppConfig.getPushBindAccountTime(mContext, 0) > 0);
        assertEquals(Commons.getUDID(mContext), row("pushbind", "domain", "yxzs.163.com").get("account"));
        // Sets the current forum game to 101, the game the SYSTEM pushes below carry.
        AppDataHelper.getInstance(mContext).putInt("forum_game_id", 101);
    }

    /**
     * Percent-encodes Chinese text and URLs so they survive as query parameters of the push
     * request.
     */
    private static String q(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    /**
     * The shadow returns every notification posted so far, so the tests can count them as well as
     * read them.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aQueuedSystemPushShowsAsANotificationAndIsStoredAsAMessage() throws Exception {
        startAndBind();
        // A SYSTEM push for game 101 with a title, a brief and a page link.
        HttpHelper.doHttpGet("http://standin.example/push?to=all&type=SYSTEM&game=101&title=" + q("版本更新")
                + "&brief=" + q("新版本今晚上线") + "&url=" + q("http://page.forum.example/news/4101.html"));
        waitFor(() -> !notifications().isEmpty());
        Notification n = notifications().get(0);
        assertEquals("版本更新", shadowOf(n).getContentTitle());
        assertEquals("新版本今晚上线", shadowOf(n).getContentText());
        // The receiver then fetches the system messages: the new one is stored, new and unread.
        waitFor(() -> PushUtils.queryMessageItem(mContext, Integer.MAX_VALUE, 20).size() == 3);
        assertEquals("版本更新", PushUtils.queryMessageItem(mContext, Integer.MAX_VALUE, 20).get(0).title);
        assertTrue(AppConfig.getSystemMessageUnread(mContext, false));
    }

    @Test
    public void aGmChatPushNotifiesAndMarksTheGmUnreadAndAStatusPushIsStored() throws Exception {
        startAndBind();
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        helper.putInt("select_game_id", 101);
        helper.putString("bind_gm_id", "kf1001");
        // A chat push from kf1001, the GM bound for game 101, so the flag is written as
        // "game,gm,true".
        HttpHelper.doHttpGet("http://standin.example/push?to=all&type=NOL&admin=kf1001&content=" + q("您好，问题已处理"));
        waitFor(() -> !notifications().isEmpty());
        assertEquals("您好，问题已处理", shadowOf(notifications().get(0)).getContentText());
        assertEquals("101,kf1001,true", helper.getString("have_message_from_manager2", null));

        // A STATUS push stores the GM's status under gameid_kfid_<game>_<gm> and posts no
        // notification, so the count stays at 1.
        HttpHelper.doHttpGet("http://standin.example/push?to=all&type=STATUS&content=BUSY");
        waitFor(() -> "BUSY".equals(Commons.queryCommon(mContext, "gameid_kfid_101_kf1001")));
        assertEquals(1, notifications().size());
    }

    @Test
    public void twoSystemPushesAndAChatPushShowThreeNotifications() throws Exception {
        startAndBind();
        HttpHelper.doHttpGet("http://standin.example/push?to=all&type=SYSTEM&game=101&title=" + q("活动预告") + "&brief=" + q("周末双倍经验"));
        HttpHelper.doHttpGet("http://standin.example/push?to=all&type=SYSTEM&game=101&title=" + q("停服维护") + "&brief=" + q("周四上午维护"));
        // Waiting for two before the chat push shows that each system push gets its own
        // notification rather than replacing the last.
        waitFor(() -> notifications().size() == 2);
        HttpHelper.doHttpGet("http://standin.example/push?to=all&type=NOL&admin=kf1001&content=" + q("您好，问题已处理"));
        waitFor(() -> AppDataHelper.getInstance(mContext).getString("have_message_from_manager2", null) != null);
        assertEquals(3, notifications().size());
    }

    @Test
    public void noNotificationWhenPushIsSwitchedOffOrTheMessageIsInvalid() throws Exception {
        startAndBind();
        // With notify off, the message is still stored (count 3) but nothing is posted.
        AppDataHelper.getInstance(mContext).putBoolean("notify", false);
        HttpHelper.doHttpGet("http://standin.example/push?to=all&type=SYSTEM&title=" + q("静默") + "&brief=" + q("不弹出"));
        waitFor(() -> PushUtils.queryMessageItem(mContext, Integer.MAX_VALUE, 20).size() == 3);
        AppDataHelper.getInstance(mContext).putBoolean("notify", true);
        // With notify back on, a link that is not a URL is still stored (count 4) yet posts no
        // notification either.
        HttpHelper.doHttpGet("http://standin.example/push?to=all&type=SYSTEM&title=" + q("无效链接") + "&brief=b&url=notaurl");
        waitFor(() -> PushUtils.queryMessageItem(mContext, Integer.MAX_VALUE, 20).size() == 4);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void messageValidityRules() {
        // A SYSTEM message with only a brief is a text message and valid, while one with only a
        // title is not.
        MessageItem text = PushUtils.getMessage("{\"type\":\"SYSTEM\",\"brief\":\"正文\"}");
        assertEquals(PushUtils.MESSAGE_TYPE_TEXT, text.messageType);
        assertTrue(PushUtils.isMessageValid(text));
        assertFalse(PushUtils.isMessageValid(PushUtils.getMessage("{\"type\":\"SYSTEM\",\"title\":\"只有标题\"}")));
        // A GROUP message with a url is a link message, and it needs a title: the same message
        // without one is invalid.
        MessageItem link = PushUtils.getMessage("{\"type\":\"GROUP\",\"title\":\"t\",\"brief\":\"b\",\"url\":\"http://page.forum.example/a.html\"}");
        assertEquals(PushUtils.MESSAGE_TYPE_LINK, link.messageType);
        assertTrue(PushUtils.isMessageValid(link));
        assertFalse(PushUtils.isMessageValid(PushUtils.getMessage("{\"type\":\"GROUP\",\"brief\":\"b\",\"url\":\"http://page.forum.example/a.html\"}")));
        // A NOL chat's content becomes the brief, and text that is not JSON parses to null.
        assertEquals("聊天", PushUtils.getMessage("{\"type\":\"NOL\",\"content\":\"聊天\"}").brief);
        assertNull(PushUtils.getMessage("not json"));
    }

    @Test
    public void theNetworkChangeNoticeNamesTheNewNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected mobile network; the receiver names it in a toast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("当前网络为蜂窝数据", toast());
        // No active network at all gives the unavailable toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("当前网络不可用", toast());
    }
}
