/*
 * Shows a profile screen for one peer, chosen by a user id from the launching intent, and turns
 * taps on its buttons into actions on that peer. onCreate resolves the id, looks the peer up
 * through PeerManager or builds a placeholder holding only the id, fills in name, signature and
 * face picture, and wires every button to one shared click listener. Each action reads the same
 * item field, and most of them do nothing unless the peer is a friend. Memo edits go through
 * Platform and, on a zero result, update the item and refresh the roster list.
 */
package com.draverix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CaldeDor.R;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.main.CaldeDor;
import com.main.RosterManager;

public class PeerSimpInfo extends Activity 
{
	/**
	 * The peer on screen; set in onCreate before any button can be tapped, and read by every
	 * action and by the memo dialog.
	 */
	private PublicObject.PeerItem item;

	void btnFull()
	{
		Platform.mInstance.info_member(item.mUserID);
	}
	
	void btnCard()
	{
		if(!item.mIsFriend)
			return;
		
		// A nonzero result from get_user_card is treated as failure and shows a tooltip; a zero
		// result shows nothing here.
		if(0 != Platform.mInstance.get_user_card(item.mUserID))
			CaldeDor.mInstance.showTooltip(R.string.card_error);
	}
	
    void btnMemo()
    {
    	if(!item.mIsFriend)
    		return;
    	
    	final Dialog dialog = new Dialog(this);
    	dialog.setTitle(CaldeDor.mInstance.getText(R.string.peer_memo));
    	dialog.setContentView(R.layout.memo_name);
    	Window window = dialog.getWindow();//得到对话框  
    	Display display = CaldeDor.mInstance.getWindowManager().getDefaultDisplay(); //获取屏幕宽、高用  
    	WindowManager.LayoutParams wl = window.getAttributes();  
    	wl.height = (int) (display.getHeight() * 0.4); //高度设置为屏幕的0.4  
    	wl.width = (int) (display.getWidth() * 0.8); //宽度设置为屏幕的0.8  
    	window.setAttributes(wl);  
    	
    	final EditText etMemoName = (EditText)dialog.findViewById(R.id.editText);
    	etMemoName.setText(item.mMemoName);
		Button btnOk = (Button)dialog.findViewById(R.id.btnOk);
    	btnOk.setOnClickListener(new View.OnClickListener()
    	{	
			@Override
			public void onClick(View v) 
			{				
				String memo = etMemoName.getText().toString();
				// Only a zero result copies the new memo into the item and refreshes the roster
				// adapter so the list shows it; on any other result the old memo stays, yet the
				// dialog still closes.
				if(0 == Platform.mInstance.mdf_user_memo(item.mUserID,memo))
				{
					item.mMemoName  = memo;
					CaldeDor.mInstance.showTooltip(R.string.memo_success);
					RosterManager.mInstance.mRosterAdapter.notifyDataSetChanged();
				}
				dialog.dismiss();
			}
		});
    	
		Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
    	btnCancel.setOnClickListener(new View.OnClickListener()
    	{	
			@Override
			public void onClick(View v) 
			{				
				dialog.dismiss();
			}
		});
		
    	dialog.show();
    }
    
	void btnGroup()
	{
		if(!item.mIsFriend)
			return;
		
		// getPeerPosition fills these two slots with the peer's place in the roster adapter; if it
		// returns false, nothing happens.
		int[] index = {0,0};
		if(true == RosterManager.mInstance.mRosterAdapter.getPeerPosition(item.mUserID,index))
			PeerManager.changeGroup(this, index[0], index[1]);
	}
	
	void btnDelete()
	{
		// For a non-friend this button was relabelled in onCreate, so it sends a friend request
		// instead of deleting.
		if(!item.mIsFriend)
		{
			PeerManager.askFriend(this, item.mUserID);
			return;
		}		
			
		int[] index = {0,0};
		if(true == RosterManager.mInstance.mRosterAdapter.getPeerPosition(item.mUserID,index))		
			PeerManager.deletePeer(this, index[0], index[1]);
	}
	
	void btnBack()
	{
		finish();
	}
	
    /**
     * One listener serves every button and dispatches on the view id; taps from views not listed
     * are ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() 
	{	
	    public void onClick(View v) 
	    {
	    	switch(v.getId())
			{
			case R.id.btnBack:
				btnBack();
				break;
			case R.id.btnFull:
				btnFull();
				break;
			case R.id.btnCard:
				btnCard();
				break;
			case R.id.btnMemo:
				btnMemo();
				break;
			case R.id.btnGroup:
				btnGroup();
				break;				
			case R.id.btnDelete:
				btnDelete();
				break;
			}
	    } 
	}; 
	
	/**
	 * The id exactly as received, kept so onSaveInstanceState can hand it back when the screen is
	 * rebuilt.
	 */
	private long mKey;
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("key", mKey);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peer_info);
		
		Intent intent= this.getIntent();				
		// The id arrives as a long and is narrowed to int; a missing extra gives user id 0. A screen
		// recreated after a configuration change gets the id back from its saved state, as the
		// intent no longer carries it.
		mKey = savedInstanceState != null ? savedInstanceState.getLong("key") : intent.getLongExtra("key",0);
		int userID  = (int) mKey;
		intent.removeExtra("key");
		
		// A peer unknown to PeerManager gets a placeholder whose nickname is the id itself, so id
		// 42 shows "42".
		item = PeerManager.getPeer(userID);
		if(null == item)
		{
			item = new PublicObject.PeerItem();
			item.mUserID = userID;
			item.mNickName = String.valueOf(userID);
		}		
		
		TextView  tvNickName = (TextView) this.findViewById(R.id.tvNickName);
		TextView tvSignature = (TextView) this.findViewById(R.id.tvSignature);
		tvNickName.setText(item.getNickName());
		tvSignature.setText(item.getSignature());
		
		ImageView btnBack = (ImageView) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(clickListener);
		
		LinearLayout btnFull = (LinearLayout) this.findViewById(R.id.btnFull);
		btnFull.setOnClickListener(clickListener);
		
		LinearLayout btnCard = (LinearLayout) this.findViewById(R.id.btnCard);
		btnCard.setOnClickListener(clickListener);
		
		LinearLayout btnMemo = (LinearLayout) this.findViewById(R.id.btnMemo);
		btnMemo.setOnClickListener(clickListener);
		
		LinearLayout btnGroup = (LinearLayout) this.findViewById(R.id.btnGroup);
		btnGroup.setOnClickListener(clickListener);
		
		Button btnDelete = (Button) this.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(clickListener);
		
		if(!item.mIsFriend)
			btnDelete.setText(R.string.add_friend);
		
		ImageView btnFace = (ImageView) this.findViewById(R.id.btnFace);
		// This local hides the field and repeats the lookup, so the placeholder is not seen here.
		// With no stored peer, a face is set only when the id is the user's own, taken from
		// Platform's self record.
		PublicObject.PeerItem item = PeerManager.getPeer(userID);
		if(null == item)
		{
			if(userID == Platform.mInstance.self_id())
				btnFace.setImageBitmap(Platform.mInstance.mSelf.getFaceBmp());
		}
		else
		{
			// A stored peer gets a bitmap only when it reports a face file and that file is
			// non-null; otherwise the layout's default image stays.
			if(item.isFaceFile())
			{
				if(null != item.getFaceFile())
					btnFace.setImageBitmap(item.getFaceBmp());
			}				
		}
	}
	
}
