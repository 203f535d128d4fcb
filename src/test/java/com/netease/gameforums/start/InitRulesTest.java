/*
 * Checks the init exchange and the app's handling of failures without going through the start
 * screens. One test runs the real init through initApp and compares what the app and the server
 * each hold for the session. The others feed InitUtils.handleInit answers it must refuse, or stop
 * the server so the CMSHelper loads fail, and assert that the stored values stay as they were.
 */
package com.netease.gameforums.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.netease.gameforums.AppTestSupport;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.CMSHelper;
import com.netease.gameforums.util.InitUtils;
import com.netease.gameforums.util.RC4Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the start rests on: the wrapped init call, and the app keeping its state when init or CMS fails. */
@RunWith(RobolectricTestRunner.class)
public class InitRulesTest extends AppTestSupport {

    @Test
    public void initRequestIsReadByTheServerAndItsAnswerIsStored() throws Exception {
        initApp(-1);
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        String sid = helper.getString("sid", null);
        assertNotNull(sid);
        // The server could read the RSA-wrapped request: it keeps the app's RC4 key for the session.
        assertEquals(helper.getString("rc4Key", null), mServer.session(sid).rc4key);
        assertTrue(helper.getString("forum_native_info2", "").contains("bbs.xinghe.example"));
        assertEquals(3, ((GameServiceApplication) mContext).getGameList().size());
    }

    @Test
    public void aFailedOrUnreadableInitLeavesTheDefaults() throws Exception {
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        // A known RC4 key, so the third answer below decrypts; only its false status should refuse
        // it.
        helper.putString("rc4Key", "0123456789abcdef0123456789abcdef");
        // Refused in turn: plain text, an answer encrypted with another key, a readable answer
        // with status false, and no answer once the server is stopped; none may store a sid or
        // forum info.
        InitUtils.handleInit(mContext, helper, "not an answer");
        InitUtils.handleInit(mContext, helper, Base64Utils.encode(RC4Utils.encryptData(
                "{\"status\":true,\"sid\":\"s1\"}".getBytes("UTF-8"), "another key")));
        InitUtils.handleInit(mContext, helper, Base64Utils.encode(RC4Utils.encryptData(
                "{\"status\":false,\"sid\":\"s2\"}".getBytes("UTF-8"), "0123456789abcdef0123456789abcdef")));
        // Stopped before getInitReturn, so the request itself fails.
        mServer.stop();
        InitUtils.handleInit(mContext, helper, InitUtils.getInitReturn(mContext, helper));
        assertNull(helper.getString("sid", null));
        assertNull(helper.getString("forum_native_info2", null));
    }

    @Test
    public void aFailedCmsLoadKeepsWhatTheLastOneStored() throws Exception {
        initApp(101);
        // Config rows stored by initApp's CMS load; the count must not change when the next loads
        // fail.
        long configRows = rows("game_config");
        mServer.stop();
        assertFalse(CMSHelper.doGetGameList(mContext));
        assertFalse(CMSHelper.doGetGameConfig(101, mContext));
        // The three games from the earlier load stay.
        assertEquals(3, rows("game_list"));
        assertEquals(configRows, rows("game_config"));
        assertTrue(configRows > 0);
    }

    /**
     * Counts a table's rows in the app's database.
     */
    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(((GameServiceApplication) mContext).getDatabase(), table);
    }
}
