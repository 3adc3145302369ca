/*
 * Bridges the Android app and a native messaging core loaded from the "platform" library.
 * Construction creates the native core, keeps its handle in mCore, and starts a timer that pumps
 * the core every 100 ms. Outgoing requests are thin wrappers that pass mCore to a native method.
 * Some of these wrappers get a SyncReturn back at once and parse its XML through XmlFactory or the
 * *Proc classes. Incoming traffic arrives through the PlatformListener callbacks: process_xml
 * dispatches on the message id, and the two av callbacks route media to players or post Handler
 * messages keyed by the ret* codes. Shared static state (mInstance, mHandler, mIP/mPort,
 * mFilePath) must be set before the methods that read it run, and login_post must follow a
 * successful login.
 */
package com.rensabex;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalravik.AudioCallManager;
import com.raldelor.ChatRoomChatDialog;
import com.cloud.note.CloudNoteActivity;
import com.cloud.note.CloudNoteManager;
import com.cloud.note.CloudNotesTreeAdapter;
import com.main.CaldeDor;
import com.video.VideoActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the callback interface that the native core calls back into. The constructor hands
 * this object to Inital, so the same instance both issues requests and receives the replies to
 * them.
 */
public class Platform implements PlatformListener{

	public static final String PREFS_NAME = "QiyiccPrefsFile";

	/**
	 * These are Message.what codes that go to the UI handlers, so receivers switch on them. Values
	 * up to 39 cover account, peer and note events, the 200s cover file transfer, the 300s cover
	 * clusters and the 500s cover chat rooms.
	 */
	public static final int retDebug = -1;
	public static final int retFail = 1;
	public static final int retSuccess = 0;
	public static final int retGroup = 3;
	public static final int retDisconnect = 8;
	public static final int retAskFriend = 9;
	public static final int retAgreeFriend = 10;
	public static final int retRefuseFriend = 11;
	public static final int retAddGroup = 12;
	public static final int retDelGroup = 14;
	public static final int retMoveMember = 15;
	public static final int retFriends = 4;
	public static final int retFinish = 5;
	public static final int retMessage = 6;
	public static final int retStatus = 7;
	public static final int retException = 2;
	public static final int retAudio = 22;
	public static final int retVideo = 23;
	
	public static final int retMdfGroup = 13;

	public static final int retFile = 200;
	public static final int retFtpProgress = 201;
	public static final int retLeaveword = 20;
	public static final int retProgress = 21;
	public static final int retTimer = 29; 
	public static final int retNoteClasses = 16; 
	public static final int retNoteItems = 17;
	public static final int retNoteItem = 18; 
	public static final int retUserLogon = 19; 
	public static final int retPeerInfo = 24;
	public static final int retPeerCard = 25;
	public static final int retSignature = 26; 
	public static final int retLoading = 27; 
	public static final int retBulletin = 28; 
	public static final int retFindCluster = 31;
	public static final int retFindUser = 30;
	public static final int retFindChatRoom = 32;
	public static final int retOnline = 33;
	public static final int retBranch = 34;
	public static final int retBranchUser = 35;
	public static final int retClickListView = 36;
	public static final int retPeerFace = 37;
	public static final int retDns2IP = 38;
	public static final int retDownloadOffline = 39;
	
	/**
	 * The cluster and chat-room codes sit in their own numeric ranges, so they cannot collide with
	 * the small codes above.
	 */
	public static final int retCluster = 300;
	public static final int retClusterMessage = 301;
	public static final int retClusterDownloadPic = 302;

	public static final int retChatRoomArea = 500;
	public static final int retChatRoomVerify = 501;
	public static final int retChatRoomList = 502;
	public static final int retChatRoomEnter = 503;
	public static final int retChatRoomMessage = 504;
	public static final int retChatRoomOnMic = 505;
	public static final int retChatRoomOnShow = 506;
	public static final int retChatRoomOffShow = 507;
	public static final int retChatRoomDownloadPic = 508;
	public static final int retChatRoomDestroy = 509;
	public static final int retChatRoomManager = 510;
	
	public static final String tagName = "QiyiCC";
	/**
	 * Opaque native handle returned by Inital and passed as the first argument to every native
	 * call. It is 0 until Inital returns, and uninital leaves the old value in place.
	 */
	public long mCore;

	/**
	 * Record for the local user. self_id and ask_login read mUserID from it, and new_register
	 * writes mNickName through mInstance.
	 */
	public PublicObject.PeerItem mSelf;

	public HashMap<Integer, PublicObject.AsyncTaskObject> mAsyncTask;
	
	/**
	 * Named timer whose thread runs TaskIterator. Once uninital cancels it, it cannot be scheduled
	 * again, so calling inital again on the same object would throw IllegalStateException.
	 */
	private Timer mTimer;

	/**
	 * Server endpoint read by connect_server. The static block sets an empty host and port 10001,
	 * so callers assign mIP before connecting.
	 */
	public static int mPort;
	public static String mIP;
	
	public static boolean mIsDzMode;
	public static boolean mIsAutoLogin;
	
	/**
	 * Display strings indexed by the UserStatus values 0 through 6. Seven entries match the seven
	 * UserStatus constants, and getStatus is the bounds-checked way to read them.
	 */
	public static String[] mStatus; 
	/**
	 * Per-user storage root. It stays null until login_post builds it, and put_audio_stream's file
	 * path is built from it.
	 */
	public static String mFilePath;
	/**
	 * Receives disconnect, status, peer info and peer card messages. Other results go to
	 * CaldeDor's or CloudNoteActivity's handler.
	 */
	public static Handler mHandler;
	
	/**
	 * Null at class load. self_id, login_post and new_register dereference it, so it must be
	 * assigned before any of them runs.
	 */
	public static Platform mInstance =  null;
	
	/**
	 * Any index outside 0..hide falls back to the unknown entry. For example, getStatus(3) returns
	 * mStatus[3], while getStatus(-1) and getStatus(9) both return mStatus[6]; unknown (6) itself
	 * is above hide, so it also takes the fallback branch and gets the same entry.
	 */
	public static String getStatus(int index) {
		if (index < 0 || index > UserStatus.hide)
			return mStatus[UserStatus.unknown];
		return mStatus[index];
	}
	
	static {
		// Runs in the static initializer, so the library is loaded before any constructor reaches
		// the native Inital call.
		System.loadLibrary("platform");
		
		mStatus = new String[] { "离线", "在线", "忙碌", "离开", "外出", "离线", "未知状态" };
		mFilePath = null;
		mHandler = null;
		mInstance = null;
		
		mIP = "";
		mPort = 10001;
		
		mIsDzMode = true;
		mIsAutoLogin = false;
	}
	
	
	/**
	 * Fields are set up before inital because inital immediately schedules a task that reads
	 * mCore. Inital assigns mCore before the timer is scheduled, so the first TaskIterator call
	 * already sees the handle.
	 */
	public Platform() {
		
		mCore = 0;
		mSelf = new PublicObject.PeerItem();
		mAsyncTask = new HashMap<Integer, PublicObject.AsyncTaskObject>();

		mTimer = new Timer("CoreTimer");
		
		inital();
	}
	
	/**
	 * Turns a file-session notice into a message for the CaldeDor main handler. It posts either a
	 * raw progress update or an FtpObject that carries the parsed file name. It always returns 0.
	 */
	public int processFileSession(MsgHDR msg, String xmlStr) {
		// A dwCommon of -1 marks a progress report. The XML is forwarded unparsed, with the sender
		// id in arg1 and dwToID in arg2.
		if (msg.dwCommon == -1) {
			Message message = Message.obtain();
			message.what = retFtpProgress;
			message.arg1 = msg.dwFromID;
			message.arg2 = msg.dwToID;
			message.obj = xmlStr;
			// Progress goes to the CaldeDor handler, which must already exist.
			CaldeDor.mInstance.mMainHandle.sendMessage(message);
			return 0;
		}
		
		Log.e(tagName, "processFileSession : " + xmlStr);
		
		ArrayList<String> list = new ArrayList<String>();
		// The parser fills the list, and its first entry is taken as the file name. If the list
		// comes back empty, nothing is posted and the method still returns 0.
		XmlFactory.process_ftp_file(xmlStr, list);
		
		if (list.size() > 0) {
			PublicObject.FtpObject fileObject = new PublicObject.FtpObject();
			fileObject.dwUserID = msg.dwFromID;
			fileObject.bUserDev = msg.dwFromDev;
			// low 16 bits carry the task id, high bits the transfer type
			fileObject.wTaskID = msg.dwToID & 0x0000FFFF;
			// For dwToID 0x00030007, wTaskID is 7 and eFtpType is 3. Because >> is an arithmetic
			// shift, a dwToID with its top bit set yields a negative type.
			fileObject.eFtpType = (msg.dwToID >> 16);
			fileObject.sFileName = list.get(0);
			
			Message message = Message.obtain();
			message.obj = fileObject;
			message.what = retFile;
			CaldeDor.mInstance.mMainHandle.sendMessage(message);
		}
		return 0;
	}
	
	@Override
	public int process_json(MsgHDR msg, byte[] streamData) {
		return 0;
	}
	
	/**
	 * Decodes the payload as UTF-8 and dispatches it to a handler chosen by msg.wMsgID. Most
	 * handlers live in ClientProc, PeerProc, CloudProc, ClusterProc or RoomProc, and a few post
	 * straight to mHandler.
	 */
	@Override
	public int process_xml(MsgHDR msg, byte[] streamData) {
		
		String xml = null;
		
		try {
			// The String constructor declares a checked UnsupportedEncodingException. If it is
			// thrown, the exception is logged, xml stays null, and the handler chosen below
			// receives null.
			xml = new String(streamData, "UTF-8");
		} catch (Exception ex) {
			Log.e(tagName, "process_xml has exception : " + ex.getMessage());
		}
		
		// Branches are tested in order and the first match handles the message. Literal ids sit
		// beside MsgID constants. Ids whose branch is empty are accepted silently, without the
		// unknown-message log at the end.
		if (msg.wMsgID == 0) {
			Log.d(tagName, "process_disconnect");
			
			// Id 0 is handled as a disconnect. The sender id goes in arg1 to mHandler, which
			// therefore must already be set when the core reports it.
			Message message = Message.obtain();
			message.what = retDisconnect;
			message.arg1 = msg.dwFromID;
			mHandler.sendMessage(message);
			
		} else if (msg.wMsgID == 5001) {
			Log.d(tagName, "process_xml register return " + msg.dwCommon);
			ClientProc.processRegister(msg, xml);
		} else if (msg.wMsgID == 5003) {
			Log.d(tagName, "process_xml logon return " + msg.dwCommon);
			ClientProc.processLogin(msg, xml);
		} else if (msg.wMsgID == 5007) {
			Log.d(tagName, "process_xml verify logon return");
		} else if (msg.wMsgID == 1011) {
			Log.d(tagName, "process_xml download group");
			ClientProc.processGroup(msg, xml);
		} else if (msg.wMsgID == 1023) {
			Log.d(tagName, "process_xml action group");
			ClientProc.processActionGroup(msg, xml);
		} else if (msg.wMsgID == 1025) {
			Log.d(tagName, "process_xml action friend");
			ClientProc.processActionFriend(msg, xml);
		} else if (msg.wMsgID == 1013) {
			Log.d(tagName, "process_xml download friends");
			ClientProc.processFriends(msg, xml);
		} else if (msg.wMsgID == MsgID.SCMD_BULLETIN) {
			Log.d(tagName, "process_xml download bulletin");
			ClientProc.processBulletin(msg, xml);
		} else if (msg.wMsgID == MsgID.CCMD_DOWN_ENTERPRISE) {
			Log.d(tagName, "process_xml download bulletin");
			ClientProc.processEnterprise(msg, xml);
		} else if (msg.wMsgID == 1027) {
			Log.d(tagName, "process_xml get user card");
			PeerProc.processUserCard(msg, xml);
		} else if (msg.wMsgID == MsgID.SCMD_REPORT) {
			Log.d(tagName, "process_xml report notify");
			ClientProc.processReport(msg, xml);
		} else if (msg.wMsgID == MsgID.SCMD_USER_ON) {
			Log.d(tagName, "process_xml user logon");
			ClientProc.processUserLogon(msg, xml);
		} else if (msg.wMsgID == MsgID.CCMD_MDF_FACE || msg.wMsgID == MsgID.PCMD_MDF_FACE) {
			Log.d(tagName, "process_xml modify face");
			ClientProc.processUserFace(msg, xml);
		} else if (msg.wMsgID == MsgID.CCMD_LEAVEWORD || msg.wMsgID == MsgID.SCMD_LEAVEWORD) {
			Log.d(tagName, "process_xml user leaveword[" + msg.wMsgID + "]");
			ClientProc.processUserLeaveword(msg, xml);
		} else if (msg.wMsgID == MsgID.SCMD_USER_OFF) {
			Log.d(tagName, "process_xml peer offline");
			// Only device 0 going offline is reported.
			if (msg.dwFromDev == 0) {
				Message message = Message.obtain();
				message.arg1 = msg.dwFromID;
				// Uses offline (0) as arg2, so a receiver that calls getStatus(arg2) gets the
				// offline string.
				message.arg2 = UserStatus.offline;
				message.what = retStatus;
				mHandler.sendMessage(message);
			}
		} else if (msg.wMsgID == MsgID.SCMD_NOTIFY_USER) {
			Log.d(tagName, "process_xml money");
		} else if (msg.wMsgID == MsgID.PCMD_STATUS) {
			Log.d(tagName, "process_xml peer change status");
			PeerProc.processStatus(msg, xml);
		} else if (msg.wMsgID == MsgID.PCMD_MESSAGE || msg.wMsgID == MsgID.ACMD_MESSAGE || msg.wMsgID == MsgID.ICMD_MESSAGE || msg.wMsgID == MsgID.WCMD_MESSAGE) {
			Log.d(tagName, "process_xml peer message");
			PeerProc.processMessage(msg, xml);
		} else if (msg.wMsgID == MsgID.PCMD_ASK_FRIEND) {
			Log.d(tagName, "process_xml ask friend");
			PeerProc.processAskFriend(msg, xml);
		} else if (msg.wMsgID == MsgID.PCMD_INVITE) {
			
		} else if (msg.wMsgID == MsgID.PCMD_CUSTOMDATA) {
			Log.d(tagName, "process_xml custom data.");
		} else if (msg.wMsgID == MsgID.PCMD_SHORT_AUDIO) {
			PeerProc.processShortAudio(msg, xml);
		} else if (msg.wMsgID == MsgID.PCMD_SHORT_VIDEO) {
			PeerProc.processShortVideo(msg, xml);
		} else if (msg.wMsgID == MsgID.PCMD_AGREE_FRIEND) {
			Log.d(tagName, "process_xml agree friend");
			PeerProc.processAgreeFriend(msg, xml);
		} else if (msg.wMsgID == MsgID.ACMD_CLOUD_NOTES) {
			Log.d(tagName, "process_xml note class");
			CloudProc.processCloudNotes(msg, xml);
		} else if (msg.wMsgID == MsgID.PCMD_FILE || msg.wMsgID == MsgID.CCMD_FILE) {
			// Both peer and client file ids go through the same session logic. Its return value is
			// ignored here.
			processFileSession(msg, xml);
		} else if (msg.wMsgID == MsgID.UCMD_AGREE_CLUSTER) {
			ClusterProc.processDownloadCluster(msg, xml);
		} else if (msg.wMsgID == MsgID.UCMD_DOWNLOAD_PIC) {
			ClusterProc.processClusterDownloadPic(msg, xml);
		} else if (msg.wMsgID == MsgID.UCMD_CLUSTER_LEAVEWORD) {
			ClusterProc.processClusterLeaveword(msg, xml);
		} else if (msg.wMsgID == MsgID.UCMD_CLUSTER_MESSAGE) {
			ClusterProc.processClusterMessage(msg, xml);
		} else if (msg.wMsgID == MsgID.UCMD_CUSTOM_DATA) {

		} else if (msg.wMsgID == MsgID.MCMD_DOWN_ROOMAREA) {
			RoomProc.processDownloadRoomArea(msg, xml);
		} else if (msg.wMsgID == MsgID.MCMD_CHAT_LOGIN) {
			RoomProc.processVerifyLogin(msg, xml);
		} else if (msg.wMsgID == MsgID.MCMD_DOWN_CHATROOM) {
			RoomProc.processDownloadRoomList(msg, xml);
		} else if (msg.wMsgID == MsgID.SCMD_CHAT_LOGON || msg.wMsgID == MsgID.SCMD_CHAT_LOGOFF) {
			
		} else if (msg.wMsgID == MsgID.MCMD_CHAT_MESSAGE) {
			RoomProc.processChatRoomMessage(msg, xml);
		} else if (msg.wMsgID == MsgID.MCMD_CUSTOM_DATA) {

		} else if (msg.wMsgID == MsgID.MCMD_DOWNLOAD_PIC) {
			RoomProc.processChatRoomDownloadPic(msg, xml);
		} else if (msg.wMsgID == MsgID.MCMD_ON_SHOW || msg.wMsgID == 3023) {
			// MCMD_ON_SHOW and the literal 3023 reach the same handler, and the off-show branch
			// below pairs with 3025 in the same way.
			RoomProc.processChatRoomOnShow(msg, xml);
		} else if (msg.wMsgID == MsgID.MCMD_OFF_SHOW || msg.wMsgID == 3025) {
			RoomProc.processChatRoomOffShow(msg, xml);
		} else if (msg.wMsgID == MsgID.MCMD_DEL_CHATROOM) {
			RoomProc.processChatRoomDestroy(msg, xml);
		} else if (msg.wMsgID == MsgID.MCMD_CHAT_MANAGER) {
			RoomProc.processChatRoomManager(msg, xml);
		} else {
			Log.d(tagName, "process_xml unknown message " + msg.wMsgID);
		}
		// Every id returns 0, unknown ones included, so the native side gets no per-message status
		// from this method.
		return 0;
	}
	
	@Override
	public int process_stream(MsgHDR msg, byte[] streamData) {
		return 0;
	}
	
	/**
	 * Event codes that process_av_event compares against. Code 2 has no name, so event 2 reaches
	 * the final generic log branch.
	 */
	final int avPeerAsk = 0;
	final int avPeerAgree = 1;
	final int avPeerRefuse = 3;
	final int avPeerHangup = 4;
	final int avSelfHangup = 5;
	final int avOpenDevice = 6;
	
	/**
	 * These are compared against the native mediaType.
	 */
	final int typeAudio = 0;
	final int typeVideo = 1;
	/**
	 * No branch in this file tests for typeScreen. In process_av_event any non-audio type, 2
	 * included, is logged as Video and posted as retVideo, and process_av_stream ignores it.
	 */
	final int typeScreen = 2;
	
	/**
	 * Logs the event, then posts exactly one message to the CaldeDor main handler. arg1 holds the
	 * userId, arg2 the raw event, and obj a two-element list of value1 and value2 as decimal
	 * strings. For example, userId 42, audio, event 1 and values 8000 and 1 give what=retAudio,
	 * obj ["8000","1"].
	 */
	@Override
	public int process_av_event(int userId, int mediaType, int event, int value1, int value2) {
		
		String stype = "null";
		
		if (mediaType == typeAudio)
			stype = "Audio";
		else 
			stype = "Video";
		
		if (event == avPeerAsk) {
			Log.d(tagName, "User " + userId + " type (" + stype + ") ask action " + event);
		} else if (event == avPeerAgree) {
			Log.d(tagName, "User " + userId + " type (" + stype + ") agree action " + event);
		} else if (event == avPeerRefuse) {
			Log.d(tagName, "User " + userId + " type (" + stype + ") refuse action " + event);
		} else if (event == avPeerHangup) {
			Log.d(tagName, "User " + userId + " type (" + stype + ") stop action " + event);
		} else if (event == avSelfHangup) {
			Log.d(tagName, "User " + userId + " type (" + stype + ") offline action " + event);
		} else if (event == avOpenDevice) {
			Log.d(tagName, "User " + userId + " type (" + stype + ") delay action " + event);
		} else {
			Log.d(tagName, "User " + userId + " type (" + stype + ") action " + event);
		}
		
		Message message = Message.obtain();
		ArrayList<String> list =new ArrayList<String>();
		list.add( value1 + "" );
		list.add( value2 + "" );
		
		message.obj = list;
		message.arg1 = userId;
		message.arg2 = event;
		
		// Only typeAudio maps to retAudio; every other media type, including 2, maps to retVideo.
		message.what = mediaType == typeAudio ? retAudio : retVideo;
		
		// CaldeDor.mInstance is dereferenced without a check, so an event that arrives before that
		// instance exists throws here.
		CaldeDor.mInstance.mMainHandle.sendMessage(message);
		
		return 0;
	}
	
	/**
	 * Hands stream payloads straight to player objects. Event 1 goes to the peer playback calls,
	 * event 3 to the cluster or chat-room ones, and event 2 is dropped. Media types other than
	 * audio and video are dropped, and so is any stream whose target instance is null.
	 */
	@Override
	public int process_av_stream(int mediaType, int event, int format, int clusterId, int userId,byte[] data) {
		
		if (mediaType == typeAudio) {
			if (AudioCallManager.mInstance != null) {
				if (event == 1) {
					AudioCallManager.mInstance.playSpeaker(data);
				} else if (event == 2) {
					
				} else if (event == 3) {
					AudioCallManager.mInstance.playChatSpeaker(clusterId, data);
				}
			}
		} else if (mediaType == typeVideo) {
			if (event == 1) {
				// Only this path catches exceptions. A failure in playRemoteVideo is therefore
				// logged and swallowed instead of propagating back into the native callback.
				try {
					if (VideoActivity.mInstance != null) {
						VideoActivity.mInstance.playRemoteVideo(userId, data);
					}
				} catch (Exception e) {
					Log.d(tagName, "process_av_stream the peer video activity invalid!!!!!!!!!");
				}
				
			} else if (event == 2) {
				
			} else if (event == 3) {
				
				if (ChatRoomChatDialog.mInstance != null)
					ChatRoomChatDialog.mInstance.playRemoteVideo(userId, data);
			}
		}
		
		return 0;
	}

	/**
	 * Creates the native core with this object as its listener, then starts the pump task. The
	 * order matters because the task reads mCore.
	 */
	public void inital() {

		mCore = Inital(this);
		
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				TaskIterator(mCore);
			}
		};
		
		Log.d("qiyicc", "Platform::inital()");
		
		// Runs TaskIterator immediately and then every 100 ms on the timer's own thread. With
		// fixed-rate scheduling, a late run is followed by closer-spaced runs to catch up.
		mTimer.scheduleAtFixedRate(task, 0, 100);
	}

	/**
	 * The timer is cancelled before UnInital so that no further TaskIterator runs are scheduled
	 * against the core being released. A run already in progress is not interrupted by cancel.
	 */
	public void uninital() {
		
		mTimer.cancel();
		
		UnInital(mCore);
		
		Log.d("qiyicc", "Platform::uninital()");
	}
	
	/**
	 * Uses the static mIP and mPort, so every instance connects to the same endpoint, whatever it
	 * was set to at call time.
	 */
	public boolean connect_server(int timeOut) {
		return Connect(mCore, mIP, mPort, timeOut);
	}
	
	/**
	 * Passes 0 for both the ignoreTimeOut and alloc parameters, and returns the native boolean
	 * result unchanged.
	 */
	public boolean verify_login(int timeOut) {
		return VerifyLogin(mCore, timeOut, 0, 0);
	}

	public boolean isconnect_server() {
		return IsConnect(mCore);
	}
	
	public void disconnect_server() {
		Disconnect(mCore);
	}
	
	/**
	 * Reads through the static mInstance rather than this, so it returns the registered instance's
	 * user id.
	 */
	public int self_id() {
		return Platform.mInstance.mSelf.mUserID;
	}
	
	public void ask_audio(int userId, int devId, int eType) {
		AskCall(mCore, userId, devId, eType);
	}
	
	/**
	 * The eType argument goes into the native callParam slot, and the native result is returned.
	 * refuse_audio and stop_audio discard theirs.
	 */
	public long agree_audio(int userId, int devId, int eType) {
		return AgreeCall(mCore, userId, devId, eType);
	}
	
	public void refuse_audio(int userId, int devId) {
		RefuseCall(mCore, userId, devId);
	}
	public void stop_audio(int userId, int devId) {
		StopCall(mCore, userId, devId);
	}

	public long upload_contacts(String csv) {
		return UploadContacts(mCore, csv);
	}
	
	/**
	 * Synchronous: the native call returns the reply directly, CloudProc processes the XML, and
	 * the native status code is returned.
	 */
	public long download_contacts() {
		
		SyncReturn sr = DownloadContacts(mCore);
		
		CloudProc.processContacts(sr, sr.xmlData);
		
		return sr.dwCommon;
	}
	
	public long upload_note_class(int classId, String classTitle) {
		return UploadNoteClass(mCore, classId, classTitle);
	}
	
	public long delete_note_class(int classId) {
		return DeleteNoteClass(mCore, classId);
	}
	
	public long modify_note_class(int classId, String classTitle) {
		return ModifyNoteClass(mCore, classId, classTitle);
	}
	
	/**
	 * Fetches the class list synchronously, stores it in CloudNoteManager, and notifies the notes
	 * screen if it is open.
	 */
	public long download_note_class() {
		
		SyncReturn sr = DownloadNoteClass(mCore);
		
		ArrayList<PublicObject.NoteClass> list = new ArrayList<PublicObject.NoteClass>();
		// If parsing fails, nothing is stored, and retNoteClasses is posted with arg1 = 1 instead
		// of 0.
		if (XmlFactory.process_note_class(sr.xmlData, list) == -1) {
			if (CloudNoteActivity.mInstance != null) {
				Message message = Message.obtain();
				message.arg1 = 1;
				message.what = retNoteClasses;
				CloudNoteActivity.mInstance.mMainHandle.sendMessage(message);
			}
			// Both the failure and success paths return 0, so only the handler's arg1 tells them
			// apart.
			return 0;
		}
		
		Log.d(tagName, "processCloudNotes classess list : " + sr.xmlData);
		
		CloudNoteManager.addNoteClasses(list);
			
		if (CloudNoteActivity.mInstance != null) {
			Message message = Message.obtain();
			message.arg1 = 0;
			message.what = retNoteClasses;
			CloudNoteActivity.mInstance.mMainHandle.sendMessage(message);

		}
		
		return 0;
	}
	
	public long upload_note_item(int classId, String noteItem, String noteBody) {
		return UploadNoteItem(mCore, classId, noteItem, noteBody);
	}
	
	public long download_note_item(int classId, String noteId) {
		
		SyncReturn sr = DownloadNoteItem(mCore, classId, noteId);
		
		Log.d(tagName, "processCloudNotes item : " + sr.xmlData);
		
		ArrayList<String> list = new ArrayList<String>();
		// A parse failure returns 1 at once, before anything is stored or posted.
		if (XmlFactory.process_note_item(sr.xmlData, list) == -1) {
			return 1;
		}

		// With fewer than two parsed entries, nothing is stored or posted, and the download
		// failed. The class key comes from the reply's dwToID, not from the classId argument.
		if (list.size() >= 2) {
			CloudNoteManager.addBookItem(sr.dwToID, list.get(0), list.get(1), true);

			if (CloudNoteActivity.mInstance != null) {
				Message message = Message.obtain();
				message.arg1 = sr.dwToID;
				message.obj = list.get(0);
				message.what = retNoteItem;
				CloudNoteActivity.mInstance.mMainHandle.sendMessage(message);
			}
		}
		
		return list.size() >= 2 ? 0 : 1;
	}
	
	/**
	 * Downloads one class's item list, stores it under the reply's dwToID, and posts retNoteItems
	 * with that id. A parse failure returns 0, as success does, but stores and posts nothing.
	 */
	public long download_note_items(int classId) {
		
		SyncReturn sr = DownloadNoteItems(mCore, classId);
		
		Log.d(tagName, "processCloudNotes items list : " + sr.xmlData);
		
		ArrayList<CloudNotesTreeAdapter.BookItem> list = new ArrayList<CloudNotesTreeAdapter.BookItem>();
		if (XmlFactory.process_note_items(sr.xmlData, list) == -1) {
			return 0;
		}
	
		CloudNoteManager.addNoteItems(sr.dwToID, list, true);
			
		if (CloudNoteActivity.mInstance != null) {
			Message message = Message.obtain();
			message.arg1 = sr.dwToID;
			message.what = retNoteItems;
			CloudNoteActivity.mInstance.mMainHandle.sendMessage(message);

		}
		
		return 0;
	}
	
	public long modify_note_item(int classId, String noteId, String noteItem, String noteBody) {
		return ModifyNoteItem(mCore, classId, noteId, noteItem, noteBody);
	}
	
	public long delete_note_item(int classId, String noteId) {
		return DeleteNoteItem(mCore, classId, noteId);
	}
	
	/**
	 * Search results reuse the retNoteItems code. arg2 = 1 and the list carried in obj mark them,
	 * whereas download_note_items leaves arg2 at 0 and sends no obj.
	 */
	public long query_note_item(String keyword) {
		SyncReturn sr = QueryNoteItem(mCore, keyword);
		
		ArrayList<PublicObject.NoteQuery> list = new ArrayList<PublicObject.NoteQuery>(); 
		if (XmlFactory.process_query_note(sr.xmlData, list) == -1) {
			return 0;
		}

		if (CloudNoteActivity.mInstance != null) {
			Message message = Message.obtain();
			message.arg1 = sr.dwToID;
			message.what = retNoteItems;
			message.arg2 = 1;
			message.obj = list;
			CloudNoteActivity.mInstance.mMainHandle.sendMessage(message);
		}
		return 0;
	}
	
	/**
	 * Needs a logged-in self id, because the per-user directory name ends with it. It creates the
	 * storage folders, opens the history database, and then hands the path to the native core.
	 */
	public void login_post(Context ctx) {
		
		mFilePath = Environment.getExternalStorageDirectory().getPath() + "/qiyicc/user" + mInstance.self_id();

		UtilityTools.createPath(mFilePath);
		UtilityTools.createPath(mFilePath + "/face");
		UtilityTools.createPath(mFilePath + "/audio");
		UtilityTools.createPath(mFilePath + "/video");
		UtilityTools.createPath(mFilePath + "/file_recv");
		UtilityTools.createPath(mFilePath + "/picture_recv");
	
		String path = mFilePath + "/history.db";
		
		// Replaces the shared message database with one opened at this user's path, so history is
		// kept per account.
		CacheManager.mMsgDB = new DBHelper(ctx, path);
		
		// Disconnects before passing the user path to the native core. The storage folders and
		// database are already set up when SetUserPath runs.
		disconnect_server();
		
		SetUserPath(mCore, mFilePath);
	}
	
	public void new_register(String nickName, String mobile, String password, String ident) {
		mInstance.mSelf.mNickName = nickName;
		// The nickname is stored on the shared self record before the native request is sent, so
		// it is already set when the register reply arrives.
		AskRegister(mCore, nickName, mobile, password, ident);
		Log.i(tagName, "ask_register end");
	}
	
	public void ask_login(String mobile, String password, int loginDev, int loginStatus) {
		// Sends the currently stored mSelf.mUserID along with the mobile number and password.
		AskLogin(mCore, mSelf.mUserID, mobile, password, loginDev, loginStatus);
	}

	public void verify_connect() {
		// Uses a fixed 12000 timeout value and discards the boolean result.
		verify_login(12000);
	}

	/**
	 * Any status other than offline counts as reachable. A peer whose status is hide (5) therefore
	 * gets a live SendMessage, while an offline peer gets a leaveword.
	 */
	public void send_message(PublicObject.PeerItem peerItem, String message) {
		
		if (peerItem.mStatus != UserStatus.offline)
			SendMessage(mCore, peerItem.mUserID, message);
		else
			SendLeaveword(mCore, peerItem.mUserID, message);
		
	}

	public void send_custom_data(PublicObject.PeerItem peerItem, String message) {

		SendCustomData(mCore, peerItem.mUserID, message);
	}

	public void ask_friend(int userId, String verifyInfo) {
		AskFriend(mCore, userId, verifyInfo);
	}

	public void agree_friend(int userId, int groupId) {
		AgreeFriend(mCore, userId, groupId);
	}

	public void refuse_friend(int userId) {
		RefuseFriend(mCore, userId);
	}

	public void del_friend(int userId) {
		DeleteFriend(mCore, userId);
	}
	/**
	 * The action codes are 0 add, 1 modify and 2 delete. groupId is parsed as a number and
	 * groupName is sent as the name.
	 */
	public void add_group(String groupId, String groupName) {
		ActionGroup(mCore, 0, UtilityTools.strToInt(groupId), groupName);
	}

	public void mod_group(String groupId, String groupName) {
		ActionGroup(mCore, 1, UtilityTools.strToInt(groupId), groupName);
	}

	public void del_group(String groupId, String groupName) {
		ActionGroup(mCore, 2, UtilityTools.strToInt(groupId), groupName);
	}
	
	public void move_member(int userId, int groupId) {
		MoveFriend(mCore, userId, groupId);
	}
	
	/**
	 * Synchronous lookup whose XML is posted to mHandler as retPeerInfo, with arg1 set to the
	 * reply's dwToID. mHandler must be non-null.
	 */
	public void info_member(int userId) {

		SyncReturn sr = InfoPeer(mCore, userId);

		Message message = Message.obtain();
		message.obj = sr.xmlData;
		message.arg1 = sr.dwToID;
		message.what = retPeerInfo;
		mHandler.sendMessage(message);
		
	}
	
	public long add_user_card(String csv) {
		return AddUserCard(mCore, csv);
	}
	
	public long mdf_user_card(String csv) {
		return MdfUserCard(mCore, csv);
	}
	
	/**
	 * Posts the card XML to mHandler with the reply's dwToID and dwFromID in arg1 and arg2, and
	 * returns the native status code.
	 */
	public long get_user_card(int userId) {
		
		SyncReturn sr = GetUserCard(mCore, userId);
		
		Message message = Message.obtain();
		message.obj = sr.xmlData;
		message.arg1 = sr.dwToID;
		message.arg2 = sr.dwFromID;
		message.what = retPeerCard;
		mHandler.sendMessage(message);
		
		return sr.dwCommon;
	}

	public void change_show(int userId, String show) {
		ChangeShow(mCore, userId, show);
	}

	public void change_status(int userId, String status, boolean isGone) {
		ChangeStatus(mCore, userId, status, isGone);
	}

	public long mdf_user_memo(int userId, String memo) {
		return MdfUserMemo(mCore, userId, memo);
	}

	/**
	 * User ids 1, 2 and 3 feed the native audio pipeline. Any other id appends the samples to a
	 * file under mFilePath, which therefore must have been set by login_post.
	 */
	public void put_audio_stream(int userId, int length, short[] data) {
		
		if (userId == 1 || userId == 2 || userId == 3) {
			PutAudioStream(mCore, userId, length, data);
		} else {
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(mFilePath + "/audio/smallaudio.data", true);
				try {
					// length counts shorts, and each short is two bytes. For example, length 160
					// writes 320 bytes. The file is opened in append mode and is closed in
					// finally, even if the write throws.
					fos.write(UtilityTools.shorts2Bytes(data), 0, length * 2);
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public long parse_video_media(int userId, int length, String data) {
		return ParseVideoMedia(mCore, userId, length, data);
	}
	
	public void set_video_type(int type) {
		SetVideoType(mCore, type);
	}
	
	public void set_sps_pps(int sps_length, byte[] sps_data, int pps_length, byte[] pps_data) {
		SetSpsPps(mCore, sps_length, sps_data, pps_length, pps_data);

	}

	public void put_video_frame(int userId, int length, byte[] data) {
		PutVideoStream(mCore, userId, length, data);
	}

	/**
	 * On a nonzero status the caller's list is left untouched and the status is returned. On 0 the
	 * reply XML is parsed into that list.
	 */
	public long ask_find(int findType, String countryCode, String mobile, ArrayList<PublicObject.SimplUser> list) {
			
		SyncReturn sr = AskFind(mCore, findType, countryCode, mobile);
		
		if (sr.dwCommon != 0)
			return sr.dwCommon;
		
		XmlFactory.process_find_user(sr.xmlData, list);
		
		return sr.dwCommon;
	}
	
	public long send_short_audio(int userId, int devId, String filePath) {
		
		return SendShortAudio(mCore, userId, devId, filePath);
	}
	
	public long send_short_video(int userId, int devId, String filePath, String audioPath) {
		return SendShortVideo(mCore, userId, devId, filePath, audioPath);
	}
	
	public long recv_short_video(int audioId, String audioName, String videoName) {
		return RecvShortVideo(mCore, audioId, audioName, videoName);
	}

	public void query_online(int userId) {
		
		SyncReturn sr = QueryOnline(mCore, userId);
		
		ClientProc.processQueryOnline(sr, sr.xmlData);
	}
	
	public void get_peer_device(int userId, ArrayList<PublicObject.UserDev> list) {
		SyncReturn sr = GetUserDevices(mCore, userId);
		
		PeerProc.processUserDevice(sr, sr.xmlData, list);
	}
	
	public void download_enterprise(int countryCode) {
		DownloadEnterprise(mCore, countryCode);
	}
	
	public void query_voip_account() {
		SyncReturn sr = QueryVoipAccount(mCore);
		
		ArrayList<String> list = new ArrayList<String>();
		if (XmlFactory.process_voip_account(sr.xmlData, list) == -1)
			return;
		
		if (list.size() >= 4) {
			String account = list.get(1);
			String password = list.get(2);
			String server = list.get(3);
		}
	}
	
	public long upload_face(String file) {
		return UploadFace(mCore, file);
	}
	
	public long download_face(int userId, String file) {
		return DownloadFace(mCore, userId, file);
	}
	
	public long ask_send_pic(int userId, int devId, String picFile) {
		return AskSendPic(mCore, userId, devId, picFile);
	}
	
	public long start_send_pic(int userId) {
		return StartSendPic(mCore, userId);
	}
	
	public long ask_send_file(int userId, int devId, String filePath) {
		return AskSendFile(mCore, userId, devId, filePath);
	}
	
	public long agree_recv_file(int userId, int devId, int taskId, String filePath) {
		return AgreeRecvFile(mCore, userId, devId, taskId, filePath);
	}
	
	public long refuse_recv_file(int userId, int devId, int taskId) {
		return RefuseRecvFile(mCore, userId, devId, taskId);
	}
	
	public long stop_file_task(int userId, int taskId) {
		return StopFileTask(mCore, userId, taskId);
	}
	
	public String list_files(String path) {
		return ListFiles(mCore, path);
	}
	
	public long upload_file(int userId, int taskId, String sourceFile, String extension) {
		return UploadFile(mCore, userId, taskId, sourceFile, extension);
	}
	
	public long download_file(int userId, int timeStamp, String extension, String name, String file) {
		return DownloadFile(mCore, userId, timeStamp, extension, name, file);
	}
	
	/**
	 * Fills the caller's list only when the status is 0, and returns the status either way.
	 */
	public long download_cluster(ArrayList<PublicObject.Cluster> list) {
		
		SyncReturn sr = DownloadCluster(mCore);
		
		if (sr.dwCommon != 0)
			return sr.dwCommon;
		
		XmlFactory.parse_cluster(sr.xmlData, list);
		
		return sr.dwCommon;
	}
	
	public long create_cluster(String csv) {

		SyncReturn sr = CreateCluster(mCore, csv);
		
		if (sr.dwCommon == 0) {
			return sr.dwCommon;
		}
		
		return sr.dwCommon;
	}
	
	public long modify_cluster(String csv) {

		SyncReturn sr = ModifyCluster(mCore, csv);
		
		if (sr.dwCommon == 0) {
			return sr.dwCommon;
		}
		
		return sr.dwCommon;
	}
	
	/**
	 * Same pattern as download_cluster: parse into the caller's list only on status 0.
	 */
	public long find_cluster(int clusterId, String account, String ident, ArrayList<PublicObject.Cluster> list) {
		
		SyncReturn sr = FindCluster(mCore, clusterId, account, ident);
		
		if (sr.dwCommon != 0)
			return sr.dwCommon;
		
		XmlFactory.parse_cluster(sr.xmlData, list);
		
		return sr.dwCommon;
	}
	
	public long join_cluster(int clusterId, int userId, String account, boolean isVerify) {
		return JoinCluster(mCore, clusterId, userId, account, isVerify);
	}
	
	public long exit_cluster(int clusterId, int userId) {
		return ExitCluster(mCore, clusterId, userId);
	}
	
	/**
	 * On success it returns the parser's result rather than dwCommon, so the caller sees the
	 * parser's code for a good reply.
	 */
	public long get_cluster_userlist(int clusterId, int page, ArrayList<PublicObject.RoomUser> list) {
		
		SyncReturn sr = GetClusterUserList(mCore, clusterId, page);
		
		if (sr.dwCommon == 0) {
			return XmlFactory.parse_chatroom_userlist(sr.xmlData, list);
		}
		
		return sr.dwCommon;
	}

	public long send_cluster_message(int clusterId, String message) {
		return SendClusterMessage(mCore, clusterId, message);
	}
	
	public long send_cluster_pic(int clusterId, String filePath) {
		return SendClusterPic(mCore, clusterId, filePath);
	}
	
	public long recv_cluster_pic(int clusterId, String filePath) {
		return RecvClusterPic(mCore, clusterId, filePath);
	}
	
	public long download_chatroom_area() {
		return DownloadChatRoomArea(mCore);
		
	}
	
	public long download_chatroom_list(int areaId) {
		return DownloadChatRoomList(mCore, areaId);
	}
	
	public long enter_chatroom(int userId, int clusterId) {
		return EnterChatRoom(mCore, userId, clusterId);
	}
	
	public long verify_chatroom(int userId, int devId, String pwd) {
		return VerifyChatRoom(mCore, userId, devId, pwd);
	}
	
	public long leave_chatroom(int userId, int clusterId) {
		return LeaveChatRoom(mCore, userId, clusterId);
	}
	
	/**
	 * Same return rule as get_cluster_userlist: the parser's result on success, the native status
	 * otherwise.
	 */
	public long get_chatroom_userlist(int clusterId, int page, ArrayList<PublicObject.RoomUser> list) {
		
		SyncReturn sr = GetChatRoomUserList(mCore, clusterId, page);
		
		if (sr.dwCommon == 0) {
			return XmlFactory.parse_chatroom_userlist(sr.xmlData, list);
		}
		
		return sr.dwCommon;
	}
	
	public long send_chatroom_message(int clusterId, int userId, String message) {
		return SendChatRoomMessage(mCore, clusterId, userId, message);
	}

	public long subscribe_chatroom_video(int clusterId, int userId, int devId) {
		return SubscribeChatRoomVideo(mCore, clusterId, userId, devId);
	}
	
	public long unsubscribe_chatroom_video(int clusterId, int userId, int devId) {
		return UnSubscribeChatRoomVideo(mCore, clusterId, userId, devId);
	}
	
	public long ask_chatroom_onshow(int userId, int devId, int clusterId) {
		return AskChatRoomOnShow(mCore, userId, devId, clusterId);
	}
	
	public long ask_chatroom_offshow(int userId, int clusterId) {
		return AskChatRoomOffShow(mCore, userId, clusterId);
	}
	
	public long send_chatroom_pic(int userId, int clusterId, String message) {
		return SendChatRoomPic(mCore, userId, clusterId, message);
	}
	
	public long recv_chatroom_pic(int userId, int clusterId, String message) {
		return RecvChatRoomPic(mCore, userId, clusterId, message);
	}
	
	
	//////////////native methods //////////////////////////////////////////////////
	protected native long Inital(Platform call);
	/**
	 * Releases the core behind the handle. mCore is not cleared afterwards, so native calls after
	 * uninital still pass the old value.
	 */
	protected native void UnInital(long core);

    /**
     * Called by the timer task every 100 ms with the current handle.
     */
    protected native long TaskIterator(long core);
    
	protected native void SetUserPath(long core, String path);
	
	protected native boolean Connect(long core, String ip, int port, int delayTime);
	protected native boolean IsConnect(long core);

	protected native boolean VerifyLogin(long core, int delayTime, int ignoreTimeOut, int alloc);
	protected native void Disconnect(long core);

	protected native long AskRegister(long core, String nickName, String mobile, String getPwd, String pwd);
	protected native long AskLogin(long core, int userId, String mobile, String pwd, int loginDev, int loginMode);

	protected native long SendCustomData(long core, int userId, String customData);
	protected native long SendMessage(long core, int userId, String message);
	protected native long SendLeaveword(long core, int userId, String message);
	
	protected native long AskFriend(long core, int userId, String message);
	protected native long AgreeFriend(long core, int userId, int groupId);
	protected native long RefuseFriend(long core, int userId);
	protected native long DeleteFriend(long core, int userId);
	protected native long MoveFriend(long core, int userId, int groupId);
	protected native SyncReturn InfoPeer(long core, int userId);

	protected native long ActionGroup(long core, int action, int groupId, String name);
	
	protected native long AddUserCard(long core, String csv);
	protected native long MdfUserCard(long core, String csv);
	protected native long DelUserCard(long core);
	protected native SyncReturn GetUserCard(long core, int userId);

	protected native long ChangeShow(long core, int mode, String show);
	protected native long ChangeStatus(long core, int status, String spare, boolean flag);
	protected native long MdfUserMemo(long core, int userId, String memo);

    protected native long PutAudioStream(long core, int index, int result, short[] data);
	
	protected native long ParseVideoMedia(long core, int index, int result, String data);
	
	protected native long SetVideoType(long core, int videotype);
	
	protected native long SetSpsPps(long core, int sps_length, byte[] sps_data, int pps_length, byte[] pps_data);

    protected native long PutVideoStream(long core, int nVr, int result, byte[] data);

	protected native long AskCall(long core, int userId, int devId, int eType);
	protected native long AgreeCall(long core, int userId, int devId, int callParam);
	protected native long RefuseCall(long core, int userId, int devId);
	protected native long StopCall(long core, int userId, int devId);

	protected native long UnSubscribeClusterVideo(long core, int clusterId, int userId);
	protected native long SubscribeClusterVideo(long core, int clusterId, int userId);
	protected native long AskClusterOnShow(long core, int clusterId, int devId);

	protected native long AskClusterOffShow(long core, int clusterId);

	protected native SyncReturn QueryOnline(long core, int unique);

	protected native SyncReturn GetUserDevices(long core, int peerId);

	protected native SyncReturn QueryVoipAccount(long core);

	protected native long EnableTcpAudioVideo(long core, boolean enableTcp);

	protected native long DeleteNoteClass(long core, long nClassId);
	protected native long UploadNoteClass(long core, long nClassId, String classTitle);
	protected native long ModifyNoteClass(long core, long nClassId, String classTitle);
	protected native SyncReturn DownloadNoteClass(long core);

	protected native SyncReturn DownloadNoteItem(long core, long nClassId, String nItemId);
	protected native SyncReturn DownloadNoteItems(long core, long nClassId);
	protected native long UploadNoteItem(long core, long nClassId, String title, String body);
	protected native long ModifyNoteItem(long core, long nClassId, String nItemId, String title, String text);
	protected native long DeleteNoteItem(long core, long nClassId, String nItemId);
	protected native SyncReturn QueryNoteItem(long core, String keyword);

	protected native SyncReturn AskFind(long core, int clusterId, String countryCode, String mobile);

	protected native long SendShortAudio(long core, int dwUser, int format, String fileName);

	protected native long SendShortVideo(long core, int dwUser, int format, String fileName, String audioSource);

	protected native long RecvShortVideo(long core, int msgID, String audioPath, String videoPath);
	
	protected native long AskSendPic(long core, int id, int device, String fileName);
	
	protected native long StartSendPic(long core, int id);
	
	protected native long AskSendFile(long core, int id, int devId, String fileName);

	protected native long AgreeRecvFile(long core, int userId, int devId, int sessionId, String fileName);

	protected native long RefuseRecvFile(long core, int userId, int devId, int sessionId);
	
	protected native long StopFileTask(long core, int userId, int sessionId);

	protected native String ListFiles(long core, String path);

	protected native long UploadFile(long core, int userId, int taskId, String sourceFile, String extension);

	protected native long DownloadFile(long core, int userId, int timeStamp, String extension, String name, String file);

	protected native long UploadContacts(long core, String contacts);
	protected native SyncReturn DownloadContacts(long core);

	protected native long UploadFace(long core, String srcFilePath);
	protected native long DownloadFace(long core, int userId, String desFilePath);
	protected native long DownloadEnterprise(long core, int countryCode);

	protected native SyncReturn DownloadCluster(long core);
	protected native SyncReturn CreateCluster(long core, String info);
	protected native SyncReturn ModifyCluster(long core, String info);
	protected native SyncReturn FindCluster(long core, int clusterId, String countryCode, String mobile);
	protected native SyncReturn GetClusterUserList(long core, int clusterId, int page);
	protected native long ExitCluster(long core, int clusterId, int userId);
    protected native long JoinCluster(long core, int clusterId, int userId, String account, boolean isVerify);

	protected native long AskChatRoomOnShow(long core, int clusterId, int userId, int devId);
	protected native long AskChatRoomOffShow(long core, int clusterId, int userId);
	protected native long UnSubscribeChatRoomVideo(long core, int clusterId, int unique, int camera);

	protected native long SubscribeChatRoomVideo(long core, int clusterId, int unique, int camera);

	protected native long DownloadChatRoomArea(long core);
    protected native long DownloadChatRoomList(long core, int areaId);

	protected native long SendClusterMessage(long core, int clusterId, String message);

	protected native long SendClusterPic(long core, int clusterId, String fileName);

	protected native long SendClusterCustom(long core, int clusterId, String dataBuf);

	protected native long RecvClusterPic(long core, int clusterId, String fileName);
	
	protected native long EnterChatRoom(long core, int clusterId, int userId);
	
	protected native long VerifyChatRoom(long core, int clusterId, int userId, String account);

    protected native long LeaveChatRoom(long core, int clusterId, int userId);

    protected native SyncReturn GetChatRoomUserList(long core, int clusterId, int page);

    protected native long SendChatRoomMessage(long core, int clusterId, int devId, String message);

    protected native long SendChatRoomPic(long core, int clusterId, int devId, String fileName);

    protected native long RecvChatRoomPic(long core, int clusterId, int devId, String fileName);
    
    protected native long SendChatRoomCustom(long core, int clusterId, int devId, String dataBuf);
    
	/**
	 * Reply of a synchronous native call: a message header plus the XML body. Wrappers read
	 * dwCommon as the status, where 0 means success, and read ids such as dwToID for routing.
	 */
	public static class SyncReturn extends MsgHDR {

		public String xmlData;
	}
	
	/**
	 * Header shared by callbacks and synchronous replies. wMsgID selects the process_xml branch,
	 * and dwCommon carries a result code, with -1 marking file progress in processFileSession.
	 */
	public static class MsgHDR {

		public int wMsgID = 0;

		public int dwFromID = 0;
		public int dwFromDev = 0;

		public int dwToID = 0;
		public int dwToDev = 0;

		public int wSessionID = 0;
		public int dwCommon = 0;
		
		public MsgHDR() {
		}
	}

	/**
	 * Status codes that index mStatus. hide is the highest index getStatus accepts directly, and
	 * unknown is its fallback.
	 */
	public static class UserStatus {

		public static final int offline = 0;
		public static final int online = 1;
		public static final int busy = 2;
		public static final int leave = 3;
		public static final int out = 4;
		public static final int hide = 5;
		public static final int unknown = 6;
	}
	
}
