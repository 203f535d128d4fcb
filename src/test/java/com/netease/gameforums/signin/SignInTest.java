/*
 * Robolectric tests of each sign-in path and what it leaves behind: account, mobile and
 * forum-account login, the forum cookie, forum register and bind for visitors, logout, and the
 * left menu header. Every test first calls openGame101, which sets mHelper and stores game 101's
 * forum settings on HOST. login and solveCaptcha drive LoginActivity up to the picture captcha,
 * whose answer is read from the server's captcha row. Results are checked in AppDataHelper, in
 * CookiesConfig's cookies and in the server's rows.
 */
package com.netease.gameforums.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.netease.gameforums.AppTestSupport;
import com.netease.gameforums.R;
import com.netease.gameforums.app.MainForumActivity;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.config.CookiesConfig;
import com.netease.gameforums.ui.activity.ForumBindAccountActivity;
import com.netease.gameforums.ui.activity.ForumPostThreadActivityX32;
import com.netease.gameforums.ui.activity.LoginActivity;
import com.netease.gameforums.ui.activity.LoginForumActivity;
import com.netease.gameforums.ui.activity.LoginMobileActivity;
import com.netease.gameforums.ui.activity.RegisterActivity;
import com.netease.gameforums.ui.activity.SettingActivity;
import com.netease.gameforums.ui.widget.DialogForRegister;
import com.netease.gameforums.ui.widget.GSWebView;
import com.netease.gameforums.ui.widget.SecurityCodeView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.ForumUrlHelperX32;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Each way of signing in, the forum cookie, forum register and bind, logout and the left menu's header. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestSupport {
    /**
     * The forum host that openGame101 stores, and the domain of forum-only accounts such as
     * erin@HOST.
     */
    private static final String HOST = "bbs.xinghe.example";
    /**
     * Set by openGame101, so every test must call that before using it.
     */
    private AppDataHelper mHelper;

    @Test
    public void accountLoginSignsInKeepsTheAccountListAndSurvivesARestart() throws Exception {
        openGame101();
        // Three accounts saved beforehand, with alice second.
        mHelper.putString("login_accounts", "bob@163.com;alice@163.com;carol@126.com");
        // With a "from" of 3, the screen finishes with result code 3.
        LoginActivity a = login("alice@163.com", "alice123", new Intent(mContext, LoginActivity.class).putExtra("from", 3));
        waitFor(a::isFinishing);
        assertEquals(3, shadowOf(a).getResultCode());
        assertTrue(mHelper.isLogin(mContext, false));
        assertEquals("alice@163.com", mHelper.getAccount(mContext));
        assertEquals("爱丽丝", mHelper.getString("nickname", null));
        // newest first, the other saved accounts kept, three at most
        assertEquals("alice@163.com;bob@163.com;carol@126.com", mHelper.getString("login_accounts", null));
        // The server keeps a login row under the token the app stored.
        assertEquals("alice@163.com", mServer.data.rows("login", "token", mHelper.getString("loginToken", "")).get(0).get("account"));

        initApp(101); // the next start: a new session, and init says who is signed in
        assertTrue(mHelper.isLogin(mContext, false));
        assertEquals("urs", mHelper.getLoginType());
    }

    @Test
    public void accountLoginCompletesMailsAndRefusesEmptyFieldsAWrongPasswordAndAWrongCaptcha() throws Exception {
        openGame101();
        LoginActivity a = start(LoginActivity.class, new Intent(mContext, LoginActivity.class));
        AutoCompleteTextView account = a.findViewById(R.id.et_login_account);
        account.setText("alice");
        assertEquals(3, account.getAdapter().getCount());
        assertEquals("alice@163.com", account.getAdapter().getItem(0));

        // Empty fields are refused before any captcha is shown.
        a.findViewById(R.id.btn_login_login).performClick();
        assertEquals("账号和密码不能为空", toast());
        assertNull(find(a.getWindow().getDecorView(), SecurityCodeView.class));

        account.setText("alice@163.com");
        ((EditText) a.findViewById(R.id.et_login_pwd)).setText("alice999");
        a.findViewById(R.id.btn_login_login).performClick();
        // The captcha is right, so the error toast comes from the wrong password.
        solveCaptcha(a, true);
        waitFor(() -> "帐号或密码错误".equals(toast()));

        ((EditText) a.findViewById(R.id.et_login_pwd)).setText("alice123");
        a.findViewById(R.id.btn_login_login).performClick();
        // Right password but a wrong captcha: not signed in, and the screen stays open.
        solveCaptcha(a, false);
        waitFor(() -> "验证码错误，请重新选择".equals(toast()));
        assertFalse(mHelper.isLogin(mContext, false));
        assertFalse(a.isFinishing());
    }

    @Test
    public void loginScreenLinksToRegisterForgotPasswordMobileAndForumLogin() throws Exception {
        openGame101();
        LoginActivity a = start(LoginActivity.class, new Intent(mContext, LoginActivity.class));
        // The title bar's right text opens the register page in a web view.
        a.findViewById(R.id.titlebar_right_text).performClick();
        RegisterActivity register = start(RegisterActivity.class, nextStarted());
        GSWebView web = register.findViewById(R.id.wv_register_registerwebview);
        assertEquals("http://page.forum.example/register.html", shadowOf(web.getWebView()).getLastLoadedUrl());

        a.findViewById(R.id.btn_forgot_pwd).performClick();
        Intent forgot = nextStarted();
        // Forgot-password uses the register screen with type 1, which loads the password page.
        assertEquals(1, forgot.getIntExtra("type", 0));
        register = start(RegisterActivity.class, forgot);
        web = register.findViewById(R.id.wv_register_registerwebview);
        assertEquals("http://page.forum.example/retake_pw.html", shadowOf(web.getWebView()).getLastLoadedUrl());
        shows(register, "返回登录").performClick();
        // Back to login from there asks to go on to the main forum.
        assertTrue(nextStarted().getBooleanExtra(LoginActivity.GO_TO_MAINFORUM, false));

        a.findViewById(R.id.rl_login_mobile).performClick();
        assertEquals(LoginMobileActivity.class.getName(), nextStarted().getComponent().getClassName());
        a.findViewById(R.id.rl_login_account).performClick();
        assertEquals(LoginForumActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A forum-login result code returned to this screen finishes it as well.
        shadowOf(a).receiveResult(new Intent(mContext, LoginForumActivity.class), LoginActivity.RESULT_LOGIN_FORUM_CODE, null);
        assertTrue(a.isFinishing()); // a login on the forum screen closes this one too
    }

    @Test
    public void mobileLoginWithTheSmsCode() throws Exception {
        openGame101();
        LoginMobileActivity a = start(LoginMobileActivity.class, new Intent(mContext, LoginMobileActivity.class));
        EditText mobile = a.findViewById(R.id.et_login_account);
        TextView getCode = a.findViewById(R.id.tv_get_verify_code);
        mobile.setText("13800000009");
        getCode.performClick();
        // A number with no account is refused before any code is sent.
        waitFor(() -> "该手机号没有对应的账号".equals(toast()));

        mobile.setText("13800000002");
        getCode.performClick();
        waitFor(() -> "验证码已发送，请注意查收".equals(toast()));
        // After a send, the button counts down before it allows a resend.
        waitFor(() -> getCode.getText().toString().endsWith("s后可重发"));

        EditText code = a.findViewById(R.id.et_login_pwd);
        code.setText("123456");
        a.findViewById(R.id.btn_login_login).performClick();
        waitFor(() -> "验证码错误或已失效".equals(toast()));
        code.setText("000002"); // the stand-in's code: the number's last six digits
        a.findViewById(R.id.btn_login_login).performClick();
        waitFor(a::isFinishing);
        // A mobile login without a "from" finishes with result code 1.
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("mobile", mHelper.getLoginType());
        assertEquals("13800000002", mHelper.getAccount(mContext));
        assertEquals("鲍勃", mHelper.getString("nickname", null));
    }

    @Test
    public void forumAccountLoginAnswersTheSecurityQuestionFromGameConfig() throws Exception {
        openGame101();
        LoginForumActivity a = start(LoginForumActivity.class, new Intent(mContext, LoginForumActivity.class));
        Spinner question = a.findViewById(R.id.spinner_question);
        // Four security questions; the listener is called directly so the answer row's visibility
        // updates now.
        assertEquals(4, question.getCount());
        question.setSelection(1);
        question.getOnItemSelectedListener().onItemSelected(question, null, 1, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlayout_answer).getVisibility());
        ((EditText) a.findViewById(R.id.et_login_account)).setText("erin");
        ((EditText) a.findViewById(R.id.et_login_pwd)).setText("erin123");
        ((EditText) a.findViewById(R.id.et_answer)).setText("小黑");
        a.findViewById(R.id.btn_login_login).performClick();
        solveCaptcha(a, true);
        // A wrong answer is refused after a correct captcha.
        waitFor(() -> "安全提问回答错误".equals(toast()));

        ((EditText) a.findViewById(R.id.et_answer)).setText("小红");
        a.findViewById(R.id.btn_login_login).performClick();
        solveCaptcha(a, true);
        waitFor(a::isFinishing);
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("bbs", mHelper.getLoginType());
        // A forum-only login is stored as type "bbs", with the account made of the forum name, "@"
        // and the host.
        assertEquals("erin@" + HOST, mHelper.getAccount(mContext));
    }

    @Test
    public void forumCookieIsFetchedOnceWhenTheForumAnswersAsToAGuest() throws Exception {
        openGame101();
        waitFor(login("alice@163.com", "alice123", new Intent(mContext, LoginActivity.class))::isFinishing);
        assertEquals("xh_auth=", CookiesConfig.getCookies(mContext).auth); // a login drops the old forum cookie
        // Reading the profile through the cookie helper fetches the forum cookie; member_uid 1
        // means the forum now sees alice rather than a guest.
        JSONObject profile = new JSONObject(ForumUrlHelperX32.doHttpWithCookieAndTry(mContext,
                ForumUrlHelperX32.profileUrl(mContext, 0), null, 0));
        assertEquals("1", profile.getJSONObject("Variables").getString("member_uid"));
        // Both cookies carry the "xh_" prefix that openGame101 stores as forum_cookiepre.
        assertEquals("xh_saltkey=auth-alice-7f3a;xh_auth=auth-alice-7f3a", CookiesConfig.getCookies(mContext).cookie);
        assertEquals(Constants.IS_FORUM_USER, mHelper.getInt("forum_is_visitor", 0));
    }

    @Test
    public void aVisitorGetsTheRegisterPopupAndRegistersAForumName() throws Exception {
        openGame101();
        // Dave has no forum name, so the forum treats him as a visitor.
        waitFor(login("dave@163.com", "dave123", new Intent(mContext, LoginActivity.class))::isFinishing);
        DialogForRegister dialog = registerPopup();
        assertEquals(Constants.IS_FORUM_VISTOR, mHelper.getInt("forum_is_visitor", 0));
        TextView tips = dialog.findViewById(R.id.tips_textview);
        // A one-letter name is refused at once, without waiting for the server.
        register(dialog, "d");
        assertEquals("抱歉，您的昵称设置较短噢～", tips.getText().toString());
        register(dialog, "alice");
        waitFor(() -> "用户昵称有重复，请重新输入".equals(tips.getText().toString()));
        // The server checks the next two names, refusing a duplicate and then a name with special
        // characters.
        register(dialog, "dave!!");
        waitFor(() -> "用户昵称包含敏感字符，请重新输入".equals(tips.getText().toString()));
        register(dialog, "大卫船长");
        waitFor(() -> dialog.getState() == DialogForRegister.DONE);
        assertEquals("注册成功，欢迎你\"大卫船长\"", ((TextView) dialog.findViewById(R.id.result_textview)).getText().toString());
        dialog.findViewById(R.id.rlayout_confirm).performClick();
        Map<String, String> dave = mServer.data.rows("user", "account", "dave@163.com").get(0);
        assertEquals("大卫船长", dave.get("username"));
        // The server gave the new forum user uid 5.
        assertEquals("5", dave.get("uid"));
        // the screen reloads as the new forum user
        waitFor(() -> CookiesConfig.getCookies(mContext).auth.equals("xh_auth=" + dave.get("auth")));
        assertEquals(Constants.IS_FORUM_USER, mHelper.getInt("forum_is_visitor", 0));
    }

    @Test
    public void aVisitorBindsAForumOnlyAccountFromThePopup() throws Exception {
        openGame101();
        waitFor(login("dave@163.com", "dave123", new Intent(mContext, LoginActivity.class))::isFinishing);
        // The popup's bind link opens the bind screen instead of registering.
        registerPopup().findViewById(R.id.tv_bind).performClick();
        ForumBindAccountActivity a = start(ForumBindAccountActivity.class, nextStarted());
        ((EditText) a.findViewById(R.id.et_login_account)).setText("erin");
        ((EditText) a.findViewById(R.id.et_login_pwd)).setText("erin000");
        a.findViewById(R.id.btn_login_login).performClick();
        waitFor(() -> "论坛帐号或密码错误".equals(toast()));
        ((EditText) a.findViewById(R.id.et_login_pwd)).setText("erin123");
        Spinner question = a.findViewById(R.id.spinner_question);
        question.setSelection(1);
        question.getOnItemSelectedListener().onItemSelected(question, null, 1, 1);
        ((EditText) a.findViewById(R.id.et_answer)).setText("小红");
        a.findViewById(R.id.btn_login_login).performClick();
        waitFor(a::isFinishing);
        assertEquals("绑定成功", toast());
        // Binding puts the forum name erin on dave's server account.
        assertEquals("erin", mServer.data.rows("user", "account", "dave@163.com").get(0).get("username"));
        // Fetches the cookie again so the bound account's auth is loaded.
        CookiesConfig.getNetWorkCookieData(mContext);
        assertEquals("xh_auth=auth-erin-2b8d", CookiesConfig.getCookies(mContext).auth);
    }

    @Test
    public void logoutEndsTheLoginHereAndOnTheServer() throws Exception {
        openGame101();
        waitFor(login("alice@163.com", "alice123", new Intent(mContext, LoginActivity.class))::isFinishing);
        // Kept before logout to check that the server drops this login.
        String token = mHelper.getString("loginToken", "");
        // Fetches a forum cookie first, so the logout has one to clear.
        CookiesConfig.getNetWorkCookieData(mContext);
        SettingActivity a = start(SettingActivity.class, new Intent(mContext, SettingActivity.class));
        a.findViewById(R.id.btn_setting_logout).performClick();
        waitFor(() -> "已退出登录".equals(toast()));
        assertFalse(mHelper.isLogin(mContext, false));
        assertEquals("", mHelper.getString("loginToken", null));
        assertEquals("xh_auth=", CookiesConfig.getCookies(mContext).auth);
        assertTrue(mServer.data.rows("login", "token", token).isEmpty());
        // After a restart the app is still signed out.
        initApp(101);
        assertFalse(mHelper.isLogin(mContext, false));
    }

    @Test
    public void leftMenuHeaderShowsTheLoginEntryThenTheSignedInForumName() throws Exception {
        openGame101();
        ActivityController<MainForumActivity> home = Robolectric.buildActivity(MainForumActivity.class,
                new Intent(mContext, MainForumActivity.class)).setup();
        // Runs the main looper for one second so the home screen finishes its layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // laid out
        // the menu opens without its slide (no frames are drawn here to move it)
        ((DrawerLayout) home.get().findViewById(R.id.id_drawerLayout)).openDrawer(Gravity.LEFT, false);
        TextView name = home.get().findViewById(R.id.tv_nickname);
        waitFor(() -> "立即登录".equals(name.getText().toString()));
        // Drains the activities the home started, so nextStarted below returns the one the name
        // click starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the home started before
        }
        name.performClick();
        LoginActivity a = login("alice@163.com", "alice123", nextStarted());
        waitFor(a::isFinishing);
        // Pausing and resuming the home refreshes the header with the signed-in forum name.
        home.pause().resume(); // back on the home, its menu still open
        waitFor(() -> "alice".equals(name.getText().toString()));
    }

    // ---------------------------------------------------------------- helpers

    /** Game 101's X3.2 forum chosen, as ForumSectionWidget.setForumParam stores it. */
    private void openGame101() {
        // Stores the forum settings the forum requests depend on: API URL, host, cookie prefix,
        // bind type and new-API flag.
        initApp(101);
        mHelper = AppDataHelper.getInstance(mContext);
        mHelper.putString("forum_host_url", "http://" + HOST + "/api/mobile/index.php?");
        mHelper.putString("forum_host", HOST);
        mHelper.putString("forum_cookiepre", "xh_");
        mHelper.putString("forum_bintype", "1");
        mHelper.putBoolean("forum_new_api", true);
    }

    /**
     * Fills in the fields, presses login and answers the captcha correctly, then returns without
     * waiting for the result.
     */
    private LoginActivity login(String account, String password, Intent intent) throws Exception {
        LoginActivity a = start(LoginActivity.class, intent);
        ((EditText) a.findViewById(R.id.et_login_account)).setText(account);
        ((EditText) a.findViewById(R.id.et_login_pwd)).setText(password);
        a.findViewById(R.id.btn_login_login).performClick();
        solveCaptcha(a, true);
        return a;
    }

    /** Picks the tiles the captcha's top row asks for (the answer the server keeps for this sid), or the reverse. */
    private void solveCaptcha(Activity a, boolean right) throws Exception {
        SecurityCodeView view = find(a.getWindow().getDecorView(), SecurityCodeView.class);
        // The tile tagged 9 having an image means the captcha tiles have loaded.
        waitFor(() -> ((ImageView) view.findViewWithTag(9)).getDrawable() != null);
        String answer = mServer.data.rows("captcha").get(0).get("answer");
        // Each answer digit is a tile's tag, so "371" clicks tiles 3, 7 and 1; a wrong answer
        // clicks them reversed, 1, 7 and 3.
        for (char c : (right ? answer : new StringBuilder(answer).reverse().toString()).toCharArray()) {
            view.findViewWithTag(c - '0').performClick();
        }
        findText(view, "确定").performClick();
    }

    /** A visitor opens the new-thread screen: the forum sees a guest, the cookie service says visitor. */
    private DialogForRegister registerPopup() throws Exception {
        // Opens the new-thread screen for forum 2 as dave, which brings up the register popup.
        start(ForumPostThreadActivityX32.class, new Intent(mContext, ForumPostThreadActivityX32.class)
                .putExtra("fid", 2).putExtra("forumname", "综合讨论"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogForRegister);
        return (DialogForRegister) ShadowDialog.getLatestDialog();
    }

    /**
     * Types a name into the popup and confirms it; the caller checks the tips or state afterwards.
     */
    private static void register(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.content_edittext)).setText(name);
        dialog.findViewById(R.id.rlayout_confirm).performClick();
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
