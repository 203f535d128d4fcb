/*
 * Holds one news article read from a JSON object and passes it between Android components as a
 * Parcel. The JSON constructor flattens two tag arrays into comma-terminated strings.
 * writeToParcel and CREATOR must keep the same value order. MyComparator orders items by id.
 */
package com.netease.gameforums.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsItem implements Parcelable
{
    public int id; //: 新闻ID
    public String tips; //: 新闻小贴士
    public String title; //: 新闻标题
    public String publish_time; //: 发布时间
    public String url; //: 新闻Url
    public String img; //: 新闻区域图片
    public String game_id; //: 游戏ID
    public String tag_name_set; //: 新闻Tag名称
    public String tag_id_set; //: 新闻标签id
    public String sort_set; //: 标签排序化
    public String category; //: 分类
    /**
     * isBanner and news_is_read are neither read from JSON nor written to the Parcel, so an item
     * rebuilt by CREATOR has both false.
     */
    public boolean isBanner;
    public boolean news_is_read;

    public NewsItem()
    {

    }

    public NewsItem(JSONObject jsonObject)
    {
        id = jsonObject.optInt("id");
        img = jsonObject.optString("img");
        tips = jsonObject.optString("tips");
        title = jsonObject.optString("title");
        url = jsonObject.optString("link");
        publish_time = jsonObject.optString("time");
        game_id = jsonObject.optString("game");
        tag_name_set = jsonObject.optString("tags");
        JSONArray jsonArray = jsonObject.optJSONArray("tagSet");
        // Starts empty, so a missing tagSet gives "" rather than null; each element is followed by
        // a comma, e.g. [3, 7] becomes "3,7,".
        tag_id_set = "";
        if (jsonArray != null)
        {
            for (int i = 0; i < jsonArray.length(); ++i)
            {
                tag_id_set += jsonArray.optString(i) + ",";
            }
        }
        // Built the same way as tag_id_set, from the tagSortSet key.
        JSONArray stringArray = jsonObject.optJSONArray("tagSortSet");
        sort_set = "";
        if (stringArray != null)
        {
            for (int i = 0; i < stringArray.length(); ++i)
            {
                sort_set += stringArray.optString(i) + ",";
            }
        }
        category = jsonObject.optString("category");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes twelve values; tag_id_set goes out twice, in the 9th and 11th slots, and
     * createFromParcel reads both slots at the same positions, so the order stays aligned.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(id);
        dest.writeString(tips);
        dest.writeString(title);
        dest.writeString(publish_time);
        dest.writeString(url);
        dest.writeString(img);
        dest.writeString(game_id);
        dest.writeString(tag_name_set);
        dest.writeString(tag_id_set);
        dest.writeString(sort_set);
        dest.writeString(tag_id_set);
        dest.writeString(category);
    }

    public static final Creator<NewsItem> CREATOR = new Creator<NewsItem>()
    {
        @Override
        public NewsItem createFromParcel(Parcel in)
        {
            NewsItem newsItem = new NewsItem();
            newsItem.id = in.readInt();
            newsItem.tips = in.readString();
            newsItem.title = in.readString();
            newsItem.publish_time = in.readString();
            newsItem.url = in.readString();
            newsItem.img = in.readString();
            newsItem.game_id = in.readString();
            newsItem.tag_name_set = in.readString();
            newsItem.tag_id_set = in.readString();
            newsItem.sort_set = in.readString();
            // This second read replaces tag_id_set with the same value and keeps category reading
            // from the right slot.
            newsItem.tag_id_set = in.readString();
            newsItem.category = in.readString();
            return newsItem;
        }

        @Override
        public NewsItem[] newArray(int size)
        {
            return new NewsItem[size];
        }
    };

    /**
     * Sorts ascending by id; it compares instead of subtracting, so ids of opposite sign near the
     * int limits cannot overflow.
     */
    public static class MyComparator implements Comparator<NewsItem>
    {
        @Override
        public int compare(NewsItem lhs, NewsItem rhs)
        {
            return lhs.id < rhs.id ? -1 : (lhs.id > rhs.id ? 1 : 0);
        }
    }
}
