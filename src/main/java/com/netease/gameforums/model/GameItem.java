/*
 * Short game record for lists, built from JSON, copied from another item or restored from a
 * Parcel; type holds SHOU_YOU or DUAN_YOU, and sortLetter starts as "#".
 */
package com.netease.gameforums.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 游戏简要信息
 */
public class GameItem implements Parcelable {
	public static final int SHOU_YOU = 0x01;
	public static final int DUAN_YOU = 0x02;

	public String sortLetter = "#";
	public int id;
	public String name;
	public int type; // 1：手游 2：端游
	public String tips;
	public String img;
	public String link;

	public GameItem() {
	}

	/**
	 * Field-by-field copy; game must be non-null, and the copy shares the same String objects.
	 */
	public GameItem(GameItem game) {
		id = game.id;
		name = game.name;
		type = game.type;
		tips = game.tips;
		img = game.img;
		sortLetter = game.sortLetter;
		link = game.link;
	}

	public GameItem(JSONObject obj) {
		id = obj.optInt("id");
		name = obj.optString("name");
		tips = obj.optString("tips");
		img = obj.optString("img");
		// optString gives an empty string when char is absent, replacing the "#" default.
		sortLetter = obj.optString("char");
		link = obj.optString("link");
		// Only an exact match of the type text selects SHOU_YOU; any other value, including a
		// missing key, falls to DUAN_YOU.
		if (obj.optString("type").compareTo("手游") == 0) {
			type = SHOU_YOU;
		}else{
			type = DUAN_YOU;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// sortLetter is written between tips and img, and createFromParcel reads in the same
		// order; keep both sides aligned.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(type);
		dest.writeString(tips);
		dest.writeString(sortLetter);
		dest.writeString(img);
		dest.writeString(link);
	}

	public static final Creator<GameItem> CREATOR = new Creator<GameItem>() {

		@Override
		public GameItem[] newArray(int size) {
			return new GameItem[size];
		}

		@Override
		public GameItem createFromParcel(Parcel source) {
			GameItem game = new GameItem();
			game.id = source.readInt();
			game.name = source.readString();
			game.type = source.readInt();
			game.tips = source.readString();
			game.sortLetter = source.readString();
			game.img = source.readString();
			game.link = source.readString();
			return game;
		}
	};

}
