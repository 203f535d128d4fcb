/*
 * Lets the user pick a game from a SortListView, using three tabs that show all games, mobile
 * games or terminal games. initData highlights the all tab and has the list load its data. onClick
 * swaps the list contents for the tapped tab, filtering the application's game list by type. Back
 * is refused with a hint until a selected game exists, so the user cannot leave without choosing
 * one.
 */
package com.netease.gameforums.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.ui.widget.SortListView;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectGameActivity extends BaseActivity {
    private LinearLayout mBackButton;
    private SortListView mSortListView;
    private TextView mTiltleTextView;
    private ImageButton mAllGameButton;
    private ImageButton mMobileGameButton;
    private ImageButton mTerminalGameButton;
    private View mAllLine;
    private View mMobileLine;
    private View mTerminalLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_game_layout);
        setStatusBar(findViewById(R.id.common_titlebar));
        initViews();
        initData();
        setListener();
    }

    private void initViews() {
        mSortListView = (SortListView) findViewById(R.id.sort_listview);
        mBackButton = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mAllGameButton = (ImageButton) findViewById(R.id.all_game_button);
        mMobileGameButton = (ImageButton) findViewById(R.id.mobile_game_button);
        mTerminalGameButton = (ImageButton) findViewById(R.id.terminal_game_button);
        mAllLine = findViewById(R.id.all_line);
        mMobileLine = findViewById(R.id.mobile_line);
        mTerminalLine = findViewById(R.id.terminal_line);
        mTiltleTextView = (TextView) findViewById(R.id.titlebar_title);
        mTiltleTextView.setText("选择游戏");
    }

    private void initData() {
        // The all tab starts highlighted while loadData fills the list.
        updateBtnState(mAllGameButton, mAllLine);
        mSortListView.loadData();
    }

    private void setListener() {
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Clears the selected state and underline of all three tabs before marking the given pair, so
     * exactly one tab is highlighted at a time.
     */
    private void updateBtnState(ImageButton mBtn, View mLine) {
        mAllGameButton.setSelected(false);
        mMobileGameButton.setSelected(false);
        mTerminalGameButton.setSelected(false);
        mAllLine.setVisibility(View.INVISIBLE);
        mMobileLine.setVisibility(View.INVISIBLE);
        mTerminalLine.setVisibility(View.INVISIBLE);

        mBtn.setSelected(true);
        mLine.setVisibility(View.VISIBLE);
    }
    
    /**
     * Each case re-reads the full list from the application. The all tab passes that list itself,
     * while the other two build new filtered lists, which leaves the application's list unchanged.
     */
    public void onClick(View v) {
        GameServiceApplication mGameServiceApplication = (GameServiceApplication)getApplicationContext();
        switch (v.getId()) {
        case R.id.all_game_button:
            updateBtnState(mAllGameButton, mAllLine);
            List<GameItem> allGameList = mGameServiceApplication.getGameList();
            mSortListView.setDataList(allGameList);
            break;
        case R.id.mobile_game_button:
            updateBtnState(mMobileGameButton, mMobileLine);
            List<GameItem> mAllGameList = mGameServiceApplication.getGameList();
            List<GameItem> moblieGameList = new ArrayList<GameItem>();
            for (GameItem mGameItem : mAllGameList) {
                // Games with type 1 form the mobile list; a game whose type is neither 1 nor 2
                // appears only under the all tab.
                if (mGameItem.type == 1) {
                    moblieGameList.add(mGameItem);
                }
            }
            mSortListView.setDataList(moblieGameList);
            break;
        case R.id.terminal_game_button:
            updateBtnState(mTerminalGameButton, mTerminalLine);
            List<GameItem> mList = mGameServiceApplication.getGameList();
            List<GameItem> pcGameList = new ArrayList<GameItem>();
            for (GameItem mGameItem : mList) {
                // Games with type 2 form the terminal list.
                if (mGameItem.type == 2) {
                    pcGameList.add(mGameItem);
                }
            }
            mSortListView.setDataList(pcGameList);
            break;
        }
    }
    
    @Override
    public void onBackPressed() {
        // A null result from getSelectedGameItem means no game is chosen yet; the hint toast
        // appears and the activity stays open.
        if (Commons.getSelectedGameItem(this) == null) {
            ToastUtils.showShort(this, getResources().getString(R.string.select_game_not_hint));
        } else {
            super.onBackPressed();
        }
    }
}
