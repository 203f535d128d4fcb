/*
 * Holds one forum medal, filled either from a JSON object by the Context constructor or from a
 * Parcel through CREATOR, so medal lists can be carried in an Intent. The Parcel path writes and
 * reads the five strings in one fixed order.
 */
package com.netease.gameservice.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;

import org.json.JSONObject;

public class ForumMedal implements Parcelable {
    public String name;
    public String image;
    public String description;
    public String medalid;
    public String imageUrl;
    /**
     * Missing keys become empty strings via optString, and imageUrl is derived from the raw image
     * value, so image must be read before makeMedalUrl runs.
     */
    public ForumMedal(Context context,JSONObject jsonObject) {
        name = jsonObject.optString("name");
        name = ForumHelper.handleSectionName(name);
        image = jsonObject.optString("image");
        description = jsonObject.optString("description");
        medalid = jsonObject.optString("medalid");
        imageUrl = ForumUrlHelperX32.makeMedalUrl(context,image);
    }

    /**
     * Used by CREATOR, which then fills every field straight from the Parcel.
     */
    public ForumMedal() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(description);
        dest.writeString(medalid);
        dest.writeString(imageUrl);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other puts values into the wrong fields.
     */
    public static final Creator<ForumMedal> CREATOR = new Creator<ForumMedal>() {
        @Override
        public ForumMedal createFromParcel(Parcel in) {
            ForumMedal medal = new ForumMedal();
            medal.name = in.readString();
            medal.image = in.readString();
            medal.description = in.readString();
            medal.medalid = in.readString();
            medal.imageUrl = in.readString();
            return medal;
        }

        @Override
        public ForumMedal[] newArray(int size) {
            return new ForumMedal[size];
        }
    };
}
