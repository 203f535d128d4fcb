package com.netease.pushservice.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Utils {

    private static final String LOGTAG = LogUtil.makeLogTag(Utils.class);

    private static final String SERVICE_ACTION = "netease.pomelo.push.dl.new.messageservice_V";

    private static final AtomicInteger sequence = new AtomicInteger();

    /**
     * Package of the installed message service (action "..._V1"), or null when none is found.
     */
    public static String getPackageName(Context context) {
        ResolveInfo info = resolve(context);
        return info != null ? info.serviceInfo.packageName : null;
    }

    /**
     * 1 when a message service answers the "..._V1" action, 0 when none is installed.
     */
    public static int getServiceVersion(Context context) {
        return resolve(context) != null ? 1 : 0;
    }

    private static ResolveInfo resolve(Context context) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentServices(
                new Intent(SERVICE_ACTION + 1), 0);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public static void addEvent(Map<Context, List<EventHandler>> map, Context context, EventHandler handler) {
        List<EventHandler> list = map.get(context);
        if (list == null) {
            list = new ArrayList<EventHandler>();
            map.put(context, list);
        }
        list.add(handler);
    }

    /**
     * Runs every queued handler once with a successful event; contexts removed by
     * removeEventHandler map to null and are skipped.
     */
    public static void processEvent(Map<Context, List<EventHandler>> map, EventType type) {
        LogUtil.d(LOGTAG, "processEvent " + type);
        for (List<EventHandler> list : new ArrayList<List<EventHandler>>(map.values())) {
            if (list == null) {
                continue;
            }
            for (EventHandler handler : new ArrayList<EventHandler>(list)) {
                handler.processEvent(new Event(true, null));
            }
        }
    }

    /**
     * Unique within the process, e.g. "bind_1718000000000_3".
     */
    public static String generateMsgId(MessageType type) {
        return type.name() + "_" + System.currentTimeMillis() + "_" + sequence.incrementAndGet();
    }
}
