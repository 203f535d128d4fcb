/*
 * Shows the user's submitted questions as a paged list that grows each time the user pulls up from
 * the bottom. onCreate builds the views, reads the request URL, pid and token extras from the
 * launching intent, and starts the first GetQuestionListTask; each later pull starts another. The
 * task builds a JSON request, RC4-encrypts it, Base64-encodes and URL-encodes it, fills the
 * intent's URL template with it, and fetches the page off the UI thread. onPostExecute appends the
 * parsed items to mDataList, which the adapter shares. Tapping a row opens QuestionDetailActivity
 * with that question's id.
 */
package com.netease.gameforums.ui.activity;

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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.model.GameConfigItem;
import com.netease.gameforums.model.QuestionItem;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.RC4Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionListActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {
    public static final String TAG = QuestionListActivity.class.getSimpleName();
    /**
     * Page size sent as num_per_page; the reply's length is only checked for zero, never compared
     * with this value.
     */
    private static final int NUMBER_PER_PAGE = 10;

    private PullToRefreshListView mQuestionListView;
    private LoadingWidget mLoadingWidget;
    private LinearLayout mBackButton;
    /**
     * Next page to request, starting at 1. The task increments it before the reply arrives, and
     * onPostExecute decrements it when a load fails, so the next pull asks for the same page
     * again.
     */
    private int mPageCount = 1; //页数，每次+1
    /**
     * One list shared with the adapter; each page is appended to it and never replaces it.
     */
    private List<QuestionItem> mDataList;
    private QuestionListViewAdapter mQuestionListAdapter;
    private String mQuestionListUrl = null;
    private String mPid = null;

    private AppDataHelper mAppDataHelper;
    /**
     * Token URL and pid from the intent, used here only to forward to the detail screen.
     */
    String mTokenUrl = null;
    String mTokenPid = null;
    List<GameConfigItem> mConfigList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_list_activity_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
        initView();
        initData();
        initListener();
        // First page load; the list stays hidden behind the loading widget until this task reaches
        // onPostExecute.
        new GetQuestionListTask().execute();
    }

    private void initView() {
        mQuestionListView = (PullToRefreshListView) findViewById(R.id.question_listview);
        mBackButton = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mLoadingWidget = (LoadingWidget) findViewById(R.id.loading_view);
        mQuestionListView.setVisibility(View.GONE);
        mLoadingWidget.setVisibility(View.VISIBLE);
        mLoadingWidget.showLoadingLayout("努力加载中...");
        TextView mTiltleTextView = (TextView) findViewById(R.id.titlebar_title);
        mTiltleTextView.setText("问题列表");
        mQuestionListView.getRefreshableView().setDivider(null);
        // Only pull-from-end is enabled, so a refresh loads the next page rather than reloading
        // from the top.
        mQuestionListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mQuestionListView.setOnRefreshListener(this);
        mQuestionListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refreshing));  
        mQuestionListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.pull_to_refresh));  
        mQuestionListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.release_to_refresh)); 
    }

    private void initData() {
        mDataList = new ArrayList<QuestionItem>();
        mQuestionListAdapter = new QuestionListViewAdapter(mDataList);
        // The adapter holds this same mDataList instance, so items added to it appear once
        // notifyDataSetChanged runs.
        mQuestionListView.setAdapter(mQuestionListAdapter);

        Intent intent = this.getIntent();
        if (intent != null) {
            // An absent extra leaves its field null; with a null URL template, no request URL is
            // built in the task.
            try {
                mQuestionListUrl = intent.getStringExtra("url");
                mPid = intent.getStringExtra("pid");
                mTokenUrl = intent.getStringExtra("token_url");
                mTokenPid = intent.getStringExtra("token_pid");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initListener() {
        mBackButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                QuestionListActivity.this.onBackPressed();
            }
        });

        mQuestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's QuestionItem id goes to the detail screen as the string extra
                // "qid", together with both token extras.
                String mIDString = String.valueOf(((QuestionItem) parent.getAdapter().getItem(position)).id);
                Intent intent = new Intent(QuestionListActivity.this, QuestionDetailActivity.class);
                intent.putExtra("qid", mIDString);
                intent.putExtra("token_url", mTokenUrl);
                intent.putExtra("token_pid", mTokenPid);
                startActivity(intent);
                LogHelper.d(TAG, "position=" + position + ", id=" + mIDString);
            }
        });
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Each pull starts a new task, which requests whatever page mPageCount holds at that
        // moment.
        GetQuestionListTask mGetQuestionListTask = new GetQuestionListTask();
        mGetQuestionListTask.execute();      
    }

    /**
     * Fetches one page: builds and encrypts the request in the background and hands the raw HTTP
     * response body to onPostExecute for parsing on the UI thread.
     */
    public class GetQuestionListTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            JSONObject jsonObject = new JSONObject();
            String mGetQuestionListURL = null;
            try {
                // Waits 300 ms before building the request; an interrupt is only printed and the
                // request still goes ahead.
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The account is sent twice, once as account and once as username.
                jsonObject.put("account", mAppDataHelper.getAccount(QuestionListActivity.this));
                jsonObject.put("pid", mPid);
                jsonObject.put("act", "get_qlist");
                jsonObject.put("username", mAppDataHelper.getAccount(QuestionListActivity.this));
                jsonObject.put("page", mPageCount);
                jsonObject.put("num_per_page", NUMBER_PER_PAGE);

                // Incremented right after the page number is written into the JSON, so while the
                // first reply is pending the field already holds 2.
                mPageCount ++;
                // The JSON text is RC4-encrypted with the app key, Base64-encoded, then
                // URL-encoded so it can sit inside a query string.
                byte[] data = RC4Utils.encryptData(jsonObject.toString().getBytes(), Commons.getRC4Key(getApplicationContext()));
                String encrypted = Base64Utils.encode(data);
                String url_value = Commons.getURLCode(encrypted);

                if (mQuestionListUrl != null) {
                    // The intent's URL is a format string: the first placeholder receives the
                    // encoded payload and the second the stored sid.
                    mGetQuestionListURL = String.format(mQuestionListUrl, url_value, mAppDataHelper.getString("sid", ""));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e ) {
                e.printStackTrace();
            }
            // Exceptions above are only printed, so the GET runs with whatever URL was built by
            // then, possibly none.
            return HttpHelper.doHttpGet(mGetQuestionListURL);
        }

        protected void onPostExecute(String result) {
            // Ends the pull animation and shows the list whatever the outcome; the empty-state
            // branch below may hide it again.
            mQuestionListView.onRefreshComplete();
            mQuestionListView.setVisibility(View.VISIBLE);
            mLoadingWidget.setVisibility(View.GONE);

            // Stays false on a null body, a status other than "true", or any parse error; each of
            // these undoes the page increment and shows the failure toast.
            boolean loaded = false;
            try {
                if (result != null) {
                    JSONObject resultJsonObject = new JSONObject(result);
                    LogHelper.d(TAG, result);
                    if ("true".equals(resultJsonObject.optString("status"))) {
                        JSONObject infoJsonObject = resultJsonObject.getJSONObject("data");
                        JSONArray infoJsonArray = infoJsonObject.getJSONArray("data");
                        loaded = true;

                        // 当前请求的页，返回的数组长度为0时，说明没有下一页了，提示“无更多问题”
                        // 但当只有一页时，且长度为0时，提示“您暂未提交问题”
                        if (infoJsonArray.length() == 0) {
                            // A value of 2 means page 1 was just requested: it was 1 when the
                            // request was built and was incremented to 2. Example: the first load
                            // returns [] and the empty layout is shown; page 3 returns [] with
                            // mPageCount at 4, and only the toast appears.
                            if (mPageCount == 2) {
                                mQuestionListView.setVisibility(View.GONE);
                                mLoadingWidget.setVisibility(View.VISIBLE);
                                mLoadingWidget.showEmptyLayout("您暂未提交问题 ╮(╯3╰)╭");
                            } else {
                                new GSToastBottom(QuestionListActivity.this, "没有更多问题了", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            for (int i = 0; i < infoJsonArray.length(); i++) {
                                // optJSONObject yields null for an element that is not an object,
                                // and that value is passed straight to the QuestionItem
                                // constructor.
                                QuestionItem mQuestionItem = new QuestionItem(infoJsonArray.optJSONObject(i));
                                mDataList.add(mQuestionItem);
                            }
                            // Passes the same list the adapter already holds, so the effective
                            // step is the notifyDataSetChanged call.
                            mQuestionListAdapter.updateListView(mDataList);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!loaded) {
                // Rolls back the increment made in doInBackground, so the next pull requests the
                // same page.
                mPageCount--;
                new GSToastBottom(QuestionListActivity.this, "加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Renders each QuestionItem as a title plus a reply-state label, reusing row views through a
     * holder kept in the view's tag.
     */
    public class QuestionListViewAdapter extends BaseAdapter {
        private List<QuestionItem> mDataList = null;

        public QuestionListViewAdapter(List<QuestionItem> mDataList) {
            this.mDataList = mDataList;
        }

        public void updateListView(List<QuestionItem> mDataList) {
            this.mDataList = mDataList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, not the question id; the click handler reads the
            // question id from the item itself.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            QuestionItem mQuestionItem = mDataList.get(position);
            ListViewItemHolder mListViewItemHolder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(QuestionListActivity.this).inflate(R.layout.question_list_item, parent, false);
                mListViewItemHolder = new ListViewItemHolder();
                if (convertView != null) {
                    mListViewItemHolder.questionTextView = (TextView) convertView.findViewById(R.id.question_title_textview);
                    mListViewItemHolder.questionStateTextView = (TextView) convertView.findViewById(R.id.question_state_textview);

                    convertView.setTag(mListViewItemHolder);
                }
            } else {
                // A recycled row carries the holder that was stored in its tag when it was first
                // inflated.
                mListViewItemHolder = (ListViewItemHolder) convertView.getTag();
            }
            mListViewItemHolder.questionTextView.setText(mQuestionItem.title);
            // A reply count of zero shows the unanswered label in orange; any other count shows
            // the answered label in green.
            if (mQuestionItem.replyNumber == 0) {
                mListViewItemHolder.questionStateTextView.setText("未回复");
                mListViewItemHolder.questionStateTextView.setTextColor(getResources().getColor(R.color.orange));
            } else {
                mListViewItemHolder.questionStateTextView.setText("已回复");
                mListViewItemHolder.questionStateTextView.setTextColor(getResources().getColor(R.color.title_green));
            }

            return convertView;
        }

        class ListViewItemHolder {
            public TextView questionTextView;
            public ImageView questionStateImageView;
            public TextView questionStateTextView;
        }
    }
}
