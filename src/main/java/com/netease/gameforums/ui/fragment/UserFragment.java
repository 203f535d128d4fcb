/*
 * Fills the "me" tab with four rows through the inherited addRow: the first depends on the login
 * state and either shows the nickname and opens the profile or offers login, and the message,
 * settings and feedback rows follow in every case.
 */
package com.netease.gameforums.ui.fragment;

import android.content.Intent;

import com.netease.gameforums.R;
import com.netease.gameforums.ui.activity.FeedbackActivity;
import com.netease.gameforums.ui.activity.LoginActivity;
import com.netease.gameforums.ui.activity.MyMessageActivity;
import com.netease.gameforums.ui.activity.SettingActivity;
import com.netease.gameforums.ui.activity.UserInfoActivity;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;

/**
 * 主页“我”标签：登录或个人资料、我的消息、设置、意见反馈
 */
public class UserFragment extends MenuListFragment {
    public UserFragment() {
        super(R.string.tab_me);
    }

    @Override
    protected void addRows() {
        // The login check runs each time the rows are built, so the first row follows the current
        // state.
        if (AppDataHelper.getInstance(getActivity()).isLogin(getActivity(), false)) {
            addRow(Commons.getNickname(getActivity()), new Intent(getActivity(), UserInfoActivity.class));
        } else {
            addRow("登录", new Intent(getActivity(), LoginActivity.class));
        }
        addRow("我的消息", new Intent(getActivity(), MyMessageActivity.class));
        addRow("设置", new Intent(getActivity(), SettingActivity.class));
        addRow("意见反馈", new Intent(getActivity(), FeedbackActivity.class));
    }
}
