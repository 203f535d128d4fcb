/*
 * Robolectric tests of the tasks run at launch, and of the Yixin callback screen. The statistics
 * test saves logs locally with LogHelper, runs UploadStatisticsLogTask, and compares the local
 * table with the server's statlog rows, first when the upload succeeds and then when it fails. The
 * VIP test signs in two accounts in turn and reads what CheckVipTask writes to AppDataHelper and
 * the common store.
 */
package com.netease.gameforums.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.netease.gameforums.menus.MenusTestSupport;
import com.netease.gameforums.task.CheckVipTask;
import com.netease.gameforums.task.UploadStatisticsLogTask;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.yxapi.YXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The background tasks of the launch: the VIP check, the statistics upload; and the Yixin callback screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTasksTest extends MenusTestSupport {

    /**
     * Counts the rows still waiting in statistics_log_table, closing the cursor after reading the
     * single count.
     */
    private int localLogs() {
        Cursor c = DBHelper.getDatabase(mContext).rawQuery("select count(*) from statistics_log_table", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void statisticsLogsAreSentAndDeletedOnlyWhenTheServerTakesThem() throws Exception {
        initApp(101);
        // Two logs, one with a forum id of 1001 and one of -2; both must reach the server.
        LogHelper.saveALog(mContext, 1001, "论坛");
        LogHelper.saveALog(mContext, -2, "论坛");
        new UploadStatisticsLogTask(mContext).execute();
        waitFor(() -> localLogs() == 0);
        assertEquals(2, mServer.data.rows("statlog").size());
        // Each log line starts with the game id, then the forum id, then the forum name.
        assertTrue(mServer.data.rows("statlog").get(0).get("log").startsWith("101,1001,论坛,"));
        assertEquals(Commons.getUDID(mContext), mServer.data.rows("statlog").get(0).get("deviceId"));

        // A failed upload keeps the logs for the next launch.
        LogHelper.saveALog(mContext, 1002, "论坛");
        // An upload URL the server fails on makes the upload fail.
        AppDataHelper.getInstance(mContext).putString("statistics_log_url", "http://api.forum.example/negs/log/gone");
        new UploadStatisticsLogTask(mContext).execute();
        // Nothing changes to wait for, so a fixed pause lets the task finish before checking that
        // the log was kept.
        Thread.sleep(1500);
        idle();
        assertEquals(1, localLogs());
    }

    @Test
    public void theVipCheckStoresTheAccountsServiceAndItsGm() throws Exception {
        initApp(101);
        signIn("alice@163.com");
        new CheckVipTask(mContext).execute();
        final AppDataHelper helper = AppDataHelper.getInstance(mContext);
        waitFor(() -> helper.getString("account_gameid_isvip", null) != null);
        // Alice is a VIP with GM kf1001, stored as account, game, VIP flag and GM; her GM's status
        // is cached as ONLINE.
        assertEquals("alice@163.com,101,true,kf1001", helper.getString("account_gameid_isvip", null));
        assertEquals("alice@163.com,true", helper.getString("account_hasphone", null));
        assertEquals("ONLINE", Commons.queryCommon(mContext, "gameid_kfid_101_kf1001"));

        signIn("bob@163.com");
        new CheckVipTask(mContext).execute();
        // Waits for the value to name bob, because alice's earlier value is already non-null.
        waitFor(() -> helper.getString("account_gameid_isvip", "").startsWith("bob@163.com"));
        // A non-VIP account has no GM part.
        assertEquals("bob@163.com,101,false", helper.getString("account_gameid_isvip", null));
    }

    @Test
    public void theYixinCallbackScreenToastsAMessageAndCloses() {
        YXEntryActivity callback = start(YXEntryActivity.class, new Intent());
        // The screen finishes as soon as it starts, but its callback can still be called and shows
        // a toast.
        assertTrue(callback.isFinishing());
        callback.onReceiveMessageFromYX(new cn.sharesdk.yixin.utils.YXMessage());
        assertEquals("yixin", toast());
    }
}
