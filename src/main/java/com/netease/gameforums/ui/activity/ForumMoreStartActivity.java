/*
 * Shows a letter-sorted list of only those games whose ids are stored under
 * "forum_dingzhi_game_ids", and waits for the user to pick one. A pick starts GetGameConfigTask,
 * which shows a loading dialog and fetches that game's config in the background. On success it
 * stores the chosen id and name in AppDataHelper, opens MainForumActivity and finishes this
 * screen. On failure a toast asks the user to retry. Back press goes to Commons.exitApp instead of
 * returning to an earlier screen.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.app.MainForumActivity;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.ForumSortListView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.CMSHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ToastUtils;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class ForumMoreStartActivity extends BaseActivity {
	
	private static final String TAG = ForumMoreStartActivity.class.getSimpleName();
	
	private ForumSortListView mSearchListView;
	
	private Dialog mDialog;
	
    private AppDataHelper mAppDataHelper;
    
    private List<GameItem> mGameList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_more_start_layout);
		Commons.setBottomMargin(this);
		setSwipeBackEnable(false);
		setStatusBar(findViewById(R.id.common_titlebar));
		initView();
		initData();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, including the one caused by goToMainForum, so the push-left
		// animation also covers the move into the main forum.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); 
	}
	
	private void initView() {
		// The back button is hidden because backing out of this screen exits the app (see
		// onBackPressed).
		findViewById(R.id.titlebar_back_btn).setVisibility(View.GONE);
		((TextView) findViewById(R.id.titlebar_title)).setText(getResources().getString(R.string.forum_more_forum));
		((TextView) findViewById(R.id.titlebar_title)).setPadding(ScreenUtil.dip2px(10.0F), 0, 0, 0);
		mSearchListView = (ForumSortListView)findViewById(R.id.slv_forum_search_game);
		mSearchListView.setShowAllLetters(true);
		mSearchListView.setShowChoose(true);
		mSearchListView.setOnItemClickInterface(new OnItemClickInterface());
	}
	
	/**
	 * Builds mGameList in the stored id order, not in the app's order. Each id maps to the first
	 * game whose numeric id matches, and ids with no match are skipped. Example: a stored "3,7,99"
	 * with games 7 and 3 loaded gives [game 3, game 7]. With no stored string the list is empty.
	 */
	private void initData() {
		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		
		GameServiceApplication app = (GameServiceApplication)getApplicationContext();
        List<GameItem> gameList = app.getGameList();
        mGameList = new ArrayList<GameItem>();
		String dingzhiGameStr = mAppDataHelper.getString("forum_dingzhi_game_ids", null);
           	
		if (dingzhiGameStr != null) {
       		String[] ids = dingzhiGameStr.split(",");  
       		// At most the first 1000 stored ids are looked at.
       		for (int i = 0; i < ids.length && i < 1000; i++) {
       			for (int j = 0; j < gameList.size(); j++) {
       				if (ids[i].equals(Integer.toString(gameList.get(j).id))) {
       					mGameList.add(gameList.get(j));
       					break;
       				}
       			}
       		}
		}
		
		mSearchListView.setDataList(mGameList);
	}
	
	private void goToMainForum() {
		Intent intent = new Intent(this, MainForumActivity.class);
		startActivity(intent);
		// Finishing keeps this picker out of the back stack once a game is chosen.
		finish();
	}
    
	@Override
	public void onBackPressed() {
		Commons.exitApp(this, "请选择游戏论坛");
	}
	
	/**
	 * The loading dialog is created and shown in the constructor, which runs on the UI thread
	 * before execute(). It is cancelled in onPostExecute, whatever the result.
	 */
	private class GetGameConfigTask extends AsyncTask<Void, Void, Boolean> {
		private int mGameId;
		
		private String mGameName;
		
    	public GetGameConfigTask(int gameId, String gameName) {
    		mGameId = gameId;
    		mGameName = gameName;
    		
    		mDialog = new DialogLoading(ForumMoreStartActivity.this, "加载中...");
    		mDialog.show();
    	}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			return CMSHelper.doGetGameConfig(mGameId, ForumMoreStartActivity.this);
		}
		
        @Override
        protected void onPostExecute(Boolean result) {
        	try {
        		mDialog.cancel();	
        	} catch (Exception e) {
        		e.printStackTrace();
        	}	
			// A null or false result from CMSHelper both count as failure, and nothing is stored.
			if (result != null && result) {
		    	mAppDataHelper.putInt("forum_game_id", mGameId);
		    	
		    	// The same id goes into both "forum_game_id" and "select_game_id" before the main
		    	// forum opens.
		    	mAppDataHelper.putInt("select_game_id", mGameId);
		    	mAppDataHelper.putString("game_current_game_name", mGameName);
		    	goToMainForum();
			} else {
				ToastUtils.showShort(ForumMoreStartActivity.this, "加载内容失败，请重试");
			}
        }
    }
	
    private class OnItemClickInterface implements ForumSortListView.OnItemClickInterface {
			       
        @Override
        public void onItemClick(int id, String name) {
        	(new GetGameConfigTask(id, name)).execute();		
        }
    }
}
