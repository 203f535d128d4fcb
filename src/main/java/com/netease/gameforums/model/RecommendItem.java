/*
 * Plain holder for one recommended entry; the strings start null and the three sums start at 0
 * until a caller fills them.
 */
package com.netease.gameforums.model;

public class RecommendItem
{
    public String title = null;
    public String imageUrl = null;
    public String content = null;
    public String id = null;
    public String time = null;
    public String url = null;
    public int orangeSum = 0;
    public int purpleSum = 0;
    public int blueSum = 0;

}
