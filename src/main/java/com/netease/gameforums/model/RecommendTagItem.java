/*
 * Plain holder pairing a tag's display name with its link; both start null.
 */
package com.netease.gameforums.model;

public class RecommendTagItem
{
	public String name = null;
	public String url = null;
}
