/*
 * Base for the menu-list tabs. A subclass supplies its rows through addRows, and refresh rebuilds
 * the rows and their intents from scratch, then sets a fresh SimpleAdapter. This happens each time
 * the fragment is resumed or shown again.
 */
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主页菜单列表标签（发现、客服、我）的共用部分：标题栏加列表，每行一个标题（可带未读红点），点击启动该行的 Intent。
 * 显示时（onResume、标签切回）用 addRows 重建列表。
 */
public abstract class MenuListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String DOT = "●";
    private final int mTitleId;
    private ListView mListView;
    private List<Map<String, Object>> mRows;
    /**
     * Parallel to mRows: the intent at index i belongs to row i, which is how onItemClick maps a
     * position to its target.
     */
    private List<Intent> mIntents = new ArrayList<Intent>();

    protected MenuListFragment(int titleId) {
        mTitleId = titleId;
    }

    /** 按当前状态逐行 addRow */
    protected abstract void addRows();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_list, container, false);
        ((TextView) view.findViewById(R.id.titlebar_title)).setText(getString(mTitleId));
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
        // Switching tabs by hiding and showing fragments does not trigger onResume, so this covers
        // that path.
        if (!hidden) {
            refresh();
        }
    }

    protected void refresh() {
        // Both lists are rebuilt before addRows runs, so addRow must only be called from inside
        // addRows.
        mRows = new ArrayList<Map<String, Object>>();
        mIntents.clear();
        addRows();
        mListView.setAdapter(new SimpleAdapter(getActivity(), mRows, R.layout.fragment_menu_item,
                new String[]{"title", "dot"}, new int[]{R.id.tv_menu_item_title, R.id.tv_menu_item_dot}));
    }

    protected void addRow(String title, Intent intent) {
        addRow(title, false, intent);
    }

    protected void addRow(String title, boolean unread, Intent intent) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("title", title);
        // Rows with nothing unread get an empty dot text, so the dot view shows nothing.
        row.put("dot", unread ? DOT : "");
        mRows.add(row);
        mIntents.add(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Starts the intent that was added together with the tapped row.
        startActivity(mIntents.get(position));
    }
}
