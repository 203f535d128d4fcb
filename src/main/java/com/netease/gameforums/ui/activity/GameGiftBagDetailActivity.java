/*
 * Shows one gift bag passed in by Intent and lets the user claim or dig a code for it. onCreate
 * binds the views and builds the loading and result dialogs. initGiftBag then fills the text,
 * title, remaining count and header image, and picks the visible button from mCurrentAction, which
 * also sets mAction. A click on the claim or dig button by a logged-in user runs GetCodeTask,
 * which sends the encrypted account to the server off the UI thread. When a code comes back,
 * onPostExecute stores it and shows the result popup through showGiftBagCode; after a first claim
 * it also switches mCurrentAction to MY_CODE and redraws through initGiftBag.
 */
package com.netease.gameforums.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.GiftBagItem;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.DialogTips;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.GiftBagListView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.CMSHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HtmlHelper;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.RC4Utils;
import com.netease.gameforums.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GameGiftBagDetailActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Intent extra keys for the parcelable GiftBagItem and for the int screen mode (DIG_CODE,
	 * GET_CODE or MY_CODE from GiftBagListView); a missing mode falls back to GET_CODE.
	 */
	public static final String KEY_FOR_GIFT_BAG_ITEM = "giftbag_item";
	public static final String KEY_FOR_ACTION = "action";
	private static final String TAG = GameGiftBagDetailActivity.class.getSimpleName();

	private ImageView mTopImageView;
	private LinearLayout mBodyLayout;
	private TextView mGiftTextView;
	private Button mGetCodeButton;
	private Button mDigCodeButton;
	private Button mNoCodeButton; // 无响应按钮
	/**
	 * Item shown on this screen; initGiftBag and GetCodeTask read it, and a successful fetch
	 * writes the code back into its libao_code.
	 */
	private GiftBagItem mGiftBagItem;
	private Dialog mProgressDialog;
	/**
	 * Result dialog reused for every successful fetch; showGiftBagCode rewrites its texts and its
	 * copy listener each time.
	 */
	private Dialog mPopupWindow;
	private LinearLayout mCopyCodeLayout;
	private TextView mActivationCodeTextView;
	private int mCurrentAction; // 在默认情况下，领到了礼包则显示复制按钮，领不到则不显示
	/**
	 * Code copied by both copy buttons; it comes from the item in MY_CODE mode or from the server
	 * reply.
	 */
	private String mGiftBagCode;
	private int mFetchCount = 0; // 已淘号次数
	/**
	 * Action string sent to the server with each request; initGiftBag sets it to ACTION_DIG_CODE
	 * only in DIG_CODE mode and to ACTION_GET_CODE otherwise.
	 */
	private String mAction = GiftBagListView.ACTION_GET_CODE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_giftbag_detail_layout);
		Commons.setBottomMargin(this); // 底部Menu

		setStatusBar(findViewById(R.id.common_titlebar));

		@SuppressWarnings("deprecation")
		TextView titleTextView = (TextView) findViewById(R.id.titlebar_title);
		titleTextView.setText("领取礼包");

		mBodyLayout = (LinearLayout) findViewById(R.id.giftbag_detail_body_layout);

		mGiftTextView = (TextView) findViewById(R.id.giftbag_detail_text);
		mGiftTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

		mActivationCodeTextView = (TextView) findViewById(R.id.tv_activation_code);
		mCopyCodeLayout = (LinearLayout) findViewById(R.id.llayout_copy_code);

		mTopImageView = (ImageView) findViewById(R.id.iv_top);

		mGetCodeButton = (Button) findViewById(R.id.get_gift_bag_btn);
		mDigCodeButton = (Button) findViewById(R.id.dig_gift_bag_btn);
		mNoCodeButton = (Button) findViewById(R.id.no_gift_bag_btn);

		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
		findViewById(R.id.btn_copy).setOnClickListener(this);
		mGetCodeButton.setOnClickListener(this);
		mDigCodeButton.setOnClickListener(this);

		// Both dialogs are created once here so that GetCodeTask and showGiftBagCode show and
		// cancel the same instances.
		mProgressDialog = new DialogLoading(this,"正在领号");
		mPopupWindow = new Dialog(this, R.style.NoTitleDialog);
		mPopupWindow.setContentView(R.layout.game_giftbag_popupwindow);

		Intent intent = getIntent();

		if (intent != null) {
			// A bad extra is only logged, and mGiftBagItem then stays null, so initGiftBag is
			// skipped and the screen keeps its layout defaults.
			try {
				mGiftBagItem = intent
						.getParcelableExtra(KEY_FOR_GIFT_BAG_ITEM);
				mCurrentAction = intent.getIntExtra(KEY_FOR_ACTION, GiftBagListView.GET_CODE);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		if (mGiftBagItem != null) {
			initGiftBag();
		}
	}

	/**
	 * Fills every view from mGiftBagItem and chooses the button set for mCurrentAction;
	 * onPostExecute calls it again after a claim so the UI moves to the claimed state.
	 */
	private void initGiftBag() {
		String html = mGiftBagItem.content;
		Spannable spannable = null;
		//加上转成html的try，保证不会出crash
		try{
			 // On success, the links in the parsed HTML go through HtmlHelper.replaceURLSpan, and
			 // LinkMovementMethod replaces the scrolling method set in onCreate. On failure,
			 // spannable stays null and the raw markup string is shown as plain text.
			 Spanned spannedText = Html.fromHtml(html);
			 spannable = new SpannableString(spannedText);
			 spannable = HtmlHelper.replaceURLSpan(this, spannable);
		}catch(Exception e){
			e.printStackTrace();
		}
		if(spannable != null) {
			mGiftTextView.setText(spannable);
			mGiftTextView.setMovementMethod(LinkMovementMethod.getInstance());//设置超链接可以点击
		}else{
			mGiftTextView.setText(html);		    
		}

		String name = mGiftBagItem.title;
		// Titles over 12 characters are cut, so a 15-character title shows only its first 12.
		if (name != null && name.length() > 12) {
			name = name.substring(0, 12);
		}
		((TextView) findViewById(R.id.tv_name)).setText(name);
		((TextView) findViewById(R.id.tv_count_left)).setText(String.valueOf(mGiftBagItem.remain_count));

		// The header image loads through Volley using the application's request queue and
		// ImageLruCache, with the gift drawable as both placeholder and error image; a URL that
		// fails verifyURL shows that drawable straight away.
		if (Commons.verifyURL(mGiftBagItem.bg_img)) {
			ImageLoader imageLoader = new ImageLoader(
					((GameServiceApplication) getApplicationContext())
							.getVolleyRequestQueue(), ImageLruCache
							.getInstance(getApplicationContext()));
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(mTopImageView,
					R.drawable.gift, R.drawable.gift);
			imageLoader.get(mGiftBagItem.bg_img, listener);
		} else {
			mTopImageView.setImageResource(R.drawable.gift);
		}

		// 针对不同的action显示不同的ui
		switch (mCurrentAction) {
		// Dig mode shows only the dig button, and its requests go out as ACTION_DIG_CODE.
		case GiftBagListView.DIG_CODE:
			mGetCodeButton.setVisibility(View.GONE);
			mDigCodeButton.setVisibility(View.VISIBLE);
			mNoCodeButton.setVisibility(View.GONE);
			mDigCodeButton.setText(getString(R.string.dig_account));// 已领取，点击淘号
			mCopyCodeLayout.setVisibility(View.GONE);
			mAction = GiftBagListView.ACTION_DIG_CODE;
			break;
		case GiftBagListView.GET_CODE:
			mCopyCodeLayout.setVisibility(View.GONE);
			// A remain_count of 0 replaces the claim button with the inactive button, which says
			// that all codes are gone.
			if(mGiftBagItem.remain_count == 0){
				// 已抢完
				mGetCodeButton.setVisibility(View.GONE);
				mDigCodeButton.setVisibility(View.GONE);
				mNoCodeButton.setVisibility(View.VISIBLE);
				mNoCodeButton.setText(getString(R.string.get_code_over));
				mCopyCodeLayout.setVisibility(View.GONE);
			}else {
				// 未领取
				mGetCodeButton.setVisibility(View.VISIBLE);
				mDigCodeButton.setVisibility(View.GONE);
				mNoCodeButton.setVisibility(View.GONE);
				mGetCodeButton.setText(getString(R.string.click_to_get_giftbag));// 马上点击领取
				mCopyCodeLayout.setVisibility(View.GONE);
			}

			mAction = GiftBagListView.ACTION_GET_CODE;
			break;
		case GiftBagListView.MY_CODE:
			// Already-claimed mode shows the stored code with its copy row and no action button,
			// so no new request can start from this state.
			mGiftBagCode = mGiftBagItem.libao_code;
			mGetCodeButton.setVisibility(View.GONE);
			mDigCodeButton.setVisibility(View.GONE);
			mNoCodeButton.setVisibility(View.VISIBLE);
			mNoCodeButton.setText(getString(R.string.got_code));

			mCopyCodeLayout.setVisibility(View.VISIBLE);
			mActivationCodeTextView.setText(mGiftBagCode);

			mAction = GiftBagListView.ACTION_GET_CODE;
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.get_gift_bag_btn:
			// Claim and dig share one task, and the server sees the difference only through
			// mAction. A user who is not logged in is sent to the login screen instead.
			if (AppDataHelper.getInstance(this).isLogin(this, false))
				new GetCodeTask().execute();
			else
				Commons.gotoLoginActivity(this);
			break;
		case R.id.dig_gift_bag_btn:
			if (AppDataHelper.getInstance(this).isLogin(this, false))
				new GetCodeTask().execute();
			else
				Commons.gotoLoginActivity(this);
			break;
		case R.id.btn_copy:
			onCopyPressed();
			break;
		default:
			break;
		}
	}

	private void onCopyPressed() {
		// Copies mGiftBagCode, which in MY_CODE mode is the item's stored code.
		Commons.copyClipboard(getApplicationContext(), mGiftBagCode);
		ToastUtils.showShort(this, getString(R.string.giftbag_copy_succeed));
	}

	/**
	 * Fetches a code for mGiftBagItem. The constructor runs on the UI thread, so the loading
	 * dialog is up before doInBackground starts, unless the activity is finishing.
	 */
	private class GetCodeTask extends AsyncTask<Void, Void, String> {
		public GetCodeTask() {
			if (!isFinishing())
				mProgressDialog.show();
		}

		@Override
		protected String doInBackground(Void... args) {
			// Waits 300 ms before the request; an interrupt is only logged, and the request still
			// goes out.
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			JSONObject postJSONObject = new JSONObject();
			AppDataHelper appDataHelper = AppDataHelper
					.getInstance(GameGiftBagDetailActivity.this);

			String result = null;
			try {
				postJSONObject.put("account",
						appDataHelper.getAccount(GameGiftBagDetailActivity.this));

				// The JSON {"account": ...} is turned into bytes, encrypted with RC4Utils using
				// the key from Commons.getRC4Key, Base64-encoded and passed through
				// Commons.getURLCode. The result goes into the URL with the item id, the stored
				// sid (empty if absent) and mAction. Any exception here leaves result null, which
				// onPostExecute shows as a network-error toast.
				byte[] encryptedData = RC4Utils.encryptData(postJSONObject.toString().getBytes(),
						Commons.getRC4Key(getApplicationContext()));
				String base64Data = Base64Utils.encode(encryptedData);
				String code_data = Commons.getURLCode(base64Data);
				String sid = appDataHelper.getString("sid", "");

				String url = CMSHelper.getGiftCode(
						GameGiftBagDetailActivity.this, mGiftBagItem.id, code_data,
							sid, mAction);

				result = HttpHelper.doHttpGet(url);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cancel is guarded so that a dialog whose window is gone does not stop the result
			// from being handled.
			try {
				mProgressDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Set before the result is checked, so the gift bag list is flagged for refresh after
			// every attempt, successful or not.
			GameGiftBagActivity.sNeedRefresh = true;
			if (result != null) {
				try {
					LogHelper.i(TAG, result);
					JSONObject totalJSONObject = new JSONObject(result);
					String code = totalJSONObject.optString("libao_code");
					int fetch_count = totalJSONObject.optInt("fetch_count");
					// A non-empty libao_code counts as success; fetch_count is 0 when absent and
					// only shows in the dig popup.
					if (code.length() != 0) {
						mGiftBagCode = code;
						mGiftBagItem.libao_code=code;
						mFetchCount = fetch_count;
						showGiftBagCode();
						// showGiftBagCode runs first, while mCurrentAction is still GET_CODE, so
						// the popup uses the claim texts; only then does the mode switch to
						// MY_CODE. In dig mode the mode is kept, so the user can dig again.
						if (mCurrentAction == GiftBagListView.GET_CODE) {
							mCurrentAction = GiftBagListView.MY_CODE;
							initGiftBag();// 如果领到后更新ui
						}
					} else {
						// When the code is empty, the server's status string becomes the dialog
						// message.
						String errorStr = totalJSONObject.optString("status");
						String title = getString(R.string.gift_bag_tips);
						try {
							new DialogTips(GameGiftBagDetailActivity.this, title,errorStr).show();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				} catch (JSONException e) {
					// A reply that is not valid JSON gets the same toast as no reply at all.
					e.printStackTrace();
					new GSToastBottom(GameGiftBagDetailActivity.this, "网络不给力> <",
							Toast.LENGTH_LONG).show();
				}

			} else {
				new GSToastBottom(GameGiftBagDetailActivity.this, "网络不给力> <",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Fills the result popup for the current mode and shows it; it must run before mCurrentAction
	 * changes, because the switch picks the texts by mode.
	 */
	private void showGiftBagCode() {
		switch (mCurrentAction) {
		case GiftBagListView.GET_CODE:
			(((TextView) mPopupWindow.findViewById(R.id.title_textview)))
					.setText(getString(R.string.get_code_succeed));
			(((TextView) mPopupWindow.findViewById(R.id.content_textview)))
					.setText(getString(R.string.get_code_succeed_content));
			(((TextView) mPopupWindow.findViewById(R.id.tips_textview))).setText("请尽快使用，" + mGiftBagItem.to_dig_hour + "小时会进入淘号");
			mPopupWindow.findViewById(R.id.dig_count_textview).setVisibility(View.GONE);
			break;
		// Dig mode also shows how many times the code has been dug, from mFetchCount; for example,
		// a fetch_count of 3 gives "已淘3次".
		case GiftBagListView.DIG_CODE:
			(((TextView) mPopupWindow.findViewById(R.id.title_textview)))
					.setText(getString(R.string.dig_code_succeed));
			(((TextView) mPopupWindow.findViewById(R.id.content_textview)))
					.setText(getString(R.string.dig_code_succeed_content));
			(((TextView) mPopupWindow.findViewById(R.id.tips_textview)))
					.setText(getString(R.string.dig_code_succeed_tips));
			mPopupWindow.findViewById(R.id.dig_count_textview).setVisibility(View.VISIBLE);
			(((TextView) mPopupWindow.findViewById(R.id.dig_count_textview)))
					.setText("已淘" + mFetchCount + "次");
			break;
		}

		// The popup width is 85% of the body layout's width, truncated to int, so a 1000 px body
		// gives 850 px.
		mPopupWindow.getWindow().setLayout((int) (mBodyLayout.getWidth() * .85),
				ViewGroup.LayoutParams.WRAP_CONTENT);

		((TextView) mPopupWindow.findViewById(R.id.tv_activation_code))
				.setText(mGiftBagCode);
		// The listener is set again on each showing and replaces the previous one; it copies the
		// code, shows a toast and closes the popup.
		mPopupWindow.findViewById(R.id.btn_copy).setOnClickListener(
				new View.OnClickListener() {
					@SuppressLint("NewApi")
                    @Override
					public void onClick(View v) {
						Commons.copyClipboard(getApplicationContext(),
								mGiftBagCode);
						new GSToastBottom(GameGiftBagDetailActivity.this,
								getString(R.string.giftbag_copy_succeed),
								Toast.LENGTH_SHORT).show();
						try {
							mPopupWindow.cancel();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		// show is guarded so that a popup raised after the activity has gone only logs the error.
		try {
			mPopupWindow.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
