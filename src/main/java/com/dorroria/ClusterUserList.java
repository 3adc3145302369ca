/*
 * Lists the members of one cluster, given by id and area in the key bundle, and lets the user send
 * a friend request by tapping a member. The list loads on mTimer's thread after a delay and passes
 * to the main thread as a what 5 message, where handleFinish adds it to the adapter. The bundle is
 * kept in mKey for onSaveInstanceState, and the timer is cancelled in onDestroy.
 */
package com.dorroria;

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

public class ClusterUserList extends Activity {
	UserListAdapter mAdapter;
	ListView        mListView;

	public Timer    mTimer = new Timer("ClusterUserList");
	private Bundle mKey;

    /**
     * Created on the main thread with that thread's looper, so handleFinish runs there and can
     * update the adapter.
     */
    public Handler  mMainHandle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 5) {
                	handleFinish(msg);
                }
                super.handleMessage(msg);
            }
        };

    void handleFinish(Message msg)
    {
    	ArrayList<PublicObject.RoomUser> users = (ArrayList<PublicObject.RoomUser>)msg.obj;
    	mAdapter.add_user(users);
    	mAdapter.notifyDataSetChanged();    
    }
                
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cluster_userlist);
		
		Intent intent = getIntent();
		// A screen recreated after a configuration change gets the bundle back from its saved
		// state, as the intent no longer carries it.
		Bundle data = mKey = savedInstanceState != null ? savedInstanceState.getBundle("key") : intent.getBundleExtra("key");
		
		// A missing id or area defaults to 0.
		final int dwClusterID = data.getInt("id", 0);
		final int dwAreaID = data.getInt("area", 0);
		intent.removeExtra("key");

		mListView = (ListView)findViewById(R.id.lvResult);
		mAdapter  = new UserListAdapter(ClusterUserList.this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
				// Taps past the loaded list are ignored.
				if (position >= mAdapter.mListContact.size()) {
                    return;
                }
				
				PublicObject.RoomUser contact = mAdapter.mListContact.get(position);
								
				PublicObject.PeerItem peer = PeerManager.getPeer(contact.dwUserID);
				
				// A request goes out only for users with no peer record or who are not friends
				// yet.
				if (peer == null || peer.mIsFriend == false) {
					PeerManager.askFriend(ClusterUserList.this,contact.dwUserID);
				}
			}
		});
		
		ImageView back = (ImageView)findViewById(R.id.btnBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});	

		final ProgressDialog loadDialog = DialogHelper.showLoadDialog(this, "正在加载列表...", "加载进度提示");
			
		// Load the member list in the background, then hand it to the UI thread
		TimerTask task = new TimerTask() {
			public void run() {
				ArrayList<PublicObject.RoomUser> users = new ArrayList<PublicObject.RoomUser>();
				
				// Fills users in place on the timer thread; the filled list is then handed to
				// mMainHandle.
				Platform.mInstance.get_cluster_userlist(dwAreaID, dwClusterID,users);			        	

				Message msg = Message.obtain();
				msg.obj = users;
				msg.what = 5;
				mMainHandle.sendMessage(msg); 
				
				loadDialog.dismiss();
			}
	    };
	    
	    // The load starts 500 ms after onCreate, while the loading dialog is showing.
	    mTimer.schedule(task, 500);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("key", mKey);
	}

	@Override
	protected void onDestroy() {
		// The timer's thread ends with the screen.
		mTimer.cancel();
		super.onDestroy();
	}
}
