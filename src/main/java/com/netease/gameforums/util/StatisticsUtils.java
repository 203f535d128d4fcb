/*
 * Forwards analytics events to the Baidu StatService, logging and swallowing any exception so a
 * failing tracker does not reach the caller, and maps bottom-tab indexes to event ids and labels.
 */
package com.netease.gameforums.util;

import android.content.Context;

import com.baidu.mobstat.StatService;

/**
 * 统计用工具类
 */
public class StatisticsUtils {

    public static void logEvent(Context context, String eventId, String label) {
        try {
            StatService.onEvent(context, eventId, label);
        } catch (Exception e) {
            LogHelper.i("StatisticsUtil", "fail to log event");
        }
    }

    /**
     * Paired with eventEnd under the same id and label to mark the start and end of a timed event.
     */
    public static void eventStart(Context context, String eventId, String label) {
        try {
            StatService.onEventStart(context, eventId, label);
        } catch (Exception e) {
            LogHelper.i("StatisticsUtil", "fail to log event");
        }
    }

    public static void eventEnd(Context context, String eventId, String label) {
        try {
            StatService.onEventEnd(context, eventId, label);
        } catch (Exception e) {
            LogHelper.i("StatisticsUtil", "fail to log event");
        }
    }

    /**
     * Indexes 0 to 4 map to ids "100" to "500" in steps of 100 with the matching tab label; any
     * other index returns an event whose id and label are null.
     */
    public static MtjEvent getTabEvent(final int which) {
        MtjEvent event = new MtjEvent();

        switch (which) {
        case 0:
            event.id = "100";
            event.label = "资讯";
            break;
        case 1:
            event.id = "200";
            event.label = "论坛";
            break;
        case 2:
            event.id = "300";
            event.label = "发现";
            break;
        case 3:
            event.id = "400";
            event.label = "客服";
            break;
        case 4:
            event.id = "500";
            event.label = "我";
            break;
        default:
            break;
        }

        return event;
    }

    /**
     * Holder for an event id and label, in the form logEvent and the start and end calls take.
     */
    public static class MtjEvent {
        public String id;
        public String label;
    }
}
