/*
 * Tests the one-to-one chat through the app's screens, with bob (200) and carol (300) connected as
 * ServerClient users. It covers sending and receiving text, emoticon codes, picture transfer,
 * stored history, offline leavewords with their notification, and the Recent list with unread
 * badges. Helpers find a message row by climbing to the list's direct child, read a bubble by its
 * list position minus the first visible position, and look up the newest stored message straight
 * from CacheManager. Checks go both ways: what the friend's client receives, by message code, and
 * what the app's views, peer counters and local cache show.
 */
package com.draverix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.CaldeDor.AppTest;
import com.CaldeDor.R;
import com.common.BigImage;
import com.common.ChatMessage;
import com.jauker.widget.BadgeView;
import com.main.CaldeDor;
import com.rensabex.CacheManager;
import com.rensabex.Platform;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import standin.Host;
import standin.ServerClient;
import standin.Wire;

/** The one-to-one chat screen: text, emoticons, pictures, history, offline messages, Recent. */
public class ChatTest extends AppTest {

	/** Logs alice in and waits for the login to finish (the main screen turns to the Recent tab). */
	void alice() {
		login("100", "aaa");
		// Waits at most 200 rounds of 50 ms (ten seconds) for the Recent list to show; on timeout
		// the loop just ends and the later steps carry on.
		for (int i = 0; i < 200 && !CaldeDor.mInstance.mRecentListView.isShown(); i++)
			host.settle(50);
	}

	/** Opens the chat from the roster: the friend's group, then the friend. */
	void open(String group, String name) {
		host.tap("btnRoster");
		host.waitFor(group);
		host.tap(group);
		host.tap(name);
	}

	void send(String text) {
		host.type("text_editor", text);
		host.tap("btnSend");
	}

	/** The message list row that shows the text, with the face of its side (to_face or from_face). */
	boolean shownAt(String text, int face) {
		View v = host.find(text);
		// A row is the view whose parent is the AdapterView, and the face id found inside it tells
		// which side the message sits on.
		while (!(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		return v.findViewById(face) != null;
	}

	/** The message bubble at that position of the history list. */
	TextView bubble(int position) {
		AdapterView<?> list = (AdapterView<?>) host.find("chatHistory");
		// getChildAt counts only the rows on screen, so the position is shifted by the first
		// visible one; a position off screen has no child.
		return (TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.chatting_content_itv);
	}

	ImageSpan[] spans(int position) {
		return ((Spanned) bubble(position).getText()).getSpans(0, bubble(position).length(), ImageSpan.class);
	}

	/** Taps the picture in the bubble at that position. */
	void tapPicture(int position) {
		TextView v = bubble(position);
		((Spanned) v.getText()).getSpans(0, v.length(), ClickableSpan.class)[0].onClick(v);
		host.settle(300);
	}

	/** A 20x20 picture in alice's folder. */
	String png(String name) throws Exception {
		File f = new File(Platform.mFilePath, name);
		// A blank 20x20 ARGB bitmap written as PNG; its width of 20 is what the bubble's image
		// span is checked against.
		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f.getPath();
	}

	/** The first row of the Recent tab: the name and the unread badge shown on its face. */
	String firstRecent() {
		View row = CaldeDor.mInstance.mRecentListView.getChildAt(0);
		// The badge is the second child of the face's parent, and it counts only if it is a shown
		// BadgeView, giving for example "bob --- 在线 1".
		View badge = ((ViewGroup) row.findViewById(R.id.contactIcon).getParent()).getChildAt(1);
		return ((TextView) row.findViewById(R.id.name)).getText() + (badge instanceof BadgeView && badge.isShown() ? " " + ((BadgeView) badge).getText() : "");
	}

	/** The newest message of the history with bob. */
	static String lastStored() {
		ArrayList<ChatMessage> history = new ArrayList<ChatMessage>();
		// The cut-off time lies far ahead, so the newest message qualifies; get(0) throws if bob's
		// history is empty.
		CacheManager.loadPeerMessage(200, 1, "2100-01-01 00:00:00", history);
		return history.get(0).getMessage();
	}

	@Test
	public void sendsTextLiveToAnOnlineFriendAndAsLeavewordToAnOfflineOne() {
		ServerClient bob = user(200, "bbb");
		alice();
		open("Friends", "bob --- 在线");
		send("hello");
		assertTrue(shownAt("hello", R.id.to_face));
		// Code 2008 carries live messages, and the body ends with the text right after its braced
		// header.
		assertTrue(bob.await(2008).xml.endsWith("}hello</Msg></root>"));
		assertEquals("hello", lastStored());
		// nothing typed: nothing is sent or shown
		send("");
		// An empty send leaves bob's peer with its single message.
		assertEquals(1, PeerManager.getPeer(200).getMessageCount());
		// A semicolon goes through unchanged.
		send("a;b");
		assertTrue(bob.await(2008).xml.endsWith("}a;b</Msg></root>"));

		host.tap("btnBack");
		open("Work", "carol --- 离线");
		send("see you later");
		// carol connects only after the send, so she gets the text as a 1034 leaveword carrying
		// alice's UserID.
		ServerClient carol = user(300, "ccc");
		String leaveword = carol.await(1034).xml;
		assertTrue(leaveword, leaveword.contains("UserID=\"100\"") && leaveword.endsWith("}see you later</Leaveword></root>"));
	}

	@Test
	public void receivesTextInTheOpenChatOrAsAnUnreadRowInRecent() {
		ServerClient bob = user(200, "bbb");
		alice();
		open("Friends", "bob --- 在线");
		bob.call("SendMessage", 100, "first");
		host.waitFor("first");
		assertTrue(shownAt("first", R.id.from_face));
		host.tap("btnBack");

		bob.call("SendMessage", 100, "hey");
		// With the chat closed the message counts as unread: the Recent row shows 1, and opening
		// the chat resets mNewMsg to 0.
		host.settle(500);
		host.tap("btnRecent");
		assertEquals("bob --- 在线 1", firstRecent());
		host.tap("bob --- 在线");
		assertTrue(host.top() instanceof PeerChatDialog);
		host.waitFor("hey");
		assertEquals(0, PeerManager.getPeer(200).mNewMsg);
	}

	@Test
	public void everyRecentRowShowsItsOwnEntryAndBadge() throws Exception {
		ServerClient bob = user(200, "bbb");
		alice();
		// earlier logins left a news entry and twenty chats in Recent
		StringBuilder kept = new StringBuilder("4&2024-01-01 10:00:00&Welcome\r\n");
		for (int i = 0; i < 20; i++)
			kept.append("0&2024-01-01 10:00:00&").append(400 + i).append("\r\n");
		Files.write(new File(Platform.mFilePath, "recent.data").toPath(), kept.toString().getBytes());
		// The restart makes the app read the file just written.
		restart();
		alice();
		host.tap("btnRecent");
		host.waitFor("[name] Welcome");
		bob.call("SendMessage", 100, "hey");
		host.settle(500);
		assertEquals("bob --- 在线 1", firstRecent());
		// scrolled a row on, bob's row comes back for an entry without unread messages
		ListView list = CaldeDor.mInstance.mRecentListView;
		// Scrolling one row plus a pixel reuses bob's row view for another entry, and no visible
		// row may then still show a badge.
		list.scrollListBy(list.getChildAt(0).getHeight() + 1);
		host.settle(100);
		for (int i = 0; i < list.getChildCount(); i++) {
			View badge = ((ViewGroup) list.getChildAt(i).findViewById(R.id.contactIcon).getParent()).getChildAt(1);
			assertFalse(badge instanceof BadgeView && badge.isShown());
		}
	}

	@Test
	public void offlineMessagesAreStoredCountedAndNotifiedAndTheNotificationOpensTheChat() throws Exception {
		ServerClient bob = user(200, "bbb");
		// Sent while alice is offline, so it reaches her at login as a leaveword.
		bob.call("SendLeaveword", 100, "see you");
		alice();
		host.waitFor("bob --- 在线");
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's id is the sender's user id, 200.
		Notification n = shadowOf(nm).getNotification(200);
		assertEquals("有来自200的留言", n.tickerText.toString());
		assertEquals("bob --- 在线 1", firstRecent());
		assertEquals("see you", lastStored());

		// Firing the content intent has to bring up the chat with bob.
		n.contentIntent.send();
		host.settle(300);
		assertTrue(host.top() instanceof PeerChatDialog);
		host.waitFor("see you");
	}

	@Test
	public void facesGoAsEmotionCodesAndShowOnBothSides() {
		ServerClient bob = user(200, "bbb");
		alice();
		open("Friends", "bob --- 在线");
		host.tap("btnFace");
		host.tap("faceGrid", 3);
		host.tap("btnSend");
		// Face 3 of the grid goes out as {\emotion\3} and is drawn with face3; the received
		// {\emotion\7} is drawn with face7.
		assertTrue(bob.await(2008).xml.endsWith("}{\\emotion\\3}</Msg></root>"));
		assertEquals(String.valueOf(R.drawable.face3), spans(1)[0].getSource());

		bob.call("SendMessage", 100, "{\\emotion\\7}");
		host.settle(500);
		assertEquals(String.valueOf(R.drawable.face7), spans(2)[0].getSource());
	}

	@Test
	public void picturesGoWithTheMessageAndOpenFullSize() throws Exception {
		ServerClient bob = user(200, "bbb");
		File bobDir = Files.createTempDirectory("bob").toFile();
		// SetUserPath gives bob's client a folder where received pictures land under picture_recv.
		bob.call("SetUserPath", bobDir.getPath());
		alice();
		open("Friends", "bob --- 在线");
		String a = png("a.png");
		host.tap("btnMore");
		host.tap("图片");
		host.pick(a);
		host.tap("btnSend");
		assertTrue(bob.await(2008).xml.endsWith("}{\\emotion\\a.png}</Msg></root>"));
		assertEquals(20, spans(1)[0].getDrawable().getBounds().width());
		// Only the top 16 bits of dwToID in the 2026 message are checked, and they must equal 5.
		assertEquals(5 << 16, bob.await(2026).dwToID & 0xFFFF0000);
		assertArrayEquals(Files.readAllBytes(new File(a).toPath()), Files.readAllBytes(new File(bobDir, "picture_recv/a.png").toPath()));

		// a picture from bob shows inline; tapped, it opens full size
		byte[] b = Files.readAllBytes(new File(png("b.png")).toPath());
		// bob sends b.png in three steps: the offer with the data, the start, then the message
		// that refers to it.
		bob.call("AskSendPic", 100, 0, "/bob/b.png", Wire.b64(b));
		bob.call("StartSendPic", 100);
		bob.call("SendMessage", 100, "{\\emotion\\b.png}");
		host.settle(500);
		assertEquals(20, spans(2)[0].getDrawable().getBounds().width());
		tapPicture(2);
		assertTrue(host.top() instanceof BigImage);
		assertNotNull(((BitmapDrawable) ((ImageView) host.find("imageView")).getDrawable()).getBitmap());
		// More then Cancel closes the full-size view's menu, and tapping the image returns to the
		// chat.
		host.tap("btnMore");
		host.tap("btnCancel");
		host.tap("imageView");
		assertTrue(host.top() instanceof PeerChatDialog);

		// a picture not received yet only tells to wait
		bob.call("SendMessage", 100, "{\\emotion\\c.png}");
		host.settle(500);
		// A picture not yet received is drawn 56 wide, and tapping it toasts the wait notice
		// instead of opening it.
		assertEquals(56, spans(3)[0].getDrawable().getBounds().width());
		tapPicture(3);
		assertEquals("图片正在下载,请稍候!", host.toasts.get(host.toasts.size() - 1));
		assertTrue(host.top() instanceof PeerChatDialog);
	}

	@Test
	public void pullingDownLoadsTheTenOlderMessagesAsTheyWereSent() throws Exception {
		ServerClient bob = user(200, "bbb");
		alice();
		open("Friends", "bob --- 在线");
		send("it's [ok] 100%");
		// Sleeps of over a second give alice's message and bob's ten different timestamps.
		Thread.sleep(1100);
		for (int i = 0; i < 10; i++)
			bob.call("SendMessage", 100, "m" + i);
		host.waitFor("m9");
		Thread.sleep(1100);

		// the next login has no message in memory: the chat loads the ten newest
		host.close();
		host = new Host("127.0.0.1", server.port());
		alice();
		open("Friends", "bob --- 在线");
		// timeRows() counts the rows of type 0, which are left out so that only the ten messages
		// are counted.
		assertEquals(10, PeerManager.getPeer(200).getMessages().size() - timeRows());
		assertFalse(host.screen().contains("it's"));
		// The first pull loads the one older message, making eleven; the second finds nothing
		// older and the count stays at eleven.
		host.pull("chatHistory");
		host.settle(1200);
		host.waitFor("it's [ok] 100%");
		assertEquals(11, PeerManager.getPeer(200).getMessages().size() - timeRows());
		// nothing older: the list stays as it is
		host.pull("chatHistory");
		host.settle(1200);
		assertEquals(11, PeerManager.getPeer(200).getMessages().size() - timeRows());
	}

	int timeRows() {
		int n = 0;
		for (ChatMessage m : PeerManager.getPeer(200).getMessages())
			n += m.getType() == 0 ? 1 : 0;
		return n;
	}
}
