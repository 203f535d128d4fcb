package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.netease.gameforums.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host part: runs the app under Robolectric as Android would. It starts the stand-in server in this JVM and
 * points the JVM's HTTP proxy setting at it, starts the manifest's launcher activity, idles the main looper until
 * the app starts its next activity, starts that one, and so on. For each screen it prints the visible texts and
 * writes a PNG to target/screens/ (under the build folder). A screen that closes goes through pause, stop and
 * destroy, as on a phone; the device has its storage card mounted.
 *
 * Run: mvn -B test -Dtest=AppHost -Dsteps="..." (see README). Steps, separated by ';':
 * wait:SECONDS, click:VISIBLE TEXT, clickid:ID_NAME, tap:ID_NAME (a touch), type:ID_NAME=TEXT, back, tapimg:N (the N-th picture
 * link of the page shown; pages load through WebPages), link:TEXT (a page's link), submit:NAME=VALUE&... (the page's
 * form), fetch:URL (a GET to the stand-in server), restart (every screen closed, the app started again),
 * drag:ID_NAME=DY (a finger drawn DY px down from the view's top part; a negative DY, up from its bottom part),
 * hold:VISIBLE TEXT or hold:ID_NAME (a long press, of the list row for a text in one; on a web page, on the picture
 * tapped last), pick:ID_NAME=N (a spinner's item N, from 0). A click or hold looks in a dialog on top first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp", // the screen of the screenshots, so taking one changes no layout
        shadows = {RealTabHost.class, RealTabHost.Spec.class, GifStandIn.class}, // Android's own tabs; GIF views
        instrumentedPackages = "pl.droidsonroids.gif")
public class AppHost {

    private Activity mCurrent;
    private final List<Activity> mStack = new ArrayList<Activity>();
    private int mShot;
    private final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> mControllers = new java.util.HashMap<>();
    private android.widget.Toast mToast;

    @Test
    public void run() throws Exception {
        int port = new standin.StandinServer(new File("stubs/server")).start(0);
        // Frames run one at a time as the host lets the clock go, so an endless animation cannot
        // keep the main looper busy for ever.
        ShadowChoreographer.setPaused(true);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone's storage card
        // The push client binds its message service by this action; Android creates the service then.
        Services.bindOnDemand(RuntimeEnvironment.getApplication(), new Intent("netease.pomelo.push.dl.new.messageservice_V1")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launch);
        follow(30);
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("== step " + step);
            if (step.startsWith("wait:")) {
                follow(Integer.parseInt(step.substring(5)));
                continue;
            } else if (step.startsWith("click:")) {
                View v = text(step.substring(6));
                if (v == null) {
                    throw new AssertionError("no visible text " + step.substring(6));
                }
                while (v != null && !v.isClickable() && v.getParent() instanceof View) {
                    if (v.getParent() instanceof android.widget.AdapterView) { // a list row: an item click
                        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                        list.performItemClick(v, list.getPositionForView(v), list.getItemIdAtPosition(list.getPositionForView(v)));
                        break;
                    }
                    v = (View) v.getParent();
                }
                if (!(v.getParent() instanceof android.widget.AdapterView) || v.isClickable()) {
                    v.performClick();
                }
            } else if (step.startsWith("clickid:")) {
                byId(step.substring(8)).performClick();
            } else if (step.startsWith("tap:")) {
                AppTestSupport.tap(byId(step.substring(4)));
            } else if (step.startsWith("type:")) {
                String[] kv = step.substring(5).split("=", 2);
                ((EditText) byId(kv[0])).setText(kv[1]);
                shadowOf(mCurrent).setCurrentFocus(byId(kv[0])); // the field typed in has the focus, as a tap gives it
            } else if (step.startsWith("clicktag:")) { // a view tagged with this number, in a dialog on top first
                android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                View v = d != null && d.isShowing() ? d.getWindow().getDecorView().findViewWithTag(Integer.valueOf(step.substring(9))) : null;
                (v != null ? v : mCurrent.getWindow().getDecorView().findViewWithTag(Integer.valueOf(step.substring(9)))).performClick();
            } else if (step.startsWith("enter:")) { // the search key of a field (focused, as Robolectric's activity must be told)
                EditText field = (EditText) byId(step.substring(6));
                field.requestFocus();
                shadowOf(mCurrent).setCurrentFocus(field);
                field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
                field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            } else if (step.startsWith("tapimg:")) {
                WebPages.tapImage(firstWebView(mCurrent.getWindow().getDecorView()), Integer.parseInt(step.substring(7)));
            } else if (step.startsWith("link:")) { // a tap on a link of the page shown
                WebPages.tapLink(firstWebView(mCurrent.getWindow().getDecorView()), step.substring(5));
            } else if (step.startsWith("submit:")) { // its form sent with these fields (name=value&...)
                WebPages.submit(firstWebView(mCurrent.getWindow().getDecorView()), step.substring(7));
            } else if (step.startsWith("fetch:")) { // a call to the stand-in server, e.g. its standin.example control routes
                new java.net.URL(new java.net.URI(step.substring(6)).toASCIIString()).openStream().close();
            } else if (step.startsWith("drag:")) { // a finger drawn through the window, as a pull to refresh
                String[] kv = step.substring(5).split("=", 2);
                View v = byId(kv[0]);
                int[] at = new int[2];
                v.getLocationInWindow(at);
                float dy = Float.parseFloat(kv[1]);
                AppTestSupport.touch(v.getRootView(), at[0] + v.getWidth() / 2f, at[1] + (dy > 0 ? 20 : v.getHeight() - 20), dy);
            } else if (step.startsWith("hold:")) { // a long press on the view with this text (or id), as click finds it
                View v = text(step.substring(5));
                v = v != null ? v : byId(step.substring(5));
                android.webkit.WebView web = firstWebView(v);
                while (!v.isLongClickable() && !(v.getParent() instanceof android.widget.AdapterView) && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                android.widget.AdapterView<?> list = v.getParent() instanceof android.widget.AdapterView ? (android.widget.AdapterView<?>) v.getParent() : null;
                if (web != null) { // a page: its engine reports the long press
                    WebPages.hold(web);
                } else if (list != null && !v.isLongClickable() && list.getOnItemLongClickListener() != null) { // a list row
                    list.getOnItemLongClickListener().onItemLongClick(list, v, list.getPositionForView(v), list.getItemIdAtPosition(list.getPositionForView(v)));
                } else {
                    v.performLongClick();
                }
            } else if (step.startsWith("pick:")) { // a spinner's item; its listener runs at the next layout
                String[] kv = step.substring(5).split("=", 2);
                ((android.widget.Spinner) byId(kv[0])).setSelection(Integer.parseInt(kv[1]));
            } else if (step.equals("restart")) { // the user closes every screen and starts the app again
                for (int i = mStack.size() - 1; i >= 0; i--) {
                    mStack.get(i).finish();
                    close(mStack.get(i));
                }
                mStack.clear();
                open(launch);
                follow(30);
                continue;
            } else if (step.equals("back")) {
                mCurrent.onBackPressed();
            }
            follow(3);
        }
    }

    /** Lets the app run for up to the given seconds, starting each activity it asks for. */
    private void follow(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            WebPages.deliver(mCurrent.getWindow().getDecorView());
            Services.startRequested(RuntimeEnvironment.getApplication());
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                print();
                if (mControllers.containsKey(mCurrent)) {
                    mControllers.get(mCurrent).pause(); // covered by the new screen
                }
                open(next);
                end = Math.max(end, System.currentTimeMillis() + 3000);
                continue;
            }
            if (mCurrent.isFinishing() && mStack.size() > 1) {
                Activity done = mStack.remove(mStack.size() - 1);
                Activity back = mStack.remove(mStack.size() - 1);
                if (done.isResumed()) {
                    mControllers.get(done).pause(); // closing, then stopped and destroyed once the one below is back
                }
                try { // its result, if it was started for one
                    shadowOf(back).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                } catch (RuntimeException notForResult) {
                }
                if (mControllers.containsKey(back)) {
                    mControllers.get(back).resume(); // on top again
                }
                close(done);
                show(back);
                continue;
            }
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        print();
    }

    /** Creates, starts and resumes the screen of the intent, as Android does, and shows it. */
    private void open(Intent intent) throws Exception {
        org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        mControllers.put(c.get(), c);
        show(c.get());
    }

    /** A screen that is finished: paused if it is still resumed, then stopped and destroyed. */
    private void close(Activity activity) {
        org.robolectric.android.controller.ActivityController<? extends Activity> c = mControllers.remove(activity);
        if (c != null && activity.isResumed()) {
            c.pause();
        }
        if (c != null) {
            c.stop().destroy();
        }
    }

    private void show(Activity activity) {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).isFinishing()) {
                close(mStack.remove(i));
            }
        }
        mStack.add(activity);
        mCurrent = activity;
        System.out.println("== screen " + activity.getClass().getName());
    }

    private void print() throws Exception {
        View root = mCurrent.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        System.out.println("== " + mCurrent.getClass().getSimpleName() + " shows: " + texts);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("build.dir", "target"), "screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++mShot, mCurrent.getClass().getSimpleName()));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screenshot " + file);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.clear();
            collect(dialog.getWindow().getDecorView(), texts);
            System.out.println("== over it a dialog " + dialog.getClass().getSimpleName() + " shows: " + texts);
        }
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("== notification: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
        }
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast != null && toast != mToast && toast.getView() != null) {
            mToast = toast;
            texts.clear();
            collect(toast.getView(), texts);
            System.out.println("== a toast shows: " + texts);
        }
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    private static android.webkit.WebView firstWebView(View v) {
        if (v instanceof android.webkit.WebView) {
            return (android.webkit.WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.webkit.WebView found = firstWebView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The visible view with this text, in a dialog on top first, or null. */
    private View text(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? AppTestSupport.findText(dialog.getWindow().getDecorView(), text) : null;
        return v != null ? v : AppTestSupport.findText(mCurrent.getWindow().getDecorView(), text);
    }

    private View byId(String name) {
        int id = mCurrent.getResources().getIdentifier(name, "id", mCurrent.getPackageName());
        View v = mCurrent.findViewById(id);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (v == null && dialog != null && dialog.isShowing()) {
            v = dialog.findViewById(id); // a view of the dialog over the screen
        }
        if (v == null) {
            throw new AssertionError("no view " + name);
        }
        return v;
    }
}
