/*
 * Drives the launch screen: it reads this activity's manifest meta-data to set the app type and
 * game ids in AppDataHelper, stores the version channel and a fresh random key, shows a splash or
 * banner and builds the intent for the next screen. InitTask fetches init data in the background
 * and then calls doAfterInit, which starts LoadConfigTask, the statistics upload, the system
 * message fetch, the push service and the VIP check. A Timer polls from 5 s every 2 s and starts
 * the chosen intent once the three load flags are true, a stored first-init flag is set, or the
 * poll count passes its limit. setGameDataAndAppType must run before showContent and setIntent,
 * because both read the stored app_type.
 */
package com.netease.gameforums.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.netease.gameforums.R;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.config.Configs;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.task.BindPomeloTask;
import com.netease.gameforums.task.CheckVipTask;
import com.netease.gameforums.task.GetSystemMessageTask;
import com.netease.gameforums.task.UploadStatisticsLogTask;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.CMSHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.ImageUtils;
import com.netease.gameforums.util.InitUtils;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.MD5Utils;
import com.netease.gameforums.util.UpdateUtils;
import com.netease.pushservice.core.ServiceManager;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 应用的启动界面
 *
 */
public class StartActivity extends Activity
{
    /**
     * Extra key copied by setIntent from the launching intent onto the next screen's intent.
     */
    public static final String DATA = "data";
    // 初始化是否完成
    private boolean mGetGameSuccess;
    /**
     * Written by LoadConfigTask on its background thread and read by the timer task; all three
     * must be true for the timer to record a successful init.
     */
    private boolean mGetGameConfigSuccess;
    private boolean mGetTagSuccess;
    /**
     * Stays "official" unless the market_channels meta-data is non-empty.
     */
    private String mVersionChannel = "official";

    // 启动动画
    private Animation mAlphaAnimation;

    // 启动广告Banner
    private ImageView mAdImageView;

    private ImageView mLogoImageView;

    private TextView mAppNameTextView;

    private ImageView mWatchWordImageView;

    /**
     * Built by setIntent and started only from the timer task.
     */
    private Intent mIntent;
    /**
     * Static and assigned in onCreate before any other step, so every helper and inner task below
     * depends on that assignment.
     */
    private static AppDataHelper mAppDataHelper;

    private static final String TAG = StartActivity.class.getSimpleName();


    /************
     * 基础check
     ************/

    private static final long CHECK_INIT_TIME_OUT = 5 * 1000;
    /**
     * The timer first runs after CHECK_INIT_TIME_OUT, then every CHECK_INIT_PERIOD.
     */
    private static final long CHECK_INIT_PERIOD = 2 * 1000;
    /**
     * The 9th run, at 5 + 8 × 2 = 21 s, is the first with a count above this limit, so it
     * navigates whatever has loaded.
     */
    private static final int CHECK_INIT_COUNT_LIMIT = 8;
    private int mCheckInitCount = 0; // 计数器
    private Timer mCheckInitTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When an existing task is brought to the front, the activity closes at once so the launch
        // flow is not repeated.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {

            mAppDataHelper = AppDataHelper.getInstance(this);

            // set app start status
            AppConfig.setAppStartStatus(this, true);

            // 获取游戏id以及app类型
            setGameDataAndAppType();

            // 读取版本的渠道来源
            setVersionChannel();

            // 展示页面，包括splash和banner，并开始动画
            showContent();

            // check渠道信息
            setChannel();

            // A new key is generated on every launch, replacing the stored one.
            randomRC4Key();
            // Runs after setChannel because it reads the version_channel that setChannel stores.
            initBaiduMtj();
            UpdateUtils.checkUpdate(getApplicationContext());

            // 下一步的intent
            setIntent();

            // Its completion triggers doAfterInit, which starts the loading that sets the flags
            // the timer waits on.
            new InitTask().execute();

            // 设置超时
            setTimeOut();

        }
    }

    @Override
    protected void onPause() {
        // Set in onPause so the transition applies when this screen leaves for the next one.
        overridePendingTransition(R.anim.image_fade_in_anim, R.anim.fade_scale_out_anim);
        super.onPause();
    }

    /**
     * 读取manifest中的游戏信息，设置游戏id以及app类型
     */
    private void setGameDataAndAppType() {
        String gameId = null;
        // Expected as "id_name", optionally followed by "_prefix"; for example "12_Foo" gives id
        // "12" and name "Foo".
        String gameInfos = getValueFromManifest("game_infos");
        if (gameInfos == null) {
            // finish() only marks the activity to close, so the later steps in onCreate still run.
            finish();
            return;
        }
        String gameName = null;
        String[] infos = gameInfos.split("_");
        // With fewer than two parts, gameId and gameName stay null.
        if (infos.length >= 2) {
            gameId = infos[0];
            gameName = infos[1];
            mAppDataHelper.putString("forum_game_id_manifest", gameId);
        }
        // Game ids met across launches are kept as one string joined by "-". The manifest's id is
        // recorded when one of its "-"-separated ids is not yet among them. Without an id nothing
        // is added.
        String gameIds = mAppDataHelper.getString("forum_game_ids_in_apks", null);
        // True only when a single new id (one without "-") is appended below.
        boolean isYmdzAddFirstTime = false;
        if (gameIds == null) {
            gameIds = gameId;
            mAppDataHelper.putString("forum_game_ids_in_apks", gameIds);
        } else {
            // For example, stored "12" and manifest "34" give "12-34"; manifest "12" against
            // stored "12-34" adds nothing.
            if (gameId != null && !Arrays.asList(gameIds.split("-")).containsAll(Arrays.asList(gameId.split("-")))) {
                gameIds = gameIds + "-" + gameId;
                mAppDataHelper.putString("forum_game_ids_in_apks", gameIds);
                if (!gameId.contains("-")) {
                    isYmdzAddFirstTime = true;
                } else {
                    isYmdzAddFirstTime = false;
                }
            } else {
                isYmdzAddFirstTime = false;
            }
        }
        // A "-" means more than one id has been recorded, so the app counts as one app with
        // several games.
        if (gameIds != null && gameIds.contains("-")) {
            // 一母多子
            mAppDataHelper.putInt("app_type", Configs.MULTIPLE_FORUM);
            // The newly added game becomes the current and selected one and is passed to
            // ForumHelper.addItemToLateLy.
            if (isYmdzAddFirstTime) {
                int intGameId = -1;
                try {
                    // A null or non-numeric id throws NumberFormatException here, which is caught,
                    // leaving -1.
                    intGameId = Integer.valueOf(gameId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mAppDataHelper.putInt("forum_game_id", intGameId);
                mAppDataHelper.putInt("select_game_id", intGameId);
                mAppDataHelper.putString("game_current_game_name", gameName);
                ForumHelper.addItemToLateLy(this, intGameId, null, 3, true);
            }
        } else {
            // 单游戏
            int intGameId = -1;
            try {
                intGameId = Integer.valueOf(gameId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This branch is also taken when no id was ever recorded, in which case -1 is stored
            // as the game id.
            mAppDataHelper.putInt("app_type", Configs.CUSTOMIZED_FORUM);
            mAppDataHelper.putInt("forum_game_id", intGameId);
            mAppDataHelper.putInt("select_game_id", intGameId);
            mAppDataHelper.putString("game_current_game_name", gameName);
        }
    }

    /**
     * 获得app的渠道
     */
    private void setVersionChannel() {
        // For example, game_infos "12_Foo_gw" with market_channels "m1" gives "gw_m1"; without a
        // third part the prefix is null, which concatenates as "null".
        String channel = getValueFromManifest("market_channels");
        String channelPre = null;
        String gameInfos = getValueFromManifest("game_infos");
        if (gameInfos != null) {
            String[] infos = gameInfos.split("_");
            if (infos.length >= 3) {
                channelPre = infos[2];
            }
        }
        if (channel != null && !channel.isEmpty()) {
            mVersionChannel = channelPre + "_" + channel;
        }
        LogHelper.i(TAG, "Version Channel------>" + mVersionChannel);
    }

    private void checkVip() {
        // The VIP check is skipped unless a game is selected and an account is stored.
        int gameId = mAppDataHelper.getInt("select_game_id", -1);
        String userId = mAppDataHelper.getAccount(this);
        if (gameId != -1 && userId != null) {
            // 检测和vip相关的用户信息
            new CheckVipTask(this).execute();
        }
    }

    /**
     * 检测渠道信息
     */
    private void setChannel() {
        // 保存版本渠道来源
        String testChannel = mAppDataHelper.getString("version_channel", null);
        // The stored channel is replaced only when it is absent or "official", so the first
        // non-official channel persists across later launches.
        if (testChannel == null) {
            mAppDataHelper.putString("version_channel", mVersionChannel);
        } else {
            if (testChannel.equals("official")) {
                mAppDataHelper.putString("version_channel", mVersionChannel);
            }
        }
    }

    /**
     * 初始化RC4的key
     */
    private void randomRC4Key() {
        // The 16 random bytes become 32 hex characters, and their MD5 is stored as rc4Key.
        byte[] seed = new byte[16];
        new SecureRandom().nextBytes(seed);
        StringBuilder seedHex = new StringBuilder(seed.length * 2);
        for (byte b : seed) {
            // Masking with 0xff keeps negative bytes to two digits, for example -1 gives "ff"
            // rather than a sign-extended value.
            seedHex.append(String.format("%02x", b & 0xff));
        }
        String RC4Key = MD5Utils.generateMD5(seedHex.toString());
        mAppDataHelper.putString("rc4Key", RC4Key);
    }

    /**
     *
     * 获得要跳转到下一个页面的intent
     */
    private void setIntent() {

        // 判断是跳转指南页还是直接跳转到主页面
        if (mAppDataHelper.getInt("app_type", -1) == Configs.CUSTOMIZED_FORUM) {
            // A single-game app goes straight to the forum.
            mIntent = new Intent(this, MainForumActivity.class);
        } else if (mAppDataHelper.getInt("app_type", -1) == Configs.MULTIPLE_FORUM) {

            int intGameId = mAppDataHelper.getInt("forum_game_id", -1);
            // -1 means no game has been chosen yet, so the user picks one first.
            if (intGameId == -1) {
                mIntent = new Intent(this, SelectForumActivity.class);
            } else {
                mIntent = new Intent(this, MainForumActivity.class);
            }
        } else {
            // For any other type, the guide shows when no guide version is recorded or when
            // versionIsNew reports the current version as newer; a null current version goes to
            // the main screen.
            String currentVerName = Commons.getAppVersionName(this);
            int currentVerCode = Commons.getAppVersionCode(this);
            String lastVerName = mAppDataHelper.getString("guidance_shown_version", null);

            LogHelper.i(TAG, "Current Version Name is: " + currentVerName);
            LogHelper.i(TAG, "Current Version Code is: " + currentVerCode);

            if (lastVerName == null) {
                mIntent = new Intent(this, GuideActivity.class);
            } else if (currentVerName == null) {
                mIntent = new Intent(this, MainActivity.class);
            } else {
                if (UpdateUtils.versionIsNew(currentVerName, lastVerName)) {
                    mIntent = new Intent(this, GuideActivity.class);
                } else {
                    mIntent = new Intent(this, MainActivity.class);
                }
            }
        }
        // Only a non-null "data" extra is forwarded; a failure while reading it is caught and
        // nothing is copied.
        Intent bIntent = this.getIntent();
        if (bIntent != null) {
            String data = null;
            try {
                data = bIntent.getStringExtra(DATA);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (data != null) {
                mIntent.putExtra(DATA, data);
            }
        }
    }

    /**
     * 初始化百度统计参数
     */
    private void initBaiduMtj() {
        try {
            // Falls back to mVersionChannel when setChannel has stored nothing.
            String channel = mAppDataHelper.getString("version_channel",
                    mVersionChannel);
            StatService.setAppChannel(this, channel, true);
            StatService.setSessionTimeOut(60);
            StatService.setOn(this, 1);
            StatService.setLogSenderDelayed(0);
            StatService.setSendLogStrategy(this, SendStrategyEnum.SET_TIME_INTERVAL, 1, false);
            StatService.setDebugOn(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示启动页面
     */
    private void showContent() {
        // The game-service type shows the logo screen. Every other type shows the banner screen.
        if (mAppDataHelper.getInt("app_type", -1) == Configs.GAMESERVICE) {
            // Only the game-service type gets the logo layout; every other type uses the banner
            // layout.
            setContentView(R.layout.start_page_layout);
            mLogoImageView = (ImageView) findViewById(R.id.iv_logo);
            mAppNameTextView = (TextView) findViewById(R.id.tv_app_name);
            mWatchWordImageView = (ImageView) findViewById(R.id.tv_watchword);

            mLogoImageView.setImageResource(R.drawable.logo_yxzs);
            mAppNameTextView.setText(getString(R.string.app_name_yxzs));
            mWatchWordImageView.setImageResource(R.drawable.watchword);

            mAlphaAnimation = AnimationUtils.loadAnimation(this, R.anim.image_fade_in_anim_2);
            findViewById(R.id.llayout_content).startAnimation(mAlphaAnimation);
        } else {
            setContentView(R.layout.start_page_with_banner_layout);
            mAdImageView = (ImageView) findViewById(R.id.iv_banner);

            // The image is set before the enter animation starts.
            setAdImage();
            mAlphaAnimation = AnimationUtils.loadAnimation(this, R.anim.start_image_enter_anim);
            mAdImageView.startAnimation(mAlphaAnimation);
        }
    }

    /**
     * 超时设置，超时后，不管资料是否返回都会跳转下个页面
     */
    private void setTimeOut() {
        // TimerTask runs on the Timer's own thread, so startActivity and finish are called from
        // there.
        mCheckInitTimer = new Timer();
        mCheckInitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mCheckInitCount++;
                LogHelper.i(TAG, "init wait time " + mCheckInitCount);
                AppDataHelper appDataHelper = AppDataHelper.getInstance(StartActivity.this);
                // 已初始化或已超时
                if (appDataHelper.getBoolean("first_init_success", false)
                        || mCheckInitCount > CHECK_INIT_COUNT_LIMIT) {
                    // On a later launch, the stored first_init_success flag makes the first run,
                    // at 5 s, navigate without waiting for the load flags.
                    startActivity(mIntent);
                    StartActivity.this.finish();
                    // Cancelling stops later runs so navigation happens only once.
                    cancel();
                    // 等待初始化结果
                } else {
                    if (mGetGameSuccess && mGetTagSuccess && mGetGameConfigSuccess) {
                        LogHelper.i(TAG, "init success: " + mCheckInitCount);
                        // Recorded so that later launches skip the wait for loading.
                        appDataHelper.putBoolean("first_init_success", true);
                        startActivity(mIntent);
                        StartActivity.this.finish();
                        cancel();
                    }
                }
            }
        }, CHECK_INIT_TIME_OUT, CHECK_INIT_PERIOD);
    }

    /**
     * 初始化之后做的事情
     */
    private void doAfterInit() {
        // 加载配置
        new LoadConfigTask().execute();
        // This task and the one below are not tracked by the timer's flags.
        new UploadStatisticsLogTask(this).execute();
        new GetSystemMessageTask(this, null).execute();

        initPomelo();
        checkVip();
    }

    private void initPomelo() {
        String uuid = Commons.getUDID(getApplicationContext());
        LogHelper.i(TAG, "UUID:" + uuid);
        ServiceManager.setLoggerLevel(0);
        ServiceManager.setDebugModel(false);
        ServiceManager service = ServiceManager.getInstance();
        // Missing values give host "" and port 0; a non-numeric stored port is caught and leaves
        // 0.
        String host = mAppDataHelper.getString("pomelo_android_host", "");
        int port = 0;
        try {
            port = Integer.valueOf(mAppDataHelper.getString("pomelo_android_port", "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        service.init(host, port, getApplicationContext());
        service.startService(getApplicationContext());
        LogHelper.i(TAG, "push startService");
        // Binding runs only after a successful connect event.
        service.addEventHandler(getApplicationContext(), EventType.SERVICE_CONNECT,
                new EventHandler() {
                    @Override
                    public void processEvent(Event event) {
                        LogHelper.i(TAG, "push connect result: " + event.isSuccess());
                        if (event.isSuccess()) {
                            new BindPomeloTask(getApplicationContext(),false).execute();
                        }
                    }
                });
    }

    /**
     * 绑定启动页Banner图片
     */
    private void setAdImage() {

        Bitmap adImgBitmap = null;
        String adBannerUrl = AppConfig.getRandomAdImageUrl(this);

        // The scaled URL is the cache key used both for the lookup and for the background
        // download.
        String imgUrl = ImageUtils.convertToScaledImgUrl(adBannerUrl,
                518400);

        try {
            // On a cache miss the default image is shown and the download only fills the cache, so
            // the fetched banner can appear on a later launch.
            adImgBitmap = ImageLruCache.getInstance(this).getBitmap(imgUrl);
            if (adImgBitmap != null) {
                mAdImageView.setImageBitmap(adImgBitmap);
                LogHelper.i(TAG, "AD image use cache");
            } else {
                mAdImageView.setImageResource(R.drawable.start);
                LogHelper.i(TAG, "AD image use default");
                final String finalImgUrl = imgUrl;
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        ImageUtils.getNetworkImageWithCache(getApplicationContext(), finalImgUrl);
                        return null;
                    }
                }.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * 从manifest中本Activity的meta-data里读取值
     *
     * @param key meta-data的名称
     */
    private String getValueFromManifest(String key) {
        // A missing key, or absent meta-data, gives null.
        String gameId = null;
        try {
            // Reads meta-data from this activity's manifest entry, not the application's; absent
            // meta-data makes metaData null, and the resulting exception is caught, giving null.
            ActivityInfo appInfo = this.getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
            Object value = appInfo.metaData.get(key);
            gameId = value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gameId;
    }

    /**
     * 屏蔽返回键，该页面不能被返回
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the user on this screen until the timer navigates.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 从apk中META-INF下的文件名读取渠道和游戏信息，版本变化时才重新读取
     */
    public String getChannelAndGameInfos() {
        int curVersionCode = Commons.getAppVersionCode(this);
        // The key named "last_version_name" holds a version code; the APK is scanned only when
        // that code changed and nothing is stored yet.
        int lastVersionCode = mAppDataHelper.getInt("last_version_name", 0);
        String channelAndGameInfos = mAppDataHelper.getString("channel_and_gameinfos", null);
        if (curVersionCode != lastVersionCode
                && (channelAndGameInfos == null || channelAndGameInfos.length() <= 0)) {
            ApplicationInfo appInfo = getApplicationInfo();
            String sourceDir = appInfo.sourceDir;
            String ret = "";
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(sourceDir);
                Enumeration<?> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    String entryName = ((ZipEntry) entries.nextElement()).getName();
                    // Only the first entry with this prefix is used.
                    if (entryName.startsWith("META-INF/nefchannelandinfo")) {
                        ret = entryName;
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // At least five "_" parts are needed; the value stored drops the first part and its
            // "_", for example "META-INF/nefchannelandinfo_a_b_c_d" gives "a_b_c_d". With no
            // match, ret is "", which splits into one part, so nothing is stored.
            String[] split = ret.split("_");
            if (split != null && split.length >= 5) {
                channelAndGameInfos = ret.substring(split[0].length() + 1);
                mAppDataHelper.putString("channel_and_gameinfos", channelAndGameInfos);
            }
            // The code is recorded even when no entry was found, so later launches of the same
            // version skip the scan.
            mAppDataHelper.putInt("last_version_name", curVersionCode);
        }
        return channelAndGameInfos;
    }

    /**
     * 请求初始化数据，完成后继续后续流程
     */
    private class InitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A null response skips handleInit, but onPostExecute still calls doAfterInit.
            String response = InitUtils.getInitReturn(StartActivity.this, mAppDataHelper);
            if (response != null) {
                InitUtils.handleInit(StartActivity.this, mAppDataHelper, response);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread once the background work ends, whether or not init data
            // arrived.
            StartActivity.this.doAfterInit();
        }
    }

    /**
     * Load configurations from cms.
     */
    private class LoadConfigTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            // 获取游戏列表和标签列表
            mGetGameSuccess = CMSHelper.doGetGameList(StartActivity.this);
            // Each result is kept in its flag for the timer; a failed request leaves that flag
            // false, so only the check limit ends the wait.
            mGetTagSuccess = CMSHelper.doGetTagList(StartActivity.this);

            // Only a customized-forum app must load its game config before navigating. If that
            // fails, only the check limit ends the wait.
            if (mAppDataHelper.getInt("app_type", -1) == Configs.CUSTOMIZED_FORUM) {
                // 一游一坛

                mGetGameConfigSuccess = CMSHelper.doGetGameConfig(
                        mAppDataHelper.getInt("forum_game_id", -1), StartActivity.this);
            } else if (mAppDataHelper.getInt("app_type", -1)
                    == Configs.MULTIPLE_FORUM) {
                // For the multi-game type the config flag is set before fetching and the fetch
                // result is ignored, so it never holds the timer back.
                mGetGameConfigSuccess = true;
                int gameId = mAppDataHelper.getInt("forum_game_id", -1);
                if (gameId != -1) {
                    CMSHelper.doGetGameConfig(gameId, StartActivity.this);
                }

            } else {
                // For any other type the flag is likewise forced true, and config loads only for a
                // selected game.
                mGetGameConfigSuccess = true;
                GameItem game = Commons.getSelectedGameItem(StartActivity.this);
                if (game != null) {
                    CMSHelper.doGetGameConfig(game.id, StartActivity.this);
                }
            }
            return null;
        }
    }

}
