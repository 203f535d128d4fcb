/*
 * Stand-in for the iFlytek speech SDK's InitListener, written from this app's calls. The
 * stand-in recogniser needs no engine start-up, so it never calls it.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
