/*
 * Base activity for chat screens that manages the text input and two panels below it, a face grid
 * and a more grid. The panel buttons keep at most one panel open and hide the keyboard, and
 * touching the history list closes both. setAdapterForThis wires the history list and both grids
 * and must run before the input field is touched, since the field's touch listener uses the grids.
 * A face pick inserts an image at the cursor through ChatItemTask; the more grid starts the
 * gallery, the file picker, or the subclass's audio or video call.
 */
package com.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;

import com.CaldeDor.R;

import java.util.ArrayList;

public abstract class BaseChatDialog extends Activity {
	protected PullListView mHistoryChat;
	protected BaseAdapter  mHistoryAdapter;
	
	protected EditText     inputText;
	protected GridView     faceGrid;
	protected GridView     moreGrid;

	
	/**
	 * Request codes for the file picker and the gallery, so a subclass can tell their results
	 * apart.
	 */
	public final static int FILE_RESULT_CODE  = 1;
	public final static int IMAGE_RESULT_CODE = 2;
	
	/**
	 * Hides the keyboard and the more grid, then toggles the face grid; btnMore does the same for
	 * the more grid.
	 */
	protected void btnFace() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
        
		moreGrid.setVisibility(View.GONE);
        if (faceGrid.isShown()) {
        	faceGrid.setVisibility(View.GONE);
        } else {
        	faceGrid.setVisibility(View.VISIBLE);
        }
    }
	
	protected void btnMore() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
        
		faceGrid.setVisibility(View.GONE);
        if (moreGrid.isShown()) {
        	moreGrid.setVisibility(View.GONE);
        } else {
        	moreGrid.setVisibility(View.VISIBLE);
        }
    }
	
	protected void setInputText(EditText editText)
	{
		inputText = editText;
		
		// No keyboard until the field is touched
		inputText.setInputType(InputType.TYPE_NULL);
		// A touch hides both panels and switches the field to multi-line text. It then passes the
		// event to the field by hand and consumes it, so the keyboard can open on that same touch.
		inputText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				moreGrid.setVisibility(View.GONE);
				faceGrid.setVisibility(View.GONE);
				inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		    	inputText.onTouchEvent(event);
				return true;
			}
		});
	}
	
	protected void hideInput(boolean flag)
	{
    	moreGrid.setVisibility(View.GONE);
    	faceGrid.setVisibility(View.GONE);
    	
    	// Only a true flag also hides the keyboard.
    	if(true == flag) {
    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
    		imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
    	}
	}
	
	protected ArrayList<ChatItemTask> mArrayGif = new ArrayList<ChatItemTask>();
		
	/**
	 * Grid adapters are created only when absent, so repeated calls keep them, while the shared
	 * click listener is set again each time.
	 */
	protected void setAdapterForThis(PullListView.OnPullRefreshListener listener)
	{
		mHistoryChat.setAdapter(mHistoryAdapter);
		mHistoryAdapter.notifyDataSetInvalidated();
		mHistoryChat.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
		        moreGrid.setVisibility(View.GONE);
		        faceGrid.setVisibility(View.GONE);
				// Returning false leaves the touch to the list, so it still scrolls and pulls to
				// refresh.
				return false;
			}
		});
		
		if (listener != null)
		{
		    mHistoryChat.setOnPullRefreshListener(listener);
		    
		}
		
		faceGrid = (GridView)findViewById(R.id.faceGrid);
		
		if (faceGrid.getAdapter() == null)
		{
		    FaceAdapter faceAdapter = new FaceAdapter(this, FaceManager.faceNames);
		    faceGrid.setAdapter(faceAdapter);
		}

		faceGrid.setOnItemClickListener(itemClickListener);
		
	    moreGrid = (GridView)findViewById(R.id.moreGrid);
	    
	    if (moreGrid.getAdapter() == null)
		{
	    	moreGrid.setAdapter(new MoreAdapter(this));
		}
	    
	    moreGrid.setOnItemClickListener(itemClickListener);
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position,
	        long id) 
	    {
	    	int rid = parent.getId();
	    	if (rid == R.id.faceGrid)
	    	{
	    		// Taps at or past the face count are ignored; each new task is kept in mArrayGif.
	    		if(position < FaceManager.getFaceCount())
	    		{
	    			int res = FaceManager.getResIdx(position);
	    			ChatItemTask task = new ChatItemTask(res,inputText);
	    			mArrayGif.add(task);
	    		}
	    	}
	    	else if (rid == R.id.moreGrid)
	    	{
	    		moreGrid.setVisibility(View.GONE);
	    		// Position 0 is the gallery, 1 the file picker, 2 an audio call and 3 a video
	    		// call; higher positions only close the grid.
	    		if (position < 4) {
	    			if (position == 0) {
	    				PictureHelper.showGallery(BaseChatDialog.this,IMAGE_RESULT_CODE);
	    			} else if (position == 1) {
	    				Intent intent = new Intent(BaseChatDialog.this,FileManager.class);
		    			startActivityForResult(intent, FILE_RESULT_CODE);
	    			} else if (position == 2) {
	    				askAudioCall();
	    			} else {
	    				askVideoCall();
	    			}
	    		}
	    	}
	    }
	};
	
	protected abstract void askVideoCall();
	protected abstract void askAudioCall();
}
