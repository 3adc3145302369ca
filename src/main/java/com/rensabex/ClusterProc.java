/*
 * Parses cluster-related XML replies and posts the results to Platform.mHandler. Here XmlFactory
 * signals success with a return of 0. The sender and target IDs from the header go into arg1 and
 * arg2, so the handler knows which conversation a result belongs to.
 */
package com.rensabex;

import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

public class ClusterProc
{
	public static int processDownloadCluster(Platform.MsgHDR hdr, String pBuf)
	{		
		Log.d("FcmMain", "cluster xml is : " + pBuf);
		ArrayList<PublicObject.Cluster> lst = new ArrayList<PublicObject.Cluster>();
		int ret = XmlFactory.parse_cluster(pBuf, lst);
		Message msg = Message.obtain(); 
		// A message is always posted. A failed parse or an empty list becomes retException, so the
		// handler is never left waiting.
		if(ret == 0 && lst.size() > 0)
		{
			msg.obj = lst;
			msg.what = Platform.retCluster;		
		}
		else
			msg.what = Platform.retException;
		Platform.mHandler.sendMessage(msg); 
		return 0;
	}
	
	public static int processClusterDownloadPic(Platform.MsgHDR hdr, String pBuf)
	{
		Log.d("FcmMain", "cluster download pic xml is : " + pBuf);
		ArrayList<String> lst = new ArrayList<String>();
		int ret = XmlFactory.parse_chatroom_downloadpic(pBuf, lst);
		// A failed parse posts nothing at all.
		if(ret == 0)
		{
			Message msg = Message.obtain(); 
			msg.obj = lst;
			msg.arg1 = hdr.dwFromID;
			msg.arg2 = hdr.dwToID;
			msg.what = Platform.retClusterDownloadPic;
			Platform.mHandler.sendMessage(msg); 
		}		
		return 0;
	}

	public static int processClusterLeaveword(Platform.MsgHDR hdr, String pBuf)
	{
		Log.d("FcmMain", "cluster leaveword xml is : " + pBuf);
		PublicObject.MessageObject obj = new PublicObject.MessageObject();
		// The sender ID is set before parsing, so the parsed object carries it even if the XML
		// leaves it out.
		obj.dwFromID = hdr.dwFromID;
		int ret = XmlFactory.parse_chat_leaveword(pBuf, obj);
		if(ret == 0)
		{
			Message msg = Message.obtain(); 
			msg.obj = obj;
			msg.arg1 = hdr.dwFromID;
			msg.arg2 = hdr.dwToID;
			// Offline leavewords and live messages both post retClusterMessage, so the handler
			// treats them the same way.
			msg.what = Platform.retClusterMessage;
			Platform.mHandler.sendMessage(msg); 
		}		
		return 0;
	}

	public static int processClusterMessage(Platform.MsgHDR hdr, String pBuf)
	{
		Log.d("FcmMain", "cluster message xml is : " + pBuf);
		PublicObject.MessageObject obj = new PublicObject.MessageObject();
		obj.dwFromID = hdr.dwFromID;
		int ret = XmlFactory.parse_chat_message(pBuf, obj);
		if(ret == 0)
		{
			Message msg = Message.obtain(); 
			msg.obj = obj;
			msg.arg1 = hdr.dwFromID;
			msg.arg2 = hdr.dwToID;
			msg.what = Platform.retClusterMessage;
			Platform.mHandler.sendMessage(msg); 
		}		
		return 0;
	}
}
