/*
 * Runs the audio side of calls on Android: it shows the outgoing, incoming and in-call dialogs,
 * plays a looping ring tone, and owns one recorder and one call player that stream 8 kHz mono
 * 16-bit PCM. Static handlers read platform messages, with arg1 as the peer and arg2 as a return
 * code, and turn them into dialog and call-state changes for audio; video calls are handed to
 * VideoActivity. Answering a call, or the peer agreeing to ours, calls start(), which begins
 * recording and playback. stop() dismisses each held dialog, ends the ring tone and releases both.
 * A separate per-peer map of chat players shares mutexPlayer with the call player.
 */
package com.dalravik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.CaldeDor.R;
import com.rensabex.Platform;
import com.main.CaldeDor;
import com.main.MyActivityManager;
import com.video.VideoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AudioCallManager {
	/**
	 * Shared instance that the static handlers and the click listeners route through.
	 */
	public static AudioCallManager mInstance;

	/**
	 * Held by playRingTone and stopRingTone around mMediaPlayer and mOldMode, so starting and
	 * stopping the tone do not interleave.
	 */
	private final Object mutexRing = new Object(); // 同步锁
	/**
	 * Held by playSpeaker and stopSpeaker around mPlayer, and by each chat method around
	 * mapPlayer, so a buffer is not written while its player is being stopped and removed.
	 */
	private final Object mutexPlayer = new Object(); // 同步锁
	
	/**
	 * True sends call playback to STREAM_MUSIC and false to STREAM_VOICE_CALL, as getSpeakerMode
	 * reads it; the speaker button flips it.
	 */
	public boolean mOutSpeak = false;
	private PcmPlayer mPlayer = null;
	/**
	 * The single recorder, started with type 1 by start(), type 2 for cluster and type 3 for chat;
	 * startRecorder replaces whichever one is held.
	 */
	public PcmRecorder mRecorder = null;
	public int mUserID;

	private Dialog mIncallDialog = null;
	private Dialog mOutcallDialog = null;
	private Dialog mIncomingDialog = null;

	/**
	 * Set while the speaker button replaces mPlayer, so that playSpeaker drops buffers during the
	 * swap.
	 */
	private boolean mSwapping = false;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Audio mode saved before the outgoing ring tone switches to MODE_IN_CALL; -1 means there is
	 * nothing to restore.
	 */
	private int mOldMode = -1;
	
	/**
	 * Chat players keyed by peer ID, kept apart from the call player mPlayer.
	 */
	private Map<Integer, PcmPlayer> mapPlayer = new HashMap<Integer, PcmPlayer>();

	public int getSpeakerMode() {
		return (mOutSpeak) ? AudioManager.STREAM_MUSIC
				: AudioManager.STREAM_VOICE_CALL;
	}

	public void start(int userID, boolean isSpeak) {
		// The recorder does not depend on mOutSpeak, so it starts first; only the player's stream
		// type is chosen from the flag set below.
		startRecorder(1);
		mUserID = userID;
		mOutSpeak = isSpeak;
		startSpeaker(getSpeakerMode());
	}

	/**
	 * Each step checks for null before releasing, so a second call finds nothing left to release
	 * and only logs.
	 */
	public void stop() {
		stopRingTone();
		if (mIncomingDialog != null) {
			mIncomingDialog.dismiss();
			mIncomingDialog = null;
		}
		if (mOutcallDialog != null) {
			mOutcallDialog.dismiss();
			mOutcallDialog = null;
		}
		if (mIncallDialog != null) {
			mIncallDialog.dismiss();
			mIncallDialog = null;

		}
		stopSpeaker();
		stopRecorder();
		Log.d("SIP", "stop ringtone3");

	}

	/**
	 * The previous player is not stopped here, which is why the speaker button calls stopSpeaker
	 * before this.
	 */
	public void startSpeaker(int speakerMode) {
		mPlayer = new PcmPlayer(8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mPlayer.start(speakerMode);
		Log.d("SIP", "start palyer");
	}

	public void stopSpeaker() {
		synchronized (mutexPlayer) {
			if (mPlayer != null) {
				mPlayer.stop();
				mPlayer = null;
			}
		}
		Log.d("SIP", "stop palyer");
	}

	public void startRecorder(int type) {
		// The microphone serves one recorder: one still held is stopped before it is replaced.
		stopRecorder();
		mRecorder = new PcmRecorder(8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, type);
		mRecorder.start();
		Log.d("SIP", "start recorder ("+type+")");
	}

	public void stopRecorder() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder = null;
		}
		Log.d("SIP", "stop recorder");
	}

	/**
	 * Drops the buffer while mSwapping is set or when no player exists.
	 */
	public void playSpeaker(byte[] buffer) {
		synchronized (mutexPlayer) {
			if (!mSwapping) {
				if (mPlayer != null) {
					mPlayer.playAudioTrack(buffer, 0, buffer.length);
				}
			}
		} // 同步线程
	}

	/**
	 * streamType only decides whether the audio mode and voice-call volume change. For an outgoing
	 * tone, the old mode is saved first so that stopRingTone can restore it. The volume is then
	 * set to 4/5 of the maximum with integer division, e.g. a maximum of 7 gives 28 / 5 = 5.
	 */
	void playRingTone(boolean bIncoming) {
		
		synchronized (mutexRing) { // 同步线程

			int resid = bIncoming?R.raw.incoming:R.raw.outgoing;
			int streamType = bIncoming?AudioManager.STREAM_MUSIC:AudioManager.STREAM_VOICE_CALL;

			try {
				mMediaPlayer = MediaPlayer.create(CaldeDor.mInstance, resid);
				if (streamType == AudioManager.STREAM_VOICE_CALL) {
					AudioManager audioManager = (AudioManager) CaldeDor.mInstance
							.getSystemService(Context.AUDIO_SERVICE);
					mOldMode = audioManager.getMode();
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					audioManager.setStreamVolume(streamType,
							audioManager.getStreamMaxVolume(streamType) * 4 / 5,
							0);   
				}                          
				// Restarting on completion loops the tone until stopRingTone stops and releases
				// the player.
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								try {
									Thread.sleep(0);
									mMediaPlayer.start();
								} catch (InterruptedException e) {
								}
							}
						});
				mMediaPlayer.start();
			} catch (IllegalStateException e) {
				
			}

		} // 同步线程
	}

	/**
	 * The mode is restored only when playRingTone saved one. Resetting mOldMode to -1 means a
	 * second call leaves the mode alone.
	 */
	void stopRingTone() {
		synchronized (mutexRing) { // 同步线程

			try {
				if (mMediaPlayer != null) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
				}
				mMediaPlayer = null;
			} catch (IllegalStateException e) {
			}
			if(mOldMode != -1)
			{
				AudioManager audioManager = (AudioManager) CaldeDor.mInstance.getSystemService(Context.AUDIO_SERVICE); 
				audioManager.setMode(mOldMode);
			}
			mOldMode = -1;
		} // 同步线程
	}

	/**
	 * type 0 labels the request as a voice call and any other value as video. The stop button
	 * cancels the request with the peer and, for type 1, also finishes VideoActivity.
	 */
	public void showOutgoingCall(Context ctx, final int type, final int peer) {
		Log.i("SIP", "showOutCall");
		playRingTone(false);

		mOutcallDialog = new Dialog(ctx);
		mOutcallDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mOutcallDialog.setContentView(R.layout.out_call);
		final TextView txUser = (TextView) mOutcallDialog.findViewById(R.id.txUser);
		final TextView txDescription = (TextView) mOutcallDialog
				.findViewById(R.id.txDescription);

		String user = "用户(" + peer + ")";
		String description = "您正发起对此用户的";
		if (type == 0) { description += "语音呼叫"; }
		else { description += "视频呼叫"; }

		txUser.setText(user);
		txDescription.setText(description);
		Button btnStop = (Button) mOutcallDialog.findViewById(R.id.btnRecorder);
		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInstance.stopRingTone();
				Platform.mInstance.stop_audio(peer, 0);
				mOutcallDialog.dismiss();
				mOutcallDialog = null;
				if (1 == type)
					VideoActivity.mInstance.finish();
			}
		});

		// Consuming Back, Menu and Search, together with setCancelable(false), keeps the dialog up
		// until a button or a call-state change dismisses it.
		mOutcallDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode
						|| KeyEvent.KEYCODE_MENU == keyCode
						|| KeyEvent.KEYCODE_SEARCH == keyCode) {
					return true;
				}
				return false;
			}
		});

		// Clears the field however the dialog closes, including dismissal from showInCall,
		// showInVideo or stop.
		mOutcallDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mOutcallDialog = null;
			}
		});

		mOutcallDialog.setCancelable(false);
		mOutcallDialog.show();
	}

	/**
	 * The dialog attaches to whichever activity is current when the call arrives. ctx is kept so
	 * the in-call dialog opened on answer uses the same activity.
	 */
	void showIncomingCall(final int userID) {

		playRingTone(true);
		final Context ctx = MyActivityManager.getInstance().getCurrentActivity();

		mIncomingDialog = new Dialog(ctx);
		mIncomingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mIncomingDialog.setContentView(R.layout.incoming_call);

		TextView txTimer = (TextView) mIncomingDialog.findViewById(R.id.txTimer);
		String user = "有来自用户" + userID + "的音频请求？";
		txTimer.setText(user);

		// 拒绝对方语音
		Button btnStop = (Button) mIncomingDialog.findViewById(R.id.btnRecorder);
		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInstance.stopRingTone();
				// Second argument 0 here; handleVideo refuses a video request with the same call
				// and 1.
				Platform.mInstance.refuse_audio(userID, 0);
				mIncomingDialog.dismiss();
				mIncomingDialog = null;
			}
		});

		// 同意对方语音
		Button btnSpeeak = (Button) mIncomingDialog.findViewById(R.id.btnSpeeak);
		btnSpeeak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInstance.stopRingTone();
				mIncomingDialog.dismiss();
				mIncomingDialog = null;
				// A handle of 0 opens the in-call dialog and starts recording and playback. -1
				// opens the dialog without starting audio. Any other value leaves no dialog up
				// once the incoming one has closed.
				long handle = Platform.mInstance.agree_audio(userID, 1, 0);
				Log.i("SIP", "showIncomingCall");
				if (handle == 0L || handle == -1L) {
					mInstance.showInCall(ctx, userID);
					if (handle == 0L) {
						start(userID, false);
					}
				}
				Log.i("SIP", "showIncomingCallEnd");
			}
		});

		mIncomingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode
						|| KeyEvent.KEYCODE_MENU == keyCode
						|| KeyEvent.KEYCODE_SEARCH == keyCode) {
					return true;
				}
				return false;
			}
		});

		mIncomingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mIncomingDialog = null;
			}
		});

		mIncomingDialog.setCancelable(false);
		mIncomingDialog.show();
	}

	/**
	 * Only closes the outgoing dialog and its ring tone; handleVideo then drives VideoActivity.
	 */
	public void showInVideo(Context context, final int peer) {
		if (mOutcallDialog != null) {
			stopRingTone();
			mOutcallDialog.dismiss();
		}
	}

	/**
	 * Any outgoing dialog is closed first because the peer has answered. The in-call dialog that
	 * follows has buttons to hang up, mute the recorder and switch the output stream.
	 */
	public void showInCall(Context context, final int peer) {
		Log.i("SIP", "showAgreeCall");

		if (mOutcallDialog != null) {
			stopRingTone();
			mOutcallDialog.dismiss();
		}

		mIncallDialog = new Dialog(context);
		mIncallDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mIncallDialog.setContentView(R.layout.in_call);

		TextView txTimer = (TextView) mIncallDialog.findViewById(R.id.txTimer);

		Button btnStop = (Button) mIncallDialog.findViewById(R.id.btnStop);
		String text = "用户(" + peer + ")";
		txTimer.setText(text);
		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hanging up goes through peerStopCall, so the peer is told before stop() releases
				// local audio.
				peerStopCall(peer);
			}
		});
		
		// 切换禁音
		final Button btnMute  = (Button) mIncallDialog.findViewById(R.id.btnRecorder);
		btnMute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Resources resources = v.getResources();
				// Muting leaves the recorder running; it keeps reading but stops sending frames. A
				// call whose answer failed (handle -1) has no recorder to mute.
				if (mRecorder == null) {
					return;
				}
				if (mRecorder.isMute()) {
					mRecorder.setMute(false);
					Drawable drawable = resources.getDrawable(R.drawable.voice_call_bt_icon_mute_dim);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					btnMute.setCompoundDrawables(drawable, null, null, null);
				} else {
					mRecorder.setMute(true);
					Drawable drawable = resources.getDrawable(R.drawable.voice_call_bt_icon_mute);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					btnMute.setCompoundDrawables(drawable, null, null, null);	
				}
			}
		});
		
		// 切换免提
		final Button btnSpeak = (Button) mIncallDialog.findViewById(R.id.btnSpeeak);
		// mSwapping blocks playSpeaker while the old player is stopped. The new player opens on
		// the stream that getSpeakerMode picks from the flipped mOutSpeak.
		btnSpeak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Resources resources = v.getResources();
				Drawable drawable = null;
				mSwapping = true;
				stopSpeaker();
				if (!mOutSpeak) {
					mOutSpeak = true;
					drawable = resources.getDrawable(R.drawable.voice_call_bt_icon_speaker_dim);
				} else {
					mOutSpeak = false;
					drawable = resources.getDrawable(R.drawable.voice_call_bt_icon_speaker);
				}
				mSwapping = false;
				startSpeaker(getSpeakerMode());
				drawable.setBounds(0, 0,drawable.getMinimumWidth(), drawable.getMinimumHeight());
				btnSpeak.setCompoundDrawables(drawable, null, null, null);
			}
		});
		
		mIncallDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode
						|| KeyEvent.KEYCODE_MENU == keyCode
						|| KeyEvent.KEYCODE_SEARCH == keyCode) {
					return true;
				}
				return false;
			}
		});

		mIncallDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mIncallDialog = null;
			}
		});

		mIncallDialog.setCancelable(false);
		mIncallDialog.show();
	}

	/**
	 * Reached from handleAudio with return code 1. stopRingTone runs first, so the mode it saved
	 * is restored before the call's player opens on the voice-call stream; the in-call dialog then
	 * replaces the outgoing one.
	 */
	void peerAgreeCall(int userID) {
		stopRingTone();
		start(userID, false);
		showInCall(MyActivityManager.getInstance().getCurrentActivity(), userID);
	}

	/**
	 * Tells the platform to stop audio with the peer, then stop() tears down the dialogs, tone,
	 * player and recorder.
	 */
	public void peerStopCall(final int peer) {
		if (mIncallDialog != null) {
			mIncallDialog.dismiss();
		}
		Platform.mInstance.stop_audio(peer, 0);
		mInstance.stop();
	}

	/**
	 * Return code 0 shows the incoming dialog, 1 starts the call the peer agreed to, and 5 only
	 * shows a toast; every other code ends the call locally and tells the user.
	 */
	public static void handleAudio(Message message){
		int userID = message.arg1;
		int retCode = message.arg2;
		Log.i("SIP", "Platform.retAudio");

		if (retCode == 5) {
			CaldeDor.mInstance.showToast("语音流");
		} else if (retCode == 0) { // 来电
			mInstance.showIncomingCall(userID);
		} else if (retCode == 1) {
			mInstance.peerAgreeCall(userID);
		} else {
			mInstance.stop();
			CaldeDor.mInstance.showToast(Integer.toString(userID)+"和您的语音呼叫已结束");
		}
	}

	///////////////////////////////////////////// video//////////////////////////////////////////////////////////
	
	public void showVideoCall(int peer, int mode, int retCode, ArrayList<String> array) {
		// 启动视频
		Context context = MyActivityManager.getInstance().getCurrentActivity();
		// Extras go inside a Bundle stored under "key". The mode argument is stored as "devid" and
		// retCode as "mode", and the codec list is added only when retCode is 0.
		Intent intent = new Intent(context, VideoActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtra("key", bundle);
		// If VideoActivity is already in the task, the activities above it are cleared instead of
		// another copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		bundle.putInt("peer", peer);
		bundle.putInt("devid", mode);
		bundle.putInt("mode", retCode);
		if (retCode == 0) {
			bundle.putStringArrayList("codec", array);
		}
		context.startActivity(intent);
	}
	
	/**
	 * Codes 3 and 5 hang up VideoActivity if it exists, and 4 does the same and also shows a
	 * toast. 0 asks the user about an incoming video call, 6 starts the device, and 1 closes the
	 * outgoing dialog and starts the device after peerAgreeCall. Other codes are ignored.
	 */
	public static void handleVideo(Message message){
		int retCode = message.arg2;
		final int peer = message.arg1;
		final Activity activity = MyActivityManager.getInstance().getCurrentActivity();

		Log.i("SIP", "Platform.retVideo");

		if (retCode == 5 || retCode == 3) {// 视频流或异常错误,退出视频
			if (VideoActivity.mInstance != null) {
				VideoActivity.mInstance.onHangup();
			}
		} else if (retCode == 0) { // 来电
			// message.obj carries the offered codec list, which is passed to showVideoCall
			// unchanged if the user accepts.
			@SuppressWarnings("unchecked")
			final ArrayList<String> sdp = (ArrayList<String>) message.obj;

			// This dialog is a local variable rather than a field, so stop() does not dismiss it;
			// only its own buttons close it.
			final Dialog incomingDialog = new Dialog(activity);
			incomingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			incomingDialog.setContentView(R.layout.incoming_call);

			final TextView txTimer = (TextView) incomingDialog.findViewById(R.id.txTimer);
			txTimer.setText("有来自用户" + peer + "的视频请求？");

			// 拒绝对方视频
			Button btnStop = (Button) incomingDialog.findViewById(R.id.btnRecorder);
			btnStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Platform.mInstance.refuse_audio(peer, 1);
					incomingDialog.dismiss();
				}
			});

			// 同意对方视频
			Button btnSpeeak = (Button) incomingDialog.findViewById(R.id.btnSpeeak);
			btnSpeeak.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					incomingDialog.dismiss();
					// Opens VideoActivity with retCode 0, so the codec list goes into the extras.
					mInstance.showVideoCall(peer, 1, 0, sdp);
				}
			});

			incomingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (KeyEvent.KEYCODE_BACK == keyCode
							|| KeyEvent.KEYCODE_MENU == keyCode
							|| KeyEvent.KEYCODE_SEARCH == keyCode) {
						return true;
					}
					return false;
				}
			});

			incomingDialog.setCancelable(false);
			incomingDialog.show();
		} else if (retCode == 6) {
			if (VideoActivity.mInstance != null) {
				VideoActivity.mInstance.startDevice();
			}
		} else if (retCode == 1) { // 对方接受视频请求
			mInstance.showInVideo(activity, peer);

			if (VideoActivity.mInstance != null) {
				VideoActivity.mInstance.peerAgreeCall();
				VideoActivity.mInstance.startDevice();
			}
		} else if (retCode == 4) {
			if (VideoActivity.mInstance != null) {
				VideoActivity.mInstance.onHangup();
			}
			CaldeDor.mInstance.showToast("" + peer + "和您的视频呼叫已结束");
		}
	}
	
	///////////////////////////////////////////// chat//////////////////////////////////////////////////////////

	public void startChatSpeaker(int peer, int channel, int bits, int sample) {
		// channel 2 maps to stereo and any other value to mono; bits 16 maps to 16-bit PCM and any
		// other value to 8-bit. For example, (1, 8) gives mono 8-bit at the given sample rate.
		int channel2 = (channel==2)?AudioFormat.CHANNEL_OUT_STEREO:AudioFormat.CHANNEL_OUT_MONO;
		int sampbit = (bits==16)?AudioFormat.ENCODING_PCM_16BIT:AudioFormat.ENCODING_PCM_8BIT;
		
		PcmPlayer player = new PcmPlayer(sample, channel2, sampbit);
		// Chat playback always uses STREAM_MUSIC, so PcmPlayer.start leaves the voice-call volume
		// unchanged.
		player.start(AudioManager.STREAM_MUSIC);
		
		// The player is started before it enters the map, so playChatSpeaker only finds players
		// that are already playing.
		synchronized (mutexPlayer) {
			mapPlayer.put(peer, player);
		}
	}
	
	/**
	 * An unknown peer is ignored. Removal and stop happen under the same lock, so a concurrent
	 * playChatSpeaker either writes before the stop or finds nothing.
	 */
	public void stopChatSpeaker(int peer) {
		synchronized (mutexPlayer) {
			PcmPlayer player = mapPlayer.remove(peer);
			if (player != null) {
				player.stop();
			}
		}
	}
	
	public void playChatSpeaker(int peer, byte[] buffer) {
		synchronized (mutexPlayer) {
			PcmPlayer player = mapPlayer.get(peer);
			if (player == null) {
				return ;
			}
			player.playAudioTrack(buffer, 0, buffer.length);
		}
	}	
	
	/**
	 * The cluster and chat recorders share mRecorder with the call recorder, so starting one
	 * stops and replaces whichever is held.
	 */
	public void startClusterRecorder() {
		startRecorder(2);
	}
	
	public void stopClusterRecorder() {
		stopRecorder();
	}
	
	public void startChatRecorder() {
		startRecorder(3);
	}
	
	public void stopChatRecorder() {
		stopRecorder();
	}
}
