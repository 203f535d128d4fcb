/*
 * Holds three integer counters that start at zero; nothing parses them here.
 */
package com.netease.gameforums.model;

public class ForumMsgCount {
    public int count1, count2, count3;

    public ForumMsgCount() {
    }
}
