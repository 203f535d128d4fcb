/*
 * Asks the user for a forum nickname in a DialogForInput, registers it with the server and reports
 * the result through OnCheckListener. The confirm button drives the dialog's numeric states. From
 * the input state it starts ForumRegisterTask, which calls registerForum in the background.
 * onPostExecute turns the server reply into a success state, a terminal-error state or another
 * input prompt. When the dialog is dismissed, the listener is told about success only if the state
 * is 3, and the forum-user flag is stored only in that case.
 */
package com.netease.gameforums.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import com.netease.gameforums.R;
import com.netease.gameforums.config.Constants;
import com.netease.gameforums.ui.widget.DialogForInput;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class ForumRegister {
    private static final String TAG = ForumRegister.class.getSimpleName();
    private Context mContext;
    private DialogForInput mDialog;
    private String mGameName;
    private OnCheckListener mOnCheckListener;

    public ForumRegister(Context context, String gameName, OnCheckListener onCheckListener) {
        mContext = context;
        mGameName = gameName;
        mOnCheckListener = onCheckListener;
    }

    /**
     * Builds a new dialog on each call and replaces mDialog, which both listeners and the task
     * read.
     */
    public void registerPopup() {
        mDialog = new DialogForInput(mContext, R.style.NoTitleDialog, mGameName);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // dialog state 3: registration succeeded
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
            public void onClick(View view) {
                // dialog states: 0 input, 1 registering, 2 failed, 3 succeeded, 4 server error
                if (mDialog.getState() == 0) {
                    String userName = mDialog.getUserInput();
                    // An empty nickname shows the prompt again and sends no request.
                    if (userName == null || userName.length() == 0) {
                        mDialog.showInputLayout("请设置您在" + mGameName + "论坛的昵称", false);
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
        mDialog.showInputLayout("请设置您在" + mGameName + "论坛的昵称", false);
        // Errors from show() are printed and swallowed, so in that case the listener is never
        // called.
        try {
            mDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does its network I/O synchronously, so it must run off the main thread. The request is JSON,
     * RC4-encrypted with the app key, Base64-encoded and URL-encoded, then appended after "&data="
     * to the stored register host. The reply is undone in reverse order. Returns null if building
     * the request fails or decryption gives null.
     */
    public static String registerForum(Context context, String nick) {
        String sid = AppDataHelper.getInstance(context).getString("sid", "");
        String registerHost = AppDataHelper.getInstance(context).getString("forum_register_host", "");
        String host = AppDataHelper.getInstance(context).getString("forum_host", null);
        String bintype = AppDataHelper.getInstance(context).getString("forum_bintype", null);
        byte[] bytes;
        String urlDataStr;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("account", AppDataHelper.getInstance(context).getAccount(context));
            jsonObject.put("host", host);
            // The stored bintype string is sent as a boolean that is true only for exactly "1";
            // null or any other value sends false.
            jsonObject.put("bintype", "1".equals(bintype));
            jsonObject.put("username", nick);
            bytes = RC4Utils.encryptData(jsonObject.toString().getBytes(), Commons.getRC4Key(context));
            String base64Str = Base64Utils.encode(bytes);
            urlDataStr = Commons.getURLCode(base64Str);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(registerHost).append("&data=").append(urlDataStr).append("&sid=").append(sid);
        LogHelper.i(TAG, registerHost);
        String result = HttpHelper.doHttpGet(stringBuilder.toString());
        bytes = Base64Utils.decode(result);
        byte[] decryptData = RC4Utils.decryptData(bytes, Commons.getRC4Key(context));
        if (decryptData != null) {
            try {
                return new String(decryptData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The execute parameters are ignored; the task reads mDialog and mContext from the enclosing
     * instance.
     */
    private class ForumRegisterTask extends AsyncTask<DialogForInput, Void, String> {
        String mUserName;
        @Override
        protected String doInBackground(DialogForInput... params) {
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
                    JSONObject jsonObject = new JSONObject(result);
                    // getBoolean throws if "status" is missing or not a boolean, which sends
                    // control to the generic failure prompt at the end.
                    jsonObject.getBoolean("status");
                    String msg = jsonObject.getString("msg");
                    // optInt gives 0 when "code" is absent, so such replies fall through to the
                    // message checks.
                    int code = jsonObject.optInt("code");
                    if (200 == code) {
                        mDialog.showTips("注册成功，欢迎你\"" + mUserName + "\"");
                        // State 3 makes the next confirm dismiss the dialog, and the dismiss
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
                        // State 4 also makes confirm dismiss the dialog, but the dismiss listener
                        // then reports failure.
                        mDialog.setState(4);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when no message matches or parsing throws, and it shows the same retry
                // prompt as a null result.
                mDialog.showInputLayout("注册失败，请重新注册 ", true);
            }
        }
    }

    public interface OnCheckListener {
        void onCheckDone(boolean success);
    }
}
