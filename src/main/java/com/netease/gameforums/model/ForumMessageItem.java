/*
 * Turns one message entry from JSON into flat fields and passes it between Android components as a
 * Parcelable. Top-level keys fill the message fields, while thread and sender details come from
 * the nested t_data object. The no-argument constructor serves CREATOR, which refills every field
 * from the parcel in the order writeToParcel wrote them.
 */
package com.netease.gameforums.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.netease.gameforums.util.LogHelper;

import org.json.JSONObject;

public class ForumMessageItem implements Parcelable {
    public String pmid;
    public String newnew;
    public String message;
    public String dateline;
    public String typeid;
    public String actor;
    public String subject;
    public String username;
    public String avatar_uc;
    public int fid;
    public int pid;
    public int tid;
    public int uid;


    /**
     * Passes the full JSON text to LogHelper under the "ForumMessageItem" tag before reading it;
     * jsonObject must not be null, and missing top-level keys yield empty strings.
     */
    public ForumMessageItem(JSONObject jsonObject) {
        LogHelper.i("ForumMessageItem", jsonObject.toString());
        pmid = jsonObject.optString("pmid");
        // The JSON key "new" is stored in newnew.
        newnew = jsonObject.optString("new");
        message = jsonObject.optString("message");
        dateline = jsonObject.optString("dateline");
        typeid = jsonObject.optString("typeid");
        actor = jsonObject.optString("actor");
        // A missing t_data is read as an empty object, so its fields take the defaults below.
        JSONObject t_data = jsonObject.optJSONObject("t_data");
        if (t_data == null) t_data = new JSONObject();
        // optInt gives 0 for a missing or non-numeric value, so a message without t_data ends with
        // fid, pid, tid and uid all 0 and with empty subject, username and avatar_uc.
        fid = t_data.optInt("fid");
        pid = t_data.optInt("pid");
        tid = t_data.optInt("tid");
        subject = t_data.optString("subject");
        uid = t_data.optInt("uid");
        username = t_data.optString("username");
        avatar_uc = t_data.optString("avatar_uc");
    }

    public ForumMessageItem() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nine strings are written before four ints, and createFromParcel reads in this exact
        // sequence, so a new field must be added at the same position in both.
        dest.writeString(pmid);
        dest.writeString(newnew);
        dest.writeString(message);
        dest.writeString(dateline);
        dest.writeString(typeid);
        dest.writeString(actor);
        dest.writeString(subject);
        dest.writeString(username);
        dest.writeString(avatar_uc);
        dest.writeInt(fid);
        dest.writeInt(pid);
        dest.writeInt(tid);
        dest.writeInt(uid);
    }

    public static final Parcelable.Creator<ForumMessageItem> CREATOR = new Parcelable.Creator<ForumMessageItem>() {

        @Override
        public ForumMessageItem[] newArray(int size) {
            return new ForumMessageItem[size];
        }

        @Override
        public ForumMessageItem createFromParcel(Parcel source) {
            ForumMessageItem item = new ForumMessageItem();
            item.pmid = source.readString();
            item.newnew = source.readString();
            item.message = source.readString();
            item.dateline = source.readString();
            item.typeid = source.readString();
            item.actor = source.readString();
            item.subject = source.readString();
            item.username = source.readString();
            item.avatar_uc = source.readString();
            item.fid = source.readInt();
            item.pid = source.readInt();
            item.tid = source.readInt();
            item.uid = source.readInt();
            return item;
        }
    };
}
