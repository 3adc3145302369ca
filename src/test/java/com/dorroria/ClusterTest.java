/*
 * Exercises the group-chat screens against a running server whose cluster data the tests read
 * directly through server.area(Clusters.class). Each test logs a seeded user in, drives taps and
 * typing on the host, then checks what other users' ServerClient connections receive by message
 * code (4010, 4034, 4036 and others) and how the server's membership changed. Helpers open the
 * cluster tab, open Team's chat, tell which side a chat row sits on, and play a pull-down gesture
 * on the history list. The picture test runs under native graphics and compares bytes and pixels
 * on both ends.
 */
package com.dorroria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.CaldeDor.R;
import com.main.RosterApp;
import com.rensabex.CacheManager;
import com.rensabex.Platform;
import com.rensabex.TestCode;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import standin.Clusters;
import standin.ServerClient;
import standin.Wire;

/**
 * Clusters (group chats): the list, joining, chatting, pictures, history, info, members, leaving,
 * creating. In the seed, Team (77, carol's) has alice, carol and dave; Tea lovers (78, bob's) alice
 * and bob.
 */
@Config(qualifiers = "h2000dp")
public class ClusterTest extends RosterApp {

	/** Logs in and opens the cluster tab once the list has come. */
	private void clusters(String id, String password, String row) {
		login(id, password);
		host.tap("btnCluster");
		// Waiting for the row matters, because a tap made before the list arrives would find
		// nothing.
		host.waitFor(row);
	}

	private void chat(String id, String password) {
		clusters(id, password, "Team");
		host.tap("Team");
		// The chat is ready once its title shows Team.
		host.waitFor("[peerTitle] Team");
	}

	private Set<Integer> members(int cluster) {
		// This is the server's live membership set, so joins and leaves show at once.
		return server.area(Clusters.class).clusters.get(cluster).members;
	}

	/** The chat row that shows the text was received (left, with the sender's face). */
	private boolean received(String text) {
		View v = host.find(text);
		// Climbs from the text's view until an ancestor holds either face view; a from_face means
		// the row shows a received message.
		while (v.findViewById(R.id.from_face) == null && v.findViewById(R.id.to_face) == null)
			v = (View) v.getParent();
		return v.findViewById(R.id.from_face) != null;
	}

	/** The finger pulls the chat history down from its top. */
	private void pull() {
		View v = host.find("chatting_history_lv");
		// All events share one timestamp, and the moves step 10 px down to twice the list's
		// height, so the drag runs well past the top.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		for (int y = 10; y < 2 * v.getHeight(); y += 10)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 2 * v.getHeight(), 0));
		// 1.5 s gives the older history time to load and the list time to redraw.
		host.settle(1500);
	}

	private static String picture() throws Exception {
		// Copies a PNG from the app's drawables to a temp file, giving the gallery pick a real
		// path; the file is deleted when the JVM exits.
		File f = File.createTempFile("pic", ".png");
		f.deleteOnExit();
		Files.copy(new File("src/main/res/drawable/h005.png").toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f.getPath();
	}

	@Test
	public void listsMyClustersAfterLogin() {
		clusters("400", "ddd", "Team");
		assertShows("[name] Team\n  [signature] carol's team");
		// dave (400) belongs to Team but not to Tea lovers, so only Team is listed.
		assertFalse(host.screen().contains("Tea lovers"));
	}

	@Test
	public void joinsAClusterButNotOneJoinedOrWithoutNumber() {
		login("400", "ddd");
		host.tap("btnCluster");
		host.tap("btnAdd");
		assertShows("加入群");
		// The join dialog reuses the add-friend fields: edIP takes the cluster number and edPort
		// the note.
		host.type("edIP", "78");
		host.type("edPort", "let me in");
		host.tap("btnOk");
		host.waitFor("[name] Tea lovers");
		assertTrue(members(78).contains(400));
		host.tap("btnAdd");
		host.type("edIP", "78");
		host.tap("btnOk");
		// Joining 78 again gives the already-joined notice, and an empty number gives its own
		// notice.
		host.waitFor("您已加入该群");
		host.type("edIP", "");
		host.tap("btnOk");
		host.waitFor("号码不能为空");
	}

	@Test
	public void sendsToEveryOtherMemberAndKeepsItForThoseOffline() {
		ServerClient dave = user(400, "ddd");
		chat("100", "aaa");
		host.type("text_editor", "hi all");
		host.tap("btnSend");
		// alice's own message sits on the sending side, not the received one.
		assertFalse(received("hi all"));
		assertShows("[tvName] alice\n  [chatting_content_itv] hi all");
		// dave is online and gets code 4010 from user 100 to cluster 77; the body starts with a
		// braced header of digits, dashes, colons and spaces.
		ServerClient.Msg m = dave.await(4010);
		assertEquals(100, m.dwFromID);
		assertEquals(77, m.dwToID);
		assertTrue(m.xml, m.xml.matches("<root><ChatRoom UserID=\"0\" IsPrivate=\"0\">\\{[-0-9: ]+\\}hi all</ChatRoom><From ImgIdx=\"3\" Name=\"alice\"/></root>"));
		// carol connects only after the send, and DownloadCluster returns the kept message escaped
		// inside the 4036 XML.
		ServerClient carol = user(300, "ccc");
		carol.call("DownloadCluster");
		assertTrue(carol.await(4036).xml.contains("}hi all&lt;/ChatRoom&gt;"));
	}

	@Test
	public void receivesMessagesKeptAndLiveWithAnUnreadBadge() {
		ServerClient carol = user(300, "ccc");
		// Sent before alice logs in, so it has to be kept and delivered after login.
		carol.call("SendClusterMessage", 77, "while you were away");
		login("100", "aaa");
		host.waitFor("[name] Team");
		// A braced prefix that is not a time header must stay part of the shown text.
		carol.call("SendClusterMessage", 77, "{not a header}yo");
		// The unread count 2 is shown above the Team row, and going back after reading removes it.
		host.waitFor("  2\n  [name] Team");
		host.tap("Team");
		assertTrue(received("while you were away"));
		assertTrue(received("{not a header}yo"));
		assertShows("[tvName] carol\n  [chatting_content_itv] {not a header}yo");
		host.back();
		assertFalse(host.screen().contains("  2\n  [name] Team"));
	}

	@Test
	public void loadsTheNewestHistoryThenOlderOnPullKeepingWhoSentEach() throws Exception {
		ServerClient carol = user(300, "ccc");
		login("100", "aaa");
		// Eleven messages are written straight into the local cache for cluster 77, each a second
		// later than the one before.
		for (int i = 0; i < 11; i++)
			CacheManager.saveClusterMessage(77, 0, 0, 0, "old " + i, String.format("2024-01-01 10:00:%02d", i));
		host.tap("btnCluster");
		host.waitFor("Team");
		// alice stays on the Recent tab, so "latest" arrives as unread instead of into an open
		// chat.
		host.tap("btnRecent");
		carol.call("SendClusterMessage", 77, "latest");
		host.waitFor("  1\n  [name] Team");
		host.settle(1000);
		// After relogin the chat loads the ten newest rows, "latest" and old 10 down to old 2; old
		// 1 and old 0 come only after pull(). The "old 1\n" check keeps old 10 from matching.
		relogin("100", "aaa");
		host.tap("btnCluster");
		host.tap("Team");
		host.waitFor("latest");
		assertTrue(received("latest"));
		assertFalse(received("old 2"));
		assertFalse(host.screen().contains("old 1\n"));
		pull();
		host.waitFor("old 0");
		assertShows("old 1");
	}

	/** Native graphics: the legacy decoder can't read a picture from a file stream (Drawable.createFromPath). */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sendsAPictureFromTheGalleryAndShowsOneReceived() throws Exception {
		ServerClient dave = user(400, "ddd");
		chat("100", "aaa");
		host.tap("btnMore");
		host.tap("图片");
		String path = picture();
		// host.pick hands the temp file to the gallery chooser as the chosen image.
		host.pick(path);
		host.tap("btnSend");
		String name = new File(path).getName();
		// A sent picture is announced first by file name (4034), then by a 4010 message whose text
		// carries {\emotion\name}.
		assertEquals("<root><FileName>" + name + "</FileName></root>", dave.await(4034).xml);
		assertTrue(dave.await(4010).xml.contains("}{\\emotion\\" + name + "}</ChatRoom>"));
		File got = new File(Files.createTempDirectory("dave").toFile(), name);
		// RecvClusterPic fetches the uploaded file into dave's temp folder; a value of 0 and equal
		// bytes show the whole file arrived.
		assertEquals(0, dave.call("RecvClusterPic", 77, name, got.getPath()).value);
		byte[] data = Files.readAllBytes(new File(path).toPath());
		assertArrayEquals(data, Files.readAllBytes(got.toPath()));

		// In the other direction dave uploads photo.png and refers to it, and alice stores it
		// under picture_recv in her file path.
		dave.call("SendClusterPic", 77, "/dave/photo.png", Wire.b64(data));
		dave.call("SendClusterMessage", 77, "{\\emotion\\photo.png}");
		host.settle(1000);
		assertArrayEquals(data, Files.readAllBytes(new File(Platform.mFilePath + "/picture_recv/photo.png").toPath()));
		View from = (View) host.find("dave").getParent();
		Spanned text = (Spanned) ((TextView) from.findViewById(R.id.chatting_content_itv)).getText();
		BitmapDrawable shown = (BitmapDrawable) text.getSpans(0, text.length(), ImageSpan.class)[0].getDrawable();
		// The top-left pixel of the shown span's bitmap must equal that of the decoded source, so
		// the received file is the one drawn.
		assertEquals(BitmapFactory.decodeByteArray(data, 0, data.length).getPixel(0, 0), shown.getBitmap().getPixel(0, 0));
	}

	private void assertInfo() {
		// Both ways into cluster info must show the same fields for Team (77).
		host.waitFor("activity: com.dorroria.ClusterInfo");
		assertShows("[tvNickName] Team\n  [tvSignature] carol's team");
		assertShows("[tvIDValue] 77");
		assertShows("[tvTypeValue] 100人群");
		assertShows("[tvBulletinValue] Stand-up at nine");
	}

	@Test
	public void showsTheInfoFromTheChatAndFromTheList() {
		chat("100", "aaa");
		host.tap("btnInfo");
		assertInfo();
		host.back();
		// Two backs leave the info screen and the chat, returning to the cluster list.
		host.back();
		host.longPress("Team");
		host.tap("查看群");
		assertInfo();
	}

	@Test
	public void listsTheMembersAndAsksOnlyThoseNotFriends() {
		ServerClient carol = user(300, "ccc");
		clusters("400", "ddd", "Team");
		host.longPress("Team");
		host.tap("查看群");
		host.tap("群成员");
		host.waitFor("carol(300) --- 在线");
		assertShows("[name] alice(100) --- 离线");
		assertShows("[name] dave(400) --- 在线");
		// Tapping alice opens no add-friend dialog, while tapping carol opens it with her number
		// already filled in.
		host.tap("alice(100) --- 离线");
		assertFalse(host.screen().contains("添加好友"));
		host.tap("carol(300) --- 在线");
		assertEquals("300", ((TextView) host.find("edIP")).getText().toString());
		host.type("edPort", "hi carol");
		host.tap("btnOk");
		// The request reaches carol as code 2000, with the note in its Brief element.
		assertTrue(carol.await(2000).xml.contains(">hi carol</Brief>"));
	}

	@Test
	public void leavesFromTheChatsInfoOrTheListAfterConfirming() {
		chat("100", "aaa");
		host.tap("btnInfo");
		host.tap("btnExit");
		// Leaving needs confirmation, and after 确定 Team is gone from the list.
		assertShows("确定要退出群[Team]吗?");
		host.tap("确定");
		host.back();
		assertShows("activity: com.main.CaldeDor");
		assertFalse(host.screen().contains("Team"));
		host.longPress("Tea lovers");
		host.tap("退出群");
		// Cancelling keeps alice in Tea lovers (78) on the server.
		host.tap("取消");
		assertTrue(members(78).contains(100));
		host.longPress("Tea lovers");
		host.tap("退出群");
		host.tap("确定");
		assertFalse(host.screen().contains("Tea lovers"));
		assertFalse(members(77).contains(100));
		assertFalse(members(78).contains(100));
	}

	@Test
	public void createsAClusterListedForItsCreatorAndOnlyTheOwnerModifiesIt() {
		ServerClient bob = user(200, "bbb");
		clusters("100", "aaa", "Team");
		// createCluster makes MyCluster for the logged-in alice; the entry with the highest id is
		// taken as the new cluster.
		TestCode.createCluster();
		host.waitFor("[name] MyCluster");
		Clusters.Cluster c = server.area(Clusters.class).clusters.lastEntry().getValue();
		assertEquals(100, c.owner);
		// bob is told of the new cluster with code 4020.
		assertTrue(bob.await(4020).xml.contains("Name=\"MyCluster\""));
		String xml = "<root><Cluster ID=\"" + c.id + "\" Type=\"2\" AreaID=\"0\" OwnerID=\"100\" IsVerify=\"0\" Name=\"Ours\" Bulletin=\"\" Description=\"all of us\" FaceShow=\"\"/></root>";
		// modify_cluster returns 0 for alice's own cluster and 1 for Team (77), owned by carol,
		// whose name stays unchanged.
		assertEquals(0, Platform.mInstance.modify_cluster(xml));
		assertTrue(bob.call("DownloadCluster").xml.contains("Type=\"2\" Name=\"Ours\" Bulletin=\"\" Description=\"all of us\""));
		assertEquals(1, Platform.mInstance.modify_cluster(xml.replace("ID=\"" + c.id, "ID=\"77")));
		assertEquals("Team", server.area(Clusters.class).clusters.get(77).name);
	}
}
