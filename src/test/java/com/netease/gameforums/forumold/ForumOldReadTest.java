package com.netease.gameforums.forumold;

import android.content.Intent;
import android.view.View;

import com.netease.gameforums.R;
import com.netease.gameforums.ui.activity.ForumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading the old-API forum: section tabs, thread lists, the thread view and its pages. */
@RunWith(RobolectricTestRunner.class)
public class ForumOldReadTest extends ForumOldTestBase {

    private ForumActivity openSections(int fid) throws Exception {
        Intent intent = new Intent(mContext, ForumActivity.class).putExtra("name", "龙吟古道").putExtra("fid", fid);
        ForumActivity activity = start(ForumActivity.class, intent);
        waitShows(activity, "门派大比报名");
        return activity;
    }

    @Test
    public void sectionTabsAndThreadList() throws Exception {
        openForum(null);
        ForumActivity activity = openSections(11);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        android.widget.TabWidget tw = (android.widget.TabWidget) activity.findViewById(android.R.id.tabs);
        System.out.println("TW " + tw.getWidth() + "x" + tw.getHeight() + " children " + tw.getChildCount());
        for (int i = 0; i < tw.getChildCount(); i++) {
            View c = tw.getChildAt(i);
            int[] loc = new int[2];
            c.getLocationInWindow(loc);
            System.out.println("tab " + i + " " + c.getLeft() + "," + c.getTop() + " " + c.getWidth() + "x" + c.getHeight() + " win " + loc[0] + "," + loc[1] + " lp " + c.getLayoutParams().width);
        }
    }
}
