/*
 * Shows the stored system messages in a pull-to-refresh list and lets the user open, select and
 * delete them. onCreate fills the list from the local store first, then starts a fetch whose
 * onReceive callback reloads the list from the store. Pulling down starts that fetch again, and
 * pulling up appends the next page from the store, using the smallest loaded id as the bound. The
 * activity and its adapter share one list object, so each change to mMsgItemList is followed by
 * notifyDataSetChanged. mIsEdit switches both row taps and row buttons between opening a message
 * and toggling its flag.
 */
package com.netease.gameforums.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.model.MessageItem;
import com.netease.gameforums.task.GetSystemMessageTask;
import com.netease.gameforums.ui.widget.DialogMenu;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.ui.widget.RoundedImageView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.PushUtils;
import com.netease.gameforums.util.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyMessageActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	private final static String TAG = MyMessageActivity.class.getSimpleName();
	private ImageButton mSelectAllImageButton;
	private LinearLayout mBackBtn;
	private TextView mEditTv;		//编辑 or 完成
	private ListViewAdapter mAdapter;
	private PullToRefreshListView mListView;
	/**
	 * Same instance as the adapter's mDataList, so clearing or adding here changes what the list
	 * shows once notifyDataSetChanged runs.
	 */
	private List<MessageItem> mMsgItemList;
	private RelativeLayout mDeleteLayout, mSelectAllLayout;
	private LoadingWidget mLoadingWidget;	//等待动画和空页面
	private boolean mIsEdit = false;	//当前是否是编辑状态

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.my_message_layout);
		Commons.setBottomMargin(this);
		setStatusBar(findViewById(R.id.common_titlebar));
		// initView must run before initData and setListener, because both use the views it looks
		// up.
		initView();
		initData();
		setListener();
		// Shows what is already stored before the network fetch; false means no pull gesture is in
		// progress, so onFinish skips onRefreshComplete.
		refreshFromDb();
		getDataAndUpdate(false);
	}

	@Override
	protected void onPause() {
		// Clears the unread flag on every pause, whether or not any message was opened.
		AppConfig.setSystemMessageUnread(MyMessageActivity.this, false);
		super.onPause();
	}

	private void initView() {
		((TextView) findViewById(R.id.titlebar_title)).setText(R.string.my_message);
		mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mEditTv = (TextView) findViewById(R.id.titlebar_right_text);
		mDeleteLayout = (RelativeLayout) findViewById(R.id.rlayour_message_delete);
		mLoadingWidget = (LoadingWidget) findViewById(R.id.widget_loading);
		mSelectAllImageButton = (ImageButton)findViewById(R.id.select_all_button);
		mSelectAllLayout = (RelativeLayout)findViewById(R.id.select_all_layout);
		mListView = (PullToRefreshListView) findViewById(R.id.lv_mymessage_msglist);
		mLoadingWidget.setVisibility(View.VISIBLE);
		// The list stays hidden behind the loading widget until refreshFromDb finds at least one
		// message.
		mListView.setVisibility(View.INVISIBLE);
	}

	private void initData() {
		mMsgItemList = new ArrayList<>();
		mAdapter = new ListViewAdapter(this, mMsgItemList);
		mListView.setAdapter(mAdapter);
		// BOTH turns on the pull-down header and the pull-up footer; the label proxies below set
		// the text for each end separately.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel(getResources().getString(R.string.refreshing));
		mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
		mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));

		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
		mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
	}

	private void setListener() {
		mBackBtn.setOnClickListener(this);
		mEditTv.setOnClickListener(this);
		mSelectAllLayout.setOnClickListener(this);
		findViewById(R.id.delete_button).setOnClickListener(this);
		mListView.setOnRefreshListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position is shifted down by one to index mMsgItemList; for example,
				// position 3 maps to item 2, while position 0 stays 0.
				int realPosition = position;
				if (position > 0) {
					realPosition = position - 1;
				}

				if (mIsEdit) {
					// In edit mode a tap only toggles the flag, and the select-all icon is then
					// recomputed from every flag.
					mMsgItemList.get(realPosition).flag = !mMsgItemList.get(realPosition).flag;
					mAdapter.notifyDataSetChanged();
					if (isSelectAll()) {
						mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_now);
					} else {
						mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_normal);
					}
				} else {
					//跳转至详情页
					mDeleteLayout.setVisibility(View.GONE);
					Intent intent = new Intent();
					ComponentName comp = new ComponentName(MyMessageActivity.this.getApplicationContext(), MessageDetailActivity.class);
					MessageItem messageItem = mMsgItemList.get(realPosition);

					// Marks the item read in memory, for the row colour, and in the store, so a
					// later reload keeps it read.
					messageItem.status = PushUtils.MESSAGE_STATUS_READ;
					PushUtils.updateStatus(getApplicationContext(), messageItem.id, PushUtils.MESSAGE_STATUS_READ);
					mAdapter.notifyDataSetChanged();

					intent.putExtra("title", messageItem.title);
					intent.putExtra("type", messageItem.messageType);
					// Type 0 carries its text in brief; any other type is treated as a link and
					// may open a forum thread instead.
					if (messageItem.messageType == 0) {
						intent.putExtra("text", messageItem.brief);
					} else {
						intent.putExtra("url", messageItem.url);

						String currentForum = AppDataHelper.getInstance(getApplicationContext()).getString("forum_host", "");

						boolean isCurrentForum = false;
						boolean isMgame = false;
						// A link matches when it contains the saved forum host. An empty host
						// never matches, because contains("") would always be true.
						if (messageItem.url != null && !currentForum.isEmpty() && messageItem.url.contains(currentForum)) {
							isCurrentForum = true;
						}
						// Links on the .16163.com domain also count when the saved host is on that
						// domain.
						if (messageItem.url != null && messageItem.url.contains(".16163.com") && currentForum.contains(".16163.com")) {
							isMgame = true;
						}

						if (isCurrentForum || isMgame) {
							int tid = ForumHelper.getThreadId(messageItem.url);
							// getThreadId returns -1 when no thread id is found, and the code then
							// falls through to MessageDetailActivity.
							if (tid != -1) {
								try {
									// forum_new_api defaults to true when unset, which selects the
									// X32 thread screen.
									if (AppDataHelper.getInstance(getApplicationContext()).getBoolean("forum_new_api", true)) {
										intent = new Intent(MyMessageActivity.this, ForumThreadDetailActivityX32.class);
										intent.putExtra("tid", tid);
									} else {
										intent = new Intent(MyMessageActivity.this, ForumThreadDetailActivity.class);
										intent.putExtra("tid", tid);
									}

									startActivity(intent);

									// Returns early so that the MessageDetailActivity start below
									// does not also run.
									return;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}

					// Reached for plain text messages, non-forum links and links without a thread
					// id; the extras set above go with it.
					intent.setComponent(comp);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			this.onBackPressed();
			break;
			case R.id.select_all_layout:
				onSelectAllPressed();
				break;
		case R.id.delete_button:
			onDeleteClick();
			break;
		case R.id.titlebar_right_text:
			onEditClick();
			break;
		}
	}
	/** 编辑动作 */
	private void onEditClick() {
		// Leaving edit mode clears every flag, so the next edit session starts with nothing
		// selected.
		if (mIsEdit) {		// 当前为完成
			mEditTv.setText(getString(R.string.message_edit));
			mIsEdit = false;
			for (MessageItem entity : mMsgItemList) { // 取消全部勾选
				entity.flag = false;
			}
			mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_normal);
			mDeleteLayout.setVisibility(View.GONE);
		} else {
			mEditTv.setText(getString(R.string.message_finish));
			mDeleteLayout.setVisibility(View.VISIBLE);
			mIsEdit = true;
		}
		mAdapter.notifyDataSetChanged();
	}
	/** 全选动作 */
	private void onSelectAllPressed() {
		// Works as a toggle: if every item is flagged, all are cleared; otherwise all are set,
		// including ones already set.
		if (isSelectAll()) {
			for (MessageItem entity : mMsgItemList) {
				entity.flag = false;
			}
			mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_normal);
		} else {
			for (MessageItem entity : mMsgItemList) {
				entity.flag = true;
			}
			mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_now);
		}
		mAdapter.notifyDataSetChanged();
	}
	/** 删除动作 */
	private void onDeleteClick() {
		if(isSelectNone()){
			ToastUtils.showShort(this, "请至少选择一条消息");
		}else{
			// The dialog's click position is ignored, so any item in the menu runs the delete.
			final DialogMenu dialogMenu = new DialogMenu(this);
			dialogMenu.setData("系统消息", "删除消息", new DialogMenu.OnItemClickListener() {

				@Override
				public void OnItemClick(int position) {
					deleteAndUpdate();
					dialogMenu.dismiss();
				}
			});

			try {
				dialogMenu.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private void deleteAndUpdate() {
		// Uses the iterator's remove, because removing through the list during a for-each loop
		// would throw ConcurrentModificationException.
		for (Iterator<MessageItem> iterator = mMsgItemList.iterator(); iterator.hasNext();) {
			MessageItem entity = iterator.next();
			if (entity.flag) {
				// An item leaves the list only when the store reports a successful delete.
				if (PushUtils.deleteMessage(this, entity.id)) {
					iterator.remove();
				}
			}
		}
		mAdapter.notifyDataSetChanged();
		mDeleteLayout.setVisibility(View.GONE);
		mEditTv.setText(getString(R.string.message_edit));
		mIsEdit = false;

		// After the loaded page is emptied, the store is queried again; this shows the next stored
		// messages or the empty layout.
		if (mMsgItemList.size() == 0) {
			refreshFromDb();
		}
	}

	// 拉数据
	private void getDataAndUpdate(final boolean stopRefresh) {
		new GetSystemMessageTask(getApplicationContext(), new GetSystemMessageTask.OnLoadListener() {
			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {
				// onRefreshComplete is called only for pulls, since otherwise no refresh animation
				// is running.
				if (stopRefresh) {
					mListView.onRefreshComplete();
				}
			}

			/**
			 * @desc 收到系统消息
			 */
			@Override
			public void onReceive() {
				// New messages are read from the store rather than passed in, and the first page
				// is rebuilt from scratch.
				refreshFromDb();
			}
		}).execute();
	}

	// 刷新界面
	private void refreshFromDb() {
		// Replaces the list with the first page, using Integer.MAX_VALUE as the id bound.
		mMsgItemList.clear();
		List<MessageItem> messageItems = PushUtils.queryMessageItem(this, Integer.MAX_VALUE, PushUtils.COUNT_PER_PAGE);
		mMsgItemList.addAll(messageItems);

		// With no messages, the edit button is hidden and the empty hint is shown in place of the
		// list.
		if (mMsgItemList.size() == 0) {
			mEditTv.setText("");
			mEditTv.setVisibility(View.GONE);
			mListView.setVisibility(View.INVISIBLE);
			mLoadingWidget.setVisibility(View.VISIBLE);
			mLoadingWidget.showEmptyLayout(getString(R.string.message_empty_hint));
		} else {
			mEditTv.setText(getString(R.string.message_edit));
			mEditTv.setVisibility(View.VISIBLE);
			mLoadingWidget.setVisibility(View.INVISIBLE);
			mListView.setVisibility(View.VISIBLE);
		}

		mAdapter.notifyDataSetChanged();
	}

	// 刷新界面 加载更多
	private void loadMoreFromDb() {
		// Finds the smallest id loaded; for example, ids 40, 38 and 35 give 35 as the bound for
		// the next page. On an empty list the bound stays Integer.MAX_VALUE, which is the same
		// query as refreshFromDb.
		int minId = Integer.MAX_VALUE;
		for (MessageItem item : mMsgItemList) {
			if (minId > item.id) {
				minId = item.id;
			}
		}

		List<MessageItem> messageItems = PushUtils.queryMessageItem(this, minId, PushUtils.COUNT_PER_PAGE);

		// Loaded rows are kept and the new page is appended; an empty result only shows a toast.
		if (messageItems.size() > 0) {
			mMsgItemList.addAll(messageItems);
			mAdapter.notifyDataSetChanged();
		} else {
			ToastUtils.showShort(this, "已无更多");
		}

		// Runs on both branches, so the footer animation always stops.
		mListView.onRefreshComplete();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Waits 300 ms before fetching; the callback runs on the Timer's thread, not on the main
		// thread.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				getDataAndUpdate(true);
			}
		}, 300);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Sleeps 300 ms in the background, then loads more in onPostExecute on the main thread,
		// where list and view changes are made.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				loadMoreFromDb();
			}
		}.execute();
	}

	private class ListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<MessageItem> mDataList;

		public ListViewAdapter(Context context, List<MessageItem> dataList) {
			mInflater = LayoutInflater.from(context);
			mDataList = dataList;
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
			// The row position serves as the id, so ids are not stable across deletes or reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A recycled view without a holder tag is inflated again instead of being cast.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.my_message_listview_item, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final MessageItem item = (MessageItem) getItem(position);

			ImageLoader imageLoader = new ImageLoader(((GameServiceApplication)getApplication()).getVolleyRequestQueue(), ((GameServiceApplication)getApplication()).getImageCache());
			if (item != null) {

				// An empty or null title is replaced in the item itself, so later uses of the item
				// see the default title.
				if(item.title == null || item.title.isEmpty())item.title = MyMessageActivity.this.getResources().getString(R.string.message_title);
				holder.titleTv.setText(item.title);

				String text = item.brief;
				Spanned spanned = Html.fromHtml(text);
				if (spanned != null) {
					// Html.fromHtml turns each embedded image into U+FFFC, the object replacement
					// character; each one is replaced with a picture label.
					text = spanned.toString().replace("\uFFFC", "【图片】");
				}
				holder.textTv.setText(text);

				ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.iconIv, R.drawable.default_icon_background, R.drawable.default_icon_background);
				// Only a URL that passes verifyURL is loaded; anything else shows the system icon,
				// with no load started.
				if (Commons.verifyURL(item.imgUrl)) {
					imageLoader.get(item.imgUrl, listener);
				} else {
					holder.iconIv.setImageResource(R.drawable.icon_system);
				}

				// The row index is kept on the button, so the shared click handler below can find
				// its item after the view is recycled.
				holder.goOrDeleteBtn.setTag(Integer.valueOf(position));

				// NEW and UNREAD both show the red dot and the normal colour; READ and any unknown
				// status are greyed out without the dot.
				switch (item.status) {
					case PushUtils.MESSAGE_STATUS_NEW:
						holder.titleTv.setTextColor(getResources().getColor(R.color.text_color));
						holder.redDot.setVisibility(View.VISIBLE);
						break;
					case PushUtils.MESSAGE_STATUS_UNREAD:
						holder.titleTv.setTextColor(getResources().getColor(R.color.text_color));
						holder.redDot.setVisibility(View.VISIBLE);
						break;
					case PushUtils.MESSAGE_STATUS_READ:
						holder.titleTv.setTextColor(getResources().getColor(R.color.grey_text_color));
						holder.redDot.setVisibility(View.INVISIBLE);
						break;
					default:
						holder.titleTv.setTextColor(getResources().getColor(R.color.grey_text_color));
						holder.redDot.setVisibility(View.INVISIBLE);
						break;
				}
			}

			if (mIsEdit) {
				holder.goOrDeleteBtn.setVisibility(View.VISIBLE);
				if (item != null && item.flag) {
					holder.goOrDeleteBtn.setBackgroundResource(R.drawable.icon_choose_now);
					// Drawing any flagged row in edit mode also keeps the delete bar visible.
					mDeleteLayout.setVisibility(View.VISIBLE);
				} else {
					holder.goOrDeleteBtn.setBackgroundResource(R.drawable.icon_choose_normal);
				}
			} else {
				holder.goOrDeleteBtn.setVisibility(View.GONE);
			}

			String timeStr = item != null ? item.ptime : null;
			holder.timeTv.setText("");
			if (timeStr != null) {
				try {
					// Takes characters 5 through 9 of ptime. A string shorter than 10 throws,
					// which is caught, and the time stays empty.
					String timeTmp = timeStr.substring(5, 10);
					holder.timeTv.setText(timeTmp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			holder.goOrDeleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index;
					try {
						// Reads back the position set with setTag; the toggle applies only in edit
						// mode, otherwise the tap does nothing.
						index = Integer.parseInt(v.getTag().toString());
						if(mIsEdit){
							mDataList.get(index).flag = !mDataList.get(index).flag;
							mAdapter.notifyDataSetChanged();
							if (isSelectAll()) {
								mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_now);
							} else {
								mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_normal);
							}
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			public TextView titleTv;
			public TextView textTv;
			public TextView timeTv;
			public RoundedImageView iconIv;
			public ImageButton goOrDeleteBtn;
			public View redDot;

			public ViewHolder(View convertView) {
				titleTv = (TextView) convertView.findViewById(R.id.tv_mymessage_item_title);
				textTv = (TextView) convertView.findViewById(R.id.tv_mymessage_item_text);
				timeTv = (TextView) convertView.findViewById(R.id.tv_message_item_time);
				iconIv = (RoundedImageView) convertView.findViewById(R.id.iv_mymessage_item_icon);
				goOrDeleteBtn = (ImageButton) convertView.findViewById(R.id.btn_mymessage_go);
				redDot = convertView.findViewById(R.id.red_dot);
			}
		}
	}
	/** 是否全选 */
	private boolean isSelectAll() {
		int i = 0;
		for (MessageItem entity : mMsgItemList) {
			if (entity.flag) {
				i++;
			}
		}
		// The i > 0 check makes an empty list count as not all selected, so the select-all icon
		// stays normal.
		if (i > 0 && i == mMsgItemList.size()) {
			return true;
		} else {
			return false;
		}
	}
	/** 是否一个未选 */
	private boolean isSelectNone() {
		// Returns false at the first flagged item; an empty list counts as none selected, so
		// delete shows the toast.
		for (MessageItem entity : mMsgItemList) {
			if (entity.flag) {
				return false;
			}
		}
		return true;
	}
}
