/*
 * Plain holder with public fields and no behaviour; it defines one constant, COLLECT_NEWS, equal
 * to 0.
 */
package com.netease.gameforums.model;

public class CollectItem {
	public static final int COLLECT_NEWS = 0;

	public int id;
	public String game;
	public int news_id;
	public String img;
	public String title;
	public String tips;
	public String url;
	public String time;
	public int type;
	public boolean flag;
}
