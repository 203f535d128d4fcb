package com.netease.gameforums.model;

/**
 * 论坛板块Item
 */
public class ForumSectionItem {
	/**
	 * A plain holder filled by the caller, with no parsing of its own.
	 */
	public String id;//板块id
	public String name;//板块名称
}
