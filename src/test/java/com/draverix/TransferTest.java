/*
 * Runs alice in the app against bob and others connected as ServerClient, checking files sent both
 * ways, refusals and stops from either side, offline files, voice and video messages and the
 * custom data TestCode sends. Remote users act through call(...) and are observed through await on
 * message IDs; the two static helpers split messages 2026 by dwCommon, -1 meaning a progress
 * report and any other value a file offer. bytes(n) gives a known repeating pattern, so every
 * received file or played sound is compared byte for byte. signIn waits for the main screen before
 * a test goes on, and last() reads the chat rows kept for user 200.
 */
package com.draverix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.CaldeDor.AppTest;
import com.common.ChatMessage;
import com.common.FileManager;
import com.main.CaldeDor;
import com.rensabex.Platform;
import com.rensabex.TestCode;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.ServerClient;
import standin.Wire;

/** Files, offline files, short voice and video messages and custom data between two users. */
public class TransferTest extends AppTest {

	/**
	 * Status texts of a chat row; STOP is matched as the end of a row's time text.
	 */
	static final String FINISH = "文件传输完成", STOP = "文件传输已终止";

	void signIn(String id, String pwd) {
		login(id, pwd);
		// Waits at most 200 × 50 ms = 10 s for the recent list, the sign that login has finished;
		// on timeout it returns without failing.
		for (int i = 0; i < 200 && !CaldeDor.mInstance.mRecentListView.isShown(); i++)
			host.settle(50);
	}

	void openBob() {
		host.tap("btnRoster");
		host.waitFor("Friends");
		host.tap("Friends");
		// A row reads nickname plus online mark, so bob must already be connected with user(200,
		// ...).
		host.tap("bob --- 在线");
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) i;
		return b;
	}

	/** The newest row of the chat with bob. */
	static ChatMessage last() {
		// Throws when the chat has no rows yet, since index -1 is not valid.
		List<ChatMessage> rows = PeerManager.getPeer(200).getMessages();
		return rows.get(rows.size() - 1);
	}

	/** The next progress report (2026 with dwCommon -1) the client gets with that action. */
	static ServerClient.Msg progress(ServerClient c, String action) {
		ServerClient.Msg m;
		do {
			m = c.await(2026);
		} while (m.dwCommon != -1 || !m.xml.startsWith(action + "\r\n"));
		return m;
	}

	/** The next file offer (2026 with a dwCommon other than -1) the client gets. */
	static ServerClient.Msg offer(ServerClient c) {
		ServerClient.Msg m;
		do {
			m = c.await(2026);
		} while (m.dwCommon == -1);
		return m;
	}

	/** Bob offers a file; alice is asked whether to take it. */
	long offer(ServerClient bob, String name, int size) {
		// The value AskSendFile returns is the task number, which StopFileTask can take later; the
		// prompt names sender 200 and the file.
		long task = bob.call("AskSendFile", 100, 0, "/bob/" + name, Wire.b64(bytes(size))).value;
		host.waitFor("有来自用户200的文件[" + name + "]");
		return task;
	}

	@Test
	public void sendsAPickedFileThatTheFriendAccepts() throws Exception {
		ServerClient bob = user(200, "bbb");
		File bobDir = Files.createTempDirectory("bob").toFile();
		// Files bob accepts land under this folder, in file_recv.
		bob.call("SetUserPath", bobDir.getPath());
		signIn("100", "aaa");
		// The file sits in the app's own folder so the FileManager lists it.
		Files.write(new File(Platform.mFilePath, "doc.pdf").toPath(), bytes(3000));
		openBob();
		host.tap("btnMore");
		host.tap("文件");
		assertTrue(host.top() instanceof FileManager);
		host.tap("doc.pdf");
		assertTrue(host.top() instanceof PeerChatDialog);
		host.find("发送文件: doc.pdf");
		host.find("btnStop");
		host.find("progressBar");

		ServerClient.Msg offer = offer(bob);
		assertTrue(offer.xml.contains("FileName=\"doc.pdf\""));
		// Bob accepts by echoing the offer's dwFromDev and the low 16 bits of dwToID, plus a path
		// under his folder.
		bob.call("AgreeRecvFile", 100, offer.dwFromDev, offer.dwToID & 0xFFFF, bobDir + "/file_recv/doc.pdf");
		host.waitFor(FINISH);
		assertArrayEquals(bytes(3000), Files.readAllBytes(new File(bobDir, "file_recv/doc.pdf").toPath()));
	}

	@Test
	public void acceptsAFileAndOpensItOnceDone() throws Exception {
		ServerClient bob = user(200, "bbb");
		signIn("100", "aaa");
		openBob();
		offer(bob, "x.zip", 2048);
		host.tap("接收");
		host.waitFor(FINISH);
		// Bob's side must also get the Finish report, not only alice's screen.
		progress(bob, "Finish");
		File got = new File(Platform.mFilePath, "file_recv/x.zip");
		assertArrayEquals(bytes(2048), Files.readAllBytes(got.toPath()));
		// A finished row shows 100 percent and hides its stop button.
		assertEquals(100, last().getProgress());
		assertFalse(last().btnStop.isShown());

		host.tap("contactIcon");
		// Tapping the finished row's icon starts ACTION_VIEW on the received path, with the type
		// taken from the .zip extension.
		Intent view = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(got.getPath(), view.getData().getPath());
		assertEquals("application/zip", view.getType());

		// the same name again is kept apart
		bob.call("AskSendFile", 100, 0, "/bob/x.zip", Wire.b64(bytes(10)));
		// A second file of the same name is saved as x(1).zip, leaving the first file untouched.
		host.waitFor("有来自用户200的文件[x(1).zip]");
		host.tap("接收");
		host.waitFor("接收文件: x(1).zip");
	}

	@Test
	public void refusingAFileTellsTheSender() {
		ServerClient bob = user(200, "bbb");
		signIn("100", "aaa");
		openBob();
		offer(bob, "y.txt", 10);
		host.tap("拒绝");
		progress(bob, "Stop");
		// A refused file is never written and its row is removed.
		assertFalse(new File(Platform.mFilePath, "file_recv/y.txt").exists());
		assertFalse(host.screen().contains("y.txt"));
	}

	@Test
	public void eitherSideStopsATransfer() throws Exception {
		ServerClient bob = user(200, "bbb");
		signIn("100", "aaa");
		openBob();
		// alice, receiving, stops
		offer(bob, "big.bin", 4 << 20);
		host.tap("接收");
		host.waitFor("接收文件: big.bin");
		host.tap("btnStop");
		host.waitFor("您已经终止了文件传输");
		progress(bob, "Stop");
		assertFalse(new File(Platform.mFilePath, "file_recv/big.bin").exists());

		// alice, sending, stops
		Files.write(new File(Platform.mFilePath, "big.iso").toPath(), bytes(4 << 20));
		host.tap("btnMore");
		host.tap("文件");
		host.tap("big.iso");
		ServerClient.Msg offer = offer(bob);
		// The path is never written; bob only needs to accept so the sending can start.
		bob.call("AgreeRecvFile", 100, 0, offer.dwToID & 0xFFFF, "/nowhere/big.iso");
		// 4 << 20 bytes reads as "4.00 MB" once the sending row shows its size.
		host.waitFor("4.00 MB");
		host.tap("btnStop");
		progress(bob, "Stop");

		// bob, sending, stops
		offer(bob, "big.avi", 4 << 20);
		host.tap("接收");
		// Bob stops with the task number shown on alice's newest row.
		bob.call("StopFileTask", 100, last().getTaskID());
		host.waitFor(STOP);

		// a file withdrawn before it was accepted ends as stopped
		long task = offer(bob, "late.txt", 10);
		bob.call("StopFileTask", 100, task);
		host.tap("接收");
		host.waitFor("接收文件: late.txt");
		host.settle(500);
		assertTrue(last().getTime().endsWith(STOP));
	}

	@Test
	public void aFileLeftWhileOfflineIsFetchedAtLogin() throws Exception {
		ServerClient bob = user(200, "bbb");
		// Left while alice is offline; login fetches it without any tap, so the file exists before
		// the chat is opened.
		bob.call("UploadFile", 100, 0, "/bob/r.txt", "", Wire.b64(bytes(100)));
		signIn("100", "aaa");
		host.settle(1000);
		assertArrayEquals(bytes(100), Files.readAllBytes(new File(Platform.mFilePath, "file_recv/r.txt").toPath()));
		openBob();
		host.find("接收文件: r.txt");
		host.waitFor(FINISH);
	}

	@Test
	public void aVoiceMessagePlaysAndAVideoMessageIsFetched() throws Exception {
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects every write to any AudioTrack, so played can be compared with the 1600 bytes
		// sent.
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				played.write(data, 0, data.length);
			}
		});
		ServerClient bob = user(200, "bbb");
		signIn("100", "aaa");
		bob.call("SendShortAudio", 100, 10, "/bob/v.pcm", Wire.b64(bytes(1600)));
		// Up to 100 × 50 ms = 5 s for all 1600 bytes to be played.
		for (int i = 0; i < 100 && played.size() < 1600; i++)
			host.settle(50);
		assertArrayEquals(bytes(1600), played.toByteArray());

		bob.call("SendShortVideo", 100, 10, "/bob/c.mp4", "/bob/c.amr", Wire.b64(bytes(500)), Wire.b64(bytes(50)));
		File video = new File(Platform.mFilePath, "video/c.mp4"), sound = new File(Platform.mFilePath, "video/c.amr");
		// The sound file is written last, so its full length of 50 means both files are complete.
		for (int i = 0; i < 100 && sound.length() < 50; i++)
			host.settle(50);
		assertArrayEquals(bytes(500), Files.readAllBytes(video.toPath()));
		assertEquals(50, sound.length());
		host.settle(500);
		// Fetching the video must leave the main screen on top.
		assertTrue(host.top() instanceof CaldeDor);
	}

	@Test
	public void testCodeSendsVoiceVideoAndCustomDataToTheOtherUser() throws Exception {
		// the microphone gives 8000 samples a second
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					// At 8000 samples a second, size samples take size / 8 ms: 1600 samples sleep
					// 200 ms, so recording runs near real time.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
				}
				// Every read reports a full buffer.
				return size;
			}
		});
		// All three receivers connect before bob signs in; the asserts expect the video at erin,
		// the custom data at alice and the voice at frank.
		ServerClient alice = user(100, "aaa"), erin = user(102, "eee"), frank = user(1056693000, "fff");
		File frankDir = Files.createTempDirectory("frank").toFile();
		frank.call("SetUserPath", frankDir.getPath());
		signIn("200", "bbb");
		long start = System.currentTimeMillis();
		TestCode.askShortAudio(0);
		TestCode.askShortVideo(0);
		TestCode.sendCustomData();
		ServerClient.Msg video = erin.await(2060);
		assertEquals(200, video.dwFromID);
		assertTrue(video.xml.contains("<FileName>a.jpg</FileName>"));
		ServerClient.Msg custom = alice.await(2056);
		assertEquals("<root><action>this is custom data.</action></root>", custom.xml);

		// Waits until 19 s after the requests before awaiting the voice, giving the recording that
		// long to run.
		Thread.sleep(Math.max(0, 19000 - (System.currentTimeMillis() - start)));
		ServerClient.Msg voice = frank.await(2058);
		assertEquals(200, voice.dwFromID);
		// Removing the XML tags leaves only the clip's path.
		File clip = new File(voice.xml.replaceAll("</?\\w+>", ""));
		// The clip must lie two folder levels below frankDir.
		assertEquals(frankDir, clip.getParentFile().getParentFile());
		// about 20 s of 8 kHz 16-bit sound
		assertTrue(clip.length() > 250000 && clip.length() < 400000);
	}
}
