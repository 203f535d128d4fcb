/*
 * Lists a chosen subset of games as forums in a ForumSortListView and returns the picked game to
 * the caller. initData matches the comma-separated "forum_dingzhi_game_ids" setting against the
 * application's game list, keeping the order of the ids. On a click, the game id becomes the
 * result code, the name is added as an extra, and the activity finishes. filterData narrows
 * mGameList by name or pinyin prefix and sorts the matches.
 */
package com.netease.gameforums.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.ui.widget.ForumSortListView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.CharacterParser;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForumMoreActivity extends BaseActivity{
	@SuppressWarnings("unused")
	private static final String TAG = "ForumMoreActivity";
	/** 用于处理字符串的汉字转拼音，英文字符不变 */
	private CharacterParser mCharacterParser;
	private List<GameItem> mGameList;
	
	private ForumSortListView mSearchListView;
	/** 处理显示的搜索的数据为空时的提示语 */
	private TextView mHintTv;
	
	private PinyinComparator mPinyinComparator;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_more_layout);
		Commons.setBottomMargin(this);
		setStatusBar(findViewById(R.id.common_titlebar));
		initView();
		initData();
	}
	
	private void initView() {
		((LinearLayout)findViewById(R.id.titlebar_back_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView)findViewById(R.id.titlebar_title)).setText(getResources().getString(R.string.forum_more_forum));
		
		mSearchListView = (ForumSortListView)findViewById(R.id.slv_forum_search_game);
		mSearchListView.setShowAllLetters(true);
		mSearchListView.setShowChoose(true);
		OnItemClickInterface onItemClickInterface = new OnItemClickInterface();
		mSearchListView.setOnItemClickInterface(onItemClickInterface);
		mHintTv = (TextView)findViewById(R.id.tv_forum_search_nothing_hint);
	}
	
	private void initData() {
		GameServiceApplication application	= (GameServiceApplication)getApplicationContext();
		List<GameItem> gameList = application.getGameList();
		mGameList	= new ArrayList<GameItem>();
		// When the setting is absent, mGameList stays empty and the list shows no games.
		String dingzhiStr = AppDataHelper.getInstance(this).getString("forum_dingzhi_game_ids", null);
		if (dingzhiStr != null) {
			String[] ids = dingzhiStr.split(",");
			// At most 1000 ids are checked. Each id adds the first game with that id; unknown ids
			// are skipped and repeated ids add the game again. For example, "3,7,3" with no game 7
			// yields games 3 and 3.
			for (int i=0; i<ids.length && i<1000; i++) {
				for (int j=0; j<gameList.size(); j++) {
					if (ids[i].equals(Integer.toString(gameList.get(j).id))) {
						mGameList.add(gameList.get(j));
						break;
					}
				}
			}
		}
		
		/**
		 * 实例化汉字转拼音类和拼音比较器
		 */
		mCharacterParser	= CharacterParser.getInstance();
		
		mPinyinComparator	= new PinyinComparator();
		
		mSearchListView.setDataList(mGameList);
	}
	
	/**
	 * An empty query hides both the list and the hint. Otherwise, a game matches if its name
	 * contains the query or its pinyin from getSelling starts with it; for example, "wz" keeps a
	 * game whose pinyin begins "wz". If nothing matches, the hint is shown; otherwise the matches
	 * are sorted with PinyinComparator and displayed.
	 */
	private void filterData(String strContent) {
		List<GameItem> filterDateList = new ArrayList<GameItem>();
		
		if (TextUtils.isEmpty(strContent)) {
			mSearchListView.setVisibility(View.INVISIBLE);
			mHintTv.setVisibility(View.INVISIBLE);
		}	else	{
			filterDateList.clear();
			for (GameItem gameItem	:	mGameList) {
				String name	= gameItem.name;
				
				if (name.indexOf(strContent.toString()) != -1 ||
						mCharacterParser.getSelling(name).startsWith(strContent.toString())) {
					filterDateList.add(gameItem);
				}
			}
			
			if (filterDateList.size()	==	0) {
				mHintTv.setVisibility(View.VISIBLE);
				mSearchListView.setVisibility(View.INVISIBLE);
			}	else	{
				Collections.sort(filterDateList,mPinyinComparator);
				mSearchListView.setVisibility(View.VISIBLE);
				mSearchListView.setDataList(filterDateList);
			}
		}
	}
	
	class OnItemClickInterface implements ForumSortListView.OnItemClickInterface {

		@Override
		public void onItemClick(int id, String name) {
			// The caller reads the chosen game id from the result code itself; the intent returned
			// with it is the one this activity was started with, plus the "name" extra.
			ForumMoreActivity.this.setResult(id);
			Intent it = getIntent();
            final Bundle bundle = new Bundle();
            bundle.putString("name", name);
            it.putExtras(bundle);
            ForumMoreActivity.this.setResult(id, it);
            // Picking a forum stores the non-visitor status before closing, so later screens read
            // it from AppDataHelper.
            AppDataHelper.getInstance(ForumMoreActivity.this).putInt("forum_is_visitor", Constants.NO_VISTOR_STATUS);
			ForumMoreActivity.this.finish();
		}
		
		
	}
}
