/*
 * Handles a tap on a link inside span text by choosing where to open it. Forum thread links are
 * turned into a thread id and opened in one of two native thread screens. Every other link opens
 * in an in-app web page viewer. Before that fallback, a chat screen asks for confirmation when the
 * link's host is not on a white list loaded from stored app data. The context is held weakly, so
 * each step that starts an activity depends on it still being reachable.
 */
package com.netease.gameservice.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

import com.netease.gameforums.R;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivity;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameservice.ui.activity.NewsViewerWithTitleBarActivity;
import com.netease.gameservice.ui.widget.DialogNormal;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClickableURLSpan extends URLSpan {

    /**
     * Weak, so a span kept by a text view does not keep its screen alive; each get() may return
     * null once the context is collected.
     */
    private WeakReference<Context> mContextReference;

    public ClickableURLSpan(Context ctx, String url) {
        super(url);
        mContextReference = new WeakReference<Context>(ctx);
    }

    @Override
    public void onClick(View widget) {
        final String url = getURL();
        LogHelper.i("ClickableURLSpan",url);
        // The lazy digit groups still stretch to the next dash, so for "thread-123-1-1.html" the
        // split below gives ["thread","123","1","1.html"].
        Pattern pattern = Pattern.compile("thread-\\d*?-\\d*?-\\d*?.html"); // 适用于新版（x=3.2）论坛
        Matcher matcher = pattern.matcher(url);
        if (matcher.find() && matcher.group() !=null) {
            String str = matcher.group();
            String[] strs = str.split("-");
            if (strs != null && strs.length > 2 && mContextReference.get() != null) {
                Intent intent = new Intent(mContextReference.get(),ForumThreadDetailActivityX32.class);
                try {
                    // strs[1] is the thread id, 123 in the example; an empty or oversized digit
                    // run makes valueOf throw, which is caught here and the next pattern is tried.
                    intent.putExtra("tid",Integer.valueOf(strs[1]));
                    mContextReference.get().startActivity(intent);
                    // Returning here skips the later pattern and the web fallback.
                    return;
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        // Matches up to the first "&" after the id, so "viewthread.php?tid=456&extra=1" yields
        // "viewthread.php?tid=456&"; a link where tid is the last parameter has no "&" and skips
        // this branch.
        pattern = Pattern.compile("viewthread.php[?]tid=\\d*?&"); // 适用于旧版（x=7.2）论坛
        matcher = pattern.matcher(url);
        if (matcher.find() && matcher.group() != null) {
            String str = matcher.group();
            int index = str.indexOf("=")+1;
            if(index > 0 && index < str.length()){
                try{
                    // Cuts off everything up to "=" and the trailing "&", leaving "456"; any
                    // exception here, including a non-numeric id, falls through to the web
                    // fallback.
                    String tid = str.substring(index,str.length()-1);
                    Intent intent = new Intent(mContextReference.get(), ForumThreadDetailActivity.class);
                    intent.putExtra("tid", Integer.valueOf(tid));
                    mContextReference.get().startActivity(intent);
                    return;
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        // The dialog is used only when the context's toString names the chat detail screen and the
        // host fails the white list; every other case goes straight to the viewer below.
        if (mContextReference.get() != null && !whiteListVerify(url) && mContextReference.get().toString().contains("ForumChatDetailActivity")) {
            final DialogNormal dialog = new DialogNormal(mContextReference.get(), R.style.NoTitleDialog);
            dialog.setData("温馨提示", "安全性未知的链接，确定打开？", "确定", "取消");
            // This button only closes the dialog, so the link is not opened.
            dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });
            // This button closes the dialog and then hands the url to Commons.openBrowserInChat.
            dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                    Commons.openBrowserInChat(mContextReference.get(), url);
                }
            });
            dialog.show();
        } else if (mContextReference.get() != null) {
            // The viewer gets the raw url wrapped in a NewsItem under "news_item", plus mode 2
            // under "key_for_mode".
            Intent intent = new Intent(mContextReference.get(), NewsViewerWithTitleBarActivity.class);
            NewsItem newsItem = new NewsItem();
            newsItem.url = url;
            intent.putExtra("news_item", newsItem);
            intent.putExtra("key_for_mode", 2);
            mContextReference.get().startActivity(intent);
        }
    }

    /**
     * 白名单校验
     */
    private boolean whiteListVerify(String url) {
        if (mContextReference.get() != null) {
            // The white list is one comma-separated string; a missing or empty value means no url
            // passes.
            String whiteList = AppDataHelper.getInstance(mContextReference.get()).getString("white_list", "");
            if (whiteList == null || whiteList.isEmpty()) {
                return false;
            }
            // A url with no host, such as a relative path, never passes.
            String host = Uri.parse(url).getHost();
            if (host == null || host.isEmpty()) {
                return false;
            }
            // Both host and entries are lowercased with Locale.US, so matching ignores case.
            host = host.toLowerCase(Locale.US);
            String[] whiteListName = whiteList.split(",");
            if (whiteListName.length > 0) {
                for (int i = 0; i < whiteListName.length; i++) {
                    // Blank entries, for example from doubled commas, are skipped.
                    String name = whiteListName[i].trim().toLowerCase(Locale.US);
                    if (name.isEmpty()) {
                        continue;
                    }
                    // An entry matches its own host or any subdomain through a dot boundary, so
                    // "example.com" accepts "example.com" and "bbs.example.com" but not
                    // "badexample.com".
                    if (host.equals(name) || host.endsWith(name.startsWith(".") ? name : "." + name)) {
                        return true;
                    }
                }
            }
        }
        // Also reached when the context has been collected, so that case counts as not
        // white-listed.
        return false;
    }
}
