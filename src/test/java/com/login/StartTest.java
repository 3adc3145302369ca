/*
 * Covers the login screen (Splash) and Register: form login and its server error codes, an
 * unreachable server, auto-login on and off, account switching, nickname login with the DZ
 * setting, the server port setting, registration, exit and being logged out by a login elsewhere.
 * form() turns AutoLogin off before the app starts so the form waits for input, and loginWith
 * fills that form and taps login. Most failures are produced through the test server:
 * server.stop(), a second connection for the same user, or a wrong port in the saved preferences.
 */
package com.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.CaldeDor.AppTest;
import com.main.CaldeDor;
import com.other.ConfigDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.ServerClient;

public class StartTest extends AppTest {

	private void form() {
		// Set before host.start(), since the app reads it at start.
		setting("AutoLogin", false);
		host.start();
		host.settle(200);
	}

	private void loginWith(String id, String password) {
		host.type("EdUserID", id);
		host.type("EdUserPwd", password);
		host.tap("btnLogin");
	}

	@Test
	public void logsInWithNumberAndPasswordAndShowsTheRoster() {
		user(200, "bbb");
		login("100", "aaa");
		assertTrue(host.screen().contains("[tvSignature] hi there"));
		host.tap("btnRoster");
		// groupCount reads online/total: Work has only the offline carol, Friends has bob, who is
		// connected.
		host.waitFor("[groupName] Work\n  [groupCount] 0/1");
		host.waitFor("[groupName] Friends\n  [groupCount] 1/1");
		host.tap("Friends");
		host.tap("Work");
		host.waitFor("[name] bob --- 在线");
		host.waitFor("[name] carol --- 离线");
	}

	@Test
	public void refusesAWrongPasswordAndUnknownAccountWithTheServersCode() {
		form();
		loginWith("100", "nope");
		// Codes 2 and 1 come from the server; after both the form stays on Splash.
		host.waitFor("登录失败(错误码:2)");
		loginWith("999", "aaa");
		host.waitFor("登录失败(错误码:1)");
		assertEquals(Splash.class, host.top().getClass());
	}

	@Test
	public void tellsWhenTheServerIsNotRunning() {
		// Stopped before the app starts, so the first connection attempt fails.
		server.stop();
		form();
		loginWith("100", "aaa");
		host.waitFor("与服务器连接失败，请确认网络是否有防火墙开启或请您稍后重试登录");
	}

	@Test
	public void autoLoginOpensTheMainScreenWithoutATap() {
		// Without form(), AutoLogin is left as it is and the app logs in with no tap.
		host.start();
		host.waitFor("正在进行自动登录，请稍候 ... ...");
		host.waitFor("alice --- 在线");
	}

	@Test
	public void autoLoginOffKeepsTheForm() {
		form();
		host.settle(1000);
		assertEquals(Splash.class, host.top().getClass());
	}

	@Test
	public void switchesAccountFromTheStatusMenuWithoutAutoLogin() {
		ServerClient carol = user(300, "ccc");
		login("100", "aaa");
		// Turned on after login, to show that switching account does not auto-login.
		setting("AutoLogin", true);
		host.tap("tvStatus");
		host.tap("切换帐号");
		host.settle(1000);
		// turned, the login form still waits for the account to switch to
		host.rotate();
		host.settle(1000);
		assertEquals(Splash.class, host.top().getClass());
		assertFalse(host.toasts.contains("正在进行自动登录，请稍候 ... ..."));
		// Carol's connection must get a message 504 from 100 after the switch.
		assertEquals(100, carol.await(504).dwFromID);
		loginWith("200", "bbb");
		loggedIn();
		host.tap("btnRoster");
		host.tap("Friends");
		assertTrue(host.screen(), host.screen().contains("[tvStatus] bob --- 在线"));
		// Bob's roster: alice in Friends and offline, and no Work group at all.
		assertTrue(host.screen(), host.screen().contains("[groupName] Friends\n  [groupCount] 0/1\n  [name] alice --- 离线"));
		assertFalse(host.screen(), host.screen().contains("Work"));
	}

	@Test
	public void logsInByNicknameWithTheHashedPasswordInDzMode() {
		setting("DZ", true);
		form();
		loginWith("alice", "aaa");
		host.waitFor("alice --- 在线");
	}

	@Test
	public void settingsChangeTheServerForTheNextLoginAndCancelReturns() {
		// Port 1 is saved before start, so the first login below cannot connect.
		host.app.getSharedPreferences("QiyiccPrefsFile", 0).edit().putString("Port", "1").commit();
		form();
		loginWith("100", "aaa");
		host.waitFor("与服务器连接失败，请确认网络是否有防火墙开启或请您稍后重试登录");
		host.tap("btnSetup");
		host.tap("btnPort");
		// The field is found by its current text "1" and gets the live server port.
		host.type("1", String.valueOf(server.port()));
		host.tap("确定");
		host.tap("btnOk");
		assertEquals(Splash.class, host.top().getClass());
		host.tap("btnSetup");
		assertTrue(host.screen().contains("[etPort] " + server.port()));
		host.tap("btnCancel");
		// Cancel leaves Splash on top and keeps the port saved by Ok, so the next login connects.
		assertEquals(Splash.class, host.top().getClass());
		loginWith("100", "aaa");
		host.waitFor("alice --- 在线");
	}

	@Test
	public void registersANewAccountThatCanLogInLater() throws Exception {
		form();
		host.tap("btnRegister");
		assertEquals(Register.class, host.top().getClass());
		host.type("EdNickName", "erin");
		host.type("EdUserPwd", "pw1");
		host.type("EdVerifyPwd", "pw1");
		host.type("EdMobile", "13800000000");
		host.tap("ok");
		// The server gives the new account number 101, and the app then logs it in.
		host.waitFor("注册成功您的账号是：101");
		host.waitFor("erin --- 在线");
		// Registration creates the picture_recv folder in the app's file path.
		assertTrue(new java.io.File(com.rensabex.Platform.mFilePath, "picture_recv").isDirectory());
		restart();
		form();
		loginWith("101", "pw1");
		host.waitFor("erin --- 在线");
	}

	@Test
	public void registerRefusesAnEmptyNicknameAndMismatchedPasswords() {
		form();
		host.tap("btnRegister");
		host.type("EdUserPwd", "pw1");
		host.type("EdVerifyPwd", "pw1");
		host.tap("ok");
		// The empty nickname is checked first; with a nickname set, mismatched passwords are
		// refused next.
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		host.type("EdNickName", "erin");
		host.type("EdVerifyPwd", "pw2");
		host.tap("ok");
		assertEquals("密码设置不一致", ShadowToast.getTextOfLatestToast());
		assertFalse(server.users.containsKey(101));
		// the server is not running: nothing is sent and the screen says so
		server.stop();
		host.type("EdVerifyPwd", "pw1");
		host.tap("ok");
		host.waitFor("与服务器连接失败，请确认网络是否有防火墙开启或请您稍后重试登录");
		assertEquals(Register.class, host.top().getClass());
	}

	@Test
	public void exitFromTheMainScreenEndsTheApp() {
		login("100", "aaa");
		host.back();
		assertEquals(ConfigDialog.class, host.top().getClass());
		host.tap("btnExit");
		SecurityManager before = System.getSecurityManager();
		final int[] status = { -1 };
		// Catches System.exit: records its code and throws so the test process keeps running; the
		// empty checkPermission lets every other check pass, including restoring the old manager
		// in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			host.tap("确定");
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals(0, status[0]);
		// The main activity is gone or finishing.
		assertTrue(CaldeDor.mInstance == null || CaldeDor.mInstance.isFinishing());
	}

	@Test
	public void tellsALoginElsewhereThenLogsInAgainAndTellsALostServer() {
		login("100", "aaa");
		// A second connection as 100 forces the app offline.
		user(100, "aaa");
		host.waitFor("您的帐号在别处登录，已被迫下线");
		host.back();
		host.tap("btnCancel");
		assertEquals(Splash.class, host.top().getClass());
		loginWith("200", "bbb");
		loggedIn();
		assertTrue(host.screen(), host.screen().contains("[tvStatus] bob --- 在线"));
		// Losing the server after login shows the disconnect notice.
		server.stop();
		host.waitFor("与服务器的连接已断开");
	}
}
