/*
 * Plays one video in full-screen mode, starting at a position handed over by the caller, and
 * returns the playback position when the user leaves. The URL and start position arrive under
 * KEY_OF_URL and KEY_OF_POSITION. Leaving through back or the player's exit-full-screen control
 * goes through onBackPressed, which sets the result and releases the player.
 */
package com.netease.gameforums.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.gameforums.R;
import com.netease.gameforums.ui.widget.VideoPlayerForList;
import com.netease.gameforums.util.LogHelper;
import com.netease.share.sticker.util.ScreenUtil;

public class VideoFullScreenActivity extends Activity{
    
    /**
     * Intent keys shared with the caller: the URL goes in, and the position goes both in and back
     * out in the result.
     */
    public static final String KEY_OF_URL = "key_of_url";
    public static final String KEY_OF_POSITION = "key_of_position";
    private final String TAG = VideoFullScreenActivity.class.getSimpleName();
    private VideoPlayerForList mVideoPlayer;
    
    private String mVideoUrl;
    private long mCurrentPosition;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.i(TAG, "onCreate");
        setContentView(R.layout.activity_video_full_screen_layout);
        
        initView();
        initData();
        initListener();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.i(TAG, "onResume");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.i(TAG, "onPause");
        
        // Pausing on leaving the foreground stops playback while the screen is hidden.
        if(mVideoPlayer != null){
            mVideoPlayer.pauseVideo();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        LogHelper.i(TAG, "onStop");
    }
    
    /**
     * Release runs on every destroy, including after onBackPressed has already released the
     * player.
     */
    @Override
    protected void onDestroy() {
        
        //关闭播放器
        mVideoPlayer.release();
        
        super.onDestroy();
        LogHelper.i(TAG, "onDestroy");
    }
    
    /**
     * 视图初始化
     */
    private void initView(){
        // initView must run before initData, which initializes and seeks this player.
        mVideoPlayer = (VideoPlayerForList)findViewById(R.id.video_player);
        mVideoPlayer.setMode(1);
    }
    
    /**
     * 读取数据
     */
    private void initData(){
        Intent intent = getIntent();
        if(intent != null){
            mVideoUrl = intent.getStringExtra(KEY_OF_URL);
            // Without a position extra the value is -1, and it is passed to seekToPosition
            // unchanged.
            mCurrentPosition = intent.getLongExtra(KEY_OF_POSITION, -1);
            
            mVideoPlayer.init(mVideoUrl, ScreenUtil.screenHeight);
            mVideoPlayer.seekToPosition(mCurrentPosition);
        }
    }
    
    /**
     * 监听注册
     */
    private void initListener(){
        mVideoPlayer.setOnFullScreenListener(new VideoPlayerForList.OnFullScreenListener(){

            @Override
            public void onEnterFullScreen() {
                //全屏状态
            }

            @Override
            public void onExitFullScreen() {
                //退出全屏
                onBackPressed();
            }
            
        });
    }
    
    @Override
    public void onBackPressed() {
        
        Intent intent = new Intent();
        // The position is read before release() so the caller can resume from where full screen
        // stopped.
        intent.putExtra(KEY_OF_POSITION, mVideoPlayer.getCurrentPositon());
        setResult(RESULT_OK, intent);
        mVideoPlayer.release();
        super.onBackPressed();
        
        finish();
    }

}
