/*
 * Turns peer-to-peer replies into handler messages. Each method parses pBuf through XmlFactory and
 * passes the result out through single-element arrays or filled objects. It then posts a Message
 * whose arg1 and arg2 carry IDs taken from the header. An empty pBuf on the status, message and
 * friend paths posts retFinish, which prompts a UI refresh. processShortAudio plays a clip right
 * away, and processShortVideo starts a download and records it as an async task.
 */
package com.rensabex;

import android.media.AudioManager;
import android.os.Message;
import android.util.Log;

import com.dalravik.AudioCallManager;
import com.draverix.PeerChatDialog;

import java.io.FileInputStream;
import java.util.ArrayList;

public class PeerProc
{	
	public static int processStatus(Platform.MsgHDR hdr, String pBuf)
	{
		if(pBuf.length() == 0)
		{
			Log.d("FcmMain", "notify refresh ui");
			Message msg = Message.obtain(); 
			msg.obj = "notify refresh ui";
			msg.what = Platform.retFinish;
			Platform.mHandler.sendMessage(msg); 
			return 0;
		}
		
		int[] nState = new int[1];
		String[] sVersion = new String[1];
		// -1 and an empty string are the defaults passed on if the parser leaves the outputs
		// unset.
		nState[0] = -1;
		sVersion[0] = new String();
		if(-1 != XmlFactory.process_status(pBuf, nState, sVersion))
		{
			Message msg = Message.obtain(); 
			msg.arg1 = hdr.dwFromID;
			msg.arg2 = nState[0];
			msg.obj = sVersion[0];
			// A dwCommon of 0 marks the reply as a signature and not a status change. Both use the
			// same arguments.
			msg.what = (hdr.dwCommon == 0) ? Platform.retSignature : Platform.retStatus;
			Platform.mHandler.sendMessage(msg); 

			return 0;
		}
		return -1;
	}
	
	public static int processMessage(Platform.MsgHDR hdr, String pBuf)
	{
		if(pBuf.length() == 0)
		{
			Log.d("FcmMain", "notify refresh ui");
			Message msg = Message.obtain(); 
			msg.obj = "notify refresh ui";
			msg.what = Platform.retFinish;
			Platform.mHandler.sendMessage(msg); 
			return 0;
		}
		
		String[] sMessage = new String[1];
		sMessage[0] = new String();
		if(-1 == XmlFactory.process_message(pBuf, sMessage))
			return -1;
		
		Message msg = Message.obtain();
		// For a message the user sent from elsewhere, the peer is the recipient. For example, if
		// self is 100 and the header reads from 100 to 200 with wMsgID 7, the result is arg1 200
		// and arg2 8.
		if(hdr.dwFromID == Platform.mInstance.self_id())
		{
			//send by self
			msg.arg1 = hdr.dwToID;
			msg.arg2 = hdr.wMsgID + 1;
		}
		else
		{
			msg.arg1 = hdr.dwFromID;
			msg.arg2 = hdr.wMsgID;
		}
		msg.obj = sMessage[0];
		msg.what = Platform.retMessage;
		// The message goes to the open chat dialog only when that dialog shows this peer.
		// Otherwise the global handler receives it.
		if(PeerChatDialog.mInstance != null && PeerChatDialog.mInstance.isUserID(msg.arg1))
		{
			Log.d("CaldeDor2", "Peer ID : " + msg.arg1 + " Message : " + sMessage[0]);
			PeerChatDialog.mInstance.mMainHandle.sendMessage(msg); 	
		}
		else
		{
			Log.d("CaldeDor1", "Peer ID : " + msg.arg1 + " Message : " + sMessage[0]);
			Platform.mHandler.sendMessage(msg); 
		}
		return 0;
	}
	
	public static int processAskFriend(Platform.MsgHDR hdr, String pBuf)
	{
		if(pBuf.length() == 0)
		{
			//must refresh ui
			Message msg = Message.obtain(); 
			msg.obj = "notify refresh ui";
			msg.what = Platform.retFinish;
			Platform.mHandler.sendMessage(msg); 
			return 0;
		}
		//process ask friend
		Log.d("CaldeDor", pBuf);
		PublicObject.FriendItem mItem = new PublicObject.FriendItem();
		mItem.mItem = new PublicObject.PeerItem();
		// A failed parse returns 0, unlike processStatus and processMessage, which return -1.
		if(-1 == XmlFactory.process_askfriend(pBuf, mItem))
			return 0;
		
		Message msg = Message.obtain(); 
		msg.obj = mItem;
		msg.what = Platform.retAskFriend;
		Platform.mHandler.sendMessage(msg); 
		return 0;
	}

	public static int processShortAudio(Platform.MsgHDR hdr, String pBuf)
	{		
		String[] sFile = new String[1];
		sFile[0] = new String();
		if(-1 == XmlFactory.process_smallaudio(pBuf, sFile))
			return -1;
		
		// The speaker is opened before the file is read. The catch below keeps stopSpeaker
		// reachable even when reading or playing throws.
		AudioCallManager.mInstance.startSpeaker(AudioManager.STREAM_MUSIC);
		
		try
		{
			FileInputStream inStream = new FileInputStream(sFile[0]);
			byte[] buff;
			try {
				// The buffer is sized from available(), and the whole clip is read in one call
				// before playback.
				buff = new byte[inStream.available()];
				inStream.read(buff);
			} finally {
				inStream.close();
			}
			AudioCallManager.mInstance.playSpeaker(buff);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		AudioCallManager.mInstance.stopSpeaker();
		return 0;
	}

	public static int processShortVideo(Platform.MsgHDR hdr, String pBuf)
	{		
		ArrayList<String> lst = new ArrayList<String>();
		if(-1 == XmlFactory.process_smallvideo(pBuf, lst))
			return -1;
		
		String sFromName = lst.get(2);

		if(lst.get(0) != null)
		{	
			// The first two parsed strings go to recv_short_video. The task ID it returns is used
			// as the key in mAsyncTask.
			long nTaskID = Platform.mInstance.recv_short_video(hdr.dwFromID,
				lst.get(0),lst.get(1));

			PublicObject.AsyncTaskObject oTask = new PublicObject.AsyncTaskObject();
			oTask.nTaskType = 0;
			oTask.nTaskID = nTaskID;
			oTask.nUserID = hdr.dwFromID;
			// FtpService.handleFtpProgress checks this type string and task type 0. Because the
			// task is registered here, progress updates for this task never reach the regular
			// transfer managers.
			oTask.sTaskType = "RecvShortVideo";
			Platform.mInstance.mAsyncTask.put(Integer.parseInt(String.valueOf(nTaskID)), oTask);
		}

		return 0;
	}
	
	public static int processAgreeFriend(Platform.MsgHDR hdr, String pBuf)
	{
		if(pBuf.length() == 0)
		{
			Log.d("FcmMain", "notify refresh ui");	
			Message msg = Message.obtain(); 
			msg.obj = "notify refresh ui";
			msg.what = Platform.retFinish;
			Platform.mHandler.sendMessage(msg); 
			return 0;
		}
				
		PublicObject.FriendItem mItem = new PublicObject.FriendItem();
		mItem.mItem = new PublicObject.PeerItem();
		if(-1 == XmlFactory.process_askfriend(pBuf, mItem))
			return 0;
		
		Message msg = Message.obtain(); 
		msg.obj = mItem;
		msg.what = Platform.retAgreeFriend;
		Platform.mHandler.sendMessage(msg); 
		return 0;
	}
		
	public static int processInfoMember(Platform.MsgHDR hdr, String pBuf)
	{
		Message msg = Message.obtain(); 
		// The raw XML is forwarded without parsing, so the handler does its own parsing.
		msg.obj = pBuf;
		msg.arg1 = hdr.dwToID;
		msg.what = Platform.retPeerInfo;
		Platform.mHandler.sendMessage(msg); 
		return 0;
	}
	
	public static int processUserCard(Platform.MsgHDR hdr, String pBuf)
	{
		// A target ID of 0 sends retPeerCard with no payload and with dwCommon in arg2. The
		// handler can tell this case apart by arg1 being 0.
		if(hdr.dwToID == 0)
		{
			Message msg = Message.obtain(); 
			msg.arg1 = hdr.dwToID;
			msg.arg2 = hdr.dwCommon;
			msg.what = Platform.retPeerCard;
			Platform.mHandler.sendMessage(msg); 	
			return 0;
		}
		Message msg = Message.obtain(); 
		msg.obj = pBuf;
		msg.arg1 = hdr.dwToID;
		msg.arg2 = hdr.dwFromID;
		msg.what = Platform.retPeerCard;
		Platform.mHandler.sendMessage(msg); 	
		return 0;
	}

	public static int processUserDevice(Platform.MsgHDR hdr, String pXML, ArrayList<PublicObject.UserDev> devList)
	{
		// The parser's result is ignored. The caller reads devList, and the return value is always
		// 0.
		XmlFactory.get_peer_device(pXML, devList);

		return 0;
	}	
}
