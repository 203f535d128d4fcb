/*
 * Stand-in for the iFlytek speech SDK's SpeechRecognizer, written from this app's calls. There is
 * no speech service here, so a session hears nothing: startListening reports the start of
 * speech at once and then, after the front silence limit (parameter vad_bos, in ms), an error
 * saying no speech was heard, on the main thread.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

    private final Map<String, String> mParams = new HashMap<String, String>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        return new SpeechRecognizer();
    }

    public boolean setParameter(String key, String value) {
        mParams.put(key, value);
        return true;
    }

    /** Returns 0 (started); the listener is told at the silence limit that nothing was heard. */
    public int startListening(final RecognizerListener listener) {
        long silenceMs = 5000;
        try {
            silenceMs = Long.parseLong(mParams.get(SpeechConstant.VAD_BOS));
        } catch (NumberFormatException e) {
            // no or bad vad_bos: keep the default
        }
        listener.onBeginOfSpeech();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onError(new SpeechError(SpeechError.ERROR_NO_SPEECH, "没有检测到语音"));
            }
        }, silenceMs);
        return 0;
    }
}
