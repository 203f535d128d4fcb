package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.ForumChatItemX32;
import com.netease.gameforums.ui.activity.ForumNewFriendsActivityX32;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumChatListViewX32 extends RelativeLayout implements PullToRefreshBase.OnRefreshListener2<ListView>{
	
	private static final String TAG = ForumChatListViewX32.class.getSimpleName();
	private Context mContext;
	private LoadingWidget mLoadingWidget;
	private List<ForumChatItemX32> mChatList;
	private ListViewAdapter mAdapter;
	private int mPageIndex;
	private ImageLoader mImageLoader;
	private OnItemClickListener mOnItemClickListener;
	private int mNewFriendCount;	//新增好友人数
	private PullToRefreshListView mListView;
	private String mFormHash;
	private OnReceiveNewMessageListener mOnReceiveNewMessageListener;

	public ForumChatListViewX32(Context context) {
		super(context);
		this.mContext = context;
	}

	public ForumChatListViewX32(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}
	
	/**
	 * The constructors do not inflate anything. This must be called before the view is used, and
	 * it starts the first load with the loading layout shown.
	 */
	public void initNewFriend(int newFriendCount) {
		this.mNewFriendCount = newFriendCount;
		init();
	}
	
	private void init() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.forum_chat_listview, this);
		mLoadingWidget = (LoadingWidget) view.findViewById(R.id.loading_view);
		mListView = (PullToRefreshListView) view.findViewById(R.id.listview);
		mListView.getRefreshableView().setDividerHeight(0);
		initPullToRefresh();
		RequestQueue requestQueue = ((GameServiceApplication)mContext.getApplicationContext()).getVolleyRequestQueue();
		ImageLruCache imageLruCache = ImageLruCache.getInstance(getContext());
		mImageLoader = new ImageLoader(requestQueue, imageLruCache);
		mChatList = new ArrayList<ForumChatItemX32>();
		mAdapter = new ListViewAdapter(mChatList);
		mListView.setAdapter(mAdapter);
		mPageIndex = 1;
		getData(true);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// With no listener set, even the new-friend row does nothing on click.
				if (mOnItemClickListener != null) {
					if (position == 1) {
						Intent intent = new Intent();
						intent.setClass(getContext(), ForumNewFriendsActivityX32.class);
						getContext().startActivity(intent);
						
						// Clears the badge at once so it is hidden when the user comes back.
						mNewFriendCount = 0;
						mAdapter.notifyDataSetChanged();
					}
					else {
						// List positions here run one ahead of adapter rows, so 1 is the
						// new-friend row and chat items start at 2. Position 0 and anything below
						// 2 that is not 1 do nothing.
						final int realPositon = position - 2;
						if (realPositon >= 0) {
							ForumChatItemX32 item = mChatList.get(realPositon);
							String id2 = item.toUid;
							String userName = item.toUserName;
							String userAvatarUrl = item.avatar;
							// Clears the unread flag locally before handing off. The dot updates
							// on the next redraw.
							item.isNew = "0";
							
							mOnItemClickListener.onItemClick(id2, userName, userAvatarUrl);
						}
					}
				}
				
			}
			
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only chat rows get the menu. The new-friend row gives -1 here and is skipped,
				// but the long press is still consumed.
				final int realPositon = position - 2;
				if (realPositon >= 0) {
					final ForumChatItemX32 item = mChatList.get(realPositon);
					
					final DialogMenu dialog = new DialogMenu(mContext);
					dialog.setData(item.messageFrom, "置顶聊天", "删除该聊天", new DialogMenu.OnItemClickListener() {
							
						@Override
						public void OnItemClick(int position) {
							dialog.dismiss();
							if (position == 0) {	//置顶聊天
								// Pinning stores the current time, so pinning again moves this
								// chat above every earlier pin.
								String key = "forum_chat_top_" + item.toUid;
								Commons.insertOrReplaceCommon(mContext, key, String.valueOf(System.currentTimeMillis()));
								
								sortData();
							}
							else {	//删除该聊天
								// The row is removed at once without waiting for the server reply,
								// and its pin key is dropped so a later chat with this uid starts
								// unpinned.
								new DeleteChatTask().execute(item.toUid);
								mChatList.remove(realPositon);
								
								Commons.deleteCommon(mContext, "forum_chat_top_" + item.toUid);
								sortData();
							}
						}
					});
					dialog.show();
				}
				return true;
			}
		});
	}
	
	private void initPullToRefresh() {
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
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
	

	public void getData(boolean showLoadingLayout) {
		if (showLoadingLayout) {
			mLoadingWidget.setVisibility(View.VISIBLE);
			mLoadingWidget.showLoadingLayout("加载中...");
		}
		new GetChatListTask().execute();
	}

	
	public void sortData() {
		Collections.sort(mChatList, new MyComparator());
		
		mAdapter.notifyDataSetChanged();
		
		checkNewMessage();
	}
	
	/**
	 * Fires the listener once for each unread item, not once in total. An item whose isNew is null
	 * throws here.
	 */
	public void checkNewMessage() {
		for (ForumChatItemX32 item : mChatList) {
			if (item.isNew.equals("1")) {
				if (mOnReceiveNewMessageListener != null) {
					mOnReceiveNewMessageListener.onReceiveNewMessage();
				}
			}
		}
	}
	
	/**
	 * Pinned chats sort first, with the most recently pinned on top. Pins are millisecond strings
	 * compared as text, which matches numeric order only while both have the same digit count.
	 * Unpinned chats compare equal, so the stable Collections.sort keeps their server order. Every
	 * comparison reads storage twice.
	 */
	private class MyComparator implements Comparator<ForumChatItemX32>{

		@Override
		public int compare(ForumChatItemX32 object1, ForumChatItemX32 object2) {
			int ret = 0;
			
			String key1 = "forum_chat_top_" + object1.toUid;
			String dateLine1 = Commons.queryCommon(mContext, key1);
			String key2 = "forum_chat_top_" + object2.toUid;
			String dateLine2 = Commons.queryCommon(mContext, key2);
			
			if (dateLine1 == null && dateLine2 == null) {
				ret = 0;
			}
			else if (dateLine1 == null && dateLine2 != null) {
				ret = 1;
			}
			else if (dateLine1 != null && dateLine2 == null) {
				ret = -1;
			}
			else if (dateLine1.compareTo(dateLine2) > 0) {
				ret = -1;
			}
			else if (dateLine1.compareTo(dateLine2) < 0) {
				ret = 1;
			}
			
			return ret;
		}
		
	}
	
	private class ListViewAdapter extends BaseAdapter {
		public static final int ITEM_VIEW_TYPE_NEW_FRIEND = 0;
		public static final int ITEM_VIEW_TYPE_CHAT = 1;
		public static final int ITEM_VIEW_TYPE_COUNT = 2;
		
		private List<ForumChatItemX32> mDataList;
		
		public ListViewAdapter(List<ForumChatItemX32> list) {
			this.mDataList = list;
		}
		
		@Override
		public int getItemViewType(int position) {
			return position == 0 ? ITEM_VIEW_TYPE_NEW_FRIEND : ITEM_VIEW_TYPE_CHAT;
		}
		
		@Override
		public int getViewTypeCount() {
			return ITEM_VIEW_TYPE_COUNT;
		}

		@Override
		public int getCount() {
			// One extra row at adapter position 0 holds the new-friend entry. Chat item i is at
			// position i + 1.
			return mDataList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? null : mDataList.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			
			if (viewType == ITEM_VIEW_TYPE_NEW_FRIEND) {
				ViewHolder2 holder = null;
				
				if (convertView == null) {
					holder = new ViewHolder2();
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_remind_item_top, parent, false);
					
					holder.iconIv = (ImageView) convertView.findViewById(R.id.iv_forum_remind_item_top_icon);
					holder.titleTv = (TextView) convertView.findViewById(R.id.tv_forum_remind_item_top_title);
					holder.countTv = (TextView) convertView.findViewById(R.id.new_msg_count);
					holder.mCountLayout = (FrameLayout) convertView.findViewById(R.id.new_msg_count_layout);
					convertView.setTag(holder);
				}
				else {
					holder = (ViewHolder2) convertView.getTag();
				}
				
				holder.iconIv.setBackgroundResource(R.drawable.icon_newfriends);
				holder.titleTv.setText(getResources().getString(R.string.forum_new_friend));
				
				if (mNewFriendCount > 0) {
					holder.mCountLayout.setVisibility(View.VISIBLE);
					String countStr = Integer.toString(mNewFriendCount);
					// The badge shows at most two characters, so 10 or more becomes "9+".
					if (mNewFriendCount > 9) {
						countStr = "9+";
					}
					holder.countTv.setText(countStr);
				}
				else {
					holder.mCountLayout.setVisibility(View.GONE);
				}
				
			}
			else {
				ViewHolder holder = null;
				
				if (convertView == null) {
					holder = new ViewHolder();

					convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_chat_item, parent, false);
					holder.avatarImageView = (ImageView) convertView.findViewById(R.id.avatar_imageview);
					holder.noticeImageView = (ImageView) convertView.findViewById(R.id.notice_imageview);
					holder.nameTextView = (TextView) convertView.findViewById(R.id.name_textview);
					holder.messageTextView = (TextView) convertView.findViewById(R.id.message_textview);
					holder.timeTextView = (TextView) convertView.findViewById(R.id.time_textview);
					convertView.setTag(holder);
				}
				else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				// Adapter position 1 maps to chat item 0.
				ForumChatItemX32 item = mDataList.get(position - 1);
				
				// Builds the avatar URL from the uid and stores it on the item so later binds
				// reuse it. A non-numeric uid throws NumberFormatException.
				if (item.avatar == null || item.avatar.isEmpty()) {
					item.avatar = ForumUrlHelperX32.makeAvatarUrl(mContext, Integer.valueOf(item.toUid));
				}
				
				if (Commons.verifyURL(item.avatar)) {
					ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(holder.avatarImageView,
							R.drawable.noavatar_middle, R.drawable.noavatar_middle);
					mImageLoader.get(item.avatar, imageListener);
				}
				else {
					holder.avatarImageView.setImageResource(R.drawable.noavatar_middle);
				}
				
				holder.nameTextView.setText(item.toUserName);
				
				if (item.message == null || item.message.isEmpty()) {
					holder.messageTextView.setText("[表情或其他内容]");
				}
				else {
					holder.messageTextView.setText(Html.fromHtml(item.message));
				}
				
				// Falls back to the second formatter when the first gives null or empty.
				String timeStamp = ForumHelper.convertChatTimeStamp(item.dateLine);
				if (timeStamp == null || timeStamp.isEmpty()) {
					timeStamp = ForumHelper.convertChatTime(item.dateLine);
				}
				holder.timeTextView.setText(timeStamp);
				
				if(item.isNew.equals("1")){
					holder.noticeImageView.setVisibility(View.VISIBLE);
				}
				else{
					holder.noticeImageView.setVisibility(View.GONE);
				}
			}
			
			return convertView;
		}
		
	}

	private class ViewHolder {
		public ImageView avatarImageView;
		public ImageView noticeImageView;
		public TextView nameTextView;
		public TextView messageTextView;
		public TextView timeTextView;
	}
	
	class ViewHolder2 {
		public ImageView iconIv;
		public TextView titleTv;
		public TextView countTv;
		public FrameLayout mCountLayout;
	}

	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.mOnItemClickListener = itemClickListener;
	}

	public interface OnItemClickListener {
		void onItemClick(String id, String userName, String userAvatarUrl);
	}
	
	public interface OnReceiveNewMessageListener {
		public void onReceiveNewMessage();
	}
	
	public void setOnReceiveNewMessageListener(OnReceiveNewMessageListener onReceiveNewMessageListener) {
		this.mOnReceiveNewMessageListener = onReceiveNewMessageListener;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-down reloads page 1 without the full-screen loading layout.
		getData(false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-up only closes the footer after 500 ms. No page is fetched.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.onRefreshComplete();
			}
		}, 500);
	}
	
	private class GetChatListTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				// An interrupted sleep is only logged, and the request still runs.
				Thread.sleep(300);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String url = ForumUrlHelperX32.chatListUrl(mContext, 1);
			String retStr = ForumUrlHelperX32.doHttpWithCookieAndTry(mContext, url, null, 0);
			return retStr;
		}

		@Override
		protected void onPostExecute(String result) {
			mListView.onRefreshComplete();
			// A null result ends the refresh animation. If the loading layout is shown, the fail
			// layout replaces it.
			if (result == null && mLoadingWidget.getVisibility() == View.VISIBLE) {
				showFailLayout();
				return;
			}
			if (result != null) {
				LogHelper.i(TAG, result);
				try {
					JSONObject jsonMeta = new JSONObject(result);
					JSONObject jsonVar = jsonMeta.optJSONObject("Variables");
					mFormHash = jsonVar.optString("formhash");
					
					// The list is cleared before parsing, so a parse failure partway leaves only
					// the items read so far. A missing "Variables" or "list" throws and shows the
					// fail layout.
					mChatList.clear();
					JSONArray jsonList = jsonVar.optJSONArray("list");
					for (int i = 0; i < jsonList.length(); i++) {
						JSONObject obj = jsonList.getJSONObject(i);
						ForumChatItemX32 item = new ForumChatItemX32(obj);
						mChatList.add(item);
					}
					sortData();
					
					mLoadingWidget.setVisibility(View.INVISIBLE);
					mListView.setVisibility(View.VISIBLE);
					
					// This always fetches page 1, so a refresh resets paging.
					mPageIndex = 1;
				} catch (Exception e) {
					e.printStackTrace();
					showFailLayout();
				}
			}
		}

		private void showFailLayout() {
			mListView.setVisibility(View.INVISIBLE);
			mLoadingWidget.setVisibility(View.VISIBLE);
			// Tapping the fail layout retries with the loading layout shown. The touch is
			// consumed.
			mLoadingWidget.showFailLayout(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						getData(true);
						break;
					}
					return true;
				}

			});
		}

	}
	
	private class LoadMoreChatTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				Thread.sleep(300);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String url = ForumUrlHelperX32.chatListUrl(mContext, mPageIndex + 1);
			String retStr = ForumUrlHelperX32.doHttpWithCookieAndTry(mContext, url, null, 0);
			return retStr;
		}

		@Override
		protected void onPostExecute(String result) {
			mListView.onRefreshComplete();
			if (result != null) {
				LogHelper.i(TAG, result);
				try {
					JSONObject jsonMeta = new JSONObject(result);
					JSONObject jsonVar = jsonMeta.optJSONObject("Variables");
					JSONArray jsonList = jsonVar.optJSONArray("list");
					// An empty or missing page leaves the page index unchanged. It only advances
					// after a page is added.
					if (jsonList == null || jsonList.length() == 0) {
						return;
					}
					for (int i = 0; i < jsonList.length(); i++) {
						JSONObject obj = jsonList.getJSONObject(i);
						ForumChatItemX32 item = new ForumChatItemX32(obj);
						mChatList.add(item);
					}
					
					sortData();
					mPageIndex = mPageIndex + 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	private class DeleteChatTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// The form hash comes from the last successful list fetch. It is null until one has
			// finished.
			String url = ForumUrlHelperX32.deleteMessageUrl(mContext, params[0], mFormHash);
			String retStr = ForumUrlHelperX32.doHttpWithCookieAndTry(mContext, url, null, 0);
			return retStr;
		}

	}

}
