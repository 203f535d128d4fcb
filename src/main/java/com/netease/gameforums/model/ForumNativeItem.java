/*
 * Plain holder for six public fields, with no parsing or behaviour.
 */
package com.netease.gameforums.model;

public class ForumNativeItem {
    public String cookiePre;
    public String host;
    public String avatarFlag;
    public String binType;
    public int gameId;
    public int gameFid;

}
