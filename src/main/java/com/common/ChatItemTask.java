/*
 * Puts one image into chat text as an ImageSpan, either at the cursor of an EditText while
 * composing or into a SpannableStringBuilder for a TextView when displaying. The image is either a
 * GIF resource read through a GifView or a still file given by path. For a GIF in an EditText, run
 * loops on a timer thread, posting what 2 messages to mFrameHandler, whose main-thread UpdateImage
 * swaps in the next frame; the loop stops once the span leaves the text. The TextView variants add
 * a ClickableSpan that opens BigImage through showBigImage, and callers fetch that text with
 * getStringBuilder.
 */
package com.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.CaldeDor.R;
import com.ant.liao.GifView;
import com.main.CaldeDor;
import com.main.MyActivityManager;

import java.util.TimerTask;

public class ChatItemTask extends TimerTask {
	
	/**
	 * mImgID is the GIF resource id, or -1 for a file image; mImgIdx is the next frame UpdateImage
	 * draws.
	 */
	private int   mImgID    = 0;
	private int   mImgIdx   = 0;
	private ImageSpan mImageSpan = null;
	private EditText  mEditText = null;
	private TextView  mViewText = null;
	private GifView mGifView   = null;
	
	/**
	 * Set only by the TextView constructors.
	 */
	private SpannableStringBuilder mStringBuilder;
	
	/**
	 * Runs each frame update (what 2) on the main thread, which owns the edit text. A face that
	 * left the text (sent or deleted) since the update was posted is not updated.
	 */
	private Handler mFrameHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2 && mEditText.getText().getSpanStart(mImageSpan) >= 0)
				((ChatItemTask)msg.obj).UpdateImage();
		}
	};
	
	/**
	 * Html.fromHtml turns the img tag into one object replacement character carrying an ImageSpan
	 * drawn from frame 0 at 56 by 56. The span found from index to index+1 is therefore the one
	 * just inserted.
	 */
	public ChatItemTask(int imageid,EditText editText)
	{
		mImgID    = imageid;
		mEditText = editText;
		
		mGifView  = new GifView(mEditText.getContext());
		mGifView.setAnimation(false);
		
		// 加载动画
	    mGifView.setGifImage(mImgID); 
	    mGifView.setGifImageType(GifView.GifImageType.WAIT_FINISH);   
	    
	    // Blocks the calling thread for 20 ms before the getter reads frame 0.
	    SystemClock.sleep(20); 
	    
        Editable ea = mEditText.getText();		
		Html.ImageGetter ig = new Html.ImageGetter() {	
			@Override
			public Drawable getDrawable(String source) {	
				Bitmap bmp = mGifView.getFrameImage(0);
				Drawable d = new BitmapDrawable(bmp);
				d.setBounds(0, 0, 56, 56);
				return d;
			}
		};
		
		int index = mEditText.getSelectionStart();
		
        ea.insert(index, Html.fromHtml("<img src='"+mImgID+"'/>", ig, null));
        
        Object[] objs = ea.getSpans(index, index+1, ImageSpan.class); 
       
        mImageSpan = (ImageSpan)objs[0];
	}
	
    /**
     * Still file image at the cursor, drawn at 56 by 56. The getter returns null when the file
     * does not decode or memory runs out, and no GifView is created.
     */
    public ChatItemTask(String sPath,EditText editText)
    {
    	mImgID    = -1;
		mEditText = editText;
		
        Editable ea = mEditText.getText();		
		Html.ImageGetter ig = new Html.ImageGetter() {	
			@Override
			public Drawable getDrawable(String source) {	
				Drawable  drawable = null;
				try {
					drawable = Drawable.createFromPath(sPath);
				
				    if (drawable != null)
				    {
				         drawable.setBounds(0, 0,  56,56); 
	        	    }
				}
				catch (OutOfMemoryError e) {			
					drawable = null;
			    }
			    
				return drawable;
			}
		};
		
		int index = mEditText.getSelectionStart();
		
        ea.insert(index, Html.fromHtml("<img src='"+sPath+"'/>", ig, null));
        
        Object[] objs = ea.getSpans(index, index+1, ImageSpan.class); 
       
        mImageSpan = (ImageSpan)objs[0];
    }
	
	/**
	 * Every ImageSpan gets a ClickableSpan over the same range, which passes the resource id and
	 * an empty path to showBigImage.
	 */
	public ChatItemTask(int imageid,TextView textView)
	{
		mImgID    = imageid;
		mViewText = textView;
		
		mGifView  = new GifView(mViewText.getContext());
		mGifView.setAnimation(false);
		
		// 加载动画
	    mGifView.setGifImage(mImgID); 
	    mGifView.setGifImageType(GifView.GifImageType.WAIT_FINISH);   
	    
	    SystemClock.sleep(20);
        
		Html.ImageGetter ig = new Html.ImageGetter() {	
			@Override
			public Drawable getDrawable(String source) {	
				Bitmap bmp = mGifView.getFrameImage(0);
				Drawable d = new BitmapDrawable(bmp);
				d.setBounds(0, 0, 56, 56);
				return d;
			}
		};
		
	    mStringBuilder = (SpannableStringBuilder)Html.fromHtml("<img src='"+mImgID+"'/>", ig, null);
	    

        ImageSpan[] spans = mStringBuilder.getSpans(0, mStringBuilder.length(), 
        ImageSpan.class);
        
        // Clicking the image opens it full size
        for (int i = 0; i < spans.length; i++) {
           int start = mStringBuilder.getSpanStart(spans[i]);
           int end = mStringBuilder.getSpanEnd(spans[i]);
    
           mStringBuilder.setSpan(new ClickableSpan(){ 
               @Override
               public void onClick( View widget) {
            	   showBigImage(imageid,"");
               } 
    	    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
     
	    mImageSpan = spans[0];
	}
	
	/**
	 * The getter ignores src, which is mImgID and so -1, and reads sPath instead. A decoded file
	 * keeps its own size, while the wait drawable is drawn at 56 by 56.
	 */
	public ChatItemTask(String sPath,TextView textView)
	{
		mImgID    = -1;
		mViewText = textView;
        
		Html.ImageGetter ig = new Html.ImageGetter() {	
			@Override
			public Drawable getDrawable(String source) {	
				Drawable  drawable = null;
				try {
				drawable = Drawable.createFromPath(sPath);
				
				if (drawable != null)
				{
			        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				}
				else
				{
					// Placeholder until the file is available
					drawable = CaldeDor.mInstance.getResources().getDrawable(R.drawable.wait);
					if (drawable != null)
					{
			            drawable.setBounds(0, 0, 56,56);
					}
				}
        	    
				}catch (OutOfMemoryError e){			
					drawable = null;
				}
				
				return drawable;
			}
		};

	    mStringBuilder = (SpannableStringBuilder)Html.fromHtml("<img src='"+mImgID+"'/>", ig, null);

        ImageSpan[] spans = mStringBuilder.getSpans(0, mStringBuilder.length(), 
        ImageSpan.class);
        
        for (int i = 0; i < spans.length; i++) {
           int start = mStringBuilder.getSpanStart(spans[i]);
           int end = mStringBuilder.getSpanEnd(spans[i]);
    
           mStringBuilder.setSpan(new ClickableSpan(){ 
               @Override
               public void onClick( View widget) {
            	   // If the file does not decode yet, a toast says the image is still downloading
            	   // and nothing opens; a null path skips this check.
            	   if (null != sPath)
            	   {
	            	   Bitmap bmp = PictureHelper.decodeUriAsBitmap(Uri.parse("file://"+sPath));
	            	   if (null == bmp)
	            	   {
	            		   CaldeDor.mInstance.showToast("图片正在下载,请稍候!");
	            		   return;
	            	   }
            	   }
            	   showBigImage(-1,sPath);
               } 
    	    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        
	    mImageSpan = spans[0];
	}
	
	/**
	 * Starts BigImage from the current activity, with idx and path in the key bundle that BigImage
	 * reads.
	 */
	private void showBigImage(int res,String path){
		Context context = MyActivityManager.getInstance().getCurrentActivity();
		
		Bundle data = new Bundle();
		Intent intent = new Intent(context,BigImage.class);
		data.putInt("idx", res);
		data.putString("path", path);
		intent.putExtra("key", data);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public SpannableStringBuilder getStringBuilder()
	{
		return mStringBuilder;
	}
	
	public ImageSpan getImageSpan()
	{
		return mImageSpan;
	}
	
	public EditText getEditText()
	{
		return mEditText;
	}
	
	/**
	 * Must run on the main thread, which mFrameHandler provides. The getter draws frame mImgIdx at
	 * its own bitmap size and advances with wraparound: with 3 frames, index 2 draws frame 2 and
	 * then resets to 0. The old span is removed, its range is replaced, and the new span becomes
	 * the tracked one.
	 */
	public void UpdateImage()
	{
	    // Replaces the span with the next GIF frame
	    Html.ImageGetter ig = new Html.ImageGetter() {	
			@Override
			public Drawable getDrawable(String source) {	
				Drawable d = null;
				int nFrameCount = mGifView.getFrameCount();
				if (mImgIdx >= nFrameCount)
				{
					mImgIdx = 0;
				}
				Bitmap bmp = mGifView.getFrameImage(mImgIdx);
				d = new BitmapDrawable(bmp);
				d.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
				mImgIdx++;
				if (mImgIdx >= nFrameCount)
				{
					mImgIdx = 0;
				}
				return d;
			}
		};
		
		  int start  = mEditText.getText().getSpanStart(mImageSpan);
		  int end    = mEditText.getText().getSpanEnd(mImageSpan);
		  
		  Spanned spn= Html.fromHtml("<img src='"+mImgID+"'/>", ig, null);
		  mEditText.getText().removeSpan(mImageSpan);
		  mEditText.getText().replace(start, end, spn);

		  Object[] objs = mEditText.getText().getSpans(start, end, ImageSpan.class); 
		       
		  mImageSpan    = (ImageSpan)objs[0];
	}
	
	@Override
	public void run() {
		// Runs while the image is still in the edit text
		while (mEditText.getText().getSpanStart(mImageSpan) >= 0) 
		{   
			       // Each pass posts one update, then sleeps for the delay of frame mImgIdx, so
			       // pacing follows the GIF's own frame delays.
			       Message msg = new Message();
                   msg.what = 2;
                   msg.obj  = this;
                   mFrameHandler.sendMessage(msg);
                    
                   SystemClock.sleep(mGifView.getDelay(mImgIdx)); 
		}      
	}
}
