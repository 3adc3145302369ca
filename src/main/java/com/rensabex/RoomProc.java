/*
 * Turns incoming chat-room packets into Android Message objects posted to Platform.mHandler. Each
 * handler logs the raw XML and, for most packet types, parses it through an XmlFactory routine
 * into freshly allocated lists or objects. A zero parse result posts a Message whose what selects
 * the event, with header IDs in arg1/arg2 and parsed data in obj. Only the area and room-list
 * downloads post retException on failure, and every handler returns 0 whatever happened.
 */
package com.rensabex;

import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

public class RoomProc {
	/**
	 * On failure a bare retException is posted with no obj, so receivers can't tell which request
	 * failed.
	 */
	public static int processDownloadRoomArea(Platform.MsgHDR msg_header,
			String xml) {
		Log.d("FcmMain", "RoomArea xml is : "+xml);
		ArrayList<PublicObject.ChatRoomArea> chatroom_areas = new ArrayList<PublicObject.ChatRoomArea>();
		int result = XmlFactory.process_chatroom_area(xml, chatroom_areas);
		if (result == 0) // 下载成功
		{
			Message message = Message.obtain();
			message.obj = chatroom_areas;
			message.what = Platform.retChatRoomArea;
			Platform.mHandler.sendMessage(message);
		} else // 下载失败
		{
			Message message = Message.obtain();
			message.what = Platform.retException;
			Platform.mHandler.sendMessage(message);
		}
		return 0;
	}

	public static int processVerifyLogin(Platform.MsgHDR msg_header,String xml) {
		Log.d("FcmMain", "VerifyLogin xml is : "+xml);
		ArrayList<Integer> chatroom_verify = new ArrayList<Integer>();
		// A failed parse posts nothing; instead Platform is asked to leave the room named by
		// dwToID, with 0 as the first argument.
		int result = XmlFactory.parse_chatroom_verify(xml, chatroom_verify);
		if (result == 0) // 验证成功
		{
			Message message = Message.obtain();
			message.arg1 = msg_header.dwFromID;
			message.arg2 = msg_header.dwToID;
			message.obj = chatroom_verify;
			message.what = Platform.retChatRoomVerify;
			Platform.mHandler.sendMessage(message);
		} else // 验证失败
		{
			// 自己主动离开群
			Platform.mInstance.leave_chatroom(0, msg_header.dwToID);
		}
		return 0;
	}
	

	public static int processDownloadRoomList(Platform.MsgHDR msg_header,
			String xml) {
		Log.d("FcmMain", "RoomList xml is : "+xml);
		ArrayList<PublicObject.ChatRoom> chatroom_list = new ArrayList<PublicObject.ChatRoom>();
		int result = XmlFactory.parse_chatroom_list(xml, chatroom_list);
		// One Message is obtained before the branch and sent once after it; only what and obj
		// differ, so the failure message carries no obj.
		Message message = Message.obtain();
		if (result == 0) // 下载群列表成功
		{
			message.obj = chatroom_list;
			message.what = Platform.retChatRoomList;
		} else // 下载群列表失败
		{
			message.what = Platform.retException;
		}
		Platform.mHandler.sendMessage(message);
		return 0;
	}

	/**
	 * 处理群聊天信息
	 */
	public static int processChatRoomMessage(Platform.MsgHDR msg_header, String xml) {
		Log.d("FcmMain", "chatroom message xml is : "+xml);
		PublicObject.MessageObject msg_object = new PublicObject.MessageObject();
		// The sender ID is set before parsing because parse_chat_message fills the same object; a
		// failed parse drops the message silently.
		msg_object.dwFromID = msg_header.dwFromID;
		if (XmlFactory.parse_chat_message(xml, msg_object) == 0) {
			Message message = Message.obtain();
			message.what = Platform.retChatRoomMessage;
			message.arg1 = msg_header.dwFromID; // 用户
			message.arg2 = msg_header.dwToID; // 群
			message.obj = msg_object; // 聊天室聊天内容
			Platform.mHandler.sendMessage(message);
		}
		return 0;
	}

	/**
	 * 处理群图片下载
	 */
	public static int processChatRoomDownloadPic(Platform.MsgHDR msg_header,
			String xml) {
		Log.d("FcmMain", "chatroom download pic xml is : "+xml);
		ArrayList<String> msg=new ArrayList<String>();
		int result=XmlFactory.parse_chatroom_downloadpic(xml, msg);
		if(result==0){
			Message message=Message.obtain();
			message.obj=msg;
			message.arg1=msg_header.dwFromID;
			message.arg2=msg_header.dwToID;
			message.what=Platform.retChatRoomDownloadPic;
			Platform.mHandler.sendMessage(message);
		}
		return 0;
	}
	
	
	/**
	 * 处理上麦消息
	 */
	public static int processChatRoomOnShow(Platform.MsgHDR msg_header, String xml) {

		Log.d("FcmMain", "chatroom onshow xml is : "+xml);
		
		// Header message ID 3023 is only logged: a dwCommon of zero counts as success, anything
		// else as failure, and no Message is posted.
		if(msg_header.wMsgID == 3023){
			// 请求上麦的结果
			if(!(msg_header.dwCommon==0)){
				Log.d("FcmMain", "请求上麦失败");
			}else{
				Log.d("FcmMain", "请求上麦成功");
			}
		}else{
			// A dwFromID of zero takes this branch; any other sender is compared with self_id() to
			// choose retChatRoomOnMic or retChatRoomOnShow.
			if (msg_header.dwFromID == 0) {
				// 有新人上麦
				ArrayList<Integer> apply_seat_numbers = new ArrayList<Integer>();
				ArrayList<PublicObject.ChatShow> chatroom_shows = new ArrayList<PublicObject.ChatShow>();
				// The untyped list holds seat numbers at index 0 and shows at index 1; two parsed
				// shows give obj = [seatNumbers, [show1, show2]] and arg2 = 2.
				ArrayList result = new ArrayList();
				if (XmlFactory.parse_chatroom_onshow(xml, apply_seat_numbers,
						chatroom_shows) == 0) {
					result.add(apply_seat_numbers);
					result.add(chatroom_shows);
	
					Message message = Message.obtain();
					message.what = Platform.retChatRoomEnter;
					message.arg1 = msg_header.dwToID; // 群
					message.arg2 = chatroom_shows.size(); // 上麦人数
					message.obj = result; // 上麦信息
					Platform.mHandler.sendMessage(message);
				}
			} else {
				
				if (msg_header.dwFromID == Platform.mInstance.self_id()) {
					// 自己上麦
					ArrayList<PublicObject.ChatShow> chatroom_shows = new ArrayList<PublicObject.ChatShow>();
					// Null is passed for the seat-number list, so only shows are collected, and
					// arg2 is left unset.
					if (XmlFactory.parse_chatroom_onshow(xml, null, chatroom_shows) == 0) {
						Message message = Message.obtain();
						message.what = Platform.retChatRoomOnMic;
						message.arg1 = msg_header.dwToID;
						message.obj = chatroom_shows;
						Platform.mHandler.sendMessage(message);
					}
				} else { // 别人上麦
					ArrayList<PublicObject.ChatShow> chatroom_shows = new ArrayList<PublicObject.ChatShow>();
					if (XmlFactory.parse_chatroom_onshow(xml, null, chatroom_shows) == 0) {
						Message message = Message.obtain();
						message.obj = chatroom_shows; // 别人上麦
						message.arg1 = msg_header.dwToID;
						message.what = Platform.retChatRoomOnShow;
						Platform.mHandler.sendMessage(message);
					}
				}
			}
		}
		return 0;
	}

	/**
	 * 处理下麦消息
	 */
	public static int processChatRoomOffShow(Platform.MsgHDR msg_header, String xml) {
		Log.d("FcmMain", "chatroom offshow xml is : "+xml);
		// Nothing is parsed: the XML is only logged, and the room and user IDs from the header are
		// the whole payload.
		Message message = Message.obtain();
		message.what = Platform.retChatRoomOffShow;
		message.arg1 = msg_header.dwToID; // 群
		message.arg2 = msg_header.dwFromID; // 人
		Platform.mHandler.sendMessage(message);
		return 0;
	}
	
	/**
	 * 释放群号
	 */
	public static int processChatRoomDestroy(Platform.MsgHDR msg_header, String xml){
		Log.d("FcmMain", "chatroom destroy xml is : "+xml);
		// Like off-show, only header IDs travel, with arg1 the room (dwToID) and arg2 the user
		// (dwFromID).
		Message message = Message.obtain();
		message.what = Platform.retChatRoomDestroy;
		message.arg1 = msg_header.dwToID; // 群
		message.arg2 = msg_header.dwFromID; // 用户
		Platform.mHandler.sendMessage(message);
		return 0;
	}
	
	/**
	 * 处理群管理
	 */
	public static int processChatRoomManager(Platform.MsgHDR msg_header, String xml){
		Log.d("FcmMain", "chatroom manager xml is : "+xml);
		ArrayList<Integer> arrayList=new ArrayList<Integer>();
		// A nonzero parse result sends nothing.
		int result=XmlFactory.parse_chatroom_manager(xml, arrayList);
		if(result==0){
			Message message=Message.obtain();
			message.what=Platform.retChatRoomManager;
			message.arg1=msg_header.dwToID;
			message.obj=arrayList;
			Platform.mHandler.sendMessage(message);
		}
		
		
		return 0;
	}
	
}
