package com.netease.gameforums.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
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
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.ui.activity.FeedbackActivity;
import com.netease.gameforums.ui.activity.MyGmProfileActivity;
import com.netease.gameforums.ui.activity.MyMessageActivity;
import com.netease.gameforums.ui.activity.QuestionListActivity;
import com.netease.gameforums.ui.activity.SubmitEditActivity;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主页“客服”标签：专属客服（仅 VIP）和系统消息，各自带未读红点；登录后还有我的提问和各类提问表单；意见反馈
 */
public class ServiceFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String DOT = "●";
    private ListView mListView;
    private List<Intent> mIntents = new ArrayList<Intent>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_list, container, false);
        ((TextView) view.findViewById(R.id.titlebar_title)).setText(getString(R.string.tab_service));
        mListView = (ListView) view.findViewById(R.id.lv_fragment_menu);
        mListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkUnread();
    }

    /**
     * 重建列表并刷新未读红点：客服消息看 have_message_from_manager2（"gameId,kfId,true"，推送写入），
     * 系统消息看本地未读消息。
     */
    public void checkUnread() {
        AppDataHelper appDataHelper = AppDataHelper.getInstance(getActivity());
        String gameId = String.valueOf(appDataHelper.getInt("select_game_id", 0));
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        mIntents.clear();
        // CheckVipTask stores "account,gameId,true[,gmId]" for a VIP account of this game.
        String account = appDataHelper.getAccount(getActivity());
        String[] vip = appDataHelper.getString("account_gameid_isvip", "").split(",");
        if (account != null && vip.length >= 3 && vip[0].equals(account) && vip[1].equals(gameId)
                && vip[2].equals("true")) {
            if (vip.length >= 4) {
                appDataHelper.putString("bind_gm_id", vip[3]);
            }
            String gmMessage = appDataHelper.getString("have_message_from_manager2", "");
            addRow(rows, "我的专属客服", gmMessage.startsWith(gameId + ",") && gmMessage.endsWith(",true"),
                    new Intent(getActivity(), MyGmProfileActivity.class));
        }
        addRow(rows, "系统消息", AppConfig.getSystemMessageUnread(getActivity(), false),
                new Intent(getActivity(), MyMessageActivity.class));
        // 提问：问题列表和各类问题的表单（本游戏 type 为“客服”的配置项，link 中 %s 为问题 token），需登录
        if (account != null) {
            String pid = gameId;
            String tokenUrl = appDataHelper.getString("csatoken", "") + "?data=%s&sid=%s";
            addRow(rows, "我的提问", false, new Intent(getActivity(), QuestionListActivity.class).putExtra("pid", pid)
                    .putExtra("url", appDataHelper.getString("csa_question_query", "") + "?data=%s&sid=%s")
                    .putExtra("token_url", tokenUrl).putExtra("token_pid", pid));
            Cursor cursor = DBHelper.getDatabase(getActivity()).query(" `game_config` ", new String[]{"name", "link"},
                    "game_id=? and parent_id=0 and type=?", new String[]{gameId, "客服"}, null, null, "id");
            while (cursor.moveToNext()) {
                addRow(rows, cursor.getString(0), false, new Intent(getActivity(), SubmitEditActivity.class)
                        .putExtra("question_type", cursor.getString(0)).putExtra("url", cursor.getString(1))
                        .putExtra("token_url", tokenUrl).putExtra("token_pid", pid));
            }
            cursor.close();
        }
        addRow(rows, "意见反馈", false, new Intent(getActivity(), FeedbackActivity.class));
        mListView.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.fragment_menu_item,
                new String[]{"title", "dot"}, new int[]{R.id.tv_menu_item_title, R.id.tv_menu_item_dot}));
    }

    private void addRow(List<Map<String, Object>> rows, String title, boolean unread, Intent intent) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("title", title);
        row.put("dot", unread ? DOT : "");
        rows.add(row);
        mIntents.add(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(mIntents.get(position));
    }
}
