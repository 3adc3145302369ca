/*
 * Turns server replies into Android Messages for the UI. Each method takes the parsed header and
 * the XML body, parses the body with XmlFactory, and updates shared state such as
 * Platform.mInstance.mSelf or the EnterpriseManager id maps where needed. It then posts a Message
 * whose what code tells the outcome, to Platform.mHandler or, for online queries, to FindMore's
 * handler. In the header, dwCommon carries an error code or subtype and dwFromID/dwToID carry user
 * ids; methods return 0 except where a parse failure returns -1.
 */
package com.rensabex;

import android.os.Message;
import android.util.Log;

import com.enterprise.EnterpriseManager;
import com.main.CaldeDor;
import com.other.FindMore;

import java.util.ArrayList;

public class ClientProc{
	/**
	 * A nonzero dwCommon is the failure code and goes out in arg1. On success dwFromID becomes the
	 * local user id, the face index resets to 0 and the body rides along as obj.
	 */
	public static void processRegister(Platform.MsgHDR hdr, String msg){  
		Message mMsg = Message.obtain();  
    	if(hdr.dwCommon != 0){   	
    		mMsg.arg1 = hdr.dwCommon;
    		mMsg.what = Platform.retFail;  	
    	}else {
    		Platform.mInstance.mSelf.mFaceIdx = 0;
    		Platform.mInstance.mSelf.mUserID = hdr.dwFromID;
    		mMsg.obj = msg;
    		mMsg.what = Platform.retSuccess;
    	}  
    	// The handler runs on its own looper, so the UI sees only what the Message fields carry.
    	Platform.mHandler.sendMessage(mMsg); 
	}
	
	/**
	 * Fails on an empty body or a nonzero dwCommon; otherwise the parsed list gives, in order,
	 * nickname, signature, face index and face file for the local user.
	 */
	public static void processLogin(Platform.MsgHDR hdr, String msg){
		Message mMsg = Message.obtain();
		if(msg.length() == 0 || hdr.dwCommon != 0){
			mMsg.arg1 = hdr.dwCommon;
	        mMsg.what = Platform.retFail;
	        Platform.mHandler.sendMessage(mMsg);
	        return;
		}
		ArrayList<String> out = new ArrayList<String>();
		if(XmlFactory.process_login(msg, out) == -1 || out.size() == 0){
			mMsg.arg1 = hdr.dwCommon;
			mMsg.what = Platform.retFail;
			Platform.mHandler.sendMessage(mMsg);
			return;
		}
		Platform.mInstance.mSelf.mUserID = hdr.dwFromID;
		Platform.mInstance.mSelf.mNickName = out.get(0);
		Platform.mInstance.mSelf.mSignature = out.get(1);
		Platform.mInstance.mSelf.mFaceIdx = UtilityTools.strToInt(out.get(2));
		Platform.mInstance.mSelf.mFaceFile = out.get(3);
		
		// On success arg1 holds the reply's message id minus one.
		mMsg.arg1 = (hdr.wMsgID - 1);
        mMsg.what = Platform.retSuccess;
        Platform.mHandler.sendMessage(mMsg);
        return;
	}
	
	public static int processGroup(Platform.MsgHDR hdr, String msg){
		Log.d("FcmMain", "recv group xml is : " + msg);
		ArrayList<PublicObject.GroupItem> out = new ArrayList<PublicObject.GroupItem>();
		int iRet = XmlFactory.process_groups(msg, out);
		Message mMsg = Message.obtain();
		if(iRet == 0){
			mMsg.obj = out;
        	mMsg.what = Platform.retGroup;	
		}else{
			mMsg.what = Platform.retException;
		}			
        Platform.mHandler.sendMessage(mMsg);		
		return 0;
	}
	
	/**
	 * The first parsed value picks the action: "0" adds, "1" modifies, anything else deletes; the
	 * group id travels in arg1 from dwToID.
	 */
	public static int processActionGroup(Platform.MsgHDR hdr, String msg){
		Log.d("FcmMain", "action group xml is : " + msg);
		ArrayList<String> out = new ArrayList<String>();
		int iRet = XmlFactory.process_action_group(msg, out);
		Message mMsg = Message.obtain();
		if(iRet == 0 && out.size() > 0){
			String sAction = out.get(0);
			mMsg.arg1 = hdr.dwToID;
			if(sAction.equalsIgnoreCase("0")){
				mMsg.what = Platform.retAddGroup;	
			}else if(sAction.equalsIgnoreCase("1")){
				mMsg.what = Platform.retMdfGroup;
			}else{
				mMsg.what = Platform.retDelGroup;
			}
		}else{
			mMsg.what = Platform.retException;
		}			
        Platform.mHandler.sendMessage(mMsg);		
		return 0;
	}
	
	/**
	 * Reuses the group action parser; only action "3" is posted, as retMoveMember with dwToID in
	 * arg1, while a parse failure posts retException.
	 */
	public static int processActionFriend(Platform.MsgHDR hdr, String msg){
		Log.d("FcmMain", "action friend xml is : " + msg);
		ArrayList<String> out = new ArrayList<String>();
		int iRet = XmlFactory.process_action_group(msg, out);
		Message mMsg = Message.obtain();
		if(iRet == 0 && out.size() > 0){
			String sAct = out.get(0);
			if(sAct.equalsIgnoreCase("3")){
				mMsg.what = Platform.retMoveMember;
			}else{
				// Only a move has a message of its own; what 0 would read as a login.
				return 0;
			}
        	mMsg.arg1 = hdr.dwToID;
		}else{
			mMsg.what = Platform.retException;
		}			
        Platform.mHandler.sendMessage(mMsg);		
		return 0;
	}
	
	/**
	 * An empty body marks the end of the friend list and posts retFinish; a parse failure returns
	 * -1 without posting anything.
	 */
	public static int processFriends(Platform.MsgHDR hdr, String msg){  
		Log.d("FcmMain", "recv friends xml is : " + msg);
		if(msg.length() == 0){
        	Log.d("FcmMain", "notify refresh ui");
        	Message mMsg = Message.obtain();
        	mMsg.obj = "notify refresh ui";
        	mMsg.what = Platform.retFinish;
   		 	Platform.mHandler.sendMessage(mMsg);
   		 	return 0;
        }
		ArrayList<PublicObject.PeerItem> out = new ArrayList<PublicObject.PeerItem>();
		int iRet = XmlFactory.process_friends(msg, out);
		if(iRet == -1){
			return -1;
		}
		Message mMsg = Message.obtain();
		mMsg.obj = out;
		mMsg.what = Platform.retFriends;
        Platform.mHandler.sendMessage(mMsg);		
		return 0;
	}
	
	/**
	 * CCMD_MDF_FACE is the answer to the local user's own face change and is handled only when the
	 * sender is self; PCMD_MDF_FACE tells of another user's new face. Both post retPeerFace with
	 * the face file as obj, user id in arg1 and face index in arg2. The outputs start as -1 and an
	 * empty string, so a parse that sets nothing passes those values on.
	 */
	public static int processUserFace(Platform.MsgHDR hdr, String msg){
		if(hdr.wMsgID == MsgID.CCMD_MDF_FACE){
			if(hdr.dwFromID==Platform.mInstance.self_id()){// set my face success
				if(hdr.dwCommon == 0){
					int[] out1 = {-1};
					String[] out2 = {new String()};
					XmlFactory.process_face(msg, out1, out2);
					Message mMsg = Message.obtain();
					mMsg.obj = out2[0];
					mMsg.arg1 = hdr.dwFromID;
					mMsg.arg2 = out1[0];
					mMsg.what = Platform.retPeerFace;
			        Platform.mHandler.sendMessage(mMsg);	
				}else{// set failed: told on the main thread
					Platform.mHandler.obtainMessage(Platform.retDebug, "更换头像失败!").sendToTarget();
				}
			}
		}else if(hdr.wMsgID == MsgID.PCMD_MDF_FACE){// get new face
			int[] out1 = {-1};
			String[] out2 = {new String()};
			XmlFactory.process_face(msg, out1, out2);
			Message mMsg = Message.obtain();
			mMsg.obj = out2[0];
			mMsg.arg1 = hdr.dwFromID;
			mMsg.arg2 = out1[0];
			mMsg.what = Platform.retPeerFace;
	        Platform.mHandler.sendMessage(mMsg);	
		}
		return 0;
	}
	
	public static int processBulletin(Platform.MsgHDR hdr, String msg){
		ArrayList<PublicObject.Bulletin> out = new ArrayList<PublicObject.Bulletin>();
		int iRet = XmlFactory.process_bulletin(msg, out);
		Message mMsg = Message.obtain();
		if(iRet == 0){
			mMsg.obj = out;
        	mMsg.what = Platform.retBulletin;	
		}else{
			mMsg.what = Platform.retException;
		}			
        Platform.mHandler.sendMessage(mMsg);		
		return 0;
	}
	
	/**
	 * dwCommon selects the payload. 1 replaces the branch id set, 2 replaces the admin branch id
	 * set, 3 posts the branch list, and 5 posts the users of branch dwToID; 4 and other values do
	 * nothing. Each set is cleared first, so a reply replaces the old ids instead of merging, and
	 * every id is stored as both key and value.
	 */
	public static int processEnterprise(Platform.MsgHDR hdr, String msg){
		Log.d("FcmMain", "recv enterprise xml is : " + msg);
		if(hdr.dwCommon == 1){//分支ID
			EnterpriseManager.mBranchID.clear();
			ArrayList<String> out = new ArrayList<String>();
			XmlFactory.parse_item(msg, "ID", out);
			while(!out.isEmpty()){
				int id =  UtilityTools.strToInt(out.get(0));
				out.remove(0);
				EnterpriseManager.mBranchID.put(id, id);
			}
		}else if(hdr.dwCommon == 2){//分支管理员ID
			EnterpriseManager.mAdminBID.clear();
			ArrayList<String> out = new ArrayList<String>();
			XmlFactory.parse_item(msg, "ID", out);
			while(!out.isEmpty()){
				int id =  UtilityTools.strToInt(out.get(0));
				out.remove(0);
				EnterpriseManager.mAdminBID.put(id, id);
			}
		}else if(hdr.dwCommon == 3){//分支列表
			ArrayList<PublicObject.Branch> out = new ArrayList<PublicObject.Branch>();
			XmlFactory.parse_enterprise_branch(msg, out);
			Message mMsg = Message.obtain();
			mMsg.obj = out;
	        mMsg.what = Platform.retBranch;
	        Platform.mHandler.sendMessage(mMsg);
		}else if(hdr.dwCommon == 4){//用户信息
			
		}else if(hdr.dwCommon == 5){
			ArrayList<PublicObject.SimplUser> out = new ArrayList<PublicObject.SimplUser>();
			XmlFactory.parse_enterprise_user(msg, out);
			Message mMsg = Message.obtain();
			mMsg.arg1 = hdr.dwToID;
			mMsg.obj = out;
	        mMsg.what = Platform.retBranchUser;
	        Platform.mHandler.sendMessage(mMsg);
		}
		return 0;
	}
	
	/**
	 * Same flow as processFriends: an empty body posts retFinish, a parse failure returns -1, and
	 * otherwise the parsed users go out as retUserLogon.
	 */
	public static int processUserLogon(Platform.MsgHDR hdr, String msg){
		if(msg.length() == 0){
        	Log.d("FcmMain", "notify refresh ui");
        	Message mMsg = Message.obtain();
        	mMsg.obj = "notify refresh ui";
        	mMsg.what = Platform.retFinish;
   		 	Platform.mHandler.sendMessage(mMsg);
   		 	return 0;
        }
		ArrayList<PublicObject.PeerItem> out = new ArrayList<PublicObject.PeerItem>();
		int iRet = XmlFactory.process_userlogon(msg, out);
		if(iRet == -1){
			return-1;
		}
		Message mMsg = Message.obtain();
		mMsg.obj = out;
		mMsg.what = Platform.retUserLogon;
        Platform.mHandler.sendMessage(mMsg);		
		return 0;
	}
	
	/**
	 * Posts only when the parser yields exactly two values, with the sender id in arg1; other
	 * results are dropped silently.
	 */
	public static int processReport(Platform.MsgHDR hdr, String msg){
		if(msg.length() == 0){
			return 0;
		}
		ArrayList<String> out = new ArrayList<String>();
		XmlFactory.process_report(msg, out);
		if(out.size() == 2){
			Message mMsg = Message.obtain();
			mMsg.obj = out;
			mMsg.arg1 = hdr.dwFromID;
			mMsg.what = Platform.retDownloadOffline;
	        if(!Platform.mHandler.sendMessage(mMsg)){
	        	Log.e("ClientProc", "send offline file failed.");
	        }
		}
		return 0;
	}
	
	/**
	 * Tries the structured parse first. If it fails or gives fewer than three fields, the plain
	 * message parse is used and [sender id, current date, text] is appended, so the UI finds at
	 * least three values whichever parse succeeded.
	 */
	public static int processUserLeaveword(Platform.MsgHDR hdr, String msg){
		if(msg.length() == 0){
			Log.e("ClientProc", "parser leaveword empty.");
			return 0;
		}
		ArrayList<String> out = new ArrayList<String>();
		if(XmlFactory.process_userleaveword(msg, out) == -1 || out.size() < 3){
			String[] out1 = {new String()};
			if(XmlFactory.process_message(msg, out1) != -1){
				out.add(String.valueOf(hdr.dwFromID));
				out.add(PublicObject.getNowDate());
				out.add(out1[0]);
			}else{
				Log.e("ClientProc", (hdr.wMsgID + "parser leaveword failed.(" + msg + ")"));
				return -1;
			}		
		}		
		Message mMsg = Message.obtain();
		mMsg.obj = out;
		mMsg.what = Platform.retLeaveword;
        if(!Platform.mHandler.sendMessage(mMsg)){
        	Log.e("ClientProc", "send leaveword failed.");
        }
        return 0;
	}
	
	/**
	 * Posts to FindMore's handler, not Platform.mHandler. A first value of "true" in any case sets
	 * arg1 to 1, else 0; the second value, as an int, goes in arg2, and an empty flag list posts
	 * nothing.
	 */
	public static int processQueryOnline(Platform.MsgHDR hdr, String msg){
		ArrayList<PublicObject.SimplUser> out1 = new ArrayList<PublicObject.SimplUser>();
		ArrayList<String> out2 = new ArrayList<String>();
		XmlFactory.process_query_online(msg, out1, out2);
		if(out2.size() <= 0){
			return 0;
		}
		Message mMsg = Message.obtain();
		mMsg.obj = out1;
		mMsg.what = Platform.retOnline;
		if(out2.get(0).equalsIgnoreCase("true")){
			mMsg.arg1 = 1;
		}else{
			mMsg.arg1 = 0;
		}
		mMsg.arg2 = UtilityTools.strToInt(out2.get(1));
		FindMore.mInstance.mMainHandle.sendMessage(mMsg);
		return 0;
	}
}
