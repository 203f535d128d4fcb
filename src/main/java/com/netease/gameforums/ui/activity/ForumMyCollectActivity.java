/*
 * Lists the user's favourite threads from the forum server. Pull-down reloads page 1 and pull-up
 * loads the next page. A tap opens the thread and a long press offers to delete the favourite.
 * RefreshThreadTask runs getFavlist in the background, which parses page 1 into mNewPostList and
 * tracks the highest tid. Its onPostExecute then copies that into mPostList and hands it to the
 * adapter. LoadFavTask appends the next page straight into mPostList and advances mPageIndex only
 * on success. DeleteTask removes mDeleteItem on the server, then locally. While mIsFirst is set,
 * results appear in the full-screen LoadingWidget instead of the list.
 */
package com.netease.gameforums.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.ForumCollectItem;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.DialogNormal;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumMyCollectActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>{
	private PullToRefreshListView mListView;
	
	/**
	 * True from getFav until the first refresh succeeds. Until then the LoadingWidget, not the
	 * list, shows progress, the empty state or the failure.
	 */
	private boolean mIsFirst;
	
	private LoadingWidget mLoadingView;
	
	private List<ForumCollectItem> mPostList;
	
	/**
	 * Page 1 parsed by the last refresh. It is copied into mPostList on the UI thread.
	 */
	private List<ForumCollectItem> mNewPostList;
	
	private PostsAdapter mAdapter;
	
	/**
	 * Page count reported by the server with page 1. loadMoreFav stops requesting once mPageIndex
	 * equals it.
	 */
	private int mMaxPage;
	
	/**
	 * Highest numeric tid in the last successful page-1 parse. It is compared with mPreMaxId to
	 * tell whether a refresh brought anything newer.
	 */
	private int mMaxId;
	
	private ImageLoader mImageLoader;
	
	private static final String TAG = "ForumMyCollectActivity";
	
	/**
	 * The favourite long-pressed, taken when pressed, so that a refresh meanwhile cannot change
	 * which one DeleteTask removes.
	 */
	private ForumCollectItem mDeleteItem;
	
	/**
	 * Last page merged into mPostList. It is reset to 1 by each successful refresh.
	 */
	private int mPageIndex;
	
	/**
	 * mMaxId as it was after the previous refresh that found a change.
	 */
	private int mPreMaxId;
    
	private View mfootDiView;
	
    /**
     * Shown while DeleteTask runs and cancelled in its onPostExecute.
     */
    private Dialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_my_collect_layout);
		Commons.setBottomMargin(this);
		setStatusBar(findViewById(R.id.common_titlebar));
		((LinearLayout)findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
		((TextView)findViewById(R.id.titlebar_title)).setText(getResources().getString(R.string.my_collect));
		// initView must run before initData, which sets the adapter on mListView. getFav comes
		// last because it uses mLoadingView and starts the first load.
		initView();
		initData();
		getFav();
	}	
  
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		default:
			break;			
		}
	}
	
	private void initData() {
		RequestQueue requestQueue = ((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue();
		mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(this));
		mAdapter = new PostsAdapter();
		mListView.setAdapter(mAdapter);
		mPostList = new ArrayList<ForumCollectItem>();
		mPageIndex = 1;
		// MAX_VALUE until the server answers, so the equality check in loadMoreFav cannot stop
		// paging early.
		mMaxPage = Integer.MAX_VALUE;
	}
	
	private void initView() {
		mListView = (PullToRefreshListView)findViewById(R.id.lv_forum_my_collect_list);
		mListView.getRefreshableView().setDividerHeight(0);
		initPullToRefresh();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is not a data row, so favourite p sits at position p + 1.
				int p = position - 1;
				if (p >= 0 && p < mPostList.size()) {
					String name = mPostList.get(p).author;
					boolean anoymous = false;
					// An empty or null author opens the thread in anonymous mode.
					if (name == null || name.length() == 0) {
						anoymous = true;
					}
					Intent intent = new Intent();
					
					// If either id is not numeric, the extras set so far are kept and the detail
					// screen still opens.
					try {
						intent.putExtra("tid", Integer.parseInt(mPostList.get(p).tid));
						intent.putExtra("fid", Integer.parseInt(mPostList.get(p).fid));
					} catch (Exception e) {
					}

					intent.putExtra("anoymous", anoymous);
					intent.setClass(ForumMyCollectActivity.this, ForumThreadDetailActivity.class);
					
					startActivity(intent);	
				}	
			} 
		});	
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// As for a click, only the data rows (1 to the list's size) hold a favourite.
				if (position < 1 || position > mPostList.size()) {
					return false;
				}
				mDeleteItem = mPostList.get(position - 1);
				onLongClick();
				return true;
			}
		});
		mLoadingView = (LoadingWidget)findViewById(R.id.loading_view);
	}
	
	/**
	 * Asks for confirmation. Confirming shows mProgressDialog and starts DeleteTask on the item
	 * stored in mDeleteItem, and cancelling does nothing.
	 */
	private void onLongClick() {
		DialogNormal dialog = new DialogNormal(ForumMyCollectActivity.this, R.style.NoTitleDialog);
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
				
				mProgressDialog = new DialogLoading(ForumMyCollectActivity.this, getString(R.string.forum_collect_delete));
				mProgressDialog.show();
				
				new DeleteTask().execute();
			}
			
		});
		dialog.show();
	}
	
	/**
	 * BOTH mode sends a pull-down to onPullDownToRefresh and a pull-up to onPullUpToRefresh. The
	 * (true, false) proxy is the header and the (false, true) proxy is the footer.
	 */
	private void initPullToRefresh() {
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(this);
		mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
		mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
		mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
		mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
	}
		
	/**
	 * Used for the first load and for tap-to-retry after it fails. It sets mIsFirst so the result
	 * lands in the LoadingWidget.
	 */
	private void getFav() {
		mIsFirst = true;
		mLoadingView.showLoadingImage();
		mLoadingView.hideStateImage();
		mLoadingView.setText(getResources().getString(R.string.loading_text));
		mListView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		new RefreshThreadTask().execute();
	}
	
	/**
	 * Runs on the background thread. Returns false when there is no response, or when parsing
	 * fails before a 200 code is read. A non-200 code returns true with mNewPostList still null,
	 * so the shown list stays as it is.
	 */
	private boolean getFavlist() {
		boolean result = true;
		mNewPostList = null;
		String url = ForumHelper.getHostUrl(this);
		int code = 0;
		
		url += "request_name=my&item=favorites&type=thread&page=1";
		
		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
		if (jsonString != null) {			
			LogHelper.i(TAG, jsonString);
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONObject res = jsonObj.getJSONObject("result");
				// maxpage is read before the code. If it is missing the parse fails with code
				// still 0, and the result is false.
				mMaxPage = jsonObj.getInt("maxpage");
				
				code = res.getInt("code");
				if (200 == code) {
					JSONArray threadlist = jsonObj.getJSONArray("favlist");
					mNewPostList = new ArrayList<ForumCollectItem>();
					// mMaxId becomes the largest numeric tid, and non-numeric tids are skipped.
					// Example: tids "12", "30" and "x" give 30. An empty favlist leaves it at
					// Integer.MIN_VALUE.
					mMaxId = Integer.MIN_VALUE;
					for (int i = 0; i < threadlist.length(); i++) {
						ForumCollectItem post = new ForumCollectItem(threadlist.getJSONObject(i));
						mNewPostList.add(post);
						
						try {
							int tid = Integer.parseInt(post.tid);
							if (tid > mMaxId) {
								mMaxId = tid;
							}		
						} catch (NumberFormatException e) {
						}
					}
				}
			} catch (JSONException e) {	
				// A parse error after a 200 code still counts as success, and items parsed before
				// the error stay in mNewPostList.
				if (code != 200) {
					result = false;
					e.printStackTrace();
				}
			}
		} else {
			result = false;
		}	
		return result;
	}
	
	/**
	 * Returns false without a request once mPageIndex equals mMaxPage. Otherwise it fetches page
	 * mPageIndex + 1 and appends its items to mPostList. Example: mPageIndex 1 and mMaxPage 3
	 * fetch page 2, and LoadFavTask then sets mPageIndex to 2.
	 */
	private boolean loadMoreFav() {
		boolean result = false;
	
		if (mMaxPage == mPageIndex) {
			
		} else {
			String url = ForumHelper.getHostUrl(this);
			int code = 0;
			
			url += "request_name=my&item=favorites&type=thread&page=%d";

			url = String.format(url, mPageIndex + 1);
			
			String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
			if (jsonString != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonString);
					JSONObject res = jsonObj.getJSONObject("result");
					code = res.getInt("code");
					
					if (200 == code) {
						JSONArray threadlist = jsonObj.getJSONArray("favlist");
						for (int i = 0; i < threadlist.length(); i++) {
							ForumCollectItem post = new ForumCollectItem(threadlist.getJSONObject(i));
							mPostList.add(post);
						}	
					}
					// True only for a 200 code. The caller then advances mPageIndex.
					result = 200 == code;
				} catch (JSONException e) {	
					// As in getFavlist, an error after a 200 code keeps the items already appended
					// and returns true.
					if (code == 200) {
						result = true;
					} else {
						e.printStackTrace();
					}	
				}		
			}
		}
		return result;
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		new RefreshThreadTask().execute();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		new LoadFavTask().execute();
	}
	
	private class RefreshThreadTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... arg0) {
			mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
			
			return getFavlist();
		}
	
		@SuppressLint("ClickableViewAccessibility")
		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null && result) {
				// The list now holds only page 1, so paging restarts from there.
				mPageIndex = 1;
				mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
				if (mNewPostList != null) {
					mPostList.clear();
					mPostList.addAll(mNewPostList);
					mNewPostList = null;
				}
				// The adapter takes the result even when it is empty.
				mAdapter.setListData(mPostList);
				
				if (mIsFirst) {
					mLoadingView.hideLoadingImage();
					if (mPostList.size() == 0) {
						mLoadingView.showStateImage();
						mLoadingView.setStateImageResource(R.drawable.loading_no_data);
						mLoadingView.setText(getResources().getString(R.string.collect_empty_hint));
					} else {
						mLoadingView.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}		
					mIsFirst = false;
				}   
				
			} else {
				// After the first load, a failed refresh only closes the header and keeps the
				// current list.
				if (mIsFirst) {
					mLoadingView.hideLoadingImage();
					mLoadingView.showStateImage();
					mLoadingView.setStateImageResource(R.drawable.loading_fail);
					mLoadingView.setText(getResources().getString(R.string.loading_fail));
					// Any touch-down on the failure view retries from scratch through getFav.
					mLoadingView.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								getFav();
								break;
							default :
								break;
							}
							return true;
						}
					});
				}
			}
		
			// Successful refresh with no newer tid since the last one: show "already newest" for
			// one second before closing the header. mPreMaxId changes only when mMaxId did.
			if (result != null && result && mMaxId == mPreMaxId) {
				mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.already_newest));
				
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mListView.onRefreshComplete();
					}
				}, 1000);
			} else {
				mPreMaxId = mMaxId;
				mListView.onRefreshComplete();
			}
			super.onPostExecute(result);
		}	
	}
		
	private class LoadFavTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... arg0) {
			return loadMoreFav();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Once every page is loaded, the footer shows "already all" for one second before
			// closing. mPageIndex is left as it is.
			if (mMaxPage == mPageIndex) {
				mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.already_all));
				
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mListView.onRefreshComplete();
					}
				}, 1000);
			
			} else {
				mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.loading));
				if (result != null && result) {
					mPageIndex++;
					mAdapter.setListData(mPostList);
				}
				mListView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}	
	}
	
	/**
	 * Succeeds only when the server returns code 200 with message
	 * "favorite_remove_thread_succeed". A null response, a JSON error or any other reply returns
	 * false and leaves the list unchanged.
	 */
	class DeleteTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... args) {
			String url = ForumHelper.getHostUrl(ForumMyCollectActivity.this);
			url += "request_name=my&item=favorites&tid=%s&action=remove";	
			// The tid comes from mDeleteItem, which was taken at long-press time.
			url = String.format(url, mDeleteItem.tid);
			
			String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(ForumMyCollectActivity.this, url, null, 0);
			if (jsonString != null) {
				LogHelper.i(TAG, jsonString);
				JSONObject res;
				try {
					res = new JSONObject(jsonString).getJSONObject("result");
					int code = res.getInt("code");
					String message = res.getString("message");
					if (200 == code && message.equals("favorite_remove_thread_succeed")) {
						return true;
					} else {
						return false;
					}	
				} catch (JSONException e) {
					return false;
				}
			} else {
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {	
			// The progress dialog is closed on success and on failure alike.
			mProgressDialog.cancel();
			if (result != null && result) {
				// The row is removed locally only after the server confirms it. The item is then
				// reset to null.
				mPostList.remove(mDeleteItem);
				LogHelper.i(TAG, "delete " + mDeleteItem.tid);
				mDeleteItem = null;
				mAdapter.setListData(mPostList);
			}
			super.onPostExecute(result);
		}
	}
	
	
/**
 * Holds its own copy of the rows. Changes to mPostList show only after setListData is called
 * again.
 */
class PostsAdapter extends BaseAdapter {
		
	private List<ForumCollectItem> mList = new ArrayList<ForumCollectItem>();
		
		public PostsAdapter() {
			
		}
		
		class ViewHolder {
			public ImageView avatarIv;
			
			public TextView authorTv;
			
			public TextView timeTv;
			
			public TextView subjectTv;
			
			public TextView comNumTv;
			
			public TextView readNumTv;
		}

		/**
		 * Copies item by item, so the caller's list and the adapter's list stay separate.
		 */
		public void setListData(List<ForumCollectItem> data) {
			mList.clear();
			for (ForumCollectItem item : data) {
				mList.add(item);
			}
			notifyDataSetChanged();
		}		
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are always 0. The list uses positions only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Inflates and caches the child views only for a new row. A recycled row reuses the
			// ViewHolder kept in its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(ForumMyCollectActivity.this).inflate(R.layout.forum_post_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.avatarIv = (ImageView)convertView.findViewById(R.id.iv_post_avatar);
				viewHolder.authorTv = (TextView) convertView.findViewById(R.id.tv_post_author);
				viewHolder.timeTv = (TextView) convertView.findViewById(R.id.tv_post_time); 
				viewHolder.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_subject);
				viewHolder.comNumTv = (TextView) convertView.findViewById(R.id.tv_forum_comment_num);
				viewHolder.readNumTv = (TextView) convertView.findViewById(R.id.tv_forum_read_num);
								 
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();			
			}
			ForumCollectItem post = mList.get(position);
			
			// The avatar is fetched only for a valid URL with a non-empty author. The listener
			// shows the placeholder while loading and on error, and other rows get the placeholder
			// directly.
			if (Commons.verifyURL(post.avatar_uc) && post.author != null && post.author.length() > 0) {
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewHolder.avatarIv, 
						R.drawable.noavatar_middle, R.drawable.noavatar_middle);	
				mImageLoader.get(post.avatar_uc, listener);	
			} else {
				viewHolder.avatarIv.setImageResource(R.drawable.noavatar_middle);
			}
			
			if (post.author != null && post.author.length() > 0) {
				viewHolder.authorTv.setText(post.author);
			} else {
				viewHolder.authorTv.setText(getResources().getString(R.string.forum_anonymous));
			}
			
			
			viewHolder.timeTv.setText(Commons.convertTime(post.lastpost));
			viewHolder.subjectTv.setText(Html.fromHtml(post.subject));
			
			// If replies is not numeric, neither count is set. If only views is not numeric, the
			// reply count is set but the read count is not.
			try {
				viewHolder.comNumTv.setText(Commons.convertCount(Integer.parseInt(post.replies)));
				viewHolder.readNumTv.setText(Commons.convertCount(Integer.parseInt(post.views)));
			} catch (Exception e) {
				
			}	
			return convertView;
		}
	}
}
