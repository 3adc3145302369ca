/*
 * Runs one video call screen. onCreate reads the call mode, peer id and device id from the "key"
 * bundle, builds the layout and hands mMainHandle to mVideoService, whose messages trigger the
 * next step for each mode. The local preview surface's callbacks are forwarded to mVideoService. A
 * failure there, in startDevice or in peerAgreeCall calls stop_audio for the peer and finishes the
 * activity. Remote frames arrive through playRemoteVideo and are drawn by the VideoFrameView,
 * while onVideoFrame hands each local frame to Platform. The static mInstance is set in onCreate
 * and cleared in onDestroy, and the hang-up dialog's handlers reach the activity through it.
 */
package com.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.CaldeDor.R;
import com.dalravik.AudioCallManager;
import com.rensabex.Platform;

import java.util.ArrayList;

public class VideoActivity extends Activity implements VideoDataEvent,SurfaceHolder.Callback, View.OnClickListener,View.OnLongClickListener {
    /**
     * Ratio handed to the preview view; 0.75 equals 240/320, the default frame height over width.
     */
    private static final float VIDEO_ASPECT_RATIO = 0.75f;
	private static final String TAG = "videocamera";
    private TextView mFPS;
	private VideoPreview mVideoPreview;
	private VideoFrameView mVideoFrame;						//远端视频窗口
	private ImageButton btnAudio;
	private ImageButton btnVideo;
	private ImageButton btnHangup;
	/**
	 * Call mode from the intent: 1 hides the call buttons and keeps the default frame size, 0
	 * makes peerAgreeCall agree to audio, and -1 means the extra was missing.
	 */
	private int	  mMode = -1;
	private int   mUserID = 0;
	private int mUserDev = 0;
	private int mWidth = 320;
	private int mHeight = 240;							//被叫放时帧大小
    /**
     * Points at the running activity between onCreate and onDestroy and is null outside that span.
     */
    public static VideoActivity mInstance;
	private VideoService mVideoService = new VideoService();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		// mMainHandle is set by a field initializer, so it already exists here even though it is
		// declared further down; all field initializers run at construction, before onCreate.
		mVideoService.inital(mMainHandle,1);
		
		Intent intent = getIntent();
		// The bundle must be present; each missing int falls back to -1.
		Bundle bd =intent.getBundleExtra("key");
		mMode   = bd.getInt("mode", -1);
		mUserID = bd.getInt("peer", -1);
		mUserDev= bd.getInt("devid", -1);
		// requestWindowFeature only takes effect before setContentView, so it and setScreenOnFlag
		// must stay ahead of that call.
		requestWindowFeature(Window.FEATURE_PROGRESS);
        setScreenOnFlag();
		setContentView(R.layout.video_camera);
        mVideoPreview = (VideoPreview)findViewById(R.id.camera_preview);
        mVideoPreview.setAspectRatio(VIDEO_ASPECT_RATIO);
        // setZOrderOnTop keeps the local preview surface above the window content, including the
        // remote frame view.
        mVideoPreview.setZOrderOnTop(true);
        mVideoPreview.getHolder().addCallback(this);
			
		btnAudio = (ImageButton)findViewById(R.id.btnAudioMute);
		btnVideo = (ImageButton)findViewById(R.id.btnVideoMute);
		btnHangup = (ImageButton)findViewById(R.id.btnHangup);
		btnAudio.setOnClickListener(this);
		btnVideo.setOnClickListener(this);

		btnHangup.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
	        	
				// The dialog uses the static instance as its context, which is this activity while
				// it is alive.
				final Dialog incomingDialog = new Dialog(VideoActivity.mInstance);
		        incomingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        incomingDialog.setContentView(R.layout.incoming_call);	         
		         
		        TextView mCalling = (TextView) incomingDialog.findViewById(R.id.txTimer);
				mCalling.setText("您想结束与用户["+mUserID+"]视频通话吗?");
		        
		        Button btnRecorder = (Button)incomingDialog.findViewById(R.id.btnRecorder);
		        btnRecorder.setText("继续");
		        btnRecorder.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	incomingDialog.dismiss();
		            }
		        });
				
		        Button btnSpeeak = (Button)incomingDialog.findViewById(R.id.btnSpeeak);
		        btnSpeeak.setText("结束");
		        btnSpeeak.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {                
		            	// stop_audio runs first, then onHangup stops the call manager and the
		            	// capture and finishes the activity.
		            	Platform.mInstance.stop_audio(VideoActivity.mInstance.mUserID,1);
		            	if(VideoActivity.mInstance!=null) VideoActivity.mInstance.onHangup();
		            	incomingDialog.dismiss();
		            }
		        });
		        
		        incomingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {            
		            @Override
		            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { 
		                // Back, menu and search are consumed, so the dialog closes only through
		                // its two buttons; other keys get default handling.
		                if(keyCode == KeyEvent.KEYCODE_BACK
		                		|| keyCode == KeyEvent.KEYCODE_MENU
		                		|| keyCode == KeyEvent.KEYCODE_SEARCH ) {
		                    return true;
		                } else {
		                    return false;
		                }
		            }
		        });
		        incomingDialog.show();
			}});
		
		// Mode 1 hides the call buttons until peerAgreeCall shows them and reads no codec list, so
		// the remote frame stays 320x240.
		if(mMode == 1){
			btnAudio.setVisibility(View.GONE);
			btnVideo.setVisibility(View.GONE);
			btnHangup.setVisibility(View.GONE);
		}else{
			ArrayList<String> codec = bd.getStringArrayList("codec");
		
			// The codec list holds width then height as strings. For example, ["640","480"] gives
			// a 640x480 frame, any other list length keeps 320x240, and a non-numeric entry makes
			// parseInt throw.
			if(codec.size() == 2){
				mWidth = Integer.parseInt(codec.get(0));
				mHeight = Integer.parseInt(codec.get(1));
			}	
		}

		mFPS = (TextView) findViewById(R.id.fps);
		mVideoFrame = (VideoFrameView)findViewById(R.id.video_frame);
		// Init sizes the remote view's buffer and bitmap to this frame size with rotation code 0;
		// it must run before the first playRemoteVideo call.
		mVideoFrame.Init(mWidth, mHeight, 0);
	}
	
	public void parseCodec(ArrayList<String> codec){
		codec.size();
	}
	
	/**
	 * Sets the rotation code used by the next draw, then copies the raw frame in; data must fit
	 * the width*height*2 bytes allocated by Init.
	 */
	public void playRemoteVideo(int rotate, byte [] data){
		 mVideoFrame.setRotate(rotate);
		 mVideoFrame.playRemoteVideo(data);
	}
	
	//显示通话按钮；mode为0时同意音频，出错则结束
	public  void peerAgreeCall(){
		btnAudio.setVisibility(View.VISIBLE);
		btnVideo.setVisibility(View.VISIBLE);
		btnHangup.setVisibility(View.VISIBLE);
		
		if(mMode == 0)
		{
			// agree_audio results 0 and -1 both keep the call going; any other value stops audio
			// for the peer and closes the screen.
			long rc = Platform.mInstance.agree_audio(mUserID, mUserDev, 1);
			if(rc == 0 || rc == -1) return ;
			Platform.mInstance.stop_audio(VideoActivity.mInstance.mUserID, 1);
			finish();
		}
	}
	
	public void startDevice(){
		// Audio is started through AudioCallManager only after video capture starts; a capture
		// failure stops audio and finishes instead.
		if(! mVideoService.startVideoCapture()){
			Platform.mInstance.stop_audio(VideoActivity.mInstance.mUserID, 1);
			finish();
			return ;
		}
		AudioCallManager.mInstance.start(mUserID,true);	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Volume key releases are reported as handled; every other key returns false without
		// reaching super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		default:
			return false;
		}	
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
   
	private ArrayList<MenuItem> mGalleryItems = new ArrayList<MenuItem>();
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        default:
	        	return super.onOptionsItemSelected(item);
        }
    }
    

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Android calls this at least once after surfaceCreated and again on each format or size
        // change, so in mode 1 showOutgoingCall runs on every such call. A -1 from the service
        // ends the call instead.
        if( -1 == mVideoService.surfaceChanged(holder,format,width,height) ){
        	Platform.mInstance.stop_audio(VideoActivity.mInstance.mUserID, 1);
        	finish();
        	return;
        }
        if(mMode == 1)	AudioCallManager.mInstance.showOutgoingCall(this,1,mUserID);
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mVideoService.surfaceCreated(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("SIP","video surfaceDestroyed1");
		mVideoService.surfaceDestroyed(holder);
		Log.d("SIP","video surfaceDestroyed2");
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		return true;
	}


    private void setScreenOnFlag() {
        final Window win = getWindow();
        // The flag is added only when missing, which keeps the screen on for the whole call.
        int flags = win.getAttributes().flags;
        if ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0)
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

	@Override
	public void onVideoFrame(int len, byte[] data) {
		// Every captured frame is passed straight to the native layer together with its length.
		Platform.mInstance.put_video_frame(1, len, data);
	}

	public void showToast(CharSequence text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); 
	}
	
	public void onHangup(){
		// The call manager stops first, then capture, then the activity finishes; onDestroy later
		// clears mInstance.
		AudioCallManager.mInstance.stop();
		mVideoService.stopVideoCapture();
		finish();
	}
	
	//音视频开始处理个事件，处理不同的情况
	public Handler mMainHandle = new Handler(){
		// The handler is created at construction on the main thread, so it binds to the main
		// looper and this runs there. Message content is ignored: any message triggers the step
		// for the current mode.
		@Override
		public void handleMessage(Message msg) {
			//如果是视频呼出状态确认打开视频（音频已经确认接听）
			if(mMode == 0){
				mInstance.peerAgreeCall();
			}
			//如果音频协商完成了，被叫端就同意音频接听
			else if(mMode == 1){
				//开启视频接听，同意出画面
				Platform.mInstance.ask_audio(mUserID,mUserDev,1);
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so that code checking mInstance for null skips a destroyed activity.
		mInstance = null;
	}

	@Override
	protected void onResume() {
		// 锁定竖屏
		if(getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The portrait request is made before super.onResume, and only when it differs from the
		// current request.
		super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onLongClick(View v) {
		return true;
	}
	
	// Audio mute: the recorder keeps reading but sends nothing. Video mute: capture stops, and with it the frames sent.
	@Override
	public void onClick(View v) {
		// The selected state doubles as the mute flag. For the audio button it feeds setMute
		// directly; for any other clicked view, selected stops capture and unselected restarts it.
		v.setSelected(!v.isSelected());
		if (v == btnAudio)
			AudioCallManager.mInstance.mRecorder.setMute(v.isSelected());
		else if (v.isSelected())
			mVideoService.stopVideoCapture();
		else
			mVideoService.startVideoCapture();
	}
}
