/*
 * Stand-in for the iFlytek speech SDK's SpeechError, written from this app's calls: an error
 * code with its description.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {

    /** Code the stand-in recogniser reports: no speech was heard. */
    static final int ERROR_NO_SPEECH = 10118;

    private final int mErrorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        mErrorCode = errorCode;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + "(错误码:" + mErrorCode + ")" : getMessage();
    }
}
