/*
 * A ScrollView that never intercepts touches: each event goes to the child under the finger first,
 * and the ScrollView itself only handles events that its children leave unconsumed.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 底部编辑栏用的 ScrollView：从不拦截触摸，触摸都交给里面的输入框和按钮。
 */
public class ScrollViewNoIntercept extends ScrollView {

    public ScrollViewNoIntercept(Context context) {
        super(context);
    }

    public ScrollViewNoIntercept(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}
