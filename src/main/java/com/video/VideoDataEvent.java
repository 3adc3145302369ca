package com.video;

/**
 * Callback for every captured frame, with its length in bytes.
 */
public interface VideoDataEvent {
	//摄像头发送帧事件
	public void onVideoFrame(int len,byte []data);
}
