/*
 * Drives an H.264 encode of camera preview frames. prepareSpsAndPps runs a short encoder session
 * at the given size to get and publish the parameter sets. start opens the camera and a fresh
 * encoder and registers this object as the preview callback. Each onPreviewFrame reorders the
 * chroma bytes in place, queues the frame, and drains all ready output into sendFrame, which
 * prefixes a 4-byte start code. mMediaCodec and both buffer arrays are shared by all of these and
 * replaced on every open.
 */
package com.video;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.SurfaceHolder;

import com.rensabex.Platform;

import java.nio.ByteBuffer;

/**
 * Encodes the camera preview to H.264 with MediaCodec. Every encoded frame goes to VideoDataEvent
 * as one Annex B unit starting 00 00 00 01, in the same form VideoSocket gives for
 * VideoMediaRecorder. SPS and PPS go to Platform separately, without start codes.
 */
public class VideoMediaCodec implements Camera.PreviewCallback {
	/**
	 * 10 ms: the wait for an input buffer and for each output poll; the output drain in
	 * onPreviewFrame does not wait.
	 */
	private static final long TIMEOUT_US = 10000;
	protected VideoCamera mCamera;
	protected MediaCodec mMediaCodec;
	protected SurfaceHolder mSurfaceHolder = null;
	protected VideoDataEvent mVideoDataEvent = null;
	private ByteBuffer[] mInputBuffers,mOutputBuffers;
	private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	/**
	 * Bytes 0 to 3 keep the start code; only bytes from index 4 on are overwritten per frame.
	 */
	private byte[] mFrame = {0,0,0,1};	//帧缓存, reused like VideoSocket's, so the callee must consume it before returning
	private int mFrameFormat,mYSize;		//摄像头图像格式和Y平面大小
	private int mWidth,mHeight;
	private byte[] mSPS,mPPS;			//当前分辨率的sps,pps缓存

	public VideoMediaCodec(){
		mCamera = new VideoCamera();
	}

	public void setSurface(SurfaceHolder surface) {
		this.mSurfaceHolder = surface;
	}

	public void setVideoDataEvent(VideoDataEvent ve) {
		this.mVideoDataEvent = ve;
	}

	/**
	 * 为当前分辨率协商SPS,PPS: one blank frame goes through an encoder of that size, whose output
	 * format then carries the SPS (csd-0) and the PPS (csd-1).
	 */
	public boolean prepareSpsAndPps(int width,int height, int fps){
		// Reruns the encoder only when no sets are cached or the size differs; a change of fps
		// alone does not trigger it.
		if( mSPS==null || mPPS==null || mWidth!=width || mHeight!=height){
			mWidth  = width;
			mHeight = height;
			// The camera's image format picks the colour format; the encoder opened here is closed
			// again below, and start opens its own.
			if(!openEncoder(width, height, fps, mCamera.getmImageFormat())) return false;
			int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_US);
			// Queues whatever the input buffer holds, capped at one YUV 4:2:0 frame: 640x480 gives
			// 460800 bytes. If no buffer frees up within 10 ms nothing is queued and the loop
			// below may time out.
			if(index >= 0) mMediaCodec.queueInputBuffer(index, 0, Math.min(width*height*3/2, mInputBuffers[index].capacity()), 0, 0);
			// The format change comes before the first encoded frame.
			for(int i=0;i<100;i++){
				// At most 100 polls of 10 ms, about one second, before the format is read anyway;
				// any real output buffer is handed back unread.
				index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
				if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) break;
				if(index >= 0) mMediaCodec.releaseOutputBuffer(index, false);
			}
			MediaFormat format = mMediaCodec.getOutputFormat();
			ByteBuffer sps = format.getByteBuffer("csd-0");
			ByteBuffer pps = format.getByteBuffer("csd-1");
			closeEncoder();
			// A missing set fails the call and leaves the previously cached arrays as they were.
			if(sps == null || pps == null) return false;
			// skipStartCode moves the buffer position, so remaining() and the get that follows
			// both start past a 00 00 01 or 00 00 00 01 prefix.
			this.mSPS = new byte[skipStartCode(sps).remaining()];
			sps.get(mSPS);
			this.mPPS = new byte[skipStartCode(pps).remaining()];
			pps.get(mPPS);
			// Platform gets the raw sets once per size change.
			Platform.mInstance.set_sps_pps(mSPS.length,mSPS,mPPS.length,mPPS);
		}
		return true;
	}

	public boolean start(int width,int height,int fps) {
		// Any camera or encoder left from an earlier run is closed before reopening.
		stop();
		//打开摄像头, NV21 or YV12 at exactly this size, with the preview running
		if(!mCamera.open(width, height, mSurfaceHolder)) return false;
		// The format the camera actually delivers decides both the encoder colour format and how
		// swapChroma reorders bytes.
		mFrameFormat = mCamera.getmImageFormat();
		// Chroma starts right after the Y plane; 640x480 has a 307200-byte Y plane.
		mYSize = width*height;
		if(!openEncoder(width, height, fps, mFrameFormat)) return false;
		// Registered last, so no frame arrives before the encoder and mYSize are ready.
		mCamera.getCamera().setPreviewCallback(this);
		return true;
	}

	public void stop() {
		//先关闭摄像头, so that no preview frame reaches a stopped encoder
		mCamera.close();
		// Does nothing when no encoder is open, so stop can run before any start.
		closeEncoder();
	}

	/**
	 * Each preview frame is encoded, and whatever the encoder has ready is sent on.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The frame is changed in place before it is copied into the codec.
		swapChroma(data);
		int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_US);
		if(index >= 0){
			ByteBuffer buffer = mInputBuffers[index];
			buffer.clear();
			// put throws if the frame is larger than the input buffer's capacity.
			buffer.put(data);
			// nanoTime divided by 1000 gives the presentation time in microseconds, as MediaCodec
			// expects.
			mMediaCodec.queueInputBuffer(index, 0, data.length, System.nanoTime()/1000, 0);
		}
		// Drains without waiting until the codec has nothing ready; a format-change code matches
		// neither branch, and the loop polls again.
		while((index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER){
			if(index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
				mOutputBuffers = mMediaCodec.getOutputBuffers();
			}else if(index >= 0){
				// The codec config buffer holds SPS and PPS, which prepareSpsAndPps already sent.
				if((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) sendFrame(mOutputBuffers[index]);
				mMediaCodec.releaseOutputBuffer(index, false);
			}
		}
	}

	private void sendFrame(ByteBuffer buffer) {
		// The limit is set before the position, so the position never passes the limit while the
		// window narrows to offset..offset+size.
		buffer.limit(mBufferInfo.offset + mBufferInfo.size);
		buffer.position(mBufferInfo.offset);
		// len is the payload without its own start code plus the 4-byte prefix; a 1000-byte output
		// that starts 00 00 00 01 gives 996 + 4 = 1000.
		int len = skipStartCode(buffer).remaining() + 4;
		if(mFrame.length < len){
			// The buffer only grows. A new array is all zeros, so setting byte 3 restores 00 00 00
			// 01.
			mFrame = new byte[len];
			mFrame[3] = 1;
		}
		buffer.get(mFrame, 4, len - 4);
		// The array may be longer than len, so the receiver must use len and not the array length.
		mVideoDataEvent.onVideoFrame(len, mFrame);
	}

	/**
	 * The encoder takes U before V, while NV21 interleaves V first and YV12 has its V plane first.
	 */
	private void swapChroma(byte[] data) {
		// For NV21 each V,U byte pair from the end of Y to the end of the array is swapped; for
		// YV12 the V plane, a quarter of Y, is swapped byte by byte with the U plane after it.
		int dist = 1, step = 2, end = data.length;
		if(mFrameFormat == ImageFormat.YV12){
			// For 640x480 YV12, dist is 76800: bytes 307200..383999 swap with 384000..460799.
			dist = mYSize/4;
			step = 1;
			end  = mYSize + dist;
		}
		// The i+dist bound stops an odd tail from reading past the array.
		for(int i=mYSize;i<end && i+dist<data.length;i+=step){
			byte b = data[i];
			data[i] = data[i+dist];
			data[i+dist] = b;
		}
	}

	private boolean openEncoder(int width, int height, int fps, int imageFormat) {
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
		// YV12 maps to the planar format and NV21 to semi-planar; after swapChroma each has U
		// before V, as these formats expect.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, imageFormat == ImageFormat.YV12
				? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
				: MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		// A quarter bit per pixel per frame: 640x480 at 15 fps gives 1,152,000 bit/s.
		format.setInteger(MediaFormat.KEY_BIT_RATE, width*height*fps/4);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
		// One key frame every second.
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		try {
			mMediaCodec = MediaCodec.createEncoderByType("video/avc");
			mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mMediaCodec.start();
		} catch (Exception e) {
			// IOException without an H.264 encoder, a RuntimeException if it refuses the format.
			e.printStackTrace();
			// Releases a codec that was created but failed to configure or start.
			closeEncoder();
			return false;
		}
		// Both arrays are fetched once here; output buffers are fetched again when the codec
		// reports a change, input buffers are not.
		mInputBuffers  = mMediaCodec.getInputBuffers();
		mOutputBuffers = mMediaCodec.getOutputBuffers();
		return true;
	}

	private void closeEncoder() {
		if (mMediaCodec != null) {
			try {
				// stop can throw if the codec never reached the started state; release must still
				// run after it.
				mMediaCodec.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mMediaCodec.release();
			mMediaCodec = null;
		}
	}

	/**
	 * Moves past a leading 00 00 01 or 00 00 00 01 start code.
	 */
	private static ByteBuffer skipStartCode(ByteBuffer b) {
		int p = b.position();
		// Needs at least 4 bytes so that the four-byte check stays inside the limit; a buffer
		// without a leading start code is returned unchanged.
		if(b.remaining() > 3 && b.get(p) == 0 && b.get(p+1) == 0){
			if(b.get(p+2) == 1) b.position(p+3);
			else if(b.get(p+2) == 0 && b.get(p+3) == 1) b.position(p+4);
		}
		return b;
	}
}
