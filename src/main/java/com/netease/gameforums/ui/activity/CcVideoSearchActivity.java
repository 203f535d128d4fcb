/*
 * Runs a video search screen. The typed key is sent as a paged HTTP GET, results fill a
 * pull-up-to-load list, and past keys appear in a history list at start and whenever the box is
 * emptied. A search starts from the keyboard's search action or a history tap: search() resets
 * mVideoList and the page fields, raises mSearchGen and starts SearchTask, while each pull-up
 * starts LoadMoreSearchTask. Both tasks call getSearchResult on a background thread, which
 * reserves a page, fetches it and appends its records under the mVideoList lock. Back on the UI
 * thread the tasks copy the list into ListViewAdapter, which adds a fixed leading row and, on the
 * last page, a closing row.
 */
package com.netease.gameforums.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.CcVideoItem;
import com.netease.gameforums.ui.widget.DialogNormal;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.ui.widget.RoundedImageView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.CharacterParser;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumRegisterUtils;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.PinyinComparator;
import com.netease.gameforums.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both the result list and the history list report taps to this one listener, and the result
 * list's pull-up gesture arrives through OnRefreshListener2.
 */
public class CcVideoSearchActivity extends BaseActivity 
            implements OnItemClickListener, OnRefreshListener2<ListView>{
    private static final String TAG = CcVideoSearchActivity.class.getSimpleName();
    
    /**
     * Extras read in initData; a missing extra falls back to 0, and both values go into every
     * search URL and on to the play screen.
     */
    public static final String INTENT_GAMETYPE = "game_type";
    public static final String INTENT_CLIENTTYPE = "client_type";
    
    private PullToRefreshListView mListView;
    private EditText mEditText;
    private ImageView mClearIv;
    private LoadingWidget mLoadingWidget;
    private LinearLayout mBackLayout;
    
    private ListView mLogListView;
    private LogListViewAdapter mLogAdapter;
    
    private ImageLoader mImageLoader;
    
    private ListViewAdapter mAdapter;
    
    /**
     * Number of the last page reserved for fetching in the current search; 0 means none yet, so
     * the first fetch asks for page 1. Read and written under the mVideoList lock.
     */
    private int mCurPage;
    /**
     * Page count from the last response's total, rounded up; it starts at 1 so the first fetch is
     * allowed before any total is known.
     */
    private int mTotalPage;
    
    /**
     * Holds the rows of the current search and also serves as the lock for the page fields and
     * mSearchGen, so it is assigned once in initData and never replaced.
     */
    private List<CcVideoItem> mVideoList = null;
    
    private boolean mHasMore;
    
    // Raised by each new search, under the mVideoList lock. Each task takes the value when it is
    // made; a task of an older search fetches nothing and its page is dropped.
    private int mSearchGen;
    
    private int mGameType;
    private int mClientType;
    /**
     * Rows per page, sent as page_size and used to turn the response's total into a page count.
     */
    private static final int PAGE_SIZE = 10;
    
    private ForumRegisterUtils.OnCheckListener mOnCheckListener;
    
    private CharacterParser mCharacterParser;
    private PinyinComparator mPinyinComparator;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up its views, and initView must run before
        // initData, which hands adapters to those views and reads the history.
        setContentView(R.layout.cc_video_search_layout);
        Commons.setBottomMargin(this);
       
        setStatusBar(findViewById(R.id.flayout_searchbar));
        
        initView();
        initData();
        
    }
  
    private void initView(){
        mEditText = (EditText) findViewById(R.id.et_forum_search);
        mEditText.setFocusableInTouchMode(true);
        mEditText.requestFocus();
        mEditText.setHint(getString(R.string.cc_video_search_hint));
        mLoadingWidget = (LoadingWidget) findViewById(R.id.widget_loading);
        
        mEditText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit goes through filterData, which only reacts to the box becoming empty;
                // a search itself starts only from the editor action below.
                filterData(s.toString());
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          
            }
            
            @Override
            public void afterTextChanged(Editable s) {
    
            }
        });
        mEditText.setOnEditorActionListener(new OnEditorActionListener() {
            // Each search action starts one search. The Enter key reports both its down and up
            // events here, so only the down event starts a search and the up event is consumed.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId==EditorInfo.IME_NULL){
                    if(event == null || event.getAction() == KeyEvent.ACTION_DOWN){
                        search();
                    }
                    return true;
                }
                return false;
            }
        });
        
        mListView = (PullToRefreshListView) findViewById(R.id.lv_forum_search_post);
        
        // The result list and the history list share onItemClick, which tells them apart by
        // parent.
        mListView.setOnItemClickListener(this);
        
        mLogListView = (ListView) findViewById(R.id.lv_forum_search_history);
        mLogListView.setOnItemClickListener(this);
        
        mClearIv = (ImageView) findViewById(R.id.iv_forum_search_clear);
        mClearIv.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Emptying the text fires onTextChanged, so filterData hides the results and
                // brings back the history.
                mEditText.setText("");
            }
        });
            
        mBackLayout = (LinearLayout) findViewById(R.id.searchbar_back_btn);
        mBackLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // The keyboard is hidden before leaving so it does not stay open over the previous
                // screen.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                onBackPressed();
            }
        });
       
       
        initPullToRefresh();
    }
    
    private void initData(){
        // Volley image loader backed by the application's request queue and the LRU cache;
        // loadImage uses it for covers and avatars.
        mImageLoader = new ImageLoader(((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue(), ImageLruCache.getInstance(this));
        
        // Page fields start as for a fresh search: nothing fetched, one page allowed.
        mCurPage = 0;
        mTotalPage = 1;
        mGameType = getIntent().getIntExtra(INTENT_GAMETYPE, 0);
        mClientType = getIntent().getIntExtra(INTENT_CLIENTTYPE, 0);
        
        mCharacterParser = CharacterParser.getInstance();
        mPinyinComparator = new PinyinComparator();
        
        // The list is created before any task can run, since search() and getSearchResult lock on
        // it.
        mVideoList = new ArrayList<CcVideoItem>();
        mAdapter = new ListViewAdapter();
        mListView.setAdapter(mAdapter);
        
        mLogAdapter = new LogListViewAdapter();
        mLogListView.setAdapter(mLogAdapter);
        // setSearchLog needs mLogAdapter, so it runs only after the adapter is set.
        setSearchLog();
    }
    
    private void initPullToRefresh() {

        // Only pulling from the end is enabled, so onPullUpToRefresh is the refresh callback that
        // fires; the start-side labels are set but that end does not pull.
        mListView.setMode(Mode.PULL_FROM_END);
        mListView.setOnRefreshListener(this);
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));

    }
    
    private void filterData(String filterStr) {
        
        // Empty text hides the results and reloads the history, which also shows the history list
        // if any entries exist. Non-empty text only shows the clear icon; results already on
        // screen stay as they are.
        if (TextUtils.isEmpty(filterStr)) {
            mListView.setVisibility(View.INVISIBLE);
            mClearIv.setVisibility(View.GONE);
            setSearchLog();
        } else {
            mClearIv.setVisibility(View.VISIBLE);
        }

    }
    
    /**
     * 
     * @param loadMore
     * @return true if search success, false if search failed.
     */
    private boolean getSearchResult(boolean loadMore, int gen){
        boolean result = false;
        int page = 0;
        // Reserve the next page under the lock. A first search (loadMore false) always takes a
        // page; a load-more takes one only while mCurPage has not reached mTotalPage; neither does
        // so if another search has started since the task was made. Example: after search()
        // resets, mCurPage 0 becomes 1 and page 1 is requested.
        synchronized (mVideoList) {
            if(gen == mSearchGen && (!loadMore || mCurPage != mTotalPage)){
                page = ++mCurPage;
            }
        }
        // page stays 0 when nothing was reserved, so no request is made and the method returns
        // false.
        if(page > 0){
            // The key is read from the box at fetch time and passed through Commons.getURLCode
            // with UTF-8 before going into the query.
            String searchKey = Commons.getURLCode(mEditText.getText().toString(),"UTF-8");
            
            StringBuilder url = new StringBuilder();
            // Base address comes from stored app data under cc_video_search_url; the query adds
            // page size, page, game type, key, client type and a fixed from value.
            url.append(AppDataHelper.getInstance(this).getString("cc_video_search_url", null));
            url.append("?page_size=").append(PAGE_SIZE).append("&page=").append(page).append("&gametype=")
            .append(mGameType).append("&key=").append(searchKey).append("&client_type=").append(mClientType).append("&from=bbs");
            
            // The blocking GET runs outside the lock, so the UI thread can still start a new
            // search while it waits.
            String response = HttpHelper.doHttpGet(url.toString());
            // The shared list and page fields are written under this lock, and only while the
            // search that made this request is still the current one.
            synchronized (mVideoList) {
            if(response != null && gen == mSearchGen){
                try {
                    // The response must hold a data object with a total count and a records array;
                    // a missing key throws and leaves result false.
                    JSONObject obj = new JSONObject(response).getJSONObject("data");
                    int total = obj.optInt("total");
                    // Total pages is the total rounded up to whole pages: a total of 23 gives 23 /
                    // 10 = 2 with remainder 3, so 3 pages; a total of 20 gives exactly 2.
                    if(total % PAGE_SIZE == 0){
                        mTotalPage = total / PAGE_SIZE;
                    }else{
                        mTotalPage = total / PAGE_SIZE + 1;
                    }
                    JSONArray array = (JSONArray) obj.getJSONArray("records");
                    // Each record becomes one CcVideoItem appended after the rows of earlier
                    // pages, so the list grows page by page.
                    for(int i=0; i<array.length(); i++){
                        CcVideoItem videoItem = new CcVideoItem(array.optJSONObject(i));
                        mVideoList.add(videoItem);
                    }
                    result = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A failed request gives its page number back, so the next pull asks for it again.
            if(!result && gen == mSearchGen){
                mCurPage--;
            }
            }
            
        }
        
        return result;
    }

    private void search() {
        // An empty box only shows a toast and starts nothing.
        if (TextUtils.isEmpty(mEditText.getText())) {
            ToastUtils.showShort(this, getString(R.string.input_key_word));
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            // Under the lock the generation is raised before SearchTask is built, so the new task
            // captures the new value and any task of the older search sees a mismatch; the list
            // and page fields are reset in the same step so page 1 is the next one reserved.
            synchronized (mVideoList) {
                mSearchGen++;
                mVideoList.clear();
                mCurPage = 0;
                mTotalPage = 1;
            }
            // History is hidden and the loading state shown until SearchTask reports.
            mLogListView.setVisibility(View.INVISIBLE);
            mLoadingWidget.setVisibility(View.VISIBLE);
            mLoadingWidget.setText(getString(R.string.loading));
            mLoadingWidget.hideStateImage();
            mLoadingWidget.showLoadingImage();
            // The inner list scrolls back to the top for the new results.
            mListView.getRefreshableView().setSelection(0);
            new SearchTask().execute();
            // The key is stored after the task starts; the history list itself is reread only when
            // setSearchLog runs.
            saveSearchLog();
        }
    }
    
    private void saveSearchLog(){
        String key = mEditText.getText().toString();
        StringBuilder sb = new StringBuilder();
        // The new key goes first, so the stored string lists keys newest first, each followed by a
        // semicolon.
        sb.append(key).append(";");
        String data = AppDataHelper.getInstance(this).getString("forum_ccvideo_search_history", "");
        int count = 0;
        if(!TextUtils.isEmpty(data)){
            // String.split drops the trailing empty piece left by the final semicolon.
            String[] searchLogs = data.split(";");
            if(searchLogs != null && searchLogs.length > 0){
                for(int i=0; i<searchLogs.length; i++){
                    // keep at most four older entries besides the current key
                    if(count >= 4){
                        break;
                    }
                    // An older copy of the same key is skipped without counting, so repeating a
                    // search moves it to the front. Example: stored "a;b;c;d;e;" with key c
                    // becomes "c;a;b;d;e;", and with key f becomes "f;a;b;c;d;".
                    if(key.contentEquals(searchLogs[i])){
                        continue;
                    }
                    sb.append(searchLogs[i]).append(";");
                    count++;
                }
                
            }
        }

        AppDataHelper.getInstance(this).putString("forum_ccvideo_search_history", sb.toString());
    }
    
    private void setSearchLog(){
        // The history list is shown, and the results and loading widget hidden, only when the
        // stored string yields at least one entry. With no stored history the adapter is emptied
        // so its count drops to 0, and visibility is left as it was.
        String data = AppDataHelper.getInstance(this).getString("forum_ccvideo_search_history", "");
        if(!TextUtils.isEmpty(data)){
            String[] searchLogs = data.split(";");
            if(searchLogs != null && searchLogs.length > 0){
                mLogListView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.INVISIBLE);
                mLoadingWidget.setVisibility(View.GONE);
                mLogAdapter.setHistoryList(searchLogs);
            }
        }else{
            mLogAdapter.setHistoryList(null);
        }
    }    

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
        // getRefreshableView returns the ListView inside the pull-to-refresh wrapper, which is the
        // parent passed for taps on the results.
        if(parent == mListView.getRefreshableView()){
            
            int size = mVideoList.size() + 2;//加了两个固定项，“相关视频”，“全部结果”
            // Position p opens mVideoList index p - 2, so positions 0 and 1 and any past the end
            // open nothing; with 10 rows, positions 2 to 11 map to indexes 0 to 9.
            if(position < size && position > 1){
                CcVideoItem info = mVideoList.get(position-2);
                if(info != null){
                    goToVideoPlay(info);
                }
            }
        }else{
            // The history adapter's last row is the clear row, so every earlier position is a
            // stored key; tapping one puts it in the box with the cursor at its end and searches
            // again.
            int size = mLogAdapter.getCount();
            if(position < size-1){
                String history = (String)mLogAdapter.getItem(position);
                mEditText.setText(history);
                mEditText.setSelection(history.length());
                search();
            }else{
                // The clear row asks for confirmation before anything is removed.
                onClearHistoryLogClick();
            }
        }
    }
    
    private void goToVideoPlay(CcVideoItem item){
        // The play screen gets the record id plus the same game and client types used for the
        // search.
        Intent intent = new Intent(this, CcVideoPlayActivity.class);
        intent.putExtra("record_id", item.recordid);
        intent.putExtra("game_type", mGameType);
        intent.putExtra("client_type", mClientType);
        
        startActivity(intent);
    }
    
    private void onClearHistoryLogClick(){
        final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
        dialog.setData("清除历史记录", "是否清除历史搜索记录", "取消", "确定");
        
        // Cancel closes the dialog and brings the keyboard back to the search box.
        dialog.mLeftButton.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                mEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                return;
            }
        });
        
        // Confirm closes the dialog and wipes the stored history.
        dialog.mRightButton.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                clearHistory();
            }
        });

        dialog.show();
    }
    
    private void clearHistory(){
        // Stores null for the history key, then rereads it through setSearchLog so the history
        // list empties.
        AppDataHelper.getInstance(this).putString("forum_ccvideo_search_history", null);
        setSearchLog();
    }
    
    private void gotoForumArticleDetail(int tid, int fid) {
        Intent intent = new Intent();
        intent.putExtra("tid", tid);
        intent.putExtra("fid", fid);
        intent.putExtra("anoymous", false);
        intent.setClass(this, ForumThreadDetailActivityX32.class);
        startActivity(intent);
    }
    
    private String handleSubject(String subject){
        String key = mEditText.getText().toString();
        String fontKey = "<font color=\"#eb413d\">" + key + "</font>";
        String result = subject.replaceAll(key, fontKey);
        
        return result;
    }

    /**
     * Left empty because initPullToRefresh only enables pulling from the end.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Each pull-up starts its own task, which captures the current generation when built, so
        // one started before a newer search fetches nothing.
        new LoadMoreSearchTask().execute();
    }
    
    private void loadImage(String url, ImageView imageView, int defaultImageId){
        // A recycled row's view may still have a pending request in its tag; it is cancelled first
        // so an older image cannot land in the reused view.
        if(imageView.getTag() instanceof ImageLoader.ImageContainer){
            ((ImageLoader.ImageContainer) imageView.getTag()).cancelRequest();
            imageView.setTag(null);
        }
        // Only a URL that passes Commons.verifyURL is requested; anything else shows the default
        // drawable at once. The Volley listener shows defaultImageId while loading and on error.
        if(Commons.verifyURL(url)){
            ImageListener listener = ImageLoader.getImageListener(imageView, defaultImageId, defaultImageId);
            // The returned container is kept in the tag so the next call on this view can cancel
            // it.
            imageView.setTag(mImageLoader.get(url, listener));
        }else{
            imageView.setImageResource(defaultImageId);
        }
    }
    
    /**
     * Results adapter working from its own copy of the rows, so what it shows changes only in
     * setListData, on the UI thread, followed by a notify.
     */
    class ListViewAdapter extends BaseAdapter{

        private static final int ITEM_TYPE_RELATIVE            = 0;            //相关视频
        private static final int ITEM_TYPE_POST                = 1;            //正常的条目
        private static final int ITEM_TYPE_NO_MORE             = 2;            //“全部结果”
        private static final int ITEM_TYPE_COUNT               = 3;            //item总数
        
        private List<CcVideoItem> mList;
        // Whether the rows hold the last page, taken with the rows: the page fields change off
        // the UI thread and in search(), and the row count must change only with a notify.
        private boolean mLastPage;

        public ListViewAdapter() {
            mList = new ArrayList<CcVideoItem>();
        }
        
        public void setListData(List<CcVideoItem> data){
            mList.clear();
            // Copies under the same lock getSearchResult writes with, so the rows and mLastPage
            // come from one consistent state.
            synchronized (data) {
                for(CcVideoItem post : data){
                    mList.add(post);
                }
                // True when the pages fetched equal the page count; example: a total of 23 gives 3
                // pages, so it turns true once page 3 is loaded.
                mLastPage = mTotalPage == mCurPage;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            
            // With rows present the list is one leading related-videos row, the rows, and on the
            // last page one closing row: 10 rows give 11, or 12 on the last page. No rows give 0,
            // so the leading row is not shown either.
            int ret = 0;
            if(mLastPage){
                if(mList.size() > 0){
                    ret = mList.size() + 2;
                }else{
                    ret = 0;
                }
            }else{
                //“全部结果”没显示出来
                if(mList.size() > 0){
                    ret = mList.size() + 1;
                }else{
                    ret = 0;
                }
            }
            
            return ret;
        }

        @Override
        public Object getItem(int position) {
            Object object = null;     
            // Adapter position p holds item p - 1; the leading row and the closing row return
            // null.
            if((position - 1)< mList.size() && (position-1) >= 0){
                object = mList.get(position - 1);
            }
            return object;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Three types keep recycled views of each row kind apart, so a convertView always
            // carries the holder made for its own type.
            return ITEM_TYPE_COUNT;
        }
        
        public int getItemViewType(int position) {
            int type = ITEM_TYPE_POST;
            // Position 0 is always the related row; position size + 1 is the closing row only on
            // the last page, and every other position is a post. Example: 10 rows on the last page
            // make position 11 the closing row.
            if(position == 0){//相关视频
                type = ITEM_TYPE_RELATIVE;
            }else if(mLastPage){//全部结果
                int count = mList.size() + 1;
                if(position == count){
                    type = ITEM_TYPE_NO_MORE;
                }
            }
            return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            // Post rows use the holder built from the full item layout; the two fixed rows use the
            // no-argument holder with only titleTv looked up.
            if(ITEM_TYPE_POST == type){
                ViewHolder viewHodler;
                 
                 if(convertView == null){
                     convertView = LayoutInflater.from(CcVideoSearchActivity.this).inflate(R.layout.video_list_item_layout, parent, false);
                     viewHodler = new ViewHolder(convertView);
                     convertView.setTag(viewHodler);
                 }else{
                     viewHodler = (ViewHolder)convertView.getTag();
                 }
                 
                 // The bounds check keeps getItem from handing back null for a post row.
                 if((position - 1)< mList.size() && (position-1) >= 0){
                     CcVideoItem item = (CcVideoItem) getItem(position);
                     viewHodler.titleTv.setText(item.title);
                     viewHodler.timeTv.setText(Commons.convertCcVideoDuration(item.duration));
                     viewHodler.usernameTv.setText(item.nickname);
                     String playCount = Commons.convertCCVideoCount(item.pv);
                     viewHodler.playCountTv.setText(playCount + "次播放");
                     
                     // Cover and avatar both go through loadImage, which cancels any request left
                     // on a recycled view.
                     loadImage(item.cover, viewHodler.videoIv, R.drawable.default_img_video);
                     // The avatar address is built by Commons.makeCcVideoUserAvatarUrl from the
                     // item's purl and ptype.
                     String url = Commons.makeCcVideoUserAvatarUrl(CcVideoSearchActivity.this, item.purl, item.ptype);
                     loadImage(url, viewHodler.avatarIv, R.drawable.noavatar_middle);
                    
                 }
            }else if(ITEM_TYPE_RELATIVE == type){
                ViewHolder viewHodler;
                 
                 if(convertView == null){
                     convertView = LayoutInflater.from(CcVideoSearchActivity.this).inflate(R.layout.forum_search_relative_item, parent, false);
                     viewHodler = new ViewHolder();
                     viewHodler.titleTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
                     convertView.setTag(viewHodler);
                 }else{
                     viewHodler = (ViewHolder)convertView.getTag();
                 }              
                 viewHodler.titleTv.setText(getString(R.string.cc_video_search_relative));
            }else {
                ViewHolder viewHodler;
                 
                 if(convertView == null){
                     convertView = LayoutInflater.from(CcVideoSearchActivity.this).inflate(R.layout.forum_search_log_clear_item, parent, false);
                     viewHodler = new ViewHolder();
                     viewHodler.titleTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
                     convertView.setTag(viewHodler);
                 }else{
                     viewHodler = (ViewHolder)convertView.getTag();
                 }              
                 viewHodler.titleTv.setText(getString(R.string.cc_video_search_all_hint));
            }
            
            return convertView;
        }

        /**
         * One holder class serves all three row kinds: the view constructor fills the post-row
         * fields, while the empty one leaves every field null and the caller sets titleTv.
         */
        private class ViewHolder {
            private TextView titleTv;
            
            private ImageView videoIv;
            private TextView timeTv;
            private TextView usernameTv;
            private RoundedImageView avatarIv;
            private TextView playCountTv;
            
            private ViewHolder(){
                return;
            }
            
            private ViewHolder(View view){
                videoIv = (ImageView) view.findViewById(R.id.iv_img_video);
                timeTv = (TextView) view.findViewById(R.id.tv_time);
                titleTv = (TextView) view.findViewById(R.id.tv_video_title);
                avatarIv = (RoundedImageView) view.findViewById(R.id.iv_user_avatar);
                usernameTv = (TextView) view.findViewById(R.id.tv_username);
                playCountTv = (TextView) view.findViewById(R.id.tv_play_count);
            }
            
        }
    }

    //加载更多
    class LoadMoreSearchTask extends AsyncTask<Void, Void, Boolean>{
        /**
         * Captured when the task is built on the UI thread; getSearchResult compares it with
         * mSearchGen before fetching and again before writing.
         */
        private final int mGen = mSearchGen;

        @Override
        protected Boolean doInBackground(Void... params) {
            return getSearchResult(true, mGen);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the adapter recopies the whole list, which now includes the new page.
            if(result != null && result == true){
                mAdapter.setListData(mVideoList);
                mListView.onRefreshComplete();
            }else{
                // A failed pull at the last page had nothing left to fetch, so the footer stays up
                // for one second before the refresh closes; other failures close at once. A task
                // from an older search also lands here, since getSearchResult returns false for
                // it, so it only closes the indicator and never touches the rows.
                if(mTotalPage == mCurPage){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            mListView.fakePullDownRefreshingOver(300);
                            mListView.onRefreshComplete();
                        }
                    }, 1000L);
                 
                }else{
                    mListView.onRefreshComplete();
                }
            }
            
            super.onPostExecute(result);
        }
        
    }
    
    //搜索
    class SearchTask extends AsyncTask<Void, Void, Boolean>{
        /**
         * Captured when the task is built, after search() has raised the generation, so it matches
         * only the search that made it.
         */
        private final int mGen = mSearchGen;

        @Override
        protected Boolean doInBackground(Void... params) {
            return getSearchResult(false, mGen);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A reply from a search that has since been replaced is dropped, so it cannot
            // overwrite the loading state of the newer search.
            if(mGen != mSearchGen){
                return;
            }
            if(result != null && result == true){
                // A successful reply with no records, such as a total of 0, shows the no-result
                // state instead of an empty list.
                if(mVideoList.size() > 0 ){
                        mLoadingWidget.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                        mAdapter.setListData(mVideoList);
                }else{
                    mLoadingWidget.hideLoadingImage();
                    mLoadingWidget.showStateImage();
                    mLoadingWidget.setStateImageResource(R.drawable.loading_no_data);
                    mLoadingWidget
                            .setText(getResources().getString(R.string.forum_search_no_post_hint));
                    mLoadingWidget.setOnTouchListener(null);
                    mLoadingWidget
                            .showBottomTv(getResources().getString(R.string.forum_search_no_post_sorry_hint));
                }
            }else{
                // A failed request or an unreadable reply shows the error state in the loading
                // widget.
                mLoadingWidget.hideLoadingImage();
                mLoadingWidget.showStateImage();
                mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
                mLoadingWidget.setText(getResources().getString(R.string.forum_search_post_err));
            }
            
            super.onPostExecute(result);
        }
        
    }
    
    //搜索历史记录listview
    class LogListViewAdapter extends BaseAdapter {

        private static final int ITEM_TYPE_LOG            = 0;            //普通的item
        private static final int ITEM_TYPE_CLEAR          = 1;            //历史记录清除
        private static final int ITEM_TYPE_COUNT          = 2;            //item的种类
        
        private List<String> mHistoryList;
        
        public LogListViewAdapter() {
            mHistoryList = new ArrayList<String>();
        }
        
        public void setHistoryList(String[] data) {
            mHistoryList.clear();
            if(data != null){
                for (String str : data) {
                    mHistoryList.add(str);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            int ret = 0;
            if(mHistoryList.size() > 0){
                //不为0 加一个“清除历史记录”
                ret = mHistoryList.size() + 1;
            }    
            
            return ret;
        }

        @Override
        public Object getItem(int position) {
            Object rt = null;
            // The clear row at position size has no key, so it returns null.
            if(position < mHistoryList.size()){
                rt = mHistoryList.get(position);
            }
            return rt;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public int getViewTypeCount() {
            return ITEM_TYPE_COUNT;
        }
        
        public int getItemViewType(int position) {
            
            // Only the row just after the last key is the clear row.
            if (position == mHistoryList.size()) {
                return ITEM_TYPE_CLEAR;
            }
            return ITEM_TYPE_LOG;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
           
            if(type == ITEM_TYPE_LOG){
                ViewHolder viewHodler;
                
                if(convertView == null){
                    convertView = LayoutInflater.from(CcVideoSearchActivity.this).inflate(R.layout.forum_search_log_item, parent, false);
                    viewHodler = new ViewHolder();
                    viewHodler.searchKeyTv = (TextView) convertView.findViewById(R.id.tv_search_key);
                    convertView.setTag(viewHodler);
                }else{
                    viewHodler = (ViewHolder)convertView.getTag();
                }
                
                String key = mHistoryList.get(position);
                viewHodler.searchKeyTv.setText(key);
            }else{//清除历史记录
                // The clear row has no changing text, so a recycled view is returned as is; a new
                // one gets an empty holder only so it carries a tag.
                if(convertView == null){
                    convertView = LayoutInflater.from(CcVideoSearchActivity.this).inflate(R.layout.forum_search_log_clear_item, parent, false);
                    ViewHolder viewHodler;
                    viewHodler = new ViewHolder();
                    convertView.setTag(viewHodler);
                 }
            }        
            return convertView;
        }
        
        class ViewHolder {
            public TextView searchKeyTv;
        }
    }

}
