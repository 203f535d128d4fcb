/*
 * Shows a list of ForumInfo entries as an expandable list: entries with a non-empty sublist can
 * open to show those children, and every top-level row has a pin toggle that tracks whether its
 * name is in a pinned list. initViewExpandable must be called first, because it copies the pinned
 * names, builds the inner adapter, loads the data and installs click listeners that pass names
 * (and a child's fid) to the registered callbacks. The adapter and the outer view share
 * mSectionList and mTopState, a parallel array of pinned flags found by matching entry names
 * against mTopList. setTopViewChanged refreshes those flags after the pinned list changes. mCount
 * counts pinned rows and limits the pin and unpin buttons.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.model.ForumInfo;
import com.netease.gameforums.util.HtmlHelper;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.StringUtils;
import com.netease.gameforums.util.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ForumEditSectionListView extends LinearLayout {
    private final static String TAG = "ForumEditSectionListView";
    /**
     * Created by the adapter's constructor, so it stays null until initViewExpandable runs; the
     * click listeners and every adapter method index it by group position.
     */
    private List<ForumInfo> mSectionList;
    /**
     * The value getItemViewType returns for a row with a non-empty sublist; getGroupView compares
     * against this and ITEM_NO_CHILD to choose the arrow and background.
     */
    public final static int ITEM_HAS_CHILD = 1;
    public final static int ITEM_NO_CHILD = 2;
    private ForumSectionExpandableListViewAdapter mListAdapter;
    private ExpandableListView mExpandableListView;
    /**
     * A private copy of the pinned names; each entry name is compared to these with equals to set
     * its flag in mTopState.
     */
    private ArrayList<String> mTopList;
    private AddTopItemInterface mAddTopItemInterface;
    private RemoveTopItemInterface mRemoveTopItemInterface;
    private ItemClickInterface mItemClickInterface;
    private ItemClickInterface2 mItemClickInterface2;
    /**
     * One flag per entry, using the same index as the group position. setListData allocates a new
     * array; setTopChanged only rewrites the existing one, so it relies on the list size being
     * unchanged since setListData.
     */
    boolean[] mTopState;
    /**
     * Starts at the size of the pinned list given to initViewExpandable. Pinning increments it
     * only while it is below 6, and unpinning decrements it only while it is above 1.
     * setTopViewChanged does not change it.
     */
    private int mCount;

    public ForumEditSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForumEditSectionListView(Context context) {
        super(context);
    }

    public void initViewExpandable(ArrayList<ForumInfo> data,LinkedList<String> topList) {
        // Inflating with this as the root attaches the layout to this view, so the list is looked
        // up in the returned root.
        mExpandableListView = (ExpandableListView) LayoutInflater.from(getContext()).inflate(R.layout.forum_edit_section_listview_layout, this).findViewById(R.id.forum_content_list);
        mExpandableListView.setDividerHeight(0);
        mTopList = new ArrayList<String>();
        for (int i = 0; i < topList.size(); i++) {
            mTopList.add(topList.get(i));
            LogHelper.i(TAG, "mTopList:" + mTopList.get(i));
        }

        // mTopList must be filled before setListData below, because setListData reads it to
        // compute mTopState. Example: pinned ["A","C"] with entries A, B, C gives mTopState
        // {true,false,true} and mCount 2.
        mCount = mTopList.size();
        mListAdapter = new ForumSectionExpandableListViewAdapter();

        mExpandableListView.setAdapter(mListAdapter);
        mListAdapter.setListData(data);

        mExpandableListView.setGroupIndicator(null);
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                LogHelper.i(TAG, "onItemClick1");

                // Returning true only when a callback is set consumes the click, so the list does
                // not expand or collapse the group itself and only the arrow area does that. With
                // no callback it returns false and the default toggle happens.
                boolean result = false;
                if (mItemClickInterface != null) {
                    mItemClickInterface.onItemClick(mSectionList.get(groupPosition).name);
                    result = true;
                }
                return result;
            }
        });

        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                        long id) {
                LogHelper.i(TAG, "onItemClick2");

                boolean result = false;
                // The sublist is checked before it is indexed; the click counts as handled only
                // when the callback received the child's name and fid.
                if (mItemClickInterface2 != null && mSectionList.get(groupPosition).sublist != null && mSectionList.get(groupPosition).sublist.size() > 0) {
                    String sectionName = mSectionList.get(groupPosition).sublist.get(childPosition).name;
                    int fid = mSectionList.get(groupPosition).sublist.get(childPosition).fid;
                    mItemClickInterface2.onItemClick(sectionName, fid);
                    result = true;
                }
                return result;
            }
        });

    }

    /**
     * Replaces the contents of the existing mTopList and recomputes the flags, so
     * initViewExpandable must have run first to create mTopList and mListAdapter.
     */
    public void setTopViewChanged(LinkedList<String> TopList) {
        mTopList.clear();
        for (int i = 0; i < TopList.size(); i++) {
            mTopList.add(TopList.get(i));
        }
        mListAdapter.setTopChanged();
    }

    public void setAddTopItemInterface(AddTopItemInterface addTop) {
        mAddTopItemInterface = addTop;
    }

    public void setRemoveTopItemInterface(RemoveTopItemInterface removeTop) {
        mRemoveTopItemInterface = removeTop;
    }

    public void setItemClickInterface(ItemClickInterface click) {
        mItemClickInterface = click;
    }

    public void setItemClickInterface2(ItemClickInterface2 click) {
        mItemClickInterface2 = click;
    }

    /**
     * 添加置顶版块接口
     */
    public interface AddTopItemInterface {
        public void addItem(String name, boolean flag);
    }

    /**
     * 移除置顶版块接口
     */
    public interface RemoveTopItemInterface {
        public void removeItem(String name);
    }

    /**
     * 点击有节点Item
     */
    public interface ItemClickInterface {
        public void onItemClick(String name);
    }

    /**
     * 点击节点Item
     */
    public interface ItemClickInterface2 {
        public void onItemClick(String name, int fid);
    }

    /**********************************************************************************************************************
     * 内部类实现
     * **********************************************************************************************************************/
    class ForumSectionExpandableListViewAdapter extends BaseExpandableListAdapter {
        /**
         * The constructor sets up the outer view's shared list, which is why the list is only
         * usable after the adapter exists.
         */
        public ForumSectionExpandableListViewAdapter() {
            mSectionList = new ArrayList<ForumInfo>();
        }

        /**
         * Copies the element references into mSectionList, so later changes to the caller's list
         * do not change what the adapter shows. Each entry name is then compared against every
         * pinned name.
         */
        public void setListData(List<ForumInfo> data) {
            mSectionList.clear();
            for (ForumInfo info : data) {
                mSectionList.add(info);
            }
            mTopState = new boolean[mSectionList.size()];
            for (int i = 0; i < mSectionList.size(); i++) {
                mTopState[i] = false;
                for (int j = 0; j < mTopList.size(); j++) {
                    if (mSectionList.get(i).name.equals(mTopList.get(j))) {
                        mTopState[i] = true;
                        break;
                    }
                }

            }
            notifyDataSetChanged();
        }

        /**
         * Same name matching as setListData, but it writes into the current mTopState array
         * instead of allocating a new one.
         */
        public void setTopChanged() {
            for (int i = 0; i < mSectionList.size(); i++) {
                mTopState[i] = false;
                for (int j = 0; j < mTopList.size(); j++) {
                    if (mSectionList.get(i).name.equals(mTopList.get(j))) {
                        mTopState[i] = true;
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns null for an entry without children; getChildrenCount returns 0 for such
            // entries, so the list has no child positions to ask about.
            if (mSectionList.get(groupPosition).sublist == null || mSectionList.get(groupPosition).sublist.size() <= 0) {
                return null;
            }
            return mSectionList.get(groupPosition).sublist.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child and group ids are simply their positions.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // A group with no children reports 0 children, so the list does not request child
            // views for it.
            if (mSectionList.get(groupPosition).sublist == null || mSectionList.get(groupPosition).sublist.size() <= 0) {
                return null;
            }
            SubViewHolder viewHolder;
            // A recycled row reuses the SubViewHolder stored in its tag instead of finding its
            // views again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_edit_section_sublistview_item, parent, false);
                viewHolder = new SubViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SubViewHolder) convertView.getTag();
            }
            ForumInfo subSectionInfo = mSectionList.get(groupPosition).sublist.get(childPosition);
            viewHolder.sectionNameTv.setText(subSectionInfo.name);
            viewHolder.todayPostsTv.setText("(今日：" + subSectionInfo.todayposts + ")");
            // The last child of a group shows the long divider and the others show the short one.
            // Both are set each time because a recycled row may have held either.
            if (isLastChild) {
                viewHolder.shortDv.setVisibility(View.GONE);
                viewHolder.longDv.setVisibility(View.VISIBLE);
            } else {
                viewHolder.longDv.setVisibility(View.GONE);
                viewHolder.shortDv.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (mSectionList.get(groupPosition).sublist == null || mSectionList.get(groupPosition).sublist.size() <= 0) {
                return 0;
            }
            return mSectionList.get(groupPosition).sublist.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mSectionList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mSectionList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Not an override of the adapter. It returns 2 (ITEM_NO_CHILD) for a null or empty sublist
         * and 1 (ITEM_HAS_CHILD) otherwise.
         */
        public int getItemViewType(int groupPosition) {
            if (mSectionList.get(groupPosition).sublist == null || mSectionList.get(groupPosition).sublist.size() <= 0) {
                return 2;
            }
            return 1;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
            int type = getItemViewType(groupPosition);
            ViewHolder viewHolder;
            ForumInfo sectionInfo = mSectionList.get(groupPosition);
            // convertView may be a row that earlier showed another group, so every visibility,
            // background and listener below is set on each call to avoid leftover state.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_edit_section_listview_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // With no description, the description text and spacer are hidden, and the info area
            // gets a minimum height and centers its contents vertically.
            if (sectionInfo.description == null || sectionInfo.description.isEmpty()) {
                viewHolder.descriptionTv.setVisibility(View.GONE);
                viewHolder.blankV.setVisibility(View.GONE);
                viewHolder.sectionNameTv.setText(sectionInfo.name);
                viewHolder.todayPostsTv.setText("(今日：" + sectionInfo.todayposts + ")");
                viewHolder.sectionInfoRl.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.forum_section_listview_minheight));
                viewHolder.sectionInfoRl.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                viewHolder.sectionNameTv.setText(sectionInfo.name);
                viewHolder.todayPostsTv.setText("(今日：" + sectionInfo.todayposts + ")");
                viewHolder.descriptionTv.setVisibility(View.VISIBLE);
                viewHolder.blankV.setVisibility(View.VISIBLE);
                //filter tags in summary
                String strInput = sectionInfo.description;
                strInput = StringUtils.filterHtml(strInput);
                Spanned spanned = Html.fromHtml(strInput);
                spanned = HtmlHelper.removeBlankLines(spanned);
                viewHolder.descriptionTv.setText(spanned);
            }

            // A row without children hides the arrow and clears the arrow area's listener, so a
            // recycled row loses the expand or collapse action it had.
            if (ITEM_NO_CHILD == type) {
                viewHolder.arrowIv.setVisibility(View.GONE);
                viewHolder.arrowRl.setOnClickListener(null);
                viewHolder.arrowRl.setClickable(false);
                convertView.setBackgroundResource(R.drawable.main_section_selector);
            }
            if (ITEM_HAS_CHILD == type) {
                viewHolder.arrowIv.setVisibility(View.VISIBLE);
                // When expanded, the row shows the pull-up icon and the child background, and
                // tapping the arrow collapses the group. When collapsed, it shows the pull-down
                // icon and tapping the arrow expands it. groupPosition is final so these listeners
                // can capture it.
                if (isExpanded) {
                    viewHolder.arrowIv.setBackgroundResource(R.drawable.btn_pullup);
                    convertView.setBackgroundResource(R.drawable.child_section_selector);
                    viewHolder.arrowRl.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mExpandableListView.collapseGroup(groupPosition);
                        }
                    });
                } else {
                    viewHolder.arrowIv.setBackgroundResource(R.drawable.btn_pulldown);
                    convertView.setBackgroundResource(R.drawable.main_section_selector);
                    viewHolder.arrowRl.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mExpandableListView.expandGroup(groupPosition);
                        }
                    });
                }
            }

            viewHolder.noTopBt.setVisibility(View.VISIBLE);
            viewHolder.topBt.setVisibility(View.GONE);

            // The pinned flag for this group position decides which of the two buttons is visible.
            if (mTopState[groupPosition]) {
                viewHolder.noTopBt.setVisibility(View.GONE);
                viewHolder.topBt.setVisibility(View.VISIBLE);
            } else {
                viewHolder.noTopBt.setVisibility(View.VISIBLE);
                viewHolder.topBt.setVisibility(View.GONE);
            }

            // Final copies let the listeners flip this row's buttons directly, without waiting for
            // the list to redraw.
            final RelativeLayout noTopBt = viewHolder.noTopBt;
            final RelativeLayout topBt = viewHolder.topBt;


            // Pinning requires an add callback. If mCount is already 6 or more, the callback gets
            // true and mCount stays the same; otherwise it gets false and mCount goes up. Example:
            // at 5, addItem(name,false) runs and mCount becomes 6; the next pin calls
            // addItem(name,true) and mCount stays 6. In both cases the row then shows as pinned.
            viewHolder.noTopBt.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAddTopItemInterface != null) {
                        if (mCount >= 6) {
                            mAddTopItemInterface.addItem(mSectionList.get(groupPosition).name, true);
                        } else {
                            mAddTopItemInterface.addItem(mSectionList.get(groupPosition).name, false);
                            mCount++;
                        }

                        noTopBt.setVisibility(View.GONE);
                        topBt.setVisibility(View.VISIBLE);
                        mTopState[groupPosition] = true;
                    }
                }
            });
            // Unpinning is refused with a toast while mCount is 1 or less, so the count never
            // falls below 1 this way. Otherwise it requires a remove callback, and then it lowers
            // mCount and shows the row as unpinned. Example: at 2, the name is removed and mCount
            // becomes 1; the next unpin only shows the toast.
            viewHolder.topBt.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mCount <= 1) {
                        ToastUtils.showShort(getContext(), getResources().getString(R.string.forum_section_min_limit_hint));
                    } else {
                        if (mRemoveTopItemInterface != null) {
                            mRemoveTopItemInterface.removeItem(mSectionList.get(groupPosition).name);
                            mCount--;
                            topBt.setVisibility(View.GONE);
                            noTopBt.setVisibility(View.VISIBLE);
                            mTopState[groupPosition] = false;
                        }
                    }
                }
            });

            return convertView;
        }

        /**
         * The ids that getGroupId and getChildId report are positions.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Children must be selectable for the child click listener set in initViewExpandable to
         * fire.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Holds the group row's views, found once per inflated row and stored as the row's tag.
         */
        private class ViewHolder {
            private RelativeLayout noTopBt;
            private RelativeLayout topBt;
            private TextView sectionNameTv;
            private TextView todayPostsTv;
            private TextView descriptionTv;
            private ImageView arrowIv;
            private RelativeLayout arrowRl;
            private RelativeLayout sectionInfoRl;
            private View blankV;

            private ViewHolder(View convertView) {
                noTopBt = (RelativeLayout) convertView.findViewById(R.id.rl_no_top_item);
                topBt = (RelativeLayout) convertView.findViewById(R.id.rl_top_item);
                sectionNameTv = (TextView) convertView.findViewById(R.id.tv_forum_section_name);
                todayPostsTv = (TextView) convertView.findViewById(R.id.tv_forum_section_today_post);
                descriptionTv = (TextView) convertView.findViewById(R.id.tv_forum_section_description);
                arrowIv = (ImageView) convertView.findViewById(R.id.iv_forum_section_down);
                arrowRl = (RelativeLayout) convertView.findViewById(R.id.rl_forum_section_down);
                sectionInfoRl = (RelativeLayout) convertView.findViewById(R.id.rl_section_info);
                blankV = convertView.findViewById(R.id.v_blank);
            }
        }

        /**
         * Holds the child row's views, including the two dividers that getChildView switches
         * between.
         */
        private class SubViewHolder {
            private TextView sectionNameTv;
            private TextView todayPostsTv;
            private View shortDv;
            private View longDv;

            private SubViewHolder(View convertView) {
                sectionNameTv = (TextView) convertView.findViewById(R.id.tv_forum_section_name);
                todayPostsTv = (TextView) convertView.findViewById(R.id.tv_forum_section_today_post);
                shortDv = convertView.findViewById(R.id.short_divider);
                longDv = convertView.findViewById(R.id.long_divider);
            }
        }
    }
}
