/*
 * Turns a clicked link in text into in-app navigation. onClick tries these cases in order. A forum
 * thread URL opens one of two thread screens, chosen by the forum_new_api flag. A user profile URL
 * opens as self or friend, by comparison with the stored logged-in uid. Inside the forum chat
 * screen, a URL missing from the white_list setting is held behind a confirmation dialog. Any
 * other link opens the news detail screen in mode 2.
 */
package com.netease.gameforums.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

import com.netease.gameforums.R;
import com.netease.gameforums.model.NewsItem;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivity;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameforums.ui.activity.ForumUserDetailActivity;
import com.netease.gameforums.ui.activity.ForumUserDetailActivityX32;
import com.netease.gameforums.ui.activity.NewsDetailActivity;
import com.netease.gameforums.ui.widget.DialogNormal;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ClickableURLSpan extends URLSpan {
    private WeakReference<Context> mContextReference;
    //为论坛url区分普通的url,将普通的url用网页打开
    private boolean mCheckForum = false;

    public ClickableURLSpan(Context context , String url){
        super(url);
        mContextReference = new WeakReference<>(context);
    }

    /**
     * With checkForum true, a thread link opens in the app only when it contains the configured
     * forum host or both it and that host contain .16163.com; otherwise it falls through to the
     * later branches.
     */
    public ClickableURLSpan(Context context , String url , boolean checkForum){
        super(url);
        mContextReference = new WeakReference<>(context);
        mCheckForum = checkForum;
    }
    

    //点击事件
    @Override
    public void onClick(View widget) {
        final String url = getURL();

        LogHelper.i("ClickableURLSpan" , url);

        //添加了对URL进行处理的逻辑
        String host = AppDataHelper.getInstance(mContextReference.get()).getString("forum_host" , "");

        //判断url是否属于当前论坛或16163域名下的论坛
        boolean isForumIn = false;
        // A URL outside the forum host still counts as in-app when both the URL and the stored
        // host contain .16163.com, so a link to a sibling forum under that domain opens natively.
        boolean is16163InternetIn = false;
        try {
            // An empty forum_host would match every URL through contains, so it is excluded here.
            if(url != null && !host.isEmpty() && url.contains(host)){
                isForumIn = true;
            }

            if(url != null && url.contains(".16163.com") && host.contains(".16163.com")){
                is16163InternetIn = true;
            }
            // A result of -1 means the URL carries no thread id; an exception anywhere in this
            // block is only printed, and control moves on to the user-id check.
            int Tid = ForumHelper.getThreadId(url);
            if (Tid != -1) {
                //CHECK URL
                //文章地址
                if(!mCheckForum || isForumIn || is16163InternetIn) {
                    //帖子地址不为空,或者强制为论坛地址,并且论坛地址符合条件
                    if (AppDataHelper.getInstance(mContextReference.get()).getBoolean("forum_new_api", true)) {
                        Intent threadI = new Intent(mContextReference.get(), ForumThreadDetailActivityX32.class);
                        threadI.putExtra("tid",Tid);
                        mContextReference.get().startActivity(threadI);
                    }else{
                        Intent threadI = new Intent(mContextReference.get(), ForumThreadDetailActivity.class);
                        threadI.putExtra("tid",Tid);
                        mContextReference.get().startActivity(threadI);
                    }
                    // Returning here stops the fall-through, so an opened thread link does not
                    // also reach the user or browser branches.
                    return;
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

        //处理用户详情
        int uid = ForumHelper.getUserId(url);

        // The stored value is split on # and its second field is read as the logged-in uid, so
        // "x#123" gives 123. A missing value, a value without #, or a non-numeric field leaves it
        // at 0.
        String uidStr = AppDataHelper.getInstance(mContextReference.get()).getString("forum_logined_user_uid", null);
        String[] urlSplits = null;
        int loginedUserid = 0;
        if (uidStr != null){
            urlSplits = uidStr.split("#");
            if(urlSplits != null && urlSplits.length > 1) {
                try {
                    loginedUserid = Integer.valueOf(urlSplits[1]);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        if(uid != -1){
            try {
                Intent userI;
                if (AppDataHelper.getInstance(mContextReference.get()).getBoolean("forum_new_api", true)) {
                    userI = new Intent(mContextReference.get(), ForumUserDetailActivityX32.class);
                    // Equal ids open the profile in self mode; both modes pass the same uid extra.
                    if (loginedUserid == uid){
                        userI.putExtra("type",ForumUserDetailActivityX32.TYPE_SELF);
                        userI.putExtra("uid",uid);
                    } else {
                        userI.putExtra("type",ForumUserDetailActivityX32.TYPE_FRIEND);
                        userI.putExtra("uid",uid);
                    }
                }else{
                    userI = new Intent(mContextReference.get(), ForumUserDetailActivity.class);
                    if (loginedUserid == uid){
                        userI.putExtra("type",ForumUserDetailActivity.TYPE_SELF);
                        userI.putExtra("uid",uid);
                    } else {
                        userI.putExtra("type",ForumUserDetailActivity.TYPE_FRIEND);
                        userI.putExtra("uid",uid);
                    }
                }
                mContextReference.get().startActivity(userI);
                return;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        //论坛聊天界面 内的连接需做二次提醒
        //针对论坛聊天详情做的处理，论坛聊天详情内容中的url才进行二次提醒操作
        if (mContextReference.get() != null && !whiteListVerify(url) && mContextReference.get().toString().contains("ForumChatDetailActivity")) {
            final DialogNormal dialog = new DialogNormal(mContextReference.get(), R.style.NoTitleDialog);
            dialog.setData("温馨提示", "安全性未知的链接，确定打开？", "确定", "取消");
            dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // The left button confirms and opens the URL in the external browser; the right button
            // only dismisses the dialog.
            dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Commons.openBrowser(mContextReference.get(), url);
                }
            });
            dialog.show();
        } else
            //处理其他情况
            if (mContextReference.get() != null) {
                // Any other link is shown in the in-app news detail screen, through a NewsItem
                // that carries only the URL, with mode 2.
                Intent itn = new Intent(mContextReference.get(), NewsDetailActivity.class);
                NewsItem item = new NewsItem();
                item.url = url;
                itn.putExtra("news_item", item);
                itn.putExtra("key_for_mode", 2);
                mContextReference.get().startActivity(itn);
            }

        return;
    }


    /*
    *  获取白名单内容，比对查询相关白名单
    *  默认返回false 二次提醒
    * */
    private boolean whiteListVerify(String url) {

        // white_list is comma-separated. A URL passes when its host is a non-empty entry or a
        // subdomain of one. An empty list, a URL without a host or a lost context returns false,
        // which leads to the prompt.
        if(mContextReference.get() != null){
            String whiteList = AppDataHelper.getInstance(mContextReference.get()).getString("white_list", "");
            String host = Uri.parse(url).getHost();

            if(whiteList != null && !whiteList.isEmpty() && host != null) {
                String[] whiteListName = whiteList.split(",");
                if (whiteListName.length > 0) {
                    for (int i = 0; i < whiteListName.length; i++) {
                        // With the entry site.test, the host news.site.test passes the
                        // dot-prefixed suffix test but mysite.test does not, because the entry
                        // must follow a dot; both checks ignore case.
                        if(!whiteListName[i].isEmpty() && (host.equalsIgnoreCase(whiteListName[i])
                                || host.toLowerCase(Locale.US).endsWith("." + whiteListName[i].toLowerCase(Locale.US)))){
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
