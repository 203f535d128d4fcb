/*
 * Shows a news item in a GSWebView under a title bar with share and collect buttons. On start it
 * reads the NewsItem from the intent, checks my_collect to set the collect button, looks up the
 * game name in game_list for the title, and starts loading the page only once that game row is
 * found. The collect button toggles this item's row in my_collect, keeping mIsCollected and the
 * button drawable in step. Tapping an image opens a single-image viewer, and the web view is
 * paused and resumed with the activity.
 */
package com.netease.gameforums.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.model.NewsItem;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.GSWebView;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.ShareUtils;

public class NewsViewerActivity extends BaseActivity implements View.OnClickListener, GSWebView.ImageClickListener {
	private static final String TAG = "NewsViewerActivity";
	private GSWebView mWebView;
	private ImageButton mShareBtn;
	private ImageButton mCollectBtn;
	private LoadingWidget mLoadingView;
	private NewsItem mNewsItem;
	/**
	 * Shown in the title and stored in the game column of a collected row.
	 */
	private String mGameName;
	/**
	 * Mirrors whether my_collect holds a row for this news id; set in onStart and flipped on each
	 * collect tap.
	 */
	private boolean mIsCollected;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_viewer_activity_layout);
		setStatusBar(findViewById(R.id.common_titlebar));
		mWebView = (GSWebView) findViewById(R.id.webview);
		mWebView.setImageClickListener(this);
		mWebView.setBackgroundColor(getResources().getColor(R.color.text_background_color));
		((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.titlebar_back_btn)).setVisibility(View.VISIBLE);
		mShareBtn = (ImageButton) findViewById(R.id.titlebar_btn_1);
		mShareBtn.setOnClickListener(this);
		mShareBtn.setVisibility(View.VISIBLE);
		mShareBtn.setBackgroundResource(R.drawable.titlebar_share_btn_selector);
		mCollectBtn = (ImageButton) findViewById(R.id.titlebar_btn_2);
		mCollectBtn.setOnClickListener(this);
		mCollectBtn.setVisibility(View.VISIBLE);
		mCollectBtn.setBackgroundResource(R.drawable.titlebar_collect_btn_selector);
		mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
		
	}
	
	/**
	 * The lookups and page load run only when the intent's item is a different object from the one
	 * already stored (an identity check, not equals); super.onStart runs in both branches.
	 */
	@Override
	protected void onStart() {
		Intent intent = getIntent();
		NewsItem item = null;
		try {
			item = (NewsItem) intent.getParcelableExtra("news_item");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (mNewsItem != null && item == mNewsItem) {
			super.onStart();
		} else {
			mNewsItem = item;
			SQLiteDatabase db = DBHelper.getDatabase(this);
			// count(*) of rows for this news id; any non-zero count marks the item as collected.
			Cursor cr = db.query(" `my_collect` ", new String[] { "count(*)" },
					"news_id=?", new String[] { String.valueOf(mNewsItem.id) }, null, null, null);
			if ( cr.moveToFirst()) {
				int iCount = cr.getInt(0);
				if (iCount != 0){
					mIsCollected = true;
					mCollectBtn.setBackgroundResource(R.drawable.titlebar_collected_btn_selector);
				}else{
					mIsCollected = false;
				}
			}
			cr.close();
			
			cr = db.query(" `game_list` ", new String[] { "name" }, "id=?", new String[] { mNewsItem.game_id }, null, null, null);
			if (cr.moveToFirst()) {
				mGameName = cr.getString(0);
				if (mGameName != null) {
					// Names over 6 characters show their first 6 plus "...", so an 8-character
					// name shows 6 characters and the ellipsis.
					if (mGameName.length() > 6) {
						String shortName = mGameName.substring(0, 6) + "...";
						((TextView) findViewById(R.id.titlebar_title)).setText(shortName);
					}else{
						((TextView) findViewById(R.id.titlebar_title)).setText(mGameName);
					}
				}
				// The page loads only when the game row exists; with no match the loading widget
				// keeps its layout state and nothing is loaded.
				loadNewsUrl();
				
			}
			cr.close();
			super.onStart();
		}
	}
	
	/**
	 * Resets the loading widget and hides the web view with GONE before loading; the listener set
	 * here is replaced on each retry.
	 */
	private void loadNewsUrl() {
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.setText(getResources().getString(R.string.loading_text));
		mLoadingView.hideStateImage();
		mLoadingView.showLoadingImage();
		mWebView.setVisibility(View.GONE);
		mWebView.setLoadingListener(new GSWebView.LoadingListener() {
			@Override
			public void onFinishedLoading(boolean finished) {
				mLoadingView.hideLoadingImage();
				if (finished) {
					mLoadingView.setVisibility(View.INVISIBLE);
					mWebView.setVisibility(View.VISIBLE);
				} else {
					mLoadingView.setText(getResources().getString(
							R.string.loading_fail));
					mLoadingView.setStateImageResource(R.drawable.loading_fail);
					mLoadingView.showStateImage();
					// Touching the failed loading view reloads on ACTION_DOWN and consumes every
					// touch.
					mLoadingView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								loadNewsUrl();
								break;
							}
							return true;
						}
					});
				}
			}
		});
		mWebView.loadUrl(mNewsItem.url);
	}

	public NewsItem getNewsItem() {
		return mNewsItem;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.titlebar_btn_1:
			ShareUtils.share(this, mNewsItem);
			break;
		case R.id.titlebar_btn_2:
			// Toggles the collected state: an insert on the first tap, a delete of every row for
			// this news id on the next.
			SQLiteDatabase db = DBHelper.getDatabase(this);
			if (!mIsCollected) {
				ContentValues cv = new ContentValues();
				cv.put("news_id", mNewsItem.id);
				cv.put("game", mGameName);
				cv.put("title", mNewsItem.title);
				cv.put("tips", mNewsItem.tips);
				cv.put("news_time", mNewsItem.publish_time);
				cv.put("collect_time", System.currentTimeMillis());
				cv.put("img", mNewsItem.img);
				cv.put("url", mNewsItem.url);
				// collect_time is in milliseconds; type 0 is written for every row added here.
				cv.put("type", 0);
				// CONFLICT_IGNORE skips a conflicting insert without error, and the button still
				// switches to collected.
				db.insertWithOnConflict(" `my_collect` ", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
				new GSToastBottom(NewsViewerActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
				mCollectBtn.setBackgroundResource(R.drawable.titlebar_collected_btn_selector);
				mIsCollected = true;
			}else{
				db.delete(" `my_collect` ", "news_id=?", new String[] { String.valueOf(mNewsItem.id) });
				new GSToastBottom(NewsViewerActivity.this, "已取消", Toast.LENGTH_SHORT).show();
				mCollectBtn.setBackgroundResource(R.drawable.titlebar_collect_btn_selector);
				mIsCollected = false;
			}
			break;
		}
	}

	@Override
	public void onImageClick(String imgUrl) {
		// The raw click string is passed on unchanged as the "url" extra.
		Intent intent = new Intent(this, ImageViewerActivity.class);
		intent.putExtra("url", imgUrl);
		startActivity(intent);
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause(){
		// WebView's public onPause and onResume exist only from API 11, hence the version check
		// here and in onResume.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.getWebView().onPause();
			}
		super.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.getWebView().onResume();
		}
	}
}
