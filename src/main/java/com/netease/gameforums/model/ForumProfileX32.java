/*
 * Parcelable holder for a member's basic identity and permission values, all kept as strings;
 * writeToParcel and createFromParcel move the six fields in the same order.
 */
package com.netease.gameforums.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ForumProfileX32 implements Parcelable{

	public String member_uid;
	public String member_username;
	public String groupid;
	public String ismoderator;
	public String member_avatar;
	public String readaccess;
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int arg1) {
		// createFromParcel reads in exactly this order; changing one side only misaligns every
		// later field.
		parcel.writeString(member_uid);
		parcel.writeString(member_username);
		parcel.writeString(groupid);
		parcel.writeString(ismoderator);
		parcel.writeString(member_avatar);
		parcel.writeString(readaccess);
	}
	
	public static final Parcelable.Creator<ForumProfileX32> CREATOR = new Creator<ForumProfileX32>() {
		
		@Override
		public ForumProfileX32[] newArray(int size) {
			return new ForumProfileX32[size];
		}
		
		@Override
		public ForumProfileX32 createFromParcel(Parcel parcel) {
			// Starts from the implicit default constructor, so any field not read back would stay
			// null.
			ForumProfileX32 item = new ForumProfileX32();
			item.member_uid = parcel.readString();
			item.member_username = parcel.readString();
			item.groupid = parcel.readString();
			item.ismoderator = parcel.readString();
			item.member_avatar = parcel.readString();
			item.readaccess = parcel.readString();

            return item;
		}
	};
}
