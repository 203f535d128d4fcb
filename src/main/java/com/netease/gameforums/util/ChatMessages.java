/*
 * Returns the application's shared chat message list, emptying it when the account is null or
 * differs from the account passed last time, so the previous account's messages are dropped first.
 */
package com.netease.gameforums.util;

import android.content.Context;

import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.ChatMessageEntity;

import java.util.List;

public class ChatMessages {
    private static String mAccount = null;

    public static List<ChatMessageEntity> getInstance(Context cxt, String account) {
        List<ChatMessageEntity> list = ((GameServiceApplication)cxt.getApplicationContext()).getChatMessageList();

        if(account == null || !account.equals(mAccount)) {
            mAccount = account;
            list.clear();
        }

        return list;
    }

}
