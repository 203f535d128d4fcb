/*
 * Drives SettingActivity under Robolectric. Each test starts the screen with settings(), acts on
 * its views or dialogs, then checks what the screen shows and what AppDataHelper or the server's
 * data rows hold. Persistence is proved by finishing the activity and starting a fresh one that
 * must read the same preferences back. The update test follows the click into a started
 * DownloadService, which it builds and runs itself, and then waits on its notification.
 * versionIsNew is checked directly, with no screen.
 */
package com.netease.gameforums.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.netease.gameforums.R;
import com.netease.gameforums.app.DownloadService;
import com.netease.gameforums.ui.activity.AboutActivity;
import com.netease.gameforums.ui.activity.LoginActivity;
import com.netease.gameforums.ui.activity.QRCodeActivity;
import com.netease.gameforums.ui.activity.RegisterActivity;
import com.netease.gameforums.ui.activity.SettingActivity;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.UpdateUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings: the switches and the picture mode, clearing the cache, the update check and download, QR code, about, login/logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends MenusTestSupport {

    /**
     * Each call builds a new activity instance, so a call made after finish() shows only what the
     * earlier instance left in stored preferences.
     */
    private SettingActivity settings() throws Exception {
        return start(SettingActivity.class, new Intent(mContext, SettingActivity.class));
    }

    /**
     * Casts to ToggleButton, so only ids of toggle views may be passed; any other view type throws
     * ClassCastException.
     */
    private static boolean checked(SettingActivity s, int id) {
        return ((ToggleButton) s.findViewById(id)).isChecked();
    }

    @Test
    public void switchesAndPictureModeAreKeptAfterARestart() throws Exception {
        initApp(101);
        SettingActivity s = settings();
        // Push and sound both start on; these are the values the test then changes.
        assertTrue(checked(s, R.id.btn_setting_sendswitch) && checked(s, R.id.btn_setting_soundswitch));
        s.findViewById(R.id.btn_setting_soundswitch).performClick();
        s.findViewById(R.id.rlayout_forum_image_type).performClick();
        // Picks the third picture type in the dialog, which stores 3 and makes the row show "低";
        // both are checked again after the restart.
        clickInDialog(mContext.getString(R.string.image_type3));
        shows(s, "低");
        s.finish();

        // The new instance must restore sound off and the picture mode from storage, while the
        // switches left untouched stay on.
        s = settings();
        assertTrue(checked(s, R.id.btn_setting_sendswitch));
        assertFalse(checked(s, R.id.btn_setting_soundswitch));
        assertTrue(checked(s, R.id.btn_setting_shakeswitch));
        shows(s, "低");
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        // The defaults passed here (true and 1) differ from the expected values, so these asserts
        // fail if nothing was written.
        assertFalse(helper.getBoolean("sound", true));
        assertEquals(3, helper.getInt("forum_image_types", 1));

        // Push off turns sound and vibrate off and hides them; that too is kept.
        s.findViewById(R.id.btn_setting_sendswitch).performClick();
        // The sub-settings block is hidden at once on the click, before any restart.
        assertEquals(View.GONE, s.findViewById(R.id.llayout_setting_sendsetting).getVisibility());
        s.finish();
        s = settings();
        // After the restart, push and vibrate both read off and storage holds false for both keys;
        // the default true would fail the assert if either key was never written.
        assertFalse(checked(s, R.id.btn_setting_sendswitch) || checked(s, R.id.btn_setting_shakeswitch));
        assertFalse(helper.getBoolean("notify", true) || helper.getBoolean("vibrate", true));
    }

    @Test
    public void clearingTheCacheShowsItsSizeAndEmptiesIt() throws Exception {
        initApp(101);
        // Writes 3*1024*1024/2 = 1,572,864 bytes, which is 1.5 MB in 1024-based units, so the
        // cache row shows "(1.5MB)".
        FileOutputStream out = new FileOutputStream(new File(mContext.getCacheDir(), "picture.bin"));
        out.write(new byte[3 * 1024 * 1024 / 2]);
        out.close();
        SettingActivity s = settings();
        shows(s, "(1.5MB)");
        s.findViewById(R.id.rlayout_setting_clearcachelayout).performClick();
        // Confirming the dialog empties the cache: the size then reads 0.0MB and the file no
        // longer exists.
        clickInDialog("确定");
        shows(s, "(0.0MB)");
        assertFalse(new File(mContext.getCacheDir(), "picture.bin").exists());
    }

    @Test
    public void theUpdateCheckDownloadsTheNewerVersionFromTheServer() throws Exception {
        // Before the app starts, this GET sets the version (1.1.0) and the URL-encoded tip text
        // that the update check later shows in its dialogs.
        HttpHelper.doHttpGet("http://standin.example/release?version=1.1.0&tips=" + java.net.URLEncoder.encode("新增签到", "UTF-8"));
        initApp(101);
        SettingActivity s = settings();
        s.findViewById(R.id.rlayout_setting_versionchecklayout).performClick();
        // Each clickInDialog acts on the latest dialog, so these three clicks go in turn through
        // the version prompt, the tip text and the update button.
        clickInDialog("发现新版本 1.1.0");
        clickInDialog("新增签到");
        clickInDialog("立即更新");
        // Android creates the service the screen started; it downloads the APK in the background.
        Intent started = shadowOf((android.app.Application) mContext).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the test builds DownloadService
        // from the recorded intent and calls onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        final NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // All three conditions must hold: the download is done, a notification exists, and its
        // text has become the finished message. get(0) runs only after the isEmpty check, so it
        // cannot throw.
        waitFor(() -> DownloadService.isDone() && !shadowOf(nm).getAllNotifications().isEmpty()
                && "下载完成，点击安装".equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText()));
        Notification done = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(mContext.getString(R.string.app_name), shadowOf(done).getContentTitle());
        // The APK is found by name anywhere under external storage and must be exactly 200 KiB
        // (204,800 bytes).
        assertEquals(200 * 1024, findApk(android.os.Environment.getExternalStorageDirectory(), mContext.getPackageName() + ".apk").length());
    }

    /**
     * Depth-first search. A directory is searched fully before its later siblings, and the first
     * file whose name matches is returned. Null comes back when nothing matches or when listFiles
     * returns null.
     */
    private static File findApk(File dir, String name) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File found = files[i].isDirectory() ? findApk(files[i], name) : name.equals(files[i].getName()) ? files[i] : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void versionIsNewComparesEachPartAsANumber() {
        // Parts compare as numbers, so 10 > 9 makes "1.10" newer; compared as text, "1.10" would
        // sort below "1.9".
        assertTrue(UpdateUtils.versionIsNew("1.10", "1.9"));
        assertTrue(UpdateUtils.versionIsNew("1.0.1", "1.0"));
        // The letters after the last part do not stop the comparison; here the first part already
        // decides, since 2 > 1.
        assertTrue(UpdateUtils.versionIsNew("2.0beta", "1.9.9"));
        // The first argument must be strictly newer: "1.2" against "1.2.0" counts as not newer.
        assertFalse(UpdateUtils.versionIsNew("1.2", "1.2.0"));
        assertFalse(UpdateUtils.versionIsNew("1.0.0", "1.0.1"));
        // A null version gives false rather than throwing.
        assertFalse(UpdateUtils.versionIsNew(null, "1.0"));
    }

    @Test
    public void qrCodeAboutAndProtocolPages() throws Exception {
        initApp(101);
        SettingActivity s = settings();
        s.findViewById(R.id.rlayout_setting_ewm).performClick();
        Intent qr = nextStarted();
        assertEquals(QRCodeActivity.class.getName(), qr.getComponent().getClassName());
        // The recorded intent is started as a real activity so that its content can be checked.
        shows(start(QRCodeActivity.class, qr), "扫描二维码下载");

        s.findViewById(R.id.rlayout_setting_aboutlayout).performClick();
        AboutActivity about = start(AboutActivity.class, nextStarted());
        shows(about, "关于");
        shows(about, mContext.getString(R.string.slogan));
        about.findViewById(R.id.tv_about_protocol).performClick();
        Intent protocol = nextStarted();
        // The protocol link opens RegisterActivity with type 2; the default -1 makes a missing
        // extra fail the assert.
        assertEquals(RegisterActivity.class.getName(), protocol.getComponent().getClassName());
        assertEquals(2, protocol.getIntExtra("type", -1));
    }

    @Test
    public void theAccountRowLogsInOrOut() throws Exception {
        initApp(101);
        SettingActivity s = settings();
        // Signed out, the account row offers login, and its button opens LoginActivity with
        // go_to_mainForum set to true.
        shows(s, "账号登录");
        s.findViewById(R.id.btn_setting_logout).performClick();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("go_to_mainForum", false));

        // signIn stores the login locally and adds a matching login row on the server under the
        // current sid, so logout has a server session to end.
        signIn("alice@163.com");
        final SettingActivity in = settings();
        shows(in, "退出登录");
        in.findViewById(R.id.btn_setting_logout).performClick();
        // Logout finishes asynchronously. The wait ends once the row shows the login label again,
        // and then both the local login state and the server's login row must be gone.
        waitFor(() -> findText(in.getWindow().getDecorView(), "账户登录") != null);
        assertFalse(AppDataHelper.getInstance(mContext).isLogin(mContext, false));
        assertNull(row("login", "account", "alice@163.com"));
    }
}
