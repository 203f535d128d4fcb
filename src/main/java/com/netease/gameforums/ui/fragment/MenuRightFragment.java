/*
 * Builds the forum's right-hand side menu and turns taps on its rows into integer click types
 * passed to one listener set by the host. onCreateView inflates the layout, wires each row, pads
 * the search bar below the status bar and looks up a hot-post link for the stored game, showing
 * that row only when a link exists. onResume reloads the read-mode label from stored preferences
 * and the system-message dot, while the host pushes other state in through the public setters. The
 * setters touch views created in onCreateView, so they work only after the view has been created.
 */
package com.netease.gameforums.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.model.GameConfigItem;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.List;

/**
 *
 * 论坛主页右侧边栏
 */
public class MenuRightFragment extends Fragment implements View.OnClickListener {

    /**
     * Click types passed to OnClickInterface.onClick; a view id with no match yields -1 instead.
     */
    public static final int CLICK_TYPE_SEARCHBAR = 0;
    public static final int CLICK_TYPE_JINGHUATIE = 1;
    public static final int CLICK_TYPE_MY_POST = 2;
    public static final int CLICK_TYPE_MY_COLLECT = 3;
    public static final int CLICK_TYPE_FORUM_MSG = 4;
    public static final int CLICK_TYPE_SYS_NOTICE = 5;
    public static final int CLICK_TYPE_READ_SETTING = 6;
    public static final int CLICK_TYPE_HOT_POST = 7;
    /**
     * Stored values under "forum_read_post_mode"; setReadPostMode recognises only these two.
     */
    public static final int READ_MODE_REPLY = 0;
    public static final int READ_MODE_POST = 1;

    private OnClickInterface mOnClickInterface;
    private EditText mSearchEt;
    private ImageView mSysMsgTipIv;
    private ImageView mJinghuaIv;
    private TextView mEssenceTv;
    private FrameLayout mSearchBarLayout;
    private TextView mReadModeTv;
    private RelativeLayout mMyPostLayout;
    private FrameLayout mNewMsgCountLayout;
    private TextView mNewMsgCountTv;
    /**
     * Link of the hot-post config entry for the current game; stays null when no entry matches.
     */
    private String mHotPostUrl;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_right, container, false);
        // The root view also forwards its clicks, so a tap on the panel background reaches onClick
        // too.
        view.setOnClickListener(this);
        view.findViewById(R.id.rlayout_jinghuatie).setOnClickListener(this);
        mMyPostLayout = (RelativeLayout) view.findViewById(R.id.rlayout_my_post);
        mMyPostLayout.setOnClickListener(this);

        view.findViewById(R.id.rlayout_my_collect).setOnClickListener(this);
        view.findViewById(R.id.rlayout_forum_message).setOnClickListener(this);
        view.findViewById(R.id.rlayout_system_remind).setOnClickListener(this);
        view.findViewById(R.id.rlayout_forum_read_setting).setOnClickListener(this);

        mSearchEt = (EditText) view.findViewById(R.id.et_forum_search);
        // The search field is not focusable, so a tap raises a click instead of opening the
        // keyboard, and the host handles searching.
        mSearchEt.setFocusable(false);
        mSearchEt.setOnClickListener(this);

        mSysMsgTipIv = (ImageView) view.findViewById(R.id.iv_message_tips);
        mNewMsgCountTv = (TextView) view.findViewById(R.id.new_msg_count);
        mNewMsgCountLayout = (FrameLayout) view.findViewById(R.id.new_msg_count_layout);
        // The unread-count badge starts hidden until setNewMsg receives a positive number.
        mNewMsgCountLayout.setVisibility(View.GONE);
        mEssenceTv = (TextView) view.findViewById(R.id.tv_essence);
        mJinghuaIv = (ImageView) view.findViewById(R.id.iv_menu_jinghua);
        mSearchBarLayout = (FrameLayout) view.findViewById(R.id.flayout_searchbar);
        mReadModeTv = (TextView) view.findViewById(R.id.tv_read_mode);

        int statusbarHeight = ScreenUtil.getStatusBarHeight(getActivity());
        FrameLayout searchFrameLayout = (FrameLayout) view.findViewById(R.id.flayout_searchbar);
        // Top padding equal to the status bar height keeps the search bar's contents below the
        // status bar.
        searchFrameLayout.setPadding(0, statusbarHeight, 0, 0);

        // Without a stored game id the config lookup runs with -1.
        int gameId = AppDataHelper.getInstance(getContext()).getInt("forum_game_id", -1);
        List<GameConfigItem> configList = Commons.getConfigListFromDataBase(getContext(), gameId, 0);
        for (int i = 0; i < configList.size(); ++i) {
            // The first entry named with either spelling of the hot-post label wins; the break
            // ignores later matches.
            if (configList.get(i).name.equals("热帖") || configList.get(i).name.equals("热贴")) {
                mHotPostUrl = configList.get(i).link;
                break;
            }
        }
        // The hot-post row becomes visible and clickable only when a non-empty link was found, so
        // CLICK_TYPE_HOT_POST can only arise then.
        if (mHotPostUrl != null && !mHotPostUrl.isEmpty()) {
            view.findViewById(R.id.rlayout_hot_post).setVisibility(View.VISIBLE);
            view.findViewById(R.id.rlayout_hot_post).setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reread on every resume so a change made in the read settings shows when the user comes
        // back; REPLY is used when nothing is stored.
        int readMode = AppDataHelper.getInstance(getActivity()).getInt("forum_read_post_mode", READ_MODE_REPLY);
        setReadPostMode(readMode);
        setSysMsgHint();
    }

    @Override
    public void onClick(View v) {
        // Stays -1 for any view id not listed below, and that value is still passed on to the
        // listener.
        int type = -1;
        switch (v.getId()) {
            case R.id.et_forum_search:
                type = CLICK_TYPE_SEARCHBAR;
                break;
            case R.id.rlayout_jinghuatie:
                type = CLICK_TYPE_JINGHUATIE;
                break;
            case R.id.rlayout_my_post:
                type = CLICK_TYPE_MY_POST;
                break;
            case R.id.rlayout_my_collect:
                type = CLICK_TYPE_MY_COLLECT;
                break;
            case R.id.rlayout_forum_message:
                type = CLICK_TYPE_FORUM_MSG;
                break;
            case R.id.rlayout_system_remind:
                type = CLICK_TYPE_SYS_NOTICE;
                break;
            case R.id.rlayout_forum_read_setting:
                type = CLICK_TYPE_READ_SETTING;
                break;
            case R.id.rlayout_hot_post:
                type = CLICK_TYPE_HOT_POST;
                break;
            default:
                break;
        }
        // With no listener registered the click is dropped.
        if (mOnClickInterface != null) {
            mOnClickInterface.onClick(type);
        }
    }

    public void setOnClickInterface(OnClickInterface onClickInterface) {
        mOnClickInterface = onClickInterface;
    }

    private void setSysMsgHint() {
        // The dot beside the system-reminder row mirrors the stored unread flag.
        if (AppConfig.getSystemMessageUnread(getContext(), false)) {
            mSysMsgTipIv.setVisibility(View.VISIBLE);
        } else {
            mSysMsgTipIv.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the count on the badge, capped for display: 5 shows "5", 150 shows "99+"; zero or a
     * negative number hides the badge.
     */
    public void setNewMsg(int num) {
        if (num > 0) {
            mNewMsgCountLayout.setVisibility(View.VISIBLE);
            String count;
            if (num > 99) {
                count = "99+";
            } else {
                count = String.valueOf(num);
            }
            mNewMsgCountTv.setText(count);
        } else {
            mNewMsgCountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The row offers the opposite of the current list: true shows the all-posts icon and label,
     * false the essence ones. The argument is unboxed, so it must not be null.
     */
    public void setEssence(Boolean isEssence) {
        if (isEssence) {
            mJinghuaIv.setImageResource(R.drawable.icon_menu_all);
            mEssenceTv.setText(getString(R.string.forum_all_posts));
        } else {
            mJinghuaIv.setImageResource(R.drawable.icon_menu_jinghua);
            mEssenceTv.setText(getString(R.string.forum_essence_posts));
        }
    }

    public void hideSearchBarLayout() {
        // INVISIBLE rather than GONE keeps the bar's space, so the rows below do not shift up.
        mSearchBarLayout.setVisibility(View.INVISIBLE);
    }

    public void hideMyPostLayout() {
        // GONE removes the row and collapses its space.
        mMyPostLayout.setVisibility(View.GONE);
    }

    public void setReadPostMode(int readPostMode) {
        // A value other than the two read modes leaves the label unchanged.
        if (readPostMode == READ_MODE_REPLY) {
            mReadModeTv.setText(getString(R.string.forum_read_mode_reply_time));
        } else if (READ_MODE_POST == readPostMode) {
            mReadModeTv.setText(getString(R.string.forum_read_mode_post_time));
        }
    }

    /**
     * Null when no hot-post entry was found in onCreateView.
     */
    public String getHotPostUrl() {
        return mHotPostUrl;
    }

    /**
     * Implemented by the host to receive one of the CLICK_TYPE values, or -1.
     */
    public interface OnClickInterface {
        void onClick(int type);
    }
}
