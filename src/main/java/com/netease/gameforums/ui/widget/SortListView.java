/*
 * Shows game items sorted in pinyin order, with letter section headers, a side letter bar for
 * jumping and a text filter box. setDataList (or loadData, which takes the list from the
 * application object) copies and sorts the items, builds a fresh SortAdapter and rebuilds the side
 * bar's letters. A row tap does one of two things, depending on the click type: it starts a
 * background config fetch behind a loading dialog, or it hands the game id to a registered
 * callback. In discover mode the fetch result stores the selected game id, which getView reads to
 * place the check mark, and then finishes the hosting Activity.
 */
package com.netease.gameforums.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.CMSHelper;
import com.netease.gameforums.util.CharacterParser;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.ImageUtils;
import com.netease.gameforums.util.PinyinComparator;
import com.netease.gameforums.util.StatisticsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortListView extends LinearLayout {

	private ImageLoader mImageLoader;
	private ImageLruCache mImageLruCache;
	private RequestQueue mRequestQueue;

	private ClearEditText mClearEditText;

	private SideBar mSideBar;
	private TextView mDialog;
	public ListView mListView;
	public SortAdapter mSortAdapter;
	/* 字符转换 */
	private CharacterParser mCharacterParser;
	/* 拼音排序比较器 */
	private PinyinComparator mPinyinComparator;

	private List<GameItem> mSourceDataList;
	/**
	 * The item whose id the config task stores on success; it is overwritten on every row tap.
	 */
	private GameItem mClickedGameItem;
	private ListViewItemHolder mClickedItemHolder;

	/**
	 * Chooses what a row tap does and whether getView shows the selected-game check mark; initData
	 * sets it to ITEM_CLICK_TYPE_DISCOVER.
	 */
	private int mItemClickType;
	public static final int ITEM_CLICK_TYPE_DISCOVER = 0x01;
	public static final int ITEM_CLICK_TYPE_FORUM = 0x02;

	private Context mContext;
	private AppDataHelper mAppDataHelper;

	private OnItemClickInterface mOnItemClickInterface;

	private Dialog mDialogWithProgressbar;

	public final boolean SHOW_CLEAR_EDIT_TEXT = true;
	public final boolean HIDE_CLEAR_EDIT_TEXT = false;
	public boolean mIsShowClearEditText = false;

	/**
	 * Order matters: initViews finds the child views that initListener attaches listeners to, and
	 * initData creates the image loader that the adapter's getView uses.
	 */
	public SortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.sort_listview, this);
		mAppDataHelper = AppDataHelper.getInstance(mContext);
		initViews();
		initData();
		initListener();
	}

	private void initViews() {
		mCharacterParser = CharacterParser.getInstance();
		mPinyinComparator = new PinyinComparator();
		mSideBar = (SideBar) findViewById(R.id.sidrbar);
		mDialog = (TextView) findViewById(R.id.dialog);
		mListView = (ListView) findViewById(R.id.country_lvcountry);
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		mSideBar.setTextView(mDialog);

		// The constructor runs this before any caller can change mIsShowClearEditText, so at
		// construction the flag is false and the filter box is hidden.
		if (!mIsShowClearEditText) {
			mClearEditText.setVisibility(View.GONE);
		}
	}

	public void loadData() {
		// The application context must be a GameServiceApplication, or the cast throws.
		GameServiceApplication app = (GameServiceApplication) getContext().getApplicationContext();
		List<GameItem> gameList = app.getGameList();
		setDataList(gameList);
	}

	private void initData() {
		mRequestQueue = ((GameServiceApplication) getContext().getApplicationContext())
				.getVolleyRequestQueue();
		mImageLruCache = ImageLruCache.getInstance(getContext());
		// Logos are fetched through the app's shared Volley queue and cached in the singleton LRU
		// cache.
		mImageLoader =
				new ImageLoader(mRequestQueue, mImageLruCache);

		mItemClickType = ITEM_CLICK_TYPE_DISCOVER;
	}

	private void initListener() {

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (view != null) {

					// The tag is the holder that getView stored on the row.
					mClickedItemHolder = (ListViewItemHolder) view.getTag();
					mClickedGameItem = mSourceDataList.get(position);

					switch (mItemClickType) {
						case ITEM_CLICK_TYPE_DISCOVER:
							// The task fetches the game config in the background, and its
							// onPostExecute cancels the dialog created just below.
							new GetGameConfigsTask().execute(mClickedGameItem.id);
							try {
								// Errors from creating or showing the dialog are swallowed, so the
								// tap still goes ahead.
								mDialogWithProgressbar = new DialogLoading(getContext(), "请稍候...");
								mDialogWithProgressbar.show();
							} catch (Exception e) {

							}
							try {
								// The two arrays are read as parallel: the event id at the index
								// of the first matching event name is logged, and an unmatched
								// name logs nothing.
								String[] eventId = getContext().getResources().getStringArray(R.array.event_id);
								String[] eventName = getContext().getResources().getStringArray(R.array.event_name);
								for (int i = 0; i < eventName.length; i++) {
									if (mClickedGameItem.name.equals(eventName[i])) {
										StatisticsUtils.logEvent(getContext(), eventId[i], eventName[i]);
										break;
									}
								}
							} catch (Exception e) {

							}

							break;
						case ITEM_CLICK_TYPE_FORUM:
							// The callback is called without a null check, so
							// setOnItemClickInterface must have been called before taps in forum
							// mode.
							mOnItemClickInterface.onItemClick(mClickedGameItem.id);
							break;
						default:
							break;
					}
				}
			}
		});

		mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = mSortAdapter.getPositionForSection(s.toUpperCase().charAt(0));
				if (position != -1) {
					mListView.setSelection(position);
				}

			}
		});

		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The list is filtered again on every change to the text.
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void setDataList(List<GameItem> dataList) {
		// Copies into a new list so that sorting does not reorder the caller's list; a null
		// dataList throws here.
		mSourceDataList = new ArrayList<>();
		for (GameItem gameItem : dataList) {
			mSourceDataList.add(gameItem);
		}

		// 根据字母规则排序
		Collections.sort(mSourceDataList, mPinyinComparator);
		mSortAdapter = new SortAdapter(getContext(), mSourceDataList);
		mSortAdapter.updateListView(mSourceDataList);
		mListView.setAdapter(mSortAdapter);

		// The letters are rebuilt in sorted order of first appearance, with duplicates dropped.
		// For example, items lettered A, A, C, # give A, C, #. invalidate then redraws the bar.
		mSideBar.mLetterStrings.clear();
		for (GameItem gameItem : mSourceDataList) {
			if (mSideBar.mLetterStrings.indexOf(gameItem.sortLetter) < 0) {
				mSideBar.mLetterStrings.add(gameItem.sortLetter);
			}
		}
		mSideBar.invalidate();
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		// Nothing can be filtered before setDataList has run.
		if (mSourceDataList == null) {
			return;
		}

		List<GameItem> filterDateList = new ArrayList<>();

		if (TextUtils.isEmpty(filterStr)) {
			// An empty query restores the full source list.
			filterDateList = mSourceDataList;
		} else {
			filterDateList.clear();
			for (GameItem gameItem : mSourceDataList) {
				String name = gameItem.name;
				// 匹配游戏名中文匹配
				if (name.indexOf(filterStr.toString()) != -1
						// 匹配游戏拼音
						|| mCharacterParser.getSelling(name).startsWith(filterStr.toString())) {
					filterDateList.add(gameItem);
				}
			}
		}

		if (filterDateList == null) {
			return;
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList, mPinyinComparator);
		mSortAdapter.updateListView(filterDateList);
	}

	public class ListViewItemHolder {
		public TextView letterTextView;
		public TextView titleTextView;
		public RoundedImageView gameLogoImageView;
		public View diviverView;
		public ImageView checkImageView;// 当前选中游戏的标记
	}

	/**
	 * Trims the string and uppercases its first character, returning it if it is A-Z and "#"
	 * otherwise. For example, " apple" gives "A" and "3D" gives "#". An empty or blank string
	 * throws from substring.
	 */
	@SuppressLint("DefaultLocale")
	public String getAlpha(String str) {
		String sortStr = str.trim().substring(0, 1).toUpperCase();
		// 正则表达式，判断首字母是否是英文字母
		if (sortStr.matches("[A-Z]")) {
			return sortStr;
		} else {
			return "#";
		}
	}

	/**
	 * Its sections are the character codes of each item's uppercased first sortLetter character,
	 * not indices into getSections.
	 */
	public class SortAdapter extends BaseAdapter implements SectionIndexer {
		private List<GameItem> mDataList = null;
		private Context mContext;

		public SortAdapter(Context mContext, List<GameItem> list) {
			this.mContext = mContext;
			mDataList = list;
		}

		/**
		 * Swaps in the given list by reference and redraws the rows.
		 */
		public void updateListView(List<GameItem> list) {
			mDataList = list;
			notifyDataSetChanged();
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			GameItem gameItem = mDataList.get(position);
			final ListViewItemHolder holder;
			// A row is inflated only when no recycled view is supplied, and its holder is stored
			// as the tag so recycled rows skip the findViewById calls.
			if (convertView == null) {
				holder = new ListViewItemHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.sort_listview_item, parent, false);

				if (convertView != null) {
					holder.titleTextView = (TextView) convertView.findViewById(R.id.title);
					holder.letterTextView = (TextView) convertView.findViewById(R.id.catalog);
					holder.gameLogoImageView = (RoundedImageView) convertView.findViewById(R.id.game_logo_image);
					holder.checkImageView = (ImageView) convertView.findViewById(R.id.check_imageview);
					holder.diviverView = convertView.findViewById(R.id.divider);
					convertView.setTag(holder);
				}
			} else {
				holder = (ListViewItemHolder) convertView.getTag();
			}

			// 标记当前选中的游戏
			if (ITEM_CLICK_TYPE_DISCOVER == mItemClickType) {

				// The mark shows when the item id equals the stored "select_game_id" value, which
				// defaults to -1.
				if (mSourceDataList.get(position).id == mAppDataHelper.getInt(
						"select_game_id", -1)) {
					holder.checkImageView.setVisibility(View.VISIBLE);
				} else {
					holder.checkImageView.setVisibility(View.INVISIBLE);
				}

			} else {
				holder.checkImageView.setVisibility(View.INVISIBLE);
			}

			int section = getSectionForPosition(position);

			// 游戏拼音上边的字母
			if (position == getPositionForSection(section)) {
				holder.letterTextView.setVisibility(View.VISIBLE);
				holder.letterTextView.setText(gameItem.sortLetter);
				holder.diviverView.setVisibility(View.GONE);
			} else {
				holder.letterTextView.setVisibility(View.GONE);
				holder.diviverView.setVisibility(View.VISIBLE);
			}

			// 游戏名
			holder.titleTextView.setText(mDataList.get(position).name);

			ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(
					holder.gameLogoImageView,
					R.drawable.default_icon_background,
					R.drawable.default_icon_background);

			// Requests the logo scaled to the icon size on both sides; if the URL fails
			// Commons.verifyURL, the image is cleared and the default background is shown instead.
			int imageSize = getResources().getDimensionPixelSize(R.dimen.game_icon_image_size);

			String gameLogo = ImageUtils.convertToScaledImgUrl(mDataList.get(position).img, imageSize, imageSize);
			if (Commons.verifyURL(gameLogo)) {
				mImageLoader.get(gameLogo, imageListener);
			} else {
				holder.gameLogoImageView.setImageDrawable(null);
				holder.gameLogoImageView.setBackgroundResource(R.drawable.default_icon_background);
			}

			return convertView;
		}

		/**
		 * 根据ListView的当前位置获取分类的首字母的Char ascii值
		 */
		@Override
		public int getSectionForPosition(int position) {
			// For example, sortLetter "b" gives 66 ('B'); an empty sortLetter throws.
			return mDataList.get(position).sortLetter.toUpperCase().charAt(0);
		}

		/**
		 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
		 */
		@Override
		public int getPositionForSection(int section) {
			// A linear scan that returns the first row with the matching code, or -1 if there is
			// none; because the list is sorted, that row starts the section.
			for (int i = 0; i < getCount(); i++) {
				String sortStr = mDataList.get(i).sortLetter;
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public Object[] getSections() {
			return null;
		}
	}

	/**
	 * Any value other than the two ITEM_CLICK_TYPE constants makes taps do nothing, and any
	 * non-discover value also hides every check mark.
	 */
	public void setItemClickType(int type) {
		mItemClickType = type;
	}

	public void setOnItemClickInterface(OnItemClickInterface onItemClickInterface) {
		mOnItemClickInterface = onItemClickInterface;
	}

	public interface OnItemClickInterface {
		public void onItemClick(int gameId);
	}

	private class GetGameConfigsTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... gameId) {
			return CMSHelper.doGetGameConfig(gameId[0], mContext);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				mDialogWithProgressbar.cancel();
			} catch (Exception e) {

			}
			// On success the tapped game's id is saved as "select_game_id"; on failure a toast is
			// shown. Either way the context is cast to Activity and finished, so this view must
			// sit in an Activity.
			if (result) {
				mAppDataHelper.putInt("select_game_id", mClickedGameItem.id);
			} else {
				new GSToastBottom(getContext(), "游戏加载失败，请检查网络...", Toast.LENGTH_SHORT).show();
			}
			((Activity) getContext()).finish();
		}
	}
}
