/*
 * Holds a forum section's id, name, counts, description and icon, all as strings except fid. It
 * can be copied or passed through an Android Parcel, and unlike ForumInfo it has no child list.
 */
package com.netease.gameforums.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ForumInfoX32 implements Parcelable {
    public int fid;
    public String threads;
    public String name;
    public String posts;
    public String todayposts;
    public String description;
    public String icon;

    public ForumInfoX32() {

    }

    /**
     * Copies all seven fields; each is a String or an int, so the copy shares nothing mutable with
     * the original.
     */
    public ForumInfoX32(ForumInfoX32 forumInfoX32) {
        fid = forumInfoX32.fid;
        threads = forumInfoX32.threads;
        name = forumInfoX32.name;
        posts = forumInfoX32.posts;
        todayposts = forumInfoX32.todayposts;
        description = forumInfoX32.description;
        icon = forumInfoX32.icon;
    }

    /**
     * The parcel order is fid, name, threads, posts, todayposts, description, icon, which differs
     * from the order the fields are declared in; writeToParcel must keep this same order.
     */
    protected ForumInfoX32(Parcel in) {
        fid = in.readInt();
        name = in.readString();
        threads = in.readString();
        posts = in.readString();
        todayposts = in.readString();
        description = in.readString();
        icon = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fid);
        dest.writeString(name);
        dest.writeString(threads);
        dest.writeString(posts);
        dest.writeString(todayposts);
        dest.writeString(description);
        dest.writeString(icon);
    }

    public static final Parcelable.Creator<ForumInfoX32> CREATOR = new Parcelable.Creator<ForumInfoX32>() {
        @Override
        public ForumInfoX32 createFromParcel(Parcel in) {
            return new ForumInfoX32(in);
        }

        @Override
        public ForumInfoX32[] newArray(int size) {
            return new ForumInfoX32[size];
        }
    };
}
