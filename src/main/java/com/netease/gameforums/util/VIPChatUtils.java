/*
 * Helpers for the chat: incoming JSON records are decrypted with a key derived from the logged-in
 * account, classified by bracket markers in the plaintext, and turned into ChatMessageEntity
 * objects carrying a view-type code, while outgoing text goes through encodeMessage with the same
 * key. Picture and emoji messages have the form "[img url]" and "[emoji name]", with the payload
 * after the first space, so getImageUrlToSend, getMessageType, getInnerImageUrl and getResourceId
 * must agree on that layout. It also starts album or camera picking, copies text to the clipboard
 * and saves a status string.
 */
package com.netease.gameforums.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.netease.gameforums.model.ChatMessageEntity;
import com.netease.gameforums.ui.widget.GSToastBottom;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class VIPChatUtils {

	public static final String VIDEO = "video";
	public static final String AUDIO = "audio";
	public static final String IMG = "img";
	public static final String EMOJI = "emoji";
	
	/**
	 * Returned by getResourceId for non-emoji input or a thrown lookup; getIdentifier itself
	 * returns 0 for an unknown name, so callers may see 0 as well.
	 */
	public static final int NO_SUCH_EMOTION = -1;

	
	/**
	 * Categories produced by getMessageType; it returns 0, which matches none of these, for null
	 * input.
	 */
	public static final int MESSAGE_CONTENT_TYPE_UNKNOWN = 1;
	public static final int MESSAGE_CONTENT_TYPE_TEXT = 2;
	public static final int MESSAGE_CONTENT_TYPE_EMOTION = 3;
	public static final int MESSAGE_CONTENT_TYPE_PICTURE = 4;
	/**
	 * Passed to startActivityForResult, so the activity's result handler must compare against
	 * these to tell an album pick from a camera capture.
	 */
	public static final int REQUEST_CODE_PICK_IMAGE = 1;
	public static final int REQUEST_CODE_CAPTURE_CAMERA = 2;
	
	
	public static String getDate(){
		
		// The pattern has no year, so the output looks like "03-07 14:05:09" in the default time
		// zone.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss",Locale.getDefault());
		return format.format(new Date());
	}
	
	public static String getDate(long time){
		// Starts as null so a formatting failure is returned as null rather than thrown.
		String date = null;
		try {
			SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss",Locale.getDefault());
			date = format.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	
    public static String generateKey(){
    	// The key is the current millis, "_" and a value in 0..9999, e.g. "1234567890123_42"; two
    	// keys made in the same millisecond match with a 1 in 10000 chance.
    	int random = new Random().nextInt(10000);
    	long curTimeMills = System.currentTimeMillis();
    	return curTimeMills + "_" + random;
    }
    
    public static ChatMessageEntity convertMessage(Context context,JSONObject json) {
    	if(json == null){
    		return null;
    	}
    	
    	// Stays null when "type" is neither "NOL" nor "PEN", so the caller receives null for those
    	// records.
    	ChatMessageEntity entity = null;
    	
    	int id = json.optInt("id");
    	String content = json.optString("content");
    	long time = json.optLong("time");
    	int direction = json.optInt("direction");
    	String otype = json.optString("type");
    	String key = json.optString("key");
    	String date = getDate(time);
    	// Content is decrypted before classification; if decoding yields null, getMessageType
    	// returns 0 and the final else branch builds a text entity.
    	String msg = decodeMessage(content, AppDataHelper.getInstance(context).getAccount(context));
    	int msgType = getMessageType(msg);
    	
    	if("NOL".equals(otype)){//普通消息
    		if(direction == 0){//来自客户
    			if(msgType == MESSAGE_CONTENT_TYPE_TEXT){
    				// View codes from the other side are 4 for text, 5 for emoji and 6 for
    				// picture; the own-side branch uses 1, 2 and 3.
    				entity = new ChatMessageEntity(id, 4, date, time, msg,key);
    			
    			}else if(msgType == MESSAGE_CONTENT_TYPE_EMOTION){
    				entity = new ChatMessageEntity(id, 5, date, time, msg,key);
    				// The drawable id is resolved once here so the view does not parse the marker
    				// again.
    				int resourceId = getResourceId(context,msg);
    				entity.setResourceId(resourceId);
    			}else if(msgType == MESSAGE_CONTENT_TYPE_PICTURE){
    				entity = new ChatMessageEntity(id, 6, date, time, msg,key);
    				String innerPicUrl = getInnerImageUrl(msg);
    				entity.setUrl(innerPicUrl);
    			} else if (msgType == MESSAGE_CONTENT_TYPE_UNKNOWN) {
    				// Unsupported bracketed content is replaced by a fixed notice and shown as a
    				// plain text bubble.
    				msg = "\u6536\u5230\u4e00\u6761\u6b64\u7248\u672c\u4e0d\u652f\u6301\u7684\u6d88\u606f";
    				entity = new ChatMessageEntity(id, 4, date, time, msg,key);
            	}else{
            		// Reached only when msgType is 0, that is when msg is null.
            		entity = new ChatMessageEntity(id, 4, date, time, msg,key);
            	}
    		}else{//来自自己
    			if(msgType == MESSAGE_CONTENT_TYPE_TEXT){
    				entity = new ChatMessageEntity(id, 1, date, time, msg,key);
    			
    			}else if(msgType == MESSAGE_CONTENT_TYPE_EMOTION){
    				entity = new ChatMessageEntity(id, 2, date, time, msg,key);
    				int resourceId = getResourceId(context,msg);
    				entity.setResourceId(resourceId);
    			}else if(msgType == MESSAGE_CONTENT_TYPE_PICTURE){
    				entity = new ChatMessageEntity(id, 3, date, time, msg,key);
    				String innerPicUrl = getInnerImageUrl(msg);
    				entity.setUrl(innerPicUrl);
    			}else if(msgType == MESSAGE_CONTENT_TYPE_UNKNOWN){
    				msg = "\u6536\u5230\u4e00\u6761\u6b64\u7248\u672c\u4e0d\u652f\u6301\u7684\u6d88\u606f";
    				entity = new ChatMessageEntity(id, 1, date, time, msg,key);
    			}else{
            		entity = new ChatMessageEntity(id, 1, date, time, msg,key);
            	}
    		}
    	}else if("PEN".equals(otype)){//分割线
    		// The separator entity is built from its view type alone; the record's id, time and
    		// content are not passed in.
    		entity = new ChatMessageEntity(7);
    	}
    	
    	return entity;
	}
    
    /**
     * null返回0；以[emoji开头、]结尾为表情；以[img开头、]结尾为图片；其他以[开头、]结尾为未知类型；其余都是普通消息
     */
    public static int getMessageType(String message){
    	if(message == null){
    		return 0;
    	}
    	
    	// The emoji and img checks must come before the generic bracket test, otherwise "[img u]"
    	// would be classed as unknown; matching is by prefix, so "[imgx]" also counts as a
    	// picture.
    	if((message.startsWith("[" + EMOJI)) && message.endsWith("]")){
    		return MESSAGE_CONTENT_TYPE_EMOTION;
    		
    	}else if((message.startsWith("[" + IMG)) && message.endsWith("]")){
    		return MESSAGE_CONTENT_TYPE_PICTURE;
    		
    	}else if((message.startsWith("[") && message.endsWith("]"))) {
    		return MESSAGE_CONTENT_TYPE_UNKNOWN;
    		
    	}else{
    		return MESSAGE_CONTENT_TYPE_TEXT;
    	}
	}

    /**
     * @return 表情则返回表情对应的资源id；否则返回NO_SUCH_EMOTION
     */
	public static int getResourceId(Context context,String message){
		
		if(message == null){
    		return NO_SUCH_EMOTION;
    	}
		
		if(getMessageType(message) != MESSAGE_CONTENT_TYPE_EMOTION){
			return NO_SUCH_EMOTION;
		}
		
		try {
			// The name is the text between the first space and the closing bracket: "[emoji
			// smile_01]" gives i = 6 and substring(7, 15) = "smile_01", looked up as a drawable in
			// this package.
			int i = message.indexOf(" ");
			String r = message.substring(i + 1 ,message.length() - 1);
			return context.getResources().getIdentifier(
					r, "drawable", context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			return NO_SUCH_EMOTION;
		}
	}
	
	/**
	 * 获得需要发送的图片URL格式
	 */
    public static String getImageUrlToSend(String url){
    	// Produces the exact form that getMessageType classes as a picture and getInnerImageUrl
    	// cuts back to the bare URL.
    	return (url == null) ? null : ("[" + IMG + " " + url + "]");
	}

    /**
     * @return 符合条件的url
     */
    public static String getInnerImageUrl(String message){
    	if(message != null && getMessageType(message) == MESSAGE_CONTENT_TYPE_PICTURE){
    		// Same slicing as getResourceId; with no space, i is -1 and the slice starts at 0, so
    		// the result keeps the "[img" prefix.
    		int i = message.indexOf(" ");
    		String url = message.substring(i + 1,message.length() - 1);
    		return url;
    	}
    	return null;
    }

    @SuppressLint("NewApi") 
	public static void copyText(Context context,String content){
		// ClipData and this ClipboardManager need API 11, so older devices skip the copy without
		// any feedback.
		if (Build.VERSION.SDK_INT >= 11) {  
		    //sdk 3.0及以上
		    ClipData clip = ClipData.newPlainText("copy", content);  
		    ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);  
		    clipboard.setPrimaryClip(clip);  
		}
	}
    
	/**
	 * 通过相册选图片
	 */
	public static void pickByAlbum(Activity activity){
		Intent intent = new Intent(Intent.ACTION_PICK);  
		intent.setType("image/*");
          
        try {  
        	// Failures to start, such as no app handling the pick intent, are only logged.
        	activity.startActivityForResult(intent,REQUEST_CODE_PICK_IMAGE);  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
	}
	
	public static void pickByCamera(Activity activity){
		// Without mounted external storage no intent is started and only a toast is shown.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File cameraImgFile = new File(FileUtils.getChatCameraImageFile());
			if (cameraImgFile.exists()) {
				// After the earlier file is removed, the path exists afterwards only if the camera
				// app wrote to it.
				cameraImgFile.delete();
			}
			// With EXTRA_OUTPUT the camera app writes the full image to this file, so the result
			// handler should read the file rather than rely on the returned intent's data.
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(cameraImgFile));
			try {
				activity.startActivityForResult(cameraIntent,REQUEST_CODE_CAPTURE_CAMERA);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			new GSToastBottom(activity, "请确认已经插入SD卡", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * puid或手机号(字符串）与固定盐值拼接后，MD5加密，得到的32位（字母小写）字符串
	 * @param urs puid或手机号
	 */
	public static String getChatKey(String urs) {
		if (urs == null || urs.trim().length() == 0) {
			return null;
		}

		int index = urs.indexOf("@163.");
		if (index != -1) {
			urs = urs.substring(0, index);
		}

		urs = urs.trim().toLowerCase();

		String key = urs + "CHAT_KEY_SALT_PLACEHOLDER";
		return MD5Utils.generateMD5(key).toLowerCase();
	}

	/**
	 * RC4加密，BASE64编码，得到待发送的消息密文
	 * @param messageContent 消息
	 * @param account puid或手机号
	 */
	public static String encodeMessage(String messageContent, String account) {
		// getBytes uses the platform charset, which on Android is UTF-8, matching the UTF-8
		// decoding in decodeMessage.
		byte[] messageDataBytes = messageContent.getBytes();
		String chatKey = getChatKey(account);
		// RC4 is symmetric, so decodeMessage undoes this only when it derives the key from the
		// same account after normalisation.
		byte[] encryptedData = RC4Utils.encryptData(messageDataBytes, chatKey);
		String messageToSend = Base64Utils.encode(encryptedData);
		return messageToSend;
	}

	/**
	 * BASE64解码，RC4解密，得到消息明文
	 * @param messageData 接收到的消息
	 * @param account 登录用户名（puid或手机号）
	 */
	public static String decodeMessage(String messageData, String account) {
		byte[] encryptedBytes = Base64Utils.decode(messageData);
		byte[] decryptedBytes = RC4Utils.decryptData(encryptedBytes, getChatKey(account));
		String decryptedString = null;
		try {
			// If the String constructor throws, the method returns null; convertMessage then
			// treats the message as type 0.
			decryptedString = new String(decryptedBytes, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decryptedString;
	}

	public static void saveManagerStatus(Context context, String status){
		int gameId = AppDataHelper.getInstance(context).getInt("select_game_id", 0);
		String gmId = AppDataHelper.getInstance(context).getString("bind_gm_id",null);
		// For game 12 and bind id "k9" the key is "gameid_kfid_12_k9"; with no stored bind id it
		// ends in "null", and insertOrReplaceCommon overwrites any earlier status under the same
		// key.
		String key = "gameid_kfid_" + gameId + "_" + gmId;
		Commons.insertOrReplaceCommon(context, key, status);
	}
}
