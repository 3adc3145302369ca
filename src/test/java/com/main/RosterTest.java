/*
 * Checks the roster tab's long-press menus, both on screen and in the server's stored groups and
 * friends: adding, renaming and deleting groups, the refusals for a duplicate name, a group with
 * members or the default group, a mass message to one group, deleting a friend and moving friends
 * between groups. RosterApp's helpers open the tab; nextLogin and server.users show that a change
 * outlives the session.
 */
package com.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.ServerClient;

/** The roster tab's long-press menus: groups (C1-C4) and friends (C5, C6). */
public class RosterTest extends RosterApp {

	private void addGroup(String name) {
		menu("Friends", "添加分组");
		host.type("", name); // the dialog's only field, empty
		host.tap("确定");
	}

	@Test
	public void addsAGroup() {
		roster("100", "aaa");
		addGroup("Family");
		host.waitFor("创建组成功");
		assertShows("[groupName] Family\n  [groupCount] 0/0");
		// The new group is stored under key 3 in alice's groups.
		assertEquals("Family", server.users.get(100).groups.get(3));
	}

	@Test
	public void renamesAGroupAlsoForTheNextLogin() throws Exception {
		roster("100", "aaa");
		menu("Work", "重命名");
		host.type("Work", "Job");
		host.tap("确定");
		host.waitFor("修改组成功");
		assertShows("[groupName] Job");
		// After a new process the renamed group still comes from the server.
		relogin("100", "aaa");
		assertShows("[groupName] Job");
		assertFalse(host.screen().contains("Work"));
	}

	@Test
	public void deletesAnEmptyGroup() {
		roster("100", "aaa");
		addGroup("Tmp");
		host.waitFor("Tmp");
		menu("Tmp", "删除分组");
		host.tap("确定");
		host.waitFor("删除组成功");
		assertFalse(host.screen().contains("Tmp"));
		assertFalse(server.users.get(100).groups.containsValue("Tmp"));
	}

	@Test
	public void refusesADuplicateNameAndDeletingAFullOrTheDefaultGroup() {
		roster("200", "bbb"); // bob: alice in Friends, his default group empty
		addGroup("Friends");
		host.waitFor("Friends已存在！");
		menu("Friends", "删除分组");
		host.tap("确定");
		host.waitFor("组内联系人必须为空");
		menu("我的好友", "删除分组");
		host.tap("确定");
		host.waitFor("此组不能删除");
		host.settle(300);
		// Bob's groups are unchanged: only Friends under key 1; the default group shows on screen
		// but is not in this map.
		assertEquals("{1=Friends}", server.users.get(200).groups.toString());
		assertShows("[groupName] 我的好友");
	}

	@Test
	public void massMessageReachesTheGroupOnlyAndOfflineFriendsLater() {
		ServerClient bob = user(200, "bbb");
		ServerClient carol = user(300, "ccc");
		roster("100", "aaa");
		menu("Friends", "群发消息");
		// The dialog lists only Friends' members, so carol, in Work, is absent.
		assertShows("[GmiUserName] bob");
		assertFalse(host.screen().contains("carol"));
		host.type("GmEdit", "hi friends");
		host.tap("GmBtnOk");
		assertTrue(bob.await(2008).xml.contains("hi friends"));
		host.settle(500);
		// Carol, outside Friends, must have received no 2008 at all.
		for (ServerClient.Msg m : carol.pushes)
			assertTrue(m.wMsgID != 2008);
		menu("我的好友", "群发消息");
		host.type("GmEdit", "hi dave");
		host.tap("GmBtnOk");
		host.settle(500);
		// Dave (400) is offline and gets the message as 1034 once he connects.
		assertTrue(user(400, "ddd").await(1034).xml.contains("hi dave"));
	}

	@Test
	public void deletesAFriend() {
		roster("100", "aaa");
		host.tap("Friends");
		// Bob is not connected here, so his row reads offline.
		menu("bob --- 离线", "删除用户");
		host.tap("确定");
		assertFalse(host.screen().contains("bob"));
		assertShows("[groupName] Friends\n  [groupCount] 0/0");
		// The server no longer sends bob at alice's next login.
		assertFalse(nextLogin(100, "aaa").contains("NickName=\"bob\""));
	}

	@Test
	public void movesAFriendAndKeepsTheGroupWhenItIsTheSame() {
		user(200, "bbb");
		user(300, "ccc");
		roster("100", "aaa");
		host.tap("Friends");
		menu("bob --- 在线", "转到别组");
		host.tap("Work");
		host.waitFor("服务器已移动联系人"); // after the app's own "成功移动联系人到Work"
		host.tap("Work");
		// Both moved friends are online: 2 of 2.
		assertShows("[groupName] Work\n  [groupCount] 2/2\n  [name] bob --- 在线");
		// carol comes second: moving her into her own group must leave bob in place
		menu("carol --- 在线", "转到别组");
		host.tap("Work");
		// Carol, moved last, is listed first, and bob keeps his place below her.
		assertShows("[groupName] Work\n  [groupCount] 2/2\n  [name] carol --- 在线\n  [signature] hello all\n  [name] bob --- 在线");
		String next = nextLogin(100, "aaa");
		assertTrue(next.contains("ID=\"200\" NickName=\"bob\"") && next.contains("GroupID=\"2\""));
		// The server's friends map puts bob (200) in group 2.
		assertEquals(Integer.valueOf(2), server.users.get(100).friends.get(200));
	}
}
