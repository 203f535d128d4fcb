package com.netease.pushservice.event;

import org.json.JSONObject;

/**
 * One result delivered to an EventHandler: whether the call or connection succeeded, and the
 * reply message (never null; empty when the service sent none).
 */
public class Event {

    private boolean success;

    private JSONObject msg;

    public Event(boolean success, JSONObject msg) {
        this.success = success;
        this.msg = msg != null ? msg : new JSONObject();
    }

    public boolean isSuccess() {
        return success;
    }

    public JSONObject getMsg() {
        return msg;
    }
}
