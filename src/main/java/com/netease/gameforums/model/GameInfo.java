/*
 * Describes a downloadable game for display and for passing between components. The JSON
 * constructor maps the server keys and takes at most IMAGE_SIZE screenshot URLs. The Parcelable
 * methods copy every field, with imgUrls sent as an object array.
 */
package com.netease.gameforums.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfo implements Parcelable {

	public static final int IMAGE_SIZE = 5;

	public String name;
	public String iconUrl;
	public String summary;
	public String pkgName;
	public String size;
	public String downloadUrl;
	public String description;
	public Object[] imgUrls;
	public String bannerImgUrl; // banner图片Url
	public int flag; // download flag
	public int imgType; // 图片尺寸类型

	public GameInfo() {
		// Gives a plain instance IMAGE_SIZE empty slots and an empty banner; createFromParcel then
		// replaces the array with the one read back.
		imgUrls = new String[IMAGE_SIZE];
		bannerImgUrl = "";
		flag = 0;
		imgType = 0;
	}

	public GameInfo(JSONObject json) {
		name = json.optString("Gamename");
		iconUrl = json.optString("icon");
		summary = json.optString("summary");
		pkgName = json.optString("android_app");
		size = json.optString("size");
		downloadUrl = json.optString("android_url");
		description = json.optString("description");
		bannerImgUrl = json.optString("bannerUrl");
		imgType = json.optInt("imgType");
		// If Imgs is missing, the exception leaves imgUrls null. If it has fewer than IMAGE_SIZE
		// entries, getString throws at the first missing index, so three URLs fill slots 0 to 2
		// and slots 3 and 4 stay null. Entries past five are ignored.
		try {
			JSONArray imgUrlArray = json.getJSONArray("Imgs");
			imgUrls = new String[IMAGE_SIZE];
			for (int i = 0; i < IMAGE_SIZE; i++) {
				imgUrls[i] = imgUrlArray.getString(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static final Parcelable.Creator<GameInfo> CREATOR = new Creator<GameInfo>() {
		@Override
		public GameInfo[] newArray(int size) {
			return new GameInfo[size];
		}

		@Override
		public GameInfo createFromParcel(Parcel source) {
			GameInfo mGameInfo = new GameInfo();
			mGameInfo.name = source.readString();
			mGameInfo.iconUrl = source.readString();
			mGameInfo.summary = source.readString();
			mGameInfo.pkgName = source.readString();
			mGameInfo.size = source.readString();
			mGameInfo.downloadUrl = source.readString();
			mGameInfo.description = source.readString();
			// readArray yields an Object[], matching the field's declared type; reads here mirror
			// the order in writeToParcel exactly.
			mGameInfo.imgUrls = source.readArray(GameInfo.class.getClassLoader());
			mGameInfo.bannerImgUrl = source.readString();
			mGameInfo.flag = source.readInt();
			mGameInfo.imgType = source.readInt();
			return mGameInfo;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(name);
		parcel.writeString(iconUrl);
		parcel.writeString(summary);
		parcel.writeString(pkgName);
		parcel.writeString(size);
		parcel.writeString(downloadUrl);
		parcel.writeString(description);
		parcel.writeArray(imgUrls);
		parcel.writeString(bannerImgUrl);
		parcel.writeInt(flag);
		parcel.writeInt(imgType);
	}
}
