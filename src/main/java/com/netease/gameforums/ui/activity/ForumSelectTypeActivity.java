/*
 * Lets the user pick a thread type for a forum and returns the chosen id and name to the caller
 * through setResult. The for_what extra picks the mode. In section mode, ids and names arrive as
 * parallel intent lists. In post mode, GetTypeDataTask downloads the post form for the forum id,
 * which also refreshes the form hash and security-code flag. Both paths fill mTypeInfoList and
 * then call showTypeListView, which moves up to three recently used types to the top before
 * binding the adapter. A tap finishes the activity with RESULT_OK and the selected type.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumSelectTypeActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = ForumSelectTypeActivity.class.getSimpleName();
    private ListView mTypeListView;
    private Dialog mDialog;
    /**
     * Forum id from the fid extra, -1 if absent; it is used both for the form request and for the
     * history keys read by mComparator.
     */
    private int mFid;
    private String mFormHash;
    private ArrayList<String> mInfoStringList;
    private TextView mTitleTextView;
    private TextView mCancelButton;
    private String mForumName;
    private LoadingWidget mLoadingView;
    private TypeListViewAdapter mTypeAdapter;
    /**
     * Mode from the for_what extra, either FOR__SECTION or FOR_POST; when the extra is missing it
     * is 0, which matches neither, so no list is loaded and taps do nothing.
     */
    private int mForWhat;
    private boolean mNeedSecurityCode = false;
    public static final int FOR__SECTION = 1;
    public static final int FOR_POST = 2;
    /**
     * Type id returned to the caller as typeid; it holds NO_TYPE (-1) when the forum defines no
     * thread types.
     */
    private int mTypeId;
    public static final int NO_TYPE = -1;
    /**
     * Rows shown by the list; the adapter is given this same list object, so the order left here
     * by sortTypeList is the order displayed.
     */
    private List<TypeInfo> mTypeInfoList;
    private ArrayList<Integer> mTypeIdList;
    private ArrayList<String> mTypeNameList;
    private String mTypeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_select_section_layout);
        setStatusBar(findViewById(R.id.common_titlebar));
        // initData can call showTypeListView straight away in section mode, so the views must
        // already be looked up before it runs.
        initView();
        initData();
        initListener();
    }

    private void initView() {
        mTitleTextView = (TextView) findViewById(R.id.titlebar_title);
        mTypeListView = (ListView) findViewById(R.id.type_listview);
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mCancelButton = (TextView) findViewById(R.id.titlebar_right_textview1);
        // The cast expects the titlebar button to sit in a LinearLayout; the 30x60 dp size, 10 dp
        // right margin and publish-button background make the plain text view look like a button.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mCancelButton.getLayoutParams();
        layoutParams.height = ScreenUtil.dip2px(30);
        layoutParams.width = ScreenUtil.dip2px(60);
        layoutParams.rightMargin = ScreenUtil.dip2px(10);
        mCancelButton.setLayoutParams(layoutParams);
        mCancelButton.setBackgroundResource(R.drawable.forum_publish_button_selector);
        mCancelButton.setText("取消");
        mCancelButton.setTextColor(getResources().getColor(R.color.forum_main_text_black));
        mCancelButton.setVisibility(View.VISIBLE);
    }

    private void initData() {
        mTypeInfoList = new ArrayList<TypeInfo>();
        mTypeIdList = new ArrayList<Integer>();
        mTypeNameList = new ArrayList<String>();
        Intent intent  = getIntent();
        if (intent != null) {
            mFid = intent.getIntExtra("fid", -1);
            mForumName = intent.getStringExtra("forumname");
            mFormHash = intent.getStringExtra("formhash");
            mNeedSecurityCode = intent.getBooleanExtra("mNeedSecurityCode", false);
            mInfoStringList = intent.getStringArrayListExtra("forum_list");
            mTypeIdList = intent.getIntegerArrayListExtra("type_id_list");
            mTypeNameList = intent.getStringArrayListExtra("type_name_list");
            mForWhat = intent.getIntExtra("for_what", 0);
        }
        //通过判断mForWhat来确定是发帖页面过来的还是板块信息页面过来的
        if (mForWhat == FOR_POST) {
            // In post mode the incoming lists are discarded because the types are fetched fresh
            // from the server; the loading dialog stays up until onPostExecute cancels it.
            mDialog = new DialogLoading(this, "请稍候...");
            mDialog.show();
            mTypeNameList = new ArrayList<String>();
            mTypeIdList = new ArrayList<Integer>();
            new GetTypeDataTask().execute(mFid);
        } else if (mForWhat == FOR__SECTION ) {
            // Ids and names are parallel lists paired by index, so type_name_list needs at least
            // as many entries as type_id_list. Any other for_what value, including the default 0,
            // builds nothing and leaves the loading view showing.
            for (int i = 0; i < mTypeIdList.size(); i++ ) {
                TypeInfo typeInfo = new TypeInfo();
                typeInfo.typeId = mTypeIdList.get(i);
                typeInfo.typeName = mTypeNameList.get(i);
                mTypeInfoList.add(typeInfo);
            }
            showTypeListView();
        }
    }

    /**
     * Sorts copies, so the comparator's history lookups and flags land on the copies. Then, for
     * each of the first count sorted entries that has history, it finds the row with the same
     * typeId at or after index i, flags it and moves it to index i. Example: rows A,B,C,D with
     * stored values only for C ("20") and A ("10") sort as C,A,B,D. At i=0, C moves from index 2
     * to 0, giving C,A,B,D. At i=1, A is already in place. At i=2, B has no history and is
     * skipped.
     */
    private void sortTypeList(List<TypeInfo> typeInfoList) {
        List<TypeInfo> infoList = new ArrayList<TypeInfo>();
        for (TypeInfo typeInfo : mTypeInfoList) {
            // The copy constructor leaves isInHistory false, so only the comparator sets it on
            // these copies.
            TypeInfo info = new TypeInfo(typeInfo);
            infoList.add(info);
        }
        Collections.sort(infoList, mComparator);
        // At most three history entries are promoted; for shorter lists count drops to the list
        // size.
        int count = 3;
        if (infoList.size() < 3) {
            count = infoList.size();
        }
        for (int i = 0; i < count; i++) {
            TypeInfo sortedInfo = infoList.get(i);
            if (sortedInfo.isInHistory) {
                // The search starts at i because rows before i already hold promoted types.
                for (int j = i; j < mTypeInfoList.size(); j++ ) {
                    TypeInfo info = mTypeInfoList.get(j);
                    if (info.typeId == sortedInfo.typeId) {
                        info.isInHistory = true;
                        // Removing at j and inserting at i shifts the rows from i to j-1 one place
                        // later, keeping their relative order.
                        mTypeInfoList.remove(j);
                        mTypeInfoList.add(i, info);
                        break;
                    }
                }
            }
        }
    }

    private void initListener() {
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        mTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are routed by mode; post mode passes the full forum context back, while
                // section mode returns only the type.
                if (mForWhat == FOR_POST ) {
                    goToPostArticle(position);
                } else if (mForWhat == FOR__SECTION){
                    goToSection(position);
                }
            }
        });
        mCancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_back_btn:
                // Only post mode sets an explicit cancel result before going back.
                if (mForWhat == FOR_POST) {
                    setResult(RESULT_CANCELED);
                }
                this.onBackPressed();
                break;
            case R.id.titlebar_right_textview1:
                finish();
                setResult(RESULT_CANCELED);
                break;
            default:
                break;
        }
    }


    private void showTypeListView() {
        // Sorting happens before the adapter is built, so the first layout already shows the
        // promoted rows and their history icons.
        sortTypeList(mTypeInfoList);
        mLoadingView.setVisibility(View.GONE);
        mTypeListView.setVisibility(View.VISIBLE);
        mTypeAdapter = new TypeListViewAdapter(mTypeInfoList);
        mTypeListView.setAdapter(mTypeAdapter);
    }

    private void goToPostArticle(int position) {
        Intent intent = new Intent();
        // Forum id, name, form hash, security flag and forum list are passed back with the type,
        // so the caller has what it needs for the post.
        intent.putExtra("fid", mFid);
        intent.putExtra("forumname", mForumName);
        intent.putExtra("formhash", mFormHash);
        intent.putExtra("needSecurityCode", mNeedSecurityCode);
        intent.putStringArrayListExtra("forum_list", mInfoStringList);
        // With NO_TYPE as the position, typeid and typename keep the values set just before the
        // call, which are -1 and an empty string in onPostExecute.
        if (position != NO_TYPE) {
            mTypeId = mTypeInfoList.get(position).typeId;
            mTypeName = mTypeInfoList.get(position).typeName;
        }
        intent.putExtra("typeid", mTypeId);
        intent.putExtra("typename", mTypeName);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    private void goToSection(int position) {
        Intent intent = new Intent();
        mTypeId = mTypeInfoList.get(position).typeId;
        mTypeName = mTypeInfoList.get(position).typeName;
        intent.putExtra("typeid", mTypeId);
        intent.putExtra("typename", mTypeName);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * Puts types that have a stored history value before those that have none. Among types with
     * values, the greater string comes first by lexicographic compareTo, so "20" sorts before
     * "10". Two missing values or equal strings compare as 0. Each item's value is read under the
     * key forum_select_history_<fid>_<typeId>, and a non-null value also sets isInHistory on that
     * item, which is how sortTypeList learns which copies have history.
     */
    Comparator<TypeInfo> mComparator = new Comparator<TypeInfo>() {
        @Override
        public int compare(TypeInfo item1, TypeInfo item2) {
            int temp = 0;
            String key1 = "forum_select_history_" + mFid + "_" + item1.typeId;
            String value1 = Commons.queryCommon(ForumSelectTypeActivity.this, key1);
            String key2 = "forum_select_history_" + mFid + "_" + item2.typeId;
            String value2 = Commons.queryCommon(ForumSelectTypeActivity.this, key2);
            if (value1 != null) {
                item1.isInHistory = true;
            }
            if (value2 != null) {
                item2.isInHistory = true;
            }
            if (value1 == null && value2 == null) {
                temp = 0;
            } else if (value1 == null && value2 != null) {
                temp = 1;
            } else if (value1 != null && value2 == null) {
                temp = -1;
            } else if (value1.compareTo(value2) > 0) {
                temp = -1;
            } else if (value1.compareTo(value2) < 0) {
                temp = 1;
            }
            return temp;
        }
    };

    /**
     * Fetches the post form in the background, then parses it on the main thread, where it either
     * finishes the activity, shows a toast, or fills and shows the list.
     */
    private class GetTypeDataTask extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer... params) {
            final int fid = params[0];
            // The request targets the post-thread form for this forum, and the raw response string
            // is handed to onPostExecute.
            String sectionUrl = ForumUrlHelperX32.postThreadFormUrl(ForumSelectTypeActivity.this, fid);
            return ForumUrlHelperX32.doHttpWithCookieAndTry(ForumSelectTypeActivity.this, sectionUrl, null, 0);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Any exception while cancelling the loading dialog is printed and ignored, so the
                // response is still processed.
                mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result == null) {
                new GSToastBottom(ForumSelectTypeActivity.this, "加载分类出错", Toast.LENGTH_SHORT).show();
            } else {
                LogHelper.i(TAG, result);
                try {
                    JSONObject resultObject = new JSONObject(result);
                    JSONObject messageObject = resultObject.optJSONObject("Message");
                    // A Message object carries a server refusal or error; it is shown as a toast
                    // and the activity stays open with the loading view.
                    if (messageObject != null) {
                        String messageval = messageObject.optString("messageval");
                        String message;
                        // upgrade_nopermission must be tested before nopermission, because it
                        // contains that text and would otherwise get the wrong message.
                        if (messageval.contains("upgrade_nopermission")) {
                            message = "抱歉，您需要升级所在的用户组后才能发帖";
                        } else if (messageval.contains("nopermission")) {
                            message = "抱歉，您没有权限在该版块发帖";
                        } else if (messageval.contains("custom")) {
                            message = "抱歉，您没有权限在该版块发帖";
                        } else {
                            message = messageObject.optString("messagestr");
                        }
                        // Removes &nbsp; entities left in the server text before it is shown.
                        message = message.replace("&nbsp;", "");
                        ToastUtils.showShort(ForumSelectTypeActivity.this, message);
                    } else {
                        JSONObject variablesObject = resultObject.optJSONObject("Variables");
                        JSONObject typesObject = variablesObject.optJSONObject("threadtypes");
                        // The form hash and the security-code flag (seccodecheck "1") from the
                        // response replace the intent values, and goToPostArticle passes them
                        // back.
                        mFormHash = variablesObject.optString("formhash");
                        mNeedSecurityCode = variablesObject.optString("seccodecheck").equals("1");
                        // When the forum has no thread types, the activity finishes at once with
                        // NO_TYPE and an empty name instead of showing an empty list.
                        if (typesObject == null) {
                            mTypeName = "";
                            mTypeId = NO_TYPE;
                            goToPostArticle(NO_TYPE);
                        } else {
                            JSONObject innerTypesObject = typesObject.optJSONObject("types");
                            if (innerTypesObject == null) {
                                mTypeName = "";
                                mTypeId = NO_TYPE;
                                goToPostArticle(NO_TYPE);
                            } else {
                                // Each key of types is a numeric type id and its value is the
                                // display name, so a key "12" becomes typeId 12.
                                Iterator<?> iterator = innerTypesObject.keys();
                                while (iterator.hasNext()) {
                                    TypeInfo info = new TypeInfo();
                                    String key = iterator.next().toString();
                                    info.typeId = Integer.valueOf(key);
                                    info.typeName = innerTypesObject.getString(key);
                                    mTypeInfoList.add(info);
                                }
                                showTypeListView();
                            }
                        }

                    }
                } catch (JSONException e) {
                    new GSToastBottom(ForumSelectTypeActivity.this, "加载分类失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Binds TypeInfo rows to section_listview_item views, reusing recycled views through a
     * ViewHolder kept as the view tag.
     */
    private class TypeListViewAdapter extends BaseAdapter {
        private List<TypeInfo> mDataList ;
        public TypeListViewAdapter(List<TypeInfo> list) {
            mDataList = list;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int i) {
            return mDataList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ForumSelectTypeActivity.this)
                        .inflate(R.layout.section_listview_item, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.historyImageView = (ImageView) convertView.findViewById(R.id.history_imageview);
                viewHolder.sectionTextView = (TextView) convertView.findViewById(R.id.section_textview);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            TypeInfo info = mDataList.get(i);
            viewHolder.sectionTextView.setText(info.typeName);
            // Visibility is set in both branches because a recycled view may still show the
            // previous row's history icon.
            if (info.isInHistory) {
                viewHolder.historyImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.historyImageView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    class ViewHolder {
        public TextView sectionTextView;
        public ImageView historyImageView;
    }

    /**
     * One selectable type: its id, its display name, and whether it has a stored history entry,
     * which decides the history icon.
     */
    class TypeInfo {
        public int typeId;
        public String typeName;
        public boolean isInHistory = false;

        public TypeInfo() {}

        /**
         * Copies only the id and name, leaving isInHistory false.
         */
        public TypeInfo(TypeInfo info) {
            this.typeId = info.typeId;
            this.typeName = info.typeName;
        }
    }
}
