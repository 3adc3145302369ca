/*
 * Drives a friend's profile screens and the friend-request flow between alice (100), bob (200) and
 * carol (300) on the seeded server. Profile tests open bob's menu from alice's roster. Request
 * tests type a number and a note into the add dialog, then read what carol's client receives as
 * code 2000 (request) or 2002 (agreement). Server results are checked in the server.users friend
 * maps, whose values differ between the two sides of a new friendship.
 */
package com.draverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.main.RosterApp;
import com.other.MessageNotify;

import org.junit.Test;

import standin.ServerClient;

/** A friend's profile, memo, full profile and card (C7-C10); friend requests (D1-D3). */
public class PeerTest extends RosterApp {

	/** alice opens bob's profile from the roster */
	private void profile() {
		roster("100", "aaa");
		host.tap("Friends");
		// No client logs bob in here, so his row reads offline.
		menu("bob --- 离线", "个人信息");
	}

	@Test
	public void showsAFriendsProfile() {
		profile();
		assertShows("activity: com.draverix.PeerSimpInfo");
		assertShows("[tvNickName] bob\n  [tvSignature] hey");
		assertShows("[btnDelete] 删除好友");
	}

	@Test
	public void setsAMemoNameAlsoForTheNextLogin() {
		profile();
		host.tap("备注名称");
		host.type("editText", "Bobby");
		host.tap("btnOk");
		host.waitFor("修改备注名称成功");
		host.back();
		assertShows("[name] Bobby --- 离线");
		// alice's next login must carry the memo name beside bob's nickname.
		assertTrue(nextLogin(100, "aaa").contains("NickName=\"bob\" MemoName=\"Bobby\""));
	}

	@Test
	public void showsTheFullProfile() {
		profile();
		host.tap("详细资料");
		assertShows("[tvIDValue] 200");
		assertShows("[tvNameValue] Bob Li");
		assertShows("[tvSexValue] 男");
		assertShows("[tvAgeValue] 30");
		assertShows("[tvCountryValue] CN\n  省份\n  [tvProvinceValue] GD\n  城市\n  [tvCityValue] SZ");
	}

	@Test
	public void showsTheCard() {
		profile();
		host.tap("电子名片");
		assertShows("activity: com.draverix.PeerCard");
		assertShows("[tvCompanyValue] ACME");
		assertShows("[tvEmailValue] bob@example.invalid");
	}

	/** bob asks someone from the main screen's "+" */
	private void ask(String id, String text) {
		host.tap("btnAdd");
		host.type("edIP", id);
		host.type("edPort", text);
		host.tap("btnOk");
	}

	@Test
	public void sendsAFriendRequest() {
		ServerClient carol = user(300, "ccc");
		login("200", "bbb");
		ask("300", "hi carol");
		String xml = carol.await(2000).xml;
		assertTrue(xml, xml.contains("ID=\"200\" NickName=\"bob\"") && xml.contains(">hi carol</Brief>"));
	}

	@Test
	public void refusesRequestsToSelfFriendsAndNoNumber() {
		login("200", "bbb");
		// Asking for oneself, for an existing friend or with an empty number each gives its own
		// notice and leaves the dialog open.
		ask("200", "");
		host.waitFor("不能添加自己为好友");
		ask("100", "");
		host.waitFor("该用户已经是您的好友");
		ask("", "");
		host.waitFor("号码不能为空");
		assertShows("添加好友");
	}

	@Test
	public void answersARequestKeptWhileOffline() {
		ServerClient carol = user(300, "ccc");
		carol.call("AskFriend", 200, "hi bob");
		// With auto-login off, bob logs in from the login screen, and the request kept while he
		// was offline appears after that.
		setting("AutoLogin", false);
		host.start();
		host.type("EdUserID", "200");
		host.type("EdUserPwd", "bbb");
		host.tap("btnLogin");
		host.waitFor("附言  :  hi bob");
		assertShows("[tvUserID] 用户  :  carol");
		// Choosing Friends and confirming adds carol there, so the group then counts 1 online of
		// 2.
		host.tap("我的好友");
		host.tap("Friends");
		host.tap("btnOk");
		assertTrue(carol.await(2002).xml.contains("ID=\"200\" NickName=\"bob\""));
		host.tap("btnRoster");
		host.tap("Friends");
		assertShows("[groupName] Friends\n  [groupCount] 1/2\n  [name] carol --- 在线");
		// The friend entry for the pair is 1 on bob's side and 0 on carol's.
		assertEquals(Integer.valueOf(1), server.users.get(200).friends.get(300));
		assertEquals(Integer.valueOf(0), server.users.get(300).friends.get(200));
	}

	@Test
	public void listsAPendingRequestOnTheNotifyScreen() {
		ServerClient carol = user(300, "ccc");
		login("200", "bbb");
		carol.call("AskFriend", 200, "hi bob");
		host.waitFor("附言  :  hi bob");
		host.launch(new Intent(host.app, MessageNotify.class));
		host.settle(300);
		assertShows("activity: com.other.MessageNotify\n  [name] carol\n  [signature] hi bob");
	}

	@Test
	public void addsTheFriendWhoAgreed() {
		ServerClient carol = user(300, "ccc");
		login("200", "bbb");
		ask("300", "hi carol");
		carol.await(2000);
		carol.call("AgreeFriend", 200, 1);
		// carol's agreement notice names her number, and after OK she is listed under 我的好友 with 0
		// on bob's side.
		host.waitFor("附言  :  用户[300]同意加您为好友!");
		host.tap("btnOk");
		host.tap("btnRoster");
		assertShows("[groupName] 我的好友\n  [groupCount] 1/1");
		host.tap("我的好友");
		assertShows("[name] carol --- 在线");
		assertEquals(Integer.valueOf(0), server.users.get(200).friends.get(300));
	}
}
