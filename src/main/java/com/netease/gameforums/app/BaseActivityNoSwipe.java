/*
 * Base screen without swipe-to-close, built on the plain platform Activity. It plays the push-left
 * animation on creation and the push-right animation on every pause, and locks the screen to
 * portrait. setStatusBar and hideNavigationBar set the same window flags as the swipe-enabled
 * base, so screens get the same full-screen look whichever base they extend.
 */
package com.netease.gameforums.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.netease.gameforums.R;
import com.netease.share.sticker.util.ScreenUtil;

public class BaseActivityNoSwipe extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, so it sets the entry animation of this activity.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        // 只允许竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onPause() {
        // Called before super.onPause on each pause, including when a new activity covers this
        // one.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        super.onPause();
    }

    /**
     * 透明沉浸式
     */
    public void setStatusBar(final View contentView) {
        // Skips everything for a null view or below API 19, leaving padding untouched.
        if (contentView == null || Build.VERSION.SDK_INT < 19) return;
        final Window mWindow = this.getWindow();
        // API 19–20 can only make the status bar translucent; content then draws beneath it.
        if (Build.VERSION.SDK_INT < 21) {
            mWindow.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            // From API 21 the window paints transparent bar backgrounds itself. The system UI
            // flags also hide the navigation bar, so this call has the same effect as
            // hideNavigationBar.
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
        // Top padding is set to the status bar height so views are not covered; the other three
        // sides become 0, replacing any padding from the layout.
        final int statusBarHeight = ScreenUtil.getStatusBarHeight(BaseActivityNoSwipe.this);
        contentView.setPadding(0, statusBarHeight, 0, 0);
    }

    /**
     * 隐藏底部横条
     */
    public void hideNavigationBar() {
        if (Build.VERSION.SDK_INT >= 19) {
            final View v = this.getWindow().getDecorView();
            // The stable and full-screen layout flags stop the content from jumping when the
            // navigation bar hides.
            int mSystemFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; //hide navigation bar
            int newUiOptions = mSystemFlag;
            if (Build.VERSION.SDK_INT >= 19) {
                // Sticky immersive lets a swipe from the edge reveal the bar for a moment before
                // it hides again.
                newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                newUiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }
            v.setSystemUiVisibility(newUiOptions);
        }
    }
}
