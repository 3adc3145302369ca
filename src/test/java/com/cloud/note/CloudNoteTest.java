/*
 * Tests the cloud notes screens against the server's Notes handler, which freshApp finds before
 * each test. They cover listing classes and their notes, downloading and caching bodies, writing,
 * renaming, deleting, searching and refreshing. Helpers open the screen as user 100, check the
 * order of rows in host.screen(), long-press a row to pick a context menu entry, and read a view's
 * text by id. In the server data, Work is class 3 and Home is class 5.
 */
package com.cloud.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.CaldeDor.AppTest;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import standin.Handler;
import standin.Notes;

public class CloudNoteTest extends AppTest {

	private Notes notes;

	@Before
	public void freshApp() {
		// Runs after AppTest's startServer, since JUnit runs a superclass's @Before methods first;
		// notes stays null if there is no Notes handler.
		for (Handler h : server.handlers)
			if (h instanceof Notes)
				notes = (Notes) h;
	}

	private void open() {
		login("100", "aaa");
		host.tap("btnCloudNote");
		// The default class's name on screen marks the class list as loaded.
		host.waitFor("默认分类");
	}

	private void openWork() {
		open();
		host.tap("Work");
		host.waitFor("plan");
	}

	/** The note as the server holds it for alice, or null. */
	private Notes.Note note(int classId, String title) {
		// The notes map is keyed by title; a missing class makes this throw NullPointerException
		// instead of returning null.
		return notes.noteClass(100, classId, null).notes.get(title);
	}

	/** The texts show on the screen in this order. */
	private void inOrder(String... texts) {
		String s = host.screen();
		int at = -1;
		for (String t : texts) {
			int i = s.indexOf("  " + t + "\n", at + 1);
			assertTrue(t + " in order on\n" + s, i > at);
			at = i;
		}
	}

	private void menu(String row, String entry) {
		host.longPress(row);
		host.tap(entry);
	}

	private String text(String id) {
		return ((TextView) host.find(id)).getText().toString();
	}

	@Test
	public void showsTheClassesWithTheDefaultLast() {
		open();
		// The default class sorts last, after the server's own classes.
		inOrder("Work", "Home", "默认分类");
	}

	@Test
	public void opensAClassToItsNotes() {
		openWork();
		inOrder("Work", "todo", "plan", "Home");
	}

	@Test
	public void downloadsANoteThenReadsItFromTheCache() {
		openWork();
		host.tap("todo");
		// A note not yet downloaded labels btnMdf for download rather than editing.
		assertEquals("下载", text("btnMdf"));
		host.tap("btnMdf");
		host.waitFor("toast: 下载完成");
		assertTrue(host.screen().contains("activity: com.cloud.note.CloudNoteRead\n  [txTitle] todo\n  [txBody] buy milk"));
		// Opened again, the note comes from the phone's cache with no download toast, and its text
		// survives a rotation.
		host.back();
		host.tap("todo");
		assertTrue(host.screen().contains("activity: com.cloud.note.CloudNoteRead\n  [txTitle] todo\n  [txBody] buy milk"));
		host.rotate();
		assertTrue(host.screen().contains("activity: com.cloud.note.CloudNoteRead\n  [txTitle] todo\n  [txBody] buy milk"));
	}

	@Test
	public void aNoteThatFailedToDownloadIsDownloadedAgain() {
		openWork();
		// deleted on another phone while the list shows it
		notes.noteClass(100, 3, null).notes.remove("todo");
		host.tap("todo");
		host.tap("btnMdf");
		// The failure must not mark the note as downloaded: the button still offers a download.
		host.waitFor("toast: 下载失败");
		host.tap("todo");
		assertEquals("下载", text("btnMdf"));
		// a search result that fails the same way
		host.tap("btnFind");
		host.type("", "bob");
		host.tap("确定");
		// Removed after the search results show, so opening that result fails to download.
		notes.noteClass(100, 3, null).notes.remove("plan");
		host.tap("plan");
		host.waitFor("toast: 下载失败");
		host.tap("plan");
		assertEquals("下载", text("btnMdf"));
	}

	@Test
	public void writesANote() {
		openWork();
		host.tap("btnAdd");
		host.tap("新建笔记");
		host.type("edTitle", "a/b");
		host.type("edPort", "x");
		host.tap("btnOk");
		// A slash in the title is refused, a duplicate title next; only a new title saves.
		host.waitFor("toast: 标题不能包含下列非法字符");
		host.type("edTitle", "todo");
		host.tap("btnOk");
		host.waitFor("toast: 可能存在标题同名的笔记");
		host.type("edTitle", "idea");
		host.tap("btnOk");
		host.waitFor("activity: com.cloud.note.CloudNoteActivity");
		inOrder("Work", "todo", "plan", "idea", "Home");
		// The stored body gets a {timestamp,Beijing} header in front of the typed text.
		assertTrue(note(3, "idea").body.matches("\\{\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,Beijing\\}x"));
	}

	@Test
	public void editsANotesTitle() {
		openWork();
		host.tap("todo");
		// The first btnMdf downloads the note; after going back, the second opens the editor for
		// it.
		host.tap("btnMdf");
		host.back();
		host.tap("btnMdf");
		// The edit form must keep both title and body through a rotation.
		host.rotate();
		assertEquals("todo", text("edTitle"));
		assertEquals("buy milk", text("edPort"));
		host.type("edTitle", "chores");
		host.tap("btnOk");
		inOrder("Work", "chores", "plan", "Home");
		assertNull(note(3, "todo"));
		// Renaming keeps the stored body with its original header, and the old title is gone from
		// the server.
		assertEquals("{2024-01-01 10:00:00,Beijing}buy milk", note(3, "chores").body);
	}

	/** Leaves the notes and opens Work again: the list comes from the note index kept on the phone. */
	private void reopenWork() {
		host.back();
		host.tap("btnCloudNote");
		host.waitFor("默认分类");
		// No wait follows the tap; callers check the list with inOrder.
		host.tap("Work");
	}

	private void addNote(String title) {
		host.tap("btnAdd");
		host.tap("新建笔记");
		host.type("edTitle", title);
		host.tap("btnOk");
	}

	@Test
	public void theNoteIndexKeepsNamesThatStandInsideOthers() {
		openWork();
		addNote("do");
		reopenWork();
		inOrder("Work", "todo", "plan", "do", "Home");
		// Opening and going back leaves the note selected for btnDel and btnMdf.
		host.tap("do");
		host.back();
		host.tap("btnDel");
		host.tap("确定");
		reopenWork();
		inOrder("Work", "todo", "plan", "Home");
		addNote("do");
		host.tap("do");
		host.back();
		host.tap("btnMdf");
		host.type("edTitle", "dot");
		host.tap("btnOk");
		reopenWork();
		inOrder("Work", "todo", "plan", "dot", "Home");
	}

	@Test
	public void deletesTheSelectedNote() {
		openWork();
		host.tap("plan");
		host.tap("btnDel");
		host.tap("确定");
		// The note is gone both from the screen and from the server.
		assertFalse(host.screen().contains("plan"));
		assertNull(note(3, "plan"));
		inOrder("Work", "todo", "Home");
	}

	@Test
	public void longPressActsOnThePressedNote() {
		openWork();
		host.tap("todo");
		// The long-pressed row is acted on, not the row selected just before.
		menu("plan", "删除笔记");
		host.tap("确定");
		assertNull(note(3, "plan"));
		inOrder("Work", "todo", "Home");
		menu("todo", "修改笔记");
		// Editing a note that was never downloaded is refused with a toast.
		host.waitFor("toast: 请点击下载按钮下载此笔记后，才能进行修改");
	}

	@Test
	public void addsAClass() {
		open();
		host.tap("btnAdd");
		host.tap("新建分类");
		host.type("", "Garden");
		host.tap("确定");
		// The new class is listed after the default class.
		inOrder("Work", "Home", "默认分类", "Garden");
		// The id the app keeps for the new class must be the one the server stores it under.
		for (Map.Entry<Integer, String> c : CloudNoteManager.mNoteClass.entrySet())
			if (c.getValue().equals("Garden"))
				assertEquals("Garden", notes.noteClass(100, c.getKey(), null).title);
		// Makes sure the loop above found the class at all, since with no match it checks nothing.
		assertTrue(CloudNoteManager.mNoteClass.containsValue("Garden"));
	}

	@Test
	public void renamesTheLongPressedClassButNotTheDefault() {
		open();
		host.tap("Work");
		menu("Home", "修改分类");
		host.type("Home", "House");
		host.tap("确定");
		inOrder("Work", "House", "默认分类");
		// Home is class 5 on the server.
		assertEquals("House", notes.noteClass(100, 5, null).title);
		menu("默认分类", "修改分类");
		// The default class cannot be renamed.
		host.waitFor("toast: 系统分类不能修改");
	}

	@Test
	public void deletesAClassButNotTheDefault() {
		open();
		menu("Home", "删除分类");
		host.tap("确定");
		assertFalse(host.screen().contains("Home"));
		assertNull(notes.noteClass(100, 5, null));
		menu("默认分类", "删除分类");
		host.waitFor("toast: 系统分类不能删除");
		inOrder("Work", "默认分类");
	}

	@Test
	public void searchesNotesAndOpensAResult() {
		open();
		host.tap("btnFind");
		host.type("", "zzz");
		host.tap("确定");
		// A search with no match opens no result dialog.
		assertFalse(host.screen().contains("查询结果"));
		host.tap("btnFind");
		host.type("", "milk");
		host.tap("确定");
		inOrder("[alertTitle] 查询结果", "[text1] todo");
		host.tap("todo");
		// A result that is not cached is downloaded on opening; the second time, the cached note
		// opens in CloudNoteItem instead of CloudNoteRead.
		host.waitFor("toast: 下载完成");
		assertTrue(host.screen().contains("activity: com.cloud.note.CloudNoteRead\n  [txTitle] todo\n  [txBody] buy milk"));
		host.back();
		host.tap("btnFind");
		host.type("", "milk");
		host.tap("确定");
		host.tap("todo");
		assertTrue(host.screen().contains("activity: com.cloud.note.CloudNoteItem\n  [tvTitle] todo\n  [tvMessage] buy milk"));
	}

	@Test
	public void refreshesNotesAndClassesFromTheServer() {
		openWork();
		// Changes made on the server after the list loaded show only after the refresh entries.
		notes.noteClass(100, 7, "Later");
		notes.note(100, 3, "fresh", "2024-02-02 10:00:00", "{2024-02-02 10:00:00,Beijing}new");
		menu("Work", "刷新笔记");
		inOrder("Work", "todo", "plan", "fresh", "Home");
		menu("Work", "刷新分类");
		// The new class 7 is listed before the default class.
		inOrder("Work", "Home", "Later", "默认分类");
	}
}
