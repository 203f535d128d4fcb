package com.netease.gameforums.menus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.netease.gameforums.AppTestSupport;
import com.netease.gameforums.R;
import com.netease.gameforums.util.AppDataHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowDialog;

/** Helpers of the menu, settings and service tests. */
public abstract class MenusTestSupport extends AppTestSupport {

    /** Each test stands for a new process: a message load left unfinished by an earlier test does not block this one's. */
    @org.junit.Before
    public void newProcess() throws Exception {
        java.lang.reflect.Field loading = com.netease.gameforums.task.GetSystemMessageTask.class.getDeclaredField("sIsLoading");
        loading.setAccessible(true);
        loading.set(null, false);
    }

    /**
     * The signed-in state as the login screens store it, and the stand-in's login of it on the
     * app's current sid (as a login through the login service leaves it).
     */
    protected void signIn(String account) {
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        helper.setLogin("urs", true);
        helper.setAccount(account, "urs");
        helper.putString("loginToken", "token-" + account);
        Map<String, String> login = new LinkedHashMap<String, String>();
        login.put("token", "token-" + account);
        login.put("sid", helper.getString("sid", ""));
        login.put("account", account);
        login.put("logintype", "urs");
        login.put("user", account);
        mServer.data.add("login", login);
    }

    /** A server row of this kind whose field has this value (the first), or null. */
    protected Map<String, String> row(String kind, String field, String value) {
        return mServer.data.rows(kind, field, value).isEmpty() ? null : mServer.data.rows(kind, field, value).get(0);
    }

    /** Clicks the view showing this text in the latest dialog (or its clickable parent). */
    protected static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = findText(dialog.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("dialog shows no \"" + text + "\"");
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** The row of a list at this position, laid out. */
    protected static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Clicks the list row showing this text. */
    protected static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = row(list, i);
            if (row != null && findText(row, text) != null) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\"");
    }

    /** The latest request the activity started for a result with this action. */
    protected static org.robolectric.shadows.ShadowActivity.IntentForResult forResult(android.app.Activity a, String action) {
        for (org.robolectric.shadows.ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(r.intent.getAction())) {
                return r;
            }
        }
        throw new AssertionError("nothing started for " + action);
    }

    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
