/*
 * Returns the first camera reported as front-facing, scanning ids in order, otherwise the one
 * Camera.open() picks by default; an error opening either comes from Camera itself.
 */
package com.video;

import android.hardware.Camera;

/**
 * Opens the front camera through the camera ids of android 2.3 (SDK 9), kept in its own class so
 * that older devices never load these calls. Without a front camera it opens the default one.
 */
public class VideoCameraNew_SDK9 {
	public static Camera open(){
		Camera.CameraInfo info = new Camera.CameraInfo();
		for(int i=0;i<Camera.getNumberOfCameras();i++){
			Camera.getCameraInfo(i, info);
			if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return Camera.open(i);
		}
		return Camera.open();
	}
}
