package com.netease.pushservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands one kind of push-service broadcast to its EventHandler. The service sends String extras
 * "type" (an EventType name) and "id" (the request's message id), boolean "success", and
 * "message" (a JSON object text, e.g. {"code":200}). A receiver made with setType takes the
 * service events of that type; one made with setId takes the reply to that request.
 */
public class SystemMessageReceiver extends BroadcastReceiver {

    private static final String LOGTAG = LogUtil.makeLogTag(SystemMessageReceiver.class);

    private EventHandler handler;

    private String id;

    private String type;

    public void setHandler(EventHandler handler) {
        this.handler = handler;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String key = type != null ? type : id;
        String value = intent.getStringExtra(type != null ? "type" : "id");
        if (key == null || !key.equals(value) || handler == null) {
            return;
        }
        JSONObject msg = null;
        String message = intent.getStringExtra("message");
        if (message != null) {
            try {
                msg = new JSONObject(message);
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "bad message: " + message);
            }
        }
        LogUtil.d(LOGTAG, "event " + key + " --> " + message);
        handler.processEvent(new Event(intent.getBooleanExtra("success", false), msg));
    }
}
