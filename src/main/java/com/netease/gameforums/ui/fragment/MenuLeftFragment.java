/*
 * Drives the forum's left drawer menu. It shows the user's avatar and nickname, badges for an
 * available update and for unread system messages, a glow animation, and rows that open service,
 * notice, update check, settings and feedback screens. When the app is multi-forum or configured
 * for it, it also shows up to three recently visited game forums; tapping one switches the host
 * activity's game, and long-pressing slot 1 or 2 deletes it with an explosion animation.
 * onCreateView builds everything in a fixed order: setMoreForum creates the slot arrays, the image
 * loader and the game map that setLatelyGame, onLatelyClick and the long-click listener all depend
 * on. The recent-id list mLatelyVisitGameIds is shared state among those three paths.
 */
package com.netease.gameforums.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.app.MainForumActivity;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.config.Configs;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.third.explosionfield.ExplosionField;
import com.netease.gameforums.ui.activity.FeedbackActivity;
import com.netease.gameforums.ui.activity.ForumMoreActivity;
import com.netease.gameforums.ui.activity.ForumUserDetailActivity;
import com.netease.gameforums.ui.activity.ForumUserDetailActivityX32;
import com.netease.gameforums.ui.activity.LoginActivity;
import com.netease.gameforums.ui.activity.MyMessageActivity;
import com.netease.gameforums.ui.activity.ServiceActivity;
import com.netease.gameforums.ui.activity.SettingActivity;
import com.netease.gameforums.ui.widget.DialogMenu;
import com.netease.gameforums.ui.widget.GlowAnimator;
import com.netease.gameforums.ui.widget.RoundImageView;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.UpdateUtils;

import java.util.List;

/**
 * 论坛左侧菜单栏
 *
 */
public class MenuLeftFragment extends Fragment implements View.OnClickListener {
    private final String TAG = MenuLeftFragment.class.getSimpleName();
    private ViewGroup mRootView;
    private RoundImageView mAvatarImageView;
    private TextView mNickNameTextView;
    private ImageView mUpdateTipsImageView;
    private ImageView mMessageTipsImageView;
    private ImageView mSurroundImageView;
    private TextView mCurrentVersionNameTextView;

    /**
     * Slot arrays are parallel and indexed 0..2 by slot; they exist only after setMoreForum has
     * taken its visible branch, so setLatelyGame must not run before then.
     */
    private RelativeLayout[] mLatelyGameLayout;
    private ImageView[] mLatelyGameIv;
    /**
     * Only two entries, one for slot 1 and one for slot 2; they are the views the delete animation
     * explodes, since slot 0 can never be deleted.
     */
    private ImageView[] mLatelyGameIv2;
    private TextView[] mLatelyGameTv;
    private ImageView[] mGrayGameIv;
    /**
     * Game id of the current forum, read from the "forum_game_id" preference; 0 means no current
     * game.
     */
    private int mGameId;
    /**
     * Recent game ids in slot order; slot i on screen shows element i, so removing or reordering
     * entries shifts what each slot and its click handlers refer to.
     */
    private List<Integer> mLatelyVisitGameIds;
    /**
     * Maps game id to GameItem, limited to the ids in "forum_dingzhi_game_ids" that also exist in
     * the application's own game map.
     */
    private SparseArray<GameItem> mGameSparseArray;
    private ImageLoader mImageLoader;
    /**
     * Supplied through setCloseDrawerInterface and may still be null at onResume, which checks it
     * first.
     */
    private MainForumActivity.CloseDrawerInterface mCloseDrawerInterface;

    //shining animation
    private GlowAnimator mGlowAnimator;

    /**
     * Request code for ForumMoreActivity; because the host activity starts it, the result arrives
     * at the activity rather than at this fragment.
     */
    public static final int REQUEST_CODE = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initView must run first because initData and initListener use the fields it fills;
        // setMoreForum runs last and only adds the optional recent-forum section.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_menu_left, container, false);
        initView(mRootView);
        initData();
        initListener(mRootView);
        setMoreForum(mRootView);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user info is refreshed only while the drawer is open, whereas the message badge
        // below is refreshed on every resume.
        if (mCloseDrawerInterface != null && mCloseDrawerInterface.isDrawerOpen()) {
            setUserInfo();
        }
        setNoticeIcon();
    }

    private void initView(View rootView) {
        mAvatarImageView = (RoundImageView) rootView.findViewById(R.id.iv_avatar);
        mNickNameTextView = (TextView) rootView.findViewById(R.id.tv_nickname);
        mUpdateTipsImageView = (ImageView) rootView.findViewById(R.id.iv_update_tips);
        mMessageTipsImageView = (ImageView) rootView.findViewById(R.id.iv_message_tips);
        mSurroundImageView = (ImageView) rootView.findViewById(R.id.iv_surround);
        mCurrentVersionNameTextView = (TextView) rootView.findViewById(R.id.tv_version_name);
        // Prefixes the app's version name, so a version name of "2.3.1" displays as "v2.3.1".
        mCurrentVersionNameTextView.setText("v" + Commons.getAppVersionName(getActivity()));
    }

    private void initData() {
        // When an update is needed, the update tip takes the version label's place: the tip is
        // shown and the label is removed from layout with GONE.
        if(UpdateUtils.isNeedUpdate(getActivity())){
            mUpdateTipsImageView.setVisibility(View.VISIBLE);
            mCurrentVersionNameTextView.setVisibility(View.GONE);
        }

        //animation init
        if (mSurroundImageView != null) {
            // Configures a glow around the avatar ring whose alpha goes from 1.0 to 0.0 each
            // period; it starts as soon as the view exists.
            mGlowAnimator = new GlowAnimator();
            mGlowAnimator.setGradientBaseColor(-1L);
            mGlowAnimator.setInitalAlpha(1.0);
            mGlowAnimator.setGlowAlphas(1.0, 0.0);
            mGlowAnimator.setGradientInnerRadiusRatio(0.9);
            mGlowAnimator.setAnimationPeriod(3000);
            mGlowAnimator.animate(mSurroundImageView);
        }


    }

    private void initListener(View rootView) {
        // Avatar and nickname share one click target, both leading to onAvatarPressed.
        mAvatarImageView.setOnClickListener(this);
        mNickNameTextView.setOnClickListener(this);
        rootView.findViewById(R.id.rlayout_service).setOnClickListener(this);
        rootView.findViewById(R.id.rlayout_notice).setOnClickListener(this);
        rootView.findViewById(R.id.rlayout_check_update).setOnClickListener(this);

        final ImageView settingImageView = (ImageView) rootView.findViewById(R.id.iv_setting);
        final TextView settingTextView = (TextView) rootView.findViewById(R.id.tv_settint);
        final ImageView feedBackImageView = (ImageView) rootView.findViewById(R.id.iv_feed_back);
        final TextView feedBackTextView = (TextView) rootView.findViewById(R.id.tv_feed_back);

        RelativeLayout rlayoutSetting = (RelativeLayout) rootView.findViewById(R.id.rlayout_setting);
        rlayoutSetting.setOnClickListener(this);

        //change color when its pressed
        rlayoutSetting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        settingImageView.setBackgroundResource(R.drawable.icon_set_pressed);
                        settingTextView.setTextColor(Color.parseColor("#444444"));
                        break;

                    case MotionEvent.ACTION_UP:
                        settingImageView.setBackgroundResource(R.drawable.icon_set);
                        settingTextView.setTextColor(getResources().getColor(R.color.forum_main_text_gray_1));
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        settingImageView.setBackgroundResource(R.drawable.icon_set);
                        settingTextView.setTextColor(getResources().getColor(R.color.forum_main_text_gray_1));
                        break;
                }
                return false;
            }
        });

        RelativeLayout feedbackLayout = (RelativeLayout) rootView.findViewById(R.id.rlayout_feed_back);
        feedbackLayout.setOnClickListener(this);
        // Same pressed-state handling as the settings row, applied to the feedback row and its
        // icon and text.
        feedbackLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        feedBackImageView.setBackgroundResource(R.drawable.icon_feedback_pressed);
                        feedBackTextView.setTextColor(Color.parseColor("#444444"));
                        break;
                    case MotionEvent.ACTION_UP:
                        feedBackImageView.setBackgroundResource(R.drawable.icon_feedback);
                        feedBackTextView.setTextColor(getResources().getColor(R.color.forum_main_text_gray_1));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        feedBackImageView.setBackgroundResource(R.drawable.icon_feedback);
                        feedBackTextView.setTextColor(getResources().getColor(R.color.forum_main_text_gray_1));
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Shows the more-forum section and wires its three recent slots when app_type is
     * MULTIPLE_FORUM or this build's manifest game id is in the show list.
     */
    private void setMoreForum(View rootView) {
        // 按应用类型或配置决定是否显示更多论坛
        String boxShow = ((AppDataHelper.getInstance(getActivity()).getString("forum_game_id_manifest", "")));
        // The show list must be comma-delimited with leading and trailing commas: for a list
        // ",12,34," and a manifest id "12" the search string ",12," matches, but a list "12,34"
        // would not match its first entry.
        String forum_show_select_other = (AppDataHelper.getInstance(getActivity()).getString("forum_show_select_other", ""));
        boolean show = forum_show_select_other.contains("," + boxShow + ",");
        LogHelper.i("show", forum_show_select_other + " " + boxShow);
        // An absent "app_type" reads as -1, so only the show list can enable the section in that
        // case.
        if (AppDataHelper.getInstance(getActivity()).getInt("app_type", -1) == Configs.MULTIPLE_FORUM || show) {
            rootView.findViewById(R.id.rlayout_more).setVisibility(View.VISIBLE);
            mLatelyGameLayout = new RelativeLayout[3];
            mLatelyGameIv = new ImageView[3];
            mLatelyGameIv2 = new ImageView[2];
            mLatelyGameTv = new TextView[3];
            mGrayGameIv = new ImageView[3];
            mLatelyGameLayout[0] = (RelativeLayout) rootView.findViewById(R.id.rlayout_late_forum1);
            mLatelyGameLayout[1] = (RelativeLayout) rootView.findViewById(R.id.rlayout_late_forum2);
            mLatelyGameLayout[2] = (RelativeLayout) rootView.findViewById(R.id.rlayout_late_forum3);
            mLatelyGameIv[0] = (ImageView) rootView.findViewById(R.id.iv_late_forum1);
            mLatelyGameIv[1] = (ImageView) rootView.findViewById(R.id.iv_late_forum2);
            mLatelyGameIv[2] = (ImageView) rootView.findViewById(R.id.iv_late_forum3);
            mLatelyGameTv[0] = (TextView) rootView.findViewById(R.id.tv_late_forum1);
            mLatelyGameTv[1] = (TextView) rootView.findViewById(R.id.tv_late_forum2);
            mLatelyGameTv[2] = (TextView) rootView.findViewById(R.id.tv_late_forum3);
            mGrayGameIv[0] = (ImageView) rootView.findViewById(R.id.iv_gray_forum1);
            mGrayGameIv[1] = (ImageView) rootView.findViewById(R.id.iv_gray_forum2);
            mGrayGameIv[2] = (ImageView) rootView.findViewById(R.id.iv_gray_forum3);

            mLatelyGameIv2[0] = (ImageView) rootView.findViewById(R.id.iv_late_forum22);
            mLatelyGameIv2[1] = (ImageView) rootView.findViewById(R.id.iv_late_forum33);

            rootView.findViewById(R.id.rlayout_more_forum).setOnClickListener(this);
            // Every slot starts invisible until setLatelyGame fills it; each listener is built
            // with its slot index so one class serves all three slots.
            for (int i = 0; i < mLatelyGameLayout.length; i++) {
                mLatelyGameLayout[i].setOnClickListener(this);
                mLatelyGameLayout[i].setVisibility(View.INVISIBLE);
                mLatelyGameLayout[i].setOnTouchListener(new MyOnTouchListener(i));
                mLatelyGameLayout[i].setOnLongClickListener(new MyLongClickListener(i));
            }
            // Get the request queue
            RequestQueue mRequestQueue = ((GameServiceApplication) getActivity()
                    .getApplicationContext()).getVolleyRequestQueue();

            // Icons load through the application's shared Volley queue and the shared LRU image
            // cache.
            mImageLoader = new ImageLoader(mRequestQueue, ImageLruCache.getInstance(getActivity()));

            // getGameItems must run before setLatelyGame, which looks each recent id up in
            // mGameSparseArray.
            getGameItems();
            setLatelyGame();
        }
    }

    /****
     * 最近访问
     ****/
    public void setLatelyGame() {
        // Rereads both the current game and the stored recent list on every call, so it can
        // rebuild the slots after a delete or a game switch.
        mGameId = AppDataHelper.getInstance(getActivity()).getInt("forum_game_id", 0);
        mLatelyVisitGameIds = ForumHelper.getLateVisitGameIds(getActivity(), true);
        if (mGameId != 0) {
            // Removes the first entry equal to the current game; the Integer element is unboxed
            // for the comparison, and remove(i) with an int removes by position, not by value.
            for (int i = 0; i < mLatelyVisitGameIds.size(); i++) {
                if (mLatelyVisitGameIds.get(i) == mGameId) {
                    mLatelyVisitGameIds.remove(i);
                    break;
                }
            }
            // Hands the current id, the pruned list and a cap of 3 to ForumHelper, which updates
            // the shared list and stored recents.
            ForumHelper.addItemToLateLy(getActivity(), mGameId, mLatelyVisitGameIds, 3, true);
        }

        int i;
        // Fills at most three slots; an id with no GameItem still takes its position and leaves
        // that slot invisible. Example: ids [5, 9] where 9 is unknown gives slot 0 showing game 5,
        // slot 1 invisible, and slot 2 hidden by the loop below.
        for (i = 0; i < mLatelyVisitGameIds.size() && i < 3; i++) {
            mLatelyGameLayout[i].setVisibility(View.VISIBLE);
            int id = mLatelyVisitGameIds.get(i);
            GameItem gameItem = mGameSparseArray.get(id);
            if (gameItem != null) {
                // The default icon background is used both while the image loads and when loading
                // fails.
                ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(mLatelyGameIv[i],
                        R.drawable.default_icon_background, R.drawable.default_icon_background);
                mImageLoader.get(gameItem.img, imageListener);
                mLatelyGameTv[i].setText(gameItem.name);
                mLatelyGameLayout[i].setVisibility(View.VISIBLE);
                mLatelyGameIv[i].setVisibility(View.VISIBLE);
                mLatelyGameTv[i].setVisibility(View.VISIBLE);
            } else {
                mLatelyGameLayout[i].setVisibility(View.INVISIBLE);
                mLatelyGameIv[i].setVisibility(View.GONE);
                mLatelyGameTv[i].setVisibility(View.GONE);
            }
        }
        // Hides every slot past the end of the list, so a list of one id hides slots 1 and 2.
        if (i < 3) {
            for (int j = i; j < 3; j++) {
                mLatelyGameLayout[j].setVisibility(View.INVISIBLE);
                mLatelyGameIv[j].setVisibility(View.GONE);
                mLatelyGameTv[j].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; the three recent-slot layouts map to slot indexes 0, 1 and 2.
        switch (v.getId()) {
            case R.id.iv_avatar:
            case R.id.tv_nickname:
                onAvatarPressed();
                break;
            case R.id.rlayout_more_forum:
                onMoreClick();
                break;
            case R.id.rlayout_late_forum1:
                onLatelyClick(0);
                break;
            case R.id.rlayout_late_forum2:
                onLatelyClick(1);
                break;
            case R.id.rlayout_late_forum3:
                onLatelyClick(2);
                break;
            case R.id.rlayout_service:
                onServicePressed();
                break;
            case R.id.rlayout_notice:
                onNoticePressed();
                break;
            case R.id.rlayout_check_update:
                onCheckUpdatePressed();
                break;
            case R.id.rlayout_setting:
                onSettingPressed();
                break;
            case R.id.rlayout_feed_back:
                onFeedBackPressed();
                break;
        }
    }

    private void onAvatarPressed() {
        // A user who is not logged in is sent to the login screen instead of a profile.
        if (!AppDataHelper.getInstance(getActivity().getApplicationContext()).isLogin(getActivity(), false)) {
            getActivity().startActivity(Commons.getIntent(getActivity(), LoginActivity.class));
        } else {
            Intent intent = new Intent();
            // The forum_new_api flag selects which detail activity opens. Both receive TYPE_SELF.
            if (AppDataHelper.getInstance(getActivity().getApplicationContext()).getBoolean("forum_new_api", false)) {
                intent.setClass(getActivity(), ForumUserDetailActivityX32.class);
                intent.putExtra("type", ForumUserDetailActivityX32.TYPE_SELF);
            } else {
                intent.setClass(getActivity(), ForumUserDetailActivity.class);
                intent.putExtra("type", ForumUserDetailActivity.TYPE_SELF);
            }
            startActivity(intent);
        }
    }

    /***通知中心**/
    private void onNoticePressed() {
        Intent intent = new Intent(getActivity(), MyMessageActivity.class);
        getActivity().startActivity(intent);
    }

    /***客服中心**/
    private void onServicePressed() {
        Intent intent = new Intent(getActivity(), ServiceActivity.class);
        getActivity().startActivity(intent);
    }

    /***检查更新***/
    private void onCheckUpdatePressed() {
        UpdateUtils.checkVersion(getActivity(), true);
    }

    /***设置**/
    private void onSettingPressed() {
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        getActivity().startActivity(intent);
    }

    /***用户反馈**/
    private void onFeedBackPressed() {
        Intent intent = new Intent(getActivity(), FeedbackActivity.class);
        getActivity().startActivity(intent);
    }


    public void setUserInfo() {
        // Logged-in users get their forum avatar and name through Commons, with noavatar_middle as
        // the fallback image; otherwise the default avatar and the "login now" text are shown.
        if (AppDataHelper.getInstance(getActivity()).isLogin(getActivity(), false)) {
            Commons.setForumUserInfo(getActivity(), mAvatarImageView, mNickNameTextView, R.drawable.noavatar_middle);
        } else {
            mAvatarImageView.setImageResource(R.drawable.noavatar_middle);
            mNickNameTextView.setText(getResources().getString(R.string.login_right_now));
        }
    }

    private void setNoticeIcon() {
        // Unread flag comes from AppConfig with false as the default, so the badge is hidden when
        // no flag is stored.
        if (AppConfig.getSystemMessageUnread(getContext(), false)) {
            mMessageTipsImageView.setVisibility(View.VISIBLE);
        } else {
            mMessageTipsImageView.setVisibility(View.GONE);
        }
    }

    private void onMoreClick() {
        Intent intent = new Intent(getActivity(), ForumMoreActivity.class);
        // Started from the host activity, so its onActivityResult receives REQUEST_CODE 1.
        getActivity().startActivityForResult(intent, REQUEST_CODE);
    }

    private void onLatelyClick(int which) {
        // Ignores a slot index beyond the list, such as a tap on a slot whose game was just
        // removed.
        if (which < mLatelyVisitGameIds.size()) {
            int id = mLatelyVisitGameIds.get(which);
            if (mGameId != id) {
                mGameId = id;
            }
            ((MainForumActivity) getActivity()).onSwitchGame(id,true,false);
        }
    }

    /****
     * 论坛定制游戏获取
     ***/
    private void getGameItems() {
        // Rebuilds mGameSparseArray from scratch on each call, leaving it empty when the
        // preference is absent.
        GameServiceApplication app = (GameServiceApplication) getActivity().getApplicationContext();
        SparseArray<GameItem> gameItems = app.getGameSparseArray();
        mGameSparseArray = new SparseArray<>();
        String forum_dingzhi_games = AppDataHelper.getInstance(getActivity()).getString("forum_dingzhi_game_ids", null);
        if(forum_dingzhi_games != null) {
            // Splitting on commas keeps surrounding spaces, so a token such as " 7" fails to
            // parse; a token that fails to parse is skipped by the empty catch, so "3,x,7" yields
            // lookups for 3 and 7, and at most 1000 tokens are read.
            String[] list = forum_dingzhi_games.split(",");
            for (int i = 0; i < list.length && i < 1000; i++) {
                try {
                    int id = Integer.parseInt(list[i]);
                    GameItem item = gameItems.get(id);
                    if (item != null) {
                        // Keyed by the item's own id, which is the key the slots use for lookups.
                        mGameSparseArray.put(item.id, item);
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    public void setCloseDrawerInterface(MainForumActivity.CloseDrawerInterface closeDrawerInterface) {
        mCloseDrawerInterface = closeDrawerInterface;
    }

    /**
     * Pressed feedback for a recent slot: shows a gray overlay and darkens the label on DOWN, and
     * undoes both on UP or CANCEL. Returning false keeps click and long-click delivery working.
     */
    class MyOnTouchListener implements View.OnTouchListener {
        private int index;

        public MyOnTouchListener(int i) {
            this.index = i;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mGrayGameIv[index].setVisibility(View.VISIBLE);
                    mLatelyGameTv[index].setTextColor(Color.parseColor("#444444"));
                    break;
                case MotionEvent.ACTION_UP:
                    mGrayGameIv[index].setVisibility(View.INVISIBLE);
                    mLatelyGameTv[index].setTextColor(getResources().getColor(R.color.forum_main_text_gray_1));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mGrayGameIv[index].setVisibility(View.INVISIBLE);
                    mLatelyGameTv[index].setTextColor(getResources().getColor(R.color.forum_main_text_gray_1));
                    break;
            }
            return false;
        }


    }

    class MyLongClickListener implements View.OnLongClickListener {
        private int mIndex;

        public MyLongClickListener(int i) {
            this.mIndex = i;
        }

        @Override
        public boolean onLongClick(View v) {
            // Slot 0 never offers deletion, and a slot past the end of the list does nothing;
            // returning false there lets the normal click proceed.
            if (mLatelyVisitGameIds.size() > mIndex && mIndex != 0) {
                final DialogMenu dialogMenu = new DialogMenu(getActivity());
                // The menu has one option; index 0 is the delete choice, and any other index only
                // closes the dialog.
                dialogMenu.setData(getString(R.string.caozuo), getString(R.string.forum_delete_lately_game), new DialogMenu.OnItemClickListener() {
                    @Override
                    public void OnItemClick(int index) {
                        if (index == 0) {
                            // Removes by slot position with a cap of 3, updating the shared list
                            // before the slots are redrawn.
                            ForumHelper.removeLatelyGameId(getActivity(), mIndex, mLatelyVisitGameIds, 3, true);
                            // On API 14 and above, the slot's current icon is copied onto a
                            // separate view, which is then exploded while the slot itself is
                            // hidden. Slot 1 uses mLatelyGameIv2[0] and slot 2 uses
                            // mLatelyGameIv2[1].
                            if (Build.VERSION.SDK_INT >= 14) {
                                final ExplosionField explosionField = ExplosionField.attach2Window(getActivity());
                                if (1 == mIndex) {
                                    mLatelyGameIv2[0].setImageDrawable(mLatelyGameIv[mIndex].getDrawable());
                                    explosionField.explode(mLatelyGameIv2[0]);
                                } else {
                                    mLatelyGameIv2[1].setImageDrawable(mLatelyGameIv[mIndex].getDrawable());
                                    explosionField.explode(mLatelyGameIv2[1]);
                                }
                                mLatelyGameLayout[mIndex].setVisibility(View.INVISIBLE);
                                // After 1000 ms the explosion overlay is detached and the slots
                                // are rebuilt from the updated list; below API 14 the rebuild
                                // happens at once.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ExplosionField.detachFromWindow(getActivity(), explosionField);
                                        setLatelyGame();
                                    }
                                }, 1000);
                            } else {
                                setLatelyGame();
                            }
                        }
                        // Closes the dialog whichever item was chosen.
                        dialogMenu.dismiss();
                    }
                });
                dialogMenu.show();
                // Consuming the long click stops a normal click from following it and switching to
                // the game just deleted.
                return true;
            }
            return false;
        }
    }

}
