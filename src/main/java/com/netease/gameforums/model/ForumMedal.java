/*
 * Builds a medal from a JSON object and carries it between Android components as a Parcelable. The
 * JSON constructor passes the name through ForumHelper.handleSectionName and derives imageUrl from
 * the raw image value with ForumUrlHelperX32, so a Context is needed only at parse time. After
 * that, the five strings travel through writeToParcel and CREATOR, which must keep the same field
 * order.
 */
package com.netease.gameforums.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelperX32;

import org.json.JSONObject;

public class ForumMedal implements Parcelable {
    public String imageUrl;
    public String medalid;
    public String description;
    public String image;
    public String name;

    /**
     * jsonObject must not be null; a missing key becomes an empty string through optString.
     */
    public ForumMedal(Context context, JSONObject jsonObject) {
        name = jsonObject.optString("name");
        name = ForumHelper.handleSectionName(name);
        image = jsonObject.optString("image");
        description = jsonObject.optString("description");
        medalid = jsonObject.optString("medalid");
        imageUrl = ForumUrlHelperX32.makeMedalUrl(context, image);
    }


    public ForumMedal() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order name, image, description, medalid, imageUrl must match the reads in
        // createFromParcel.
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(description);
        dest.writeString(medalid);
        dest.writeString(imageUrl);
    }

    public static final Parcelable.Creator<ForumMedal> CREATOR = new Parcelable.Creator<ForumMedal>() {

        @Override
        public ForumMedal[] newArray(int size) {
            return new ForumMedal[size];
        }

        @Override
        public ForumMedal createFromParcel(Parcel source) {
            ForumMedal medal = new ForumMedal();
            medal.name = source.readString();
            medal.image = source.readString();
            medal.description = source.readString();
            medal.medalid = source.readString();
            medal.imageUrl = source.readString();
            return medal;

        }
    };
}
