package com.netease.gameforums.config;

/**
 * Protocol URL for the customized forum mode
 */
public class AppDataYxzs {

    public static final String PROTOCOL_URL = "http://assistant.example/law_protocol.html";
}
