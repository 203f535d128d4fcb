/*
 * Gift-bag center screen with a two-page ViewPager: page 0 lists gift bags whose status is "领号",
 * and page 1 lists the signed-in user's own codes. loadGiftBag and pull-to-refresh each start an
 * AsyncTask that fills mGetCodeList and mMyCodeList on a background thread. On the UI thread the
 * task then weights and sorts the claimable list and passes both lists to both GiftBagListViews.
 * The tab headers follow the pager through updateButtonState, and the my-code page requires login.
 * The static sNeedRefresh flag makes onResume reload.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.model.GiftBagItem;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.GiftBagListView;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.CMSHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.RC4Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 礼包中心
 */
public class GameGiftBagActivity extends BaseActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<ListView> {
    public final static String TAG = GameGiftBagActivity.class.getSimpleName();
    /**
     * Intent extra key holding a parcelable GameItem; its id is put into both the gift-list and
     * my-code request URLs.
     */
    public final static String KEY_FOR_GAME_ID = "game_item";

    private ViewPagerAdapter mAdapter;
    private ViewPager mViewPager;
    private List<View> mCodeViewList;
    private LoadingWidget mLoadingView;
    private TextView mMyCodeTextView;
    private TextView mGetCodeTextView;
    private View mMyCodeLine;
    private View mGetCodeLine;
    private GameItem mGameItem;
    private List<GiftBagItem> mMyCodeList;
    private List<GiftBagItem> mGetCodeList;

    /**
     * These indices must match the order views are added to mCodeViewList in initData: the
     * get-code list first, then the my-code list.
     */
    private final int INDEX_GET_CODE = 0;
    private final int INDEX_MY_CODE = 1;

    /**
     * Public and static, so it can be set from outside this screen; onResume clears it and reloads
     * once for each time it is set.
     */
    public static boolean sNeedRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_giftbag_layout);

        Commons.setBottomMargin(this);
        View titleBar = findViewById(R.id.common_titlebar);
        setStatusBar(titleBar);

        initView();
        initData();
        initListener();

        // Called only after initData, because loading reads mGameItem and toggles the views and
        // pager set up above.
        loadGiftBag();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (sNeedRefresh) {
            // Cleared before the reload so that later resumes do not reload again unless the flag
            // is set anew.
            sNeedRefresh = false;
            loadGiftBag();
        }

    }

    private void initView() {
        ((TextView) findViewById(R.id.titlebar_title)).setText("礼包中心");
        mMyCodeTextView = (TextView) findViewById(R.id.tv_my_code);
        mGetCodeTextView = (TextView) findViewById(R.id.tv_get_code);
        mMyCodeLine = findViewById(R.id.view_my_code_line);
        mGetCodeLine = findViewById(R.id.view_get_code_line);

        mLoadingView = (LoadingWidget) findViewById(R.id.widget_loading);

        mViewPager = (ViewPager) findViewById(R.id.vp_content);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                mGameItem = (GameItem) intent.getParcelableExtra(KEY_FOR_GAME_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mMyCodeList = new ArrayList<GiftBagItem>();
        mGetCodeList = new ArrayList<GiftBagItem>();
        mCodeViewList = new ArrayList<View>();

        // Highlights the get-code tab to match the pager, which starts on page 0.
        updateButtonState(mGetCodeTextView, mGetCodeLine);


        final GiftBagListView getCodeListView = new GiftBagListView(this, GiftBagListView.GET_CODE);
        getCodeListView.setOnRefreshListener(this);
        getCodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(GameGiftBagActivity.this, GameGiftBagDetailActivity.class);
                GiftBagItem item = (GiftBagItem) parent.getAdapter().getItem(position);
                // Picks the detail-screen mode: a sold-out bag (remain_count 0) with dig_count
                // above 0 opens as DIG_CODE, even if the user already owns it. Otherwise an owned
                // bag opens as MY_CODE and any other bag as GET_CODE. For example, remain 0 and
                // dig 3 gives DIG_CODE; remain 5 and owned gives MY_CODE.
                if (item.remain_count == 0 && item.dig_count > 0) {
                    intent.putExtra("action", GiftBagListView.DIG_CODE);
                } else if (getCodeListView.isGiftBagInMyCode(item)) {
                    intent.putExtra("action", GiftBagListView.MY_CODE);
                } else {
                    intent.putExtra("action", GiftBagListView.GET_CODE);
                }
                intent.putExtra("giftbag_item", item);
                startActivity(intent);
            }
        });

        // After a successful claim, both lists are reloaded so the new code shows on the my-code
        // page and the weights are recomputed; a failed claim does nothing here.
        getCodeListView.setOnGetCodeListener(new GiftBagListView.OnGetCodeListener() {
            @Override
            public void onSucceed() {
                loadGiftBag();
            }

            @Override
            public void onFail() {
            }
        });
        mCodeViewList.add(getCodeListView);


        final GiftBagListView myCodeListView = new GiftBagListView(this, GiftBagListView.MY_CODE);
        myCodeListView.setOnRefreshListener(this);
        myCodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(GameGiftBagActivity.this, GameGiftBagDetailActivity.class);
                GiftBagItem item = (GiftBagItem) parent.getAdapter().getItem(position);

                // Copies count and remain_count from the claimable entry with the same id into the
                // tapped my-code item, which changes the adapter's object in place. If no
                // claimable entry matches, the values parsed from the my-code response stay.
                for (GiftBagItem aItem : mGetCodeList ) {
                    if (aItem.id == item.id) {
                        item.count = aItem.count;
                        item.remain_count = aItem.remain_count;
                    }
                }

                intent.putExtra("action", GiftBagListView.MY_CODE);
                intent.putExtra("giftbag_item", item);
                startActivity(intent);
            }
        });
        mCodeViewList.add(myCodeListView);


        // The adapter keeps the same list instance, so both pages are the two views created above
        // and are never rebuilt.
        mAdapter = new ViewPagerAdapter(mCodeViewList);
        mViewPager.setAdapter(mAdapter);
    }

    private void initListener() {
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.rlayout_my_code).setOnClickListener(this);
        findViewById(R.id.rlayout_get_code).setOnClickListener(this);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case INDEX_GET_CODE:
                        updateButtonState(mGetCodeTextView, mGetCodeLine);
                        // Swipe-back is enabled only while the first page is shown and is turned
                        // off on the my-code page.
                        setSwipeBackEnable(true);
                        break;
                    case INDEX_MY_CODE:
                        updateButtonState(mMyCodeTextView, mMyCodeLine);
                        // Swiping to the my-code page still shows it when logged out and opens the
                        // login screen on top, whereas tapping the tab in onClick does not change
                        // page in that case.
                        if (!AppDataHelper.getInstance(getApplicationContext()).isLogin(GameGiftBagActivity.this, false)) {
                            Commons.gotoLoginActivity(GameGiftBagActivity.this);
                        }
                        setSwipeBackEnable(false);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    /**
     * Hides the pager behind the loading widget until LoadInitialDataTask finishes; each call
     * starts a new task.
     */
    private void loadGiftBag() {
        mLoadingView.showLoadingLayout(getResources().getString(R.string.loading_text));
        mLoadingView.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.GONE);

        new LoadInitialDataTask().execute();
    }


    /**
     * Resets both tabs to the unselected colour with hidden underlines, then highlights only the
     * given pair, so exactly one tab looks selected.
     */
    private void updateButtonState(TextView textview, View line) {
        mGetCodeTextView.setTextColor(getResources().getColor(R.color.forum_tab_unselect_color));
        mMyCodeTextView.setTextColor(getResources().getColor(R.color.forum_tab_unselect_color));

        mGetCodeLine.setVisibility(View.INVISIBLE);
        mMyCodeLine.setVisibility(View.INVISIBLE);

        textview.setTextColor(getResources().getColor(R.color.forum_tab_select_color));
        line.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlayout_get_code:
                updateButtonState(mGetCodeTextView, mGetCodeLine);
                // setCurrentItem also fires onPageSelected when the page changes, which repeats
                // the same tab update.
                mViewPager.setCurrentItem(INDEX_GET_CODE);
                break;
            case R.id.rlayout_my_code:
                if (AppDataHelper.getInstance(getApplicationContext()).isLogin(this, false)){
                    updateButtonState(mMyCodeTextView, mMyCodeLine);
                    mViewPager.setCurrentItem(INDEX_MY_CODE);
                } else {
                    // When logged out the pager stays on its current page, and only the login
                    // screen is opened.
                    Commons.gotoLoginActivity(this);
                }
                break;
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
        }
    }

    /**
     * Serves a fixed list of prebuilt views; each page's key object is the view itself, so
     * isViewFromObject is a plain identity check.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        List<View> mViewList;

        public ViewPagerAdapter(List<View> viewList) {
            mViewList = viewList;
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view only if the position is still within the list.
            if (position < mViewList.size())
                container.removeView(mViewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewPager vp = (ViewPager) container;
            View view = mViewList.get(position);
            vp.addView(view);
            return view;
        }
    }


    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Both list views share this listener; the refreshView passed in is kept so the task can
        // stop that list's refresh indicator.
        new RefreshDataTask(refreshView).execute();
    }

    private class RefreshDataTask extends AsyncTask<Void, Void, Boolean> {
        private PullToRefreshBase<ListView> mGiftBagListView;

        public RefreshDataTask(PullToRefreshBase<ListView> giftBagListView) {
            mGiftBagListView = giftBagListView;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Waits about 300 ms before starting the network requests.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Defaults to true so that a logged-out user's refresh succeeds on the gift list
            // alone.
            boolean myCodeOk = true;
            if (AppDataHelper.getInstance(GameGiftBagActivity.this).isLogin(GameGiftBagActivity.this, false)) {
                myCodeOk = getMyCodeData();
            }
            // getMyCodeData, when run, comes first, and getLibaoData always runs next because it
            // is the left operand; the result is true only if both succeed.
            return getLibaoData() && myCodeOk;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The pull indicator is stopped whether or not the fetch succeeded.
            mGiftBagListView.onRefreshComplete();
            // Sorting runs even on failure, over whatever the lists hold at that moment.
            sortGiftBagList(mGetCodeList, mMyCodeList);
            if (result != null && result) {
                mLoadingView.setVisibility(View.GONE);
                mViewPager.setVisibility(View.VISIBLE);
                for (int i = 0; i < mCodeViewList.size(); i++) {
                    GiftBagListView listView = (GiftBagListView) mCodeViewList.get(i);
                    listView.setCodeData(mMyCodeList, mGetCodeList);
                }
            } else {
                // On failure the pages keep their previous content and only a bottom toast is
                // shown.
                new GSToastBottom(GameGiftBagActivity.this, "网络不给力~", 0).show();
            }
        }
    }

    private class LoadInitialDataTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {

            boolean myCodeOk = true;
            if (AppDataHelper.getInstance(GameGiftBagActivity.this).isLogin(GameGiftBagActivity.this, false)) {
                myCodeOk = getMyCodeData();
            }
            return getLibaoData() && myCodeOk;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Same sort-and-publish step as RefreshDataTask, but a failure here replaces the
            // loading view with a retry layout instead of a toast.
            sortGiftBagList(mGetCodeList, mMyCodeList);
            if (result != null && result) {
                mLoadingView.setVisibility(View.GONE);
                mViewPager.setVisibility(View.VISIBLE);
                for (int i = 0; i < mCodeViewList.size(); i++) {
                    GiftBagListView listView = (GiftBagListView) mCodeViewList.get(i);
                    listView.setCodeData(mMyCodeList, mGetCodeList);
                }
            } else {
                mLoadingView.showFailLayout(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // A touch-down on the failure layout restarts the whole load;
                                // returning true consumes the touch.
                                loadGiftBag();
                                break;
                        }
                        return true;
                    }
                });
            }
        }
    }

    // Orders gift bags by weight, highest first
    private class GiftBagComparator implements Comparator<GiftBagItem> {

        @Override
        public int compare(GiftBagItem lhs, GiftBagItem rhs) {
            // Returns 1 when lhs weighs less, so heavier items sort first: weights 1, 3, 2 end up
            // ordered 3, 2, 1.
            if (lhs.weight < rhs.weight) {
                return 1;
            } else if (lhs.weight > rhs.weight) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Gives each claimable item a weight, then sorts the list by it in descending order. The
     * weights are: 3 for claimable and not owned, 2 for sold out but dig_count above 0, 1 for
     * claimable and already in myCodeList (matched by id), and 0 for sold out with nothing to dig.
     * For example, items A(remain 5), B(remain 0, dig 2), C(remain 3, owned) and D(remain 0, dig
     * 0) end up as A, B, C, D. Collections.sort is stable, so equal weights keep server order;
     * myCodeList itself is not reordered.
     */
    private void sortGiftBagList(List<GiftBagItem> getCodeList, List<GiftBagItem> myCodeList) {
        for (GiftBagItem getCodeItem : getCodeList) {
            if (getCodeItem.remain_count == 0 && getCodeItem.dig_count > 0) {
                getCodeItem.weight = 2;
            } else if (getCodeItem.remain_count == 0) {
                getCodeItem.weight = 0;
            } else {
                getCodeItem.weight = 3;
                for (GiftBagItem myCodeItem : myCodeList) {
                    if (getCodeItem.id == myCodeItem.id) {
                        getCodeItem.weight = 1;
                        break;
                    }
                }
            }
        }

        Collections.sort(getCodeList, new GiftBagComparator());
    }

    /**
     * Fetches the game's full gift list with a GET request and keeps only entries whose status
     * equals "领号". It returns false on a null response or a JSON error.
     */
    private boolean getLibaoData() {
        boolean result = false;
        //获取所有礼包列表
        String refreshUrl = CMSHelper.getGiftsList(this, mGameItem.id);
        LogHelper.i(TAG, refreshUrl);
        String jsonString = HttpHelper.doHttpGet(refreshUrl);
        LogHelper.d(TAG, refreshUrl);
        if (jsonString != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                JSONArray newsList = jsonObj.getJSONArray("libao_list");

                // The list is cleared only after "libao_list" is found. A response missing that
                // key keeps the old items, while an error partway through the loop leaves a
                // partial list.
                mGetCodeList.clear();
                for (int i = 0; i < newsList.length(); i++) {
                    JSONObject obj = newsList.getJSONObject(i);
                    GiftBagItem item = new GiftBagItem(obj);
                    if ("领号".equals(item.status)) {
                        mGetCodeList.add(item);
                    }
                }
                result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns false without any request when no account is stored. Otherwise it RC4-encrypts
     * {"account": ...} with the app key, Base64-encodes the result and passes it through
     * Commons.getURLCode. That string and the stored sid (empty if absent) go into the my-gifts
     * GET URL.
     */
    private boolean getMyCodeData() {
        boolean result = false;

        String urs = AppDataHelper.getInstance(GameGiftBagActivity.this).getAccount(GameGiftBagActivity.this);
        if (urs == null) {
            return result;
        }

        JSONObject json = new JSONObject();
        AppDataHelper dataHelper = AppDataHelper.getInstance(GameGiftBagActivity.this);
        //获取我的礼包码列表
        String jsonString = null;
        try {
            json.put("account", urs);
            byte[] data = RC4Utils.encryptData(json.toString().getBytes(), Commons.getRC4Key(getApplicationContext()));
            String dataStr = Base64Utils.encode(data);
            String urlDataStr = Commons.getURLCode(dataStr);
            String sid = dataHelper.getString("sid", "");
            String refreshUrl = CMSHelper.getMyGiftsUrl(this, mGameItem.id, urlDataStr, sid);
            jsonString = HttpHelper.doHttpGet(refreshUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception while building or sending the request leaves jsonString null, so the
        // method reports failure.
        if (jsonString == null) {
            return result;
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            JSONArray newsList = jsonObj.getJSONArray("my_code_list");

            // Cleared only once "my_code_list" is present; every entry is kept, with no status
            // filter, unlike the claimable list.
            mMyCodeList.clear();
            for (int i = 0; i < newsList.length(); i++) {
                JSONObject obj = newsList.getJSONObject(i);
                GiftBagItem item = new GiftBagItem(obj);
                mMyCodeList.add(item);
            }
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
