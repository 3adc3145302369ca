/*
 * Opens a front camera in one of three ways, chosen by API level and by whether a vendor
 * front-camera class can be loaded by reflection. open() readies the camera for MediaRecorder by
 * setting portrait orientation, stopping preview and unlocking it. open(width, height, holder)
 * picks NV21 or YV12, requires an exact preview-size match and starts preview on the given
 * surface. Failure paths inside the try blocks call close, which releases the camera and nulls
 * mCamera. getCamera hands the Camera to callers such as VideoMediaRecorder.
 */
package com.video;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Method;
import java.util.List;

public class VideoCamera {	
    /**
     * Maps display rotation to a camera angle; for example, ROTATION_0 gives 90 and ROTATION_90
     * gives 0.
     */
    private static final SparseIntArray orientations = new SparseIntArray();
    static {
        orientations.append(Surface.ROTATION_0, 90);
        orientations.append(Surface.ROTATION_90, 0);
        orientations.append(Surface.ROTATION_180, 270);
        orientations.append(Surface.ROTATION_270, 180);
    }
    
	protected Camera mCamera;
	/**
	 * Stays -1 until a sized open picks NV21 or YV12.
	 */
	protected Integer mImageFormat = -1;
	/**
	 * True only when the vendor front-camera class can be loaded on this device.
	 */
	private boolean checkForCamera()
	{
	    try
	    {
	      Class.forName("android.hardware.HtcFrontFacingCamera");
	      return true;
	    }
	    catch (Exception e)
	    {
	      return false;
	    }
	}
	
	public boolean open(){
		// Below API 5 nothing is opened and true is returned.
		if(Build.VERSION.SDK_INT>=5){
    		if(checkForCamera()){
    			//htc get the front camera
                Class<?> hfcc;
    			try {
	    			hfcc = Class.forName("android.hardware.HtcFrontFacingCamera");
	                Method get_camera= hfcc.getMethod("getCamera");
	                // getCamera is static, so it is invoked with a null receiver and no arguments.
	                mCamera = (Camera)get_camera.invoke(null, (Object[])null);
				} catch (Exception e) {
					return false;
				}
         	}else{
         		//android 2.3 and above get the front camera
      	        if(Build.VERSION.SDK_INT>=9){
   	            	try {
						mCamera = VideoCameraNew_SDK9.open();
					} catch (RuntimeException e) {
						return false;
					}
                }else{
               		// low android SDK read camera
               		mCamera = Camera.open();
                	try {
                		Camera.Parameters camPara = mCamera.getParameters();
						// On the plain Camera.open path the camera-id parameter is set to 2; if
						// the device rejects it, the camera is released and false is returned.
						camPara.set("camera-id", 2);
						mCamera.setParameters(camPara);
					} catch (Exception e) {
						close();
						return false;
					}
                }
         	}
			mCamera.setDisplayOrientation(90);
			mCamera.stopPreview();
			// unlock lets MediaRecorder take over the camera; VideoMediaRecorder.start calls this
			// open before setCamera.
			mCamera.unlock();
		}
        return 	true;
	}
	/**
	 * 打开摄像头，设置图像格式和预览大小并开始预览
	 * @param width
	 * @param height
	 * @param mSurfaceHolder 预览的surface
	 * @return
	 */
	public boolean open(int width,int height,final SurfaceHolder mSurfaceHolder){
		if(Build.VERSION.SDK_INT>=5){
    		if(checkForCamera()){
    			//htc get the front camera
                Class<?> hfcc;
    			try {
	    			hfcc = Class.forName("android.hardware.HtcFrontFacingCamera");
	                Method get_camera= hfcc.getMethod("getCamera");
	                mCamera = (Camera)get_camera.invoke(null, (Object[])null);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
         	}else{
         		//android 2.3 and above get the front camera
      	        if(Build.VERSION.SDK_INT>=9){
   	            	try {
						mCamera = VideoCameraNew_SDK9.open();
					} catch (RuntimeException e) {
						e.printStackTrace();
						return false;
					}
                }else{
               		// low android SDK read camera
               		mCamera = Camera.open();
                }
         	}
        try
        {
            Camera.Parameters mPara = mCamera.getParameters(); 
            	//设置img格式
        		List<Integer> fmts = mPara.getSupportedPreviewFormats();
    			// NV21 is preferred and YV12 is the fallback. If neither is supported, the
    			// method returns false with mImageFormat set to -1.
    			int nums = fmts.indexOf(ImageFormat.NV21);
    			if(-1 != nums) mImageFormat =  ImageFormat.NV21;
    			else{
    				nums = fmts.indexOf(ImageFormat.YV12);
    				if(-1 != nums) mImageFormat = ImageFormat.YV12;
    				else{
    					mImageFormat = -1;
    					Log.e("Camera", "摄像头颜色不支持 NV21 或 YV12!");
    					close();
    					return false;
    				}
    			}
        		//设置成功
        		mPara.setPreviewFormat(mImageFormat);        		
        		//设置size
        		boolean bfind = false;
    	    	List<Camera.Size> sizes = mPara.getSupportedPreviewSizes();
    	    	// Only an exact match counts: asking for 320x240 fails if the list has 352x288 and
    	    	// 640x480 but not 320x240.
    	    	for(int i=0;i<sizes.size();i++){
    	    		Camera.Size s = sizes.get(i);
    	    		if(s.width == width && s.height == height){
    	    			bfind = true;
    	    			mPara.setPreviewSize(width, height);
    	    			break;
    	    		}
    	    	}
    	    	
    	    	if(!bfind){
    	    		Log.e("Camera", "摄像头图像大小不匹配!");
    	    		// The camera is released, so a later open finds it free.
    	    		close();
    				return false;
    	    	}
        		
          // Format and size take effect only here, and the preview display must be set before
          // startPreview.
          mCamera.setParameters(mPara);
          
          mCamera.setPreviewDisplay(mSurfaceHolder);
          
          mCamera.setDisplayOrientation(90);
          mCamera.startPreview();		//预览
          return true;
		} catch (Exception e) {
			e.printStackTrace();
			close();
			return false;
		}  
		}
        return true;
	}

	/**
	 * 关闭摄像头
	 */
	public void close(){
		if(mCamera!=null) {
			// The preview callback is cleared before stopPreview and release. Nulling mCamera
			// makes a repeat close do nothing and makes getCamera return null.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();	
			mCamera = null;
		}
	}
		
	public Camera getCamera() {
		return mCamera;
	}

	public Integer getmImageFormat() {
		return mImageFormat;
	}
}
