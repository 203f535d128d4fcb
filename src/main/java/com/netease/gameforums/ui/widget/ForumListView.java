/*
 * Subclass of ForumListViewX32 that swaps only the page loading, last-page rule and thread
 * opening; the list, paging and refresh flow stay in the parent. Each loaded page also records the
 * server's maxpage, which isLastPage then reads.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.netease.gameforums.model.ForumPost;
import com.netease.gameforums.ui.activity.ForumThreadDetailActivity;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.LogHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thread list of one section on the old forum API (request_name=forumdisplay): the same view as
 * ForumListViewX32, with rows of ForumPost ("result.code" 200 and "threadlist") that open
 * ForumThreadDetailActivity. Paging ends at "maxpage" or at an empty page.
 */
public class ForumListView extends ForumListViewX32 {
    private static final String TAG = "ForumListView";
    /**
     * Page count from the latest loaded page; 0 means unknown, and then only an empty page ends
     * paging.
     */
    private int mMaxPage;

    public ForumListView(Context context) {
        super(context);
    }

    public ForumListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<Object> loadPage(int page) {
        String url = (mEssence ? ForumUrlHelper.threadDigestListUrl(mContext, mFid)
                : ForumUrlHelper.threadListUrl(mContext, mFid)) + page;
        LogHelper.i(TAG, url);
        String result = ForumUrlHelper.getData(mContext, url);
        if (result == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(result);
            // A missing result object throws and falls into the catch, returning null like any
            // other failure.
            if (json.getJSONObject("result").optInt("code") != HttpURLConnection.HTTP_OK) {
                return null;
            }
            mMaxPage = json.optInt("maxpage", 0);
            JSONArray array = json.optJSONArray("threadlist");
            List<Object> list = new ArrayList<Object>();
            // A missing threadlist gives an empty page, which isLastPage treats as the end.
            for (int i = 0; array != null && i < array.length(); i++) {
                list.add(new ForumPost(array.getJSONObject(i)));
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected boolean isLastPage(int page, int count) {
        // With maxpage 3, page 3 is the last; page 2 still allows loading on.
        return count == 0 || (mMaxPage > 0 && page >= mMaxPage);
    }

    @Override
    protected void openThread(Object item) {
        ForumPost post = (ForumPost) item;
        Intent intent = new Intent(mContext, ForumThreadDetailActivity.class);
        intent.putExtra("tid", post.tid);
        // Falls back to this section's fid when the post carries none (0).
        intent.putExtra("fid", post.fid != 0 ? post.fid : mFid);
        intent.putExtra(ForumThreadDetailActivity.KEY_FOR_ANOYMOUS, isAnonymous(post.author));
        mContext.startActivity(intent);
    }
}
