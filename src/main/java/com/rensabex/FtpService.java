/*
 * Handles file-transfer events on the UI side. handleFile shows an accept or refuse prompt for an
 * incoming file and answers the request through Platform.mInstance. handleFtpProgress decodes
 * packed progress messages and routes each one by transfer type to the peer, chat room or cluster
 * manager. Transfers registered in Platform.mInstance.mAsyncTask, such as short-video receives set
 * up by PeerProc.processShortVideo, are held back from that routing.
 */
package com.rensabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;

import com.CaldeDor.R;
import com.raldelor.ChatRoomManager;
import com.dorroria.ClusterManager;
import com.main.MyActivityManager;
import com.draverix.PeerManager;

public class FtpService
{
	public static final int ftpFile     		  = 0;		
	public static final int ftpFolder	 		  = 1;	
	public static final int ftpCustomPic          = 5;
	public static final int ftpCustomFile  		  = 6;
	/**
	 * From 32 up, the types come in pairs: an even upload code followed by the odd download code
	 * for the same kind of item.
	 */
	public static final int ftpUploadUserFace     = 32;		/* upload user face */
	public static final int ftpDownloadUserFace   = 33;		/* download user face */
	public static final int ftpUploadUserDoc   	  = 34;		/* upload user doc */
	public static final int ftpDownloadUserDoc	  = 35;		/* download user doc */
	public static final int ftpUploadRoomDoc	  = 36;		/* upload room doc */
	public static final int ftpDownloadRoomDoc	  = 37;		/* download room doc */
	public static final int ftpUploadRoomPic	  = 38;		/* upload room pic */
	public static final int ftpDownloadRoomPic	  = 39;		/* download room pic */
	public static final int ftpUploadClusterPic	  = 40;		/* upload cluster pic */
	public static final int ftpDownloadClusterPic = 41;		/* download cluster pic */
	public static final int ftpUploadClusterDoc	  = 42;		/* upload cluster doc */
	public static final int ftpDownloadClusterDoc = 43;		/* download cluster doc */
	public static final int ftpUploadOfflineFile  = 44;		/* upload offline file */
	public static final int ftpDownloadOfflineFile= 45;		/* download offline file */
	public static final int ftpUploadCustomFile   = 46;		/* upload user custom file */
	public static final int ftpDownloadCustomFile = 47;		/* download user custom file */

	public static void handleFile(Message msg)
	{
		PublicObject.FtpObject obj = (PublicObject.FtpObject)msg.obj;
		// The received name is first turned into a unique local file name. The short name shown in
		// the prompt is then taken from that result, not from the raw sender name.
		final String sFile = UtilityTools.GetUnionFileName(obj.sFileName);
		final String sName = UtilityTools.GetFileName(sFile);
		if(obj.eFtpType == ftpCustomPic)
		{
			
		}
		else
		{
			final Activity oCurrent = MyActivityManager.getInstance().getCurrentActivity();    	
			AlertDialog.Builder builder = new AlertDialog.Builder(oCurrent);
			builder.setTitle(R.string.tip);
			// The prompt names the sender's user ID and the file's short name.
			builder.setMessage("有来自用户" + obj.dwUserID + "的文件[" + sName + "]"); 
			
			builder.setPositiveButton("接收",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The request is accepted first and the incoming-transfer view opened
						// after it. The view needs the same task ID and local path that were just
						// sent with the acceptance.
						Platform.mInstance.agree_recv_file(obj.dwUserID, obj.bUserDev,obj.wTaskID,sFile);						
						PeerManager.incomingFtpService(oCurrent, obj.dwUserID,obj.wTaskID,sFile,sName);	
						dialog.dismiss();
					}
				});
			builder.setNeutralButton("拒绝",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						Platform.mInstance.refuse_recv_file(obj.dwUserID,obj.bUserDev,obj.wTaskID);
					}
				});
			// The dialog cannot be dismissed without a choice, so every offered file gets an
			// explicit accept or refuse.
			builder.setCancelable(false);
			builder.show();
		}
	}
	
	public static void handleFtpProgress(Message msg)
	{
		String arg = (String)msg.obj;
		// msg.obj must hold exactly four CRLF-separated fields: action, progress, size and ratio.
		// Any other count makes the update be ignored.
		String[] argList = arg.split("\r\n");
		if(argList.length != 4)
			return;
		
		PublicObject.FtpProgress obj = new PublicObject.FtpProgress();
		obj.dwFromID = msg.arg1;
		// arg2 packs the task ID in its low 16 bits and the transfer type above them. For example,
		// 2883591 is (44 << 16) + 7, which decodes to task 7 with type 44, ftpUploadOfflineFile.
		obj.dwTaskID = msg.arg2 & 0x0FFFF;
		obj.dwFtpType = msg.arg2 >> 16;
		obj.sAction = argList[0];
		obj.sProgress = argList[1];
		obj.sFileSize = UtilityTools.getFileSize(argList[2]);
		obj.sRatio = argList[3];
		
		// A task ID found in mAsyncTask ends the method here whatever its type, so registered
		// tasks never reach the managers below.
		PublicObject.AsyncTaskObject oTask = Platform.mInstance.mAsyncTask.get(obj.dwTaskID);
		if(oTask != null)
		{
			if(oTask.sTaskType == "RecvShortVideo" && oTask.nTaskType == 0)
			{
				if(obj.isFinish() == true)
				{
					
				}
				else if(obj.isStop())
				{
				}
			}
			return;
		}

		// Plain files, offline uploads and downloads, and custom pictures all go to the peer
		// manager. Types with no branch here are dropped without notice.
		if(obj.dwFtpType == ftpUploadOfflineFile || obj.dwFtpType == ftpFile ||
			obj.dwFtpType == ftpDownloadOfflineFile || obj.dwFtpType == ftpCustomPic)
		{
			PeerManager.handleFtpProgress(obj);
		}
		else if(obj.dwFtpType == ftpDownloadRoomPic)
		{
			ChatRoomManager.handleFtpProgress(obj);
		}
		else if(obj.dwFtpType == ftpDownloadClusterPic)
		{
			ClusterManager.handleFtpProgress(obj);
		}
		
	}
}
