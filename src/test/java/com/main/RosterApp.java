/*
 * Base for the roster tests: a tall screen (h1200dp) shows whole groups, and its helpers log in
 * and open the roster tab, restart and log in again, pick long-press menu entries, check the
 * screen text and read what the server sends a fresh connection of a user at login.
 */
package com.main;

import static org.junit.Assert.assertTrue;

import com.CaldeDor.AppTest;

import org.robolectric.annotation.Config;


import standin.ServerClient;

/**
 * The roster tests' base. A tall screen shows whole groups.
 */
@Config(qualifiers = "h1200dp")
public abstract class RosterApp extends AppTest {

	/** Logs in and, once the login has finished (the app then shows its recent tab), opens the roster tab. */
	protected void roster(String id, String password) {
		login(id, password);
		host.tap("btnRoster");
	}

	/** Ends the app (a new process) and logs in again. */
	protected void relogin(String id, String password) throws Exception {
		restart();
		roster(id, password);
	}

	/** Long-presses a roster row and picks an entry of its menu. */
	protected void menu(String row, String entry) {
		host.longPress(row);
		host.tap(entry);
	}

	protected void assertShows(String text) {
		// The whole screen is the failure message.
		assertTrue(host.screen(), host.screen().contains(text));
	}

	/** The groups (1011) and friends (1013) the server sends at the user's next login. */
	protected String nextLogin(int id, String password) {
		// A new connection as that user; its 1011 and 1013 messages show what the server now
		// stores for the next login.
		ServerClient c = user(id, password);
		return c.await(1011).xml + c.await(1013).xml;
	}
}
