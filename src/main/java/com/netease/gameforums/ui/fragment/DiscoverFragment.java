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
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.ui.activity.GameMenuActivity;
import com.netease.gameforums.ui.activity.GameRecommendActivity;
import com.netease.gameforums.ui.activity.SelectGameActivity;
import com.netease.gameforums.util.Commons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主页“发现”标签：当前游戏的菜单（GameMenuActivity）、切换游戏、游戏推荐
 */
public class DiscoverFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private List<Intent> mIntents = new ArrayList<Intent>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_list, container, false);
        ((TextView) view.findViewById(R.id.titlebar_title)).setText(getString(R.string.tab_discover));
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
        // The selected game is set by SelectGameActivity.
        GameItem gameItem = Commons.getSelectedGameItem(getActivity());
        if (gameItem != null) {
            Intent intent = new Intent(getActivity(), GameMenuActivity.class);
            intent.putExtra("game_item", gameItem);
            addRow(rows, gameItem.name, intent);
        }
        addRow(rows, "切换游戏", new Intent(getActivity(), SelectGameActivity.class));
        addRow(rows, "游戏推荐", new Intent(getActivity(), GameRecommendActivity.class));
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
