/*
 * Builds one displayable forum floor from thread-detail JSON. The index constructor picks a post
 * from postlist and init copies its fields. init then attaches that floor's comments and comment
 * count by pid and collects image attachments. Unless the shield bit is set, it appends the images
 * to message as img tags, and it rewrites hidden-reply blocks last. The first floor of a sorted
 * thread also gains video links taken from the sort options, and the comparators order posts by
 * position or attachments by id.
 */
package com.netease.gameforums.model;

import android.text.Html;

import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.HtmlHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumPostDetailX32 {
	/**
	 * The STATUS_* values are bit flags, and this class tests status for the STATUS_SHIELD bit.
	 */
	public static final int STATUS_SHIELD = 0x01;//被屏蔽 || 未通过审核
	public static final int STATUS_WARNING = 0x02;
	public static final int STATUS_AUDIT = 0x04;
	public static final int STATUS_MOBILE = 0x08;//手机发送
	
	/**
	 * Set by init when message contains the hidden-content marker text; the marker block is then
	 * replaced by a notice.
	 */
	public boolean hide = false;//是否回复可见
	
	public int tid;
	public String author;
	public int authorid;
	public String subject;
	public String avatar_src;		
	public String dateline;			
	public int first;				
	public String message;
	public int pid;
	public int position;
	public int number;
	public int status;
	public int supportCount = 0;
	public int commentCount = 0;
	
	public List<Comment> commentList;
	public List<Attachment> imageAttachmentsList;
	public List<String> videoUrlList;//视频地址列表
	
	/**
	 * Copies every field and builds new lists holding the same element objects, so adding or
	 * removing entries on the copy leaves the source's lists unchanged; the source's three lists
	 * must be non-null, and a null post leaves every field at its default with null lists.
	 */
	public ForumPostDetailX32(ForumPostDetailX32 post){
		if(post != null){
			this.tid = post.tid;			
			this.pid = post.pid;
			this.author = post.author;
			this.authorid = post.authorid;
			this.subject = post.subject;
			this.avatar_src = post.avatar_src;
			this.dateline = post.dateline;		
			this.first = post.first;
			this.position = post.position;
			this.message = post.message;
			this.number = post.number;
			this.status = post.status;
			this.hide = post.hide;
			this.supportCount = post.supportCount;
			this.commentCount = post.commentCount;
			
			imageAttachmentsList = new ArrayList<ForumPostDetailX32.Attachment>();
			imageAttachmentsList.addAll(post.imageAttachmentsList);
			videoUrlList = new ArrayList<String>();
			videoUrlList.addAll(post.videoUrlList);
			commentList = new ArrayList<ForumPostDetailX32.Comment>();
			commentList.addAll(post.commentList);
		}
	}
	/**
	 * variables must hold thread and postlist, and index selects the floor within postlist. Any
	 * exception, including an out-of-range index, is printed and leaves the object with whatever
	 * fields were set before it.
	 */
	public ForumPostDetailX32(JSONObject variables, int index) {
		try {
			JSONObject thread = variables.getJSONObject("thread");
			JSONArray postlist = variables.getJSONArray("postlist");
			JSONObject detail = postlist.getJSONObject(index);
			
			JSONObject comments = variables.optJSONObject("comments");
			JSONObject commentcount = variables.optJSONObject("commentcount");
			init(detail, comments, commentcount);			

			// Runs after init, so the thread's subject replaces the per-post subject that init
			// read from detail.
			this.subject = thread.optString("subject");	
			
			// Video scanning below runs only for the first floor (first == 1) of a thread whose
			// sortid is nonzero.
			int sortId = thread.optInt("sortid", 0);//帖子分类id
			if(this.first == 1 && sortId != 0){//首楼，并且有分类
				JSONObject threadsortshow = variables.optJSONObject("threadsortshow");
				if(threadsortshow != null){
					JSONArray optionlist = threadsortshow.optJSONArray("optionlist");
					if(optionlist != null){
						for(int i=0;i<optionlist.length();i++){
							JSONObject option = optionlist.getJSONObject(i);
							String value = option.optString("value");
							if(value != null){
								final Pattern pattern = Pattern.compile("http://mzone.cc.163.com/game/[\\S]*?\\?");
						        final Matcher matcher = pattern.matcher(value);
						        if (matcher.find()) {
						        	String ccVideo = matcher.group();
						        	// Keeps only the text between the fixed prefix and the closing
						        	// '?', e.g. a match of prefix plus "abc?" leaves "abc";
						        	// Commons.getCcVideoUrl turns that into the entry added to
						        	// videoUrlList.
						        	ccVideo = ccVideo.substring("http://mzone.cc.163.com/game/".length(),ccVideo.length()-1);
					            	ccVideo = Commons.getCcVideoUrl(ccVideo);
					            	videoUrlList.add(ccVideo);
						        }
							}
							
						}
					}
					
					
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fills the post from one postlist entry, while comments and commentcount may be null. Order
	 * matters: comments and counts need pid, videoUrlList is taken from message before images are
	 * appended, and the hidden-content rewrite runs last on the final message.
	 */
	private void init(JSONObject detail, JSONObject comments, JSONObject commentcount) {		
		this.tid = detail.optInt("tid");
		this.author = detail.optString("author");
		this.authorid = detail.optInt("authorid");
		this.subject = detail.optString("subject");
		this.avatar_src = detail.optString("avatar_uc");
		this.dateline = detail.optString("dateline");		
		this.first = detail.optInt("first");
		this.message = detail.optString("message");
		this.position = detail.optInt("position");
		this.number = detail.optInt("number");
		this.pid = detail.optInt("pid");
		this.status = detail.optInt("status");
		JSONObject postvote = detail.optJSONObject("postreview");
		if(postvote != null){
			this.supportCount = postvote.optInt("support");
		}
	
		this.commentList = new ArrayList<ForumPostDetailX32.Comment>();
		// Any status with the STATUS_SHIELD bit set skips comments. Comments are keyed by the
		// floor's pid as a string.
		if(comments != null && (this.status & STATUS_SHIELD) == 0){
			// A missing array for this pid leaves commentList empty rather than null.
			JSONArray commentArray = comments.optJSONArray(String.valueOf(pid));//pid是楼层id
			for(int i=0;commentArray != null && i<commentArray.length();i++){
				commentList.add(new Comment(commentArray.optJSONObject(i)));
			}
		}
		if(commentcount != null){
			this.commentCount = commentcount.optInt(String.valueOf(pid),0);//pid是楼层id,0为预留数值
		}
		
		this.videoUrlList = HtmlHelper.getVideoUrl(message);
		this.imageAttachmentsList = new ArrayList<ForumPostDetailX32.Attachment>();
		try{
			JSONArray imagelist = detail.optJSONArray("imagelist");
			JSONObject attachments = detail.optJSONObject("attachments");
			// Each imagelist entry is a key into attachments; a key with no matching object still
			// adds an Attachment whose fields stay null.
			if(imagelist != null && attachments != null){
				for(int i=0; i<imagelist.length(); i++){
					String index = imagelist.getString(i);
					JSONObject attachmentObject = attachments.optJSONObject(index);
					Attachment attchment = new Attachment(attachmentObject);
					imageAttachmentsList.add(attchment);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Example: status 5 (0x01|0x04) has the shield bit, so no img tags are appended, while
		// status 4 does get them.
		if((status & STATUS_SHIELD) == 0){
			//将图片Url拼上去
			addImageToContent();
		}
		
		//处理隐藏内容
		final String match = "如果您要查看本帖隐藏内容请回复";
		// The regex swaps each locked div that runs up to the marker and its closing tag for a
		// blue notice line, matching non-greedily so separate locked divs are replaced one by one.
		if(message.contains(match)){
			hide = true;
			//更改原帖样式
			message = message.replaceAll("<[\\s]*?div class=\"locked\"[^>]*?>[\\s\\S]*?"+match+"<[\\s]*?\\/[\\s]*?div[\\s]*?>" 
					, "<br><font color=\"Blue\">【隐藏内容回复可见】</font><br>");
		}
		
	}
	
	/**
	 * 将图片加入内容
	 */
	private void addImageToContent(){
		// Appends one img tag per attachment in list order; host "h/" with path "a.jpg" gives src
		// "h/a.jpg", since the two are joined with nothing between.
		for(int i=0; i<imageAttachmentsList.size(); i++){
			Attachment attachment = imageAttachmentsList.get(i);
			String url = attachment.host + attachment.path;
			String imgStr ="<img src=\""+url+"\" />";
			this.message = this.message + imgStr;
		}
	}
	
	/**
	 * Non-static inner class, so each instance needs an enclosing post; a null JSON object leaves
	 * every field null.
	 */
	public class Attachment{
		public String id;
		public String isImage;
		public String host;
		public String path;
		
		public Attachment(JSONObject attachmentObject){
			if(attachmentObject != null){
				this.id = attachmentObject.optString("aid");
				this.isImage = attachmentObject.optString("isimage");
				this.host = attachmentObject.optString("url");
				this.path = attachmentObject.optString("attachment");
			}
		}
	}
	/**
	 * 评论
	 */
	public static class Comment{
		public int	id;
		public int	tid;
		public int	pid;
		public int authorId;
		public String avatar;
		public String author;
		public String dateline;
		public String comment;
		
		public Comment(){}
		/**
		 * Reads one comment record, then passes dateline through Commons.convertTime and turns
		 * comment from HTML into plain text, dropping tags and decoding entities.
		 */
		public Comment(JSONObject jo){
			if(jo != null){
				this.id = jo.optInt("id");
				this.tid = jo.optInt("tid");
				this.pid = jo.optInt("pid");
				this.authorId = jo.optInt("authorid");
				this.author = jo.optString("author");
				this.dateline = jo.optString("dateline");
				this.comment = jo.optString("comment");
				this.avatar = jo.optString("avatar");
				
				this.dateline = Commons.convertTime(this.dateline);
				this.comment = Html.fromHtml(this.comment).toString();

				
			}
		}
	}
	/**
	 * Ascending by position, so floor 1 sorts before floor 2.
	 */
	public static class PostComparator implements Comparator<ForumPostDetailX32>{
		@Override
		public int compare(ForumPostDetailX32 lhs, ForumPostDetailX32 rhs) {
			return lhs.position<rhs.position?-1:(lhs.position>rhs.position?1:0) ;
		}
	}
	/**
	 * Descending by position, so the latest floor comes first.
	 */
	public static class PostInvertedComparator implements Comparator<ForumPostDetailX32>{
		@Override
		public int compare(ForumPostDetailX32 lhs, ForumPostDetailX32 rhs) {
			return lhs.position>rhs.position?-1:(lhs.position<rhs.position?1:0) ;
		}
	}
	public static class AttachmentComparator implements Comparator<Attachment>{

		@Override
		public int compare(Attachment lhs, Attachment rhs) {
			// Compares the id strings lexicographically, so "10" sorts before "9"; ids are not
			// parsed as numbers.
			return lhs.id.compareTo(rhs.id)<0?-1:(lhs.id.compareTo(rhs.id)>0?1:0) ;
		}
		
	}
}
