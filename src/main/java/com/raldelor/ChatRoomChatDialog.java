/*
 * Runs one open chat room: text chat, message history, and taking or watching a numbered video
 * "show" window. onCreate finds the room by the group and child positions held in
 * ChatRoomManager's area adapter. Sending adds the message locally and then posts it to the
 * platform. Going on the mic is a two-step exchange. An ask_chatroom_onshow request goes out
 * first, and capture and recording start only once readyOnShow runs. mInstance exposes the open
 * screen to other classes, and onDestroy clears it after leaving the room.
 */
package com.raldelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CaldeDor.R;
import com.dalravik.AudioCallManager;
import com.common.BaseChatDialog;
import com.common.ChatMessage;
import com.common.DialogHelper;
import com.common.PictureHelper;
import com.common.PullListView;
import com.rensabex.CacheManager;
import com.rensabex.FtpService;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.rensabex.UtilityTools;
import com.main.CaldeDor;
import com.main.RecentAdapter;
import com.video.VideoFrameView;
import com.video.VideoPreview;
import com.video.VideoService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ChatRoomChatDialog extends BaseChatDialog implements SurfaceHolder.Callback  {
	
	/**
	 * The currently open room screen, or null. ChatRoomInfo and the handler below use it without
	 * creating one.
	 */
	static public ChatRoomChatDialog mInstance = null;
	static public final int MENU_VIDEO_FIRST = 1;
	private PublicObject.ChatRoom mChatRoom;
	private TextView mName;
	private VideoPreview mVideoPreview;
	/**
	 * Index of the show window being displayed or watched. Context menu item ids are this value
	 * plus one.
	 */
	private int mCurShow = 0;
	/**
	 * True while subscribed to the video of the user in window mCurShow, so the next click or menu
	 * choice unsubscribes first.
	 */
	private boolean mIsWatch = false;
	private boolean mIsOnMic = false;
	private VideoFrameView mVideoFrame;
	private TextView mTextFrame;
	
	/**
	 * Given to mVideoService at creation. Any message it delivers asks to go on show with mode 1,
	 * unless the screen has been closed.
	 */
	public Handler mMainHandle = new Handler() {
		public void handleMessage(Message msg) {
            if (mInstance != null) {
				mInstance.askOnShow();
			}
		}
	};
	
	private VideoService mVideoService = new VideoService();
	
	@Override
	protected void askAudioCall() {
        if (mChatRoom.dwChatRoomType == PublicObject.ChatRoom.meetingText) {
		    //不允许发送音视频
		    return;
	    }
        
		// Going on the mic waits for readyOnShow; leaving it stops the recorder at once.
		if (!mIsOnMic)
		{		
			Platform.mInstance.ask_chatroom_onshow(
					mChatRoom.dwAreaID, mChatRoom.dwChatRoomID, 2);
		}
		else  {		
			mIsOnMic = false;
			AudioCallManager.mInstance.stopChatRecorder();
			Platform.mInstance.ask_chatroom_offshow(
					mChatRoom.dwAreaID, mChatRoom.dwChatRoomID);
		}
	}
	
	/**
	 * Not on the mic: only the camera preview is revealed, and the on-show request comes later
	 * through mMainHandle. On the mic: capture and recording stop and the show is released.
	 * mIsOnMic is not cleared here. Hiding the preview destroys its surface, and surfaceDestroyed
	 * clears the flag.
	 */
	@Override
	protected void askVideoCall() {
		if (mChatRoom.dwChatRoomType == PublicObject.ChatRoom.meetingText) {
		    //不允许发送音视频
		    return;
	    }
		
		
		if (!mIsOnMic)
		{	
			mVideoPreview.setVisibility(View.VISIBLE);
		}
		else  {	
			mVideoPreview.setVisibility(View.GONE);
			mVideoService.stopVideoCapture();
			AudioCallManager.mInstance.stopChatRecorder();
			Platform.mInstance.ask_chatroom_offshow(
					mChatRoom.dwAreaID, mChatRoom.dwChatRoomID);
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() { 
		public void onClick(View v) { 
			switch (v.getId()) {
				case R.id.btnBack:
					btnBack();break;
				case R.id.btnInfo:
					btnInfo();break;
				case R.id.btnSend:
					btnSend();break;
				case R.id.btnFace:
					btnFace();break;
				case R.id.btnMore:
					btnMore();break;
				default:
					break;
			} 
		}

	};
	
	/**
	 * Tapping the video frame switches between watching and not watching the current window.
	 * Nothing happens when the window has no show or reports a zero width or height, because the
	 * frame needs both sizes for Init.
	 */
	private View.OnClickListener videoClickListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			hideInput(true);
			
			PublicObject.ChatShow chatShow = ChatRoomManager.mInstance.getChatRoomShow(mCurShow);
			if (chatShow == null || chatShow.dwWidth == 0 || chatShow.dwHeight == 0)
			{
				return;
			}
			
			if (!mIsWatch) {
				Platform.mInstance.subscribe_chatroom_video(
						mChatRoom.dwAreaID, mChatRoom.dwChatRoomID,
						chatShow.dwUserID);
				
				mIsWatch = true;
				mVideoFrame.Init(chatShow.dwWidth, chatShow.dwHeight, 0);
				String info = String.format(getString(R.string.video_subscribe),
						chatShow.sUserName);
				CaldeDor.mInstance.showToast(info);
			} else {
				Platform.mInstance.unsubscribe_chatroom_video(
						mChatRoom.dwAreaID, mChatRoom.dwChatRoomID,
						chatShow.dwUserID);
				
				mIsWatch = false;
				String info = String.format(
						getString(R.string.video_unsubscribe),
						chatShow.sUserName);
				CaldeDor.mInstance.showToast(info);
			}
		}

	};

	void btnBack() {
		this.finish();
	}
	
	void btnInfo() {
		ChatRoomManager.infoChatRoom(mChatRoom.dwAreaID, mChatRoom.dwChatRoomID);
	}
	
	/**
	 * A muted user gets only a toast and nothing is sent. The input is turned into HTML once and
	 * filtered two ways: one copy is for the local list and one is for the server. Nothing is sent
	 * when the server copy filters down to empty. Otherwise the local copy is shown first, then
	 * the server copy is sent, and the input is cleared.
	 */
	void btnSend() {
		if(ChatRoomManager.mInstance.mForbidWord){
		    CaldeDor.mInstance.showToast("您当前处于禁言状态,请您稍候再进行发言");
		    return;
		}
		 //消息内容
		String text = Html.toHtml(inputText.getText());
		
		//本地的反转义
		String localhtml = UtilityTools.FilterLocalHtml(text);
		//服务器的反转义
		String remotehtml = UtilityTools.FilterRemoteHtml(2, mChatRoom.dwChatRoomID, text);
		
		if (remotehtml.length() ==0 ) {
			return;
		}
		
		ChatMessage msg = new ChatMessage(2, localhtml);
		msg.setUserID(Platform.mInstance.self_id());
		addMessage(msg);
		Platform.mInstance.send_chatroom_message(
				mChatRoom.dwAreaID, mChatRoom.dwChatRoomID, remotehtml);
		inputText.setText("");
	}
	
	/**
	 * The adapter is built over the room's own message list. addMessage and loadHistory change the
	 * room's messages and then notify mHistoryAdapter.
	 */
	private void setAdapterForThis() {
		setInputText((EditText) findViewById(R.id.text_editor));
		ChatRoomChatAdapter adapter = new ChatRoomChatAdapter(
				this, mChatRoom.getMessages());
		mHistoryChat = (PullListView) findViewById(R.id.chatting_history_lv);
		mHistoryAdapter = adapter;
		setAdapterForThis(null);
	}
	
	/**
	 * Holds the launch bundle with the gpos and cpos positions so onSaveInstanceState can save it.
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

		setContentView(R.layout.chatroom_chat);
		mInstance = this;
		
		mVideoService.inital(mMainHandle, 3);

		Intent intent = getIntent();
		// Expects a "key" bundle; without it b is null and this throws.
		// A screen recreated after a configuration change gets the bundle back from its saved
		// state, as the intent no longer carries it.
		Bundle b = mKey = savedInstanceState != null ? savedInstanceState.getBundle("key") : intent.getBundleExtra("key");

		int groupPos = b.getInt("gpos", 0);
		int childPos = b.getInt("cpos", 0);

		// Removing the extra means a later look at the intent finds no bundle. From then on the
		// saved state is the only source.
		intent.removeExtra("key");
		
		
		// The positions must still match the shared adapter's current areas. If they do not, a
		// different room is opened, or the lookup goes out of range.
		mChatRoom = (PublicObject.ChatRoom) ChatRoomManager.mInstance.mChatRoomAreaAdapter
				.getChild(groupPos, childPos);

		CaldeDor.mInstance.updateRecent(RecentAdapter.RecentType.rtChatRoom, mChatRoom, true);

		mName = (TextView) findViewById(R.id.peerTitle);
		mName.setText(mChatRoom.sChatRoomName);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
		setAdapterForThis();

		ImageView img = (ImageView) findViewById(R.id.btnBack);
		img.setOnClickListener(this.clickListener);

		img = (ImageView) findViewById(R.id.btnInfo);
		img.setOnClickListener(this.clickListener);

		img = (ImageView) findViewById(R.id.btnFace);
		img.setOnClickListener(clickListener);

		Button btn = (Button) findViewById(R.id.btnSend);
		btn.setOnClickListener(clickListener);


		img = (ImageView) findViewById(R.id.btnMore);
		img.setOnClickListener(clickListener);

		mVideoPreview = (VideoPreview) findViewById(R.id.camera_preview);
		mVideoPreview.setZOrderOnTop(true);
		mVideoPreview.setVisibility(View.GONE);
		
		mVideoPreview.getHolder().addCallback(this);
		
		mTextFrame = (TextView) findViewById(R.id.textChatShow);
		mVideoFrame = (VideoFrameView) findViewById(R.id.video_frame);
		mVideoFrame.setOnClickListener(videoClickListener);
		
		this.registerForContextMenu(mVideoFrame);

		updateChatShow();
		
		// Text rooms never show the video window, whatever the room's setting says.
		if (mChatRoom.getShowVideo()
				&& mChatRoom.dwChatRoomType != PublicObject.ChatRoom.meetingText) {
			showVideo();
		} else {
			hideVideo();
		}
		
		// Cached history is loaded only when the room has no messages in memory, with the current
		// time as the starting point, for example "2024-05-01 09:30:00". Otherwise the list
		// scrolls to its last row.
		if (CacheManager.hasChatRoomMessage(mChatRoom.dwChatRoomID)
				&& mChatRoom.getMessageCount() == 0) {
			Date now = Calendar.getInstance().getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = sdf.format(now);
			loadHistory(date);
		}else{
			mHistoryChat.setSelection(mHistoryAdapter.getCount());
		}
}

	/**
	 * Asks the cache for messages of this room, passing a count of 10 and the given date, and
	 * hands them to the room. The list is then invalidated rather than just changed, so it
	 * rebuilds fully.
	 */
	void loadHistory(String date)
	{
		ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
		CacheManager.loadChatRoomMessage(
				mChatRoom.dwChatRoomID, 10, date, messages);
		mChatRoom.initMessage(messages);
		mHistoryAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Text rooms refuse the video window with a toast. This is checked here as well as in
	 * onCreate, because ChatRoomInfo can call it directly.
	 */
	public void showVideo()
	{
        if (mChatRoom.dwChatRoomType == PublicObject.ChatRoom.meetingText) {
		    //不允许发送音视频
		    CaldeDor.mInstance.showToast("此类型聊天室不支持音视频窗口!");
		    return;
	    }
		
		RelativeLayout videoWindow = (RelativeLayout)findViewById(R.id.videoWindow);
		videoWindow.setVisibility(View.VISIBLE);
	}
	
	public void hideVideo()
	{
		RelativeLayout videoWindow = (RelativeLayout)findViewById(R.id.videoWindow);
		videoWindow.setVisibility(View.GONE);
	}

	/**
	 * The order matters. The mic is released first: capture, then the recorder, then the show.
	 * Then the room is left. mInstance is cleared before the manager handles the leave, so handler
	 * messages and other screens no longer reach this object.
	 */
	@Override
	protected void onDestroy() {
		ProgressDialog proDialog = DialogHelper.showLoadDialog(
				ChatRoomChatDialog.this,
				getString(R.string.exit),
				"请稍候正在退出当前聊天室!");
		
		mVideoPreview.setVisibility(View.GONE);
		if (mIsOnMic)
		{
			mVideoService.surfaceDestroyed(null);
			AudioCallManager.mInstance.stopChatRecorder();
			Platform.mInstance.ask_chatroom_offshow(
					mChatRoom.dwAreaID, mChatRoom.dwChatRoomID);
		}
		
		Platform.mInstance.leave_chatroom(mChatRoom.dwAreaID, mChatRoom.dwChatRoomID);
		mInstance = null;
		ChatRoomManager.mInstance.handleChatRoomLeave(true);
		
		proDialog.dismiss();
		super.onDestroy();
		Log.d("CaldeDor", "ChatRoomChat - destroy");
	}

	/**
	 * Every sent or received message goes through here, so the room's list and the view stay in
	 * step.
	 */
	public void addMessage(ChatMessage msg) {
		mChatRoom.addMessage(msg);
		mHistoryAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		//没有结果返回直接返回
		if(resultCode != Activity.RESULT_OK) return;
		
		if(requestCode == IMAGE_RESULT_CODE)
		{
			EditText inputText = (EditText)this.findViewById(R.id.text_editor);
			PictureHelper.chooseImage(data, mArrayGif, inputText);
		}
	}
	
	/**
	 * Rotation is set before the frame is drawn, so each frame uses its own mode.
	 */
	public void playRemoteVideo(int mode, byte[] data) {
		mVideoFrame.setRotate(mode);
		mVideoFrame.playRemoteVideo(data);
	}
	
	public void recvChatRoomPic(String path) {
		Platform.mInstance.recv_chatroom_pic(
				mChatRoom.dwAreaID, mChatRoom.dwChatRoomID, path);
	}

	public void handleFtpProgress(PublicObject.FtpProgress progress) {
	    // Only room picture downloads are handled here. The list refreshes when such a transfer
	    // finishes or stops.
	    if (progress.dwFtpType == FtpService.ftpDownloadRoomPic) {
	        if (progress.isFinish() || progress.isStop()) {
				mHistoryAdapter.notifyDataSetChanged(); 
	        }
	        return;
	    }
	}
	
	/**
	 * Labels the current window as idle, with only its index, or as in use, with its index and the
	 * user's name.
	 */
	public void updateChatShow() {
		PublicObject.ChatShow show = ChatRoomManager.mInstance.getChatRoomShow(mCurShow);
		
		if (show == null) {
			mTextFrame.setText(String.format(getString(R.string.window_idle), mCurShow));
		} else {
			mTextFrame.setText(String.format(getString(R.string.window_used),
					mCurShow, show.sUserName));
		}
		
	}
	
	public void askOnShow() {
		if (!mIsOnMic) {			
			Platform.mInstance.ask_chatroom_onshow(
					mChatRoom.dwAreaID, mChatRoom.dwChatRoomID, 1);
		}
	}
	
	public void readyOnShow() {
		mIsOnMic = true;
		mVideoService.startVideoCapture();
		AudioCallManager.mInstance.startChatRecorder();
	}
	
	/**
	 * Called when someone leaves a show. If the current window is now empty, the watch flag is
	 * cleared so the next tap subscribes again instead of unsubscribing.
	 */
	public void askOffShow() {
		updateChatShow();
		PublicObject.ChatShow show = ChatRoomManager.mInstance.getChatRoomShow(mCurShow);
		if (show == null) {
			mIsWatch = false;
		}
	}
	
	/**
	 * Portrait is enforced again on every resume, as well as in onCreate.
	 */
	@Override
	protected void onResume() {
		//避免出现横屏
		if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)  
        {  
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
        } 
		super.onResume();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		mVideoService.surfaceChanged(holder, format, width, height);

	}

	/**
	 * Only hands the surface to the video service. Capture starts in readyOnShow.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mVideoService.surfaceCreated(holder);
		//不在这里准备视频	
	}

	/**
	 * Losing the preview surface takes the user off the mic locally and stops recording, but sends
	 * no off-show request.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mIsOnMic = false;
		AudioCallManager.mInstance.stopChatRecorder();
		mVideoService.surfaceDestroyed(holder);
	}
	
	/**
	 * Builds one item for each of the mChatShowCount windows, with item id equal to index plus
	 * one. For example, window 0 becomes item 1, and onMenuItemSelected subtracts one to get 0
	 * back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v == ChatRoomChatDialog.mInstance.mVideoFrame) {
			
			menu.setHeaderTitle(R.string.select_window);
			for (int i = 0; i < ChatRoomManager.mInstance.mChatShowCount; i ++) {
				PublicObject.ChatShow show = ChatRoomManager.mInstance.getChatRoomShow(i);
				if (show == null) {				
					menu.add(0, i + 1, 0,
							String.format(getString(R.string.window_idle), i));
				} else {
					menu.add(0, i + 1, 0,
							String.format(getString(R.string.window_used),
									i, show.sUserName));
				}
						
			}
		}
		
	}

	/**
	 * Any current subscription ends first, so the watch flag is always false when the new window
	 * is chosen. An empty window, or one with a zero size, returns before the subscription and
	 * before the label refresh.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);

		if (mIsWatch) {
			PublicObject.ChatShow show = ChatRoomManager.mInstance.getChatRoomShow(mCurShow);
			Platform.mInstance.unsubscribe_chatroom_video(
					mChatRoom.dwAreaID, mChatRoom.dwChatRoomID, show.dwUserID);
			mIsWatch = false;
		}
		
		mCurShow = item.getItemId() - 1;
		if (!mIsWatch) {
			//订阅视频
			PublicObject.ChatShow show = ChatRoomManager.mInstance.getChatRoomShow(mCurShow);		
			if (show == null || show.dwWidth == 0 || show.dwHeight == 0)
			{
				return true;
			}
			
			Platform.mInstance.subscribe_chatroom_video(
					mChatRoom.dwAreaID, mChatRoom.dwChatRoomID, show.dwUserID);
			mIsWatch = true;
			
			mVideoFrame.Init(show.dwWidth, show.dwHeight, 0);
			String info = String.format(getString(R.string.video_subscribe),
					show.sUserName);
			CaldeDor.mInstance.showToast(info);
		}
		
		updateChatShow();

		return true;
	}
	
}
