/*
 * Supplies the rows of the discover tab to MenuListFragment, which calls addRows on every refresh,
 * so the list follows the currently selected game.
 */
package com.netease.gameforums.ui.fragment;

import android.content.Intent;

import com.netease.gameforums.R;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.ui.activity.GameMenuActivity;
import com.netease.gameforums.ui.activity.GameRecommendActivity;
import com.netease.gameforums.ui.activity.SelectGameActivity;
import com.netease.gameforums.util.Commons;

/**
 * 主页“发现”标签：当前游戏的菜单（GameMenuActivity）、切换游戏、游戏推荐
 */
public class DiscoverFragment extends MenuListFragment {
    public DiscoverFragment() {
        super(R.string.tab_discover);
    }

    @Override
    protected void addRows() {
        // The selected game is set by SelectGameActivity.
        GameItem gameItem = Commons.getSelectedGameItem(getActivity());
        // With no game selected, the game's own menu row is left out and only the switch-game and
        // recommendation rows remain.
        if (gameItem != null) {
            Intent intent = new Intent(getActivity(), GameMenuActivity.class);
            intent.putExtra("game_item", gameItem);
            addRow(gameItem.name, intent);
        }
        addRow("切换游戏", new Intent(getActivity(), SelectGameActivity.class));
        addRow("游戏推荐", new Intent(getActivity(), GameRecommendActivity.class));
    }
}
