/*
 * Draws remote RGB_565 frames. Init sizes a byte buffer and a matching bitmap, and playRemoteVideo
 * copies a frame in under the object lock and posts a redraw. onDraw copies the buffer into the
 * bitmap under the same lock and draws it with a matrix chosen by mRotate. Init must run before
 * playRemoteVideo.
 */
package com.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;

public class VideoFrameView extends View {
	byte[] mPixel;
	volatile boolean bplay=false;
	ByteBuffer buffer = null;
	Bitmap videoBmp = null;
	int mWidth = 320;
	int mHeight = 240;
	int mRotate = 2;

	public VideoFrameView(Context c) {
		super(c);
	}

	public VideoFrameView(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	public VideoFrameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void Init(int Width,int Height,int rotate){
		mRotate = rotate;
		mWidth = Width;
		mHeight = Height;
		// Two bytes per RGB_565 pixel, so 320x240 gives 153600 bytes.
		mPixel  = new byte[mWidth*mHeight*2];
		buffer  = ByteBuffer.wrap(mPixel);
		videoBmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
	}
	
	public void setRotate(int rotate){ mRotate = rotate; }
	public synchronized void playRemoteVideo(byte [] pkt){
		System.arraycopy(pkt, 0, mPixel, 0, pkt.length);
		bplay = true;
		this.postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!bplay)
			return;
		
		// The copy waits for a frame being written on the network thread, so no frame tears.
		synchronized (this) {
			// rewind resets the position that the previous copy advanced.
			buffer.rewind();
			videoBmp.copyPixelsFromBuffer(buffer);
		}
		
		Matrix matrix = new Matrix();
		//android 的位图是从左上方第一个像素开始计算
		if(mRotate == 0){
			matrix.postScale(getWidth() * 1.0f / mWidth, getHeight() * 1.0f / mHeight);
		}else if(mRotate==1){
			matrix.postScale(getHeight() * 1.0f / mWidth, getWidth() * 1.0f / mHeight);
			matrix.postRotate(-90,0,0);
			matrix.postTranslate(-1.0f*getHeight()/mWidth,getHeight());
			//拍摄前置摄像头需要进行翻转
			matrix.postScale(-1f, 1f,getWidth()/2,getHeight()/2);
		}else{
			// Example: a 320x240 frame in a 480x640 view is scaled by 2 and 2 to 640x480. Rotating
			// 90 degrees about the origin puts it at x from -480 to 0, and the shift by the view
			// width of 480 brings it to 0..480 by 0..640.
			matrix.postScale(getHeight() * 1.0f / mWidth, getWidth() * 1.0f / mHeight);
			matrix.postRotate(90,0,0);
			matrix.postTranslate(getWidth(),0);
		} 
		
		canvas.drawBitmap(videoBmp, matrix, null);
	}
}
