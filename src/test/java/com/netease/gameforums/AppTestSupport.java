package com.netease.gameforums;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.CMSHelper;
import com.netease.gameforums.util.MD5Utils;
import com.netease.gameforums.util.InitUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.StandinServer;

/**
 * Base of the tests that run the app against the stand-in server, started in this JVM for each
 * test and reached through the JVM's proxy setting, as the README's start command does.
 */
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestSupport {
    protected StandinServer mServer;
    protected Context mContext;
    private ExecutorService mTasks;

    @Before
    public void startServer() throws Exception {
        mServer = new StandinServer(new File("stubs/server"));
        int port = mServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        mContext = RuntimeEnvironment.getApplication();
        // Each test has a new application: the app's singletons must not keep the last one's state.
        for (String[] single : new String[][] {{"util.AppDataHelper", "sInstance"}, {"util.DBHelper", "mInstance"},
                {"config.CookiesConfig", "mPreferencesInstance"}, {"config.AppConfig", "mPreferencesInstance"}}) {
            Field field = Class.forName("com.netease.gameforums." + single[0]).getDeclaredField(single[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Frames run only as the tests let the clock go, so an endless animation (the loading
        // spinner) cannot keep the main looper busy for ever.
        ShadowChoreographer.setPaused(true);
        // The app's AsyncTasks run one after another (as AsyncTask.execute) on this test's own
        // thread, closed at its end: no task or timer of its screens reaches into the next test.
        mTasks = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(mTasks);
    }

    @After
    public void stopServer() throws Exception {
        mTasks.shutdown();
        mTasks.awaitTermination(10, TimeUnit.SECONDS);
        mServer.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * What the start screen does before the first screen opens: the init call and the three CMS
     * loads, for the given game (-1: none chosen yet, as in the several-games app).
     */
    protected void initApp(int gameId) {
        AppDataHelper helper = AppDataHelper.getInstance(mContext);
        helper.putString("rc4Key", MD5Utils.generateMD5(String.valueOf(System.nanoTime())));
        helper.putInt("app_type", 2);
        helper.putInt("forum_game_id", gameId);
        helper.putInt("select_game_id", gameId);
        InitUtils.handleInit(mContext, helper, InitUtils.getInitReturn(mContext, helper));
        if (!CMSHelper.doGetGameList(mContext) || !CMSHelper.doGetTagList(mContext)
                || (gameId != -1 && !CMSHelper.doGetGameConfig(gameId, mContext))) {
            fail("CMS loads failed");
        }
        helper.putBoolean("first_init_success", true);
    }

    /**
     * Lets the main looper (one frame of 16 ms at a time) and the app's background work run until
     * the condition holds (at most 15 s).
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting");
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next activity the app asked to start, waiting for it. */
    protected Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** A finger's press and release at the middle of the view, sent through its window. */
    public static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        touch(v.getRootView(), at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
    }

    /**
     * A finger drag on a pull-to-refresh list, scrolled to its first (down: refresh) or last row
     * (up: more).
     */
    protected static void pull(PullToRefreshBase<?> view, boolean down) {
        ListView list = (ListView) view.getRefreshableView();
        list.setSelection(down ? 0 : list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        float y0 = down ? 10 : 400, y1 = down ? 600 : -200;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, y1, 0));
    }

    /** A finger drawn down by 400 px from the top part of the view, as a pull to refresh. */
    protected static void pullDown(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        touch(v.getRootView(), at[0] + v.getWidth() / 2f, at[1] + 20, 400);
    }

    /** A finger put down at (x, y) of the window and drawn dy px down (up when negative), then lifted. */
    public static void touch(View root, float x, float y, float dy) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10 && dy != 0; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** The visible view showing exactly this text, or null. */
    public static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the latest toast (the app's toasts carry it in a view of their own). */
    protected static String toast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        } else if (toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return ((TextView) toast.getView().findViewById(R.id.content_textview)).getText().toString();
    }

    protected static View shows(Activity activity, String text) {
        View v = findText(activity.getWindow().getDecorView(), text);
        assertNotNull(activity.getClass().getSimpleName() + " shows \"" + text + "\"", v);
        return v;
    }
}
