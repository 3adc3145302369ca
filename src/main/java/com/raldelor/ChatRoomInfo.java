/*
 * Shows details of one chat room: its id, type, area, bulletin, and a switch for the video window.
 * Users can open the room's user list from here. The room comes from ChatRoomManager by area and
 * room id. A placeholder room named by its id is used when the lookup fails. Leaving the screen
 * saves a changed video setting and shows or hides the video window on the open chat screen.
 */
package com.raldelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.CaldeDor.R;
import com.rensabex.PublicObject;
import com.main.CaldeDor;

public class ChatRoomInfo extends Activity {

	private PublicObject.ChatRoom mChatRoom = null;

	/**
	 * The setting is written, and the chat screen updated, only when the toggle differs from the
	 * stored value. This needs ChatRoomChatDialog.mInstance to be open when the toggle changes.
	 */
	void btnBack() {
		ToggleButton toggle = (ToggleButton) findViewById(R.id.tbVideo);
		
		if (mChatRoom.getShowVideo() != toggle.isChecked())
		{
			mChatRoom.setShowVideo(toggle.isChecked());
			if (toggle.isChecked()) {
				ChatRoomChatDialog.mInstance.showVideo();
			} else {
				ChatRoomChatDialog.mInstance.hideVideo();
			}
		}
		
		finish();
	}

	/**
	 * Passes the room and area ids in a "key" bundle, which ChatRoomUserList is expected to read.
	 * The activity is started through the main screen rather than this one.
	 */
	void btnUserList() {
		Intent intent = new Intent(this, ChatRoomUserList.class);

		Bundle b = new Bundle();
		b.putInt("id", this.mChatRoom.dwChatRoomID);
		b.putInt("area", this.mChatRoom.dwAreaID);
		intent.putExtra("key", b);

		CaldeDor.mInstance.startActivity(intent);
	}

	/**
	 * Keeps the id bundle so it can be saved, because onCreate removes it from the intent.
	 */
	private Bundle mKey;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("key", mKey);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chatroom_info);

		Intent intent = getIntent();
		// A screen recreated after a configuration change gets the bundle back from its saved
		// state, as the intent no longer carries it.
		Bundle b = mKey = savedInstanceState != null ? savedInstanceState.getBundle("key") : intent.getBundleExtra("key");

		int chatRoomID = b.getInt("id", 0);
		int areaID = b.getInt("area", 0);
		
		intent.removeExtra("key");
		
		mChatRoom = ChatRoomManager.getChatRoom(areaID,
				chatRoomID);
		// An unknown room still gets a screen, and its name is its id, so room 1005 is titled
		// "1005". Type, bulletin and icon then come from a fresh ChatRoom.
		if (mChatRoom == null) {
			String name = String.valueOf(chatRoomID);
			mChatRoom = new PublicObject.ChatRoom();
			mChatRoom.dwAreaID = areaID;
			mChatRoom.dwChatRoomID = chatRoomID;			
			mChatRoom.sChatRoomName = name;
		}
		
		PublicObject.ChatRoomArea roomArea = ChatRoomManager.getRoomArea(areaID);		

		((ImageView) findViewById(R.id.imgFace))
				.setImageResource(mChatRoom.getDrawable());
		((TextView) findViewById(R.id.tvIDValue))
				.setText(String.valueOf(mChatRoom.dwChatRoomID));
		((TextView) findViewById(R.id.tvTypeValue)).setText(mChatRoom.getTypeName());
		
		TextView tvArea = ((TextView) findViewById(R.id.tvAreaValue));
		// When the area cannot be found, the area field stays as the layout left it.
		if (roomArea != null) {
			tvArea.setText(roomArea.mGroupName);
		}
		
		((TextView) findViewById(R.id.tvBulletinValue))
				.setText(mChatRoom.getBulletin());
		
		String nickName = mChatRoom.sChatRoomName;
		((TextView) findViewById(R.id.tvNickName)).setText(nickName);
		((TextView) findViewById(R.id.tvSignature)).setText(this.getText(R.string.room_wellcome));
		
		((ToggleButton) findViewById(R.id.tbVideo)).setChecked(mChatRoom.getShowVideo());

		((ImageView) findViewById(R.id.btnBack))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnBack();
					}
				});

		((LinearLayout) findViewById(R.id.btnUserList))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnUserList();
					}
				});
	}
}
