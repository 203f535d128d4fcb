/*
 * Shows upgrade progress as a bar and a "升级积分：current/total" line from dialog_upgrade. One
 * constructor takes the current and still-needed credits as strings and adds them to get the
 * total. The other takes current and total as ints and also splits a group title on "." into a
 * level label and a description.
 */
package com.netease.gameforums.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.util.StringUtils;

/*
 * 升级对话框
 */
public class DialogUpgrade extends Dialog {
    public TextView mGreditsTextView;
    public ProgressBar mGreditsProgressBar;

    public DialogUpgrade(Context context, int theme, String upgradeCredits,
                         String credits) {
        super(context, theme);
        setContentView(R.layout.dialog_upgrade);

        mGreditsTextView = (TextView) findViewById(R.id.credits_tv);
        mGreditsProgressBar = (ProgressBar) findViewById(R.id.upgrade_pb);

        int curGredits;
        int remainCredits;
        int sumGredits;
        // Example: credits "30" and upgradeCredits "70" give max 100, progress 30 and the text
        // "升级积分：30/100". If either string is not a whole number, the exception is caught before
        // anything is set, so the bar and text stay as the layout has them.
        try {
            curGredits = Integer.parseInt(credits);
            remainCredits = Integer.parseInt(upgradeCredits);
            sumGredits = curGredits + remainCredits;
            mGreditsProgressBar.setMax(sumGredits);
            mGreditsProgressBar.setProgress(curGredits);

            StringBuilder sb = new StringBuilder();
            sb.append("升级积分：").append(credits).append("/").append(sumGredits);
            mGreditsTextView.setText(sb);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public DialogUpgrade(Context context, int theme, int curGredits,
                         int sumGredits, String groupTitle) {
        super(context, theme);
        setContentView(R.layout.dialog_upgrade);

        mGreditsTextView = (TextView) findViewById(R.id.credits_tv);
        mGreditsProgressBar = (ProgressBar) findViewById(R.id.upgrade_pb);
        mGreditsProgressBar.setMax(sumGredits);
        mGreditsProgressBar.setProgress(curGredits);

        StringBuilder sb = new StringBuilder();
        sb.append("升级积分：").append(curGredits).append("/").append(sumGredits);
        mGreditsTextView.setText(sb);

        // split drops trailing empty pieces, so "Lv." gives one piece and takes the first branch;
        // pieces after the second are ignored.
        String[] arr = groupTitle.split("\\.");
        // With no dot, the label shows the fixed "用户组" and the description shows the whole title.
        if (arr == null || arr.length <= 1) {
            TextView levelTextView = (TextView) findViewById(R.id.level_tv);
            levelTextView.setText("用户组");
            TextView levelDescriptionTextView = (TextView) findViewById(R.id.level_description_tv);
            levelDescriptionTextView.setText(groupTitle);
        } else if ((arr[0].equals("Lv") || arr[0].equals("lv")) && (!StringUtils.getBeginNumString(arr[1]).isEmpty())) {
            TextView levelTextView = (TextView) findViewById(R.id.level_tv);
            levelTextView.setText(arr[0] + StringUtils.getBeginNumString(arr[1]));
            TextView levelDescriptionTextView = (TextView) findViewById(R.id.level_description_tv);
            levelDescriptionTextView.setText(arr[1].substring(StringUtils.getBeginNumString(arr[1]).length()));
        } else if (arr[0].contains("Lv") || arr[0].contains("lv")) {
            TextView levelTextView = (TextView) findViewById(R.id.level_tv);
            levelTextView.setText(arr[0]);
            TextView levelDescriptionTextView = (TextView) findViewById(R.id.level_description_tv);
            levelDescriptionTextView.setText(arr[1]);
        } else {
            TextView levelTextView = (TextView) findViewById(R.id.level_tv);
            levelTextView.setText("用户组");
            TextView levelDescriptionTextView = (TextView) findViewById(R.id.level_description_tv);
            levelDescriptionTextView.setText(groupTitle);
        }
    }
}
