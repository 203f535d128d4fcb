/*
 * Lists new-friend notices from the X3.2 API on top of the system-message list screen, replacing
 * the request and the parsing. parse reads Variables, updates mMaxPage from count and perpage, and
 * returns each item's HTML note with forum.php and home.php links made absolute on the current
 * forum host.
 */
package com.netease.gameforums.ui.activity;

import com.netease.gameforums.R;
import com.netease.gameforums.model.ForumMessageItemX32;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelperX32;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新的好友通知（X3.2 接口），解析方式同 ForumSystemMsgActivityX32：Variables.list[].note，
 * 页数由 count / perpage 得出。
 */
public class ForumNewFriendsActivityX32 extends ForumSystemMsgActivity {

    @Override
    protected String getTitleText() {
        return getString(R.string.forum_new_friend);
    }

    @Override
    protected String getEmptyText() {
        return "暂无新的好友";
    }

    @Override
    protected String request(int page) {
        return ForumUrlHelperX32.doHttpWithCookieAndTry(this, ForumUrlHelperX32.newFriendUrl(this, page), null,
                ForumUrlHelperX32.HTTP_GET);
    }

    @Override
    protected List<String> parse(String jsonString) throws JSONException {
        JSONObject variables = new JSONObject(jsonString).getJSONObject("Variables");
        int perpage = variables.optInt("perpage");
        if (perpage != 0) {
            // Ceiling division. Example: count 21 with perpage 10 gives 3 pages, and count 0 gives
            // 1. When perpage is 0 or missing, the previous mMaxPage stays.
            mMaxPage = Math.max(1, (variables.optInt("count") + perpage - 1) / perpage);
        }
        String host = ForumHelper.getHost(this);
        List<String> list = new ArrayList<String>();
        // Unlike optJSONArray, getJSONArray throws a JSONException when "list" is missing, and
        // parse passes that on to its caller.
        JSONArray array = variables.getJSONArray("list");
        for (int i = 0; i < array.length(); i++) {
            // 相对链接补成当前论坛主机上的绝对链接
            String note = new ForumMessageItemX32(array.getJSONObject(i)).note;
            list.add(note.replace("<a href=\"forum.php?", "<a href=\"http://" + host + "/forum.php?")
                    .replace("<a href=\"home.php?", "<a href=\"http://" + host + "/home.php?"));
        }
        return list;
    }
}
