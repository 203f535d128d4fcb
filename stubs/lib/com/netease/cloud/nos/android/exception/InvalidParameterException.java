/*
 * Stand-in for the NOS upload SDK's InvalidParameterException, written from this app's calls:
 * thrown by WanAccelerator.putFileByHttp when the file, token, bucket, object or callback is
 * missing.
 */
package com.netease.cloud.nos.android.exception;

public class InvalidParameterException extends Exception {

    public InvalidParameterException(String message) {
        super(message);
    }
}
