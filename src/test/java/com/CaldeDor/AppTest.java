/*
 * Base class for end-to-end tests that run the app under Robolectric against a local Server and
 * drive its screens through Host. startServer creates a new server and host for each test, and
 * stop closes both. newProcess clears the app's static state before every Host is created. restart
 * repeats that against the same server, so server-side data survives the restart. Helpers log in
 * through the form, write preferences and connect extra users as ServerClient sessions.
 */
package com.CaldeDor;

import com.cloud.note.CloudNoteManager;
import com.draverix.PeerManager;
import com.main.CaldeDor;
import com.main.RosterManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

import standin.Host;
import standin.Server;
import standin.ServerClient;

/**
 * The app from its start (Splash) through the phone stand-in, against the server stand-in
 * started on a free port with the seed data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Server server;
	protected Host host;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port; server.port() reports the port chosen.
		server = new Server("stubs/seed.txt").listen(0);
		// Cleared before the Host is built, so the app sees no state left from an earlier test.
		newProcess();
		host = new Host("127.0.0.1", server.port());
	}

	/**
	 * The app keeps its state in statics, which outlive a test in this JVM: each test, and each
	 * restart, begins without them, as a new process of the app would.
	 */
	private static void newProcess() throws Exception {
		RosterManager.mGroupArray.clear();
		RosterManager.mActionGroup.clear();
		PeerManager.mAskFriend.clear();
		// mPeerUsers is reached by reflection with access checks turned off, and the cast treats
		// it as a Map.
		Field peers = PeerManager.class.getDeclaredField("mPeerUsers");
		peers.setAccessible(true);
		((Map<?, ?>) peers.get(null)).clear();
		CaldeDor.mSkinIdx = 0;
		CloudNoteManager.mNoteClass.clear();
		CloudNoteManager.mBookItems.clear();
		CloudNoteManager.mNoteItems.clear();
	}

	/** Ends the app and starts it again as a new process, with the same server. */
	protected void restart() throws Exception {
		host.close();
		newProcess();
		host = new Host("127.0.0.1", server.port());
	}

	@After
	public void stop() {
		host.close();
		server.stop();
	}

	protected void setting(String key, boolean value) {
		// Writes into the app's preference file with commit, so the value is stored before the app
		// starts and reads it.
		host.app.getSharedPreferences("QiyiccPrefsFile", 0).edit().putBoolean(key, value).commit();
	}

	/** Starts the app with auto-login off and logs in through the login form. */
	protected void login(String id, String password) {
		setting("AutoLogin", false);
		// The preference is set before start, so the app launches with auto-login off.
		host.start();
		host.settle(200);
		host.type("EdUserID", id);
		host.type("EdUserPwd", password);
		host.tap("btnLogin");
		loggedIn();
	}

	/** Waits for the end of the login's roster (the app then shows its Recent tab). */
	protected void loggedIn() {
		// Polls up to 500 times at 20 ms, about ten seconds, for the main screen's recent list to
		// show, and then still requires the text " --- " to appear.
		for (int i = 0; i < 500 && (CaldeDor.mInstance == null || !CaldeDor.mInstance.mRecentListView.isShown()); i++)
			host.settle(20);
		host.waitFor(" --- ");
	}

	/** A second user, logged in through the server stand-in's client. */
	protected ServerClient user(int id, String password) {
		ServerClient c = new ServerClient();
		c.connect("127.0.0.1", server.port(), 1000);
		// AskLogin, then VerifyLogin, in that order with the same credentials; the client returned
		// stays connected for the test to call through.
		c.call("AskLogin", id, String.valueOf(id), password, 0, 3);
		c.call("VerifyLogin", id, String.valueOf(id), password, 0, 3);
		return c;
	}
}
