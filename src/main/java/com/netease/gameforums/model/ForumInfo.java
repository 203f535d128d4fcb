/*
 * Describes one forum section, which may hold a list of child sections, and can be copied or
 * passed through an Android Parcel. writeToParcel and the Parcel constructor handle the fields in
 * the same order. The child list is written and read with the same CREATOR, so nested sections
 * travel recursively.
 */
package com.netease.gameforums.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ForumInfo implements Parcelable {

    public int fid;
    public String name;
    public int posts;
    public int todayposts;
    public boolean isInHistory = false;
    public String type;
    public String redirect;
    public String threads;
    public String description;
    public String icon;
    public boolean isMainSection;
    public ArrayList<ForumInfo> sublist;

    public ForumInfo() {

    }

    /**
     * Copies every field, but sublist is the same list object, so adding or removing children
     * through the copy also changes the original.
     */
    public ForumInfo(ForumInfo forumInfo) {
        fid = forumInfo.fid;
        name = forumInfo.name;
        posts = forumInfo.posts;
        todayposts = forumInfo.todayposts;
        isInHistory = forumInfo.isInHistory;
        type = forumInfo.type;
        redirect = forumInfo.redirect;
        threads = forumInfo.threads;
        description = forumInfo.description;
        icon = forumInfo.icon;
        isMainSection = forumInfo.isMainSection;
        sublist = forumInfo.sublist;
    }

    /**
     * Reads in exactly the order that writeToParcel writes. A new field must go at the same
     * position in both, or every later value is read from the wrong place.
     */
    protected ForumInfo(Parcel in) {
        fid = in.readInt();
        name = in.readString();
        posts = in.readInt();
        todayposts = in.readInt();
        // Booleans travel as single bytes, 1 for true and 0 for false.
        isInHistory = in.readByte() != 0;
        type = in.readString();
        redirect = in.readString();
        threads = in.readString();
        description = in.readString();
        icon = in.readString();
        isMainSection = in.readByte() != 0;
        sublist = in.createTypedArrayList(CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fid);
        dest.writeString(name);
        dest.writeInt(posts);
        dest.writeInt(todayposts);
        dest.writeByte((byte) (isInHistory ? 1 : 0));
        dest.writeString(type);
        dest.writeString(redirect);
        dest.writeString(threads);
        dest.writeString(description);
        dest.writeString(icon);
        dest.writeByte((byte) (isMainSection ? 1 : 0));
        dest.writeTypedList(sublist);
    }

    /**
     * Lets Android rebuild ForumInfo objects and arrays, including each entry of sublist.
     */
    public static final Parcelable.Creator<ForumInfo> CREATOR = new Parcelable.Creator<ForumInfo>() {
        @Override
        public ForumInfo createFromParcel(Parcel in) {
            return new ForumInfo(in);
        }

        @Override
        public ForumInfo[] newArray(int size) {
            return new ForumInfo[size];
        }
    };
}
