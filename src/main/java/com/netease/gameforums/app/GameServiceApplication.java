/*
 * Process-wide state shared by all screens. It holds a lazily opened database, image cache, Volley
 * request queue and chat message list. It builds the game list from the game_list table, merged
 * with any list given to setGameItems, and parses forum config strings from AppDataHelper into
 * sparse arrays keyed by game id. onCreate runs in a set order: ScreenUtil and DependentUtils
 * init, then the config object is chosen by setDataObject, then the crash handler is installed.
 */
package com.netease.gameforums.app;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.netease.gameforums.config.BaseData;
import com.netease.gameforums.model.ChatMessageEntity;
import com.netease.gameforums.model.ForumNativeItem;
import com.netease.gameforums.model.GameItem;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.CrashHandler;
import com.netease.gameforums.util.DBHelper;
import com.netease.gameforums.util.FileUtils;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.ResourceUtils;
import com.netease.share.sticker.util.DependentUtils;
import com.netease.share.sticker.util.ScreenUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServiceApplication extends Application {
    private ImageLruCache gImageCache = null;
    private RequestQueue gVolleyRequestQueue = null;
    private SQLiteDatabase gDatabase = null;
    private List<ChatMessageEntity> gChatMssageList = null;
    /**
     * Stays false until setHasNav is called; nothing in this class detects it.
     */
    private boolean gHasNav = false;
    /**
     * Null until setGameItems runs; getGameList merges it in only when it is larger than the
     * cached map.
     */
    private List<GameItem> gGameItems;

    /**
     * Shared by getGameList and getGameSparseArray and keyed by game id. Each call overwrites
     * entries with the same id, and no entry is ever removed, so ids deleted from the table stay
     * cached.
     */
    private SparseArray<GameItem> gGameItemSparseArray = null;
    private SparseArray<ForumNativeItem> gNativeForumSparseArray = null;
    private SparseArray<ForumNativeItem> gNativeForumSparseArray2 = null;

    private static final String TAG = GameServiceApplication.class.getSimpleName();
    private BaseData mDataObject;

    @Override
    public void onCreate() {
        super.onCreate();
        ScreenUtil.init(this);
        DependentUtils.init(this, "unknown", "/com/netease/gameforums/");
        setDataObject();

        // 程序异常监听
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
    }

    public SQLiteDatabase getDatabase() {
        // Reopens the database if it was never opened or was closed, for example by onTerminate.
        if (gDatabase == null || !gDatabase.isOpen()) {
            gDatabase = DBHelper.getInstance(this).getWritableDatabase();
        }

        return gDatabase;
    }

    public ImageLruCache getImageCache() {
        if (gImageCache == null) {
            gImageCache = new ImageLruCache(getApplicationContext());
        }

        return gImageCache;
    }

    public RequestQueue getVolleyRequestQueue() {
        if (gVolleyRequestQueue == null) {
            gVolleyRequestQueue = Volley.newRequestQueue(this);
        }

        return gVolleyRequestQueue;
    }

    public <T> void addToVolleyRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to the class's simple name, so every request stays
        // cancellable by a tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getVolleyRequestQueue().add(req);
    }

    public void cancelVolleyPendingRequests(Object tag) {
        // If the queue was never created, no request was ever queued, so there is nothing to
        // cancel.
        if (gVolleyRequestQueue != null) {
            gVolleyRequestQueue.cancelAll(tag);
        }
    }

    public List<ChatMessageEntity> getChatMessageList() {
        // Every caller gets the same list instance, so additions from one screen are seen by all.
        if (gChatMssageList == null) {
            gChatMssageList = new ArrayList<ChatMessageEntity>();
        }
        return gChatMssageList;
    }

    public List<GameItem> getGameList() {
        if (gGameItemSparseArray == null) {
            gGameItemSparseArray = new SparseArray<GameItem>();
        }
        SQLiteDatabase db = getDatabase();
        // The single column string names seven columns; the cursor indices 0–6 below depend on
        // that order.
        Cursor cursor = db.query(" `game_list` ", new String[]{"id, img, name, tips, type, link, char"},
                null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            GameItem item = new GameItem();
            item.id = cursor.getInt(0);
            item.img = cursor.getString(1);
            item.name = cursor.getString(2);
            item.tips = cursor.getString(3);
            // type is stored as text and parsed in base 10; non-numeric text throws
            // NumberFormatException out of this method.
            item.type = Integer.valueOf(cursor.getString(4), 10);
            item.link = cursor.getString(5);
            item.sortLetter = cursor.getString(6);
            // put replaces any earlier item with this id, so repeated calls do not duplicate
            // games.
            gGameItemSparseArray.put(item.id, item);
        }
        cursor.close();

        // The JSON list is merged only when it holds more items than the map. Example: 3 table
        // rows and 5 JSON items puts all 5, and JSON items replace table rows with the same id;
        // with 3 and 3 the JSON items are ignored.
        if (gGameItems != null && gGameItems.size() > gGameItemSparseArray.size()) {
            for (int i = 0; i < gGameItems.size(); i++) {
                GameItem item = gGameItems.get(i);
                gGameItemSparseArray.put(item.id, item);
            }
        }

        List<GameItem> gameList = new ArrayList<GameItem>();
        // SparseArray keeps its keys sorted, so the returned list is ordered by ascending game id.
        for (int i = 0; i < gGameItemSparseArray.size(); i++) {
            int key = gGameItemSparseArray.keyAt(i);
            GameItem item = gGameItemSparseArray.get(key);
            gameList.add(item);
        }

        return gameList;
    }

    /**
     * Same table read as getGameList but with no JSON merge. The live shared array is returned,
     * which may still hold items merged by an earlier getGameList call.
     */
    public SparseArray<GameItem> getGameSparseArray() {
        if (gGameItemSparseArray == null) {
            gGameItemSparseArray = new SparseArray<GameItem>();
        }
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query(" `game_list` ", new String[]{"id, img, name, tips, type, link, char"},
                null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            GameItem item = new GameItem();
            item.id = cursor.getInt(0);
            item.img = cursor.getString(1);
            item.name = cursor.getString(2);
            item.tips = cursor.getString(3);
            item.type = Integer.valueOf(cursor.getString(4), 10);
            item.link = cursor.getString(5);
            item.sortLetter = cursor.getString(6);
            gGameItemSparseArray.put(item.id, item);
        }
        cursor.close();

        return gGameItemSparseArray;
    }

    /**
     * 设备是否有底部虚拟键，由 Commons.matchDisplay 设置
     */
    public boolean hasNav() {
        return gHasNav;
    }

    public void setHasNav(boolean hasNav) {
        gHasNav = hasNav;
    }

    /**
     * Parsed only on the first call; later changes to the stored string are not seen. Records are
     * split by "," and fields by ";" as gameId;host;binType;cookiePre;gameFid. Example:
     * "7;h;b;c;21" gives gameId 7 and gameFid 21.
     */
    public SparseArray<ForumNativeItem> getNativeForumSparseArray() {
        if (gNativeForumSparseArray == null) {
            gNativeForumSparseArray = new SparseArray<ForumNativeItem>();

            String gameforum_native_Info = AppDataHelper.getInstance(this).getString("forum_native_info", "");
            String[] forums = gameforum_native_Info.split(",");
            for (String forum : forums) {
                String[] fields = forum.split(";");
                // Records with fewer than five fields are skipped, so an empty stored string
                // yields an empty array. A non-numeric id or fid throws NumberFormatException.
                if (fields.length >= 5) {
                    ForumNativeItem item = new ForumNativeItem();
                    item.gameId = Integer.valueOf(fields[0]);
                    item.host = fields[1];
                    item.binType = fields[2];
                    item.cookiePre = fields[3];
                    item.gameFid = Integer.valueOf(fields[4]);
                    gNativeForumSparseArray.put(item.gameId, item);
                }
            }
        }

        return gNativeForumSparseArray;
    }

    /**
     * Same format as getNativeForumSparseArray, read from forum_native_info2, with a sixth field
     * avatarFlag; records need at least six fields. It has its own cache.
     */
    public SparseArray<ForumNativeItem> getNativeForumSparseArray2() {
        if (gNativeForumSparseArray2 == null) {
            gNativeForumSparseArray2 = new SparseArray<ForumNativeItem>();

            String gameforum_native_Info = AppDataHelper.getInstance(this).getString("forum_native_info2", "");
            String[] forums = gameforum_native_Info.split(",");
            for (String forum : forums) {
                String[] fields = forum.split(";");
                if (fields.length >= 6) {
                    ForumNativeItem item = new ForumNativeItem();
                    item.gameId = Integer.valueOf(fields[0]);
                    item.host = fields[1];
                    item.binType = fields[2];
                    item.cookiePre = fields[3];
                    item.gameFid = Integer.valueOf(fields[4]);
                    item.avatarFlag = fields[5];
                    gNativeForumSparseArray2.put(item.gameId, item);
                }
            }
        }

        return gNativeForumSparseArray2;
    }

    @Override
    public void onTerminate() {
        if (gDatabase != null && gDatabase.isOpen()) {
            gDatabase.close();
        }
        super.onTerminate();
    }

    /**
     * Joins every crash log file into one string and sends it on a background thread. The
     * directory is deleted right away; the upload does not depend on the files because their text
     * is already in memory.
     */
    private void upload() {
        File dirE = new File(FileUtils.getCrashLogDir(this));
        if (dirE.exists()) {
            File[] files = dirE.listFiles();
            if (files.length > 0) {
                StringBuilder ex = new StringBuilder();
                for (File file : files) {
                    String res = readFile(file);
                    if (res != null) {
                        ex.append(res).append("/n");
                    }
                }

                Thread thread = new Thread(new UploadRunnable(ex.toString()));
                thread.start();

                FileUtils.delete(dirE);
            }
        }
    }

    /**
     * Sends the report as a JSON object with keys advice, os and other. The JSON goes in a detail
     * query parameter on the URL stored under cms_feedback, and the whole URL is encoded before
     * the GET. The response is only logged.
     */
    class UploadRunnable implements Runnable {
        private String ex;

        public UploadRunnable(String ex) {
            this.ex = ex;
        }

        @Override
        public void run() {
            String os = "android";
            String other = Commons.getScreenResolution(getApplicationContext());
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("advice", ex);
            map.put("os", os);
            map.put("other", other);
            String uploadJson = Commons.getJsonStr(map);
            LogHelper.i(TAG, uploadJson);
            String url = AppDataHelper.getInstance(getApplicationContext()).getString("cms_feedback", null)
                    + "?detail=" + uploadJson;
            String uploadUrl = Commons.getURLCode(url, "UTF-8");

            String res = HttpHelper.doHttpGet(uploadUrl);
            if (res != null && !res.isEmpty()) {
                LogHelper.i(TAG, res);
            }
        }
    }

    /**
     * Reads the file in one read sized by available() and decodes it with the platform default
     * charset; any I/O failure is logged and returns null.
     */
    private String readFile(File file) {
        String res = null;
        try {
            FileInputStream fin = new FileInputStream(file);

            int length = fin.available();

            byte[] buffer = new byte[length];
            fin.read(buffer);

            res = new String(buffer);
            fin.close();
        } catch (FileNotFoundException e) {
            LogHelper.i(TAG, e.toString());
        } catch (IOException e) {
            LogHelper.i(TAG, e.toString());
        }
        return res;
    }

    /**
     * 设置本地游戏列表
     */
    public void setGameItems(JSONArray jsonArray) {
        // Replaces any earlier list. Entries that fail to parse are skipped, so the list can be
        // shorter than the array.
        gGameItems = new ArrayList<GameItem>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                GameItem item = new GameItem(obj);
                gGameItems.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 按资源中配置的类名设置该app使用的配置数据对象
     */
    public void setDataObject() {
        // The plain BaseData stays in place when the resource is absent or loading the named class
        // fails.
        mDataObject = new BaseData();
        String basePackage = getBaseContext().getPackageName();
        int identify = ResourceUtils.getResId(getBaseContext(), basePackage + ".data", "string");
        // A resource id of 0 is treated as no configured class.
        if (identify != 0) {
            try {
                String className = getBaseContext().getString(identify);
                // The string resource "<package>.data" holds a simple class name: "X" loads
                // com.netease.gameforums.config.X, which needs a public no-arg constructor and
                // must extend BaseData.
                Class<?> mData = Class.forName("com.netease.gameforums.config." + className);
                mDataObject = (BaseData) mData.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public BaseData getDataObject() {
        return mDataObject;
    }
}
