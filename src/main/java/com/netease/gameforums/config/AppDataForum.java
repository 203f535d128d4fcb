package com.netease.gameforums.config;

/**
 * Protocol URL for the multiple forum mode
 */
public class AppDataForum {
    public static final String PROTOCOL_URL = "http://assistant.example/law_protocol_forum.html";
}
