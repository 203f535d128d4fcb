package com.netease.gameforums.config;

/**
 * App mode and switch settings
 */
public class Configs {

	/**
	 * 测试环境的开关
	 */
	public static final boolean sTestEnvironment = false;
    /**
     * 网游助手模式开关
     */
    public static final boolean sGameService = false;
	/**
	 * 日志的开关
	 */
	public static final boolean sEnableLog = false;
	/**
	 * for CustomizedForum
	 */
	public static final int CUSTOMIZED_FORUM = 1;
	/**
	 * for MultipleForum
	 */
	public static final int MULTIPLE_FORUM = 2;
	/**
	 * for Gameservice
	 */
	public static final int GAMESERVICE = 3;
}
