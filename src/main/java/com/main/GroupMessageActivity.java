/*
 * Shows the members of one roster group as a checklist and sends the typed text to each checked
 * member. The group is chosen by the "group_pos" int in the launching intent's "key" bundle.
 * onCreate fills a GroupMessageAdapter from RosterManager and PeerManager. The OK handler later
 * walks that same adapter list, so the rows built here are the only possible recipients. Both
 * buttons finish the activity.
 */
package com.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.CaldeDor.R;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.draverix.PeerManager;

public class GroupMessageActivity extends Activity
{
	Context mContext;
	Button mBtnOk, mBtnCancel;
	EditText mEditText;
	ListView mListView;
	GroupMessageAdapter mAdapter;
	/**
	 * Index into RosterManager's group list; it is 0 when the extra has no "group_pos".
	 */
	int mGroupPos;
	
	private void initPersonData(GroupMessageAdapter adapter) {
        for (int i = 1; i <= 12; i++) {
            GroupMessageAdapter.GroupPeerItem item = new GroupMessageAdapter.GroupPeerItem();
            item.setUserName("Andy" + i);
            adapter.add(item);
        }
    }

	@Override
	public void onCreate( Bundle bundle )
	{
		super.onCreate(bundle);
		setContentView(R.layout.group_message_activity);
		
		mContext = this.getApplicationContext();
		mListView = (ListView) findViewById(R.id.GmListView);
		mAdapter = new GroupMessageAdapter(mContext);
        mListView.setAdapter(mAdapter);
        Bundle key = this.getIntent().getBundleExtra("key");
		mGroupPos = key.getInt("group_pos", 0);
        // A position at or past the group count leaves the list empty, so OK then sends nothing
        // and just closes the screen.
        int groupCount = RosterManager.mInstance.getGroupCount();
        // Lists the members of the long-pressed group only.
        if (mGroupPos < groupCount)
        {
        	PublicObject.GroupItem item = RosterManager.mInstance.getGroup(mGroupPos);
        	for (int j=0; j<item.mUserList.size(); ++j)
        	{
        		GroupMessageAdapter.GroupPeerItem peerItem = new GroupMessageAdapter.GroupPeerItem();
        		PublicObject.PeerItem peer = PeerManager.getPeer(item.mUserList.get(j).intValue());
        		// A member without a peer record is not listed, as sending would skip it too.
        		if (peer == null)
        			continue;
        		peerItem.setUserName(peer.mNickName);
        		// The user ID stored here is what the OK handler later resolves back to a peer
        		// record before sending.
        		peerItem.setUserID(peer.mUserID);
        		mAdapter.add(peerItem);
        	}
        }
        
        mEditText = (EditText) findViewById(R.id.GmEdit);
        mBtnOk = (Button) findViewById(R.id.GmBtnOk);
        mBtnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String message = mEditText.getText().toString();
				// Rows start checked, so every listed member is sent to unless the user clears
				// their box. A checked row sends only if getGroupById finds a group for the row's
				// stored group ID and PeerManager still has its peer. Otherwise the row is passed
				// over without notice.
				for (int i=0; i<mAdapter.mPersonList.size(); ++i)
				{
					if ( mAdapter.mPersonList.get(i).mChecked )
					{
						PublicObject.GroupItem item = RosterManager.mInstance.getGroupById(mAdapter.mPersonList.get(i).getGroupID());
						if ( item != null )
						{
							PublicObject.PeerItem peer = PeerManager.getPeer(mAdapter.mPersonList.get(i).getUserID());
							if ( peer != null )
								Platform.mInstance.send_message(peer, message);
						}
					}
				}	
				// Runs even when nothing went out, for example with an empty group or all boxes
				// cleared.
				GroupMessageActivity.this.finish();
			}
        });
        mBtnCancel = (Button) findViewById(R.id.GmBtnCancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GroupMessageActivity.this.finish();
			}
        });
	}
}
