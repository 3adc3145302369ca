package com.main;

import static org.junit.Assert.assertTrue;

import com.CaldeDor.AppTest;
import com.draverix.PeerManager;

import org.junit.Before;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;

import standin.Host;
import standin.ServerClient;

/**
 * The roster tests' base: each test starts as a new process of the app would, without the
 * groups and peers an earlier test left in the app's statics. A tall screen shows whole groups.
 */
@Config(qualifiers = "h1200dp")
public abstract class RosterApp extends AppTest {

	@Before
	public void newProcess() throws Exception {
		RosterManager.mGroupArray.clear();
		RosterManager.mActionGroup.clear();
		PeerManager.mAskFriend.clear();
		Field peers = PeerManager.class.getDeclaredField("mPeerUsers");
		peers.setAccessible(true);
		((Map<?, ?>) peers.get(null)).clear();
	}

	/** Logs in and, once the login has finished (the app then shows its recent tab), opens the roster tab. */
	protected void roster(String id, String password) {
		login(id, password);
		for (int i = 0; i < 200 && !CaldeDor.mInstance.mRecentListView.isShown(); i++)
			host.settle(50);
		host.tap("btnRoster");
	}

	/** Ends the app (a new process) and logs in again. */
	protected void relogin(String id, String password) throws Exception {
		host.close();
		newProcess();
		host = new Host("127.0.0.1", server.port());
		roster(id, password);
	}

	/** Long-presses a roster row and picks an entry of its menu. */
	protected void menu(String row, String entry) {
		host.longPress(row);
		host.tap(entry);
	}

	protected void assertShows(String text) {
		assertTrue(host.screen(), host.screen().contains(text));
	}

	/** The groups (1011) and friends (1013) the server sends at the user's next login. */
	protected String nextLogin(int id, String password) {
		ServerClient c = user(id, password);
		return c.await(1011).xml + c.await(1013).xml;
	}
}
