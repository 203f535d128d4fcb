/*
 * Lets the user pick a forum section and then a thread type, and either opens the post-thread
 * screen or returns the choice to the caller. The section list comes from intent strings of the
 * form "fid|name". Picking a section runs GetTypeDataTask, which downloads that section's post
 * form as JSON, reads formhash, security-code and thread types, and then shows the type list or
 * goes straight on when there are no types. The FOR_WHAT extra picks the mode: FOR_REPICK_TYPE
 * skips the section list, and only FOR_PICK starts a new activity instead of setting a result.
 * Both lists move up to three previously chosen entries to the top.
 */
package com.netease.gameforums.ui.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.model.ForumInfo;
import com.netease.gameforums.model.TypeInfo;
import com.netease.gameforums.ui.widget.DialogLoading;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.LoadingWidget;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumUrlHelperX32;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ToastUtils;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumSelectSectionActivityX32 extends BaseActivity implements
		View.OnClickListener {

	private final static String TAG = ForumSelectSectionActivityX32.class
			.getSimpleName();
	/**
	 * Values of the FOR_WHAT extra; with no intent or no extra the mode is FOR_PICK.
	 */
	public static final int FOR_PICK = 0;
	public static final int FOR_REPICK_SECTION = 1;
	public static final int FOR_REPICK_TYPE = 2;
	public static final String FOR_WHAT = "for_what";
	/**
	 * Sentinels: NO_FID is the fid default when the intent has none, and NO_TYPE is passed as the
	 * position to goToPostArticle to post without a type.
	 */
	public static final int NO_FID = -1;
	public static final int NO_TYPE = -1;

	private TextView mTitleTextView;
	private TextView mCancelButton;
	private LoadingWidget mLoadingView;
	private ListView mSectionListView;
	private ListView mTypeListView;
	private SectionListViewAdapter mSectionAdapter;
	private TypeListViewAdapter mTypeAdapter;
	private List<ForumInfo> mForumInfoList;
	private List<TypeInfo> mTypeInfoList;
	/**
	 * Loading dialog shared by both entry points into GetTypeDataTask; onPostExecute cancels
	 * whichever one was shown last.
	 */
	private Dialog mDialog;
	private ArrayList<String> mInfoStringList;
	private boolean mNeedSecurityCode = false;
	/**
	 * Starts as the intent's formhash and is replaced by the value from each type download before
	 * being passed on.
	 */
	private String mFormHash;
	private String mForumName;
	/**
	 * Section the type list belongs to; it must be set before GetTypeDataTask runs, because
	 * mTypeComparator builds its history keys from it.
	 */
	private int mFid;
	private int mTypeId;
	private String mTypeName;
	private int mForWhat = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_select_section_layout);
		setStatusBar(findViewById(R.id.common_titlebar));
		initView();
		initData();
		initListener();
	}

	private void initView() {
		mTitleTextView = (TextView) findViewById(R.id.titlebar_title);
		mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
		mSectionListView = (ListView) findViewById(R.id.section_listview);
		mTypeListView = (ListView) findViewById(R.id.type_listview);
		mCancelButton = (TextView) findViewById(R.id.titlebar_right_textview1);
		LinearLayout.LayoutParams layoutParams = 
				(LinearLayout.LayoutParams) mCancelButton.getLayoutParams();
		// Sizes are in dp and converted to pixels; the button stays hidden until the type list is
		// shown.
		layoutParams.height = ScreenUtil.dip2px(30);
		layoutParams.width = ScreenUtil.dip2px(60);
		layoutParams.rightMargin = ScreenUtil.dip2px(10);
		mCancelButton.setLayoutParams(layoutParams);
		mCancelButton.setBackgroundResource(R.drawable.forum_publish_button_selector);
		mCancelButton.setText("取消");
		mCancelButton.setTextColor(getResources().getColor(R.color.forum_main_text_black));
		mCancelButton.setVisibility(View.GONE);
	}

	private void initData() {
		mForumInfoList = new ArrayList<ForumInfo>();
		mTypeInfoList = new ArrayList<TypeInfo>();
		Intent intent = getIntent();
		if(intent != null){
			mForWhat = intent.getIntExtra(FOR_WHAT, FOR_PICK);
			mInfoStringList = intent.getStringArrayListExtra("forum_list");
			mFormHash = intent.getStringExtra("formhash");
		}
		// FOR_REPICK_TYPE already knows its section, so the type download starts at once; the
		// other modes first show the section list.
		if(mForWhat == FOR_REPICK_TYPE){
			//singly get type data
			mFid = intent.getIntExtra("fid", NO_FID);
			mForumName = intent.getStringExtra("forumname");
			getTypeData();
		} else {
			convertSectionData();
			showSectionListView();
		}
		
	}

	private void initListener() {
		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		mSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions map straight onto mForumInfoList because the adapter wraps that same
				// list.
				ForumInfo info = mForumInfoList.get(position);
				mDialog = new DialogLoading(ForumSelectSectionActivityX32.this,
						"请稍候...");
				mDialog.show();
				
				//it will update the fid and forumname
				//then load the thread types of that section
				mFid = info.fid;
				mForumName = info.name;
				new GetTypeDataTask().execute(mFid);
			}
		});
		mTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				goToPostArticle(position);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn: {
			// In section-repick mode, back from the type list returns to the section list; in
			// every other case the screen closes with RESULT_CANCELED.
			if (mTypeListView.getVisibility() == View.VISIBLE && mForWhat == FOR_REPICK_SECTION) {
				showSectionListView();
			} else {
				setResult(RESULT_CANCELED);
				onBackPressed();
			}
			break;
		}
		case R.id.titlebar_right_textview1:
			setResult(RESULT_CANCELED);
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Turns each "fid|name" string into a ForumInfo, e.g. "12|General" gives fid 12 and name
	 * "General". The pipe is escaped because split takes a regex. Strings that do not split into
	 * exactly two parts, such as "a|b|c", are skipped. mInfoStringList must be non-null, and a
	 * non-numeric fid throws NumberFormatException.
	 */
	private void convertSectionData(){
		for(String s : mInfoStringList){
			String[] infos = s.split("\\|");
			if(infos.length == 2){
				ForumInfo forumInfo = new ForumInfo();
				forumInfo.fid = Integer.valueOf(infos[0]);
				forumInfo.name = infos[1];
				mForumInfoList.add(forumInfo);
			}
		}
		sortSectionList(mForumInfoList);
	}
	
	/**
	 * Entry for FOR_REPICK_TYPE: the section list is never shown, and the type list is filled once
	 * the download ends.
	 */
	private void getTypeData(){
		mLoadingView.setVisibility(View.GONE);
		mSectionListView.setVisibility(View.GONE);
		mTypeListView.setVisibility(View.VISIBLE);
		mDialog = new DialogLoading(ForumSelectSectionActivityX32.this,
				"请稍候...");
		mDialog.show();
		new GetTypeDataTask().execute(mFid);
	}

	private void showSectionListView() {
		// show section list
		mCancelButton.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mSectionListView.setVisibility(View.VISIBLE);
		mTypeListView.setVisibility(View.GONE);
		mTitleTextView.setText(getString(R.string.forum_select_section));
		// A fresh adapter over mForumInfoList is set each time, so returning from the type list
		// shows the current sort order.
		mSectionAdapter = new SectionListViewAdapter(mForumInfoList);
		mSectionListView.setAdapter(mSectionAdapter);
	}

	private void showTypeListView() {
		// show type list
		mCancelButton.setVisibility(View.VISIBLE);
		mSectionListView.setVisibility(View.GONE);
		mTypeListView.setVisibility(View.VISIBLE);
		// Title is the section name followed by a fixed suffix.
		mTitleTextView.setText(mForumName + "-选择分类");
		mTypeAdapter = new TypeListViewAdapter(mTypeInfoList);
		mTypeListView.setAdapter(mTypeAdapter);
	}

	/**
	 * position is an index into mTypeInfoList or NO_TYPE. For FOR_PICK no component is set on
	 * other paths, so the intent only carries the result back to the caller. The section,
	 * formhash, security flag and the original forum string list go with it in either case, and
	 * the screen always finishes.
	 */
	private void goToPostArticle(int position) {
		Intent intent = new Intent();
		if(mForWhat == FOR_PICK){
			intent.setComponent(new ComponentName(this,
					ForumPostThreadActivityX32.class));
		}
		intent.putExtra("fid", mFid);
		intent.putExtra("forumname", mForumName);
		intent.putExtra("formhash", mFormHash);
		intent.putExtra("needSecurityCode", mNeedSecurityCode);
		intent.putStringArrayListExtra("forum_list", mInfoStringList);

		// With no type chosen, typeid is -1 and typename is empty, so receivers always find both
		// extras.
		if (position != -1) {
			mTypeId = mTypeInfoList.get(position).typeId;
			mTypeName = mTypeInfoList.get(position).typeName;
			intent.putExtra("typeid", mTypeId);
			intent.putExtra("typename", mTypeName);
		} else {
			intent.putExtra("typeid", -1);
			intent.putExtra("typename", "");
		}
		if(mForWhat == FOR_PICK){
			startActivity(intent);
		} else {
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	/**
	 * Both adapters inflate the same row layout and share ViewHolder; a row shows its name and a
	 * history marker when the item was moved up as a recent choice.
	 */
	private class SectionListViewAdapter extends BaseAdapter {
		private List<ForumInfo> mDataList;

		public SectionListViewAdapter(List<ForumInfo> list) {
			mDataList = list;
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
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(
						ForumSelectSectionActivityX32.this).inflate(
						R.layout.section_listview_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.historyImageView = (ImageView) convertView
						.findViewById(R.id.history_imageview);
				viewHolder.sectionTextView = (TextView) convertView
						.findViewById(R.id.section_textview);
				convertView.setTag(viewHolder);
			} else {
				// Recycled rows keep their holder in the view tag, so findViewById runs only when
				// a row is first inflated.
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ForumInfo info = mDataList.get(position);
			viewHolder.sectionTextView.setText(info.name);
			if (info.isInHistory) {
				viewHolder.historyImageView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.historyImageView.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	private class TypeListViewAdapter extends BaseAdapter {
		private List<TypeInfo> mDataList;

		public TypeListViewAdapter(List<TypeInfo> list) {
			mDataList = list;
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
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(
						ForumSelectSectionActivityX32.this).inflate(
						R.layout.section_listview_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.historyImageView = (ImageView) convertView
						.findViewById(R.id.history_imageview);
				viewHolder.sectionTextView = (TextView) convertView
						.findViewById(R.id.section_textview);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			TypeInfo info = mDataList.get(position);
			viewHolder.sectionTextView.setText(info.typeName);
			if (info.isInHistory) {
				viewHolder.historyImageView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.historyImageView.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	class ViewHolder {
		public TextView sectionTextView;
		public ImageView historyImageView;
	}

	private class GetTypeDataTask extends AsyncTask<Integer, Void, String> {
		@Override
		protected String doInBackground(Integer... params) {
			int fid = params[0];
			String postThreadFormUrl = ForumUrlHelperX32
					.postThreadFormUrl(ForumSelectSectionActivityX32.this, fid);

			return ForumUrlHelperX32.doHttpWithCookieAndTry(
					ForumSelectSectionActivityX32.this, postThreadFormUrl,
					null, 0);
		}

		@Override
		protected void onPostExecute(String result) {
			// Any exception from dismissing the dialog is caught and printed so the response is
			// still handled.
			try {
				mDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result == null) {
				new GSToastBottom(ForumSelectSectionActivityX32.this, "加载分类出错",
						0).show();
			} else {
				LogHelper.i(TAG, result);
				try {
					JSONObject resultObject = new JSONObject(result);
					// A "Message" object means the server refused the post form; its text is shown
					// and the screen stays as it is.
					JSONObject messageObject = resultObject
							.optJSONObject("Message");
					if (messageObject != null) {
						String messageval = messageObject.optString("messageval");
						String message;
						// "upgrade_nopermission" is tested first because it also contains
						// "nopermission", which would otherwise catch it and show the other
						// message.
						if(messageval.contains("upgrade_nopermission")){
							message = "抱歉，您需要升级所在的用户组后才能发帖";
						} else if(messageval.contains("nopermission")){
							message = "抱歉，您没有权限在该版块发帖";
						} else if(messageval.contains("custom")){
							message = "抱歉，您没有权限在该版块发帖";
						} else {
							message = messageObject.optString("messagestr");
						}
						message = message.replace("&nbsp;", "");
						ToastUtils.showShort(ForumSelectSectionActivityX32.this,
								message);
					} else {
						JSONObject variablesObject = resultObject
								.optJSONObject("Variables");
						JSONObject typesObject = variablesObject
								.optJSONObject("threadtypes");
						// These values from the form are what goToPostArticle later passes on;
						// seccodecheck counts as required only when it is exactly "1".
						mFormHash = variablesObject.optString("formhash");
						mNeedSecurityCode = variablesObject.optString(
								"seccodecheck").equals("1");
						// No threadtypes, or no types inside it, means the section has no
						// categories, so posting goes ahead at once with NO_TYPE.
						if (typesObject == null) {
							goToPostArticle(NO_TYPE);
						} else {
							JSONObject innerTypesObject = typesObject
									.optJSONObject("types");
							if (innerTypesObject == null) {
								goToPostArticle(NO_TYPE);
							} else {
								@SuppressWarnings("rawtypes")
								Iterator iterator = innerTypesObject.keys();

								mTypeInfoList.clear();
								while (iterator.hasNext()) {
									TypeInfo info = new TypeInfo();
									String key = iterator.next().toString();
									info.typeId = Integer.valueOf(key);
									info.typeName = innerTypesObject
											.getString(key);
									mTypeInfoList.add(info);
								}
								sortTypeList(mTypeInfoList);
								showTypeListView();
							}
						}
					}
				} catch (JSONException e) {
					new GSToastBottom(ForumSelectSectionActivityX32.this, "加载分类失败",
							0).show();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sorts sections with a stored history value ahead of those without, and among those with one
	 * the larger string comes first: "200" before "100", since "200".compareTo("100") > 0 gives
	 * -1. As a side effect it marks each compared item that has a value as isInHistory.
	 */
	Comparator<ForumInfo> mForumComparator = new Comparator<ForumInfo>() {
		@Override
		public int compare(ForumInfo item1, ForumInfo item2) {
			int result = 0;
			String key1 = "forum_select_history_" + item1.fid;
			String value1 = Commons.queryCommon(ForumSelectSectionActivityX32.this, key1);
			String key2 = "forum_select_history_" + item2.fid;
			String value2 = Commons.queryCommon(ForumSelectSectionActivityX32.this, key2);
			if(value1 != null){
				item1.isInHistory = true;
			}
			if(value2 != null){
				item2.isInHistory = true;
			}
			if(value1 == null && value2 == null) {
				result = 0;
			} else if(value1 == null && value2 != null) {
				result = 1;
			} else if(value1 != null && value2 == null) {
				result = -1;
			} else {
				if(value1.compareTo(value2) > 0){
					result = -1;
				} else if(value1.compareTo(value2) < 0){
					result = 1;
				}
			}
			return result;
		}
	};

	/**
	 * Sorts copies made with the ForumInfo copy constructor, then moves at most the first three
	 * history entries of that order to the front of mForumInfoList, leaving the rest in their
	 * original order. Example: [A no history, B "200", C "100"] sorts to [B, C, A]; i=0 moves B
	 * from 1 to 0 giving [B, A, C]; i=1 moves C from 2 to 1 giving [B, C, A]; A is not in history
	 * and stays.
	 */
	private void sortSectionList(List<ForumInfo> forumInfoList) {
		List<ForumInfo> infoList = new ArrayList<ForumInfo>();
		for(ForumInfo forumInfo : mForumInfoList){
			ForumInfo info = new ForumInfo(forumInfo);
			infoList.add(info);
		}
		Collections.sort(infoList, mForumComparator);
		int count = 3;
		if(infoList.size() < count) {
			count = infoList.size();
		}
		for(int i = 0; i < count; i++) {
			ForumInfo sortedInfo = infoList.get(i);
			if(sortedInfo.isInHistory) {
				// The search starts at i because indices before i already hold entries placed on
				// earlier passes.
				for(int j = i; j < mForumInfoList.size(); j++) {
					ForumInfo info = mForumInfoList.get(j);
					if(info.fid == sortedInfo.fid) {
						info.isInHistory = true;
						mForumInfoList.remove(j);
						mForumInfoList.add(i, info);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Same ordering as mForumComparator, but keys include mFid, so type history is kept per
	 * section.
	 */
	Comparator<TypeInfo> mTypeComparator = new Comparator<TypeInfo>() {
		@Override
		public int compare(TypeInfo item1, TypeInfo item2) {
			int result = 0;
			String key1 = "forum_select_history_" + mFid + "_" +item1.typeId;
			String value1 = Commons.queryCommon(ForumSelectSectionActivityX32.this, key1);
			String key2 = "forum_select_history_" + mFid + "_" +item2.typeId;
			String value2 = Commons.queryCommon(ForumSelectSectionActivityX32.this, key2);
			if(value1 != null){
				item1.isInHistory = true;
			}
			if(value2 != null){
				item2.isInHistory = true;
			}
			if(value1 == null && value2 == null) {
				result = 0;
			} else if(value1 == null && value2 != null) {
				result = 1;
			} else if(value1 != null && value2 == null) {
				result = -1;
			} else {
				if(value1.compareTo(value2) > 0){
					result = -1;
				} else if(value1.compareTo(value2) < 0){
					result = 1;
				}
			}
			return result;
		}
	};

	/**
	 * Same top-three move as sortSectionList, applied to mTypeInfoList and matched on typeId.
	 */
	private void sortTypeList(List<TypeInfo> typeInfoList) {
		List<TypeInfo> infoList = new ArrayList<TypeInfo>();
		for(TypeInfo typeInfo : mTypeInfoList){
			TypeInfo info = new TypeInfo(typeInfo);
			infoList.add(info);
		}
		Collections.sort(infoList, mTypeComparator);
		int count = 3;
		if(infoList.size() < count) {
			count = infoList.size();
		}
		for(int i = 0; i < count; i++) {
			TypeInfo sortedInfo = infoList.get(i);
			if(sortedInfo.isInHistory) {
				for(int j = i; j < mTypeInfoList.size(); j++) {
					TypeInfo info = mTypeInfoList.get(j);
					if(info.typeId == sortedInfo.typeId) {
						info.isInHistory = true;
						mTypeInfoList.remove(j);
						mTypeInfoList.add(i, info);
						break;
					}
				}
			}
		}
	}
}
