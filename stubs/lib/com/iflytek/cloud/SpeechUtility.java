/*
 * Stand-in for the iFlytek speech SDK's SpeechUtility, written from this app's calls: the one
 * utility object the app creates with its app id. No speech service is installed here.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility sUtility;

    private SpeechUtility() {
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (sUtility == null) sUtility = new SpeechUtility();
        return sUtility;
    }

    public static synchronized SpeechUtility getUtility() {
        return sUtility;
    }

    public boolean checkServiceInstalled() {
        return false;
    }
}
