/*
 * Shows the section list of the chosen game's forum and opens that forum on a tap. showChosenGame
 * copies the selected game into the forum_game_id, name and new-API settings and resets the
 * widget. enterForum later reads those settings back to pick the forum screen, so the two must
 * agree. onHiddenChanged redoes the setup only when the selected game has changed since it last
 * ran.
 */
package com.netease.gameforums.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.GameConfigItem;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.ui.activity.ForumActivity;
import com.netease.gameforums.ui.activity.ForumActivityX32;
import com.netease.gameforums.ui.activity.ForumInWebActivity;
import com.netease.gameforums.ui.widget.ForumSectionWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;

import java.util.HashMap;

/**
 * 主页“论坛”标签（默认标签）：当前游戏论坛的版块，点标题或版块进入论坛。
 * 新接口论坛进 ForumActivityX32，旧接口进 ForumActivity，其余用网页版 ForumInWebActivity。
 */
public class ForumFragment extends Fragment {
    private ForumSectionWidget mForumSectionWidget;
    /**
     * The select_game_id seen at the last showChosenGame, or -1 when none was set.
     */
    private int mGameId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum, container, false);
        mForumSectionWidget = (ForumSectionWidget) view.findViewById(R.id.widget_forum_section);
        showChosenGame();
        mForumSectionWidget.setOnTitleClickListener(new ForumSectionWidget.OnTitleClickListener() {
            @Override
            public void onClick() {
                // The title bar opens the forum with fid 0, while section taps pass their own fid.
                enterForum(0);
            }
        });
        mForumSectionWidget.setOnItemClickListener(new ForumSectionWidget.OnItemClickListener() {
            @Override
            public void onClick(int fid, String name) {
                enterForum(fid);
            }
        });
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            return;
        } else if (AppDataHelper.getInstance(getActivity()).getInt("select_game_id", -1) != mGameId) {
            showChosenGame();
        } else {
            mForumSectionWidget.refreshSection();
        }
    }

    /** The forum of the game chosen under 发现 (select_game_id), which the widget reads as forum_game_id. */
    private void showChosenGame() {
        GameServiceApplication app = (GameServiceApplication) getActivity().getApplicationContext();
        AppDataHelper appDataHelper = AppDataHelper.getInstance(getActivity());
        mGameId = appDataHelper.getInt("select_game_id", -1);
        GameItem game = Commons.getSelectedGameItem(getActivity());
        appDataHelper.putInt("forum_game_id", mGameId);
        appDataHelper.putString("game_current_game_name", game != null ? game.name : null);
        // True only when the game appears in the second native forum table, which matches the
        // first branch of enterForum.
        appDataHelper.putBoolean("forum_new_api", app.getNativeForumSparseArray2().get(mGameId) != null);
        // Called after the settings above are written, since the widget reads them.
        mForumSectionWidget.initData(new HashMap<String, GameConfigItem>());
    }

    private void enterForum(int fid) {
        GameServiceApplication app = (GameServiceApplication) getActivity().getApplicationContext();
        AppDataHelper appDataHelper = AppDataHelper.getInstance(getActivity());
        // Reads the stored forum_game_id rather than select_game_id, so the forum opened is the
        // one whose sections are on screen.
        int gameId = appDataHelper.getInt("forum_game_id", -1);
        Intent intent = new Intent();
        // Lookup order: a game in the second native table opens ForumActivityX32, and one found
        // only in the first opens ForumActivity. Any other id, including -1, opens the web forum,
        // which is the only branch that also passes gameid.
        if (app.getNativeForumSparseArray2().get(gameId) != null) {
            intent.setClass(getActivity(), ForumActivityX32.class);
        } else if (app.getNativeForumSparseArray().get(gameId) != null) {
            intent.setClass(getActivity(), ForumActivity.class);
        } else {
            intent.setClass(getActivity(), ForumInWebActivity.class);
            intent.putExtra("gameid", gameId);
        }
        intent.putExtra("name", appDataHelper.getString("game_current_game_name", null));
        intent.putExtra("fid", fid);
        startActivity(intent);
    }
}
