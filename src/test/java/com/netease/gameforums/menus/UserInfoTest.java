/*
 * Exercises UserInfoActivity, built by userInfo() with a signed-in account and a stored nickname.
 * The avatar row starts a pick and then a crop for result, and the test answers both with
 * receiveResult; the upload is then checked by fetching the stored avatar URL. The nickname row
 * opens NicknameActivity, whose save is checked against the server's user row, and the account row
 * signs out. A further test builds NicknameActivity with local login flags only, to show that
 * saving fails without a server session. Asynchronous results are awaited with waitFor.
 */
package com.netease.gameforums.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.netease.gameforums.R;
import com.netease.gameforums.ui.activity.LoginActivity;
import com.netease.gameforums.ui.activity.NicknameActivity;
import com.netease.gameforums.ui.activity.UserInfoActivity;
import com.netease.gameforums.util.AppDataHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The account's own info: avatar from the album, cropped and uploaded; nickname; switching account. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest extends MenusTestSupport {

    /**
     * Kept so that a test can pause and resume the same UserInfoActivity, which makes it show
     * changed data again.
     */
    private org.robolectric.android.controller.ActivityController<UserInfoActivity> mController;

    /**
     * Sets up the app, the login and the cached nickname before setup() runs the activity's
     * lifecycle, so the screen reads them on first display.
     */
    private UserInfoActivity userInfo() {
        initApp(101);
        signIn("alice@163.com");
        AppDataHelper.getInstance(mContext).putString("nickname", "爱丽丝");
        mController = org.robolectric.Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(mContext, UserInfoActivity.class)).setup();
        return mController.get();
    }

    @Test
    public void anAlbumPictureIsCroppedAndUploadedAsTheAvatar() throws Exception {
        UserInfoActivity a = userInfo();
        shows(a, "alice@163.com");
        a.findViewById(R.id.rlayout_userinfo_avatar).performClick();
        clickInDialog("相册选取");
        // forResult takes started-for-result intents in turn until one has ACTION_PICK; any
        // earlier ones are consumed and skipped.
        ShadowActivity.IntentForResult pick = forResult(a, Intent.ACTION_PICK);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answers the pick with a content URI; the activity responds by starting a crop request.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        ShadowActivity.IntentForResult crop = forResult(a, "com.android.camera.action.CROP");
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop request asks for a 128-pixel output width, which matches the bitmap returned
        // below.
        assertEquals(128, crop.intent.getIntExtra("outputX", 0));
        Bitmap picture = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 40, 40));
        // The cropped picture comes back as a Bitmap in the "data" extra, and that starts the
        // upload.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));

        // The upload is complete once the success toast appears; the stored avatar_url must then
        // equal the avatar field of the server's user row.
        waitFor(() -> mContext.getString(R.string.userinfo_avatar_changed).equals(toast()));
        String url = AppDataHelper.getInstance(mContext).getString("avatar_url", null);
        assertEquals(url, row("user", "account", "alice@163.com").get("avatar"));
        // The server keeps the uploaded picture at that address.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = conn.getInputStream();
        Bitmap served = BitmapFactory.decodeStream(in);
        in.close();
        assertNotNull(served);
        // The served image decodes to a bitmap 128 pixels wide, the same size as the one sent.
        assertEquals(128, served.getWidth());
    }

    @Test
    public void aNewNicknameIsSavedOnTheServerAndShown() throws Exception {
        final UserInfoActivity a = userInfo();
        a.findViewById(R.id.rlayout_userinfo_nickname).performClick();
        Intent edit = nextStarted();
        assertEquals(NicknameActivity.class.getName(), edit.getComponent().getClassName());
        final NicknameActivity n = start(NicknameActivity.class, edit);
        assertEquals("爱丽丝", ((EditText) n.findViewById(R.id.et_nickname_nickname)).getText().toString());

        // Saving an empty name is refused at once with a toast, with no wait and no server call
        // checked.
        n.findViewById(R.id.btn_nickname_clear).performClick();
        n.findViewById(R.id.btn_nickname_save).performClick();
        assertEquals(mContext.getString(R.string.nickname_empty_hint), toast());

        ((EditText) n.findViewById(R.id.et_nickname_nickname)).setText("星际爱丽丝");
        n.findViewById(R.id.btn_nickname_save).performClick();
        // A valid save finishes NicknameActivity; waitFor polls isFinishing until the save
        // completes.
        waitFor(n::isFinishing);
        assertEquals("星际爱丽丝", row("user", "account", "alice@163.com").get("nickname"));
        // Pausing and resuming the kept controller makes UserInfoActivity show the new nickname.
        mController.pause().resume();
        shows(a, "星际爱丽丝");
    }

    @Test
    public void aNicknameIsRefusedWithoutASignedInSession() throws Exception {
        initApp(101);
        // Only local login flags are set, with no server login row as signIn would add, so the
        // save has no server session.
        AppDataHelper.getInstance(mContext).setLogin("urs", true);
        AppDataHelper.getInstance(mContext).setAccount("bob@163.com", "urs");
        final NicknameActivity n = start(NicknameActivity.class, new Intent().putExtra("nickname", "鲍勃"));
        ((EditText) n.findViewById(R.id.et_nickname_nickname)).setText("冒名者");
        n.findViewById(R.id.btn_nickname_save).performClick();
        waitFor(() -> mContext.getString(R.string.nickname_failed).equals(toast()));
        assertFalse(n.isFinishing());
        // The save fails: the activity stays open and the server's user row keeps its earlier
        // nickname.
        assertEquals("鲍勃", row("user", "account", "bob@163.com").get("nickname"));
    }

    @Test
    public void switchingAccountSignsOutAndOpensTheLogin() throws Exception {
        final UserInfoActivity a = userInfo();
        a.findViewById(R.id.rlayout_userinfo_account).performClick();
        // Confirming the dialog signs out. The activity finishes, LoginActivity starts, the local
        // login is cleared and no server login row remains for the account.
        clickInDialog("确定");
        waitFor(a::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(AppDataHelper.getInstance(mContext).isLogin(mContext, false));
        assertTrue(mServer.data.rows("login", "account", "alice@163.com").isEmpty());
    }
}
