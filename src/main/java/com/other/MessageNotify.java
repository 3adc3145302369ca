/*
 * Screen that, on creation, binds a new MessageNotifyAdapter to the listUser list view of the
 * message_notify layout and refreshes it once.
 */
package com.other;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.CaldeDor.R;

public class MessageNotify extends Activity {

	private ListView listView;
	private MessageNotifyAdapter notifyAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_notify);
		listView = (ListView)findViewById(R.id.listUser);
		notifyAdapter = new MessageNotifyAdapter();
		listView.setAdapter(notifyAdapter);
		notifyAdapter.notifyDataSetChanged();
	}
}
