/*
 * Shared base for the dedicated-agent pages. A subclass calls initManagerView in onCreate to set
 * up the layout, title bar, agent profile and image loader. Its background tasks then build
 * request URLs from getData and getGameId and read the replies through isSuccess or loadList. The
 * back button goes through onClick, which subclasses extend for their own buttons.
 */
package com.netease.gameforums.ui.activity;

import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.GmProfile;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Base64Utils;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HttpHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.RC4Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专属客服页（动态、在线沟通）共用：标题栏和返回键、附加数据 value（GmProfile.getJsonString()）里的客服资料、
 * 专属客服接口的 data 参数和 {code:200, data:[...]} 结果。
 */
public abstract class ManagerBaseActivity extends BaseActivity implements View.OnClickListener {
    protected AppDataHelper mAppDataHelper;
    protected GmProfile mGmProfile;
    protected ImageLoader mImageLoader;

    /** 在 onCreate 中调用：设置布局和标题栏，读出客服资料 */
    protected void initManagerView(int layoutId) {
        setContentView(layoutId);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
        // A missing or malformed value extra makes parsing throw, and an empty GmProfile is used
        // instead, so mGmProfile is never null after this call.
        try {
            mGmProfile = new GmProfile(new JSONObject(getIntent().getStringExtra("value")));
        } catch (Exception e) {
            mGmProfile = new GmProfile();
        }
        // The cast assumes the application object is a GameServiceApplication.
        mImageLoader = new ImageLoader(((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue(),
                ImageLruCache.getInstance(this));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.titlebar_back_btn) {
            onBackPressed();
        }
    }

    /** URL 编码的 Base64(RC4({"account"})) */
    protected String getData(String account) {
        // Any failure in JSON building, encryption or URL encoding is logged and yields an empty
        // string, and the request still goes out with it.
        try {
            JSONObject json = new JSONObject();
            json.put("account", account);
            byte[] data = RC4Utils.encryptData(json.toString().getBytes(), Commons.getRC4Key(getApplicationContext()));
            return Commons.getURLCode(Base64Utils.encode(data), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    protected String getGameId() {
        // Gives "0" when no game has been selected.
        return String.valueOf(mAppDataHelper.getInt("select_game_id", 0));
    }

    /** 取 url，结果是否 {code:200} */
    protected static boolean isSuccess(String url) {
        // The request runs on the calling thread, so callers use it from doInBackground; a null
        // body, invalid JSON or any code other than 200 counts as failure.
        String result = HttpHelper.doHttpGet(url);
        try {
            return result != null && new JSONObject(result).optInt("code") == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /** 把 data 的一项转成列表项，返回 null 的略过 */
    protected interface ItemParser<T> {
        T parse(JSONObject json);
    }

    /** 取 url：{code:200, data:[...]} 时为各项转换后的列表，否则（或出错时）为 null */
    protected <T> List<T> loadList(String url, ItemParser<T> parser) {
        String result = HttpHelper.doHttpGet(url);
        if (result == null) {
            return null;
        }
        LogHelper.i(getClass().getSimpleName(), result);
        try {
            JSONObject json = new JSONObject(result);
            if (json.optInt("code") != 200) {
                return null;
            }
            List<T> list = new ArrayList<T>();
            JSONArray array = json.optJSONArray("data");
            // A missing data array gives an empty list rather than null, so callers can tell an
            // empty page from a failed request.
            for (int i = 0; array != null && i < array.length(); i++) {
                // An entry that is not an object throws, and the catch below drops the whole page,
                // not only that entry.
                T item = parser.parse(array.getJSONObject(i));
                if (item != null) {
                    list.add(item);
                }
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
