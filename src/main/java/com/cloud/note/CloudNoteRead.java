package com.cloud.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.CaldeDor.R;

/**
 * Read-only view of a note. The title comes from "Name" and the body from "Message" in the "key"
 * bundle.
 */
public class CloudNoteRead extends Activity {
	public String mTitle;
	public String mMessage;
	public int mMode = -1;
	public int mGroupID = -1;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_note_read);
		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra("key");
		mMode = bundle.getInt("mode", -1);
		mTitle = bundle.getString("Name");
		mMessage = bundle.getString("Message");
		intent.removeExtra("key");
		
		TextView title = (TextView)findViewById(R.id.txTitle);
		TextView message = (TextView)findViewById(R.id.txBody);
		
		title.setText(mTitle);
		message.setText(mMessage);
		// Lets a long body scroll inside the TextView.
		message.setMovementMethod(ScrollingMovementMethod.getInstance());
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
}
