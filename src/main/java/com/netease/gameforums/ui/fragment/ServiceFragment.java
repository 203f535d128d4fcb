/*
 * Builds the rows of the customer service tab from stored preferences and the local game_config
 * table, passing each row's label, unread flag and target Intent to the inherited addRow;
 * checkUnread only delegates to the inherited refresh(). Rows come in a fixed order: the
 * dedicated-service row for a VIP account of the selected game, system messages, then for a
 * logged-in account the question list and one form per configured question type, and feedback
 * last.
 */
package com.netease.gameforums.ui.fragment;

import android.content.Intent;
import android.database.Cursor;

import com.netease.gameforums.R;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.ui.activity.FeedbackActivity;
import com.netease.gameforums.ui.activity.MyGmProfileActivity;
import com.netease.gameforums.ui.activity.MyMessageActivity;
import com.netease.gameforums.ui.activity.QuestionListActivity;
import com.netease.gameforums.ui.activity.SubmitEditActivity;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.DBHelper;

/**
 * 主页“客服”标签：专属客服（仅 VIP）和系统消息，各自带未读红点；登录后还有我的提问和各类提问表单；意见反馈
 */
public class ServiceFragment extends MenuListFragment {
    public ServiceFragment() {
        super(R.string.tab_service);
    }

    /**
     * 重建列表并刷新未读红点：客服消息看 have_message_from_manager2（"gameId,kfId,true"，推送写入），
     * 系统消息看本地未读消息。
     */
    public void checkUnread() {
        refresh();
    }

    @Override
    protected void addRows() {
        AppDataHelper appDataHelper = AppDataHelper.getInstance(getActivity());
        // With no game selected the id is "0", and every match below compares against that text.
        String gameId = String.valueOf(appDataHelper.getInt("select_game_id", 0));
        // CheckVipTask stores "account,gameId,true[,gmId]" for a VIP account of this game.
        String account = appDataHelper.getAccount(getActivity());
        // An empty preference splits into one empty field, so it fails the length check and no VIP
        // row is added.
        String[] vip = appDataHelper.getString("account_gameid_isvip", "").split(",");
        if (account != null && vip.length >= 3 && vip[0].equals(account) && vip[1].equals(gameId)
                && vip[2].equals("true")) {
            // The fourth field is optional; without it any bind_gm_id already stored is left as it
            // is.
            if (vip.length >= 4) {
                appDataHelper.putString("bind_gm_id", vip[3]);
            }
            String gmMessage = appDataHelper.getString("have_message_from_manager2", "");
            // The red dot needs both the game prefix with its comma and the true suffix: for game
            // 12, "12,345,true" lights it, while "123,345,true" does not.
            addRow("我的专属客服", gmMessage.startsWith(gameId + ",") && gmMessage.endsWith(",true"),
                    new Intent(getActivity(), MyGmProfileActivity.class));
        }
        addRow("系统消息", AppConfig.getSystemMessageUnread(getActivity(), false),
                new Intent(getActivity(), MyMessageActivity.class));
        // 提问：问题列表和各类问题的表单（本游戏 type 为“客服”的配置项，link 中 %s 为问题 token），需登录
        if (account != null) {
            String pid = gameId;
            // Both %s placeholders are left unfilled here; the same token URL goes to the question
            // list and to every form.
            String tokenUrl = appDataHelper.getString("csatoken", "") + "?data=%s&sid=%s";
            addRow("我的提问", false, new Intent(getActivity(), QuestionListActivity.class).putExtra("pid", pid)
                    .putExtra("url", appDataHelper.getString("csa_question_query", "") + "?data=%s&sid=%s")
                    .putExtra("token_url", tokenUrl).putExtra("token_pid", pid));
            // Only top-level entries (parent_id=0) of this game with type 客服 are listed, in id
            // order; each gives the row label and the form link, and no rows are added when none
            // match.
            Cursor cursor = DBHelper.getDatabase(getActivity()).query(" `game_config` ", new String[]{"name", "link"},
                    "game_id=? and parent_id=0 and type=?", new String[]{gameId, "客服"}, null, null, "id");
            while (cursor.moveToNext()) {
                addRow(cursor.getString(0), false, new Intent(getActivity(), SubmitEditActivity.class)
                        .putExtra("question_type", cursor.getString(0)).putExtra("url", cursor.getString(1))
                        .putExtra("token_url", tokenUrl).putExtra("token_pid", pid));
            }
            cursor.close();
        }
        addRow("意见反馈", false, new Intent(getActivity(), FeedbackActivity.class));
    }
}
