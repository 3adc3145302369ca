/*
 * Picks MediaCodec or MediaRecorder capture once, when the class loads, and drives that capture
 * from surface lifecycle callbacks. Encoded frames come back through onVideoFrame and are passed
 * to Platform.mInstance, tagged with the work mode. Call inital before the first surfaceChanged,
 * because that method posts to the handler inital stores. surfaceCreated keeps the holder. The
 * first surfaceChanged prepares parameter sets and posts a message, and later calls restart
 * capture. surfaceDestroyed stops capture and resets the first-surface flag.
 */
package com.video;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.rensabex.Platform;

public class VideoService implements VideoDataEvent {
	protected final static String TAG = "VideoService";

	protected final static byte MODE_MEDIACODEC_API = 2;
	protected final static byte MODE_MEDIARECORDER_API = 1;
	protected final static byte MODE_MEDIACODEC_API_2 = 5;
	/**
	 * Starts as the recorder mode; the static block below replaces it before any instance exists.
	 */
	protected static byte sSuggestedMode = MODE_MEDIARECORDER_API;

	protected int mWidth = 320;// 采集的分辨率（宽度）
	protected int mHeight = 240;// 采集的分辨率（高度）
	protected VideoMediaCodec mMediaCodec = new VideoMediaCodec();
	protected VideoMediaRecorder mMediaRecorder = new VideoMediaRecorder();
	protected Handler mHandler;
	protected boolean mFirstSurface = true; // 是否为第一个surface的标志
	protected SurfaceHolder mSurfaceHolder = null; // SurfaceView的控制器
	protected int mWorkMode; // 该service工作模式

	public void inital(Handler handler, int workmode) {
		mHandler = handler;
		mWorkMode = workmode;
	}

	static {
		try {
			// Loading the class by name checks whether MediaCodec exists on this platform without
			// linking against it.
			Class.forName("android.media.MediaCodec");
			// The MediaCodec class exists, so we can use the MediaCodec API
			sSuggestedMode = MODE_MEDIACODEC_API;
		} catch (ClassNotFoundException e) {
			// The MediaCodec class doesn't exist, so we can't use the MediaCodec
			// API, we'll use the MediaRecorder API
			sSuggestedMode = MODE_MEDIARECORDER_API;
		}
	}

	/**
	 * 视频数据回调
	 */
	public void onVideoFrame(int len, byte[] data) {
		// 视频数据回调
		Platform.mInstance.put_video_frame(mWorkMode, len, data);
	}

	/**
	 * Only the first call after a surface is created prepares parameter sets with the stored size.
	 * Every later call rebuilds capture instead. The result is always 0.
	 */
	public int surfaceChanged(SurfaceHolder holder, int format, int width,
							  int height) {
		// 当surface有变化时调用此函数
		if (mFirstSurface == false) {
			// 非第一次变化时直接重新初始化视频
			initializeVideo(mWidth, mHeight);
			return 0;
		}
		mFirstSurface = false;
		// 开始初始化Video设备
		if (sSuggestedMode == MODE_MEDIARECORDER_API) {
			// Uses the holder saved by surfaceCreated, not the holder argument.
			mMediaRecorder.setSurface(mSurfaceHolder);
			mMediaRecorder.prepareSpsAndPps(mWidth, mHeight, 8);
		} else {
			mMediaCodec.prepareSpsAndPps(mWidth, mHeight, 8);
		}
		// An empty message only signals that parameter sets are ready; the handler given to inital
		// decides what follows.
		Message msg = Message.obtain();
		mHandler.sendMessage(msg);
		return 0;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// 当surface创建好时将保存surfaceholder
		mSurfaceHolder = holder;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// 当surface被摧毁时
		stopVideoCapture();
		// Lets the next surface, once created, go through the first-time preparation again.
		mFirstSurface = true;
		mSurfaceHolder = null;
	}

	public boolean startVideoCapture() {
		// 开始视频捕捉
		if (initializeVideo(mWidth, mHeight) == false) {
			return false;
		}
		return true;
	}

	public void stopVideoCapture() {
		// 停止视频捕捉
		stopVideoRecording();
	}

	/**
	 * Fails at once when no surface is held, that is, before surfaceCreated or after
	 * surfaceDestroyed. The platform learns the capture type only after a successful start.
	 */
	private boolean initializeVideo(int width, int height) {
		// 当开始视频图像采集时初始化摄像头
		if (mSurfaceHolder == null) {
			return false;
		}
		if (!startVideoRecording(width, height, "")) {
			mMediaRecorder.release();
			return false;
		}
		Platform.mInstance.set_video_type(mWorkMode);
		return true;
	}

	private boolean checkMedia(int width, int height, String parameters) {
		if (!startVideoRecording(width, height, parameters)) {
			mMediaRecorder.release();
			return false;
		}

		return true;
	}

	/**
	 * The recorder path runs in recorder mode or when checkMedia supplies parameters. The codec
	 * always gets 15 as its third argument.
	 */
	private boolean startVideoRecording(int width, int height,
										String parameters) {
		// 当开始视频图像采集时打开摄像头
		if (sSuggestedMode == MODE_MEDIARECORDER_API || parameters != "") {
			Log.e(TAG, "start mediarecorder!");
			mMediaRecorder.setSurface(mSurfaceHolder);
			mMediaRecorder.setVideoDataEvent(this);
			if (!mMediaRecorder.start(width, height, parameters))
				return false;
		} else if (sSuggestedMode == MODE_MEDIACODEC_API) {
			Log.e(TAG, "start mediacodec!");
			mMediaCodec.setSurface(mSurfaceHolder);
			mMediaCodec.setVideoDataEvent(this);
			if (!mMediaCodec.start(width,height, 15))
				return false;
		}
		return true;

	}

	/**
	 * Stops whichever encoder startVideoRecording chose for the same suggested mode.
	 */
	private void stopVideoRecording() {
		// 当停止视频图像采集时停止摄像头
		if (sSuggestedMode == MODE_MEDIARECORDER_API) {
			mMediaRecorder.stop();
		} else if (sSuggestedMode == MODE_MEDIACODEC_API) {
			mMediaCodec.stop();
		}
	}

}
