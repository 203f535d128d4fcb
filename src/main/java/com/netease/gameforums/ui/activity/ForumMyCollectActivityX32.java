/*
 * Shows the user's saved threads from the X3.2 favorites API as a paged post list built on
 * ForumTaPostActivity. request fetches one page; parse turns each favorite into a ForumPost,
 * records the tid→favid pairs and the formhash, and updates mMaxPage from count and perpage. A
 * long press confirms deletion, and DeleteTask sends the favid with the last formhash on a
 * background thread, then removes the post from the list or shows a failure toast.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.netease.gameforums.R;
import com.netease.gameforums.model.ForumCollectItemX32;
import com.netease.gameforums.model.ForumPost;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.DialogNormal;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏（X3.2 接口）：module=myfavthread 分页列出收藏的帖子（Variables.list[]，页数由
 * count / perpage 得出），点击进入帖子，长按删除收藏（需要本页返回的 formhash）。
 */
public class ForumMyCollectActivityX32 extends ForumTaPostActivity {
    /** tid -> favid，删除收藏时用 */
    private Map<Integer, String> mFavIds = new HashMap<Integer, String>();
    /**
     * Overwritten by each parsed page and sent with every delete request.
     */
    private String mFormHash;
    private Dialog mProgressDialog;

    @Override
    protected String getTitleText() {
        return getString(R.string.my_collect);
    }

    @Override
    protected String request(int page) {
        // The call returns the raw response body that parse receives.
        return ForumUrlHelperX32.doHttpWithCookieAndTry(this, ForumUrlHelperX32.myCollectUrl(this, page),
                null, ForumUrlHelperX32.HTTP_GET);
    }

    @Override
    protected List<ForumPost> parse(String jsonString) throws JSONException {
        JSONObject variables = new JSONObject(jsonString).getJSONObject("Variables");
        mFormHash = variables.optString("formhash");
        int perpage = variables.optInt("perpage");
        if (perpage != 0) {
            // Ceiling division. Example: count 45 with perpage 20 gives (45 + 19) / 20 = 3 pages,
            // while count 0 still gives 1. With perpage missing or 0, mMaxPage is left unchanged.
            mMaxPage = Math.max(1, (variables.optInt("count") + perpage - 1) / perpage);
        }
        JSONArray array = variables.optJSONArray("list");
        List<ForumPost> list = new ArrayList<ForumPost>();
        // A missing list yields an empty page instead of an exception.
        for (int i = 0; array != null && i < array.length(); i++) {
            ForumCollectItemX32 item = new ForumCollectItemX32(array.getJSONObject(i));
            // Each favorite is rewritten into the JSON fields ForumPost reads, so the shared list
            // code can show it like any thread. An authorid that does not parse falls back to 0
            // for the avatar URL.
            JSONObject post = new JSONObject();
            post.put("tid", item.id);
            post.put("author", item.author);
            post.put("subject", item.title);
            post.put("lastpost", item.dateline);
            post.put("replies", item.replies);
            post.put("avatar_uc", ForumUrlHelperX32.makeAvatarUrl(this, Commons.parseInt(item.authorid, 0)));
            ForumPost forumPost = new ForumPost(post);
            // The map is locked because DeleteTask reads it from its background thread.
            synchronized (mFavIds) {
                mFavIds.put(forumPost.tid, item.favid);
            }
            list.add(forumPost);
        }
        return list;
    }

    @Override
    protected void openThread(ForumPost post) {
        Intent intent = new Intent(this, ForumThreadDetailActivityX32.class);
        intent.putExtra("tid", post.tid);
        // An empty or missing author marks the thread as anonymous for the detail screen;
        // "anoymous" is the extra key that screen reads.
        intent.putExtra("anoymous", post.author == null || post.author.length() == 0);
        startActivity(intent);
    }

    @Override
    protected boolean onLongClickPost(final ForumPost post) {
        final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
        dialog.setData("", "删除该收藏？", "取消", "确定");
        dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mProgressDialog = new DialogLoading(ForumMyCollectActivityX32.this, getString(R.string.forum_collect_delete));
                mProgressDialog.show();
                new DeleteTask(post).execute();
            }
        });
        dialog.show();
        // Returning true reports the long press as handled.
        return true;
    }

    private class DeleteTask extends AsyncTask<Void, Void, Boolean> {
        private ForumPost mPost;

        DeleteTask(ForumPost post) {
            mPost = post;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String favid;
            synchronized (mFavIds) {
                // The favid comes from the map filled by parse, keyed by the clicked post's tid.
                favid = mFavIds.get(mPost.tid);
            }
            String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumMyCollectActivityX32.this,
                    ForumUrlHelperX32.deleteCollectUrl(ForumMyCollectActivityX32.this, favid, mFormHash),
                    null, ForumUrlHelperX32.HTTP_GET);
            try {
                // 成功时 Message.messageval 为 ..._succeed
                return result != null && new JSONObject(result).getJSONObject("Message")
                        .optString("messageval").contains("succeed");
            } catch (JSONException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, closes the loading dialog opened on confirm, and removes the
            // post locally only when the server confirmed the delete.
            mProgressDialog.cancel();
            if (result) {
                removePost(mPost);
            } else {
                ToastUtils.showShort(ForumMyCollectActivityX32.this, "删除失败");
            }
        }
    }
}
