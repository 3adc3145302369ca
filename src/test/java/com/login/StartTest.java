package com.login;

import static org.junit.Assert.assertTrue;

import com.CaldeDor.AppTest;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void logsInAndShowsTheRoster() {
		login("100", "aaa");
		System.out.println(host.screen());
		host.tap("btnRoster");
		System.out.println(host.screen());
		assertTrue(host.screen().contains("alice --- 在线"));
	}
}
