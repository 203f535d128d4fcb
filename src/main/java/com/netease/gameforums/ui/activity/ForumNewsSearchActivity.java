/*
 * Searches the news rows stored in the local SQLite database for the current game and news type,
 * and keeps a short list of recent search keywords. Typing only shows or hides the clear button;
 * an empty box brings back the history list. A search starts from the keyboard's search action or
 * a history tap: it hides the keyboard, shows the loading widget, runs searchFormDBTask to query
 * up to 20 newest matching rows off the UI thread, then hands them to ListViewAdapter or shows an
 * empty state. Tapping a result records it as read in `news_state` and opens NewsDetailActivity.
 */
package com.netease.gameforums.ui.activity;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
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

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.NewsItem;
import com.netease.gameforums.ui.widget.DialogNormal;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.ImageUtils;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ForumNewsSearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = ForumNewsSearchActivity.class.getSimpleName();
	public static final String INTENT_NEWSTYPE = "news_type";
	private LoadingWidget mLoadingWidget;
	private PullToRefreshListView mListView;
	private String mGameId;
	/**
	 * Search results, swapped for a new list by the background query and read by onItemClick to
	 * map list positions to items.
	 */
	private List<NewsItem> mNewsList;
	private ListViewAdapter mAdapter;
	private LogListViewAdapter mLogAdapter;
	private ListView mLogListView;
	private ImageView mClearIv;
	private EditText mEditText;
	private LinearLayout mBackLayout;
	/**
	 * Type label from the launching intent; it picks the hint text and is matched against the
	 * sort_set column in every query.
	 */
	private String mNewsType;
	ImageLoader mImageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_search_post_layout);
		
		Commons.setBottomMargin(this);
		setStatusBar(findViewById(R.id.flayout_searchbar));
		initView();
		initData();
	}
	
	private void initView() {
		mEditText = (EditText) findViewById(R.id.et_forum_search);
		mEditText.setFocusableInTouchMode(true);
		mEditText.requestFocus();
		mLoadingWidget = (LoadingWidget) findViewById(R.id.widget_loading);
		mEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterData(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// The search action starts a search on every call. For IME_NULL, only odd-numbered calls
			// may start a search. The call right after one just resets the flag and returns false,
			// so a second event from the same key press does not search twice.
			boolean first = true;
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				if (first) {
					first = false;
					if (actionId == EditorInfo.IME_NULL) {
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
				mEditText.setText("");
			}
		});
		mBackLayout = (LinearLayout) findViewById(R.id.searchbar_back_btn);
		mBackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 2);
				onBackPressed();
			}
		});
	}
	
	private void initData() {
		mLogAdapter = new LogListViewAdapter();
		mLogListView.setAdapter(mLogAdapter);
		mAdapter = new ListViewAdapter();
		mListView.setAdapter(mAdapter);
		mNewsList = new ArrayList<NewsItem>();
		RequestQueue requestQueue = ((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue();
		mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(this));
		
		// A missing stored id gives 0, which becomes the string "0" used as the game_id query
		// argument.
		mGameId = Integer.toString(AppDataHelper.getInstance(ForumNewsSearchActivity.this).getInt("forum_game_id",0));
		
		mNewsType = getIntent().getStringExtra(INTENT_NEWSTYPE);
		// Any other type value keeps the hint from the layout.
		if ("攻略".equals(mNewsType)) {
			mEditText.setHint(getResources().getString(R.string.forum_search_strategy));
		} else if ("新闻".equals(mNewsType)){
			mEditText.setHint(getResources().getString(R.string.forum_search_news));
		}
		
		// Shows any saved history immediately, so the screen opens on the keyword list rather than
		// on empty results.
		setSearchLog();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both list views share this listener, so the parent decides whether a result row or a
		// history row was tapped.
		if (parent == mListView.getRefreshableView()) {
			// News rows start at position 2: one row sits ahead of the adapter and the adapter's
			// own row 0 is the header. With 3 results, positions 2, 3 and 4 map to
			// mNewsList[0..2]; positions 0, 1 and 5 (the no-more row) are ignored.
			if (position >= mNewsList.size() + 2 || position <= 1) {
				return;
			}
			NewsItem info = mNewsList.get(position - 2);
			if (info == null) {
				return;
			}
			Intent intent = new Intent();
			ComponentName comp= new ComponentName(this, NewsDetailActivity.class);
			// The item is fetched through the view's adapter, whose offsets land on the same
			// NewsItem that mNewsList holds at position - 2.
			NewsItem item = (NewsItem)parent.getAdapter().getItem(position);
			if(item.news_is_read == false) {
				item.news_is_read = true;
				SQLiteDatabase db = DBHelper.getDatabase(this);
				ContentValues cv = new ContentValues();
				cv.put("news_id", item.id);
				cv.put("news_is_read", "1");
				// CONFLICT_REPLACE overwrites an existing row that conflicts on a constraint
				// instead of failing. isNewsRead only checks that a row exists for the id.
				db.insertWithOnConflict(" `news_state` ", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				// Redraws rows so the tapped title switches to the read colour before the detail
				// screen opens.
				mAdapter.notifyDataSetChanged();
			}
			intent.putExtra("news_item", item);		
			intent.setComponent(comp);
			startActivity(intent);
		} else {
			// The history adapter's count includes the trailing clear row, so positions below
			// count - 1 are keywords and the last position opens the clear dialog.
			int size = mLogAdapter.getCount();
			if (position < size - 1) {
				String key = (String) mLogAdapter.getItem(position);
				mEditText.setText(key);
				// Moves the cursor to the end of the restored keyword before searching it again.
				mEditText.setSelection(key.length());
				search();
			} else {
				onClearHistoryLogClick();
			}
		}
	}
	
	private void search() {
		// Blank input only shows a toast; no query runs and the history is not touched.
		if (TextUtils.isEmpty(mEditText.getText())) {
			ToastUtils.showShort(this, getString(R.string.input_key_word));
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), 2);
			
			// Cleared here on the UI thread; the task swaps in its own finished list of rows.
			mNewsList.clear();
			mLogListView.setVisibility(View.INVISIBLE);
			mLoadingWidget.setVisibility(View.VISIBLE);
			mLoadingWidget.setText(getString(R.string.loading));
			mLoadingWidget.hideStateImage();
			mLoadingWidget.showLoadingImage();
			mListView.getRefreshableView().setSelection(0);
			// The query runs on a background thread; the keyword is saved to history right away on
			// the UI thread, without waiting for the result.
			new searchFormDBTask().execute();
			saveSearchLog();
		}
	}
	
	/**
	 * Runs inside doInBackground; besides giving the task its boolean, it replaces mNewsList
	 * through searchNewsDataFromDB.
	 */
	private boolean getSearchResultFromDB() {
		int count = searchNewsDataFromDB();
		
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	//搜索本地数据库
	private int searchNewsDataFromDB() {
		final int LIMIT = 20;	//限定最大条目数
		String searchText = mEditText.getText().toString();
		SQLiteDatabase db = DBHelper.getDatabase(this);
		int count = 0;
		List<NewsItem> list = new ArrayList<NewsItem>();
		// Four filters: non-banner rows, an exact game id, a type label contained in sort_set, and
		// the typed text contained in the title. The % wildcards around the two LIKE arguments
		// make them substring matches.
		String selection = new String("is_banner=0 and game_id=? and sort_set like? and title like ?");
		String []selectionArgs = {mGameId, "%"+mNewsType+"%", "%" + searchText + "%"};
		LogHelper.i(TAG, "arg:" + mGameId + ";" + mNewsType + ";" + searchText);
		//通过ID逆序查询数据
		Cursor cursor = db.query(" `news_list` ", new String[] { "id", "title", "tips", "time", "link", "img", "game_id", "tag_name_set", "tag_id_set", "sort_set"}, selection, selectionArgs, null, null, "id DESC", Integer.toString(LIMIT));
		NewsItem item;
		while (cursor.moveToNext()) {
			item = new NewsItem();
			item.id = cursor.getInt(0);
			item.title = cursor.getString(1);
			item.tips = cursor.getString(2);
			item.publish_time = cursor.getString(3);
			item.url = cursor.getString(4);
			item.img = cursor.getString(5);
			item.game_id = cursor.getString(6);
			item.tag_name_set = cursor.getString(7);
			item.tag_id_set = cursor.getString(8);
			item.sort_set = cursor.getString(9);			
			// Read state lives in the separate `news_state` table, so each row costs one extra
			// lookup there.
			if(isNewsRead(item.id) == true) {
				item.news_is_read = true;
			}
			LogHelper.i(TAG,item.title);
			list.add(item);
			count++;
		}
		cursor.close();
		// The list is built locally and assigned once at the end, so the UI only ever sees a
		// complete result list.
		mNewsList = list;
		LogHelper.i(TAG,"count:" + count);
		return count;
	}
	
	private void onClearHistoryLogClick() {
		final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
		dialog.setData("清除历史记录","是否清除历史搜索记录","取消","确定");
		dialog.mLeftButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Cancelling reopens the keyboard on the search box so the user can keep typing.
				imm.toggleSoftInput(0, 2);
			}
		});
		dialog.mRightButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				clearHistory();
			}
		});
		dialog.show();
	}
	
	private void clearHistory() {
		// Storing null empties the saved history; setSearchLog then reads it back as empty and
		// clears the history adapter.
		AppDataHelper.getInstance(this).putString("forum_news_search_history", null);
		setSearchLog();
	}
	
	private void filterData(String filterStr) {
		// Only an empty box changes the lists; typed text is not searched until the search action
		// fires.
		if (TextUtils.isEmpty(filterStr)) {
			mListView.setVisibility(View.INVISIBLE);
			mClearIv.setVisibility(View.GONE);
			setSearchLog();
		} else {
			mClearIv.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Puts the new keyword first, then keeps up to 4 older entries that differ from it, so the
	 * history holds at most 5 distinct keywords, newest first. With "a;b;c;d;e" stored, searching
	 * "c" saves "c;a;b;d;e;".
	 */
	private void saveSearchLog() {
		String key = mEditText.getText().toString();
		StringBuilder sb = new StringBuilder();
		sb.append(key).append(";");
		String history = AppDataHelper.getInstance(this).getString("forum_news_search_history", "");
		if (!TextUtils.isEmpty(history)) {
			String[] searchLogs = history.split(";");
			if (searchLogs != null && searchLogs.length > 0) {
				for (int i = 0, count = 0; i < searchLogs.length && count < 4; i++) {
					if (!key.contentEquals(searchLogs[i])) {
						sb.append(searchLogs[i]).append(";");
						count++;
					}
				}
			}
		}
		AppDataHelper.getInstance(this).putString("forum_news_search_history", sb.toString());
	}
	
	/**
	 * A non-empty history shows the keyword list and hides the results and loading views. An empty
	 * history only clears the adapter, whose count then drops to 0, and leaves visibility as it
	 * is.
	 */
	private void setSearchLog() {
		String history = AppDataHelper.getInstance(this).getString("forum_news_search_history", "");
		if (!TextUtils.isEmpty(history)) {
			String[] searchLogs = history.split(";");
			if (searchLogs != null && searchLogs.length > 0) {
				mLogListView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.INVISIBLE);
				mLoadingWidget.setVisibility(View.GONE);
				mLogAdapter.setHistoryList(searchLogs);
			}
		} else {
			mLogAdapter.setHistoryList(null);
		}
	}
	
	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" string into a short label. Within the same month, a day
	 * difference of 0, 1 or 2 gives today, yesterday or the day before. Any other difference,
	 * including a negative one, falls back to the month and day. For example, day 15 seen on day
	 * 16 gives 昨天. Minutes are padded to two digits and hours are not, so 9 hours and 5 minutes
	 * prints "9:05".
	 */
	private String convertTime(String time) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = null;
		try {
			d = sdf.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date curD = new Date();
		Calendar curC = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		curC.setTime(curD);
		// Calendar.MONTH counts from 0, hence the + 1 in the labels below.
		int month = c.get(Calendar.MONTH);
		int curMonth = curC.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		String labelStr;
		if (month == curMonth) {
			int curDay = curC.get(Calendar.DAY_OF_MONTH);
			int diff = curDay - day;
			switch (diff) {
			case 0:
				labelStr = "今天";
				break;
			case 1:
				labelStr = "昨天";
				break;
			case 2:
				labelStr = "前天";
				break;
			default:
				labelStr = (month + 1) + "月" + day + "日";
				break;
			}
		} else {
			labelStr = (month + 1) + "月" + day + "日";
		}
		
		int min = c.get(Calendar.MINUTE);
		String minStr = Integer.toString(min);
		if (min < 10) {
			minStr = "0" + min;
		}
		
		return labelStr + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + minStr;
	}
	

	
	/**
	 * Any row for the id counts as read; the stored news_is_read value itself is not inspected.
	 */
	private boolean isNewsRead(int id){
		SQLiteDatabase db = DBHelper.getDatabase(this);
		Cursor cursor = db.query(" `news_state` ", new String[]{"news_is_read"}, "news_id=?", new String[]{Integer.toString(id)}, null, null, null);
		boolean ret = false;
		if(true == cursor.moveToNext()) {
			ret = true;
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * Lays out row 0 as a header, rows 1 to size as news items, and row size + 1 as a no-more
	 * footer.
	 */
	class ListViewAdapter extends BaseAdapter {
		class ViewHolder {
			TextView titleTextView;
			TextView briefTextView;
			TextView infoTextView;
			NetworkImageView imageView;
		}

		private static final int ITEM_TYPE_RELATIVE = 0;
		private static final int ITEM_TYPE_NEWS = 1;
		private static final int ITEM_TYPE_NO_MORE = 2;
		private static final int ITEM_TYPE_COUNT = 3;
		private List<NewsItem> mList;

		public ListViewAdapter() {
			mList = new ArrayList<NewsItem>();
		}

		/**
		 * Copies the references into the adapter's own list, so a later clear of mNewsList does
		 * not empty what is on screen until the next setListData.
		 */
		public void setListData(List<NewsItem> data) {
			mList.clear();
			for (NewsItem item : data) {
				mList.add(item);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// An empty result gives 0 rows, so neither the header nor the footer appears without
			// results.
			return mList.size() > 0 ? mList.size() + 2 : 0;
		}

		@Override
		public Object getItem(int position) {
			// Shifts by the header row and returns null for the header and footer positions.
			return position - 1 < mList.size() && position - 1 >= 0 ? mList
					.get(position - 1) : null;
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
			return position == 0 ? ITEM_TYPE_RELATIVE
					: (position == mList.size() + 1 ? ITEM_TYPE_NO_MORE
							: ITEM_TYPE_NEWS);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder viewHodler;
			if (ITEM_TYPE_NEWS == type) {
				if (convertView == null) {
					convertView = LayoutInflater.from(
							ForumNewsSearchActivity.this).inflate(
							R.layout.news_list_item_view, parent, false);
					viewHodler = new ViewHolder();
					viewHodler.titleTextView = (TextView) convertView
							.findViewById(R.id.news_item_title);
					viewHodler.briefTextView = (TextView) convertView
							.findViewById(R.id.news_item_brief);
					viewHodler.infoTextView = (TextView) convertView
							.findViewById(R.id.news_item_info);
					viewHodler.imageView = (NetworkImageView) convertView
							.findViewById(R.id.news_item_image);
					convertView.setTag(viewHodler);
				} else {
					viewHodler = (ViewHolder) convertView.getTag();
				}
				NewsItem item = mList.get(position - 1);
				if (item != null) {
					viewHodler.titleTextView.setText(item.title);
					// Both colours are set explicitly because recycled rows keep the colour of the
					// item they showed before.
					if (item.news_is_read == true) {
						viewHodler.titleTextView.setTextColor(getResources().getColor(R.color.news_grey_color));
					}
					else {
						viewHodler.titleTextView.setTextColor(getResources().getColor(R.color.text_color)); 
					}
					viewHodler.briefTextView.setText(item.tips);
					viewHodler.infoTextView.setText(convertTime(item.publish_time));
					int width = getResources().getDimensionPixelSize(R.dimen.news_image_width);
					int height = getResources().getDimensionPixelSize(R.dimen.news_image_height);
					// The scaled URL is written back into the item, so later binds pass the
					// already converted value into convertToScaledImgUrl.
					item.img = ImageUtils.convertToScaledImgUrl(item.img, width, height);
					// Only a URL that passes verifyURL starts an image load.
					if (Commons.verifyURL(item.img)) {
						viewHodler.imageView.setImageUrl(item.img, mImageLoader);
					}
				}
			} else if (type == ITEM_TYPE_RELATIVE) {
				if (convertView == null) {
					convertView = LayoutInflater.from(
							ForumNewsSearchActivity.this).inflate(
							R.layout.forum_search_relative_item, parent, false);
					viewHodler = new ViewHolder();
					convertView.setTag(viewHodler);
				} else {
					viewHodler = (ViewHolder) convertView.getTag();
				}
			} else {
				if (convertView == null) {
					convertView = LayoutInflater.from(
							ForumNewsSearchActivity.this).inflate(
							R.layout.forum_search_log_clear_item, parent, false);
					viewHodler = new ViewHolder();
					viewHodler.titleTextView = (TextView) convertView
							.findViewById(R.id.tv_post_subject);
					// The footer text is set only when the view is inflated; recycled footer views
					// keep it because a view is reused only for the same type.
					viewHodler.titleTextView
							.setText(getString(R.string.forum_search_no_more_post));
					viewHodler = new ViewHolder();
					convertView.setTag(viewHodler);
				} else {
					viewHodler = (ViewHolder) convertView.getTag();
				}
			}
			return convertView;
		}

	}
	
	/**
	 * Shows each saved keyword followed by one clear-history row at position size.
	 */
	class LogListViewAdapter extends BaseAdapter {
		
		class ViewHolder {
			public TextView searchKeyTv;
		}
		
		private static final int ITEM_TYPE_LOG = 0;
		private static final int ITEM_TYPE_CLEAR = 1;
		private static final int ITEM_TYPE_COUNT = 2;
		
		private List<String> mHistoryList = new ArrayList<String>();
		
		public void setHistoryList(String[] data) {
			mHistoryList.clear();
			if (data != null) {
				for (String str : data) {
					mHistoryList.add(str);
				}
			}
			
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// With no keywords the clear row is hidden too.
			return  mHistoryList.size() > 0 ? mHistoryList.size() + 1 : 0;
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
			return position == mHistoryList.size() ? ITEM_TYPE_CLEAR : ITEM_TYPE_LOG; 
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder viewHodler;
			if (type == ITEM_TYPE_LOG) {
				if (convertView == null) {
					convertView = LayoutInflater.from(ForumNewsSearchActivity.this)
							.inflate(R.layout.forum_search_log_item, parent, false);
					viewHodler = new ViewHolder();
					viewHodler.searchKeyTv = (TextView) convertView.findViewById(R.id.tv_search_key);
					convertView.setTag(viewHodler);
				} else {
					viewHodler = (ViewHolder) convertView.getTag();
				}
				String key = mHistoryList.get(position);
				viewHodler.searchKeyTv.setText(key);
			} else {
				if (convertView == null) {
					convertView = LayoutInflater.from(ForumNewsSearchActivity.this)
							.inflate(R.layout.forum_search_log_clear_item, parent, false);
					viewHodler = new ViewHolder();
					convertView.setTag(viewHodler);
				} else {
					viewHodler = (ViewHolder) convertView.getTag();
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Runs the database search off the UI thread and switches between the result list and the
	 * empty state on the UI thread.
	 */
	class searchFormDBTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params){
			return getSearchResultFromDB();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A false result means no matching rows. The empty state swaps the spinner for a
			// no-data image with two hint texts.
			if (result != null && result) {
				mLoadingWidget.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mAdapter.setListData(mNewsList);
			} else {
				mListView.setVisibility(View.INVISIBLE);
				mLoadingWidget.hideLoadingImage();
				mLoadingWidget.showStateImage();
				mLoadingWidget.setStateImageResource(R.drawable.loading_no_data);
				mLoadingWidget.setText(getResources().getString(
						R.string.forum_search_no_post_hint));
				// Removes any touch handler so tapping the empty state does nothing.
				mLoadingWidget.setOnTouchListener(null);
				mLoadingWidget.showBottomTv(getResources().getString(
						R.string.forum_search_no_post_sorry_hint));
			}
			super.onPostExecute(result);
			
		}
		
	}
}
