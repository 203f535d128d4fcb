/*
 * Compile-time switches for logging, the test environment and the customer-service build, plus
 * three integer codes that tell forum build variants apart.
 */
package com.netease.gameservice.config;

public class Configs {

    // 是否可以打印日志
    public static final boolean sEnableLog = false;
    // 是否是测试环境
    public static final boolean sTestEnvironment = false;
    // 是否是游戏客服
    public static final boolean sGameService = false;

    // 定制版
    public static final int CUSTOMIZED_FORUM = 1;

    // 多论坛
    public static final int MULTIPLE_FORUM = 2;

    // 游戏客服
    public static final int GAMESERVICE = 3;

}
