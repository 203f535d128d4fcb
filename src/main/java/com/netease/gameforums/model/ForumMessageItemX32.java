/*
 * Parses one notification entry from JSON and passes it between Android components as a
 * Parcelable. Flat keys fill the basic fields. Thread data comes from the nested notevar object
 * when it is present. Otherwise the constructor scans the HTML in note for the first anchor whose
 * href carries tid=, taking the link text as subject, the digits as tid, and the note without that
 * anchor as noteDescription. The constructor does not set avatarurl, which only round-trips
 * through the parcel.
 */
package com.netease.gameforums.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.netease.gameforums.util.LogHelper;
import com.netease.gameforums.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ForumMessageItemX32 implements Parcelable {
	public String id;
	public int uid;
	public String type;
	public String newnew;
	public int authorid;
	public String author;
	public String note;
	public String dateline;
	public int from_id;
	public String from_idtype;
	public int from_num;
	public String subject;
	public String avatarurl;
	public String noteDescription;

	public int pid;
	public int tid;
	public int actoruid;
	public String actorusername;

	/**
	 * jsonObject must not be null; missing keys give empty strings or 0.
	 */
	public ForumMessageItemX32(JSONObject jsonObject) {
		LogHelper.i("ForumMessageItemX32", jsonObject.toString());

		id = jsonObject.optString("id");
		uid = jsonObject.optInt("uid");
		type = jsonObject.optString("type");
		newnew = jsonObject.optString("new");
		authorid = jsonObject.optInt("authorid");
		author = jsonObject.optString("author");
		note = jsonObject.optString("note");
		dateline = jsonObject.optString("dateline");
		from_id = jsonObject.optInt("from_id");
		from_idtype = jsonObject.optString("from_idtype");
		from_num = jsonObject.optInt("from_num");
		JSONObject t_data = jsonObject.optJSONObject("notevar");
		if (t_data != null) {
			pid = t_data.optInt("pid");
			tid = t_data.optInt("tid");
			subject = t_data.optString("subject");
			actoruid = jsonObject.optInt("actoruid");
			actorusername = t_data.optString("actorusername");
		} else {
			// no notevar: take subject and tid from the first thread link in the note
			Pattern pattern = Pattern.compile("<a\\s+href[^>]*tid=\\d*[^>]*>([^<]*)</a>");
			Matcher matcher = pattern.matcher(note);
			// Both the outer and the inner loop end with break, so only the first matching anchor
			// and its first tid= run are used; with no match, subject and noteDescription stay
			// null and tid stays 0.
			while (matcher.find() && matcher.group() != null) {
				String text = matcher.group();
				LogHelper.i("Remind:", "text:" + text);
				noteDescription=note.substring(0,matcher.start())+ StringUtils.filterHtml(note.substring(matcher.end()));
				// The subject is taken only when the anchor contains target="_blank">; otherwise
				// indexOf yields -1, the start stays -1, and the check below fails, leaving
				// subject null.
				int betweenBornstart = text.indexOf("target=\"_blank\">");
				if (betweenBornstart >= 0) {
					betweenBornstart += "target=\"_blank\">".length();
				}
				int betweenBornend = text.indexOf("</a>", betweenBornstart);
				if (betweenBornstart > 0 && betweenBornend < text.length()
						&& betweenBornstart < betweenBornend) {
					subject = text.substring(betweenBornstart, betweenBornend);
				}

				// tid
				String printStringPatternTwo = "tid=\\d*";
				Pattern iTwo = Pattern.compile(printStringPatternTwo);
				Matcher matcherTwo = iTwo.matcher(text);
				while (matcherTwo.find() && matcherTwo.group() != null) {
					String content = matcherTwo.group();
					String printStringPatternTwoTest = "tid=";
					betweenBornstart = printStringPatternTwoTest.length();
					// substring(4) drops the "tid=" prefix; because \d* can match no digits,
					// tidString may be empty, and the resulting NumberFormatException is printed
					// and leaves tid at 0.
					String tidString = content.substring(betweenBornstart);
					try {
						tid = Integer.valueOf(tidString);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}

				break;
			}

			
		}
	}

	public ForumMessageItemX32() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This field order, with tid before pid, must be mirrored exactly in createFromParcel.
		dest.writeString(id);
		dest.writeInt(uid);
		dest.writeString(type);
		dest.writeString(newnew);
		dest.writeInt(authorid);
		dest.writeString(author);
		dest.writeString(note);
		dest.writeString(dateline);
		dest.writeInt(from_id);
		dest.writeString(from_idtype);
		dest.writeInt(from_num);
		dest.writeInt(tid);
		dest.writeInt(pid);
		dest.writeString(subject);
		dest.writeInt(actoruid);
		dest.writeString(actorusername);
		dest.writeString(avatarurl);
		dest.writeString(noteDescription);
	}

	public static final Parcelable.Creator<ForumMessageItemX32> CREATOR = new Parcelable.Creator<ForumMessageItemX32>() {

		@Override
		public ForumMessageItemX32[] newArray(int size) {
			return new ForumMessageItemX32[size];
		}

		@Override
		public ForumMessageItemX32 createFromParcel(Parcel source) {
			ForumMessageItemX32 item = new ForumMessageItemX32();
			item.id = source.readString();
			item.uid = source.readInt();
			item.type = source.readString();
			item.newnew = source.readString();
			item.authorid = source.readInt();
			item.author = source.readString();
			item.note = source.readString();
			item.dateline = source.readString();
			item.from_id = source.readInt();
			item.from_idtype = source.readString();
			item.from_num = source.readInt();
			item.tid = source.readInt();
			item.pid = source.readInt();
			item.subject = source.readString();
			item.actoruid = source.readInt();
			item.actorusername = source.readString();
			item.avatarurl = source.readString();
			item.noteDescription = source.readString();
			return item;
		}
	};
}
