/*
 * Runs a keyword search over forum posts and shows the results in a paged pull-to-refresh list,
 * with recent keywords listed while the search box is empty. A search, started from the keyboard
 * or by tapping a history entry, resets the shared paging state under a lock and bumps a
 * generation counter; SearchTask then fetches page one off the main thread. Pulling up at the
 * list's end runs LoadMoreSearchTask for the next page. Both tasks go through getSearchResult,
 * which appends parsed posts to mPostList only if no newer search began meanwhile; the adapter
 * then copies that list on the main thread. Keywords are kept as one semicolon-joined preference
 * string, newest first, and a visitor is pushed into registration on start, with the screen
 * closing if it is not completed.
 */
package com.netease.gameforums.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.model.ForumPostX32;
import com.netease.gameforums.ui.widget.DialogNormal;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.CharacterParser;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumRegisterUtils;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.PinyinComparator;
import com.netease.gameforums.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both the result list and the history list, telling them apart by
 * the parent view, and as the pull listener of the result list.
 */
public class ForumSearchPostActivity extends BaseActivity implements AdapterView.OnItemClickListener, 
        PullToRefreshBase.OnRefreshListener2<ListView> {
    private static final String TAG = ForumSearchPostActivity.class.getSimpleName();
    
    private EditText mEditText;
    
    private PullToRefreshListView mListView;
    private ListView mLogListView;
    private LinearLayout mBackLayout;
    
    private ListViewAdapter mAdapter;
    private LogListViewAdapter mLogAdapter;
    
    /**
     * Posts of the current search in page order; written on task threads under the activity lock
     * and copied into the adapter on the main thread.
     */
    private List<ForumPostX32> mPostList;
    
    private LoadingWidget mLoadingWidget;
    
    /**
     * Next page to request; it starts at 1 and advances only after a full page of 20 posts.
     */
    private int mCurPage;
    /**
     * Page most recently loaded, 0 before any; once it equals mCurPage the last page has been
     * reached and getSearchResult stops requesting.
     */
    private int mLastPage;
    private long mLastSearchTime;
    
    private boolean mHasMore;
    
    private CharacterParser mCharacterParser;
    private PinyinComparator mPinyinComparator;
    /**
     * Taken from the launching intent's "fids" extra and passed unchanged into every search URL.
     */
    private String mFids;
    
    /**
     * Server message from the latest non-success reply, shown instead of the generic error text;
     * cleared by each new search.
     */
    private String mSearchResultMessage;

    /**
     * Bumped by every new search; a fetch records it at the start and drops its posts if it has
     * changed. Example: a fetch for "a" taken at 1 finishes after a search for "b" raised it to 2,
     * so its posts are never added.
     */
    private int mSearchGeneration;

    private String mGameName;

    private ForumRegisterUtils.OnCheckListener mOnCheckListener;
    
    private ImageView mClearIv;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search_post_layout);
        Commons.setBottomMargin(this);
    	setStatusBar(findViewById(R.id.flayout_searchbar));
        // initView must run before initData, which attaches adapters to the lists found here and
        // calls setSearchLog, which touches the loading widget.
        initView();
        initData();
    }

    private void initView() {
        mEditText = (EditText) findViewById(R.id.et_forum_search);
        mEditText.setFocusableInTouchMode(true);
        mEditText.requestFocus();
        mLoadingWidget = (LoadingWidget) findViewById(R.id.widget_loading);
        // Text changes never start a search by themselves; a search runs only from the keyboard
        // action or a history tap.
        mEditText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterData(s.toString());
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            boolean first = true;
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 搜索键每按一次触发一次搜索；回车连续两次回调只处理第一次
                if(EditorInfo.IME_ACTION_SEARCH == actionId) {
                    search();
                    return true;
                }
                if(first) {
                    first = false;
                    // The flag flips on every callback but the search key's, so an unrelated
                    // action also uses up the first callback of the pair. Search runs for
                    // IME_NULL, which the Enter key sends.
                    if(EditorInfo.IME_NULL == actionId) {
                        search();
                        return true;
                    }
                } else {
                    first = true;
                }
                return false;
            }
        });
        mListView = (PullToRefreshListView) findViewById(R.id.lv_forum_search_post);
        mListView.setOnItemClickListener(this);
        
        mLogListView = (ListView) findViewById(R.id.lv_forum_search_history);
        mLogListView.setOnItemClickListener(this);
        
        mClearIv = (ImageView) findViewById(R.id.iv_forum_search_clear);
        mClearIv.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Emptying the box goes through the text watcher, so the history list comes back
                // as well.
                mEditText.setText("");
            }
        });
        
        mBackLayout = (LinearLayout) findViewById(R.id.searchbar_back_btn);
        
        mBackLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) 
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
                        InputMethodManager.HIDE_NOT_ALWAYS);
                onBackPressed();
            }
        });
        
        initPullToRefresh();
    }
    
    private void initData() {
        mFids = getIntent().getStringExtra("fids");
        
        // Page 1 against last page 0 lets the first fetch pass the end check in getSearchResult.
        mCurPage = 1;
        mLastPage = 0;
        
        mCharacterParser = CharacterParser.getInstance();
        mPinyinComparator = new PinyinComparator();
        
        mPostList = new ArrayList<ForumPostX32>();
        mAdapter = new ListViewAdapter();
        mListView.setAdapter(mAdapter);
        
        mLogAdapter = new LogListViewAdapter();
        mLogListView.setAdapter(mLogAdapter);
        
        // An unknown visitor status is checked off the main thread. A visitor gets the
        // registration prompt at once.
        if (AppDataHelper.getInstance(this).getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS) == Constants.NO_VISTOR_STATUS) {
    		//检测是否是游客，若是则进行注册操作
    		new visitorRegisterTask().execute();
    	} else if (Constants.IS_FORUM_VISTOR == AppDataHelper.getInstance(this).getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS)) {
            visitorRegister();
		}
        // History is shown as soon as the screen opens, before any search.
        setSearchLog();
    }
    
    private void initPullToRefresh() {
        // Only pulling from the end is enabled, and it drives loading the next page; labels are
        // still set for the loading layouts of both ends.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setOnRefreshListener(this);
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(
                getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(
                getResources().getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
                getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(
                getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
                getResources().getString(R.string.release_to_load));
    }
    
    /**
     * Called on every text change: an empty box hides the results and the clear icon and brings
     * back the stored history, while any text only shows the clear icon.
     */
    private void filterData(String filterStr) {
        if (TextUtils.isEmpty(filterStr)) {
            mListView.setVisibility(View.INVISIBLE);
            mClearIv.setVisibility(View.GONE);
            setSearchLog();
        } else {
            mClearIv.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 游客强制注册，未完成注册则关闭页面
     */
    private void visitorRegister() {
		// When the check is done, a visitor who did not complete registration closes this screen;
		// a completed registration keeps it open.
		mOnCheckListener = new ForumRegisterUtils.OnCheckListener() {
			@Override
			public void onCheckDone(boolean isVisitorFinishRegister) {
				if (!isVisitorFinishRegister) {
					finish();
				}
			}
		};
		// The prompt appears only if the stored flag marks a visitor at this moment, including
		// when it is reached from visitorRegisterTask.
		if (Constants.IS_FORUM_VISTOR == AppDataHelper.getInstance(ForumSearchPostActivity.this).getInt("forum_is_visitor", Constants.NO_VISTOR_STATUS)) {
          //游客登录
          mGameName = AppDataHelper.getInstance(this).getString("game_current_game_name",null);
          // The game name falls back to null when none is stored and is passed on as it is.
          ForumRegisterUtils forumRegisterUtils = new ForumRegisterUtils(this, mGameName, mOnCheckListener);
          forumRegisterUtils.registerPopup();
		}
    }

    
    /**
     * Fetches one page on the task's thread and reports whether the reply was taken in. It returns
     * false at once when the end was reached, and also on a null reply, a messageval lacking
     * "succe", a JSON error, or when a newer search began during the fetch. Example: page 1
     * returns 20 posts, so mLastPage becomes 1 and mCurPage 2; page 2 returns 7, so both are 2 and
     * the next call stops at the first check.
     */
    private boolean getSearchResult() {
        if(mCurPage == mLastPage) {
            return false;
        }
        
        int generation;
        int page;
        // Generation and page are read together, so the fetch and its later check refer to the
        // same search.
        synchronized (this) {
            generation = mSearchGeneration;
            page = mCurPage;
        }
        
        String keyword = mEditText.getText().toString();
        // The keyword is percent-encoded in the charset stored under "forum_search_key_code", with
        // GBK used when none is stored.
        String codeType = AppDataHelper.getInstance(this).getString("forum_search_key_code", null);
        if (codeType == null) {
			codeType = "GBK";
		}
        keyword = Commons.getURLCode(keyword, codeType);//支持中文，转化中文
        
        String apiUrl = ForumUrlHelperX32.getSearchUrl(this, keyword, mFids, page);
        
        // A null reply falls through to false and leaves mSearchResultMessage unset, so the
        // generic error text is shown.
        String result = ForumUrlHelperX32.doHttpWithCookieAndTry(this, apiUrl, null, 0);
        LogHelper.i(TAG, result);
        
        if(result != null) {
            try {
                // getJSONObject throws if Variables or Message is missing, and getJSONArray if
                // threadlist is; each of these also ends in false.
                JSONObject jObject = new JSONObject(result);
                JSONObject aObject = jObject.getJSONObject("Variables");
                JSONObject bObject = jObject.getJSONObject("Message");
                String messageval = bObject.optString("messageval");
                String messagestr = bObject.optString("messagestr");
                
                if(messageval.contains("succe")) {
                	JSONArray threadlist = aObject.getJSONArray("threadlist");
                	List<ForumPostX32> items = new ArrayList<ForumPostX32>();
                	for(int i = 0; i < threadlist.length(); i++) {
                		JSONObject post = threadlist.getJSONObject(i);
                		// Each post gets an avatar URL built from its author id, a cleaned section
                		// name and a subject with the keyword highlighted, all before any shared
                		// state is touched.
                		ForumPostX32 item = new ForumPostX32(post);
                		item.avatar = ForumUrlHelperX32.makeAvatarUrl(this, item.authorid);
                		item.forumname = ForumHelper.handleSectionName(item.forumname);
                		item.subject = handleSubject(item.subject);
                		items.add(item);
                	}
                	synchronized (this) {
                		// Posts from an outdated search are discarded here, inside the same lock
                		// that search() uses to reset the list.
                		if (generation != mSearchGeneration) {
                			return false;
                		}
                		mPostList.addAll(items);
                		// A short page leaves mCurPage equal to mLastPage, which marks the end
                		// both for the adapter's no-more row and for later fetches; an empty
                		// threadlist on page 1 still returns true with no posts.
                		mLastPage = page;
                		if (threadlist.length() == 20) { //满一页（20条）时才翻到下一页
                			mCurPage++;
                		}
                	}
                	return true;
                } else {
                	mSearchResultMessage = messagestr;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * Starts a fresh search for the box text; an empty box only shows a hint toast.
     */
    private void search() {
        if(TextUtils.isEmpty(mEditText.getText())) {
            ToastUtils.showShort(this, this.getString(R.string.input_key_word));
        } else {
            long time = System.currentTimeMillis();
            
            //关闭软键盘
            InputMethodManager imm = (InputMethodManager) 
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
                    InputMethodManager.HIDE_NOT_ALWAYS);
            
            // The reset is locked because a fetch for the previous search may still be running and
            // reads or writes the same fields.
            synchronized (this) {
                mSearchGeneration++;
                mSearchResultMessage = null;
                mPostList.clear();
                mCurPage = 1;
                mLastPage = 0;
            }
            // The row count depends on the paging state, so the list is told of the reset at once.
            mAdapter.setListData(mPostList);
            mLogListView.setVisibility(View.INVISIBLE);
            mLoadingWidget.setVisibility(View.VISIBLE);
            mLoadingWidget.setText(this.getString(R.string.loading));
            mLoadingWidget.hideStateImage();
            mLoadingWidget.showLoadingImage();
            // Scrolls the result list back to the top for the new results.
            mListView.getRefreshableView().setSelection(0);
            
            new SearchTask().execute();
            // The keyword goes into the history right after the task starts, whether or not the
            // fetch later succeeds.
            saveSearchLog(time);
        }
    }
    
    /**
     * Puts the keyword first, then copies up to four older entries that differ from it, so at most
     * five are kept. Example: stored "a;b;c;d;e;" and key "c" give "c;a;b;d;e;", while key "f"
     * gives "f;a;b;c;d;" and drops e.
     */
    private void saveSearchLog(long time) {
        String key = mEditText.getText().toString();
        mLastSearchTime = time;
        StringBuilder sb = new StringBuilder();
        sb.append(key).append(";");
        
        String values = AppDataHelper.getInstance(this).getString("forum_post_search_history", "");
        if(!TextUtils.isEmpty(values)) {
            // split drops the trailing empty piece left by the final semicolon.
            String[] searchLogs = values.split(";");
            int num = 0;
            if(searchLogs != null && searchLogs.length > 0) {
                for(int i = 0; i < searchLogs.length && num < 4; i++) {
                    if(!key.contentEquals(searchLogs[i])) {
                        sb.append(searchLogs[i]).append(";");
                        num++;
                    }
                }
            }
        }
        AppDataHelper.getInstance(this).putString("forum_post_search_history", sb.toString());
    }
    
    /**
     * Shows the stored keywords in the history list and hides the results and the loading widget;
     * with nothing stored it only empties the history adapter, whose count then falls to 0, so no
     * clear row shows.
     */
    private void setSearchLog() {
        String values = AppDataHelper.getInstance(this).getString("forum_post_search_history", "");
        if(!TextUtils.isEmpty(values)) {
            String[] searchLogs = values.split(";");
            if(searchLogs != null && searchLogs.length > 0) {
                mLogListView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.INVISIBLE);
                mLoadingWidget.setVisibility(View.GONE);
                mLogAdapter.setHistoryList(searchLogs);
            }
        } else {
            mLogAdapter.setHistoryList(null);
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(parent == mListView.getRefreshableView()) {
            // Positions 2 to size+1 map to mPostList indices 0 to size-1; lower positions and the
            // no-more row past the posts are ignored.
            if(position < mPostList.size() + 2 && position > 1) {
                ForumPostX32 info = mPostList.get(position - 2);
                if(info != null) {
                    gotoForumArticleDetail(info.tid, info.fid);
                }
            }
        } else {
            // The history list's last row is the clear row; any earlier row refills the box with
            // its keyword and searches again, which also moves that keyword to the front of the
            // history.
            int size = mLogAdapter.getCount();
            if(position < size - 1) {
                String key = (String) mLogAdapter.getItem(position);
                mEditText.setText(key);
                mEditText.setSelection(key.length());
                search();
            } else {//清空历史
                onClearHistoryLogClick();
            }
        }
    }
    
    /**
     * Asks for confirmation: the left button dismisses the dialog and gives focus and the keyboard
     * back to the box, while the right one wipes the history.
     */
    private void onClearHistoryLogClick() {
        final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
        dialog.setData("清除历史记录", "是否清除历史搜索记录", "取消", "确定");
        dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                mEditText.requestFocus();
                
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE); 
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                clearHistory();
            }
        });
        dialog.show();
    }
    
    private void clearHistory() {
        // The history list is refreshed from the stored value right after it is overwritten.
        AppDataHelper.getInstance(this).putString("forum_post_search_history", null);
        setSearchLog();
    }
    
    /**
     * Opens the thread detail screen for the tapped post, passing its thread and forum ids with
     * the anoymous flag off.
     */
    private void gotoForumArticleDetail(int tid, int fid) {
        Intent intent = new Intent();
        intent.putExtra("tid", tid);
        intent.putExtra("fid", fid);
        intent.putExtra("anoymous", false);
        intent.setClass(this, ForumThreadDetailActivityX32.class);
        this.startActivity(intent);
    }
    
    /**
     * Wraps each exact, case-sensitive occurrence of the box text in a font color tag, which
     * Html.fromHtml renders in the result rows. Example: key "abc" turns "abc tips" into the
     * tagged keyword followed by " tips".
     */
    private String handleSubject(String subject) {
        String key = mEditText.getText().toString();
        String fontKey = "<font color=\"#eb413d\">" + key + "</font>";
        
        return subject.replace(key, fontKey);
    }
    
   
    
    /**
     * Left empty because the list only allows pulling from the end.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Loads the page after the last one fetched for the same search.
        new LoadMoreSearchTask().execute();
    }
    
    /**
     * Rows are a fixed leading row at 0, one row per post from 1 on, and, once the end is reached,
     * a no-more row after the last post.
     */
    class ListViewAdapter extends BaseAdapter {
        private static final int ITEM_TYPE_RELATIVE = 0;
        private static final int ITEM_TYPE_POST = 1;
        private static final int ITEM_TYPE_NO_MORE = 2;
        private static final int ITEM_TYPE_COUNT = 3;
        
        private List<ForumPostX32> mList;
        /** Whether the last page had been reached when the data was set (the paging state changes on the task's thread). */
        private boolean mAtEnd;

        public ListViewAdapter() {
            super();
            
            mList = new ArrayList<ForumPostX32>();
        }
        
        /**
         * Copies the list so the rows stay fixed while a task thread appends to mPostList, and
         * reads the end flag at the same moment.
         */
        public void setListData(List<ForumPostX32> data) {
            mList.clear();
            for(ForumPostX32 item : data) {
                mList.add(item);
            }
            mAtEnd = mLastPage == mCurPage;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Example: 7 posts at the end give 9 rows (leading row, posts at 1 to 7, no-more at
            // 8); 20 posts with more to come give 21; no posts give 0 rows, hiding even the
            // leading row.
            return mAtEnd ? ((mList.size() > 0) ? (mList.size() + 2) : 0) 
                    : (mList.size() > 0 ? mList.size() + 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // The leading row and the no-more row return null.
            return (position - 1 < mList.size() && position - 1 >= 0) ? mList.get(position - 1) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public int getViewTypeCount() {
            return ITEM_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ITEM_TYPE_RELATIVE;
            }
            else if(mAtEnd && (position == (mList.size() + 1))) {
            	return ITEM_TYPE_NO_MORE;
            } else {
                return ITEM_TYPE_POST;
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	int type = getItemViewType(position);
        	if (ITEM_TYPE_POST == type) {
        		ViewHolder viewHodler;
                if (convertView == null) {
                    convertView = LayoutInflater.from(
                            ForumSearchPostActivity.this).inflate(
                            R.layout.forum_search_post_item, parent, false);
                    viewHodler = new ViewHolder();
                    viewHodler.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
                    viewHodler.timeTv = (TextView) convertView.findViewById(R.id.tv_time);
                    viewHodler.usernameTv = (TextView) convertView.findViewById(R.id.tv_username);
                    viewHodler.sectionTv = (TextView) convertView.findViewById(R.id.tv_forum);
                    convertView.setTag(viewHodler);
                } else {
                    viewHodler = (ViewHolder) convertView.getTag();
                }
                
                // The bounds check keeps the shift by one from reading outside the copied list.
                if (position - 1 < mList.size() && position - 1 >= 0) {
                    ForumPostX32 post = mList.get(position - 1);
                    viewHodler.subjectTv.setText(Html.fromHtml(post.subject));
                    viewHodler.timeTv.setText(post.dateline);
                    viewHodler.usernameTv.setText(post.author);
                    viewHodler.sectionTv.setText(post.forumname);
                }
			} else if(type == ITEM_TYPE_RELATIVE) {
				// The leading row binds no data, so its holder stays empty.
				if(convertView == null) {
					convertView = LayoutInflater.from(
	                        ForumSearchPostActivity.this).inflate(
	                        R.layout.forum_search_relative_item, parent, false);
	                ViewHolder viewHodler = new ViewHolder();
	                convertView.setTag(viewHodler);
				} else {
					ViewHolder viewHodler = (ViewHolder) convertView.getTag();
				}
			} else {
				// The no-more text is set only when the view is inflated; recycled views of this
				// type already carry it.
				if(convertView == null) {
					convertView = LayoutInflater.from(
	                        ForumSearchPostActivity.this).inflate(
	                        R.layout.forum_search_log_clear_item, parent, false);
	                ViewHolder viewHodler = new ViewHolder();
	                viewHodler.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
	                viewHodler.subjectTv.setText(ForumSearchPostActivity.this.getString(R.string.forum_search_no_more_post));
	                convertView.setTag(viewHodler);
				} else {
					ViewHolder viewHodler = (ViewHolder) convertView.getTag();
					
				}
			}
            return convertView;
        }
        
        class ViewHolder {
            public TextView subjectTv;
            public TextView timeTv;
            public TextView usernameTv;
            public TextView sectionTv;
        }
    }
    
    /**
     * One row per stored keyword, followed by a single clear row when there is at least one
     * keyword.
     */
    class LogListViewAdapter extends BaseAdapter {
        private static final int ITEM_TYPE_LOG = 0;
        private static final int ITEM_TYPE_CLEAR = 1;
        private static final int ITEM_TYPE_COUNT = 2;
        
        private List<String> mHistoryList;

        public LogListViewAdapter() {
            super();
            
            mHistoryList = new ArrayList<String>();
        }
        
        public void setHistoryList(String[] data) {
            mHistoryList.clear();
            if(data != null) {
                for(String str : data) {
                    mHistoryList.add(str);
                }
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Example: three keywords give four rows, with the clear row at position 3.
            return (mHistoryList.size() > 0) ? mHistoryList.size() + 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            return position < mHistoryList.size() ? mHistoryList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public int getViewTypeCount() {
            return ITEM_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            if(position == mHistoryList.size()) {
                return ITEM_TYPE_CLEAR;
            } else {
                return ITEM_TYPE_LOG;
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if(ITEM_TYPE_LOG == type) {
                ViewHolder viewHodler;
                if (convertView == null) {
                    convertView = LayoutInflater.from(
                            ForumSearchPostActivity.this).inflate(
                            R.layout.forum_search_log_item, parent, false);
                    viewHodler = new ViewHolder();
                    viewHodler.searchKeyTv = (TextView) convertView.findViewById(R.id.tv_search_key);
                    convertView.setTag(viewHodler);
                } else {
                    viewHodler = (ViewHolder) convertView.getTag();
                }
                
                String data = mHistoryList.get(position);
                viewHodler.searchKeyTv.setText(data);
            } else {
                if (convertView == null) {
                    convertView = LayoutInflater.from(
                            ForumSearchPostActivity.this).inflate(
                            R.layout.forum_search_log_clear_item, parent, false);
                    ViewHolder viewHodler = new ViewHolder();
                    convertView.setTag(viewHodler);
                } else {
                    ViewHolder viewHodler = (ViewHolder) convertView.getTag();
                }
            }
            
            return convertView;
        }
        
        class ViewHolder {
            public TextView searchKeyTv;
        }
    }
    
    /**
     * Runs the first-page fetch, then chooses between the result list, the empty state and the
     * error state.
     */
    class SearchTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return getSearchResult();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result != null && result.booleanValue()) {
                // A successful reply with no threads leaves the list empty, so the no-post hint is
                // shown and the widget's touch listener is removed.
                if(mPostList.size() > 0) {
                    mLoadingWidget.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mAdapter.setListData(mPostList);
                } else {
                    mLoadingWidget.hideLoadingImage();
                    mLoadingWidget.showStateImage();
                    mLoadingWidget.setStateImageResource(R.drawable.loading_no_data);
                    mLoadingWidget.setText(getResources().getString(R.string.forum_search_no_post_hint));
                    mLoadingWidget.setOnTouchListener(null);
                    mLoadingWidget.showBottomTv(getResources().getString(
                        R.string.forum_search_no_post_sorry_hint));
                }
            } else {
                mLoadingWidget.hideLoadingImage();
                mLoadingWidget.showStateImage();
                mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
                // A server message from a non-success reply takes priority over the generic error
                // text.
                if (mSearchResultMessage != null) {
                	mLoadingWidget.setText(mSearchResultMessage);
				} else {
					mLoadingWidget.setText(getResources().getString(R.string.forum_search_post_err));
				}
            }
            super.onPostExecute(result);
        }
    }
    
    /**
     * Fetches the next page when the user pulls up at the end of the list.
     */
    class LoadMoreSearchTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return getSearchResult();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result != null && result.booleanValue()) {
                mAdapter.setListData(mPostList);
                mListView.onRefreshComplete();
            } else {
            	// At the end, the footer closes after a one-second delay instead of at once;
            	// otherwise a failed page just ends the refresh, and the next pull asks for the
            	// same page again.
            	if (mLastPage == mCurPage) {
            		new Handler().postDelayed(new Runnable() {
	    				@Override
	    				public void run() {
	    				mListView.fakePullDownRefreshingOver(300);
	    				mListView.onRefreshComplete();
	    				}
	    			}, 1000);
				} else {
					mListView.onRefreshComplete();
				}
            }
            super.onPostExecute(result);
        }
    }
    
    /**
     * Asks Commons.isVisitor off the main thread, then calls visitorRegister, which checks the
     * stored flag again before showing any prompt.
     */
    class visitorRegisterTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			return Commons.isVisitor(ForumSearchPostActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				visitorRegister();
			}
		}
    }
}
