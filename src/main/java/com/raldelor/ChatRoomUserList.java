/*
 * Lists the members of one chat room and lets the user ask any member who is not yet a friend to
 * become one. onCreate reads the area and room ids from the "key" bundle, and a timer task runs
 * the native user-list fetch 500 ms later off the main thread. The timer task posts the result as
 * a what-5 Message to mMainHandle, which adds it to the adapter on the main thread.
 */
package com.raldelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.CaldeDor.R;
import com.common.DialogHelper;
import com.common.UserListAdapter;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.draverix.PeerManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ChatRoomUserList extends Activity {

	ListView mListView;
	UserListAdapter mAdapter;

	public Timer mTimer = new Timer("ChatRoomUserList");
	private Bundle mKey;

	/**
	 * Created in a field initializer while the activity is being built, so it binds to the main
	 * thread's Looper and updates the list there. Only what 5 is handled.
	 */
	public Handler mMainHandle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				handleFinish(msg);
				break;
			}

			super.handleMessage(msg);
		}
	};

	void handleFinish(Message msg) {
		ArrayList<PublicObject.RoomUser> userlist = (ArrayList<PublicObject.RoomUser>) msg.obj;
		mAdapter.add_user(userlist);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatroom_userlist);

		Intent it = getIntent();
		// A screen recreated after a configuration change gets the bundle back from its saved
		// state, as the intent no longer carries it.
		Bundle bd = mKey = savedInstanceState != null ? savedInstanceState.getBundle("key") : it.getBundleExtra("key");
		// A missing id falls back to 0.
		final int dwChatRoomID = bd.getInt("id", 0);
		final int dwAreaID = bd.getInt("area", 0);
		// The extra is removed once read, so only mKey keeps the bundle, for onSaveInstanceState.
		it.removeExtra("key");

		mListView = (ListView) findViewById(R.id.lvResult);
		mAdapter = new UserListAdapter(this);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Ignores positions past the end of the member list.
				if (position >= mAdapter.mListContact.size())
					return;

				PublicObject.RoomUser user = mAdapter.mListContact.get(position);
				PublicObject.PeerItem peer = PeerManager.getPeer(user.dwUserID);
				// Sends a friend request when the member has no peer record or is not a friend
				// yet. Tapping an existing friend does nothing.
				if (peer == null || peer.mIsFriend == false) {
					PeerManager.askFriend(ChatRoomUserList.this, user.dwUserID);
				}
			}

		});

		ImageView backBtn = (ImageView) findViewById(R.id.btnBack);
        backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		
		
		final ProgressDialog loadDialog = DialogHelper.showLoadDialog(this,
    			"正在加载列表...", "加载进度提示");		
        
        TimerTask timerTask = new TimerTask() {  
            public void run() {  
            	ArrayList<PublicObject.RoomUser> userlist = new ArrayList<PublicObject.RoomUser>();
            	// The native call fills the list passed in, and that same list is then posted to
            	// the handler.
            	Platform.mInstance.get_chatroom_userlist(dwAreaID, dwChatRoomID, userlist);
            	
            	Message msg = Message.obtain();				
				msg.what = 5;
				msg.obj = userlist;
				mMainHandle.sendMessage(msg);
            	
            	loadDialog.dismiss();
            } 
        };  
        mTimer.schedule(timerTask, 500);	
        
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the bundle that onCreate reads back when the screen is recreated.
		outState.putBundle("key", mKey);
	}

	@Override
	protected void onDestroy() {
		// The timer's thread ends with the screen.
		mTimer.cancel();
		super.onDestroy();
	}

}
