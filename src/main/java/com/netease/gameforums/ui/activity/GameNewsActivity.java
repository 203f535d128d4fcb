/*
 * Shows the news list for one game. onCreate wires the back and search buttons, reads the GameItem
 * and title that GameMenuActivity sends under "game_item" and "title", and configures the
 * NewsListView with the game's id and the news type. It then asks that view to refresh. The search
 * button opens ForumNewsSearchActivity with the same news type.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.ui.widget.NewsListView;

public class GameNewsActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = "GameNewsActivity";
	
	private NewsListView mNewsView;
	private GameItem mGameItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_news_layout);
		setStatusBar(findViewById(R.id.common_titlebar));
		
		mNewsView = (NewsListView) findViewById(R.id.game_news_view);
		((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);

		// The second right-hand title button is hidden by default in this layout. It is made
		// visible and given the search icon, and it routes to onClick together with the back
		// button.
		findViewById(R.id.titlebar_right_2).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.titlebar_right_2_image)).setBackgroundResource(R.drawable.btn_search_white);
		findViewById(R.id.titlebar_right_2).setOnClickListener(this);
		
		Intent intent = getIntent();
		if (intent != null) {
			try {
				mGameItem = intent.getParcelableExtra("game_item");
				((TextView) findViewById(R.id.titlebar_title)).setText(intent.getStringExtra("title"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		mNewsView.hideGameNameTv(true);
		// The game id is passed as a string along with the type, and the view is configured before
		// refreshData is called.
		mNewsView.initWithGameAndType(Integer.toString(mGameItem.id), "新闻");
		mNewsView.refreshData();
	}
	
	private void onClickSearch() {
		Intent intent = new Intent(this, ForumNewsSearchActivity.class);
		// The search screen receives only the type, not the game id.
		intent.putExtra("news_type", "新闻");
		this.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn: {
			onBackPressed();
			break;
		}
		case R.id.titlebar_right_2: {
			onClickSearch();
			break;
		}
		}
	}
}
