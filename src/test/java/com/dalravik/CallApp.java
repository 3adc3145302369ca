/*
 * Shared base for the call tests. Before each test it clears MyActivityManager's static instance
 * by reflection, and after each it stops any call recorder. Its helpers log alice in, open a chat,
 * start a call and read what the friend's client receives, so event() and gets() expect the friend
 * to be connected through user().
 */
package com.dalravik;

import com.CaldeDor.AppTest;
import com.main.MyActivityManager;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;

import standin.ServerClient;

/** The call tests' base: alice (the app) and a friend played through the server stand-in's client. */
public abstract class CallApp extends AppTest {

	/** The tracker of the activity in front registers itself once a process, as a new process would. */
	@Before
	public void newTracker() throws Exception {
		// Setting the private static field to null makes the next screen register a fresh tracker,
		// so no tracker carries over from an earlier test.
		Field f = MyActivityManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The app's process ends, and with it the thread of a call's microphone. */
	@After
	public void endRecorder() {
		if (AudioCallManager.mInstance != null)
			AudioCallManager.mInstance.stopRecorder();
		// The 100 ms settle gives the recorder's thread time to finish before the next test.
		host.settle(100);
	}

	/** Alice logs in and opens the chat with a friend of the roster group. */
	protected void chat(String group, String friend) {
		login("100", "aaa");
		host.tap("btnRoster");
		host.waitFor(group);
		host.tap(group);
		host.tap(friend);
	}

	/** The audio (语音) or video (视频) call of the open chat's More grid. */
	protected void call(String kind) {
		host.tap("btnMore");
		host.tap(kind);
	}

	/** The next call event the client gets from that user: "E user media event value1 value2". */
	protected static String event(ServerClient c, int from) {
		return String.join(" ", c.await("E", from).f);
	}

	/** Runs the app until the text has left the screen (10 s at most). */
	protected void gone(String text) {
		for (int i = 0; i < 500 && host.screen().contains(text); i++)
			host.settle(20);
		assertFalse(host.screen(), host.screen().contains(text));
	}

	/** Whether the client gets a frame of that media (0 audio, 1 video) in the next half second. */
	protected boolean gets(ServerClient c, int media) {
		// Clearing first means only frames pushed during the 500 ms settle are counted; field 1 of
		// an S message holds the media.
		c.pushes.clear();
		host.settle(500);
		for (ServerClient.Msg m : c.pushes)
			if (m.kind.equals("S") && m.i(1) == media)
				return true;
		return false;
	}
}
