/*
 * Parses one post of a thread from JSON and, for forbidden posts, rebuilds its message with image
 * attachments. The constructor reads the flat fields, collects attachments into
 * imageAttachmentsList, sorts them by aid, and only then calls addImageToContent, so appended
 * images follow aid order. PostComparator orders whole posts by their number field.
 */
package com.netease.gameforums.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 帖子内容详情页
 */
public class ForumPostDetail {

	public int tid;
	public int fid;
	public String author;
	public int authorid;
	public String subject;
	public String avatar_src;
	public int attachment;
	public String dateline;
	public int first;
	public int lastactivity;
	public int lastdate;
	public String message;
	public int number;
	public int pid;
	// 0:NOT forbidden; 1:forbidden
	public int is_forbidden = 0;
	public boolean is_media_post;
	public List<Attachment> imageAttachmentsList;
	public String groupId;
	public String groupTitle;

	/**
	 * jsonObject must not be null; imageAttachmentsList is non-null after construction even when
	 * no attachments are read.
	 */
	public ForumPostDetail(JSONObject jsonObject) {
		tid = jsonObject.optInt("tid");
		fid = jsonObject.optInt("fid");
		author = jsonObject.optString("author");
		authorid = jsonObject.optInt("authorid");
		subject = jsonObject.optString("subject");
		avatar_src = jsonObject.optString("avatar_uc");
		attachment = jsonObject.optInt("attachment");
		dateline = jsonObject.optString("dateline");
		first = jsonObject.optInt("first");
		lastactivity = jsonObject.optInt("lastactivity");
		lastdate = jsonObject.optInt("lastdate");
		message = jsonObject.optString("message");
		number = jsonObject.optInt("number");
		pid = jsonObject.optInt("pid");
		is_forbidden = jsonObject.optInt("is_forbidden");
		// optBoolean accepts true or the string "true"; any other or missing value gives false.
		is_media_post=jsonObject.optBoolean("is_media_post");
		groupId = jsonObject.optString("groupid");
		groupTitle = jsonObject.optString("grouptitle");
		imageAttachmentsList = new ArrayList<Attachment>();
		try {
			JSONArray imageListArray = jsonObject.optJSONArray("imagelist");
			JSONObject attachmentsObject = jsonObject.optJSONObject("attachments");
			// Attachments are collected only when both an imagelist array and an attachments
			// object are present; the contents of imagelist are not read.
			if (imageListArray != null && attachmentsObject != null) {
				// The key order of a JSONObject is not guaranteed, so the list is sorted
				// afterwards.
				for (Iterator<?> iterator = attachmentsObject.keys(); iterator.hasNext();) {
					String key = (String) iterator.next();
					Attachment attachment = new Attachment(attachmentsObject.optJSONObject(key));
					imageAttachmentsList.add(attachment);
				}
				// Sorted by aid as numbers written in digits: "9" sorts before "10".
				Collections.sort(imageAttachmentsList, new AttachmentComparator());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (is_forbidden == 1) {
			addImageToContent();
		}
	}

	// appends image attachments that the message does not already reference
	private void addImageToContent() {
		// Example: with host H, path p.jpg and isImage "1", and a message that does not contain
		// p.jpg, the message gains <img src="H/p.jpg" />; an isImage of "0" or a path already in
		// the message is skipped.
		for (int i = 0; i < imageAttachmentsList.size(); i++) {
			Attachment attachment = imageAttachmentsList.get(i);
			if (message.contains(attachment.path) || attachment.isImage.equals("0")) {
				continue;
			}
			String imageUrl = attachment.host + "/" + attachment.path;
			String urlString = "<img src=\"" + imageUrl + "\" />";
			message += urlString;
		}
	}

	public class Attachment {
		public String id;
		public String isImage;
		public String host;
		public String path;

		public Attachment(JSONObject anAttachment) {
			// With a null object every field stays null.
			if (anAttachment != null) {
				this.id = anAttachment.optString("aid");
				this.isImage = anAttachment.optString("isimage");
				this.host = anAttachment.optString("url");
				this.path = anAttachment.optString("attachment");
			}
		}
	}

	public static class AttachmentComparator implements Comparator<Attachment> {
		/**
		 * Compares aid strings by length first, then lexicographically; an Attachment with a null
		 * id throws a NullPointerException here.
		 */
		public int compare(Attachment lhs, Attachment rhs) {
			if (lhs.id.length() != rhs.id.length()) {
				return lhs.id.length() < rhs.id.length() ? -1 : 1;
			}
			return lhs.id.compareTo(rhs.id) < 0 ? -1 : (lhs.id.compareTo(rhs.id) > 0 ? 1 : 0);
		}
	}

	/**
	 * Orders posts by ascending number, e.g. 1, 2, 10; equal numbers compare as 0.
	 */
	public static class PostComparator implements Comparator<ForumPostDetail> {
		public int compare(ForumPostDetail lhs, ForumPostDetail rhs) {
			return lhs.number < rhs.number ? -1 : (lhs.number > rhs.number ? 1 : 0);
		}

	}
}
