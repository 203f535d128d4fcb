package com.netease.gameforums.config;

/**
 * Basic app data: icon name, app name and protocol URL
 */
public class BaseData {
    public String iconName;
    public String appName;
    public String protocolUrl;

    public BaseData() {
        iconName = "icon";
        appName = "示例游戏论坛";
        protocolUrl = AppDataForum.PROTOCOL_URL;
    }

}
