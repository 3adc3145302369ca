/*
 * Drives audio calls end to end through the app's screen and a second user connected to the
 * server: alice (user 100) calls or is called by a friend. Each test checks both the screen and
 * the call events the friend's client receives as "E user media event v1 v2" strings. The event
 * field traced here is 0 when alice's call starts ringing, 1 when she answers, 3 when she refuses
 * and 4 when she cancels or hangs up. listen() must be registered before any sound is played, so
 * that every frame written to an AudioTrack lands in played; say() then compares that output byte
 * for byte.
 */
package com.dalravik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import standin.ServerClient;
import standin.Wire;

/** Audio calls from the chat's More grid and from a friend, and the in-call buttons. */
public class AudioCallTest extends CallApp {

	/**
	 * Screen texts matched as they stand: the line shown while alice's call rings, the
	 * incoming-call prompt naming user 200, and the notice shown when a call with user 200 ends.
	 */
	static final String RINGING = "您正发起对此用户的语音呼叫", ASKED = "有来自用户200的音频请求？", ENDED = "200和您的语音呼叫已结束";

	/** What alice's speaker plays, and on which stream it played last. */
	final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * Volume-control stream of the track written last, compared with AudioManager stream
	 * constants; it is written under the played lock.
	 */
	int stream;

	void listen() {
		// The listener hears every track the app writes to, and the lock keeps the bytes and the
		// stream consistent while say() reads them.
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				synchronized (played) {
					played.write(data, 0, data.length);
					stream = track.getAudioAttributes().getVolumeControlStream();
				}
			}
		});
	}

	/** Bob says 320 samples of one value; they reach alice's speaker as 16-bit little-endian PCM. */
	void say(ServerClient bob, int value) {
		// 640 bytes hold 320 two-byte samples, low byte first; for example, value 0x0102 gives the
		// byte pairs 0x02, 0x01.
		byte[] pcm = new byte[640];
		for (int i = 0; i < pcm.length; i += 2) {
			pcm[i] = (byte) value;
			pcm[i + 1] = (byte) (value >> 8);
		}
		// Earlier output is dropped so that only this frame is compared.
		synchronized (played) {
			played.reset();
		}
		// 320 matches the sample count of pcm, and the last field carries the frame as base64.
		bob.send("PutAudioStream", 1, 320, Wire.b64(pcm));
		// Waits at most 100 rounds of 20 ms (two seconds) for the 640 bytes to be played; the
		// array comparison then fails on any shorter or longer output.
		for (int i = 0; i < 100 && played.size() < 640; i++)
			host.settle(20);
		synchronized (played) {
			assertArrayEquals(pcm, played.toByteArray());
		}
	}

	@Test
	public void callsAnOnlineFriendNotAnOfflineOne() {
		ServerClient bob = user(200, "bbb");
		chat("Friends", "bob --- 在线");
		call("语音");
		host.find("用户(200)");
		host.find(RINGING);
		// The friend's client gets event 0 from user 100 when alice's call starts ringing.
		assertEquals("E 100 0 0 0 0", event(bob, 100));
		// bob refuses: the ringing ends
		bob.call("RefuseCall", 100, 0);
		host.waitFor(ENDED);
		assertFalse(host.screen().contains(RINGING));
		// alice cancels her call
		call("语音");
		host.tap("取消");
		assertFalse(host.screen().contains(RINGING));
		// The second call produces two events: 0 as it rings, then 4 when alice cancels it.
		assertEquals("E 100 0 0 0 0", event(bob, 100));
		assertEquals("E 100 0 4 0 0", event(bob, 100));

		host.tap("btnBack");
		host.tap("Work");
		host.tap("carol --- 离线");
		call("语音");
		// carol is offline, so the app shows its cannot-call text instead of ringing.
		host.waitFor("此用户不在线或隐身，不能呼叫");
		assertFalse(host.screen().contains(RINGING));
	}

	@Test
	public void choosesTheDeviceOfAFriendWithSeveral() {
		ServerClient carol = user(300, "ccc");
		chat("Work", "carol --- 在线");
		call("语音");
		// A device chooser lists Android and PC for carol, and ringing begins only after one is
		// tapped.
		host.find("选择呼叫对方那个设备");
		host.find("Android");
		host.tap("PC");
		host.find(RINGING);
		assertEquals("E 100 0 0 0 0", event(carol, 100));
	}

	@Test
	public void answersACallAndTheVoicesGoBothWays() {
		listen();
		ServerClient bob = user(200, "bbb");
		login("100", "aaa");
		bob.call("AskCall", 100, 0, 0);
		host.waitFor(ASKED);
		// Refusing sends event 3 to bob and removes the prompt.
		host.tap("拒绝");
		assertEquals("E 100 0 3 0 0", event(bob, 100));
		assertFalse(host.screen().contains(ASKED));

		bob.call("AskCall", 100, 0, 0);
		host.waitFor(ASKED);
		host.tap("接听");
		host.find("用户(200)");
		assertEquals("E 100 0 1 0 0", event(bob, 100));
		// alice's microphone reaches bob as 8 kHz 16-bit little-endian PCM, 320 samples a frame
		host.microphone = 0x1234;
		ServerClient.Msg m;
		// Frames recorded before the value changed may still arrive, so frames are skipped until
		// one starts with the low byte 0x34.
		do {
			m = bob.await("S", 0);
		} while (Wire.unb64(m.f[6])[0] != 0x34);
		// The first six fields must read S 0 1 0 0 100, with user 100 last; field 6 is the base64
		// frame.
		assertEquals("S 0 1 0 0 100", String.join(" ", Arrays.copyOf(m.f, 6)));
		assertEquals(640, Wire.unb64(m.f[6]).length);
		// The last byte is the high byte of the final sample, which confirms 640 bytes of 16-bit
		// little-endian audio.
		assertEquals(0x12, Wire.unb64(m.f[6])[639]);
		// bob is heard on the voice-call stream, and on the loudspeaker after 免提
		say(bob, 0x0102);
		assertEquals(AudioManager.STREAM_VOICE_CALL, stream);
		host.tap("免提");
		say(bob, 0x0304);
		assertEquals(AudioManager.STREAM_MUSIC, stream);
		// muted, alice sends nothing; unmuted, she does again
		host.tap("静音");
		assertFalse(gets(bob, 0));
		host.tap("静音");
		assertTrue(gets(bob, 0));

		host.tap("挂断");
		assertFalse(host.screen().contains("挂断"));
		assertEquals("E 100 0 4 0 0", event(bob, 100));
		// Hanging up must release the recorder, leaving mRecorder null.
		assertNull(AudioCallManager.mInstance.mRecorder);
	}

	@Test
	public void aCallAnsweredJustAsTheServerIsLostHasNoMicrophoneToMute() throws Exception {
		ServerClient bob = user(200, "bbb");
		login("100", "aaa");
		bob.call("AskCall", 100, 0, 0);
		host.waitFor(ASKED);
		// The server stops while the prompt is up, and the sleep gives the client time to see the
		// closed connection.
		server.stop();
		// the library has seen the connection end when alice answers
		Thread.sleep(300);
		// Answering, muting and hanging up must all go through without a working connection, and
		// the call screen must still close.
		host.tap("接听");
		host.tap("静音");
		host.tap("挂断");
		assertFalse(host.screen().contains("挂断"));
	}

	@Test
	public void theCallEndsWhenTheFriendHangsUpOrGoesOffline() {
		ServerClient bob = user(200, "bbb");
		chat("Friends", "bob --- 在线");
		call("语音");
		// AgreeCall returns 0 when bob's answer is accepted; the call screen with 挂断 then replaces
		// the ringing.
		assertEquals(0, bob.call("AgreeCall", 100, 1, 0).value);
		host.waitFor("挂断");
		assertFalse(host.screen().contains(RINGING));
		assertTrue(gets(bob, 0));
		bob.call("StopCall", 100, 0);
		host.waitFor(ENDED);
		assertFalse(host.screen().contains("挂断"));
		assertNull(AudioCallManager.mInstance.mRecorder);

		// a second answer to the same call is refused
		call("语音");
		assertEquals(0, bob.call("AgreeCall", 100, 1, 0).value);
		// A second AgreeCall to the same call returns 1.
		assertEquals(1, bob.call("AgreeCall", 100, 1, 0).value);
		host.waitFor("挂断");
		// Closing bob's client ends the call as if he went offline; gone() waits for the call
		// screen to close.
		bob.close();
		gone("挂断");
		// The end notice is toasted once for StopCall and once for the lost connection, two times
		// in all.
		assertEquals(2, Collections.frequency(host.toasts, ENDED));
		assertNull(AudioCallManager.mInstance.mRecorder);
	}
}
