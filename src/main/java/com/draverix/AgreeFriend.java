package com.draverix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.CaldeDor.R;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.main.RosterManager;

/**
 * Shows a pending friend entry from PeerManager.mAskFriend. Mode Platform.retAskFriend is a
 * request from the other user and mode Platform.retAgreeFriend means the other user agreed.
 */
public class AgreeFriend extends Activity
{
	private PublicObject.FriendItem mFriend;
	private int	   mMode;
	private Bundle mKey;

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBundle("key", mKey);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agree_friend);
		
		//get Bundle
		Intent intent = this.getIntent();
		// Reads the "key" extra. A missing id becomes 0 and a missing mode becomes -1. The extra
		// is removed after reading.
		// A screen recreated after a configuration change gets the bundle back from its saved
		// state, as the intent no longer carries it.
		Bundle bl = mKey = savedInstanceState != null ? savedInstanceState.getBundle("key") : intent.getBundleExtra("key");
		int userID = bl.getInt("id", 0);
		mMode = bl.getInt("mode", -1);
		intent.removeExtra("key");
		
		mFriend = PeerManager.mAskFriend.get(userID);
		// If there is no pending entry for this id, the activity closes before any listener is
		// set.
		if(null == mFriend)
		{
			finish();
			return;
		}
		
		((Button)findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				
				// In mode retAgreeFriend even Cancel adds the friend, because the other side has
				// already agreed.
				if(mMode == Platform.retAgreeFriend)
				{
					//对方已同意，加入好友列表
					RosterManager.mInstance.addFriend(mFriend.mItem);
				}
				
				finish();
			}
		});
		
		String strReason = "";
		if(mMode == Platform.retAgreeFriend)
			strReason = "用户[" + mFriend.mItem.mUserID + "]同意加您为好友!";
		else if(mMode == Platform.retAskFriend)
			strReason = mFriend.mMessage == null ? "" : mFriend.mMessage;
		((TextView)findViewById(R.id.tvUserID)).setText("用户  :  " + mFriend.mItem.getNickName());
		((TextView)findViewById(R.id.tvReason)).setText("附言  :  " + strReason);
		
		//选择组
		TextView tvGroup = (TextView)findViewById(R.id.tvGroup);
		tvGroup.setText(getText(R.string.my_roster));
		tvGroup.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(AgreeFriend.this);
				builder.setTitle("转移到组");
				// Starts with index 0 checked. The chosen group id is written into mFriend.mItem,
				// so it is used by the agree call and the roster add that follow.
				builder.setSingleChoiceItems(RosterManager.mInstance.getGroups(), 0, new DialogInterface.OnClickListener()
				{			
					public void onClick(DialogInterface dialog, int which)
					{
						PublicObject.GroupItem item = RosterManager.mInstance.getGroup(which);
						tvGroup.setText(item.mGroupName);
						
						mFriend.mItem.mGroupID = item.mGroupID;
						dialog.dismiss();
					}
				});
				Dialog dialog = builder.create();
				dialog.show();
			}
		});
		
		//同意，添加好友
		((Button)findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Only mode retAskFriend sends the agreement to the platform. Both modes add the
				// friend to the local roster.
				if(mMode == Platform.retAskFriend)
				{
					Platform.mInstance.agree_friend(mFriend.mItem.mUserID, mFriend.mItem.mGroupID);
				}
				//对方同意后，直接添加进好友
				RosterManager.mInstance.addFriend(mFriend.mItem);
				
				finish();
			}
		});
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
}
