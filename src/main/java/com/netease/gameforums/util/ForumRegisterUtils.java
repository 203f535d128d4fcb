/*
 * Asks the user for a forum nickname in a DialogForRegister, sends it to the registration server
 * and reports the outcome to OnCheckListener when the dialog closes. The dialog's integer state
 * drives the confirm button; in state 0 it validates the nickname and starts ForumRegisterTask,
 * which calls registerForum off the main thread. On the reply the task sets state 3 or 4, or shows
 * a prompt. Closing in state 3 stores the user as a forum user and reports success; any other
 * state reports failure. registerForum packs the request as JSON, encrypts it with RC4, then
 * Base64- and URL-encodes it, reversing the encoding on the reply.
 */
package com.netease.gameforums.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.netease.gameforums.R;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.ui.activity.ForumBindAccountActivity;
import com.netease.gameforums.ui.widget.DialogForRegister;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * 用于开通论坛，绑定账号
 */
public class ForumRegisterUtils {

    private static final String TAG = ForumRegisterUtils.class.getSimpleName();

    private Context mContext;
    private DialogForRegister mDialog;
    private String mGameName;
    private OnCheckListener mOnCheckListener;

    public interface OnCheckListener {
        void onCheckDone(boolean isSuccess);
    }

    public ForumRegisterUtils(Context context, String gameName, OnCheckListener onCheckListener) {
        this.mContext = context;
        this.mGameName = gameName;
        mOnCheckListener = onCheckListener;
    }

    public void registerPopup() {
        mDialog = new DialogForRegister(mContext, R.style.NoTitleDialog);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Success is reported only when the dialog closes in state 3, which is set after a
                // reply with code 200; cancel, bind or closing in any other state reports false.
                if (mOnCheckListener != null && mDialog.getState() == 3) {
                    AppDataHelper.getInstance(mContext).putInt("forum_is_visitor", Constants.IS_FORUM_USER);
                    mOnCheckListener.onCheckDone(true);
                } else if (mOnCheckListener != null && mDialog.getState() != 3) {
                    mOnCheckListener.onCheckDone(false);
                }
            }
        });

        mDialog.setOnConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog.getState() == 0) {
                    String userName = mDialog.getUserInput();
                    // Null, empty and whitespace-only input all re-prompt for a nickname; a
                    // nickname whose getChineseCharacterLength is 2 or less is rejected as too
                    // short.
                    if (userName == null || userName.length() == 0 || userName.trim().isEmpty()) {
                        mDialog.showInputLayout("请设置您在" + mGameName + "论坛的昵称", false);
                    } else if (StringUtils.getChineseCharacterLength(userName) <= 2) {
                        mDialog.showInputLayout("抱歉，您的昵称设置较短噢～", true);
                    } else {
                        mDialog.showLoadingImageView();
                        new ForumRegisterTask().execute();
                    }

                } else if (mDialog.getState() == 1) {
                    ToastUtils.showShort(mContext, "正在注册，请稍候");
                } else if (mDialog.getState() == 2) {
                    mDialog.showInputLayout("请设置您在" + mGameName + "论坛的昵称", false);
                } else if (mDialog.getState() == 3) {
                    mDialog.dismiss();
                } else if (mDialog.getState() == 4) {
                    mDialog.dismiss();
                }
            }
        });
        mDialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        // The bind button, which opens ForumBindAccountActivity and closes this dialog, is wired
        // only when username login is supported.
        if (AppDataHelper.getInstance(mContext).supportUsernameLogin(mContext)) {
            mDialog.setOnBindClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ForumBindAccountActivity.class);
                    mContext.startActivity(intent);
                    mDialog.dismiss();
                }
            });
        }

        mDialog.showInputLayout(mGameName + "论坛", false);

        // show() can throw, for example when the hosting Activity has finished; the exception is
        // printed and no dialog appears.
        try {
            mDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String registerForum(Context context, String userName) {
        String sid = AppDataHelper.getInstance(context).getString("sid", "");
        String registerHost = AppDataHelper.getInstance(context).getString("forum_register_host", "");
        String host = AppDataHelper.getInstance(context).getString("forum_host", null);
        String bintype = AppDataHelper.getInstance(context).getString("forum_bintype", null);


        byte[] originalData;
        String urlData = null;
        try {
            JSONObject json = new JSONObject();
            json.put("account", AppDataHelper.getInstance(context).getAccount(context));
            json.put("host", host);
            // bintype is sent as a boolean that is true only for the stored string "1"; a missing
            // value gives false.
            json.put("bintype", "1".equals(bintype));
            json.put("username", userName);

        /*获取json字符串的bytes数组*/
            originalData = json.toString().getBytes();
        /*使用RC4加密数据*/
            byte[] encryptedData = RC4Utils.encryptData(originalData, Commons.getRC4Key(context));
        /*使用base64编码*/
            String base64Data = Base64Utils.encode(encryptedData);
        /*url编码*/
            urlData = Commons.getURLCode(base64Data);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building or encrypting the request returns null, which the task
            // shows as a generic registration failure.
            return null;
        }


    /*请求的url*/
        StringBuilder sb = new StringBuilder();
        // The parameters are joined with "&", so they extend whatever query registerHost already
        // holds.
        sb.append(registerHost).append("&data=").append(urlData).append("&sid=").append(sid);
        LogHelper.i(TAG, registerHost);
        String get_result = HttpHelper.doHttpGet(sb.toString());

         /*base64解码返回的字符串得到byte数组*/
        byte[] get_originalData = Base64Utils
                .decode(get_result);

        // The reply is decoded in the reverse order of the request: Base64 first, then RC4 with
        // the same key, then read as UTF-8.
        byte[] jsonByteArray = RC4Utils.decryptData(get_originalData, Commons.getRC4Key(context));
        if (jsonByteArray != null) {
            try {
                return new String(jsonByteArray, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 开通论坛任务
     */
    private class ForumRegisterTask extends AsyncTask<DialogForRegister, Void, String> {
        /**
         * Kept so the success message can quote the nickname that was sent.
         */
        String mUserName;

        @Override
        protected String doInBackground(DialogForRegister... params) {
            mUserName = mDialog.getUserInput();
            return registerForum(mContext, mUserName);
        }

        @Override
        protected void onPostExecute(String result) {

            if (result == null) {
                mDialog.showInputLayout("注册失败，请重新注册 ", true);
            } else {

                LogHelper.i(TAG, result);
                try {
                    JSONObject resultJsonObject = new JSONObject(result);
                    // getBoolean throws if "status" is missing or not a boolean, so such a reply
                    // ends in the generic failure prompt.
                    resultJsonObject.getBoolean("status");
                    String msg = resultJsonObject.getString("msg");
                    int code = resultJsonObject.optInt("code");
                    // Code 200 means success; otherwise msg is matched in order, starting with
                    // "bind", and the first matching substring picks the prompt shown.
                    if (200 == code) {
                        mDialog.showTips("注册成功，欢迎你\"" + mUserName + "\"");
                        // State 3 makes the next confirm tap close the dialog, and the dismiss
                        // listener then reports success.
                        mDialog.setState(3);
                        return;
                    } else if (msg.contains("bind")) {
                        mDialog.showInputLayout("用户昵称有重复，请重新输入", true);
                        return;
                    } else if (msg.contains("too large") || msg.contains("too long")) {
                        mDialog.showInputLayout("用户昵称太长，请重新输入", true);
                        return;
                    } else if (msg.contains("illegal")) {
                        mDialog.showInputLayout("用户昵称包含敏感字符，请重新输入", true);
                        return;
                    } else if (msg.contains("protect")) {
                        mDialog.showInputLayout("用户昵称包含被屏蔽的字符，请重新输入", true);
                        return;
                    } else if (msg.equals("请求操作错误")) {
                        mDialog.showTips("请求操作错误,暂不能注册");
                        // State 4 makes confirm simply close the dialog, which reports failure.
                        mDialog.setState(4);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached for unmatched messages and parse errors, leaving the input open for
                // another try.
                mDialog.showInputLayout("注册失败，请重新注册 ", true);
            }
        }
    }
    
}
