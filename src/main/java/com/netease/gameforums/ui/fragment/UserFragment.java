package com.netease.gameforums.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.ui.activity.FeedbackActivity;
import com.netease.gameforums.ui.activity.LoginActivity;
import com.netease.gameforums.ui.activity.MyMessageActivity;
import com.netease.gameforums.ui.activity.SettingActivity;
import com.netease.gameforums.ui.activity.UserInfoActivity;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主页“我”标签：登录或个人资料、我的消息、设置、意见反馈
 */
public class UserFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private List<Intent> mIntents = new ArrayList<Intent>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_list, container, false);
        ((TextView) view.findViewById(R.id.titlebar_title)).setText(getString(R.string.tab_me));
        mListView = (ListView) view.findViewById(R.id.lv_fragment_menu);
        mListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refresh();
        }
    }

    private void refresh() {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        mIntents.clear();
        if (AppDataHelper.getInstance(getActivity()).isLogin(getActivity(), false)) {
            addRow(rows, Commons.getNickname(getActivity()), new Intent(getActivity(), UserInfoActivity.class));
        } else {
            addRow(rows, "登录", new Intent(getActivity(), LoginActivity.class));
        }
        addRow(rows, "我的消息", new Intent(getActivity(), MyMessageActivity.class));
        addRow(rows, "设置", new Intent(getActivity(), SettingActivity.class));
        addRow(rows, "意见反馈", new Intent(getActivity(), FeedbackActivity.class));
        mListView.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.fragment_menu_item,
                new String[]{"title"}, new int[]{R.id.tv_menu_item_title}));
    }

    private void addRow(List<Map<String, Object>> rows, String title, Intent intent) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("title", title);
        rows.add(row);
        mIntents.add(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(mIntents.get(position));
    }
}
