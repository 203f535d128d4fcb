/*
 * Checks what AppDataHelper reports from a stored login type, account and current forum game id,
 * under Robolectric's application context. Each test writes state into the helper that getInstance
 * returns and then reads it back through isLogin, isLoginAny, getAccount and getAccountForInit.
 */
package com.netease.gameforums.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.netease.gameforums.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signed-in state as every screen reads it from AppDataHelper. */
@RunWith(RobolectricTestRunner.class)
public class LoginStateTest extends AppTestSupport {

    @Test
    public void aForumAccountLoginCountsOnlyForGamesThatAllowIt() {
        Context context = RuntimeEnvironment.getApplication();
        AppDataHelper helper = AppDataHelper.getInstance(context);
        helper.setLogin("bbs", true);
        helper.setAccount("alice", "bbs");
        helper.setUsernameLoginSupportGameIds(context, "101,102");
        // 103 is not in the list set just above, so only isLoginAny and getAccountForInit still
        // see the login.
        helper.putInt("forum_game_id", 103);
        assertTrue(helper.isLoginAny(context));
        assertFalse(helper.isLogin(context, false));
        assertNull(helper.getAccount(context));
        assertEquals("alice", helper.getAccountForInit(context));

        // 102 is in the list, so isLogin with false now counts the login, while isLogin with true
        // still does not.
        helper.putInt("forum_game_id", 102);
        assertTrue(helper.isLogin(context, false));
        assertFalse(helper.isLogin(context, true));
        assertEquals("alice", helper.getAccount(context));
    }

    @Test
    public void anAccountLoginCountsEverywhereUntilLogout() {
        Context context = RuntimeEnvironment.getApplication();
        AppDataHelper helper = AppDataHelper.getInstance(context);
        helper.setLogin("urs", true);
        helper.setAccount("alice@163.com", "urs");
        assertTrue(helper.isLogin(context, true));
        assertEquals("alice@163.com", helper.getAccount(context));

        // Clearing both the account and the login flag leaves no login of any kind and an empty
        // login type.
        helper.setAccount(null, "");
        helper.setLogin(null, false);
        assertFalse(helper.isLoginAny(context));
        assertNull(helper.getAccount(context));
        assertEquals("", helper.getLoginType());
    }
}
