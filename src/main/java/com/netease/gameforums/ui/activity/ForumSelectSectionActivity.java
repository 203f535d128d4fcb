/*
 * Lets the user pick a forum section and then one of its post types, or only a type of a given
 * section, and returns the choice as the activity result. onCreate splits the "fid|name" strings
 * into the parallel lists mFids and names. A section tap stores mFid and mForumName and starts
 * GetTypeDataTask. That task fetches the post form for mFid, keeps its formhash and fills mTypeIds
 * and mTypeNames, which showTypeList displays. A type tap calls finishWithResult, and a section
 * with no types finishes at once with typeid -1 and an empty name.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 发帖时重选版块或分类（旧接口），由 ForumPostThreadActivity 以 startActivityForResult 打开。
 * 附加数据：for_what（1 选版块再选分类，2 只选当前版块的分类）、forum_list（"fid|name"）、fid、forumname。
 * 选好后以 RESULT_OK 返回 fid、forumname、formhash、typeid（无分类为 -1）、typename、forum_list。
 */
public class ForumSelectSectionActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ForumSelectSectionActivity.class.getSimpleName();
    public static final int FOR_REPICK_SECTION = 1;
    public static final int FOR_REPICK_TYPE = 2;

    private TextView mTitleTextView;
    private ListView mSectionListView;
    private ListView mTypeListView;
    private Dialog mDialog;
    private ArrayList<String> mInfoStringList;
    /**
     * Index i here matches row i of the section list, because an entry that fails to parse is
     * skipped in both lists together.
     */
    private List<Integer> mFids = new ArrayList<Integer>();
    /**
     * Filled in the same key order as mTypeNames, so a type row position indexes both lists.
     */
    private List<Integer> mTypeIds = new ArrayList<Integer>();
    private List<String> mTypeNames = new ArrayList<String>();
    private int mForWhat;
    private int mFid;
    private String mForumName;
    /**
     * Set only by a successful type request, and finishWithResult is reached only after one, so
     * the result carries the formhash of the last section loaded.
     */
    private String mFormHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_select_section_layout);
        setStatusBar(findViewById(R.id.common_titlebar));
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.loading_view).setVisibility(View.GONE);
        mTitleTextView = (TextView) findViewById(R.id.titlebar_title);
        mSectionListView = (ListView) findViewById(R.id.section_listview);
        mTypeListView = (ListView) findViewById(R.id.type_listview);

        Intent intent = getIntent();
        // A missing extra falls back to section mode.
        mForWhat = intent.getIntExtra("for_what", FOR_REPICK_SECTION);
        mInfoStringList = intent.getStringArrayListExtra("forum_list");
        // A missing list becomes empty, so the loop below and the returned forum_list are never
        // null.
        if (mInfoStringList == null) {
            mInfoStringList = new ArrayList<String>();
        }
        List<String> names = new ArrayList<String>();
        for (String s : mInfoStringList) {
            // "fid|name"
            String[] infos = s.split("\\|");
            if (infos.length == 2) {
                try {
                    // valueOf throws before either add, so "abc|X" leaves both lists unchanged.
                    mFids.add(Integer.valueOf(infos[0]));
                    names.add(infos[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        mSectionListView.setAdapter(new ArrayAdapter<String>(this, R.layout.section_listview_item,
                R.id.section_textview, names));
        mSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mFid = mFids.get(position);
                mForumName = (String) parent.getItemAtPosition(position);
                // Each tap starts a new request, and its types replace whatever the previous
                // section loaded.
                new GetTypeDataTask().execute();
            }
        });
        mTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                finishWithResult(mTypeIds.get(position), mTypeNames.get(position));
            }
        });

        // In type mode fid (-1 if absent) and forumname come from the extras, the section list
        // stays hidden, and the back button cancels instead of going back to it.
        if (mForWhat == FOR_REPICK_TYPE) {
            mFid = intent.getIntExtra("fid", -1);
            mForumName = intent.getStringExtra("forumname");
            mSectionListView.setVisibility(View.GONE);
            new GetTypeDataTask().execute();
        } else {
            showSectionList();
        }
    }

    private void showSectionList() {
        mTitleTextView.setText(getString(R.string.forum_select_section));
        mSectionListView.setVisibility(View.VISIBLE);
        mTypeListView.setVisibility(View.GONE);
    }

    private void showTypeList() {
        mTitleTextView.setText(mForumName + "-选择分类");
        mSectionListView.setVisibility(View.GONE);
        mTypeListView.setVisibility(View.VISIBLE);
        // A new adapter is built over mTypeNames on each call, so a reload shows the fresh types.
        mTypeListView.setAdapter(new ArrayAdapter<String>(this, R.layout.section_listview_item,
                R.id.section_textview, mTypeNames));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.titlebar_back_btn) {
            // 重选版块时，从分类列表返回版块列表
            if (mTypeListView.getVisibility() == View.VISIBLE && mForWhat == FOR_REPICK_SECTION) {
                showSectionList();
            } else {
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        }
    }

    private void finishWithResult(int typeId, String typeName) {
        Intent intent = new Intent();
        intent.putExtra("fid", mFid);
        intent.putExtra("forumname", mForumName);
        intent.putExtra("formhash", mFormHash);
        intent.putExtra("typeid", typeId);
        intent.putExtra("typename", typeName);
        // The incoming list is sent back unchanged, so the caller can pass it again on a later
        // reselect.
        intent.putStringArrayListExtra("forum_list", mInfoStringList);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 取发帖表单 mobile?request_name=post&action=newthread&fid=：result.code、formhash、types{typeid: name}
     */
    private class GetTypeDataTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // The dialog is shown before the request and cancelled first in onPostExecute,
            // whatever the outcome.
            mDialog = new DialogLoading(ForumSelectSectionActivity.this, "请稍候...");
            mDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return ForumUrlHelper.doHttpWithCookieAndTry(ForumSelectSectionActivity.this,
                    ForumUrlHelper.postThreadFormUrl(ForumSelectSectionActivity.this, mFid), null, ForumUrlHelper.HTTP_GET);
        }

        @Override
        protected void onPostExecute(String result) {
            mDialog.cancel();
            // Null means the request gave no response; the current list stays on screen.
            if (result == null) {
                ToastUtils.showShort(ForumSelectSectionActivity.this, "加载分类出错");
                return;
            }
            LogHelper.i(TAG, result);
            try {
                JSONObject resultObject = new JSONObject(result);
                JSONObject innerResult = resultObject.getJSONObject("result");
                if (innerResult.optInt("code") != 200) {
                    ToastUtils.showShort(ForumSelectSectionActivity.this, innerResult.optString("desc"));
                    return;
                }
                mFormHash = resultObject.optString("formhash");
                JSONObject types = resultObject.optJSONObject("types");
                // 版块没有分类时直接返回
                if (types == null || types.length() == 0) {
                    finishWithResult(-1, "");
                    return;
                }
                mTypeIds.clear();
                mTypeNames.clear();
                Iterator<String> keys = types.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys must be numeric; otherwise the NumberFormatException is caught below,
                    // which may leave the lists partly filled without reaching showTypeList.
                    mTypeIds.add(Integer.valueOf(key));
                    mTypeNames.add(types.getString(key));
                }
                showTypeList();
            } catch (Exception e) {
                ToastUtils.showShort(ForumSelectSectionActivity.this, "加载分类失败");
                e.printStackTrace();
            }
        }
    }
}
