/*
 * Holds a menu's name, its image and its tags; tagList starts as an empty list, not null.
 */
package com.netease.gameforums.model;

import java.util.ArrayList;
import java.util.List;

public class RecommendMenuItem
{
	public List<RecommendTagItem> tagList = new ArrayList<RecommendTagItem>();
	public String menuName = null;
	public String imageUrl = null;
}
