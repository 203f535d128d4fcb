/*
 * Shows a pull-to-refresh list of gift bags in one of two modes fixed at construction. MY_CODE
 * rows list codes the user already holds, each with a copy button. Any other type lists available
 * bags, and each row's button depends on the remaining and dig counts. The host feeds both lists
 * through setCodeData and forwards refresh, item-click and code-result callbacks through setters.
 * A row button starts a GetCodeTask, which sends the encrypted account with the gift-code request
 * and then either opens the shared result dialog via showGiftBagCode or shows an error, reporting
 * to OnGetCodeListener either way.
 */
package com.netease.gameforums.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.model.GiftBagItem;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.CMSHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.RC4Utils;
import com.netease.gameforums.util.ToastUtils;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftBagListView extends RelativeLayout {
	private final String TAG = GiftBagListView.class.getSimpleName();
	/**
	 * MY_CODE and GET_CODE select the list mode, while GET_CODE and DIG_CODE also tell GetCodeTask
	 * and showGiftBagCode which texts to use.
	 */
	public static final int MY_CODE = 1;
	public static final int GET_CODE = 2;
	public static final int DIG_CODE = 3;
	private Context mAppContext;
	private PullToRefreshListView mListView;
	private Dialog mPopupWindow;
	private ListViewAdapter mAdapter;
	private List<GiftBagItem> mMyCodeList;
	private List<GiftBagItem> mGetCodeList;
	private OnGetCodeListener mOnGetCodeListener;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private PullToRefreshBase.OnRefreshListener<ListView> mOnRefreshListener;
	/**
	 * Always overwritten by the constructor; any value other than MY_CODE renders the
	 * available-bags layout.
	 */
	private int mType = GET_CODE;
	/**
	 * Action names passed into the gift-code request to choose claiming versus digging.
	 */
	public static String ACTION_GET_CODE = "linghao";
	public static String ACTION_DIG_CODE = "taohao";
	private LoadingWidget mLoadingView;

	public GiftBagListView(Context context,int type) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.widget_gift_bag_listview,
				this);
		// The application context is kept for inflating rows and copying, while the view's own
		// context is still used for dialogs, toasts and the Activity cast before login.
		mAppContext = context.getApplicationContext();
		mType = type;
		init();
	}

	private void init() {
		mMyCodeList = new ArrayList<GiftBagItem>();
		mGetCodeList = new ArrayList<GiftBagItem>();
		// One result dialog is built here and reused for every successful request; showGiftBagCode
		// rewrites its texts each time.
		mPopupWindow = new Dialog(getContext(), R.style.NoTitleDialog);
		mPopupWindow.setContentView(R.layout.game_giftbag_popupwindow);
		mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
		mListView = (PullToRefreshListView) findViewById(R.id.game_gift_listview);
		mListView.getRefreshableView().setDividerHeight(
				ScreenUtil.dip2px(7.5f));
		mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				getResources().getString(R.string.refreshing));
		mListView.getLoadingLayoutProxy(true, false).setPullLabel(
				getResources().getString(R.string.pull_to_refresh));
		mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(
				getResources().getString(R.string.release_to_refresh));
		// Listeners are wrapped rather than handed straight to the list, so the setters can be
		// called after init, or not at all, without rebinding the view.
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (mOnRefreshListener != null)
							mOnRefreshListener.onRefresh(refreshView);
					}
				});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mOnItemClickListener != null)
					mOnItemClickListener.onItemClick(parent, view, position, id);
			}
		});
		// The adapter starts with an empty list, so no rows show until setCodeData runs.
		mAdapter = new ListViewAdapter();
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Both lists are stored even though only one is displayed, because the held-code list feeds
	 * isGiftBagInMyCode when available rows are bound. The lists are kept by reference, so later
	 * changes by the caller show on the next redraw.
	 */
	public void setCodeData(List<GiftBagItem> myCodeList,
			List<GiftBagItem> getCodeList) {
		mMyCodeList = myCodeList;
		mGetCodeList = getCodeList;
		if(mType == MY_CODE)
			updateListData(mMyCodeList);
		else
			updateListData(mGetCodeList);
	}

	public void setOnRefreshListener(
			PullToRefreshBase.OnRefreshListener<ListView> onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	public void setOnGetCodeListener(OnGetCodeListener onGetCodeListener) {
		mOnGetCodeListener = onGetCodeListener;
	}

	public void onRefreshComplete() {
		mListView.onRefreshComplete();
	}

	/**
	 * Matches by id and, on a hit, copies the held code into the passed item as a side effect.
	 * Returns false when the held list is empty; with duplicate ids the first match wins.
	 */
	public boolean isGiftBagInMyCode(GiftBagItem clickedItem) {
		boolean result = false;
		for (GiftBagItem item : mMyCodeList) {
			if (item.id == clickedItem.id) {
				clickedItem.libao_code = item.libao_code;
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Holds the list given through setData by reference, and getItemId is simply the position.
	 */
	private class ListViewAdapter extends BaseAdapter {
		List<GiftBagItem> mList = new ArrayList<GiftBagItem>();

		public ListViewAdapter() {
		}

		public void setData(List<GiftBagItem> data) {
			mList = data;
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
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final GiftBagItem item = mList.get(position);
			// mType is read from the outer view, so all rows share one layout family and recycled
			// views only ever carry the matching holder type.
			if (mType == MY_CODE) {
				MyCodeHolder holder;
				if (convertView == null) {
					convertView = LayoutInflater.from(mAppContext).inflate(
							R.layout.game_giftbag_my_code_listitem_view,
							parent, false);
					holder = new MyCodeHolder();
					holder.nameTextView = (TextView) convertView
							.findViewById(R.id.giftbag_name);
					holder.deadlineTextView = (TextView) convertView
							.findViewById(R.id.gift_deadline);
					holder.activationTextView = (TextView) convertView
							.findViewById(R.id.gift_activation_code);
					holder.copyTextView = (TextView) convertView
							.findViewById(R.id.tv_copy);
					convertView.setTag(holder);
				} else {
					holder = (MyCodeHolder) convertView.getTag();
				}
				holder.nameTextView.setText(item.title);
				holder.deadlineTextView.setText(item.over_time);
				holder.activationTextView.setText(item.libao_code);
				// A fresh listener is set on every bind because the row view may be recycled for
				// another item; the closure captures this row's item.
				holder.copyTextView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Commons.copyClipboard(mAppContext, item.libao_code);
						ToastUtils.showShort(getContext(), getContext()
								.getString(R.string.giftbag_copy_succeed));
					}
				});
			} else {
				GetCodeHolder holder;
				if (convertView == null) {
					convertView = LayoutInflater.from(mAppContext).inflate(
							R.layout.game_giftbag_get_code_listitem_view,
							parent, false);
					holder = new GetCodeHolder();
					holder.nameTextView = (TextView) convertView
							.findViewById(R.id.giftbag_name);
					holder.countLeftTextView = (TextView) convertView
							.findViewById(R.id.tv_count_left);
					holder.detailTextView = (TextView) convertView
							.findViewById(R.id.tv_gift_detail);
					holder.operationRedTextView = (TextView) convertView
							.findViewById(R.id.tv_red_operation);
					holder.operationYellowTextView = (TextView) convertView
							.findViewById(R.id.tv_yellow_operation);
					holder.noOperationTextView = (TextView) convertView
							.findViewById(R.id.tv_no_operation);
					convertView.setTag(holder);
				} else {
					holder = (GetCodeHolder) convertView.getTag();
				}
				holder.nameTextView.setText(item.title);
				holder.countLeftTextView.setText(String
						.valueOf(item.remain_count));
				// Content may carry HTML, so it is parsed and reduced to plain text; if parsing
				// gives null, the raw string is shown.
				String text = item.content;
				Spanned spannedText = Html.fromHtml(text);
				if (spannedText != null) {
					text = spannedText.toString();
				}
				holder.detailTextView.setText(text);
				// Branch order matters. A bag with none left but dig_count above zero offers
				// digging even when the user already holds it; a held bag comes next; none left
				// with nothing to dig shows the exhausted label; otherwise claiming is offered.
				// For example, remain_count 0 with dig_count 3 shows the yellow button, and
				// remain_count 0 with dig_count 0 and no held match shows the exhausted label.
				if (item.remain_count == 0 && item.dig_count > 0) { // 淘号
					holder.operationRedTextView.setVisibility(View.GONE);
					holder.operationYellowTextView.setVisibility(View.VISIBLE);
					holder.noOperationTextView.setVisibility(View.GONE);
					holder.operationYellowTextView.setText("淘号");
					holder.operationYellowTextView
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Logged-out users are sent to the login screen instead, and
									// the cast requires the view to sit in an Activity context.
									if (AppDataHelper
											.getInstance(getContext()).isLogin(
													getContext(), false)) {
										new GetCodeTask(DIG_CODE, item.id,
												item.to_dig_hour,ACTION_DIG_CODE)
												.execute();
									} else
										Commons.gotoLoginActivity((Activity) getContext());
								}
							});
				} else if (isGiftBagInMyCode(item)) { // 已领取
					holder.operationRedTextView.setVisibility(View.GONE);
					holder.operationYellowTextView.setVisibility(View.GONE);
					holder.noOperationTextView.setVisibility(View.VISIBLE);
					holder.noOperationTextView.setText("已领取");
					// Clearing the listener keeps a recycled view from holding on to a click
					// handler from an earlier row.
					holder.noOperationTextView.setOnClickListener(null);
				} else if (item.remain_count == 0) { // 已领完
					holder.operationRedTextView.setVisibility(View.GONE);
					holder.operationYellowTextView.setVisibility(View.GONE);
					holder.noOperationTextView.setVisibility(View.VISIBLE);
					holder.noOperationTextView.setText("已领完");
					holder.noOperationTextView.setOnClickListener(null);
				} else { // 领取礼包
					holder.operationRedTextView.setVisibility(View.VISIBLE);
					holder.operationYellowTextView.setVisibility(View.GONE);
					holder.noOperationTextView.setVisibility(View.GONE);
					holder.operationRedTextView.setText("领取");
					holder.operationRedTextView
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if (AppDataHelper
											.getInstance(getContext()).isLogin(
													getContext(), false)) {
										new GetCodeTask(GET_CODE, item.id,
												item.to_dig_hour,ACTION_GET_CODE)
												.execute();
									} else
										Commons.gotoLoginActivity((Activity) getContext());

								}
							});
				}

			}

			return convertView;
		}

		class MyCodeHolder {
			TextView nameTextView, deadlineTextView, activationTextView,
					copyTextView;
		}

		class GetCodeHolder {
			TextView nameTextView, countLeftTextView, detailTextView,
					operationRedTextView, operationYellowTextView,
					noOperationTextView;
		}

	}

	public interface OnGetCodeListener {
		public void onFail();

		public void onSucceed();
	}

	private void updateListData(List<GiftBagItem> data) {
		// An empty list hides the list view and shows the empty layout; in that case the adapter
		// data is left as it was.
		if (data.size() == 0) {
			mListView.setVisibility(View.GONE);
			mLoadingView.showEmptyLayout("暂无礼包");
			mLoadingView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.GONE);
			mAdapter.setData(data);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs one claim or dig request. The constructor shows a progress dialog on the calling
	 * thread, doInBackground fetches the response text, and onPostExecute parses it and reports
	 * the outcome.
	 */
	private class GetCodeTask extends AsyncTask<Void, Void, String> {
		private int mGiftBagId;
		private int mActionMode; // 2:领号 3:淘号
		private Dialog mProgressDialog;
		private int mToDigHour;
		private String mAction;

		/**
		 * actionMode picks the dialog texts later, action goes into the request, and toDigHour is
		 * only shown in the claim dialog.
		 */
		public GetCodeTask(int actionMode, int giftBagId, int toDigHour,String action) {
			mGiftBagId = giftBagId;
			mActionMode = actionMode;
			mToDigHour = toDigHour;
			mAction = action;
			try {
				mProgressDialog = new DialogLoading(getContext(), "正在领号");
				mProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// A short pause before the request; an interruption is only logged, and the
				// request still goes ahead.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			JSONObject json = new JSONObject();
			String result = null;
			AppDataHelper dataHelper = AppDataHelper.getInstance(mAppContext);
			// The payload is a JSON object holding only the account. It is RC4-encrypted with the
			// app key, Base64-encoded and URL-encoded, then combined with the gift id, session id
			// and action into the request string. Any exception here leaves result null.
			try {
				json.put("account", dataHelper.getAccount(mAppContext));
				byte[] encryptedData = RC4Utils.encryptData(json.toString()
						.getBytes(), Commons.getRC4Key(mAppContext));
				String base64Data = Base64Utils.encode(encryptedData);
				String data = Commons.getURLCode(base64Data);
				// A missing session id is passed as an empty string.
				String sid = dataHelper.getString("sid",
						"");
				String request = CMSHelper.getGiftCode(mAppContext,
						mGiftBagId, data, sid,mAction);
				result = HttpHelper.doHttpGet(request);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String jsonString) {
			try {
				// The progress dialog is closed first so it never stays over the result or error
				// UI.
				mProgressDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (jsonString != null) {
				try {
					LogHelper.d(TAG, jsonString);
					JSONObject obj = new JSONObject(jsonString);
					String code = obj.optString("libao_code");
					int count = obj.optInt("fetch_count");
					// A non-empty libao_code means success; otherwise the status field is shown as
					// the error text. For example, a dig response with libao_code set and
					// fetch_count 2 opens the dialog showing a count of 2.
					if (code.length() != 0) {
						showGiftBagCode(mActionMode, code, count, mToDigHour);
						if (mOnGetCodeListener != null)
							mOnGetCodeListener.onSucceed();
					} else {
						String errorMsg = obj.optString("status");
						String title = getContext().getString(
								R.string.gift_bag_tips);
						try {
							new DialogTips(getContext(), title, errorMsg).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (mOnGetCodeListener != null)
							mOnGetCodeListener.onFail();
					}
				} catch (JSONException e) {
					// Unparseable JSON counts as failure, but no message is shown to the user on
					// this path.
					if (mOnGetCodeListener != null)
						mOnGetCodeListener.onFail();
					e.printStackTrace();
				}

			} else {
				// A null result covers both network errors and any exception thrown while building
				// the request.
				if (mOnGetCodeListener != null)
					mOnGetCodeListener.onFail();
				new GSToastBottom(getContext(), "网络不给力> <", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 *
	 * @param mode
	 *            2:领号，3:淘号
	 * @param code
	 *            激活码
	 * @param fetchCount
	 *            已淘次数
	 * @param toDigHours
	 *            几小时转入淘号
	 */
	@SuppressWarnings("deprecation")
	private void showGiftBagCode(int mode, final String code, int fetchCount,
			int toDigHours) {
		// Only GET_CODE and DIG_CODE set the texts; any other mode leaves whatever the dialog
		// showed last.
		switch (mode) {
		case GET_CODE:
			((TextView) mPopupWindow.findViewById(R.id.title_textview))
					.setText(mAppContext.getString(R.string.get_code_succeed));
			((TextView) mPopupWindow.findViewById(R.id.content_textview))
					.setText(mAppContext
							.getString(R.string.get_code_succeed_content));
			((TextView) mPopupWindow.findViewById(R.id.tips_textview))
					.setText("请尽快使用，" + toDigHours + "小时会进入淘号");
			// The dig counter is hidden for claims and shown for digs, because the same dialog
			// serves both.
			mPopupWindow.findViewById(R.id.dig_count_textview).setVisibility(
					View.GONE);
			break;
		case DIG_CODE:
			((TextView) mPopupWindow.findViewById(R.id.title_textview))
					.setText(mAppContext.getString(R.string.dig_code_succeed));
			((TextView) mPopupWindow.findViewById(R.id.content_textview))
					.setText(mAppContext
							.getString(R.string.dig_code_succeed_content));
			((TextView) mPopupWindow.findViewById(R.id.tips_textview))
					.setText(mAppContext.getString(R.string.dig_code_succeed_tips));
			mPopupWindow.findViewById(R.id.dig_count_textview).setVisibility(
					View.VISIBLE);
			((TextView) mPopupWindow.findViewById(R.id.dig_count_textview))
					.setText("已淘" + fetchCount + "次");
			break;
		}
		// Width is 85% of the screen width, and -2 is WRAP_CONTENT for the height; a
		// 1080-pixel-wide screen gives 918 pixels.
		mPopupWindow.getWindow().setLayout((int) (ScreenUtil.screenWidth * 0.85), -2);
		((TextView) mPopupWindow.findViewById(R.id.tv_activation_code))
				.setText(code);
		// A new listener replaces the old one on each call, so the button copies this call's code,
		// shows a toast and closes the dialog.
		mPopupWindow.findViewById(R.id.btn_copy).setOnClickListener(new OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				Commons.copyClipboard(mAppContext, code);
				new GSToastBottom(getContext(), getContext().getString(
						R.string.giftbag_copy_succeed), Toast.LENGTH_SHORT)
						.show();
				try {
					mPopupWindow.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			mPopupWindow.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
