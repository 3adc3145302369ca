/*
 * Checks the main screen after login: status and signature changes pushed to friends as message
 * 2040, bulletins that take turns with the signature, the skin colour kept across restarts, roster
 * rows that follow friends' logon, status, face and logoff, and the enterprise directory loaded
 * branch by branch. enter() waits for the login's data before a test goes on, and restart(id,
 * password) starts a new process and enters again, which is how kept settings are checked. Colours
 * are read from pixel (0, 0) of a background or face bitmap.
 */
package com.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.AppTest;
import com.CaldeDor.R;

import org.junit.Test;
import org.robolectric.annotation.Config;


import standin.ServerClient;

/** The main screen: status, signature, bulletins, skin, live roster, enterprise directory. */
public class MainScreenTest extends AppTest {

	/** Logs in and lets the login's data come: the bulletins (500) follow the roster's end (what 5). */
	private void enter(String id, String password) {
		login(id, password);
		// Up to 200 × 50 ms = 10 s for a non-null mTimer, taken as the sign that the login's data
		// has come.
		for (int i = 0; i < 200 && CaldeDor.mInstance.mTimer == null; i++)
			host.settle(50);
	}

	private void restart(String id, String password) throws Exception {
		restart();
		enter(id, password);
	}

	private static int color(Drawable d) {
		// The mask drops alpha, leaving 0xRRGGBB.
		return ((BitmapDrawable) d).getBitmap().getPixel(0, 0) & 0xffffff;
	}

	/** The face shown in the roster or directory row whose name reads `name`. */
	private Bitmap face(String name) {
		// A roster or directory row is two levels above its name text.
		View row = (View) host.find(name).getParent().getParent();
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.contactIcon)).getDrawable()).getBitmap();
	}

	private String signatureLine() {
		return ((TextView) host.find("tvSignature")).getText().toString();
	}

	@Test
	public void statusIsShownAndToldToFriendsAndHideShowsOffline() {
		enter("100", "aaa");
		ServerClient bob = user(200, "bbb");
		host.tap("tvStatus");
		host.tap("忙碌");
		// Busy goes to bob as 2040 with dwCommon 1, Code 2 and the unchanged signature in Msg.
		assertTrue(host.screen().contains("[tvStatus] alice --- 忙碌"));
		ServerClient.Msg m = bob.await(2040);
		assertEquals(100, m.dwFromID);
		assertEquals(1, m.dwCommon);
		assertTrue(m.xml, m.xml.contains("Code=\"2\"") && m.xml.contains("Msg=\"hi there\""));

		// hide is the last entry; it reads offline, here and for friends
		host.tap("tvStatus");
		host.tap("离线");
		assertTrue(host.screen().contains("[tvStatus] alice --- 离线"));
		assertTrue(bob.await(2040).xml.contains("Code=\"0\""));
		ServerClient carol = user(300, "ccc");
		// Carol, logging in later, gets alice with State 0 in her friends list (1013).
		assertTrue(carol.await(1013).xml.matches(".*ID=\"100\"[^>]*State=\"0\".*"));
	}

	@Test
	public void signatureIsShownToldToFriendsAndKept() throws Exception {
		enter("100", "aaa");
		ServerClient bob = user(200, "bbb");
		host.tap("tvSignature");
		// The field is found by its current text, the signature from the server.
		host.type("hi there", "gone fishing");
		host.tap("确定");
		host.waitFor("[tvSignature] gone fishing");
		ServerClient.Msg m = bob.await(2040);
		// A signature change is pushed with dwCommon 0 and Code 1.
		assertEquals(0, m.dwCommon);
		assertTrue(m.xml, m.xml.contains("Code=\"1\"") && m.xml.contains("Msg=\"gone fishing\""));

		restart("100", "aaa");
		// After a restart the changed signature is still shown.
		assertEquals("gone fishing", signatureLine());
	}

	@Test
	public void typeOneBulletinsRotateWithTheSignature() {
		enter("100", "aaa");
		host.waitFor("[tvSignature] 公告 : Welcome aboard");
		// the next tick goes back to the signature: the type-2 bulletin is not shown
		long end = System.currentTimeMillis() + 8000;
		// Waits at most 8 s for the bulletin to give way; the next line fails if it never does.
		while (signatureLine().startsWith("公告 : Welcome") && System.currentTimeMillis() < end)
			host.settle(50);
		assertEquals("hi there", signatureLine());
		host.waitFor("[tvSignature] 公告 : Welcome aboard");
	}

	@Test
	public void chosenSkinIsAppliedAndKeptAcrossRestarts() throws Exception {
		enter("100", "aaa");
		// 0x1e5aa0 is the title colour before any skin is chosen.
		assertEquals(0x1e5aa0, color(host.find("relativeLayoutTitle").getBackground()));
		host.tap("imageSkin");
		GridView grid = (GridView) host.find("skinGrid");
		// Grid position 2 gives the colour 0xa0282d checked below.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		host.settle(300);
		assertTrue(host.top() instanceof CaldeDor);
		assertEquals(0xa0282d, color(host.find("relativeLayoutTitle").getBackground()));
		host.tap("imageSkin");
		// The skin screen's own header uses the chosen colour.
		assertEquals(0xa0282d, color(host.find("TvDialTime").getBackground()));
		host.tap("btnBack");

		restart("100", "aaa");
		assertEquals(0xa0282d, color(host.find("relativeLayoutTitle").getBackground()));
		// mSkinIdx holds the chosen position after a restart.
		assertEquals(2, CaldeDor.mSkinIdx);
	}

	@Test
	public void rosterShowsFriendsLogonStatusFaceAndLogoffAtOnce() {
		enter("100", "aaa");
		host.tap("btnRoster");
		host.tap("Friends");
		// Bob is not connected yet: 0 of 1 online.
		assertTrue(host.screen().contains("Friends\n  [groupCount] 0/1"));
		ServerClient bob = user(200, "bbb");
		host.waitFor("bob --- 在线");
		// Bob's connection updates the count with no tap.
		assertTrue(host.screen().contains("Friends\n  [groupCount] 1/1"));
		assertEquals(0x3cb44b, face("bob --- 在线").getPixel(0, 0) & 0xffffff);

		// Status 3 shows as 离开, with the new signature on the row.
		bob.call("ChangeStatus", 3, "away now", false);
		host.waitFor("bob --- 离开");
		assertTrue(host.screen().contains("[signature] away now"));
		// ChangeShow 4 changes bob's face to the colour checked below.
		bob.call("ChangeShow", 4, "");
		host.settle(500);
		assertEquals(0xf58231, face("bob --- 离开").getPixel(0, 0) & 0xffffff);

		bob.close();
		host.waitFor("bob --- 离线");
		assertTrue(host.screen().contains("Friends\n  [groupCount] 0/1"));
		// An offline face is drawn through a ColorMatrixColorFilter.
		assertTrue(shadowOf(face("bob --- 离线")).getDescription().contains("ColorMatrixColorFilter"));
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void enterpriseDirectoryComesDownByBranchAndOpensAChat() {
		user(300, "ccc");
		enter("200", "bbb");
		host.tap("btnEnterprise");
		host.waitFor("HQ");
		// A branch's rows come only after the branch is tapped.
		assertFalse(host.screen().contains("Sales"));
		host.tap("HQ");
		host.waitFor("carol --- 在线");
		host.waitFor("Sales");
		assertFalse(host.screen().contains("dave"));
		host.tap("Sales");
		host.waitFor("dave --- 离线");
		assertTrue(host.screen().contains("bob --- 在线"));
		host.tap("carol --- 在线");
		assertEquals("com.draverix.PeerChatDialog", host.top().getClass().getName());
	}
}
