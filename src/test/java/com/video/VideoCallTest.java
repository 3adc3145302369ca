/*
 * Tests one-to-one video calls: a call alice makes from a friend's chat, calls she answers or
 * refuses, and the mute buttons on the video screen. Each side's call events are read through
 * event(bob, 100) as "E 100 media code width height": code 0 rings with the frame size, 1 is
 * agreed, 3 refused, 4 ended, and 6 goes to whoever agreed. Frames are fed into the camera through
 * Robolectric's shadow and read back from the "S" stream of kind 1 that bob gets, while frames bob
 * sends are checked in the VideoFrameView's buffer. agreed and capturing poll because the screen
 * and the camera change on the app's own threads.
 */
package com.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;

import com.CaldeDor.R;
import com.dalravik.CallApp;
import com.draverix.PeerChatDialog;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import standin.ServerClient;
import standin.Wire;

/** Video calls from the chat's More grid and from a friend, and the video screen's buttons. */
public class VideoCallTest extends CallApp {

	/**
	 * The 320 x 240 size matches the size announced in the ring event and the size of the frames
	 * sent.
	 */
	static final int W = 320, H = 240;

	/** The camera of the open video screen, null while it captures nothing. */
	static Camera camera() {
		VideoService s = ReflectionHelpers.getField(VideoActivity.mInstance, "mVideoService");
		// Reaches the camera through the open VideoActivity's private service, so a video screen
		// must be showing.
		return s.mMediaCodec.mCamera.getCamera();
	}

	/** A picture of the camera (NV21, W x H) whose bytes count from `first`. */
	static byte[] picture(int first) {
		// An NV21 picture of W x H is W * H * 3 / 2 = 115200 bytes; picture(7) holds 7, 8, 9 and
		// so on, restarting every 97 bytes.
		byte[] p = new byte[W * H * 3 / 2];
		for (int i = 0; i < p.length; i++)
			p[i] = (byte) (first + i % 97);
		return p;
	}

	/** Waits for the video screen's buttons, shown once the call is agreed. */
	void agreed() {
		// Polls for up to 500 rounds of 20 ms, about 10 s; the finds after the loop then look for
		// all three buttons.
		for (int i = 0; i < 500 && VideoActivity.mInstance.findViewById(R.id.btnHangup).getVisibility() != View.VISIBLE; i++)
			host.settle(20);
		host.find("btnHangup");
		host.find("btnAudioMute");
		host.find("btnVideoMute");
	}

	/** Waits for the camera to capture. */
	Camera capturing() {
		// Returns whatever camera() gives after at most about 10 s, so a camera that never starts
		// reaches the caller as null.
		for (int i = 0; i < 500 && camera() == null; i++)
			host.settle(20);
		return camera();
	}

	@Test
	public void callsAFriendAndThePicturesGoBothWays() {
		ServerClient bob = user(200, "bbb");
		chat("Friends", "bob --- 在线");
		call("视频");
		assertTrue(host.top() instanceof VideoActivity);
		host.find("camera_preview");
		host.find("您正发起对此用户的视频呼叫");
		assertEquals(View.GONE, host.top().findViewById(R.id.btnHangup).getVisibility());
		// bob is asked once the preview is ready, told the size of the frames he will get
		assertEquals("E 100 1 0 320 240", event(bob, 100));
		// A refusal closes the video screen back to the peer chat.
		bob.call("RefuseCall", 100, 1);
		gone("您正发起对此用户的视频呼叫");
		assertTrue(host.top() instanceof PeerChatDialog);

		call("视频");
		assertEquals("E 100 1 0 320 240", event(bob, 100));
		assertEquals(0, bob.call("AgreeCall", 100, 1, 1).value);
		// bob agreed, so bob is the one who gets 6, the event that starts his camera.
		assertEquals("E 100 1 6 0 0", event(bob, 100));
		agreed();
		gone("您正发起对此用户的视频呼叫");
		// alice's camera reaches bob as the RGB565 frame of the size announced
		byte[] p = picture(7);
		capturing();
		shadowOf(camera()).invokePreviewCallback(p);
		byte[] frame = Wire.unb64(bob.await("S", 1).f[6]);
		// The 115200 picture bytes are padded with zeros to W * H * 2 = 153600, so the frame must
		// be the picture followed by 38400 zero bytes.
		assertArrayEquals(Arrays.copyOf(p, W * H * 2), frame);
		// bob's frames are drawn on alice's screen
		byte[] q = picture(3);
		// Builds a unit of the start code 0 0 0 1 followed by q; sending its full length lets all
		// of q reach the frame.
		byte[] unit = new byte[q.length + 4];
		unit[3] = 1;
		System.arraycopy(q, 0, unit, 4, q.length);
		bob.send("PutVideoStream", 1, unit.length, Wire.b64(unit));
		VideoFrameView view = (VideoFrameView) host.find("video_frame");
		// Waits up to about 2 s for the view to draw.
		for (int i = 0; i < 100 && !view.bplay; i++)
			host.settle(20);
		assertArrayEquals(Arrays.copyOf(q, W * H * 2), view.mPixel);

		host.tap("btnHangup");
		host.find("您想结束与用户[200]视频通话吗?");
		host.tap("结束");
		// Confirming with 结束 (end) sends bob event 4 and returns to the peer chat.
		assertEquals("E 100 1 4 0 0", event(bob, 100));
		assertTrue(host.top() instanceof PeerChatDialog);
	}

	@Test
	public void answersOrRefusesAFriendsVideoCall() {
		ServerClient bob = user(200, "bbb");
		login("100", "aaa");
		// Media 1 is a video call, which rings as 视频请求 (video request); 拒绝 refuses and sends bob
		// event 3.
		bob.call("AskCall", 100, 0, 1);
		host.waitFor("有来自用户200的视频请求？");
		host.tap("拒绝");
		assertEquals("E 100 1 3 0 0", event(bob, 100));

		bob.call("AskCall", 100, 0, 1);
		host.waitFor("有来自用户200的视频请求？");
		host.tap("接听");
		assertTrue(host.top() instanceof VideoActivity);
		// Answering with 接听 sends bob event 1.
		assertEquals("E 100 1 1 0 0", event(bob, 100));
		agreed();
		// The draw buffer is sized from the announced 320 x 240 as RGB565.
		assertEquals(W * H * 2, ((VideoFrameView) host.find("video_frame")).mPixel.length);
		// the camera starts when the server says so (6)
		shadowOf(capturing()).invokePreviewCallback(picture(1));
		assertEquals(W * H * 2, Wire.unb64(bob.await("S", 1).f[6]).length);

		bob.call("StopCall", 100, 1);
		// A stop from bob ends the call on alice's side with a notice and closes the video screen.
		host.waitFor("200和您的视频呼叫已结束");
		assertFalse(host.top() instanceof VideoActivity);
	}

	@Test
	public void theMuteButtonsStopTheSoundAndThePictureSent() {
		ServerClient bob = user(200, "bbb");
		login("100", "aaa");
		bob.call("AskCall", 100, 0, 1);
		host.waitFor("有来自用户200的视频请求？");
		host.tap("接听");
		agreed();
		capturing();
		assertTrue(gets(bob, 0));
		// The audio mute button toggles: the first tap must stop what the second restores.
		host.tap("btnAudioMute");
		assertFalse(gets(bob, 0));
		host.tap("btnAudioMute");
		assertTrue(gets(bob, 0));

		host.tap("btnVideoMute");
		// Video mute releases the camera; unmuting starts capture again, and its frames reach bob
		// once more as kind 1.
		assertEquals(null, camera());
		host.tap("btnVideoMute");
		shadowOf(capturing()).invokePreviewCallback(picture(1));
		assertTrue(gets(bob, 1));
	}
}
