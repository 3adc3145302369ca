/*
 * Shows one image full screen, taken from a drawable resource or from a file as described by the
 * key bundle in the intent. Tapping the image closes the screen, and the more button opens a
 * bottom menu dialog. The bundle is kept in mKey and written back in onSaveInstanceState, so a
 * recreated screen can rebuild the image.
 */
package com.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.CaldeDor.R;

public class BigImage extends Activity {
	/**
	 * The dialog's only wired control is Cancel; a tap outside the dialog also closes it.
	 */
	void btnMore()
	{
        LayoutInflater inflater = getLayoutInflater();	
		View layout = inflater.inflate(R.layout.image_more, null);
		    
		final Dialog mChooseDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		mChooseDialog.setContentView(layout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		    
		// Show the menu as a full-width sheet at the bottom of the screen
		Window window = mChooseDialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams params = window.getAttributes(); 
		params.x = 0;
		// y is set to the display height to push the window down; the edited params take effect
		// through onWindowAttributesChanged before show.
		params.y = getWindowManager().getDefaultDisplay().getHeight();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		    
		Button cancel = (Button)mChooseDialog.findViewById(R.id.btnCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			    @Override  
			    public void onClick(View v) {
			    	mChooseDialog.dismiss();
			    }
		});
		
		mChooseDialog.onWindowAttributesChanged(params);   
		mChooseDialog.setCanceledOnTouchOutside(true); 
		mChooseDialog.show();
	}
	
	private Bundle mKey;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("key", mKey);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.big_image);
		Intent intent = getIntent();
		// A screen recreated after a configuration change gets the bundle back from its saved
		// state, as the intent no longer carries it.
		Bundle data = mKey = savedInstanceState != null ? savedInstanceState.getBundle("key") : intent.getBundleExtra("key");
			
		// Set by ChatItemTask.showBigImage: either a resource id with an empty path, or -1 with a
		// file path.
		int idx = data.getInt("idx");
		String path = data.getString("path");
		// mKey already holds the bundle, so dropping the extra does not lose it for
		// onSaveInstanceState.
		intent.removeExtra("key");
		
		// idx == -1 means the image comes from a file path instead of a resource
        ImageView image = (ImageView)findViewById(R.id.imageView);
        if (idx == -1) {
        	image.setImageBitmap(PictureHelper.decodeUriAsBitmap(Uri.parse("file://"+path)));
        } else {
        	image.setImageResource(idx);
        }
        image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        ImageButton more = (ImageButton)findViewById(R.id.btnMore);
        more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			   btnMore();
			}
		});
	}
}
