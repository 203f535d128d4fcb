/*
 * Swaps the base activity's request, parse and openThread for the X3.2 interface, keeping its
 * paging, list and empty states. parse reads Variables.list and checks no result code. A missing
 * list yields an empty page, so paging ends only at an empty page.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;

import com.netease.gameforums.model.ForumPost;
import com.netease.gameforums.util.ForumUrlHelperX32;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TA的帖子（X3.2 接口）：module=space_thread 按页列出该用户的主题（Variables.list[]），
 * 点击进入 ForumThreadDetailActivityX32。附加数据：uid、avatar_uc。
 */
public class ForumTaPostActivityX32 extends ForumTaPostActivity {

    @Override
    protected String request(int page) {
        return ForumUrlHelperX32.doHttpWithCookieAndTry(this, ForumUrlHelperX32.friendPostUrl(this, mUid, page),
                null, ForumUrlHelperX32.HTTP_GET);
    }

    @Override
    protected List<ForumPost> parse(String jsonString) throws JSONException {
        // A missing Variables object throws JSONException, so getPage returns null.
        JSONArray array = new JSONObject(jsonString).getJSONObject("Variables").optJSONArray("list");
        List<ForumPost> list = new ArrayList<ForumPost>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new ForumPost(array.getJSONObject(i)));
        }
        return list;
    }

    @Override
    protected void openThread(ForumPost post) {
        // Sends only tid and fid, without the anoymous extra the base class adds.
        Intent intent = new Intent(this, ForumThreadDetailActivityX32.class);
        intent.putExtra("tid", post.tid);
        intent.putExtra("fid", post.fid);
        startActivity(intent);
    }
}
