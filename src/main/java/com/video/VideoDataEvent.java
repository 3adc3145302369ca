package com.video;

/**
 * Callback for every captured frame, with its rotation in degrees.
 */
public interface VideoDataEvent {
	//摄像头发送帧事件
	public void onVideoFrame(int rotate,byte []data);
}
