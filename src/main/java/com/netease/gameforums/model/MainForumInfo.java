/*
 * Holds a top-level forum entry with its child forums, and can be copied or passed through Android
 * Parcels. CREATOR calls the Parcel constructor, which reads fields in the order writeToParcel
 * writes them, so those two must change together.
 */
package com.netease.gameforums.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MainForumInfo implements Parcelable
{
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
    public ArrayList<ForumInfo> sublist;

    public MainForumInfo()
    {

    }

    protected MainForumInfo(Parcel in)
    {
        fid = in.readInt();
        name = in.readString();
        posts = in.readInt();
        todayposts = in.readInt();
        // The boolean travels as one byte, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        isInHistory = in.readByte() != 0;
        type = in.readString();
        redirect = in.readString();
        threads = in.readString();
        description = in.readString();
        icon = in.readString();
        // Rebuilds the child list with ForumInfo's CREATOR; a null list written by writeTypedList
        // comes back as null.
        sublist = in.createTypedArrayList(ForumInfo.CREATOR);
    }

    /**
     * Copies field by field; sublist is the same list object, so adding or removing children
     * through the copy also changes the source.
     */
    public MainForumInfo(MainForumInfo mainForumInfo)
    {
        fid = mainForumInfo.fid;
        name = mainForumInfo.name;
        posts = mainForumInfo.posts;
        todayposts = mainForumInfo.todayposts;
        isInHistory = mainForumInfo.isInHistory;

        type = mainForumInfo.type;
        redirect = mainForumInfo.redirect;
        threads = mainForumInfo.threads;
        description = mainForumInfo.description;
        icon = mainForumInfo.icon;
        sublist = mainForumInfo.sublist;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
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
        dest.writeTypedList(sublist);
    }

    public static final Creator<MainForumInfo> CREATOR = new Creator<MainForumInfo>()
    {
        @Override
        public MainForumInfo createFromParcel(Parcel in)
        {
            return new MainForumInfo(in);
        }

        @Override
        public MainForumInfo[] newArray(int size)
        {
            return new MainForumInfo[size];
        }
    };
}
