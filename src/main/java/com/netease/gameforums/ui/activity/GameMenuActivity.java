/*
 * Shows one game's menu as a grid built from the local game_config table, and opens a different
 * screen for each entry depending on its template. onStart reads the GameItem passed under
 * "game_item" and queries that game's top-level rows of one fixed type. A row whose template is
 * "banner" only fills the header image; every other row gets an order rank and goes into
 * mConfigList. That list is sorted by rank and handed to the inner adapter, which binds each
 * entry's name and icon through the shared ImageLoader. onItemClick indexes the same list by grid
 * position and forwards the game item and entry name to the chosen activity.
 */
package com.netease.gameforums.ui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.GameConfigItem;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.ui.widget.RoundedImageView;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameMenuActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = "GameMenuActivity";

	private GridView mMenuGridView;
	private MyListViewAdapter mMenuAdapter;
	/**
	 * Holds the non-banner rows in sorted order; both getView and onItemClick index it by grid
	 * position, so they must read the same list object.
	 */
	private List<GameConfigItem> mConfigList;
	private GameItem mGameItem;
	/**
	 * Built in onCreate and used by onStart and getView, which the activity lifecycle always runs
	 * after onCreate.
	 */
	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_menu_activity_layout);
		setStatusBar(findViewById(R.id.common_titlebar));

		((LinearLayout) findViewById(R.id.titlebar_back_btn))
				.setOnClickListener(this);

		mMenuGridView = (GridView) findViewById(R.id.game_menu_gridview);

		RequestQueue requestQueue = ((GameServiceApplication) getApplicationContext())
				.getVolleyRequestQueue();
		// Combines the application's Volley queue with the cache from ImageLruCache.getInstance;
		// both the header image and the grid icons load through it.
		mImageLoader = new ImageLoader(requestQueue,
				ImageLruCache.getInstance(this));
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The list is rebuilt in onStart rather than onCreate, so every return to this screen
		// re-queries the table and installs a new adapter.
		Intent intent = getIntent();
		if (intent != null) {
			try {
				// Any exception while unparceling is printed and swallowed, not rethrown.
				mGameItem = intent.getParcelableExtra("game_item");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		((TextView) findViewById(R.id.titlebar_title)).setText(mGameItem.name);
		
		SQLiteDatabase db = DBHelper.getDatabase(this);
		// Values are read back below by index 0 to 4, so the order of these names must match the
		// getInt/getString calls.
		String columns[] = { "id", "img", "link", "name", "template" };
		// Restricts the query to top-level rows (parent_id 0) of this game whose type equals the
		// second bound argument; the game id is bound as a string.
		String selection = "game_id=? and parent_id=0 and type=?";
		String selectionArgs[] = { Integer.toString(mGameItem.id), "发现" };
		Cursor cursor = db.query(" `game_config` ", columns,
				selection, selectionArgs, null, null, null);

		mConfigList = new ArrayList<GameConfigItem>();
		while (cursor.moveToNext()) {
			GameConfigItem configItem = new GameConfigItem();
			configItem.id = cursor.getInt(0);
			configItem.img = cursor.getString(1);
			configItem.link = cursor.getString(2);
			configItem.name = cursor.getString(3);
			configItem.template = cursor.getString(4);
			// compareTo(...) == 0 is an exact, case-sensitive match. A banner row only sets the
			// header and is never added to the grid; if several banner rows exist, the last one
			// read decides the header.
			if (configItem.template.compareTo("banner") == 0) {
				// When img fails Commons.verifyURL, the header gets the default background instead
				// of a network load.
				if (Commons.verifyURL(configItem.img)) {
					((NetworkImageView) findViewById(R.id.gamemenu_header_image))
							.setImageUrl(configItem.img, mImageLoader);
				} else {
					((NetworkImageView) findViewById(R.id.gamemenu_header_image))
							.setBackgroundResource(R.drawable.default_img_background);
				}
			} else {
				// Four fixed names get ranks 0 to 3 and any other name gets 4. For example, a row
				// named "论坛" gets 1 and an unknown name gets 4, so after sorting the forum entry
				// comes before it.
				if (configItem.name.compareTo("新闻") == 0) {
					configItem.order = 0;
				} else if (configItem.name.compareTo("论坛") == 0) {
					configItem.order = 1;
				} else if (configItem.name.compareTo("礼包") == 0) {
					configItem.order = 2;
				} else if (configItem.name.compareTo("攻略") == 0) {
					configItem.order = 3;
				} else {
					configItem.order = 4;
				}
				mConfigList.add(configItem);
				
			}
		}
		cursor.close();
		// GameConfigItem.OrderComparator receives the order values set in the loop above.
		Collections.sort(mConfigList, new GameConfigItem.OrderComparator());
		mMenuAdapter = new MyListViewAdapter(mConfigList);
		mMenuGridView.setAdapter(mMenuAdapter);
		mMenuGridView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn: {
			onBackPressed();
			break;
		}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View itemView, int position,
			long id) {
		
		// Position maps straight to mConfigList because the adapter wraps this same list without
		// filtering.
		GameConfigItem configItem = mConfigList.get(position);
		Intent intent = new Intent();
		ComponentName comp;
		// Every branch sends the game item and entry name under "game_item" and "title", which are
		// the two keys GameNewsActivity reads.
		intent.putExtra("game_item", mGameItem);
		intent.putExtra("title", configItem.name);
		LogHelper.d(TAG, configItem.name);
		// Dispatch is by template, not by name. The list template passes the entry name as
		// tag_type; the forum and page templates pass link as forum_url or url. Any other
		// template, including the "视频" one, starts nothing and is only logged.
		if (configItem.template.compareTo("列表") == 0) {
			intent.putExtra("tag_type", configItem.name);
			comp = new ComponentName(this, GameGuidanceActivity.class);
			intent.setComponent(comp);
			startActivity(intent);
		} else if (configItem.template.compareTo("论坛") == 0) {
			intent.putExtra("forum_url", configItem.link);
			comp = new ComponentName(this, GameForumActivity.class);
			intent.setComponent(comp);
			startActivity(intent);
		} else if (configItem.template.compareTo("礼包") == 0) {
			comp = new ComponentName(this, GameGiftBagActivity.class);
			intent.setComponent(comp);
			startActivity(intent);
		} else if (configItem.template.compareTo("页面") == 0) {
			comp = new ComponentName(this, WebAppActivity.class);
			intent.putExtra("url", configItem.link);
			intent.setComponent(comp);
			startActivity(intent);
		} else if (configItem.template.compareTo("新闻") == 0) {
			comp = new ComponentName(this, GameNewsActivity.class);
			intent.setComponent(comp);
			startActivity(intent);
		} else if (configItem.template.compareTo("视频") == 0) {
		}

		LogHelper.d(TAG, configItem.template);
	}

	class MyListViewAdapter extends BaseAdapter {

		List<GameConfigItem> mList;

		public MyListViewAdapter(List<GameConfigItem> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int pos) {
			return mList.get(pos);
		}

		@Override
		public long getItemId(int position) {
			// The item id is simply the position, because entries have no other stable id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyViewHolder holder;
			// A recycled convertView already carries its MyViewHolder in the tag, so the
			// findViewById lookups run once per inflated cell.
			if (convertView == null) {
				convertView = LayoutInflater.from(GameMenuActivity.this)
						.inflate(R.layout.game_menu_item_view, parent, false);
				holder = new MyViewHolder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.gamemenu_item_text);
				holder.imageView = (RoundedImageView) convertView
						.findViewById(R.id.gamemenu_item_image);
				convertView.setTag(holder);
			} else {
				holder = (MyViewHolder) convertView.getTag();
			}

			// Reads the outer mConfigList rather than mList; onStart passes that same list to the
			// constructor, so both refer to one object.
			GameConfigItem configItem = mConfigList.get(position);
			if (configItem != null) {
				holder.textView.setText(configItem.name);
				// The default icon is shown both while the request is pending and if it fails.
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(
						holder.imageView, R.drawable.default_icon_background,
						R.drawable.default_icon_background);
				// For an invalid URL the default icon is set directly, so a recycled cell does not
				// keep the previous entry's icon.
				if (Commons.verifyURL(configItem.img)) {
					mImageLoader.get(configItem.img, listener);
				} else {
					holder.imageView
							.setImageResource(R.drawable.default_icon_background);
				}
			}
			return convertView;
		}

		class MyViewHolder {
			TextView textView;
			RoundedImageView imageView;
		}
	}
}
