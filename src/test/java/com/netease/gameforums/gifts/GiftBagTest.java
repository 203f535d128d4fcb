/*
 * Exercises the gift centre of game 101 against mServer's stock of codes. A user is signed in by
 * writing the login state into AppDataHelper. Rows of the centre list are read through whichever
 * action view is visible. Codes are checked in the popup dialog, on the clipboard and in the
 * server's giftgrant and giftdig rows. One test takes the single code of a limited bag and shows
 * that bag as taken for the next account; the other sends a guest to login, gets a code from the
 * detail screen after signing in, and digs codes of a bag with no stock.
 */
package com.netease.gameforums.gifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.netease.gameforums.AppTestSupport;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.ui.activity.GameGiftBagActivity;
import com.netease.gameforums.ui.activity.GameGiftBagDetailActivity;
import com.netease.gameforums.ui.activity.LoginActivity;
import com.netease.gameforums.util.AppDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The gift centre, a gift bag's detail, getting and digging codes from the finite stock, my codes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class GiftBagTest extends AppTestSupport {

    /**
     * Marks the user as logged in with an urs account and stores the account name; without this,
     * both my codes and getting a code start LoginActivity instead.
     */
    private void signIn(String account) {
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        helper.setLogin("urs", true);
        helper.setAccount(account, "urs");
    }

    private GameGiftBagActivity centre() throws Exception {
        // Waits for the first bag's title so every later row lookup runs on a loaded list.
        final GameGiftBagActivity a = start(GameGiftBagActivity.class, new Intent(mContext, GameGiftBagActivity.class)
                .putExtra("game_item", ((GameServiceApplication) mContext).getGameSparseArray().get(101)));
        waitFor(() -> findText(a.getWindow().getDecorView(), "星河远征新手礼包") != null);
        return a;
    }

    /**
     * Climbs from the title's view to the direct child of the ListView, which is the whole row; a
     * title outside any ListView climbs past the window's root, and the cast to View then throws.
     */
    private static View row(Activity a, String title) {
        View row = shows(a, title);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The button, or state, of a gift bag's row in the list. */
    private static View rowButton(Activity a, String title) {
        // The three operation views are tried in the order red, yellow, none; null comes back when
        // none of them is visible.
        View row = row(a, title);
        for (int id : new int[]{R.id.tv_red_operation, R.id.tv_yellow_operation, R.id.tv_no_operation}) {
            if (row.findViewById(id).getVisibility() == View.VISIBLE) {
                return row.findViewById(id);
            }
        }
        return null;
    }

    private static String text(View v) {
        return ((android.widget.TextView) v).getText().toString();
    }

    /** A text of the latest dialog, "" when it has no such view. */
    private static String popup(int id) {
        View v = ShadowDialog.getLatestDialog().findViewById(id);
        return v == null ? "" : text(v);
    }

    private String clipboard() {
        // Reads the text of the first item of the primary clip, so something must have been copied
        // first.
        return ((ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
    }

    @Test
    public void aCodeGotFromTheListShowsUnderMyCodesAndTheStockRunsOutForTheNextUser() throws Exception {
        initApp(101);
        signIn("alice@163.com");
        final GameGiftBagActivity a = centre();
        assertNull(findText(a.getWindow().getDecorView(), "春节礼包")); // over: not offered
        // The limited bag has a stock of one, so a single get empties it.
        assertEquals("1", text(row(a, "版本上线限量礼包").findViewById(R.id.tv_count_left)));
        rowButton(a, "版本上线限量礼包").performClick();
        waitFor(() -> findText(a.getWindow().getDecorView(), "版本上线限量礼包") != null
                && "已领取".equals(text(rowButton(a, "版本上线限量礼包")))); // the list reloads
        // The code shows in the popup opened by the get.
        assertEquals("XH502-9PLM-0001", popup(R.id.tv_activation_code));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_copy).performClick();
        assertEquals("XH502-9PLM-0001", clipboard());
        // The server's grant row ties the code to the account that was signed in.
        assertEquals("alice@163.com", mServer.data.rows("giftgrant", "code", "XH502-9PLM-0001").get(0).get("account"));

        a.findViewById(R.id.rlayout_my_code).performClick();
        waitFor(() -> findText(a.getWindow().getDecorView(), "XH502-9PLM-0001") != null);

        signIn("bob@163.com"); // the only code is gone
        GameGiftBagActivity b = centre();
        assertEquals("已领完", text(rowButton(b, "版本上线限量礼包")));
        tap(shows(b, "版本上线限量礼包"));
        GameGiftBagDetailActivity detail = start(GameGiftBagDetailActivity.class, nextStarted());
        // The detail screen shows the same all-taken state as the row.
        shows(detail, "已领完");
    }

    @Test
    public void theDetailSendsAGuestToSignInThenGetsACodeAndDigsCodesOfAGoneBag() throws Exception {
        initApp(101);
        GameGiftBagActivity a = centre();
        a.findViewById(R.id.rlayout_my_code).performClick(); // my codes need a signed-in user
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(shows(a, "星河远征新手礼包"));
        final GameGiftBagDetailActivity detail = start(GameGiftBagDetailActivity.class, nextStarted());
        shows(detail, "3");
        assertTrue(text(detail.findViewById(R.id.giftbag_detail_text)).contains("在游戏内「设置-兑换码」中使用。"));
        detail.findViewById(R.id.get_gift_bag_btn).performClick();
        // A guest's get also goes to login and fetches no code.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        signIn("alice@163.com");
        // After signing in, the same button on the same detail screen now gets a code.
        detail.findViewById(R.id.get_gift_bag_btn).performClick();
        waitFor(() -> findText(detail.getWindow().getDecorView(), "已领取") != null);
        assertEquals("XH501-7K2Q-0001", popup(R.id.tv_activation_code));
        // The code is shown on the detail screen as well as in the popup.
        shows(detail, "XH501-7K2Q-0001");
        detail.findViewById(R.id.btn_copy).performClick();
        assertEquals("XH501-7K2Q-0001", clipboard());

        assertEquals("淘号", text(rowButton(a, "周年庆典礼包"))); // none left, two handed out long ago
        tap(shows(a, "周年庆典礼包"));
        final GameGiftBagDetailActivity dig = start(GameGiftBagDetailActivity.class, nextStarted());
        // Pairs of code and dig count: the two codes handed out are dug in turn, then the first
        // again with its count rising to 2.
        String[] expected = {"XH503-3VBN-0001", "已淘1次", "XH503-3VBN-0002", "已淘1次", "XH503-3VBN-0001", "已淘2次"};
        for (int i = 0; i < expected.length; i += 2) {
            final String code = expected[i], count = expected[i + 1];
            // The dig button is found by its text each round, so it must keep that text after a
            // dig.
            shows(dig, "已领取，点击淘号").performClick();
            waitFor(() -> code.equals(popup(R.id.tv_activation_code)) && count.equals(popup(R.id.dig_count_textview)));
        }
        // Three giftdig rows, one per dig, are stored for the account; the earlier get is recorded
        // as a grant, not here.
        assertEquals(3, mServer.data.rows("giftdig", "account", "alice@163.com").size());
    }
}
