package com.netease.gameforums.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Android bug 5497：全屏（透明状态栏）时 adjustResize 不起作用，软键盘会盖住输入框
 *
 * Follows the visible window frame and, when the keyboard shows or hides, shrinks the content
 * view: by a bottom padding equal to the keyboard height when setPadding is true, otherwise by
 * setting its height to the visible height.
 */
public class AndroidBug5497Workaround {
    private final View mChildOfContent;
    private final boolean mSetPadding;
    private final int mOriginalBottomPadding;
    private int mUsableHeightPrevious;

    public static void assistActivity(Activity activity, boolean setPadding) {
        new AndroidBug5497Workaround(activity, setPadding);
    }

    private AndroidBug5497Workaround(Activity activity, boolean setPadding) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mSetPadding = setPadding;
        mOriginalBottomPadding = mChildOfContent == null ? 0 : mChildOfContent.getPaddingBottom();
        if (mChildOfContent != null) {
            mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            possiblyResizeChildOfContent();
                        }
                    });
        }
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeight = r.bottom;
        if (usableHeight == mUsableHeightPrevious) {
            return;
        }
        int fullHeight = mChildOfContent.getRootView().getHeight();
        int keyboardHeight = fullHeight - usableHeight;
        // Less than a quarter of the screen is taken for a bar, not the keyboard.
        boolean keyboardShown = keyboardHeight > fullHeight / 4;
        if (mSetPadding) {
            mChildOfContent.setPadding(mChildOfContent.getPaddingLeft(), mChildOfContent.getPaddingTop(),
                    mChildOfContent.getPaddingRight(), mOriginalBottomPadding + (keyboardShown ? keyboardHeight : 0));
        } else {
            mChildOfContent.getLayoutParams().height = keyboardShown ? usableHeight : fullHeight;
            mChildOfContent.requestLayout();
        }
        mUsableHeightPrevious = usableHeight;
    }
}
