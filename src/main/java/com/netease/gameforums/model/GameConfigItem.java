/*
 * Configuration entry for a game board with two sort orders: OrderComparator sorts ascending by
 * order, and PriorityComparator by pinning priority.
 */
package com.netease.gameforums.model;

import java.util.Comparator;

public class GameConfigItem {
	public static final int PRIORITY_DEFAULT = -1;

	public int id;
	public String name;
	public String tips;
	public String img;
	public String template; // 板块模板
	public String link; // 跳转地址
	public int order;
	public int priority = PRIORITY_DEFAULT; // 置顶优先级

	public static class OrderComparator implements Comparator<GameConfigItem> {
		@Override
		public int compare(GameConfigItem o1, GameConfigItem o2) {
			return (o1.order < o2.order ? -1
					: (o1.order > o2.order ? 1 : 0));
		}
	}

	public static class PriorityComparator implements Comparator<GameConfigItem> {
		@Override
		public int compare(GameConfigItem o1, GameConfigItem o2) {
			// An unset priority (-1) is overwritten on the item itself with Integer.MAX_VALUE, so
			// unpinned items sort after every pinned one and keep that value afterwards.
			if(o1.priority == PRIORITY_DEFAULT){
				o1.priority = Integer.MAX_VALUE;
			}
			if(o2.priority == PRIORITY_DEFAULT){
				o2.priority = Integer.MAX_VALUE;
			}
			return (o1.priority < o2.priority ? -1 : (o1.priority > o2.priority ? 1 : 0));
		}
	}
}
