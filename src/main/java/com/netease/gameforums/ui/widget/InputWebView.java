/*
 * Extends a WebView so that speech recognised through the iFlytek speech SDK is typed into
 * whatever page element holds the keyboard connection. The constructor sets up the SDK utility, a
 * recognizer and a recognizer dialog, and builds two listener objects. startRecognize then picks
 * the dialog path or the recognizer-only path according to mIsShowDialog. Both paths turn each
 * result into text with JsonParser.parseIatResult and commit it through the InputConnection
 * captured in onCreateInputConnection. Dictated text therefore only lands once an input method has
 * opened a connection to this view.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.netease.gameforums.util.AppDataHelper;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.JsonParser;
import com.netease.gameforums.util.LogHelper;

/**
 * 自定义控件：InputWebView 自定义WebView,可实现语音输入功能
 */


public class InputWebView extends WebView {

    /**
     * Last connection returned by onCreateInputConnection; it is null until an input method
     * connects, and results that arrive while it is null are dropped.
     */
    private InputConnection mInputConnection;
    private AppDataHelper mAppDataHelper;

    // 语音识别动画
    private RecognizerDialog mRecognizerDialog;
    private InitListener mInitListener;
    // 语音听写对象
    private SpeechRecognizer mSpeechRecognizer;
    // 语音听写监听器
    private RecognizerListener mRecognizerListener;
    // 语音听写动画监听器
    private RecognizerDialogListener mRecognizerDialogListener;
    // 设置是否显示语音动画
    boolean mIsShowDialog = true;
    // 保存每次识别的返回码
    private int mRecognizeReturnCode = 0;

    public InputWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAppDataHelper = AppDataHelper.getInstance(getContext());
        // appid=后面是讯飞应用的Key
        SpeechUtility.createUtility(getContext(), "appid=" + mAppDataHelper.getString("xunfei_app_id", ""));
        mSpeechRecognizer = SpeechRecognizer.createRecognizer(getContext(), mInitListener);
        mRecognizerDialog = new RecognizerDialog(getContext(), mInitListener);
        // The recognizer is configured through Commons.setSpeechParams here, before startRecognize
        // can start listening with it.
        Commons.setSpeechParams(getContext(), mSpeechRecognizer);
        // 初始化监听器
        mInitListener = new InitListener() {
            @Override
            public void onInit(int code) {
            }
        };

        // 语音听写监听器
        mRecognizerListener = new RecognizerListener() {

            @Override
            public void onBeginOfSpeech() {
                // 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
                new GSToastBottom(getContext(), "识别开始", Toast.LENGTH_SHORT).show();
                LogHelper.i("InputWebView", "识别开始");
            }

            @Override
            public void onError(SpeechError error) {
                new GSToastBottom(getContext(), error.getPlainDescription(true), Toast.LENGTH_SHORT).show();
                LogHelper.i("InputWebView", error.getPlainDescription(true));
            }

            @Override
            public void onEndOfSpeech() {
                // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
                new GSToastBottom(getContext(), "识别结束", Toast.LENGTH_SHORT).show();
                LogHelper.i("InputWebView", "识别结束");
            }

            @Override
            public void onResult(RecognizerResult results, boolean isLast) {
                // Each result is committed as soon as it arrives, whatever isLast says, so a long
                // utterance may be inserted in several chunks; a newCursorPosition of 1 leaves the
                // cursor just after the inserted text.
                String text = JsonParser.parseIatResult(results.getResultString());
                if (mInputConnection != null) {
                    mInputConnection.commitText(text, 1);
                }
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }

            @Override
            public void onVolumeChanged(int v, byte[] data) {
            }
        };

        // 初始化 语音听写动画监听器
        mRecognizerDialogListener = new RecognizerDialogListener() {

            @Override
            public void onResult(RecognizerResult results, boolean isLast) {
                // Same conversion and commit as the recognizer-only listener; this one is used
                // when the dialog is shown.
                String text = JsonParser.parseIatResult(results.getResultString());
                if (mInputConnection != null) {
                    mInputConnection.commitText(text, 1);
                }
            }

            @Override
            public void onError(SpeechError error) {
                LogHelper.i("InputWebView", error.getPlainDescription(true));
            }

        };
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        LogHelper.i("InputWebView", "建立输入法连接");
        // The WebView's own connection is kept and returned unchanged, so committed speech text
        // goes through the same channel as keyboard input to the focused editable element.
        mInputConnection = super.onCreateInputConnection(outAttrs);
        return mInputConnection;
    }

    /**
     * mIsShowDialog starts true and this class never changes it, so calls take the dialog path
     * unless other code in the same package sets the field to false.
     */
    public void startRecognize() {
        if (mIsShowDialog) {
            // 显示听写对话框
            mRecognizerDialog.setListener(mRecognizerDialogListener);
            mRecognizerDialog.show();
        } else {
            // 不显示听写对话框
            mRecognizeReturnCode = mSpeechRecognizer.startListening(mRecognizerListener);
            // A nonzero code means listening did not start; the code stays in mRecognizeReturnCode
            // and nothing more is done.
            if (mRecognizeReturnCode != 0) {
                return;
            }
        }
    }
}
