/*
 * Shows the profile of the customer-service agent bound to the current account and game. On create
 * it draws a cached JSON copy from the local common store. Each onResume starts GetGmProfileTask,
 * which fetches a fresh copy, writes it back to that store and redraws the header, brief text and
 * up to three thumbnails. The fields mGmProfile, mNoData and mLoadingWidgetShow are shared by the
 * cache path and the network path: whichever path yields a profile clears mNoData and hides the
 * loading overlay, and if neither does, the overlay turns into a failure screen that retries on
 * touch. A broadcast receiver registered in onStart updates the online status from push messages,
 * and the bottom rows open the dynamic and chat screens or request a phone number to dial.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.GmProfile;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.GmProfileView;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.ui.widget.RoundedImageView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.ImageUtils;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.RC4Utils;
import com.netease.gameforums.util.StatisticsUtils;
import com.netease.gameforums.util.VIPChatUtils;
import com.netease.gameforums.util.VIPUrlHelper;
import com.netease.pushservice.core.ServiceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的客服资料页面.
 */
public class MyGmProfileActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = MyGmProfileActivity.class.getSimpleName();
	private ImageLoader mImageLoader;
	
	private GmProfile mGmProfile;
	private GmProfileView mGmProfileView;
	/**
	 * Three thumbnail slots filled in order from the profile's image URLs; slots past the URL
	 * count are hidden.
	 */
	private RoundedImageView[] mDynamicImages;
	private TextView mBriefTv;
	private ImageView mRedDotImageView;
	
	private RelativeLayout mDynamicLayout;
	private RelativeLayout mSendMsgLayout;
	private RelativeLayout mCallLayout;
	private View mBottomDiviver;
	/**
	 * Progress dialog shown while CallPhoneTask runs; that task's onPostExecute cancels it.
	 */
	private Dialog mDialog;
	
	/**
	 * Starts true in initData and is set false once the cache or the network yields a profile;
	 * nothing sets it back, so after one success a failed refresh keeps the old content instead of
	 * showing the failure screen.
	 */
	private boolean mNoData;//标志页面有无数据
	/**
	 * Set only by showLoadingWidget and hideLoadingWidget, so the loaders hide the overlay only
	 * when it is actually showing.
	 */
	private boolean mLoadingWidgetShow;
    
	private LoadingWidget mLoadingWidget;
	private LinearLayout mBodyLayout;
	private LinearLayout mBottomLayout;
	private AppDataHelper mAppDataHelper;
	
	private BroadcastReceiver mNotificationReceiver; //推送消息的监听器
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order of the calls below matters: mAppDataHelper must exist before initView reads
		// preferences, and getDataFromDb needs both the image loader from initData and the views
		// from initView.
		setContentView(R.layout.my_gm_profile);
		setStatusBar(findViewById(R.id.common_titlebar));
		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		initData();
		initView();
		getDataFromDb(); 
	}
	
	
	private void initData() {
		mImageLoader = new ImageLoader(((GameServiceApplication) getApplication())
				.getVolleyRequestQueue(), ((GameServiceApplication) getApplication())
				.getImageCache());
		mNoData = true;
		mLoadingWidgetShow = false;
	}

	private void initView() {
		((TextView)findViewById(R.id.titlebar_title)).setText(getString(R.string.my_gm));
		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
		mGmProfileView = (GmProfileView)findViewById(R.id.gmv_gmprofile_top);
		mBriefTv = (TextView)findViewById(R.id.tv_gmprofile_what);
		mRedDotImageView =	(ImageView)findViewById(R.id.send_message_red_dot);

		mDynamicImages = new RoundedImageView[3];
		mDynamicImages[0] = (RoundedImageView)findViewById(R.id.iv_gmprofile_image1);
		mDynamicImages[1] = (RoundedImageView)findViewById(R.id.iv_gmprofile_image2);
		mDynamicImages[2] = (RoundedImageView)findViewById(R.id.iv_gmprofile_image3);
		
		mDynamicLayout = (RelativeLayout)findViewById(R.id.rlayout_gmprofile_dynamic);
		mSendMsgLayout = (RelativeLayout)findViewById(R.id.rlayout_gmprofile_send);
		mCallLayout = (RelativeLayout)findViewById(R.id.rlayout_gmprofile_call);
		mBottomDiviver = findViewById(R.id.bottom_diviver);
		
		// The preference holds "account,flag", for example "u1,true"; the call row and its divider
		// become visible only when there are exactly two parts, the first equals the current
		// account and the second is "true". Otherwise they keep the layout's default visibility.
		String hasPhone = mAppDataHelper.getString("account_hasphone",
				null);
		if (hasPhone != null) {
			String[] infoStrings = hasPhone.split(",");
			String account = mAppDataHelper.getAccount(this);
			if (infoStrings.length == 2 && infoStrings[0].equals(account)
					&& infoStrings[1].equals("true")) {
				mCallLayout.setVisibility(View.VISIBLE);
				mBottomDiviver.setVisibility(View.VISIBLE);
			}
		}
		
		mDynamicLayout.setOnClickListener(this);
		mSendMsgLayout.setOnClickListener(this);
		mCallLayout.setOnClickListener(this);
		
		mLoadingWidget = (LoadingWidget)findViewById(R.id.gm_loading_view);
		mBodyLayout = (LinearLayout)findViewById(R.id.llayout_body);
		mBottomLayout = (LinearLayout)findViewById(R.id.llayout_gmprofile_bottom);
		
		
		// Tapping the avatar opens the image viewer with the URL repeated as a one-item list, for
		// example "a.jpg;ImageList=a.jpg".
		mGmProfileView.setOnAvatarClickListener(new GmProfileView.AvatarClickListener() {
			
			@Override
			public void OnClick(String url) {
				Intent intent = new Intent(MyGmProfileActivity.this,
						 ImageViewerActivity.class);
				intent.putExtra("url", url + ";ImageList=" + url);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The receiver is created and registered only on the first onStart; later onStart calls
		// reuse it.
		if (mNotificationReceiver == null) {
			setReceiver();
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes on every resume without resetting the overlay; getDataFromDb has already shown
		// the spinner if no cached profile was found.
		loadGmProfile(false);
		// The red dot and the agent status are reread from stored values on each resume, because
		// other screens may have changed them.
		setRedDot();
		setGmStatus();
	}
	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver was never registered; the try keeps such a
		// failure from skipping super.onDestroy.
		try {
			ServiceManager serviceManager = ServiceManager.getInstance();
			serviceManager.removeEventHandler(this);
			unregisterReceiver(mNotificationReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	
	
	private void setReceiver(){
		IntentFilter notificationFilter = new IntentFilter();
		notificationFilter.addAction("yxzs.163.com_G7");
		
		mNotificationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String topic = intent.getStringExtra("topic");
				String message = intent.getStringExtra("message");

				LogHelper.i(TAG, "message topic-->" + topic);
				LogHelper.i(TAG, "message content-->" + message);
				// 按主题接收消息
				if (topic.endsWith("specify")) {
					// 调用SDK ack接口，确认已接收到推送消息
					ServiceManager.getInstance().ackMessage(
							MyGmProfileActivity.this, "yxzs.163.com", message);
					// 解析状态消息并更新客服在线状态
					try {
						// Expected shape: a JSON array whose first element has a "message" object
						// with a "content" string, which is itself JSON with "type" and "content".
						// Only type "STATUS" changes the shown status, and parse errors are logged
						// and ignored.
						String innerMessage = new JSONArray(message)
								.getJSONObject(0).getJSONObject("message")
								.optString("content");
						JSONObject messageObject = new JSONObject(innerMessage);
						if (messageObject.optString("type").equals("STATUS")) {
							String status = messageObject.optString("content");
							mGmProfileView.setStatus(status);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		registerReceiver(mNotificationReceiver, notificationFilter);
		
	}
	
	private void setGmStatus(){
		String gameId = String.valueOf((mAppDataHelper).getInt(
				"select_game_id", 0));
		String kfId = mAppDataHelper.getString("bind_gm_id", "");
		// For game 12 and agent "k9" the key is "gameid_kfid_12_k9"; a missing or empty stored
		// value leaves the current status unchanged.
		String key = "gameid_kfid_" + gameId + "_" + kfId;
		String status = Commons.queryCommon(this, key);
		if (status != null && !status.isEmpty()) {
			mGmProfileView.setStatus(status);
		}
	}
	

	private void loadGmProfile(boolean showLoading) {

		// True only for the retry touch on the failure screen, which resets the overlay from the
		// error image back to the spinner before the new fetch.
		if (showLoading) {
			showLoadingWidget();
			mLoadingWidget.hideStateImage();// 隐藏错误图片，显示旋转图片
			mLoadingWidget.showLoadingImage();
			mLoadingWidget.setText(getString(R.string.loading_text));
		}

		new GetGmProfileTask().execute();
	}
	
	private void showLoadingWidget(){
		mLoadingWidget.setVisibility(View.VISIBLE);
		// The body uses INVISIBLE rather than GONE, so it keeps its layout space while the overlay
		// is drawn.
		mBodyLayout.setVisibility(View.INVISIBLE);
		mBottomLayout.setVisibility(View.INVISIBLE);
		mLoadingWidgetShow = true;
	}
	
	private void hideLoadingWidget(){
		mLoadingWidget.setVisibility(View.GONE);
		mBodyLayout.setVisibility(View.VISIBLE);
		mBottomLayout.setVisibility(View.VISIBLE);
		mLoadingWidgetShow = false;
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.titlebar_back_btn:
				onBackPressed();
				break;
	
			case R.id.rlayout_gmprofile_dynamic://动态或者写真集
				Intent intentToManageDynamic = new Intent(this, ManagerDynamicActivity.class);
				// Passes the loaded profile to the next screen as its JSON string under "value".
				intentToManageDynamic.putExtra("value", mGmProfile.getJsonString());
				startActivity(intentToManageDynamic);
				StatisticsUtils.logEvent(getApplicationContext(),"408", "写真集");
				break;
	
			case R.id.rlayout_gmprofile_send:
				// Writing ",,false" clears the unread flag: it splits into three parts, but the
				// empty game field and "false" never match in setRedDot, so the dot is hidden on
				// the next resume.
				mAppDataHelper.putString("have_message_from_manager2", ",," + false);
				Intent intent = new Intent(this, ManagerOnlineActivity.class);
				intent.putExtra("value", mGmProfile.getJsonString());
				startActivity(intent);
				StatisticsUtils.logEvent(getApplicationContext(),"406", "发消息");
				break;
				
			case R.id.rlayout_gmprofile_call:
				// The task starts before mDialog is created, but its onPostExecute runs on the
				// main thread after this click handler returns, so the dialog exists by the time
				// it is cancelled.
				CallPhoneTask callPhoneTask = new CallPhoneTask();
				callPhoneTask.execute();
				
				mDialog = new DialogLoading(
						this,	getResources().getString(R.string.call_phone_tips));
				mDialog.show();
				StatisticsUtils.logEvent(getApplicationContext(),"407", "打电话");
				break;
			default:
				break;
		}

	}

	/**
	 * 从数据库中获取客服资料并展示在界面上
	 * */
	private void getDataFromDb() {
		// The spinner overlay is shown unless it is already up, and it is hidden only if a cached
		// profile is parsed.
		if (!mLoadingWidgetShow) {
			showLoadingWidget();
			mLoadingWidget.hideStateImage();// 隐藏错误图片，显示旋转图片
			mLoadingWidget.showLoadingImage();
			mLoadingWidget.setText(getString(R.string.loading_text));
		}

		String gmid = AppDataHelper.getInstance(this).getString(
				"bind_gm_id", null);
		if (gmid != null) {
			// Cached profiles are keyed by agent id; GetGmProfileTask writes them under
			// mGmProfile.gmid.
			String value = Commons.queryCommon(getApplicationContext(), gmid);
			LogHelper.i(TAG, "db" + value);
			if (value != null) {
				try {
					JSONObject object = new JSONObject(value);
					mGmProfile = new GmProfile(object);

					if (mGmProfile != null) {
						mGmProfileView.setData(mGmProfile);
						mBriefTv.setText(mGmProfile.brief);
						int len = 0;
						if (mGmProfile.imageUrls != null) {
							len = mGmProfile.imageUrls.length;
						}

						// Fills the first min(len, 3) slots with 140x120 crop URLs, using the
						// default image for URLs that fail verification. With five URLs three are
						// shown; with one URL slot 0 is shown and the next loop hides slots 1 and
						// 2.
						for (int i = 0; i < len && i < mDynamicImages.length; i++) {
							String imageUrl = ImageUtils.convertToCropImgUrl(
									mGmProfile.imageUrls[i], 140, 120);
							mDynamicImages[i].setVisibility(View.VISIBLE);
							if (Commons.verifyURL(imageUrl)) {
								ImageLoader.ImageListener imageListener = ImageLoader
										.getImageListener(mDynamicImages[i],
												R.drawable.default_img_background,
												R.drawable.default_img_background);
								mImageLoader.get(imageUrl, imageListener);
							} else {
								mDynamicImages[i]
										.setImageResource(R.drawable.default_img_background);
							}
						}

						for (int i = len; i < mDynamicImages.length; i++) {
							mDynamicImages[i].setVisibility(View.GONE);
						}
					
						mNoData = false;	
						if (mLoadingWidgetShow) {
							hideLoadingWidget();
						}					
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	private void setRedDot(){
		// The stored value is "game,kf,flag", for example "12,k9,true"; the dot is shown only when
		// there are three parts matching the selected game id, the bound agent and "true".
		String hasMessage = mAppDataHelper.getString(
				"have_message_from_manager2", null);
		boolean has = false;
		if (hasMessage != null) {
			String[] data = hasMessage.split(",");
			if (data.length == 3) {
				int game = mAppDataHelper.getInt(
						"select_game_id", 0);
				String kf = mAppDataHelper.getString(
						"bind_gm_id", "");
				if (data[0].equals(String.valueOf(game)) && data[1].equals(kf)
						&& data[2].equals("true")) {
					has = true;
				}
			}
		}

		if (has) {
			mRedDotImageView.setVisibility(View.VISIBLE);
		} else {
			mRedDotImageView.setVisibility(View.GONE);
		}
	}
	
	// 拨打电话
		class CallPhoneTask extends AsyncTask<Void, Void, String> {

			@Override
			protected String doInBackground(Void... params) {

				// Builds {"account": ...}, encrypts it with RC4Utils using the key from Commons,
				// Base64-encodes it and URL-encodes it. If any step throws, data stays null and
				// the request is still sent.
				String game = String.valueOf(mAppDataHelper.getInt(
						"select_game_id", 0));
				String sid = mAppDataHelper.getString("sid", "");
				String data = null;
				try {
					JSONObject json = new JSONObject();
					json.put("account", mAppDataHelper.getAccount(MyGmProfileActivity.this));
					byte[] encryptedData = RC4Utils.encryptData(json
							.toString().getBytes(), Commons.getRC4Key(
									getApplicationContext()));

					data = Commons.getURLCode(
							Base64Utils.encode(encryptedData), "UTF-8");

				} catch (Exception e) {
					e.printStackTrace();
				}

				return HttpHelper.doHttpGet(VIPUrlHelper.getCallPhoneUrl(
						MyGmProfileActivity.this, sid, data, game));
			}

			@Override
			protected void onPostExecute(String result) {
				// Closes the progress dialog first, whatever the outcome.
				try{
					mDialog.cancel();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				// A null response only closes the dialog. Code 200 dials "tel:" plus the returned
				// phone, and any other code or unparsable JSON shows the failure toast.
				if (result != null) {
					LogHelper.i(TAG, result);
					try {
						JSONObject resultObject = new JSONObject(result);
						if (resultObject.optInt("code") == 200) {
							String phone = resultObject.optString("phone");
							Intent intent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + phone));
							startActivity(intent);
						}
						else {
							new GSToastBottom(
									MyGmProfileActivity.this,
									getResources().getString(
											R.string.call_phone_fail), 0).show();
						}
					} catch (JSONException e) {
						new GSToastBottom(
								MyGmProfileActivity.this,
								getResources().getString(
										R.string.call_phone_fail), 0).show();

						e.printStackTrace();
					}

				}

			}
		}
	
	
	class GetGmProfileTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Reads the chat base URL, the bound agent id and the session id from stored
			// preferences.
			String url = AppDataHelper.getInstance(MyGmProfileActivity.this)
					.getString("chat_url", null);
			String gmid = AppDataHelper.getInstance(MyGmProfileActivity.this)
					.getString("bind_gm_id", null);
			String sid = AppDataHelper.getInstance(MyGmProfileActivity.this)
					.getString("sid","");

			JSONObject object = new JSONObject();
			String data = "";
			try {
				object.put(
						"account",
						AppDataHelper.getInstance(MyGmProfileActivity.this)
								.getAccount(MyGmProfileActivity.this));

				byte[] eData = RC4Utils.encryptData(object.toString()
						.getBytes(),Commons.getRC4Key(MyGmProfileActivity.this));
				String base64Data = Base64Utils.encode(eData);
				data = Commons.getURLCode(base64Data, "UTF-8");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// Without a base URL and an agent id no request is made and the task reports failure.
			// The query template is appended to the base URL, then String.format fills in the game
			// id from the selected game item, the agent id, the sid and the encoded data.
			if (url != null && gmid != null) {
				StringBuilder sb = new StringBuilder(url);
				sb.append("action=getKfList&game=%d&kf=%s&sid=%s&data=%s");
				int gameid = Commons.getSelectedGameItem(MyGmProfileActivity.this).id;
				url = String.format(sb.toString(), gameid, gmid,
						sid, data);
				// 只记录请求模板，不记录sid等会话数据
				LogHelper.i(TAG, sb.toString());
				String jsonString = HttpHelper.doHttpGet(url);
				if (jsonString != null) {
					try {
						LogHelper.i(TAG, jsonString);
						JSONObject jsonObj = new JSONObject(jsonString);
						// Only the first entry of the "data" array is used. mGmProfile is assigned
						// here on the background thread and read by onPostExecute on the main
						// thread after this method returns.
						JSONArray list = jsonObj.getJSONArray("data");
						JSONObject obj = list.getJSONObject(0);
						mGmProfile = new GmProfile(obj);
						String status = obj.optString("onlineStatus");
						// The fetched online status is also saved through VIPChatUtils.
						VIPChatUtils.saveManagerStatus(MyGmProfileActivity.this, status);
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
						return false;
					}

				}

			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				String value = mGmProfile.getJsonString();
				// Writes the fresh profile to the cache that getDataFromDb reads on the next
				// create.
				Commons.insertOrReplaceCommon(getApplicationContext(), mGmProfile.gmid, value);
				// 缓存客服头像地址
				int gameId = mAppDataHelper.getInt("select_game_id", 0);
				String account = mAppDataHelper.getAccount(MyGmProfileActivity.this);
				// Stored as "account,gameId,avatarUrl" so the avatar can be matched to the same
				// account and game elsewhere.
				AppDataHelper.getInstance(MyGmProfileActivity.this).putString(
						"account_gameid_gm_avatar_url",
						account + "," + gameId + "," + mGmProfile.avatarUrl);
				mGmProfileView.setData(mGmProfile, true);
				mBriefTv.setText(mGmProfile.brief);
				int len = 0;
				if (mGmProfile.imageUrls != null) {
					len = mGmProfile.imageUrls.length;
				}

				// Fills the thumbnail slots the same way as getDataFromDb: at most three, cropped
				// to 140x120, with the default image for URLs that fail verification.
				for (int i = 0; i < len && i < mDynamicImages.length; i++) {
					String imageUrl = ImageUtils.convertToCropImgUrl(
							mGmProfile.imageUrls[i], 140, 120);
					mDynamicImages[i].setVisibility(View.VISIBLE);
					if (Commons.verifyURL(imageUrl)) {
						ImageLoader.ImageListener imageListener = ImageLoader
								.getImageListener(mDynamicImages[i],
										R.drawable.default_img_background,
										R.drawable.default_img_background);
						mImageLoader.get(imageUrl, imageListener);
					} else {
						mDynamicImages[i]
								.setImageResource(R.drawable.default_img_background);
					}
				}

				for (int i = len; i < mDynamicImages.length; i++) {
					mDynamicImages[i].setVisibility(View.GONE);
				}
		
				mNoData = false;	
				
				if (mLoadingWidgetShow) {
					hideLoadingWidget();
				}				
			} 
					
			// Runs after both success and failure, but fires only when no profile has ever been
			// shown. The touch listener retries on ACTION_DOWN and returns true, so the overlay
			// consumes every touch.
			if (mNoData) {
				showLoadingWidget();
				mLoadingWidget.hideLoadingImage();// 隐藏旋转图片，显示错误图片
				mLoadingWidget.showStateImage();
				mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
				mLoadingWidget.setText(getString(R.string.loading_fail));
				mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							loadGmProfile(true);
						}
						return true;
					}
				});
			}
			super.onPostExecute(result);
		}

	}
	
}
