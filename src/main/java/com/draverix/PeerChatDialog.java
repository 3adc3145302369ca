/*
 * Shows the one-to-one chat with a single peer. onCreate reads the peer id from the "key" bundle
 * or the saved state, finds or creates that peer's PeerItem, binds its message list to a
 * PeerChatAdapter and wires up the buttons. Messages arriving through mMainHandle and text sent by
 * btnSend are both appended to the peer's list, and the adapter is refreshed. Older messages come
 * from CacheManager ten at a time, both on open and on pull-to-refresh. Audio and video calls go
 * to one chosen device of the peer, while files go to each device Platform reports.
 */
package com.draverix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.dalravik.AudioCallManager;
import com.common.BaseChatDialog;
import com.common.BigImage;
import com.common.ChatMessage;
import com.common.PictureHelper;
import com.common.PullListView;
import com.rensabex.CacheManager;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.rensabex.UtilityTools;
import com.main.CaldeDor;
import com.main.RecentAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PeerChatDialog extends BaseChatDialog {
	
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this screen, so
	 * destroying an older screen cannot clear a newer one.
	 */
	public static PeerChatDialog mInstance;
	/**
	 * Its message list is the adapter's data (see setAdapterForThis), so each addMessage here is
	 * followed by a notify call on mHistoryAdapter.
	 */
	private PublicObject.PeerItem mPeer;
	
	/**
	 * retMessage carries a chat message whose text is in obj. retClickListView is a click on a
	 * list image, with the image path in obj and the item index in arg1.
	 */
	public Handler mMainHandle = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 收到聊天消息
			case Platform.retMessage:
				handleChatMessage(msg);
				break;
			// 点击列表项
			case Platform.retClickListView:
				handleClickListView(msg);
				break;
			}
		}
	};
	
	private View.OnClickListener  clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btnBack:
				btnBack();
				break;
				
			case R.id.btnFace:
				btnFace();
				break;
				
			case R.id.btnSend:
				btnSend();
				break;
				
			case R.id.btnInfo:
				btnInfo();
				break;
				
			case R.id.btnMore:
				btnMore();
				break;
			case R.id.tvSignature:
				btnSignature();
				break;
			}
		}
		
	};
	
	/**
	 * After a 1000 ms delay, this hides the refresh indicator and loads older messages from before
	 * the earliest one in memory; if the peer has no messages yet, nothing is loaded.
	 */
	public PullListView.OnPullRefreshListener pullRefresh = new PullListView.OnPullRefreshListener() {
		
		@Override
		public void onPull() {
			
			new Handler().postDelayed(new Runnable() {
				public void run() {
					mHistoryChat.endToRefresh();
		    		
		    		ChatMessage item = mPeer.getFirstMessage();
		    		if (item != null) {
		    			loadHistory(item.getTime());
		    			// Scrolls back to the top, where the older messages just loaded appear.
		    			mHistoryChat.scrollTo(0, 0);
		    		}
				}
			}, 1000);
		}
	};
	
	void btnBack() {
		finish();
	}
	
	void btnSignature() {
		
	}
	
	void btnInfo() {
		PeerManager.infoPeer(mPeer.mUserID);
	}
	
	void btnSend() {
		// The same HTML is filtered twice: the local form is shown in the list and the remote
		// form, built for this peer's id, is sent.
		String text = Html.toHtml(inputText.getText());
		String local = UtilityTools.FilterLocalHtml(text);
 		String html = UtilityTools.FilterRemoteHtml(0, mPeer.mUserID, text);
		// Only the remote form is checked, so input that filters down to nothing is neither shown
		// nor sent, and the box is not cleared.
		if (html.length() == 0) {
			return ;
		}
		
		// Kind 2 is the same kind handleChatMessage uses for messages from this user, so sent and
		// echoed text look alike.
		ChatMessage item = new ChatMessage(2, local);
		item.setUserID(Platform.mInstance.self_id());
		mPeer.addMessage(item, true, true);
		mHistoryAdapter.notifyDataSetChanged();

		Platform.mInstance.send_message(mPeer, html);
		// Cleared only after send_message has been called, because text was read from the box at
		// the start.
		inputText.setText("");
	}
	
	void handleChatMessage(Message msg) {
		
		String text = (String)msg.obj;
		
		// An odd arg2 is shown as this user's own message; an even arg2 is shown as coming from
		// the peer, with the peer's name and face.
		if (msg.arg2 % 2 != 0) {
			//自己发出的消息
			String filterHtml = text;
			
			// For code 2009 everything up to and including the first "}" is dropped, e.g.
			// "{x:1}hello" becomes "hello"; without a "}" the text is kept whole.
			if (msg.arg2 == 2009) {
				int index = text.indexOf("}");
				if (index != -1) {
					filterHtml = text.substring(index + 1);
				}
			}
			
			ChatMessage item = new ChatMessage(2, filterHtml);
			item.setUserID(Platform.mInstance.self_id());
			mPeer.addMessage(item, true, true);
			mHistoryAdapter.notifyDataSetChanged();
		}
		else
		{
			//发给自己的消息
			PublicObject.MessageObject msgObj = new PublicObject.MessageObject();
			msgObj.sFromName = mPeer.getNickName();
			// The face file is used when the peer has one; otherwise the face index is used as a
			// string, e.g. index 5 gives "5".
			msgObj.sFromImg = mPeer.isFaceFile() ? mPeer.getFaceFile() : String.valueOf(mPeer.mFaceIdx);
			msgObj.sMessage = text;
			ChatMessage item = new ChatMessage(1, msgObj);
			item.setUserID(mPeer.mUserID);
			mPeer.addMessage(item, true, true);
			mHistoryAdapter.notifyDataSetChanged();
		}
	}
	
	void handleClickListView(Message msg) {
		String path = (String)msg.obj;
		Bundle bundle = new Bundle();
		// BigImage reads the index and path from a bundle stored under "key".
		Intent intent = new Intent(this, BigImage.class);
		bundle.putInt("idx", msg.arg1);
		bundle.putString("path", path);
		intent.putExtra("key", bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Holds the start bundle so onSaveInstanceState can store it again, because onCreate removes
	 * it from the intent.
	 */
	private Bundle mKey;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("key", mKey);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peer_chat);
		
		Intent intent = getIntent();
		// A screen recreated after a configuration change gets the bundle back from its saved
		// state, as the intent no longer carries it.
		Bundle bundle = mKey = savedInstanceState != null ? savedInstanceState.getBundle("key") : intent.getBundleExtra("key");
		int nUserID = bundle.getInt("id", 0);
		// After this removal, only the saved state can supply the bundle if the screen is
		// recreated.
		intent.removeExtra("key");
		
		mPeer = PeerManager.getPeer(nUserID);
		// An unknown peer gets a placeholder item whose nickname is the number from
		// UtilityTools.GetUserID.
		if (mPeer == null) {
			mPeer = new PublicObject.PeerItem();
			mPeer.mUserID = nUserID;
			mPeer.mNickName = String.valueOf(UtilityTools.GetUserID(nUserID));
		}
		// Records this peer in the recent list as soon as the chat opens.
		CaldeDor.mInstance.updateRecent(RecentAdapter.RecentType.rtPeer, mPeer, true);
		
		// 更新状态
		updateStatus();
		
		//设置数据源
		setAdapterForThis();
		
		ImageView btnBack = (ImageView)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(clickListener);
		
		ImageView btnFace = (ImageView)findViewById(R.id.btnFace);
		btnFace.setOnClickListener(clickListener);
		
		Button btnSend = (Button)findViewById(R.id.btnSend);
		btnSend.setOnClickListener(clickListener);
		
		ImageView btnSet = (ImageView)findViewById(R.id.btnMore);
		btnSet.setOnClickListener(clickListener);
		
		ImageView btnInfo = (ImageView)findViewById(R.id.btnInfo);
		btnInfo.setOnClickListener(clickListener);
		
		PeerChatDialog.mInstance = this;
		
		//下载FM
		mPeer.downloadFace();
		// Opening the chat resets the peer's unread count.
		mPeer.mNewMsg = 0;
		// Cached history is loaded only when the peer has nothing in memory, starting from the
		// current time, so reopening a chat does not load the same messages again.
		if (CacheManager.hasPeerMessage(mPeer.mUserID) && mPeer.getMessageCount() == 0) {
			Date nowTime = Calendar.getInstance().getTime();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			loadHistory(simpleDateFormat.format(nowTime));
		}
		
		//更新位置
		mHistoryChat.setSelection(mHistoryAdapter.getCount());
	}
	
	/**
	 * Sets inputText, mHistoryChat and mHistoryAdapter before the base setup runs with the pull
	 * listener, so the base class sees the list and adapter of this screen.
	 */
	private void setAdapterForThis() {
		
		setInputText((EditText)findViewById(R.id.text_editor));
		PeerChatAdapter peerChat = new PeerChatAdapter(this, mPeer.getMessages());
		
		peerChat.setPeerChat(this);
		
		mHistoryChat = (PullListView)findViewById(R.id.chatHistory);
		mHistoryAdapter = peerChat;
		
		super.setAdapterForThis(pullRefresh);
	}
	
	@Override
	protected void askAudioCall() {
		// The toast says the user is offline or hidden; no call is tried then.
		if (!mPeer.isOnline()) {
			CaldeDor.mInstance.showToast("此用户不在线或隐身，不能呼叫");
		}
		else {
			final ArrayList<PublicObject.UserDev> userDevs = new ArrayList<PublicObject.UserDev>();
			Platform.mInstance.get_peer_device(mPeer.mUserID, userDevs);
			// With exactly one device the call starts at once; with any other count, zero
			// included, a dialog lists each device's type and the call starts on the one tapped.
			if (userDevs.size() == 1) {
				Platform.mInstance.ask_audio(mPeer.mUserID, userDevs.get(0).bDevID, 0);
				AudioCallManager.mInstance.showOutgoingCall(PeerChatDialog.this, 0, mPeer.mUserID);
			}
			else {
				//选择呼叫设备
				String[] devs = new String[userDevs.size()];
				for (int i = 0; i < devs.length; i++) {
					devs[i] = new String(userDevs.get(i).sDevType);
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("选择呼叫对方那个设备");
			    builder.setSingleChoiceItems(devs, -1, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			        	   dialog.dismiss();
			        	   Platform.mInstance.ask_audio(mPeer.mUserID, userDevs.get(which).bDevID, 0);
			        	   AudioCallManager.mInstance.showOutgoingCall(PeerChatDialog.this, 0, mPeer.mUserID);
			           }
			    });
			    
			    builder.create().show();
			}
		}
	}
	
	@Override
	protected void askVideoCall() {
		if (!mPeer.isOnline()) {
			CaldeDor.mInstance.showToast("此用户不在线或隐身，不能呼叫");
		}
		else {
			final ArrayList<PublicObject.UserDev> userDevs = new ArrayList<PublicObject.UserDev>();
			Platform.mInstance.get_peer_device(mPeer.mUserID, userDevs);
			// Works like askAudioCall, but passes 1 and opens the video call screen directly
			// instead of calling ask_audio first.
			if (userDevs.size() == 1) {
				AudioCallManager.mInstance.showVideoCall(mPeer.mUserID, userDevs.get(0).bDevID, 1, null);
			}
			else {
				//选择呼叫设备
				String[] devs = new String[userDevs.size()];
				for (int i = 0; i < devs.length; i++) {
					devs[i] = new String(userDevs.get(i).sDevType);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("选择呼叫对方那个设备");
			    builder.setSingleChoiceItems(devs, -1, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			        	   dialog.dismiss();
			        	   AudioCallManager.mInstance.showVideoCall(mPeer.mUserID, userDevs.get(which).bDevID, 1, null);
			           }
			    });
			    
			    builder.create().show();
			}
		}
	}
	
	/**
	 * Asks the cache for up to 10 messages of this peer before vcTime, passes them to initMessage
	 * and invalidates the adapter so the list is fully redrawn.
	 */
	void loadHistory(String vcTime) {
		ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
		CacheManager.loadPeerMessage(mPeer.mUserID, 10, vcTime,  messages);
		
		//填充消息
		mPeer.initMessage(messages);
		mHistoryAdapter.notifyDataSetInvalidated();
	}
	
	@Override
	public void onDestroy() {
		if (mInstance == this) {
			mInstance = null;
		}
		super.onDestroy();
	}
	
	//用户是否为指定用户
	public boolean isUserID(int nUserID) {
		return mPeer.mUserID == nUserID;
	}
	
	//状态更新
	public void updateStatus() {
		TextView tvName = (TextView)findViewById(R.id.tvName);
		tvName.setText(mPeer.getNickName());
	}
	
	//发送文件
	public void sendFile(String filePath) {
		
		// The display name is the text after the last '/', e.g. "/sdcard/docs/a.txt" gives
		// "a.txt"; a path without '/' is used whole.
		String name = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
		
		ArrayList<PublicObject.UserDev> userDevs = new ArrayList<PublicObject.UserDev>();
		Platform.mInstance.get_peer_device(mPeer.mUserID, userDevs);
		// One send task is started per device, and each task gets its own kind 3 list entry, so a
		// peer with two devices shows two entries.
		for (int i = 0; i < userDevs.size(); i++) {
			long task = Platform.mInstance.ask_send_file(mPeer.mUserID, userDevs.get(i).bDevID, filePath);
			ChatMessage message = new ChatMessage(3, "发送文件: " + name);
			message.setFilePath(filePath);
			message.setTaskID((int)task);
			message.setUserID(Platform.mInstance.self_id());
			
			// Entries are keyed by the task id cut to int, which is how progress for a task finds
			// its message.
			mPeer.mFtpQue.put((int)task, message);
			mPeer.addMessage(message, false, true);
			mHistoryAdapter.notifyDataSetChanged();
		}
	}
	
	void stopFile(int nTask) {
		// A task id of 0 is ignored.
		if (nTask == 0) {
			return;
		}
		Platform.mInstance.stop_file_task(mPeer.mUserID, nTask);
	}
	
	//FTP
	public void handleFtpProgress() {
		mHistoryAdapter.notifyDataSetChanged();
	}
	
	//FM更新
	public void updateCustomPicture() {
		mHistoryAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are used. FILE_RESULT_CODE sends the file picked in FileManager,
		// IMAGE_RESULT_CODE inserts the chosen image into the input box.
		if (resultCode != Activity.RESULT_OK) {
			return ;
		}
		
		switch(requestCode) {
		case FILE_RESULT_CODE:
			sendFile(data.getData().getPath());
			break;
		case IMAGE_RESULT_CODE:
			EditText etv = (EditText)findViewById(R.id.text_editor);
			PictureHelper.chooseImage(data, mArrayGif, etv);
			break;
		}
	}
}
