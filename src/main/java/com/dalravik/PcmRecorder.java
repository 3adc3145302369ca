package com.dalravik;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.rensabex.Platform;

/**
 * Captures microphone PCM on its own thread and passes each read to Platform under the type tag
 * given at construction.
 */
public class PcmRecorder implements Runnable {

	int mChannel, mSampBit, mFrequency, mType;
	boolean mMute = false;

	/**
	 * Volatile so stop() from another thread ends the read loop.
	 */
	private volatile boolean mRecording;
	/**
	 * The thread the last start() ran; an older one ends its loop.
	 */
	private volatile Thread mThread;

	public PcmRecorder(int frequency, int channel, int sampbit, int type) {

		mType = type;
		mSampBit = sampbit;
		mChannel = channel;
		mFrequency = frequency;
	}

	@Override
	public void run() {

		int spxMinSize = 320;
		
		int minBufferSize = AudioRecord.getMinBufferSize( mFrequency, mChannel, mSampBit);
		
		// 向上取整到 320 的倍数
		int frameSize = minBufferSize / spxMinSize;
		if (minBufferSize % spxMinSize != 0) {
			frameSize += 1;
		}
		frameSize *= spxMinSize;

		AudioRecord audioRecord = null;
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mFrequency,
					mChannel, mSampBit, frameSize);
			audioRecord.startRecording();
		} catch (IllegalArgumentException | IllegalStateException e) {
			Log.e("SIP", "PcmRecorder - startRecording failed!");
			// On failure the thread ends: the recorder is released, and it no longer counts as
			// recording unless a later start() runs another thread.
			if (audioRecord != null)
				audioRecord.release();
			if (mThread == Thread.currentThread())
				mRecording = false;
			return;
		}

		short[] buffer = new short[frameSize];

		int r = 0;
		// After a stop() and a new start(), only the new thread reads, even while this one is
		// still blocked in a read when mRecording turns true again.
		while (mRecording && mThread == Thread.currentThread()) {
			// Reads at most 320 samples per pass, even though the buffer holds frameSize shorts.
			r = audioRecord.read(buffer, 0, spxMinSize);
			if (r == AudioRecord.ERROR_INVALID_OPERATION) {
				// A read error ends the loop; the recorder is then stopped and released below.
				Log.e("SIP", "read() returned AudioRecord.ERROR_INVALID_OPERATION");
				break;
			} else if (r == AudioRecord.ERROR_BAD_VALUE) {
				Log.e("SIP", "read() returned AudioRecord.ERROR_BAD_VALUE");
				break;
			}

			if (r == AudioRecord.ERROR_INVALID_OPERATION) {
				throw new IllegalStateException(
						"read() returned AudioRecord.ERROR_INVALID_OPERATION");
			}
			if (!mMute && r > 0) {
				if (r % spxMinSize != 0) {
					Log.e("SIP", "PcmRecorder - stopRecording failed!");
				}
				Platform.mInstance.put_audio_stream(mType, r, buffer);
			}
		}
		
		try {
			// Stop and release run on the recorder thread after the loop sees mRecording go false.
			audioRecord.stop();
			audioRecord.release();
		} catch (IllegalArgumentException e) {
			Log.e("SIP", "PcmRecorder - stopRecording failed!");
		}
	}

	public void start() {
		mMute = false;

		setRecording(true);
		mThread = new Thread(this);
		mThread.start();
	}

	public void stop() {
		// Only clears the flag; the thread exits after its current read finishes.
		mMute = false;
		setRecording(false);
	}

	public boolean isMute() {
		return mMute;
	}

	public boolean isRecording() {
		return mRecording;
	}

	public void setMute(boolean isMute) {
		mMute = isMute;
	}

	public void setRecording(boolean isRecording) {
		mRecording = isRecording;
	}
}
