/*
 * Base screen that can be closed by swiping from the left edge. On creation it plays the push-left
 * entry animation, locks portrait orientation and turns on left-edge swipe tracking. On every
 * pause it plays the push-right pair. Subclasses pass their root view to setStatusBar to draw
 * under a transparent status bar, or call hideNavigationBar to hide the system navigation bar.
 */
package com.netease.gameforums.app;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.netease.gameforums.R;
import com.netease.share.sticker.util.ScreenUtil;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class BaseActivity extends SwipeBackActivity {

    /**
     * Layout supplied by the SwipeBackActivity parent; the only setting changed here is which edge
     * starts a swipe.
     */
    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so it sets the animation for the transition that is bringing
        // this activity in.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        // 只允许竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // 获取SwipeBackLayout
        mSwipeBackLayout = getSwipeBackLayout();
        // 设置滑动方向，可设置EDGE_LEFT, EDGE_RIGHT, EDGE_ALL, EDGE_BOTTOM
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
    }

    @Override
    protected void onPause() {
        // Runs on every pause, not only when finishing, so the push-right pair also applies when
        // another activity is opened on top of this one.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        super.onPause();
    }

    /**
     * 透明沉浸式
     */
    public void setStatusBar(final View contentView) {
        // A null view, or an API level below 19, returns without touching the window or the
        // padding.
        if (contentView == null || Build.VERSION.SDK_INT < 19) return;
        final Window mWindow = this.getWindow();
        // On API 19 and 20 only the translucent status flag is set, so content is laid out under
        // the status bar.
        if (Build.VERSION.SDK_INT < 21) {
            mWindow.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            // On API 21+ the translucent flags are cleared so the window draws the bar backgrounds
            // itself; the layout flags then extend content under both bars and hide navigation
            // with sticky immersive mode.
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            );
            mWindow.getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            mWindow.setStatusBarColor(Color.TRANSPARENT);
            mWindow.setNavigationBarColor(Color.TRANSPARENT);
        }
        // The top padding equals the status bar height, so content starts below the bar; left,
        // right and bottom padding are reset to 0.
        final int statusBarHeight = ScreenUtil.getStatusBarHeight(BaseActivity.this);
        contentView.setPadding(0, statusBarHeight, 0, 0);
    }

    /**
     * 隐藏底部横条
     */
    public void hideNavigationBar() {
        if (Build.VERSION.SDK_INT >= 19) {
            final View v = this.getWindow().getDecorView();
            // The layout flags keep content full-screen while the navigation bar is hidden, so the
            // view does not resize when the bar hides.
            int mSystemFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; //hide navigation bar
            int newUiOptions = mSystemFlag;
            if (Build.VERSION.SDK_INT >= 19) {
                // With sticky immersive mode, a swipe from the edge shows the bar briefly, and it
                // hides again without app code.
                newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                newUiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }
            v.setSystemUiVisibility(newUiOptions);
        }
    }
}
