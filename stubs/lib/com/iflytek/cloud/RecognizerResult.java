/*
 * Stand-in for the iFlytek speech SDK's RecognizerResult, written from this app's calls: the JSON
 * text of a dictation result. The stand-in recogniser hears no speech, so it makes none.
 */
package com.iflytek.cloud;

public class RecognizerResult {

    private final String mResultString;

    public RecognizerResult(String resultString) {
        mResultString = resultString;
    }

    public String getResultString() {
        return mResultString;
    }
}
