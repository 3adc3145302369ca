/*
 * Tests the cloud contacts screen end to end: listing the phone's contacts from host.contacts,
 * adding one, backing up to and restoring from the server's Contacts handler, and handing dial and
 * SMS intents to other apps. open logs in and waits for the activity. backup reads what the server
 * stored for a user id, and lastExternal returns the latest intent the app sent outside itself.
 * Contact lists are compared as name,number lines.
 */
package com.cloud.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import com.CaldeDor.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Contacts;
import standin.Handler;

public class CloudContactsTest extends AppTest {

	/** Logs in and opens Cloud Contact once the phone's contacts are loaded. */
	private void open(String id, String pwd) {
		login(id, pwd);
		host.tap("btnCloudContact");
		host.waitFor("activity: com.cloud.contact.CloudContactsActivity");
		// 800 ms lets the phone's contact list load before the tests read the screen.
		host.settle(800);
	}

	private String backup(int uid) {
		// Finds the Contacts handler among the server's handlers; gives null when there is none or
		// the user has no backup.
		for (Handler h : server.handlers)
			if (h instanceof Contacts)
				return ((Contacts) h).backups.get(uid);
		return null;
	}

	private Intent lastExternal() {
		// Throws if no outside intent has been sent yet, so the tests check the list first when
		// that can happen.
		return host.external.get(host.external.size() - 1);
	}

	@Test
	public void listsThePhonesContacts() {
		host.contacts.add("Ann", "555");
		open("100", "aaa");
		// Rows appear in host.screen() as "[id] value" lines, each child indented under its row.
		assertTrue(host.screen().contains("[textName] Ann\n  [textNumber] 555"));
		assertTrue(host.find("checkBox").isShown());
	}

	@Test
	public void addsAContactToThePhone() {
		open("100", "aaa");
		host.tap("btnAdd");
		host.type("edIP", "Bob");
		host.tap("btnOk");
		// without a number the dialog stays and nothing is saved
		assertTrue(host.find("edPort").isShown());
		host.type("edPort", "777");
		host.tap("btnOk");
		// The new contact is on the phone, one line per contact.
		assertEquals("Bob,777\n", host.contacts.list());
		assertTrue(host.screen().contains("[textName] Bob\n  [textNumber] 777"));
		// Leaving and reopening the screen must load the new contact from the phone again.
		host.back();
		host.tap("btnCloudContact");
		host.waitFor("777");
	}

	@Test
	public void backsUpThePhonesContacts() {
		host.contacts.add("Ann", "555");
		host.contacts.add("Bob", "777");
		open("100", "aaa");
		host.tap("btnUpload");
		// Waits for the success toast before reading the server's copy, which lists the contacts
		// in phone order.
		host.waitFor("toast: 备份成功");
		assertEquals("Ann,555\nBob,777\n", backup(100));
	}

	@Test
	public void refusesAnEmptyBackup() {
		open("100", "aaa");
		host.tap("btnUpload");
		// An empty phone list gives a refusal toast, sends nothing, and leaves no progress dialog
		// showing.
		host.waitFor("toast: 联系人不能为空");
		assertNull(backup(100));
		assertFalse(host.screen().contains("正在备份联系人..."));
	}

	@Test
	public void leavingDuringABackupAndARestoreCrashesNothing() {
		host.contacts.add("Ann", "555");
		open("200", "bbb");
		// the server answers only once the screen is gone
		synchronized (server) {
			host.tap("btnUpload");
			host.tap("btnDownload");
			host.tap("btnBack");
		}
		// Once the lock is released, a second lets the queued replies arrive; the upload still
		// lands, and no recorded crash may come from com.cloud.contact.
		host.settle(1000);
		assertEquals("Ann,555\n", backup(200));
		for (Throwable t : host.crashes)
			assertFalse(Log.getStackTraceString(t), Log.getStackTraceString(t).contains("com.cloud.contact"));
	}

	@Test
	public void restoresTheContactsThePhoneLacks() {
		host.contacts.add("Ann", "555");
		open("200", "bbb");
		host.tap("btnDownload");
		host.waitFor("toast: 恢复成功");
		host.waitFor("[textName] Zed\n  [textNumber] 999");
		// The restore adds only the contact the phone lacks and does not duplicate the one it
		// already has.
		assertEquals("Ann,555\nZed,999\n", host.contacts.list());
		boolean progress = false;
		// Any dialog shown during the test with the restore progress title counts, even if it was
		// already dismissed.
		for (Dialog d : ShadowDialog.getShownDialogs())
			progress |= "正在恢复联系人...".equals(String.valueOf(shadowOf(d).getTitle()));
		assertTrue(progress);
	}

	@Test
	public void restoresANameThatHoldsAComma() {
		// bob's other phone backed up a name with a comma
		user(200, "bbb").call("UploadContacts", "Doe, Jo,777\n");
		open("200", "bbb");
		host.tap("btnDownload");
		host.waitFor("[textName] Doe, Jo\n  [textNumber] 777");
		assertEquals("Doe, Jo,777\n", host.contacts.list());
	}

	@Test
	public void restoreWithoutABackupFails() {
		host.contacts.add("Ann", "555");
		open("100", "aaa");
		host.tap("btnDownload");
		// Restoring with nothing stored gives the failure toast and leaves the phone's list as it
		// was.
		host.waitFor("toast: 恢复失败");
		assertEquals("Ann,555\n", host.contacts.list());
	}

	@Test
	public void dialsTheTickedContact() {
		host.contacts.add("Ann", "555");
		open("100", "aaa");
		// Ticking the checkbox selects the only contact for the dial screen.
		host.tap("checkBox");
		host.tap("btnDial");
		host.waitFor("activity: com.cloud.contact.CloudContactsDialCall");
		assertEquals("555", ((TextView) host.find("phonenumber")).getText().toString());
		host.tap("callp");
		// The call button leaves the app with ACTION_CALL on a tel: URI of the ticked number.
		assertEquals(Intent.ACTION_CALL, lastExternal().getAction());
		assertEquals("tel:555", lastExternal().getDataString());
	}

	@Test
	public void textsTheTickedContactOnly() {
		host.contacts.add("Ann", "555");
		open("100", "aaa");
		host.tap("btnSms");
		// With no contact ticked, only a toast appears and no intent leaves the app.
		host.waitFor("toast: 请选择一个联系人");
		assertTrue(host.external.isEmpty());
		host.tap("checkBox");
		host.tap("btnSms");
		assertEquals(Intent.ACTION_SENDTO, lastExternal().getAction());
		assertEquals("smsto:555", lastExternal().getDataString());
		// The SMS intent carries a preset body in the sms_body extra.
		assertEquals("你好。。。", lastExternal().getStringExtra("sms_body"));
	}
}
