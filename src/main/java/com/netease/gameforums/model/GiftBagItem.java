/*
 * Holds one gift-bag entry, filled either from a server JSON object or back from an Android
 * Parcel. The JSON constructor maps server keys onto fields with opt getters, so a missing key
 * becomes 0 or an empty string instead of throwing. writeToParcel and CREATOR must keep the same
 * field order, because a Parcel is read back by position.
 */
package com.netease.gameforums.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class GiftBagItem implements Parcelable
{
    public int id;
    public int game_id;
    public String title;
    public String start_time;
    public String over_time;
    public String content;
    public int count;
    public int remain_count;
    public int dig_count;
    public String status;
    public String libao_code;
    public String game_name;
    public String icon;
    /**
     * The JSON constructor does not read this, so parsed items keep 0; it is still carried through
     * the Parcel, between icon and bg_img.
     */
    public int weight = 0;
    public String bg_img;
    public int to_dig_hour;

    public GiftBagItem()
    {
    }

    public GiftBagItem(JSONObject jsonObject)
    {
        id = jsonObject.optInt("id");
        game_id = jsonObject.optInt("gameId");
        title = jsonObject.optString("title");
        start_time = jsonObject.optString("starttime");
        over_time = jsonObject.optString("overtime");
        content = jsonObject.optString("content");
        count = jsonObject.optInt("count");
        // The rcount key fills remain_count and the tcount key fills dig_count; a missing key
        // gives 0.
        remain_count = jsonObject.optInt("rcount");
        dig_count = jsonObject.optInt("tcount");
        status = jsonObject.optString("status");
        libao_code = jsonObject.optString("libao_code");
        game_name = jsonObject.optString("name");
        icon = jsonObject.optString("icon");
        bg_img = jsonObject.optString("bg_img");
        to_dig_hour = jsonObject.optInt("toTaohaoHour");
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes sixteen values in a fixed order; a new field must be read at the same position in
     * createFromParcel, or every later read shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(id);
        dest.writeInt(game_id);
        dest.writeString(title);
        dest.writeString(start_time);
        dest.writeString(over_time);
        dest.writeString(content);
        dest.writeInt(count);
        dest.writeInt(remain_count);
        dest.writeInt(dig_count);
        dest.writeString(status);
        dest.writeString(libao_code);
        dest.writeString(game_name);
        dest.writeString(icon);
        dest.writeInt(weight);
        dest.writeString(bg_img);
        dest.writeInt(to_dig_hour);
    }

    public static final Creator<GiftBagItem> CREATOR = new Creator<GiftBagItem>()
    {
        @Override
        public GiftBagItem createFromParcel(Parcel in)
        {
            // Starts from the empty constructor, then reads each value in the exact order
            // writeToParcel wrote it.
            GiftBagItem giftBagItem = new GiftBagItem();
            giftBagItem.id = in.readInt();
            giftBagItem.game_id = in.readInt();
            giftBagItem.title = in.readString();
            giftBagItem.start_time = in.readString();
            giftBagItem.over_time = in.readString();
            giftBagItem.content = in.readString();
            giftBagItem.count = in.readInt();
            giftBagItem.remain_count = in.readInt();
            giftBagItem.dig_count = in.readInt();
            giftBagItem.status = in.readString();
            giftBagItem.libao_code = in.readString();
            giftBagItem.game_name = in.readString();
            giftBagItem.icon = in.readString();
            giftBagItem.weight = in.readInt();
            giftBagItem.bg_img = in.readString();
            giftBagItem.to_dig_hour = in.readInt();
            return giftBagItem;
        }

        @Override
        public GiftBagItem[] newArray(int size)
        {
            return new GiftBagItem[size];
        }
    };
}
