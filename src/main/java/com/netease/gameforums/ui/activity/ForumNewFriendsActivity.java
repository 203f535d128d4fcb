/*
 * Lists new-friend notices from the older forum API by reusing the system-message list screen and
 * changing only the title, empty-list text and request URL.
 */
package com.netease.gameforums.ui.activity;

import com.netease.gameforums.R;
import com.netease.gameforums.util.ForumHelper;

/**
 * 新的好友通知（旧接口）：与系统消息同样的列表，只换通知类型和标题。
 */
public class ForumNewFriendsActivity extends ForumSystemMsgActivity {

    @Override
    protected String getTitleText() {
        return getString(R.string.forum_new_friend);
    }

    @Override
    protected String getEmptyText() {
        return "暂无新的好友";
    }

    /** mobile?request_name=notice&filter=friend&page=1 */
    @Override
    protected String getUrl(int page) {
        // Example: page 2 appends "request_name=notice&filter=friend&page=2" to the host URL.
        return ForumHelper.getHostUrl(this) + "request_name=notice&filter=friend&page=" + page;
    }
}
