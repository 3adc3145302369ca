/*
 * Stand-in (stubs/) for the app's native library `platform`: a Robolectric shadow that serves
 * com.rensabex.Platform's native methods (named in robolectric.properties). It does the
 * library's work over a TCP connection to the messaging-server stand-in (Server, wire in Wire):
 * Connect opens the connection to the address and port the app passes, each call goes to the
 * server as a request (calls that return SyncReturn, and calls whose result the app reads, wait
 * for the answer), and what the server pushes is queued and handed to the Platform object from
 * TaskIterator, which the app calls every 100 ms on its timer thread. The login the app sent last
 * (AskLogin, or the account a registration created) is kept and sent again by VerifyLogin, as the
 * app disconnects after the login answer and logs in again from the main screen. Local files
 * the app passes to an upload go along as base64; files the server hands back are written where
 * the app asked for them (a face, named bare, in the user folder's "face"), or, for those it does
 * not ask for (a picture, a voice message), under the user folder of SetUserPath, which the server
 * is told before VerifyLogin.
 */
package standin;

import com.rensabex.Platform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

@Implements(Platform.class)
public class ShadowPlatform {

	private static final List<ShadowPlatform> all = new ArrayList<ShadowPlatform>();

	private Platform listener;
	private ServerClient client;
	private final LinkedBlockingQueue<ServerClient.Msg> queue = new LinkedBlockingQueue<ServerClient.Msg>();
	private String ip;
	private int port;
	/** userId, account text, password, logon mode, crypto mode of the last login */
	private Object[] login;
	private String registerPwd;
	public String userPath;

	@Resetter
	public static void reset() {
		synchronized (all) {
			for (ShadowPlatform p : all)
				if (p.client != null)
					p.client.close();
			all.clear();
		}
	}

	@Implementation
	protected long Inital(Platform call) {
		listener = call;
		synchronized (all) {
			all.add(this);
			return all.size();
		}
	}

	@Implementation
	protected void UnInital(long core) {
		if (client != null)
			client.close();
	}

	@Implementation
	protected long TaskIterator(long core) {
		ServerClient.Msg m;
		while ((m = queue.poll()) != null) {
			try {
				deliver(m);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return 0;
	}

	private void deliver(ServerClient.Msg m) throws Exception {
		if (m.kind.equals("M")) {
			if (m.wMsgID == 5001 && m.dwCommon == 0 && registerPwd != null)
				login = new Object[] { m.dwFromID, String.valueOf(m.dwFromID), registerPwd, 0, 3 };
			listener.process_xml(header(new Platform.MsgHDR(), m), m.xml.getBytes("UTF-8"));
		} else if (m.kind.equals("E")) {
			listener.process_av_event(m.i(1), m.i(2), m.i(3), m.i(4), m.i(5));
		} else if (m.kind.equals("S")) {
			listener.process_av_stream(m.i(1), m.i(2), m.i(3), m.i(4), m.i(5), Wire.unb64(m.f[6]));
		}
	}

	@Implementation
	protected void SetUserPath(long core, String path) {
		userPath = path;
	}

	@Implementation
	protected boolean Connect(long core, String ip, int port, int delayTime) {
		this.ip = ip;
		this.port = port;
		if (client != null)
			client.close();
		client = new ServerClient(queue);
		return ip != null && !ip.isEmpty() && client.connect(ip, port, delayTime);
	}

	@Implementation
	protected boolean IsConnect(long core) {
		return client != null && client.isConnected();
	}

	@Implementation
	protected boolean VerifyLogin(long core, int delayTime, int ignoreTimeOut, int alloc) {
		if (login == null)
			return false;
		if (!IsConnect(core)) {
			client = new ServerClient(queue);
			if (!client.connect(ip, port, delayTime))
				return false;
		}
		if (userPath != null)
			client.call("SetUserPath", userPath);
		return client.call("VerifyLogin", login).value == 1;
	}

	@Implementation
	protected void Disconnect(long core) {
		if (client != null) {
			client.call("Disconnect");
			client.close();
		}
	}

	@Implementation
	protected long AskRegister(long core, String nickName, String mobile, String getPwd, String pwd) {
		registerPwd = getPwd;
		return call("AskRegister", nickName, mobile, getPwd, pwd);
	}

	@Implementation
	protected long AskLogin(long core, int userId, String mobile, String pwd, int loginDev, int loginMode) {
		login = new Object[] { userId, mobile, pwd, loginDev, loginMode };
		registerPwd = null;
		return call("AskLogin", login);
	}

	@Implementation
	protected long PutAudioStream(long core, int index, int result, short[] data) {
		ByteBuffer b = ByteBuffer.allocate(result * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < result; i++)
			b.putShort(data[i]);
		if (client != null)
			client.send("PutAudioStream", index, result, Wire.b64(b.array()));
		return 0;
	}

	@Implementation
	protected long PutVideoStream(long core, int nVr, int result, byte[] data) {
		if (client != null)
			client.send("PutVideoStream", nVr, result, Wire.b64(data));
		return 0;
	}

	@Implementation
	protected long SetSpsPps(long core, int sps_length, byte[] sps_data, int pps_length, byte[] pps_data) {
		return call("SetSpsPps", sps_length, Wire.b64(sps_data), pps_length, Wire.b64(pps_data));
	}

	@Implementation
	protected String ListFiles(long core, String path) {
		return client == null ? "" : client.call("ListFiles", path).xml;
	}

	private long call(String method, Object... args) {
		return client == null ? -1 : client.call(method, args).value;
	}

	private Platform.SyncReturn sync(String method, Object... args) {
		Platform.SyncReturn r = new Platform.SyncReturn();
		ServerClient.Msg m = client == null ? null : client.call(method, args);
		// a lost connection answers an error code and no document
		r.xmlData = "";
		r.dwCommon = -1;
		if (m != null && m.f.length > 3) {
			header(r, m);
			r.xmlData = m.xml;
		}
		return r;
	}

	private static <T extends Platform.MsgHDR> T header(T h, ServerClient.Msg m) {
		h.wMsgID = m.wMsgID;
		h.dwFromID = m.dwFromID;
		h.dwFromDev = m.dwFromDev;
		h.dwToID = m.dwToID;
		h.dwToDev = m.dwToDev;
		h.wSessionID = m.wSessionID;
		h.dwCommon = m.dwCommon;
		return h;
	}

	/** The content of a local file the app uploads, as base64 ("" if it can't be read). */
	private static String file(String path) {
		try {
			return Wire.b64(Files.readAllBytes(new File(path).toPath()));
		} catch (Exception e) {
			return "";
		}
	}

	@Implementation protected long SendCustomData(long core, int userId, String customData) { return call("SendCustomData", userId, customData); }
	@Implementation protected long SendMessage(long core, int userId, String message) { return call("SendMessage", userId, message); }
	@Implementation protected long SendLeaveword(long core, int userId, String message) { return call("SendLeaveword", userId, message); }
	@Implementation protected long AskFriend(long core, int userId, String message) { return call("AskFriend", userId, message); }
	@Implementation protected long AgreeFriend(long core, int userId, int groupId) { return call("AgreeFriend", userId, groupId); }
	@Implementation protected long RefuseFriend(long core, int userId) { return call("RefuseFriend", userId); }
	@Implementation protected long DeleteFriend(long core, int userId) { return call("DeleteFriend", userId); }
	@Implementation protected long MoveFriend(long core, int userId, int groupId) { return call("MoveFriend", userId, groupId); }
	@Implementation protected Platform.SyncReturn InfoPeer(long core, int userId) { return sync("InfoPeer", userId); }
	@Implementation protected long ActionGroup(long core, int action, int groupId, String name) { return call("ActionGroup", action, groupId, name); }
	@Implementation protected long AddUserCard(long core, String csv) { return call("AddUserCard", csv); }
	@Implementation protected long MdfUserCard(long core, String csv) { return call("MdfUserCard", csv); }
	@Implementation protected long DelUserCard(long core) { return call("DelUserCard"); }
	@Implementation protected Platform.SyncReturn GetUserCard(long core, int userId) { return sync("GetUserCard", userId); }
	@Implementation protected long ChangeShow(long core, int mode, String show) { return call("ChangeShow", mode, show); }
	@Implementation protected long ChangeStatus(long core, int status, String spare, boolean flag) { return call("ChangeStatus", status, spare, flag); }
	@Implementation protected long MdfUserMemo(long core, int userId, String memo) { return call("MdfUserMemo", userId, memo); }
	@Implementation protected long ParseVideoMedia(long core, int index, int result, String data) { return call("ParseVideoMedia", index, result, data); }
	@Implementation protected long SetVideoType(long core, int videotype) { return call("SetVideoType", videotype); }
	@Implementation protected long AskCall(long core, int userId, int devId, int eType) { return call("AskCall", userId, devId, eType); }
	@Implementation protected long AgreeCall(long core, int userId, int devId, int callParam) { return call("AgreeCall", userId, devId, callParam); }
	@Implementation protected long RefuseCall(long core, int userId, int devId) { return call("RefuseCall", userId, devId); }
	@Implementation protected long StopCall(long core, int userId, int devId) { return call("StopCall", userId, devId); }
	@Implementation protected long UnSubscribeClusterVideo(long core, int clusterId, int userId) { return call("UnSubscribeClusterVideo", clusterId, userId); }
	@Implementation protected long SubscribeClusterVideo(long core, int clusterId, int userId) { return call("SubscribeClusterVideo", clusterId, userId); }
	@Implementation protected long AskClusterOnShow(long core, int clusterId, int devId) { return call("AskClusterOnShow", clusterId, devId); }
	@Implementation protected long AskClusterOffShow(long core, int clusterId) { return call("AskClusterOffShow", clusterId); }
	@Implementation protected Platform.SyncReturn QueryOnline(long core, int unique) { return sync("QueryOnline", unique); }
	@Implementation protected Platform.SyncReturn GetUserDevices(long core, int peerId) { return sync("GetUserDevices", peerId); }
	@Implementation protected Platform.SyncReturn QueryVoipAccount(long core) { return sync("QueryVoipAccount"); }
	@Implementation protected long EnableTcpAudioVideo(long core, boolean enableTcp) { return call("EnableTcpAudioVideo", enableTcp); }
	@Implementation protected long DeleteNoteClass(long core, long nClassId) { return call("DeleteNoteClass", nClassId); }
	@Implementation protected long UploadNoteClass(long core, long nClassId, String classTitle) { return call("UploadNoteClass", nClassId, classTitle); }
	@Implementation protected long ModifyNoteClass(long core, long nClassId, String classTitle) { return call("ModifyNoteClass", nClassId, classTitle); }
	@Implementation protected Platform.SyncReturn DownloadNoteClass(long core) { return sync("DownloadNoteClass"); }
	@Implementation protected Platform.SyncReturn DownloadNoteItem(long core, long nClassId, String nItemId) { return sync("DownloadNoteItem", nClassId, nItemId); }
	@Implementation protected Platform.SyncReturn DownloadNoteItems(long core, long nClassId) { return sync("DownloadNoteItems", nClassId); }
	@Implementation protected long UploadNoteItem(long core, long nClassId, String title, String body) { return call("UploadNoteItem", nClassId, title, body); }
	@Implementation protected long ModifyNoteItem(long core, long nClassId, String nItemId, String title, String text) { return call("ModifyNoteItem", nClassId, nItemId, title, text); }
	@Implementation protected long DeleteNoteItem(long core, long nClassId, String nItemId) { return call("DeleteNoteItem", nClassId, nItemId); }
	@Implementation protected Platform.SyncReturn QueryNoteItem(long core, String keyword) { return sync("QueryNoteItem", keyword); }
	@Implementation protected Platform.SyncReturn AskFind(long core, int clusterId, String countryCode, String mobile) { return sync("AskFind", clusterId, countryCode, mobile); }
	@Implementation protected long SendShortAudio(long core, int dwUser, int format, String fileName) { return call("SendShortAudio", dwUser, format, fileName, file(fileName)); }
	@Implementation protected long SendShortVideo(long core, int dwUser, int format, String fileName, String audioSource) { return call("SendShortVideo", dwUser, format, fileName, audioSource, file(fileName), file(audioSource)); }
	@Implementation protected long RecvShortVideo(long core, int msgID, String audioPath, String videoPath) { return call("RecvShortVideo", msgID, audioPath, videoPath); }
	@Implementation protected long AskSendPic(long core, int id, int device, String fileName) { return call("AskSendPic", id, device, fileName, file(fileName)); }
	@Implementation protected long StartSendPic(long core, int id) { return call("StartSendPic", id); }
	@Implementation protected long AskSendFile(long core, int id, int devId, String fileName) { return call("AskSendFile", id, devId, fileName, file(fileName)); }
	@Implementation protected long AgreeRecvFile(long core, int userId, int devId, int sessionId, String fileName) { return call("AgreeRecvFile", userId, devId, sessionId, fileName); }
	@Implementation protected long RefuseRecvFile(long core, int userId, int devId, int sessionId) { return call("RefuseRecvFile", userId, devId, sessionId); }
	@Implementation protected long StopFileTask(long core, int userId, int sessionId) { return call("StopFileTask", userId, sessionId); }
	@Implementation protected long UploadFile(long core, int userId, int taskId, String sourceFile, String extension) { return call("UploadFile", userId, taskId, sourceFile, extension, file(sourceFile)); }
	@Implementation protected long DownloadFile(long core, int userId, int timeStamp, String extension, String name, String file) { return call("DownloadFile", userId, timeStamp, extension, name, file); }
	@Implementation protected long UploadContacts(long core, String contacts) { return call("UploadContacts", contacts); }
	@Implementation protected Platform.SyncReturn DownloadContacts(long core) { return sync("DownloadContacts"); }
	@Implementation protected long UploadFace(long core, String srcFilePath) { return call("UploadFace", srcFilePath, file(srcFilePath)); }
	@Implementation protected long DownloadFace(long core, int userId, String desFilePath) { return call("DownloadFace", userId, userPath + "/face/" + desFilePath); }
	@Implementation protected long DownloadEnterprise(long core, int countryCode) { return call("DownloadEnterprise", countryCode); }
	@Implementation protected Platform.SyncReturn DownloadCluster(long core) { return sync("DownloadCluster"); }
	@Implementation protected Platform.SyncReturn CreateCluster(long core, String info) { return sync("CreateCluster", info); }
	@Implementation protected Platform.SyncReturn ModifyCluster(long core, String info) { return sync("ModifyCluster", info); }
	@Implementation protected Platform.SyncReturn FindCluster(long core, int clusterId, String countryCode, String mobile) { return sync("FindCluster", clusterId, countryCode, mobile); }
	@Implementation protected Platform.SyncReturn GetClusterUserList(long core, int clusterId, int page) { return sync("GetClusterUserList", clusterId, page); }
	@Implementation protected long ExitCluster(long core, int clusterId, int userId) { return call("ExitCluster", clusterId, userId); }
	@Implementation protected long JoinCluster(long core, int clusterId, int userId, String account, boolean isVerify) { return call("JoinCluster", clusterId, userId, account, isVerify); }
	@Implementation protected long AskChatRoomOnShow(long core, int clusterId, int userId, int devId) { return call("AskChatRoomOnShow", clusterId, userId, devId); }
	@Implementation protected long AskChatRoomOffShow(long core, int clusterId, int userId) { return call("AskChatRoomOffShow", clusterId, userId); }
	@Implementation protected long UnSubscribeChatRoomVideo(long core, int clusterId, int unique, int camera) { return call("UnSubscribeChatRoomVideo", clusterId, unique, camera); }
	@Implementation protected long SubscribeChatRoomVideo(long core, int clusterId, int unique, int camera) { return call("SubscribeChatRoomVideo", clusterId, unique, camera); }
	@Implementation protected long DownloadChatRoomArea(long core) { return call("DownloadChatRoomArea"); }
	@Implementation protected long DownloadChatRoomList(long core, int areaId) { return call("DownloadChatRoomList", areaId); }
	@Implementation protected long SendClusterMessage(long core, int clusterId, String message) { return call("SendClusterMessage", clusterId, message); }
	@Implementation protected long SendClusterPic(long core, int clusterId, String fileName) { return call("SendClusterPic", clusterId, fileName, file(fileName)); }
	@Implementation protected long SendClusterCustom(long core, int clusterId, String dataBuf) { return call("SendClusterCustom", clusterId, dataBuf); }
	@Implementation protected long RecvClusterPic(long core, int clusterId, String fileName) { return call("RecvClusterPic", clusterId, fileName, userPath + "/picture_recv/" + fileName); }
	@Implementation protected long EnterChatRoom(long core, int clusterId, int userId) { return call("EnterChatRoom", clusterId, userId); }
	@Implementation protected long VerifyChatRoom(long core, int clusterId, int userId, String account) { return call("VerifyChatRoom", clusterId, userId, account); }
	@Implementation protected long LeaveChatRoom(long core, int clusterId, int userId) { return call("LeaveChatRoom", clusterId, userId); }
	@Implementation protected Platform.SyncReturn GetChatRoomUserList(long core, int clusterId, int page) { return sync("GetChatRoomUserList", clusterId, page); }
	@Implementation protected long SendChatRoomMessage(long core, int clusterId, int devId, String message) { return call("SendChatRoomMessage", clusterId, devId, message); }
	@Implementation protected long SendChatRoomPic(long core, int clusterId, int devId, String fileName) { return call("SendChatRoomPic", clusterId, devId, fileName, file(fileName)); }
	@Implementation protected long RecvChatRoomPic(long core, int clusterId, int devId, String fileName) { return call("RecvChatRoomPic", clusterId, devId, fileName, userPath + "/picture_recv/" + fileName); }
	@Implementation protected long SendChatRoomCustom(long core, int clusterId, int devId, String dataBuf) { return call("SendChatRoomCustom", clusterId, devId, dataBuf); }
}
