/*
 * Holds one main forum section's counters and display text, with a copy constructor for
 * duplicating an entry.
 */
package com.netease.gameservice.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MainForumInfo implements Parcelable {

    public int fid;//子版块id
    public String name;//名称
    public int posts;//主题数量
    public int todayposts;//今日帖子数量
    public boolean isInHistory = false;  //记录本地化
    public String type;
    public String redirect;
    public String threads;//帖子数量
    public String description;//详细描述
    public String icon;//子版块图标图片地址
    /**
     * Child forums of this section; null until a caller or the copy constructor sets it.
     */
    public ArrayList<ForumInfo> sublist;

    public MainForumInfo() {
    }

    /**
     * Copies every field one by one, but sublist is a shared reference, so changes to the copy's
     * list also show in the original's.
     */
    public MainForumInfo(MainForumInfo mainForumInfo){
        this.fid = mainForumInfo.fid;
        this.name = mainForumInfo.name;
        this.posts = mainForumInfo.posts;
        this.todayposts = mainForumInfo.todayposts;
        this.isInHistory = mainForumInfo.isInHistory;
        this.type = mainForumInfo.type;
        this.redirect = mainForumInfo.redirect;
        this.threads = mainForumInfo.threads;
        this.description = mainForumInfo.description;
        this.icon = mainForumInfo.icon;
        this.sublist = mainForumInfo.sublist;
    }

    /**
     * Zero means the object carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
