/*
 * Shows one note read-only. onCreate puts the bundle's "Name" and "Message" into two text views
 * and makes the body scrollable. The bundle is kept in mKey and saved again, so a recreated screen
 * shows the same note.
 */
package com.cloud.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.CaldeDor.R;

public class CloudNoteRead extends Activity {
	public String mTitle;
	public String mMessage;
	/**
	 * Read from the bundle but never used for display.
	 */
	public int mMode = -1;
	public int mGroupID = -1;
	private Bundle mKey;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_note_read);
		Intent intent = getIntent();
		// A screen recreated after a configuration change gets the bundle back from its saved
		// state, as the intent no longer carries it.
		Bundle bundle = mKey = savedInstanceState != null ? savedInstanceState.getBundle("key") : intent.getBundleExtra("key");
		mMode = bundle.getInt("mode", -1);
		mTitle = bundle.getString("Name");
		mMessage = bundle.getString("Message");
		// After this, only mKey holds the bundle, and onSaveInstanceState passes it on.
		intent.removeExtra("key");
		
		TextView title = (TextView)findViewById(R.id.txTitle);
		TextView message = (TextView)findViewById(R.id.txBody);
		
		title.setText(mTitle);
		message.setText(mMessage);
		message.setMovementMethod(ScrollingMovementMethod.getInstance());
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("key", mKey);
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
}
