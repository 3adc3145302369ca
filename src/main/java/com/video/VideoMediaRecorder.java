/*
 * Records camera video with MediaRecorder as H.264 in an MPEG-4 container. The output goes either
 * to a file or, when the path is empty, to the send descriptor of mVideoSocket, which is given
 * mVideoDataEvent for frames. prepareSpsAndPps makes a short file recording, reads SPS and PPS
 * through MP4Config, passes them to Platform.set_sps_pps and caches them per frame size.
 * setSurface must be called before start, since start uses the holder's surface. stop closes the
 * socket, the recorder and the camera in that order.
 */
package com.video;

import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.rensabex.Platform;
import com.rensabex.UtilityTools;

import java.io.IOException;

public class VideoMediaRecorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    protected VideoCamera mCamera;
    protected MediaRecorder mMediaRecorder;
	protected boolean mMediaRecorderRecording = false;
	protected VideoSocket    mVideoSocket;				//本地解码并发送数据
	protected SurfaceHolder mSurfaceHolder = null;
	protected VideoDataEvent mVideoDataEvent = null;
	private int mWidth,mHeight;
	private byte[] mSPS,mPPS;			//当前分辨率的sps,pps缓存
	
	public VideoMediaRecorder(){
		mCamera = new VideoCamera();       
        mVideoSocket     = new VideoSocket();
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
    	Log.v("FcmdAndroid","onError");
        if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
        	Log.v("FcmdAndroid","MEDIA_ERROR_SERVER_DIED");
        	mMediaRecorder.reset();
        } else if(what == 200){
        	Log.v("FcmdAndroid","MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
        } else if(what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN){
        	Log.v("FcmdAndroid","MEDIA_ERROR_UNKNOWN");
    	}
	}
	
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
	}
	
	public void setSurface(SurfaceHolder surface) {
		this.mSurfaceHolder = surface;
	}

	public void setVideoDataEvent(VideoDataEvent ve) {
		this.mVideoDataEvent = ve;
	}
	
	/**
	 * 为当前分辨率协商SPS,PPS
	 * @param width,height
	 * @return
	 */
	public boolean prepareSpsAndPps(int width,int height, int fps){
		//SPS和PPS为空或者分辨率不对, 重新协商
		if( mPPS==null || mPPS==null || mWidth!=width || mHeight!=height){
			// The size is stored before recording, so a failed attempt still updates it. When mPPS
			// is set and the size matches, the method returns true at once.
			mWidth  = width;
			mHeight = height;
			//录像生成文件协商SPS,PPS
			String outfile = Platform.mFilePath + "/qiyicc.mp4";
			UtilityTools.deleteFile(outfile);
			// The 2 second sleep blocks the calling thread while the recorder writes the file that
			// MP4Config then parses.
			if(!start(width, height, outfile)) return false;
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			stop();
			try {
				MP4Config config = new MP4Config(outfile);
				this.mSPS = config.getSps();
				this.mPPS = config.getPps();
				Platform.mInstance.set_sps_pps(mSPS.length,mSPS,mPPS.length,mPPS);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public boolean start(int width,int height,String outfile) {
		// Any earlier camera is released first; the no-argument open then unlocks the camera so
		// setCamera can use it.
		mCamera.close();
		//打开摄像头
		if(!mCamera.open()) return false;		

		//设置socket接收数据，如果不是保存文件
		if(outfile.length()==0){
			// The buffer size is width*height*3 bytes, which is 230400 for 320x240.
			mVideoSocket.setRecvVideoFrame(mVideoDataEvent, width*height*3);
			mVideoSocket.inital(null,2);
			if(! mVideoSocket.open_sock()) return false;	//建立socket连接，接受流数据
		}
		//开始录制
		mMediaRecorderRecording = true;
		// An existing recorder is reset and reused rather than rebuilt.
		if (mMediaRecorder == null) {
			mMediaRecorder = new MediaRecorder();
		} else {
			mMediaRecorder.reset();
		}
		
		//第一步，set Camera对象为mMediaRecorder
		mMediaRecorder.setCamera(mCamera.getCamera()); 		
		mMediaRecorder.setOnInfoListener(this);				//set Info处理句柄
		mMediaRecorder.setOnErrorListener(this); 			//set Error处理句柄
        // MediaRecorder needs this order: camera and video source before the output format, then
        // encoder, size and frame rate after it, and prepare before start.
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);//第二步，视频来源set Video source.  
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);	//第三步，输出为MEG_4  
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);//第四步，视频编码为H264  
		mMediaRecorder.setVideoSize(width,height);			//样本数据满足条件可以直接编译传输  
		// On API 14 to 16 no frame rate is set; on other levels it is 8.
		if(Build.VERSION.SDK_INT>=14&&Build.VERSION.SDK_INT<=16){}
		else
			mMediaRecorder.setVideoFrameRate(8);			//可以在5－12帧之间，设置低就是低画质
        if(Build.VERSION.SDK_INT>=9) mMediaRecorder.setOrientationHint(90);
		mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
		try {
			//Set output file 
			if(outfile.length()>0){
				//先输出到文件
				mMediaRecorder.setOutputFile(outfile);
			}else{
			    mMediaRecorder.setOutputFile(mVideoSocket.getSendFileDescriptor());	//设置socket
			}
			//Prepare configured MediaRecorder 
			mMediaRecorder.prepare();
			//Start recording 
			mMediaRecorder.start();			
		} catch (IllegalStateException e) {
			// This is thrown if the previous calls are not called with the 
			// proper order 
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public void stop() {
		mVideoSocket.close_sock();
		//在停止录像的时候，如果录像还存在，关闭
		if (mMediaRecorderRecording || mMediaRecorder != null) {
			//停止录像
			try {
				// MediaRecorder.stop throws RuntimeException when no valid data was recorded; it
				// is caught here so the recorder and camera are still released.
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mMediaRecorderRecording = false;
			release();
		}
		//关闭摄像头
		mCamera.close();
	}
	/**
	 * release the MediaRecorder
	 */
	public void release(){
		// The recorder is reset before release, and nulling the field makes the next start build a
		// new one.
		if (mMediaRecorder != null) {
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}
}
