/*
 * Lists recommended games fetched as a JSON array and shows those with a banner image in a
 * rotating Banner. From the list, the user can open a detail page, start an installed game, or
 * download one through DownloadService. onCreate snapshots the launcher package names into
 * mLocalGameList. GetGameInfosTask then parses the array off the main thread into mGameInfos and
 * mBannerList, flagging installed games with 1, and onPostExecute swaps mGameInfos into mGameList
 * and fills the banner. onResume re-snapshots installed packages and recomputes every flag, so
 * button labels follow installs made elsewhere. DownloadService is started in onStart and stopped
 * in onStop only under the conditions checked there.
 */
package com.netease.gameforums.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.DownloadService;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.BannerItem;
import com.netease.gameforums.model.GameInfo;
import com.netease.gameforums.ui.widget.Banner;
import com.netease.gameforums.ui.widget.RoundedImageView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ExternalStorageUtils;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.ImageUtils;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.StatisticsUtils;
import com.netease.gameforums.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameRecommendActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "GameRecommendActivity";
	/**
	 * Gates the info logs in onCreate and getView.
	 */
	private static final boolean LOG = true;
	private final static String GAMEURL = "http://portal.example/goodgame.html";

	private LinearLayout mBackBtn;
	private Banner mBanner;
	private ListView mListView;
	private List<GameInfo> mGameList; // 游戏列表的游戏信息
	private List<GameInfo> mGameInfos; // 从网络加载的游戏信息
	private List<GameInfo> mBannerList; // 广告栏游戏列表
	/**
	 * Written on the main thread by queryLocalGame and read in doInBackground. queryLocalGame
	 * replaces the whole reference instead of mutating the list, so a reader holding the old
	 * reference sees a complete list.
	 */
	private volatile List<String> mLocalGameList;
	private ImageLoader mImageLoader;
	private ListViewAdapter mAdapter;
	private Intent mServiceIntent;
	/**
	 * Only the list item click sets this, and onResume clears it. It stops onStop from stopping
	 * the service while the user is moving to a detail page.
	 */
	private boolean mEnterDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.game_recommend_layout);
		setStatusBar(findViewById(R.id.common_titlebar));

		initData();
		initView();
		setListener();
		queryLocalGame(); // the task marks installed games from this list
		new GetGameInfosTask().execute();
		if (LOG) {
			LogHelper.i(TAG, "=============>onCreate");
		}
	}

	@Override
	protected void onStart() {
		// Started on every onStart; calling startService on a running service only delivers
		// another start request.
		mServiceIntent = new Intent(this, DownloadService.class);
		startService(mServiceIntent);
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mEnterDetail = false;
		queryLocalGame();
		// mGameList is empty until the task finishes, so this loop does nothing on the first
		// resume. Afterwards each flag is recomputed, so a game uninstalled while away goes back
		// to 0 and shows the download label.
		for (GameInfo info : mGameList) {
			info.flag = mLocalGameList.contains(info.pkgName) ? 1 : 0;
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 初始化所需要的资源
	 */
	private void initData() {
		mGameList = new ArrayList<GameInfo>();
		mGameInfos = new ArrayList<GameInfo>();
		mLocalGameList = new ArrayList<String>();
		// Shares the application's Volley queue and image cache.
		mImageLoader = new ImageLoader(
				((GameServiceApplication) this.getApplication())
						.getVolleyRequestQueue(),
				((GameServiceApplication) this.getApplication())
						.getImageCache());
		mBannerList = new ArrayList<GameInfo>();
	}

	/**
	 * 初始化xml各控件
	 */
	private void initView() {
		((TextView) findViewById(R.id.titlebar_title))
				.setText(R.string.game_recommend);
		mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mBanner = (Banner) findViewById(R.id.banner_gamerecommend_ad);
		mListView = (ListView) findViewById(R.id.lv_gamerecommend_gamelist);
		mAdapter = new ListViewAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setDividerHeight(0);
	}

	/**
	 * 初始化轮播广告
	 */
	private void initBanner() {
		List<BannerItem> itemList = new ArrayList<BannerItem>();
		// Each BannerItem id is its index in mBannerList, imgUrl is the raw bannerImgUrl, and
		// imgId is the placeholder drawable.
		for (int i = 0; i < this.mBannerList.size(); i++) {
			BannerItem item = new BannerItem();
			item.id = i;
			item.imgUrl = this.mBannerList.get(i).bannerImgUrl;
			item.imgId = R.drawable.default_img_background;
			itemList.add(item);
		}
		this.mBanner.setBannerData(itemList);
	}

	/**
	 * 为各控件添加点击监听事件
	 */
	private void setListener() {
		mBackBtn.setOnClickListener(this);
		mBanner.setOnClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent();
				// The item comes from the adapter, which reads mGameList; the position is also
				// sent as an extra.
				GameInfo item = (GameInfo) parent.getAdapter().getItem(position);
				Bundle bundle = new Bundle();
				bundle.putParcelable("GameInfo", item);
				intent.putExtras(bundle);
				intent.putExtra("position", position);
				intent.setClass(GameRecommendActivity.this,
						GameDetailActivity.class);
				// Set before startActivity so that the onStop triggered by leaving this screen
				// keeps the service running.
				mEnterDetail = true;
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.banner_gamerecommend_ad: {
			BannerItem item = this.mBanner.getCurrentItem();
			int width = getResources().getDimensionPixelSize(
					R.dimen.banner_image_width);
			int height = getResources().getDimensionPixelSize(
					R.dimen.banner_image_height);
			// A game matches when its bannerImgUrl, scaled by ImageUtils.convertToScaledImgUrl to
			// the banner dimensions, equals the current item's imgUrl. Each match starts a detail
			// screen.
			for (int i = 0; i < this.mGameList.size(); i++) {
				if (ImageUtils.convertToScaledImgUrl(
						this.mGameList.get(i).bannerImgUrl, width, height)
						.equals(item.imgUrl)) {
					Bundle bundle = new Bundle();
					bundle.putParcelable("GameInfo", this.mGameList.get(i));
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(this, GameDetailActivity.class);
					this.startActivity(intent);
				}
			}

			break;
		}
		case R.id.titlebar_back_btn: {
			onBackPressed();
			break;
		}
		}
	}

	/**
	 * 查询本地游戏
	 */
	private void queryLocalGame() {
		PackageManager manager = this.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);//查询所有可启动的应用
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> list = manager.queryIntentActivities(mainIntent, 0);
		// A new list is built and then swapped in, so the background task never sees a half-filled
		// list. A package with several launcher activities appears more than once, which does not
		// affect the contains/equals checks.
		if (mLocalGameList != null) {
			List<String> localGameList = new ArrayList<String>();
			for (ResolveInfo reInfo : list) {
				String pkgName = reInfo.activityInfo.packageName;
				localGameList.add(pkgName);
			}
			mLocalGameList = localGameList;
		}

	}

	/**
	 * 从网络加载游戏信息
	 */
	private void getGameInfos() {

		// The URL comes from AppDataHelper under "good_game", falling back to GAMEURL.
		String url = AppDataHelper.getInstance(this).getString("good_game",
				GAMEURL);

		if (Commons.verifyURL(url)) {
			// This runs on the background thread. A null response leaves both lists unchanged.
			String jsonString = HttpHelper.doHttpGet(url);
			if (jsonString != null) {
				try {

					JSONArray array = new JSONArray(jsonString);
					// Copying the reference makes the whole loop use one snapshot, even if
					// queryLocalGame replaces the field meanwhile.
					List<String> localGameList = mLocalGameList;

					// A JSONException ends the loop, but games already added are kept. A game not
					// found among installed packages keeps the flag its constructor gave it.
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						GameInfo gameInfo = new GameInfo(jsonObject);
						for (int j = 0; j < localGameList.size(); j++) {
							if (localGameList.get(j).equals(gameInfo.pkgName)) {
								gameInfo.flag = 1; // 已安装
								break;
							}
						}
						// Every parsed game goes to the list, but only those with a verifiable
						// bannerImgUrl go to the banner.
						mGameInfos.add(gameInfo);
						if (Commons.verifyURL(gameInfo.bannerImgUrl)) { // 有banner图片才加入广告栏
							this.mBannerList.add(gameInfo);
						}
					}

				} catch (JSONException e) {
					LogHelper.e(TAG, e.toString());
				}
			}
		}
	}

	/**
	 * 为ListView适配的异步加载数据
	 */
	private class GetGameInfosTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			getGameInfos();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			initBanner();
			// After this assignment mGameList and mGameInfos are the same list object, and the
			// adapter reads mGameList.
			mGameList = mGameInfos;
			mAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}

	}

	/**
	 * 游戏列表适配器
	 */
	private class ListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private Context mContext = null;
		private int mIconSize;

		public ListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.mContext = context;
			// Used as both width and height of the scaled icon URL requested in getView.
			mIconSize = getResources().getDimensionPixelSize(
					R.dimen.game_icon_image_size);
		}

		@Override
		public int getCount() {
			return mGameList.size();
		}

		@Override
		public Object getItem(int position) {
			return mGameList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.game_recommend_listview_item, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GameInfo gameInfo;
			gameInfo = (GameInfo) getItem(position);
			if (gameInfo != null) {
				holder.titleTv.setText(gameInfo.name);
				holder.textTv.setText(gameInfo.summary);
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(
						holder.iconIv, R.drawable.default_icon_background,
						R.drawable.default_icon_background);
				if (Commons.verifyURL(gameInfo.iconUrl)) {
					if (LOG) {
						LogHelper.i(TAG, gameInfo.name + " " + gameInfo.iconUrl);
					}
					// The icon is requested at a square size of mIconSize pixels through the
					// scaled URL.
					mImageLoader.get(ImageUtils.convertToScaledImgUrl(
							gameInfo.iconUrl, mIconSize, mIconSize), listener);
				} else {
					holder.iconIv
							.setImageResource(R.drawable.default_icon_background);
				}

				holder.startGameBtn.setTag(position);
				holder.iconIv.setTag(position);
				// Flag 0 shows the free-download label and 1 shows the start label. Any other
				// value leaves whatever text the recycled button had.
				switch (gameInfo.flag) {
				case 0:// 未下载
					holder.startGameBtn.setText(getResources().getString(
							R.string.download_free));
					break;
				case 1:// 已下载
					holder.startGameBtn.setText(getResources().getString(
							R.string.start_right));
					break;
				}
			}

			// A new listener is set on each bind and captures this position. It reads mGameList at
			// click time, so it sees flags updated later by onResume.
			holder.startGameBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An installed game shows a toast and is launched by its package name through
					// Commons.startGame.
					if (mGameList.get(position).flag == 1) {
						ToastUtils.showShort(
								mContext,
								getResources().getString(
										R.string.start_game)
										+ mGameList.get(position).name);
						Commons.startGame(mContext, mGameList.get(position).pkgName);
					} else {
						//检查内存卡状态
						if (!ExternalStorageUtils.IsSDCardExist()) {
							ToastUtils.showShort(
									mContext,
									getResources().getString(
											R.string.gamerecommand_no_storage_card_hint));
							return;
						}
						
						ToastUtils.showShort(
								mContext,
								getResources().getString(
										R.string.start_download)
										+ mGameList.get(position).name);
						Log.i(TAG,
								"startService download apk "
										+ mGameList.get(position).name);
						// Passes the download URL, the list position, the game name, this app's
						// package name and the game's package name.
						DownloadService.downloadApk(
								mGameList.get(position).downloadUrl,
								position,
								mGameList.get(position).name,
								GameRecommendActivity.this.getPackageName(),
								mGameList.get(position).pkgName);
						StatisticsUtils.logEvent(
								GameRecommendActivity.this
								.getApplicationContext(), "502", "游戏下载");
					}
				}
			});

			return convertView;
		}

		class ViewHolder {
			public TextView titleTv;
			public TextView textTv;
			public RoundedImageView iconIv;
			public Button startGameBtn;

			public ViewHolder(View view) {
				titleTv = (TextView) view.findViewById(R.id.game_item_title_tv);
				textTv = (TextView) view.findViewById(R.id.game_item_text_tv);
				iconIv = (RoundedImageView) view
						.findViewById(R.id.game_item_icon_iv);
				startGameBtn = (Button) view.findViewById(R.id.start_game_btn);
			}
		}
	}
	
	@Override
	protected void onStop() {
		// The service is stopped only when the user is not heading to a detail page from the list
		// and DownloadService.isDone() returns true.
		if (mServiceIntent != null && !mEnterDetail) {
			if (DownloadService.isDone()) {
				stopService(mServiceIntent);
			}
		}

		super.onStop();
	}
	
}
