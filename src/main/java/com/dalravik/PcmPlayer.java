/*
 * Plays raw PCM through an AudioTrack in streaming mode. Construction only stores the format,
 * start opens and plays a track on the chosen stream, playAudioTrack writes buffers, and stop
 * releases the track. mRun and mMute gate each write, so buffers that arrive before start, after
 * stop or while muted are dropped.
 */
package com.dalravik;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.main.CaldeDor;

public class PcmPlayer {
	// 中断标志
	boolean mRun = false;
	boolean mMute = false;

	AudioTrack mAudioTrack = null;
	// 播放参数
	int mChannel, mSampBit, mFrequency;

	public PcmPlayer(int frequency, int channel, int sampbit) {
		mChannel = channel;
		mSampBit = sampbit;
		mFrequency = frequency;
	}

	/**
	 * Calling start again stops the current track first, so one player holds at most one track.
	 */
	public void start(int streamType) {
		if (mAudioTrack != null) {
			stop();
		}
		mMute = false;

		final int minFrameSize = AudioTrack.getMinBufferSize(mFrequency, mChannel, mSampBit);

		// Only the voice-call stream is set to 4/5 of its maximum volume; other streams keep their
		// current volume.
		if (streamType == AudioManager.STREAM_VOICE_CALL) {
			AudioManager audioManager = (AudioManager) CaldeDor.mInstance.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(streamType,
					audioManager.getStreamMaxVolume(streamType) * 4 / 5, 0);
		}

		try {
			mAudioTrack = new AudioTrack(streamType, mFrequency, mChannel,
					mSampBit, minFrameSize, AudioTrack.MODE_STREAM);
			mAudioTrack.play();
			// Stays false if the AudioTrack constructor or play throws (a track that could not
			// be initialized), so playAudioTrack returns early instead of writing to it.
			mRun = true;
		} catch (IllegalArgumentException | IllegalStateException e) {
			Log.e("SIP", "PcmPlayer - startPlay failed!");
			// A track that could not play is released here; stop() could not stop it.
			if (mAudioTrack != null) {
				mAudioTrack.release();
				mAudioTrack = null;
			}
		}
	}

	public void stop() {
		mRun = false;
		mMute = false;
		try {
			if (mAudioTrack != null) {
				mAudioTrack.stop();
				mAudioTrack.release();
			}
		} catch (IllegalArgumentException e) {
		}

		mAudioTrack = null;
	}

	public void playAudioTrack(byte[] buffer, int offset, int length) {

		// Empty or null buffers are skipped as well; a write that throws is logged and that buffer
		// is lost.
		if (!mRun || mMute || buffer == null || buffer.length == 0) {

			return;
		}

		try {
			mAudioTrack.write(buffer, offset, length);
		} catch (Exception e) {
			Log.i("PcmPlayer", "catch exception...");
		}
	}

	/**
	 * Twice the platform's minimum track buffer size for this format.
	 */
	public int getPrimePlaySize() {
		return AudioTrack.getMinBufferSize(mFrequency, mChannel, mSampBit) * 2;
	}

	public void setMute(boolean isMute) {
		mMute = isMute;
	}

	public boolean isMute() {
		return mMute;
	}
}
