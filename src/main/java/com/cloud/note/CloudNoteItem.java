/*
 * Shows one note in one of three modes, read as the int "mode" from the "key" bundle: 0 creates a
 * note, 1 edits an existing note and 2 shows it read-only. When OK is pressed in mode 0 or 1, the
 * change is sent through Platform.mInstance first. Only a zero return updates the CloudNoteManager
 * cache and the open CloudNoteActivity tree, and then the screen closes. The bundle is kept in
 * mKey and saved again in onSaveInstanceState, so a recreated screen reads the same mode and data.
 */
package com.cloud.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.CaldeDor.R;
import com.rensabex.Platform;
import com.rensabex.UtilityTools;
import com.main.CaldeDor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CloudNoteItem extends Activity {
	/**
	 * In edit mode this stays the note's old name until a change succeeds, because the server, the
	 * cache and the tree are all looked up by it.
	 */
	public String mTitle;
	public String mMessage;
	/**
	 * Stays -1 when the bundle has no mode. No switch case matches -1, so the editors are never
	 * set, and OK only finishes.
	 */
	public int mMode = -1;
	/**
	 * Read only in modes 0 and 1, where it keys the upload, the cache and the tree.
	 */
	public int mGroupID = -1;
	
	public EditText edTitle,edMessage;
	/**
	 * Keeps the incoming bundle after the intent extra is removed below.
	 */
	private Bundle mKey;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_note_item);
		Intent intent = getIntent();
		// A screen recreated after a configuration change gets the bundle back from its saved
		// state, as the intent no longer carries it.
		Bundle bundle = mKey = savedInstanceState != null ? savedInstanceState.getBundle("key") : intent.getBundleExtra("key");
		mMode = bundle.getInt("mode", -1);
				
		Button btnOk = (Button)findViewById(R.id.btnOk);
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		switch(mMode)
		{
		case 1:
		case 0:
			//新增或修改
			{
				mGroupID = bundle.getInt("GroupID");
				TextView title = (TextView)findViewById(R.id.tvTitle);
				TextView message = (TextView)findViewById(R.id.tvMessage);
				title.setVisibility(View.GONE);
				message.setVisibility(View.GONE);
				edTitle = (EditText)findViewById(R.id.edTitle);
				// The message is edited in the view with id edPort.
				edMessage = (EditText)findViewById(R.id.edPort);
				// Mode 0 fills both editors with default text, while mode 1 shows the note's
				// current title and body.
				if(mMode == 0)
				{
					edTitle.setText("笔记1");
					edMessage.setText("这是您的个人随笔,笔记,希望您能喜欢");
					btnOk.setText("添加");
				}
				else
				{
					mTitle = bundle.getString("Title");
					mMessage = bundle.getString("Message");
					edTitle.setText(mTitle);
					edMessage.setText(mMessage);
					btnOk.setText("修改");
				}
			}
			break;
		case 2:
			{
				// Read-only mode takes the title from "Name", whereas edit mode uses "Title".
				mTitle = bundle.getString("Name");
				mMessage = bundle.getString("Message");
				TextView title = (TextView)findViewById(R.id.tvTitle);
				TextView message = (TextView)findViewById(R.id.tvMessage);
				title.setVisibility(View.VISIBLE);
				message.setVisibility(View.VISIBLE);
				title.setText(mTitle);
				title.setTextSize(20.0f);
				message.setText(mMessage);
				message.setMovementMethod(ScrollingMovementMethod.getInstance());
				edTitle = (EditText)findViewById(R.id.edTitle);
				edTitle.setVisibility(View.GONE);
				edMessage = (EditText)findViewById(R.id.edPort);
				edMessage.setVisibility(View.GONE);
			}
			break;
		}
		
		// After this, only mKey holds the bundle for this instance.
		intent.removeExtra("key");		
	
		btnOk.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				if( mMode == 0)
				{
					//创建新记事				
					mTitle = edTitle.getText().toString();
					// An empty title or message returns without a message, and the screen stays
					// open.
					if(mTitle.length() == 0)
						return;
					if(true == UtilityTools.StringFilter(mTitle))
					{
						CaldeDor.mInstance.showToast("标题不能包含下列非法字符：\\|/|:|?|*|\"|<|>|");
						return;
					}
					
					mMessage = edMessage.getText().toString();
					if(mMessage.length() == 0)
						return;
					
					Date now = new Date(); 					
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 可以方便地修改日期格式
					// The uploaded text is the stamp directly followed by the body, so "hi"
					// becomes "{<time>,Beijing}hi". The local cache below stores the body without
					// the stamp.
					String time = "{"+dateFormat.format(now)+",Beijing}";
					String text = time +mMessage;
					// Only a zero result counts as success. Any other result keeps the screen open
					// and shows a toast.
					if(0 == Platform.mInstance.upload_note_item(mGroupID, mTitle, text))
					{
						CloudNoteManager.addBookItem(mGroupID, mTitle, mMessage, true);
						if(CloudNoteActivity.mInstance != null)
							CloudNoteActivity.mInstance.addBookItem(mGroupID, mTitle, mMessage);
						finish();
					}
					else
					{
						CaldeDor.mInstance.showToast("可能存在标题同名的笔记，请更改笔记标题上传，如上传还不成功，可能是其它原因");
					}
				}
				else if(mMode == 1)
				{
					String title = edTitle.getText().toString();
					// The title names the note's cache file, so it is refused as a new one's is.
					if(true == UtilityTools.StringFilter(title))
					{
						CaldeDor.mInstance.showToast("标题不能包含下列非法字符：\\|/|:|?|*|\"|<|>|");
						return;
					}
					String message = edMessage.getText().toString();					
					// An unchanged title or body is passed on as an empty string. mdfBookItem and
					// modifyChild both read an empty string as "keep the old value".
					if(mTitle.contentEquals(title))
						title="";
					if(mMessage.contentEquals(message))
						message="";
					else {
						Date now = new Date(); 					
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 可以方便地修改日期格式
						String time = "{"+dateFormat.format(now)+",Beijing}";
						message = time +message;
					}
					// A non-zero result has no branch, so the screen simply stays open.
					if(0 == Platform.mInstance.modify_note_item(mGroupID, mTitle, title, message))
					{
						CloudNoteManager.mdfBookItem(mGroupID, mTitle, title, message);
						if(CloudNoteActivity.mInstance != null)
						{
							CloudNoteActivity.mInstance.adapter.modifyChild(mGroupID, mTitle, title);
							CloudNoteActivity.mInstance.adapter.notifyDataSetChanged();
						}
						if(title.length()>0)
							mTitle = title;						
						if(message.length()>0)
							mMessage = message;
						finish();						
					}
				}
				else
				{
					finish();
				}
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Saves the same bundle that onCreate read, so recreation restores the original mode, group
	 * and text.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("key", mKey);
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
}
