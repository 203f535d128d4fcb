/*
 * Shows the full list for one subject tag. The title bar shows the tagname extra, and
 * ForumSubjectWidget is initialised with that name, the tagid extra (0 if absent) and
 * Integer.MAX_VALUE. The widget's own header row is then hidden.
 */
package com.netease.gameforums.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.ui.widget.ForumSubjectWidget;
import com.netease.gameforums.util.Commons;

/**
 * 专题全部列表：首页专题块超过 10 条时点标题进入。附加数据：tagname、tagid。
 */
public class ForumSubjectListActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_subject_list_activity_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        String tagName = getIntent().getStringExtra("tagname");
        ((TextView) findViewById(R.id.titlebar_title)).setText(tagName);
        ForumSubjectWidget subjectWidget = (ForumSubjectWidget) findViewById(R.id.widget_forum_subject);
        // Integer.MAX_VALUE is passed where the home page block uses a smaller number, per the
        // class comment's limit of 10.
        subjectWidget.init(tagName, getIntent().getIntExtra("tagid", 0), Integer.MAX_VALUE);
        // 标题栏已显示专题名，隐藏块自己的标题（它会再打开本页）
        findViewById(R.id.rlayout_to_special).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.titlebar_back_btn) {
            onBackPressed();
        }
    }
}
