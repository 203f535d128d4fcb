/*
 * Carries a forum user's profile between Android components through Parcelable. writeToParcel
 * writes every field as a string in a fixed order, and CREATOR rebuilds a fresh instance by
 * reading them back in that same order. All values, counts and credits included, stay strings, so
 * nothing is parsed here. Apart from CREATOR, callers set the fields directly.
 */
package com.netease.gameforums.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ForumProfile implements Parcelable{
	public String uid;
	public String username;
	public String groupid;
	public String extgroupids;
	public String posts;
	public String threads;
	public String extcredits1;
	public String extcredits2;
	public String extcredits3;
	public String extcredits4;
	public String extcredits5;
	public String extcredits6;
	public String extcredits7;
	public String extcredits8;
	public String nickname;
	public String bio;
	public String grouptitle;
	public String all_pm_num;
	public String new_pm_num;
	public String avatar_uc;
	public String credits;
	public String upgradecredit;//升级需要值
	
	@Override
	public int describeContents() {
		// Nothing here is a file descriptor, so no special content flags are reported.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int arg1) {
		// This write order must match the read order in createFromParcel field for field;
		// inserting or swapping a field on only one side shifts every later value into the wrong
		// field.
		parcel.writeString(uid);
		parcel.writeString(username);
		parcel.writeString(groupid);
		parcel.writeString(extgroupids);
		parcel.writeString(posts);
		parcel.writeString(threads);
		parcel.writeString(extcredits1);
		parcel.writeString(extcredits2);
		parcel.writeString(extcredits3);
		parcel.writeString(extcredits4);
		parcel.writeString(extcredits5);
		parcel.writeString(extcredits6);
		parcel.writeString(extcredits7);
		parcel.writeString(extcredits8);
		parcel.writeString(nickname);
		parcel.writeString(bio);
		parcel.writeString(grouptitle);
		parcel.writeString(all_pm_num);
		parcel.writeString(new_pm_num);
		parcel.writeString(avatar_uc);
		parcel.writeString(credits);
		parcel.writeString(upgradecredit);
	}
	
	/**
	 * Required by Parcelable; createFromParcel starts from the implicit no-argument constructor
	 * and fills each field in write order.
	 */
	public static final Parcelable.Creator<ForumProfile> CREATOR = new Creator<ForumProfile>() {
		
		@Override
		public ForumProfile[] newArray(int size) {
			return new ForumProfile[size];
		}
		
		@Override
		public ForumProfile createFromParcel(Parcel parcel) {
			ForumProfile item = new ForumProfile();
			item.uid = parcel.readString();
			item.username = parcel.readString();
			item.groupid = parcel.readString();
			item.extgroupids = parcel.readString();
			item.posts = parcel.readString();
			item.threads = parcel.readString();
			item.extcredits1 = parcel.readString();
			item.extcredits2 = parcel.readString();
			item.extcredits3 = parcel.readString();
			item.extcredits4 = parcel.readString();
			item.extcredits5 = parcel.readString();
			item.extcredits6 = parcel.readString();
			item.extcredits7 = parcel.readString();
			item.extcredits8 = parcel.readString();
			item.nickname = parcel.readString();
			item.bio = parcel.readString();
			item.grouptitle = parcel.readString();
			item.all_pm_num = parcel.readString();
			item.new_pm_num = parcel.readString();
			item.avatar_uc = parcel.readString();
			item.credits = parcel.readString();
			item.upgradecredit = parcel.readString();
			
			return item;
		}
	};
}
