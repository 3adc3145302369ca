/*
 * Tests the chat rooms end to end: the app's UI is driven through the host while other users act
 * over their own server connections and the server's room state is read directly. hall and enter
 * log in, open the chat-room tab and area Hall, and wait for room R9 or the ChatRoomChatDialog
 * activity, while member puts another user into room 9 of area 1 before the app enters. Server
 * events are awaited by number: 3010 room message, 3022 mic taken, 3024 mic left, and "S" streams
 * of kind 0 (audio) or 1 (video). Work the app does on its own threads is polled with until. Admin
 * actions go through ManageChatRoom from carol and are checked by their dialog text and by where
 * the app ends up.
 */
package com.raldelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.CaldeDor.R;
import com.main.RosterApp;
import com.rensabex.Platform;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.Rooms;
import standin.ServerClient;
import standin.Wire;

/**
 * Chat rooms: areas and rooms (B5), a room's chat, mic, video, info and members, its admin
 * (H1-H12). Pictures are decoded as a phone does (Robolectric's native graphics).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomTest extends RosterApp {

	/** Logs in and opens the chat-room tab's area Hall. */
	private void hall(String id, String password) {
		login(id, password);
		host.tap("btnChatRoom");
		host.waitFor("Hall");
		host.tap("Hall");
		// Waiting for R9 ensures the area's rooms have loaded before a caller taps one.
		host.waitFor("R9");
	}

	private void enter(String id, String password, String room) {
		hall(id, password);
		host.tap(room);
		// Callers rely on the room's chat activity being on top once this returns.
		host.waitFor("activity: com.raldelor.ChatRoomChatDialog");
	}

	/** Another user in room R9 (9 in area 1). */
	private ServerClient member(int id, String password) {
		ServerClient c = user(id, password);
		c.call("EnterChatRoom", 1, 9);
		// The 3022 reply is awaited so the member is in the room before the app enters and the
		// app's member list includes them.
		c.await(3022);
		return c;
	}

	private Rooms.Room room(int id) {
		// Reads the server's live room map, keyed by room number, whose members map is keyed by
		// user id.
		return server.area(Rooms.class).rooms.get(id);
	}

	private void more(String entry) {
		host.tap("btnMore");
		host.tap(entry);
	}

	private boolean videoWindow() {
		// Goes through the static mInstance, so it needs the room's chat activity to have been
		// opened.
		return ChatRoomChatDialog.mInstance.findViewById(R.id.videoWindow).isShown();
	}

	/** Waits for a condition the app reaches on its own threads. */
	private void until(String what, Callable<Boolean> c) throws Exception {
		// Up to 250 checks 20 ms apart, about 5 s in all; the final call checks once more, so a
		// condition met on the last round still passes.
		for (int i = 0; i < 250 && !c.call(); i++)
			host.settle(20);
		assertTrue(what, c.call());
	}

	@Test
	public void listsTheAreasAndTheRoomsOfAnOpenedArea() {
		hall("100", "aaa");
		// Hall holds R9 (10人会议室, 10-person meeting room), Club (200-person) and Notes (文字聊天室, text
		// chat room); Lounge shows a count of 0.
		assertShows("[groupName] Hall\n  [groupCount] 3\n  [name] R9\n  [signature] 10人会议室\n  [name] Club\n"
				+ "  [signature] 200人会议室\n  [name] Notes\n  [signature] 文字聊天室\n  [groupName] Lounge\n  [groupCount] 0");
	}

	@Test
	public void aRoomWithAPasswordLetsInOnlyWithIt() {
		hall("100", "aaa");
		host.tap("Club");
		host.waitFor("请输入聊天室密码");
		// An empty id types into the password prompt; after a wrong password the prompt comes back
		// and the server has not added 100 to Club, which is room 10.
		host.type("", "nope");
		host.tap("确定");
		host.settle(1000);
		host.waitFor("请输入聊天室密码");
		assertFalse(room(10).members.containsKey(100));
		host.type("", "pw10");
		host.tap("确定");
		host.waitFor("activity: com.raldelor.ChatRoomChatDialog");
		assertShows("[peerTitle] Club");
		assertTrue(room(10).members.containsKey(100));
	}

	@Test
	public void sendsAndReceivesMessagesAndSendsPictures() throws Exception {
		ServerClient bob = member(200, "bbb");
		enter("100", "aaa", "R9");
		host.type("text_editor", "hello room");
		host.tap("btnSend");
		// The message arrives from 100 to room 9, and its XML carries the text followed by a From
		// element with alice's face index 3 and nick.
		ServerClient.Msg m = bob.await(3010);
		assertEquals(100, m.dwFromID);
		assertEquals(9, m.dwToID);
		assertTrue(m.xml, m.xml.contains(">hello room</ChatRoom><From ImgIdx=\"3\" Name=\"alice\"/>"));
		bob.call("SendChatRoomMessage", 1, 9, "hi alice");
		host.waitFor("hi alice");
		assertShows("[tvName] bob\n  [chatting_content_itv] hi alice");

		File pic = File.createTempFile("pic", ".png");
		// A real PNG from the app's resources is copied to a temp file so the picker hands back a
		// plain file path.
		Files.copy(new File("src/main/res/drawable/meeting10.png").toPath(), pic.toPath(), StandardCopyOption.REPLACE_EXISTING);
		more("图片");
		host.pick(pic.getPath());
		host.tap("btnSend");
		// A picture goes out as 3042 naming the file, then as a 3010 message whose {\emotion\name}
		// marker places it in the text.
		assertEquals("<root><FileName>" + pic.getName() + "</FileName></root>", bob.await(3042).xml);
		assertTrue(bob.await(3010).xml.contains(">{\\emotion\\" + pic.getName() + "}</ChatRoom>"));
		File got = new File(pic.getParent(), "got.png");
		// bob downloads the stored picture to got.png, and 2026 tells him it is done; the bytes
		// must equal the original.
		bob.call("RecvChatRoomPic", 1, 9, pic.getName(), got.getPath());
		bob.await(2026);
		assertArrayEquals(Files.readAllBytes(pic.toPath()), Files.readAllBytes(got.toPath()));
	}

	@Test
	public void receivesAPictureAndShowsItInline() throws Exception {
		ServerClient bob = member(200, "bbb");
		enter("100", "aaa", "R9");
		byte[] png = Files.readAllBytes(new File("src/main/res/drawable/liveroom.png").toPath());
		// The sender's directory is dropped: the app stores the picture by file name alone under
		// picture_recv.
		bob.call("SendChatRoomPic", 0, 9, "/elsewhere/q.png", Wire.b64(png));
		// The message names the picture, so the chat line can draw it inline once it has arrived.
		bob.call("SendChatRoomMessage", 1, 9, "{\\emotion\\q.png}");
		final File got = new File(Platform.mFilePath + "/picture_recv/q.png");
		until("the picture arrives", () -> got.exists());
		assertArrayEquals(png, Files.readAllBytes(got.toPath()));
		host.settle(500);
		// bob's chat row is the parent of the view showing his name, and its content view holds
		// the spans.
		TextView text = (TextView) ((ViewGroup) host.find("bob").getParent()).findViewById(R.id.chatting_content_itv);
		ImageSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
		// Masking with 0xFFFFFF drops alpha, so only the RGB of the decoded bitmap's top-left
		// pixel is compared with the PNG's.
		assertEquals(0xBF3F5F, ((BitmapDrawable) spans[0].getDrawable()).getBitmap().getPixel(0, 0) & 0xFFFFFF);
	}

	@Test
	public void theMicSendsWhatItHearsUntilLeftAndCanBeTakenAgain() throws Exception {
		ServerClient bob = member(200, "bbb");
		enter("100", "aaa", "R9");
		// Every sample the microphone yields is 0x1234.
		host.microphone = 0x1234;
		more("语音");
		// Voice only: the 3022 announcing alice on the mic gives a width and height of 0.
		ServerClient.Msg on = bob.await(3022);
		assertEquals(100, on.dwFromID);
		assertTrue(on.xml, on.xml.contains("<User ID=\"100\" Show=\"0\" Width=\"0\" Height=\"0\""));
		// 窗口0: 我自己 reads "window 0: myself".
		host.waitFor("[textChatShow] 窗口0: 我自己");
		ServerClient.Msg s = bob.await("S", 0);
		assertEquals("3 0 100", s.f[2] + " " + s.f[3] + " " + s.f[4]);
		byte[] pcm = Wire.unb64(s.f[6]);
		assertEquals(640, pcm.length);
		// 640 bytes are 320 16-bit samples; bytes 2 and 3 are the second sample, 0x1234, stored
		// little-endian as 34 then 12.
		assertEquals("34 12", Integer.toHexString(pcm[2]) + " " + Integer.toHexString(pcm[3]));
		// A second tap on 语音 (voice) leaves the mic, which bob sees as 3024.
		more("语音");
		assertEquals(100, bob.await(3024).dwFromID);
		host.settle(300);
		// The recorded count is read after 300 ms of settling and must not grow in the next 500
		// ms, so nothing is still reading the microphone.
		long recorded = host.recorded;
		host.settle(500);
		assertEquals(recorded, host.recorded);
		more("语音");
		assertEquals(100, bob.await(3022).dwFromID);
	}

	@Test
	public void anAnsweredCallTakesTheMicrophoneFromTheRoom() throws Exception {
		ServerClient bob = member(200, "bbb");
		enter("100", "aaa", "R9");
		more("语音");
		bob.await(3022);
		// Media 0 makes this an audio call; the dialog asks about an audio request (音频请求) from
		// user 200, and 接听 answers while 挂断 hangs up.
		bob.call("AskCall", 100, 0, 0);
		host.waitFor("有来自用户200的音频请求？");
		host.tap("接听");
		host.tap("挂断");
		// no recorder is left reading the microphone
		host.settle(300);
		long recorded = host.recorded;
		host.settle(500);
		assertEquals(recorded, host.recorded);
	}

	@Test
	public void theMicWithVideoShowsThePreviewAndSendsItsFrames() throws Exception {
		ServerClient bob = member(200, "bbb");
		enter("100", "aaa", "R9");
		more("视频");
		// 视频 (video) shows the camera preview and announces alice on the mic with 320 x 240
		// frames.
		assertTrue(host.find("camera_preview").isShown());
		assertTrue(bob.await(3022).xml.contains("<User ID=\"100\" Show=\"0\" Width=\"320\" Height=\"240\""));
		// Frames are only checked after bob subscribes to 100's video.
		bob.call("SubscribeChatRoomVideo", 1, 9, 100);
		final Object service = ReflectionHelpers.getField(ChatRoomChatDialog.mInstance, "mVideoService");
		// The camera is opened on the app's own thread, so it is polled through the dialog's
		// private mVideoService.
		until("the camera runs", () -> camera(service) != null);
		byte[] preview = new byte[64];
		for (int i = 0; i < preview.length; i++)
			preview[i] = (byte) (i + 1);
		// A 64-byte preview holding 1 to 64 is fed through Robolectric's camera shadow.
		shadowOf(camera(service)).invokePreviewCallback(preview);
		ServerClient.Msg s = bob.await("S", 1);
		assertEquals("3 0 100 1", s.f[2] + " " + s.f[3] + " " + s.f[4] + " " + s.f[5]);
		byte[] frame = Wire.unb64(s.f[6]);
		// The frame sent is 320 * 240 * 2 = 153600 bytes, an RGB565 frame, and its first 64 bytes
		// are the preview's.
		assertEquals(320 * 240 * 2, frame.length);
		assertArrayEquals(preview, Arrays.copyOf(frame, 64));
	}

	private static Camera camera(Object service) {
		Object codec = ReflectionHelpers.getField(service, "mMediaCodec");
		// Walks mVideoService, then its mMediaCodec, then its mCamera, a VideoCamera, to reach the
		// Camera.
		return ((com.video.VideoCamera) ReflectionHelpers.getField(codec, "mCamera")).getCamera();
	}

	@Test
	public void watchesAParticipantsVideoByTappingTheWindow() throws Exception {
		ServerClient bob = member(200, "bbb");
		enter("100", "aaa", "R9");
		// 空闲 means idle: nobody is on the mic yet.
		assertShows("[textChatShow] 窗口0: 空闲");
		bob.call("AskChatRoomOnShow", 1, 9, 1);
		host.waitFor("[textChatShow] 窗口0: bob");
		host.tap("video_frame");
		// Tapping the window starts watching bob, shown as 正在观看bob的视频.
		host.waitFor("正在观看bob的视频");
		final Object view = host.find("video_frame");
		// The unit starts with the 4-byte start code 0 0 0 1, followed by 5 6 7 0 0.
		bob.send("PutVideoStream", 3, 7, Wire.b64(new byte[] { 0, 0, 0, 1, 5, 6, 7, 0, 0 }));
		// bplay is read by reflection and becomes true once the view has drawn a frame.
		until("a frame is drawn", () -> (Boolean) ReflectionHelpers.getField(view, "bplay"));
		byte[] pixels = ReflectionHelpers.getField(view, "mPixel");
		assertEquals(320 * 240 * 2, pixels.length);
		// The drawn 320 x 240 RGB565 buffer starts with the bytes after the start code, followed
		// by zeros.
		assertArrayEquals(new byte[] { 5, 6, 7, 0, 0, 0 }, Arrays.copyOf(pixels, 6));
		host.tap("video_frame");
		// A second tap stops watching (已停止观看).
		host.waitFor("已停止观看bob的视频");
		bob.send("PutVideoStream", 3, 5, Wire.b64(new byte[] { 0, 0, 0, 1, 9 }));
		host.settle(500);
		// The frame sent after stopping is not drawn, so the first pixel byte is still 5, not 9.
		assertEquals(5, pixels[0]);
	}

	@Test
	public void hearsWhoIsOnTheMic() throws Exception {
		final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
		// The listener is called with every buffer written to an AudioTrack; the list is
		// copy-on-write because the app writes to it from its own threads while the test reads it.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		ServerClient bob = member(200, "bbb");
		enter("100", "aaa", "R9");
		bob.call("AskChatRoomOnShow", 1, 9, 2);
		host.waitFor("[textChatShow] 窗口0: bob");
		bob.send("PutAudioStream", 3, 2, Wire.b64(new byte[] { 1, 2, 3, 4 }));
		// Exactly one buffer must have been played, holding the 4 bytes as sent.
		until("bob is heard", () -> played.size() == 1 && Arrays.equals(new byte[] { 1, 2, 3, 4 }, played.get(0)));
	}

	@Test
	public void showsTheRoomsInfoAndItsToggleHidesTheVideoWindow() {
		enter("100", "aaa", "R9");
		// R9 is a meeting room, so its video window is shown on entry.
		assertTrue(videoWindow());
		host.tap("btnInfo");
		// 欢迎来到本聊天室 reads "welcome to this chat room", and 本聊天室暂无公告 "this room has no bulletin
		// yet".
		assertShows("[tvNickName] R9\n  [tvSignature] 欢迎来到本聊天室");
		assertShows("[tvIDValue] 9\n  类型\n  [tvTypeValue] 10人会议室\n  分区\n  [tvAreaValue] Hall\n  公告\n  [tvBulletinValue] 本聊天室暂无公告");
		// Turning tbVideo off in the info screen hides the video window once back in the chat.
		host.tap("tbVideo");
		host.tap("btnBack");
		assertShows("activity: com.raldelor.ChatRoomChatDialog");
		assertFalse(videoWindow());
	}

	@Test
	public void listsTheMembersAndAsksOneWhoIsNoFriend() {
		ServerClient carol = member(300, "ccc");
		enter("200", "bbb", "R9");
		host.tap("btnInfo");
		host.tap("成员列表");
		host.waitFor("[name] carol(300) --- 在线");
		assertShows("[name] bob(200) --- 在线");
		// Rotating recreates the activity, so the list is awaited again before carol's row is
		// tapped.
		host.rotate();
		host.waitFor("[name] carol(300) --- 在线");
		host.tap("carol(300) --- 在线");
		host.type("edPort", "hi carol");
		host.tap("btnOk");
		// A message typed into edPort reaches carol as 2000 carrying the text in its Brief.
		assertTrue(carol.await(2000).xml.contains(">hi carol</Brief>"));
	}

	@Test
	public void backLeavesTheMicAndTheRoom() {
		ServerClient bob = member(200, "bbb");
		enter("100", "aaa", "R9");
		more("语音");
		bob.await(3022);
		host.back();
		// Back first gives up the mic, which bob sees as 3024, then leaves the room for the main
		// activity, and the server's user list no longer holds 100.
		assertEquals(100, bob.await(3024).dwFromID);
		assertShows("activity: com.main.CaldeDor");
		assertFalse(bob.call("GetChatRoomUserList", 1, 9).xml.contains("ID=\"100\""));
	}

	@Test
	public void theAdminsKickClosesTheRoomOfTheKickedOnly() {
		ServerClient carol = member(300, "ccc");
		member(200, "bbb");
		enter("100", "aaa", "R9");
		carol.call("ManageChatRoom", 1, 9, 22, 200, 0);
		// Op 22 kicks its target: when bob is kicked, alice's room stays open.
		host.settle(500);
		assertShows("activity: com.raldelor.ChatRoomChatDialog");
		carol.call("ManageChatRoom", 1, 9, 22, 100, 0);
		// Being kicked shows 您已被管理员请出聊天室 (the admin asked you out of the room) and closes to the
		// main screen.
		host.waitFor("您已被管理员请出聊天室");
		assertShows("activity: com.main.CaldeDor");
		assertFalse(room(9).members.containsKey(100));
	}

	@Test
	public void aWordBanRefusesSendingForItsMinutes() {
		ServerClient carol = member(300, "ccc");
		enter("100", "aaa", "R9");
		carol.call("ManageChatRoom", 1, 9, 21, 5, 100);
		// Op 21 bans 100 from speaking for 5 minutes.
		host.waitFor("您已被管理员禁言5分钟");
		host.type("text_editor", "may I?");
		host.tap("btnSend");
		// While banned, sending is refused with a notice and the typed text stays in the editor.
		host.waitFor("您当前处于禁言状态,请您稍候再进行发言");
		assertShows("[text_editor] may I?");
		// Advancing the main looper's clock by 5 minutes lets the ban run out, so the same text is
		// then sent.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MINUTES);
		host.tap("btnSend");
		assertTrue(carol.await(3010).xml.contains(">may I?<"));
	}

	@Test
	public void clearMicEmptiesTheWindowsAndTheFlagsFollowTheAdmin() {
		ServerClient carol = member(300, "ccc");
		ServerClient bob = member(200, "bbb");
		enter("100", "aaa", "R9");
		bob.call("AskChatRoomOnShow", 1, 9, 2);
		host.waitFor("[textChatShow] 窗口0: bob");
		carol.call("ManageChatRoom", 1, 9, 24, 0, 0);
		// Op 24 clears the mic queue (管理员已清空麦序), so window 0 shows idle again.
		host.waitFor("管理员已清空麦序");
		assertShows("[textChatShow] 窗口0: 空闲");
		carol.call("ManageChatRoom", 1, 9, 19, 0, 0);
		carol.call("ManageChatRoom", 1, 9, 15, 1, 0);
		carol.call("ManageChatRoom", 1, 9, 33, 1, 0);
		// These flag changes show nothing on screen, so the test settles and reads the manager's
		// fields directly.
		host.settle(500);
		ChatRoomManager m = ChatRoomManager.mInstance;
		assertEquals("false true true", m.mFreeMic + " " + m.mF2Speaker + " " + m.mSubscriber);
	}

	@Test
	public void aDissolvedRoomClosesToTheMainScreen() {
		ServerClient carol = member(300, "ccc");
		enter("100", "aaa", "R9");
		// Dissolving the room shows 此聊天室已经被管理员解散 and closes to the main screen.
		carol.call("DestroyChatRoom", 1, 9);
		host.waitFor("此聊天室已经被管理员解散!");
		assertShows("activity: com.main.CaldeDor");
	}

	@Test
	public void aTextOnlyRoomHasNoVideoWindowAndNoMic() {
		enter("100", "aaa", "Notes");
		// Notes is text-only, so it has no video window.
		assertFalse(videoWindow());
		more("语音");
		more("视频");
		host.settle(500);
		assertTrue(room(11).members.containsKey(100));
		// Neither the voice nor the video tap puts 100 on the mic: the server lists 100 as a
		// member whose entry stays null.
		assertNull(room(11).members.get(100));
	}
}
