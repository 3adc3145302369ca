/*
 * Drives the Find screen through the UI host against the test server and checks what it lists for
 * a search by user number, a search by nickname, the paged list of online users, and a cluster
 * search by name or number. The find helper types into edFind, taps one search button and settles
 * so the answer can arrive, and text reads any TextView by id. Results are rows such as
 * "carol(300) --- 在线": the name, the number, and online (在线) or offline (离线). A row's tap opens
 * either a friend request or the cluster join dialog, with the number in edIP.
 */
package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.CaldeDor.AppTest;

import org.junit.Test;

import standin.ServerClient;

/**
 * Find (main screen → Find): users by number, by nickname, online users, clusters. Every test
 * logs in as bob: the app's static roster outlives a test within this class.
 */
public class FindTest extends AppTest {

	/**
	 * Every search goes through the same edFind box, so the button tapped picks the kind of
	 * search; the 800 ms settle gives the request time to be answered before the next step.
	 */
	private void find(String value, String row) {
		host.type("edFind", value);
		host.tap(row);
		host.settle(800);
	}

	private String text(String id) {
		return ((TextView) host.find(id)).getText().toString();
	}

	@Test
	public void findsAUserByNumberAndAsksToBeFriends() {
		user(300, "ccc");
		login("200", "bbb");
		host.tap("btnFind");
		find("300", "btnUserID");
		// "查询完毕(n)" reads "search finished (n)", with n the number of matches, here one.
		host.waitFor("查询完毕(1)");
		assertTrue(host.screen().contains("carol(300) --- 在线"));
		// For a user result the signature view holds the sex, here 女 (female), not a signature
		// text.
		assertEquals("女", text("signature"));
		host.tap("carol(300) --- 在线");
		// carol is not bob's friend, so her row opens the friend request with her number in edIP.
		assertEquals("300", text("edIP"));
	}

	@Test
	public void refusesANumberThatIsNotNumericAndFindsNoOneForAnUnknownOne() {
		login("200", "bbb");
		host.tap("btnFind");
		find("3x", "btnUserID");
		// "3x" is not a number: tvUserID stays empty, and no count label is awaited.
		assertEquals("", text("tvUserID"));
		find("999", "btnUserID");
		host.waitFor("查询完毕(0)");
	}

	@Test
	public void findsUsersByNicknameAndAsksOnlyThoseNotFriends() {
		ServerClient c = new ServerClient();
		c.connect("127.0.0.1", server.port(), 1000);
		// 30 guests sharing one prefix fill a full page, so the label reads "点击继续(30)" (tap to
		// continue) instead of finished.
		for (int i = 0; i < 30; i++)
			c.call("AskRegister", "guest" + i, "", "pw", "");
		login("200", "bbb");
		host.tap("btnFind");
		find("guest", "btnUserName");
		host.waitFor("点击继续(30)");
		// a new name is searched from its first page
		find("L", "btnUserName");
		// Typing "L" starts over at the first page rather than the guests' next one, and finds two
		// users.
		host.waitFor("查询完毕(2)");
		// carol is offline here because this test never connects her.
		assertTrue(host.screen().contains("carol(300) --- 离线"));
		assertEquals("", text("tvUserID"));
		// alice is bob's friend: no request
		host.tap("alice(100) --- 离线");
		assertFalse(host.screen().contains("添加好友"));
		host.tap("carol(300) --- 离线");
		assertEquals("300", text("edIP"));
	}

	@Test
	public void browsesOnlineUsersPageByPage() {
		login("200", "bbb");
		for (int i = 0; i < 10; i++) {
			ServerClient c = new ServerClient();
			c.connect("127.0.0.1", server.port(), 1000);
			c.call("AskRegister", "guest" + i, "", "pw", "");
			// Each guest takes its number from the 5001 reply to its registration and logs in with
			// it, so with bob 11 users are online.
			int id = c.await(5001).dwFromID;
			c.call("VerifyLogin", id, String.valueOf(id), "pw", 0, 3);
		}
		host.tap("btnFind");
		host.tap("btnOnline");
		// The first page shows 10 of the 11; guest0 got number 101.
		host.waitFor("点击继续(10/11)");
		assertTrue(host.screen().contains("guest0(101) --- 在线"));
		// The second tap loads the next page, which holds only bob and replaces the first, so
		// guest0 is gone.
		host.tap("btnOnline");
		host.waitFor("查询完毕(11/11)");
		assertTrue(host.screen().contains("bob(200) --- 在线"));
		assertFalse(host.screen().contains("guest0(101)"));
	}

	@Test
	public void findsAClusterByNumberOrNameAndOpensTheJoinDialog() {
		login("200", "bbb");
		host.tap("btnFind");
		find("tea", "btnClusterName");
		// "tea" matches names regardless of case, so both "Tea lovers" and "Team" are listed.
		host.waitFor("Tea lovers");
		assertTrue(host.screen().contains("Team"));
		find("77", "btnClusterID");
		host.waitFor("carol's team");
		// The number search replaces the name results.
		assertFalse(host.screen().contains("Tea lovers"));
		host.tap("Team");
		host.waitFor("加入群");
		// Tapping a cluster row opens the join dialog (加入群) with the cluster's number, 77, in
		// edIP.
		assertEquals("77", text("edIP"));
	}
}
