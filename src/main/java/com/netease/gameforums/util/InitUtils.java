/*
 * Runs the startup handshake with the forum server and stores what it sends back. getInitReturn
 * builds a JSON description of the device, the account and an RC4 key. It encrypts that JSON with
 * the RSA public key from resources and posts it together with the device id, channel and game id
 * as form fields, returning the raw response text. handleInit takes that Base64 response and
 * decrypts it with the key from Commons.getRC4Key, the same call that supplied the request's
 * rc4key field. It then copies settings, service URLs and login state into AppDataHelper and
 * AppConfig.
 */
package com.netease.gameforums.util;

import android.content.Context;
import android.os.Build;

import com.netease.gameforums.R;
import com.netease.gameforums.config.AppConfig;
import com.netease.gameforums.config.Configs;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.config.CookiesConfig;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InitUtils {

    static final String TAG = "InitUtils";

    private static final String INIT_URL_FORMAL = "http://api.forum.example/negs/i/initbox";
    private static final String INIT_URL_TEST = "http://api.forum.example:8080/negs/i/initbox";

    /**
     * Every init request goes to the formal endpoint; getInitReturn reads the address only through
     * this method.
     */
    private static String getInitUrl() {
        return INIT_URL_FORMAL;
    }

    /**
     * Returns null without any network call when getInitJson yields null or the encrypted payload
     * encodes to an empty string; otherwise returns whatever HttpHelper.doHttpPost gives for the
     * form body.
     */
    public static String getInitReturn(Context context, AppDataHelper mAppDataHelper) {
        String public_key = context.getString(R.string.public_key);
        String eqid = Commons.getUDID(context);
        LogHelper.i(TAG, eqid);
        String rc4Key = Commons.getRC4Key(context);
        String res = null;

        String paramJsonStr = getInitJson(context, mAppDataHelper, eqid, rc4Key);
        if (paramJsonStr != null) {
            // The JSON bytes, which carry the rc4key, are RSA-encrypted, then Base64-encoded, then
            // URL-encoded so the result can sit inside the data form field.
            byte[] bytesData = RSAUtils.encryptByPublicKey(paramJsonStr.getBytes(), public_key);
            String paramencya = Base64Utils.encode(bytesData);
            String paramStr = null;
            if (paramencya != null && paramencya.length() > 0) {
                String urlCode = Commons.getURLCode(paramencya);
                StringBuilder paramSb = new StringBuilder("data=");
                paramSb.append(urlCode).append("&eqid=").append(eqid);
                // The stored channel text is appended as-is after "&" with no name of its own, so
                // it becomes its own parameter segment only if it is already in name=value form.
                String channel = mAppDataHelper.getString("version_channel", null);
                if (channel != null) {
                    paramSb.append("&").append(channel);
                }
                // The gameId field depends on app_type: GAMESERVICE sends no gameId;
                // CUSTOMIZED_FORUM with forum_game_id 12 sends "&gameId=12"; any other type, or an
                // unknown type (-1), sends "&gameId=-1".
                if (mAppDataHelper.getInt("app_type", -1) != Configs.GAMESERVICE) {
                    int forumGameId = -1;
                    if (mAppDataHelper.getInt("app_type", -1) == Configs.CUSTOMIZED_FORUM) {
                        forumGameId = mAppDataHelper.getInt("forum_game_id", -1);
                    }
                    paramSb.append("&gameId=").append(forumGameId);
                }
                paramStr = paramSb.toString();

                LogHelper.i(TAG, paramStr);
                String init_url = getInitUrl();
                res = HttpHelper.doHttpPost(init_url, paramStr);
            }
        }
        return res;
    }

    //生成初始化请求的json字符串
    private static String getInitJson(Context context, AppDataHelper mAppDataHelper, String eqid, String rc4Key) {
        // Fields for the encrypted payload; the token falls back to an empty string when none is
        // stored, so a logged-out device still sends the key.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("rc4key", rc4Key);
        map.put("eqid", eqid);
        map.put("account", mAppDataHelper.getAccountForInit(context));
        map.put("token", mAppDataHelper.getString("loginToken", ""));// 用户登录上来的token
        map.put("device_name", Build.PRODUCT);// 系统名
        map.put("device_system", "android");// 手机type
        map.put("device_version", android.os.Build.VERSION.RELEASE);// 手机系统版本号
        map.put("app_version", Commons.getAppVersionName(context));// 应用版本号
        return Commons.getJsonStr(map);
    }

    /**
     * Leaves stored values untouched when decryption gives null or empty text or when status is
     * false. A missing or non-boolean status throws JSONException, which is only logged. Note that
     * writes happen in place: if the nested http object is missing, the top-level values are
     * already stored, but the URL entries and login state are not.
     */
    public static void handleInit(Context context, AppDataHelper mAppDataHelper, String res) {
        String rc4Key = Commons.getRC4Key(context);
        byte[] baseData = Base64Utils.decode(res);
        String res1;
        try {
            baseData = RC4Utils.decryptData(baseData, rc4Key);
            if (baseData != null) {
                res1 = new String(baseData, "UTF-8");
            } else {
                res1 = null;
            }
        } catch (UnsupportedEncodingException e1) {
            return;
        }
        if (res1 == null || res1.length() == 0) {
            return;
        }
        LogHelper.i(TAG, res1);
        try {
            JSONObject jsonObject = new JSONObject(res1);
            boolean status = jsonObject.getBoolean("status");
            if (!status) {
                return;
            }
            // optBoolean gives false when the key is absent, so a reply without logined is handled
            // as logged out and clears the session below.
            boolean logined = jsonObject.optBoolean("logined");
            // optString returns "" for an absent key, so each missing field overwrites its stored
            // value with an empty string rather than keeping the old one. Several stored keys
            // differ from their JSON names, for example native_forum_info is stored as
            // forum_native_info and whitelist as white_list.
            mAppDataHelper.putString("sid", jsonObject.optString("sid"));
            mAppDataHelper.putString("version", jsonObject.optString("version"));
            mAppDataHelper.putString("baidu_api_key", jsonObject.optString("baidu_api_key"));
            mAppDataHelper.putString("baidu_report_id", jsonObject.optString("baidu_report_id"));
            mAppDataHelper.putString("xunfei_app_id", jsonObject.optString("xunfei_app_id"));
            mAppDataHelper.putString("update_tips", jsonObject.optString("update_tips"));
            mAppDataHelper.putString("pomelo_android_host", jsonObject.optString("pomelo_android_host"));
            mAppDataHelper.putString("pomelo_android_port", jsonObject.optString("pomelo_android_port"));
            mAppDataHelper.putString("pomelo_product_doamin", jsonObject.optString("pomelo_product_doamin"));
            mAppDataHelper.putString("pomelo_product_key", jsonObject.optString("pomelo_product_key"));
            mAppDataHelper
                    .putString("forum_hot_game_ids", jsonObject.optString("forum_hot_game_ids"));
            mAppDataHelper.putString("forum_native_info", jsonObject.optString("native_forum_info"));
            mAppDataHelper.putString("forum_native_info2", jsonObject.optString("native_forum_info2"));
            mAppDataHelper.putString("forum_dingzhi_game_ids", jsonObject.optString("forum_dingzhi_game_ids"));
            mAppDataHelper.putString("forum_redirect_fids", jsonObject.optString("forum_redirect_fids"));

            mAppDataHelper.putString("version_dz_android", jsonObject.optString("version_dz_android"));
            mAppDataHelper.putString("dz_updatetips_android", jsonObject.optString("dz_updatetips_android"));
            mAppDataHelper.putString("forum_show_select_other", jsonObject.optString("show_select_gameid"));
            mAppDataHelper.putString("white_list", jsonObject.optString("whitelist"));
            mAppDataHelper.setUsernameLoginSupportGameIds(context, jsonObject.optString("ltzh_gameid"));

            String logintype = jsonObject.optString("logintype");
            mAppDataHelper.setLoginType(logintype);

            // optInt yields 0 when refresh_time or cache_time is absent, and that 0 is passed on
            // to AppConfig.
            AppConfig.setRefreshTime(context, jsonObject.optInt("refresh_time"));
            AppConfig.setCacheTime(context, jsonObject.optInt("cache_time"));
            AppConfig.setMobileLoginIds(context, jsonObject.optString("mobile_login_id"));

            // getJSONObject throws if http is missing or not an object, which aborts the rest of
            // this method, including the login-state update at the end.
            JSONObject httpArray = jsonObject.getJSONObject("http");
            mAppDataHelper.putString("logout_url", httpArray.optString("logout"));
            mAppDataHelper.putString("login_url", httpArray.optString("login"));
            mAppDataHelper.putString("updateuser", httpArray.optString("updateuser"));
            mAppDataHelper.putString("jl_chatbot", httpArray.optString("jl_chatbot"));

            mAppDataHelper.putString("csa_question_query", httpArray.optString("csa_question_query"));
            mAppDataHelper.putString("jl_evaluate_tip", httpArray.optString("jl_evaluate_tip"));
            mAppDataHelper.putString("csatoken", httpArray.optString("csatoken"));
            mAppDataHelper.putString("jl_save_evaluate", httpArray.optString("jl_save_evaluate"));

            mAppDataHelper.putString("cms_gamelist", httpArray.optString("cms_gamelist"));
            mAppDataHelper.putString("cms_feedback", httpArray.optString("cms_feedback"));
            mAppDataHelper.putString("cms_libaolist", httpArray.optString("cms_libaolist"));
            mAppDataHelper.putString("cms_newslist", httpArray.optString("cms_newslist"));
            mAppDataHelper.putString("cms_mylibaocode", httpArray.optString("cms_mylibaocode"));
            mAppDataHelper.putString("cms_gameconfig", httpArray.optString("cms_gameconfig"));
            mAppDataHelper.putString("cmsbase", httpArray.optString("cmsbase"));
            mAppDataHelper.putString("cms_libaocode", httpArray.optString("cms_libaocode"));
            mAppDataHelper.putString("cms_taglist", httpArray.optString("cms_taglist"));
            mAppDataHelper.putString("good_game", httpArray.optString("goodgame"));
            mAppDataHelper.putString("register_url", httpArray.optString("register_url"));
            mAppDataHelper.putString("question_detail_host", httpArray.optString("question_detail_host"));
            mAppDataHelper.putString("update_apk_url", httpArray.optString("update_apk_url"));
            mAppDataHelper.putString("forum_token_url", httpArray.optString("forum_token_url"));
            mAppDataHelper.putString("mobile_game_url", httpArray.optString("mobile_game_url"));
            mAppDataHelper.putString("comment_list_url", httpArray.optString("comment_list_url"));
            mAppDataHelper.putString("comment_url", httpArray.optString("comment_url"));
            mAppDataHelper.putString("comment_favour_url", httpArray.optString("comment_favour_url"));
            mAppDataHelper.putString("comment_favour_num_url", httpArray.optString("comment_favour_num_url"));
            mAppDataHelper.putString("codeImageUrl", httpArray.optString("codeImageUrl"));
            mAppDataHelper.putString("nos_token_url", httpArray.optString("NOSTokenUrl"));
            mAppDataHelper.putString("chat_url", httpArray.optString("chatUrl"));
            mAppDataHelper.putString("vip_dynamic_url", httpArray.optString("vip_dynamic_url"));

            mAppDataHelper.putString("pomelo_signature_host", httpArray.optString("pomelo_signature_host"));
            mAppDataHelper.putString("pomelo_updategroup_host", httpArray.optString("pomelo_updategroup_host"));
            mAppDataHelper.putString("forum_cookie_host", httpArray.optString("forum_cookie_host"));
            mAppDataHelper.putString("forum_register_host", httpArray.optString("forum_register"));

            mAppDataHelper.putString("statistics_log_url", httpArray.optString("statistics_log_url"));
            mAppDataHelper.putString("forum_extcredits_url", httpArray.optString("forum_extcredits_url"));
            mAppDataHelper.putString("retake_pw", httpArray.optString("retake_pw"));
            mAppDataHelper.putString("get_message", httpArray.optString("get_message"));

            mAppDataHelper.putString("cc_video_search_url", httpArray.optString("cc_search"));
            mAppDataHelper.putString("cc_video_gametags_url", httpArray.optString("cc_gametags"));
            mAppDataHelper.putString("cc_video_single_url", httpArray.optString("cc_single"));
            mAppDataHelper.putString("cc_video_records_url", httpArray.optString("cc_records"));
            mAppDataHelper.putString("cc_video_share_url", httpArray.optString("cc_share"));
            mAppDataHelper.putString("cc_video_user_avatar_user_pre", httpArray.optString("cc_avatar"));

            AppConfig.setForum2UrsBind(context, httpArray.optString("forum2ursbind"));
            AppConfig.setMobileGetSmsCodeUrl(context, httpArray.optString("mobile_getsmscode"));
            AppConfig.setMobileLoginUrl(context, httpArray.optString("mobile_login"));
            AppConfig.setAdImageUrl(context, httpArray.optString("ad_image_url"));
            AppConfig.setPushMessageUrl(context, httpArray.optString("get_push_message"));

            if (logined) {
                String avatar_url = jsonObject.optString("avatar");
                String nickname = jsonObject.optString("nickname");

                // The avatar is stored only when Commons.verifyURL accepts it, and the nickname
                // only when it is not the literal text "null"; otherwise the earlier stored values
                // remain.
                if (Commons.verifyURL(avatar_url)) {
                    mAppDataHelper.putString("avatar_url", avatar_url);
                }
                if (nickname != null && !"null".equals(nickname)) {
                    mAppDataHelper.putString("nickname", nickname);
                }
            } else {
                // When logged out, the token, account, forum uid, cookie entries and visitor flag
                // are reset and the stored cookies are removed, so later requests carry no old
                // session.
                mAppDataHelper.putString("loginToken", "");
                mAppDataHelper.setAccount(null, null);

                mAppDataHelper.putString("forum_cookie_ip", "");
                mAppDataHelper.putString("forum_logined_user_uid", "");
                mAppDataHelper.putString("forum_cookie_ip", ";");
                mAppDataHelper.putInt("forum_is_visitor", Constants.NO_VISTOR_STATUS);
                CookiesConfig.removeCookies(context);
            }
            // Runs in both branches, recording the login type and flag only after the credential
            // fields above have been updated.
            mAppDataHelper.setLogin(logintype, logined);
        } catch (JSONException e) {
            LogHelper.e(TAG, e.toString());
        }
    }

}
