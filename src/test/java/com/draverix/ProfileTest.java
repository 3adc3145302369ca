/*
 * Drives alice's (100) profile screens through `host` and checks each change both on screen and in
 * `server.users`: the profile fields, a new face from the gallery, the camera or the built-in set,
 * a picture that cannot be read, a face set from another connection, and the business card.
 * Gallery and camera answers come from picture(), which copies a drawable PNG to a temp file, so a
 * test can later check that the source bytes were left as they were. Face changes are confirmed
 * through a message 2010 awaited on bob's connection, so bob connects with user() before alice
 * changes anything. cardRow relies on edit() to find the text field inside the dialog a card row
 * opens.
 */
package com.draverix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.CaldeDor.AppTest;
import com.CaldeDor.R;
import com.rensabex.Platform;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.ServerClient;
import standin.Wire;

/**
 * My profile (settings → Full), face (tap the face: built-in, gallery, camera) and business card
 * (settings → Card). Every test logs in as alice: the app's static roster outlives a test.
 */
public class ProfileTest extends AppTest {

	/** A picture the phone's gallery or camera gives: a copy of a placeholder PNG. */
	private static String picture() throws Exception {
		// Every gallery and camera test gets drawable h005 unless it names another one.
		return picture("h005");
	}

	private static String picture(String drawable) throws Exception {
		// createTempFile already creates an empty file here, so the copy below needs
		// REPLACE_EXISTING or Files.copy would throw FileAlreadyExistsException.
		File f = File.createTempFile("pic", ".png");
		f.deleteOnExit();
		Files.copy(new File("src/main/res/drawable/" + drawable + ".png").toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f.getPath();
	}

	/**
	 * Settings, then Full; waiting for "Alice Wong" holds the test until the server's profile data
	 * is on screen, so the asserts after it see loaded fields.
	 */
	private void openProfile() {
		login("100", "aaa");
		host.tap("btnSetup");
		host.tap("btnFull");
		host.waitFor("Alice Wong");
	}

	/**
	 * Depth-first search of the view tree that returns the first EditText it meets, or null when
	 * there is none; cardRow would then fail with a NullPointerException.
	 */
	private static EditText edit(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		// The instanceof test runs on every pass, so a leaf View ends the loop at once; a matching
		// child is searched a second time to return it, and both searches give the same view.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (edit(((ViewGroup) v).getChildAt(i)) != null)
				return edit(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** Taps a card row and types into the dialog it opens. */
	private void cardRow(String row, String text) {
		host.tap(row);
		// The dialog must be the one the tap just opened, so this relies on the tap opening it
		// before returning.
		Dialog d = ShadowDialog.getLatestDialog();
		edit(d.getWindow().getDecorView()).setText(text);
		host.tap("确定");
	}

	@Test
	public void showsMyFullProfileFromTheServer() {
		openProfile();
		String s = host.screen();
		// The whole screen is the failure message; each shown line reads "[viewId] text".
		assertTrue(s, s.contains("[tvIDValue] 100") && s.contains("[tvNicknameValue] alice") && s.contains("[tvSexValue] 女")
				&& s.contains("[tvAgeValue] 28") && s.contains("[tvCityValue] SZ"));
	}

	@Test
	public void changesMyFaceFromTheGalleryAndFriendsGetIt() throws Exception {
		// Bob connects before the change so the message 2010 pushed to friends reaches him.
		ServerClient bob = user(200, "bbb");
		openProfile();
		host.tap("btnFace");
		host.tap("btnGallery");
		String gallery = picture();
		byte[] original = Files.readAllBytes(new File(gallery).toPath());
		// The first pick answers the gallery request and the second answers the crop request with
		// drawable h001, so the saved face is the crop's result and not the gallery file.
		host.pick(gallery);
		// the crop
		host.pick(picture("h001"));
		ServerClient.Msg m = bob.await(2010);
		String name = server.users.get(100).faceFile;
		// The server keeps the face under a name of 32 lowercase hex digits plus ".jpg".
		assertTrue(name, name.matches("[0-9a-f]{32}\\.jpg"));
		assertTrue(m.xml, m.xml.contains("ImgIdx=\"255\" FileName=\"" + name + "\""));
		// Gives the app time to update its own record of the signed-in user before it is read.
		host.settle(300);
		assertEquals(name, Platform.mInstance.mSelf.mFaceFile);
		// Bob downloads the face into a fresh temp folder under the same name; comparing it with
		// alice's local copy shows the server holds exactly the bytes the app saved.
		File got = new File(Files.createTempDirectory("bob").toFile(), name);
		got.deleteOnExit();
		bob.call("DownloadFace", 100, got.getPath());
		assertArrayEquals(Files.readAllBytes(new File(Platform.mFilePath + "/face/" + name).toPath()), Files.readAllBytes(got.toPath()));
		// the gallery's picture is left as it was
		assertArrayEquals(original, Files.readAllBytes(new File(gallery).toPath()));
	}

	@Test
	public void aCancelledCameraOrCropChangesNothing() throws Exception {
		openProfile();
		host.tap("btnFace");
		host.tap("btnCamera");
		// Counts the external intents started so far; the camera request is one of them.
		int asked = host.external.size();
		host.cancel();
		// no crop of a picture that was never taken
		assertEquals(asked, host.external.size());
		host.tap("btnFace");
		host.tap("btnGallery");
		host.pick(picture());
		host.cancel();
		host.settle(500);
		// 3 is alice's face value before any change, so the server never received an update.
		assertEquals(3, server.users.get(100).face);
	}

	@Test
	public void aPictureThatCantBeReadIsRefused() throws Exception {
		// the phone's picture decoder refuses what is not a picture
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		openProfile();
		File text = File.createTempFile("note", ".jpg");
		text.deleteOnExit();
		Files.write(text.toPath(), "not a picture".getBytes());
		host.tap("btnFace");
		host.tap("btnGallery");
		// Once for the gallery request and once for the crop request, both answered with the text
		// file.
		host.pick(text.getPath());
		host.pick(text.getPath());
		host.waitFor("toast: 更换头像失败!");
		assertEquals(3, server.users.get(100).face);
	}

	@Test
	public void downloadsMyFaceSetOnAnotherPhoneAtLogin() throws Exception {
		// A second connection as alice herself uploads a face under a foreign path; only the file
		// name f1.png is expected to reach the app's own face folder at the next login.
		ServerClient other = user(100, "aaa");
		byte[] face = Files.readAllBytes(new File(picture()).toPath());
		other.call("UploadFace", "/elsewhere/face/f1.png", Wire.b64(face));
		openProfile();
		assertArrayEquals(face, Files.readAllBytes(new File(Platform.mFilePath + "/face/f1.png").toPath()));
	}

	@Test
	public void changesMyFaceWithTheCamera() throws Exception {
		ServerClient bob = user(200, "bbb");
		openProfile();
		host.tap("btnFace");
		host.tap("btnCamera");
		// The camera intent's EXTRA_OUTPUT names the file the photo goes to; the server's face
		// file must carry the same name.
		Uri out = host.external.get(host.external.size() - 1).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The first pick answers the camera request, the second answers the crop request.
		host.pick(picture());
		host.pick(picture());
		bob.await(2010);
		assertEquals(new File(out.getPath()).getName(), server.users.get(100).faceFile);
	}

	@Test
	public void choosesABuiltInFaceThatShowsInNewChatRows() throws Exception {
		ServerClient bob = user(200, "bbb");
		openProfile();
		host.tap("btnFace");
		host.tap("btnHead");
		GridView grid = (GridView) host.find("skinGrid");
		// Grid position 1; the asserts below expect it to show in chat rows as drawable h002.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		host.settle(300);
		// A built-in face is pushed with an empty FileName.
		assertTrue(bob.await(2010).xml.contains("ImgIdx=\"1\" FileName=\"\""));
		assertEquals(1, server.users.get(100).face);
		// Two backs lead from the face chooser and the profile back to the main screen.
		host.back();
		host.back();
		host.tap("btnRoster");
		host.tap("Friends");
		host.tap("bob --- 在线");
		host.type("text_editor", "hi");
		host.tap("btnSend");
		// to_face is the sender's face on the row just sent; Robolectric's shadow records which
		// resource it was made from.
		ImageView face = (ImageView) host.find("to_face");
		assertEquals(R.drawable.h002, shadowOf(face.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void addsMyCardThenModifiesItAndAFriendGetsIt() {
		login("100", "aaa");
		host.tap("btnSetup");
		host.tap("btnCard");
		// The first save while alice has no card shows the "add" toast; the second, below, shows
		// the "modify" toast.
		cardRow("btnName", "Ann");
		cardRow("btnCompany", "ACME");
		host.tap("btnOk");
		host.waitFor("toast: 添加电子名片成功!");
		host.back();
		host.tap("btnCard");
		// Waiting for ACME confirms the reopened card loaded the saved values before Title is
		// edited, so the saved card keeps Name and Company.
		host.waitFor("ACME");
		cardRow("btnTitle", "Boss");
		host.tap("btnOk");
		host.waitFor("toast: 修改电子名片成功!");
		// Bob reads alice's card through the server, which shows the card was stored and not only
		// shown.
		ServerClient.Msg card = user(200, "bbb").call("GetUserCard", 100);
		assertEquals(100, card.dwToID);
		assertTrue(card.xml, card.xml.contains("Name=\"Ann\" Company=\"ACME\"") && card.xml.contains("Title=\"Boss\""));
	}
}
