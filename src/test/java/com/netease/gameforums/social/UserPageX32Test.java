/*
 * Drives the X3.2 user screens against the local forum server, each test signing alice (uid 1) in
 * through signIn and opening a screen with open. Screen loads are asynchronous, so every check
 * first polls with until or waitText, which keep the main looper running while the test thread
 * waits. The tests then assert on view text and visibility, on the intents a tap starts (read with
 * nextStarted), and on what the server holds (count, call). Opening a launched screen is a
 * separate step: the test passes the started intent to open itself.
 */
package com.netease.gameforums.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.ui.activity.ForumChatDetailActivityX32;
import com.netease.gameforums.ui.activity.ForumMedalsActivity;
import com.netease.gameforums.ui.activity.ForumMyCollectActivityX32;
import com.netease.gameforums.ui.activity.ForumMyPostsActivityX32;
import com.netease.gameforums.ui.activity.ForumSelfIntroductionActivity;
import com.netease.gameforums.ui.activity.ForumTaPostActivityX32;
import com.netease.gameforums.ui.activity.ForumUserCenterActivityX32;
import com.netease.gameforums.ui.activity.ForumUserDetailActivityX32;
import com.netease.gameforums.ui.activity.ForumUserInfoActivity;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.ForumHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import host.GifStandIn;
import standin.Png;

/** User pages: one's own (profile, credits, medals, daily sign-in, edit info) and another user's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GifStandIn.class, instrumentedPackages = "pl.droidsonroids.gif")
public class UserPageX32Test extends SocialTestSupport {

    /**
     * Reads a TextView's current text by id; it fails with a cast error if the id is not a
     * TextView, and with a null error if the id is not in the activity's layout.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Requires both the text and isShown, which is false while the view or any ancestor is hidden,
     * so a filled but still hidden view does not count; gives up with an AssertionError after 15
     * s, as until does.
     */
    private static void waitText(final Activity activity, final int id, final String text) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(text(activity, id)) && activity.findViewById(id).isShown();
            }
        });
    }

    /**
     * Page of another user: type 2 in these tests, with an int uid and the name; one's own page is
     * opened with type 1 and no uid, so the screen must find the user from the stored login.
     */
    private Intent userPage(int type, int uid, String name) {
        return new Intent(mContext, ForumUserDetailActivityX32.class).putExtra("type", type).putExtra("uid", uid).putExtra("username", name);
    }

    @Test
    public void myPageShowsProfileCreditsAndMedalsAndSignsInOncePerDay() throws Exception {
        signIn("alice@163.com", ALICE, 1);
        // Only type 1 is passed, so the name, UID and credits below can only come from the
        // signed-in state that signIn stored.
        final ForumUserDetailActivityX32 page = open(ForumUserDetailActivityX32.class, new Intent(mContext, ForumUserDetailActivityX32.class).putExtra("type", 1));
        waitText(page, R.id.tv_forum_user_detail_author, "alice");
        // waitText above only watches the name view; the sign-in strip is waited for on its own so
        // the click below does not hit a hidden view.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.llayout_signin).isShown();
            }
        });
        assertEquals("UID: 1", text(page, R.id.tv_forum_user_detail_uid));
        assertEquals("Lv3", text(page, R.id.level_tv));
        assertEquals("舰长", text(page, R.id.tv_forum_user_detail_group));
        assertEquals("威望", text(page, R.id.tv_forum_user_detail_credit_title1));
        // Credit 2 reads 230 before signing in and 235 afterwards, matching the +5 coins in the
        // toast.
        assertEquals("230", text(page, R.id.tv_forum_user_detail_credit2));
        assertEquals("星河远征老玩家，喜欢研究舰队搭配。", text(page, R.id.tv_forum_user_detail_introduce));
        assertEquals("共获得 4 枚勋章", text(page, R.id.tv_total_medals));
        assertEquals("活跃之星", text(page, R.id.tv_forum_user_detail_medal_title3));

        // Signing in updates the streak text, the toast and credit 2, and the server must then
        // hold exactly one signin row for uid 1 on this host.
        page.findViewById(R.id.llayout_signin).performClick();
        waitText(page, R.id.tv_continuous_signined, "已连续签到1天");
        assertEquals("您已连续签到1天,金币+5", toast());
        assertEquals("235", text(page, R.id.tv_forum_user_detail_credit2));
        assertEquals(1, count("signin", "uid", "1"));
        // A second sign-in made straight to the plugin must be refused with -5, showing the
        // screen's sign-in reached the server and was not only shown locally.
        assertEquals(-5, signinAgain());

        page.findViewById(R.id.rlayout_my_medals).performClick();
        // The page only launches the medals screen; it is started here by hand from that intent.
        Intent medals = nextStarted();
        assertEquals(ForumMedalsActivity.class.getName(), medals.getComponent().getClassName());
        ForumMedalsActivity medalScreen = open(ForumMedalsActivity.class, medals);
        assertEquals("共获得 4 枚勋章", text(medalScreen, R.id.tv_forum_medal_total));
        GridView grid = (GridView) medalScreen.findViewById(R.id.gv_forum_medal_gridview);
        // getView builds the cell straight from the adapter, with no grid layout needed; index 3
        // is the fourth of the four medals.
        assertEquals("画师", ((TextView) grid.getAdapter().getView(3, null, grid).findViewById(R.id.tv_medal_title)).getText().toString());

        page.findViewById(R.id.rlayout_forum_user_center_my_posts).performClick();
        assertEquals("alice", nextStarted().getStringExtra("username"));
        page.findViewById(R.id.rlayout_forum_user_center_my_collect).performClick();
        assertEquals(ForumMyCollectActivityX32.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The sign-in plugin refuses a second sign-in the same day (-5). */
    private int signinAgain() throws Exception {
        // Uses a fresh formhash fetched with alice's cookie; this cookie carries only the auth
        // value, with no saltkey.
        String answer = com.netease.gameforums.util.HttpHelper.doHttpGetWithCookie("http://" + HOST
                + "/plugin.php?id=gsignin:mobile&action=signin&formhash=" + formhash(ALICE), "xh_auth=" + ALICE, null);
        return new org.json.JSONObject(answer).getInt("status");
    }

    @Test
    public void anotherUsersPageShowsHisThreadsAndMedalsAndLeadsToAMessage() throws Exception {
        signIn("alice@163.com", ALICE, 1);
        // Alice, signed in, looks at bob's page: type 2, uid 2.
        final ForumUserDetailActivityX32 page = open(ForumUserDetailActivityX32.class, userPage(2, 2, "bob"));
        // The first thread subject comes from bob's thread list, so once it shows, the name and
        // count below are read from a loaded page.
        waitText(page, R.id.tv_forum_user_detail_post1, "舰队编成心得");
        assertEquals("用户资料", text(page, R.id.titlebar_title));
        assertEquals("bob", text(page, R.id.tv_forum_user_detail_author));
        assertEquals("1", text(page, R.id.tv_forum_user_detail_post_num));
        // two medals: the third and fourth places and the dividers after the second are hidden
        assertEquals("热心玩家", text(page, R.id.tv_forum_user_detail_medal_title2));
        assertEquals(View.GONE, page.findViewById(R.id.llayout_medal_3).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.v_medal_line1).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.v_medal_line2).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.v_medal_line3).getVisibility());

        // The chat intent carries uid as the string "2" under "uid" and the name under "userName",
        // unlike the int uid and "username" of the page's own intent.
        page.findViewById(R.id.titlebar_right_1).performClick();
        Intent chat = nextStarted();
        assertEquals(ForumChatDetailActivityX32.class.getName(), chat.getComponent().getClassName());
        assertEquals("2", chat.getStringExtra("uid"));
        assertEquals("bob", chat.getStringExtra("userName"));

        page.findViewById(R.id.rlayout_forum_user_detail_posts).performClick();
        Intent his = nextStarted();
        assertEquals(ForumTaPostActivityX32.class.getName(), his.getComponent().getClassName());
        ForumTaPostActivityX32 posts = open(ForumTaPostActivityX32.class, his);
        final ListView list = ((PullToRefreshListView) posts.findViewById(R.id.lv_forum_my_collect_list)).getRefreshableView();
        // One thread plus one row: the adapter count includes the pull-to-refresh header.
        waitRows(list, 1 + 1);
        // Position 0 is the header row, so position 1 is bob's single thread.
        assertEquals("舰队编成心得", ((TextView) row(list, 1).findViewById(R.id.tv_post_subject)).getText().toString());
        click(list, 1);
        // The thread tapped has tid 1002, passed as an int extra.
        assertEquals(1002, nextStarted().getIntExtra("tid", 0));
    }

    @Test
    public void editInfoChangesTheIntroductionAndUploadsAnAvatar() throws Exception {
        signIn("alice@163.com", ALICE, 1);
        ForumUserDetailActivityX32 page = open(ForumUserDetailActivityX32.class, new Intent(mContext, ForumUserDetailActivityX32.class).putExtra("type", 1));
        waitText(page, R.id.tv_forum_user_detail_author, "alice");
        page.findViewById(R.id.rlayout_forum_user_center_user).performClick();
        ForumUserInfoActivity info = open(ForumUserInfoActivity.class, nextStarted());
        assertEquals("alice", text(info, R.id.tv_userinfo_nickname));

        info.findViewById(R.id.rlayout_forum_user_center_self_introduce).performClick();
        final ForumSelfIntroductionActivity intro = open(ForumSelfIntroductionActivity.class, nextStarted());
        EditText content = (EditText) intro.findViewById(R.id.self_introduction_content);
        // This 31-character text is refused with a toast and the screen stays open; the
        // 10-character text after it is accepted.
        content.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
        intro.findViewById(R.id.btn_self_introduction_submit).performClick();
        assertEquals("字数超出限制", toast());
        content.setText("周三晚八点舰队联赛见");
        intro.findViewById(R.id.btn_self_introduction_submit).performClick();
        // The submit finishes the screen only after the server answers, so the toast, the result
        // intent for the info screen and the bio the server returns for alice's profile are
        // checked after it is finishing.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return intro.isFinishing();
            }
        });
        assertEquals("自我介绍已更新", toast());
        assertEquals("周三晚八点舰队联赛见", shadowOf(intro).getResultIntent().getStringExtra("self_introduction"));
        assertEquals("周三晚八点舰队联赛见", call(ALICE, "profile", null).getJSONObject("Variables").getJSONObject("space").getString("bio"));

        // a picture picked from the album, then cropped
        info.findViewById(R.id.rlayout_userinfo_avatar).performClick();
        // The avatar dialog offers a choice of source; the album item is tapped by its text.
        clickInDialog("相册选取");
        ShadowActivity shadow = shadowOf(info);
        // getNextStartedActivityForResult keeps the request code with the intent, so receiveResult
        // can route the answer back to the info screen's onActivityResult.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(mContext.getCacheDir(), "picked.png");
        // A 400x300 PNG in the cache folder plays the picked photo; its file URI is the pick's
        // answer.
        write(picked, Png.forName("/picked", 400, 300));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result is written to the EXTRA_OUTPUT path the screen chose; since the
        // RESULT_OK answer below carries no data, the cropped image can only be read from that
        // file.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        new File(cropped.getPath()).getParentFile().mkdirs();
        // 250x250 PNG stands for the cropped square; its folder is created first, since it may not
        // exist yet.
        write(new File(cropped.getPath()), Png.forName("/cropped", 250, 250));
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The upload runs in the background; after its toast, the server must hold one avatar row
        // for uid 1.
        waitToast("头像已更换");
        assertEquals(1, count("avatar", "uid", "1"));
    }

    /**
     * Writes the bytes as the whole content of the file, replacing any earlier content.
     */
    private static void write(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    @Test
    public void theUserCenterOpenedWithoutAProfileLoadsItsOwn() throws Exception {
        signIn("alice@163.com", ALICE, 1);
        AppDataHelper.getInstance(mContext).putString("game_current_game_name", "星河远征");
        // An empty intent carries no profile, so the center must load the signed-in user's own.
        ForumUserCenterActivityX32 center = open(ForumUserCenterActivityX32.class, new Intent());
        waitText(center, R.id.tv_forum_user_center_author, "alice");
        assertEquals("UID: 1", text(center, R.id.tv_forum_user_center_uid));
        // Checked after the center's load: the credit titles stored under the current game name,
        // joined in order by commas.
        assertEquals("威望,金币,贡献,体力", ForumHelper.queryCredits(mContext, "星河远征"));
        center.findViewById(R.id.rlayout_forum_user_center_my_posts).performClick();
        Intent posts = nextStarted();
        assertEquals(ForumMyPostsActivityX32.class.getName(), posts.getComponent().getClassName());
        assertEquals("alice", posts.getStringExtra("username"));
        // The avatar path splits uid 1, zero-padded to nine digits (000000001), into 000/00/00/01.
        assertTrue(posts.getStringExtra("avatar_uc").endsWith("/000/00/00/01_avatar_middle.jpg"));
        center.findViewById(R.id.rlayout_forum_user_center_user).performClick();
        // The user row leads to one's own detail page, type 1.
        assertEquals(1, nextStarted().getIntExtra("type", 0));
    }
}
