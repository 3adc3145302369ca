/*
 * Runs the chat-room side of the client: an expandable list of areas and their rooms, the list of
 * members currently on mic, and flags for the local user's role and the room's modes. Clicks on
 * areas and rooms, and the first area load, show a progress dialog and run a native Platform call
 * on a shared Timer thread half a second later. Results come back as Messages to the static handle
 * methods, which fill the adapter or change the mic list through the static mInstance, so
 * mInstance must be set and inital() called before any of them runs. Entering a room replaces
 * mChatShow and starts audio playback for the other members, and leaving, clearing or removing a
 * member stops it.
 */
package com.raldelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.CaldeDor.R;
import com.dalravik.AudioCallManager;
import com.common.ChatMessage;
import com.common.DialogHelper;
import com.common.UIHelper;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.main.CaldeDor;
import com.main.MyActivityManager;
import com.draverix.PeerManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ChatRoomManager {
	/**
	 * Subcommand codes. handleChatRoomManager compares the first integer of its message against
	 * actionFreeMic, actionClearMic, actionKickUser, actionForbidword, actionF2Speak and
	 * actionSubscribe. No constant here uses 16, 17 or 30 to 32.
	 */
	public static final int actionAdd = 0;
	public static final int actionMdf = 1;
	public static final int actionDel = 2;
	public static final int actionMove = 3;
	public static final int actionPassword = 4;
	public static final int actionProtect = 5;
	public static final int actionGetUser = 6;
	public static final int actionSetUser = 7;
	public static final int actionCustomFace = 8;
	public static final int actionGetPeerAvIP = 9;
	public static final int actionGetSipInfo = 10;
	public static final int actionVLogon = 11;
	public static final int actionALogon = 12;
	public static final int actionVChatLogon = 13;
	public static final int actionAChatLogon = 14;
	public static final int actionF2Speak = 15;		// 敞开说
	public static final int actionVideoMode = 18;	// 视频模式
	public static final int actionFreeMic = 19;		// 自由麦
	public static final int actionLockRoom = 20;	// 锁房间
	public static final int actionForbidword = 21;	// 禁言
	public static final int actionKickUser = 22;	// 踢人
	public static final int actionCancelMic = 23;	// 踢出麦
	public static final int actionClearMic = 24;	// 清场
	public static final int actionAssignMic = 25;	// 指派麦
	public static final int actionAllowMic = 26;	// 许可站麦
	public static final int actionTakeMic = 27;		// 开始站麦
	
	
	public static final int actionGetChatRoom = 28;
	public static final int actionSetChatRoom = 29;
	
	public static final int actionSubscribe = 33;
	public static final int actionSetDeny = 34;
	public static final int actionGetDeny = 35;
	
	public static final int actionSetDisable = 36;
	public static final int actionGetDisable = 37;
	
	
	
	/**
	 * The static handlers reach all state through this reference. It starts null and is not
	 * assigned in this class, so whoever creates the manager must store it here before any handler
	 * runs.
	 */
	public static ChatRoomManager mInstance = null;
	public ChatRoomAreaAdapter mChatRoomAreaAdapter;
	
	/**
	 * Stays null until handleChatRoomEnter assigns the server's list. removeRoomShow,
	 * isHasRoomShow and handleChatRoomLeave iterate it, so they need a room to have been entered
	 * first.
	 */
	public ArrayList<PublicObject.ChatShow> mChatShow; // 所有正在麦上的成员  	
	
	public ExpandableListView mRoomAreaListView;
	
	/**
	 * A single Timer thread runs every delayed network call in the order it was scheduled, and
	 * handleChatRoomVerify also uses it.
	 */
	public Timer mTimer = new Timer("ChatRoom");
	public ChatRoomManager()
	{
		
	}
	
	/**
	 * Position of the last room clicked, or -1 before any click. handleChatRoomEnter passes these
	 * positions to the chat dialog as "gpos" and "cpos".
	 */
	public int mGroupPos = -1;
	public int mChildPos = -1;
	public int mChatShowCount = 0;
	/**
	 * Set from the attribute list on entering a room and updated by handleChatRoomManager.
	 * mForbidWord is cleared again when a timed mute runs out.
	 */
	public boolean mSuper = false;
	public boolean mAdmin = false;
	public boolean mFreeMic = true;
	public boolean mF2Speaker = false;
	public boolean mForbidWord = false;
	public boolean mSubscriber = false;
	
	
	/**
	 * Returns false so the list still expands or collapses the group as usual after the room
	 * download is requested.
	 */
	public ExpandableListView.OnGroupClickListener areaListener=new ExpandableListView.OnGroupClickListener(){

		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			

		    PublicObject.ChatRoomArea area = (PublicObject.ChatRoomArea)mChatRoomAreaAdapter.getGroup(groupPosition);
		    // 分区尚未下载房间列表时才去下载
		    if( area.mUserList.size() == 0 )
		    {
		    	Platform.mInstance.download_chatroom_list(area.mGroupID);
		    }
		       
		    Log.d("FcmMain","on click item");
            return false;

		}
	};
	public ExpandableListView.OnChildClickListener roomListener=new ExpandableListView.OnChildClickListener(){

		public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
		    // The room is final so that the timer task can capture it. The dialog stays up until
		    // enter_chatroom returns on the timer thread, 500 ms after the click.
		    final PublicObject.ChatRoom chatroom = (PublicObject.ChatRoom)mChatRoomAreaAdapter.getChild(groupPosition, childPosition);
		        
		    mGroupPos = groupPosition;
		    mChildPos = childPosition;
		    final ProgressDialog loadDialog = DialogHelper.showLoadDialog(
	    			CaldeDor.mInstance, "正在加载网络会议...", "加载进度提示");
		    
            TimerTask timerTask = new TimerTask() {  			
                public void run() { 
                	Platform.mInstance.enter_chatroom(chatroom.dwAreaID, chatroom.dwChatRoomID);
                	loadDialog.dismiss();
                } 
            };  
            mTimer.schedule(timerTask, 500);
            
            return false;

		}
	};
	/**
	 * Must run before initalRoomArea or any list handler, because they all use the adapter created
	 * here.
	 */
	public void inital()
	{		
		mChatRoomAreaAdapter = new ChatRoomAreaAdapter();		
		mChatRoomAreaAdapter.mParent = CaldeDor.mInstance;
		mRoomAreaListView = UIHelper.createExpandableListView(mChatRoomAreaAdapter);
		mRoomAreaListView.setOnGroupClickListener(areaListener);
		mRoomAreaListView.setOnChildClickListener(roomListener);
	}
	
	public void initalRoomArea()
	{
		// Downloads only while the adapter has no areas, so later calls do not fetch again. A
		// failed download leaves the adapter empty, and the next call retries.
		if( mChatRoomAreaAdapter.getGroupCount() == 0 )
		{
			final ProgressDialog loadDialog = DialogHelper.showLoadDialog(
	    			CaldeDor.mInstance, "正在加载网络会议...", "加载进度提示");
            TimerTask timerTask = new TimerTask() {  
            public void run() {  
            	long ret = Platform.mInstance.download_chatroom_area();
            	if( ret != 0 )
        		{        	
        			// A nonzero result is sent to the main handler as retDebug with the text,
        			// e.g. ret 3 gives "…失败 : 3".
        			String errinfo = "下载网络会议失败 : "+Integer.toString((int)ret);        			
        			
        			Message msg = Message.obtain();
        			msg.obj = errinfo;
        			msg.what = Platform.retDebug;
        			
        			CaldeDor.mInstance.mMainHandle.sendMessage(msg);
        		}
            	
            	loadDialog.dismiss();
            } 
        }; 
        mTimer.schedule(timerTask, 500);
        
		}
	}
	
	/**
	 * Both static lookups go through the adapter of mInstance.
	 */
	static public PublicObject.ChatRoom getChatRoom(int areaID,int roomID)
	{
		return mInstance.mChatRoomAreaAdapter.getChatRoom(areaID, roomID);
	}
	
	static public PublicObject.ChatRoomArea getRoomArea(int areaID)
	{
		return mInstance.mChatRoomAreaAdapter.getRoomArea(areaID);
	}
	
	/**
	 * Packs the ids into a Bundle stored under "key", which ChatRoomInfo is expected to read.
	 * FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing ChatRoomInfo in the task
	 * instead of stacking a new one.
	 */
	static public void infoChatRoom(int areaID,int roomID)
	{		
		CaldeDor d = CaldeDor.mInstance;

		Bundle bd = new Bundle();
		Intent it = new Intent(d,ChatRoomInfo.class);
		bd.putInt("id", roomID);
		bd.putInt("area", areaID);		
		it.putExtra("key", bd);
		
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		CaldeDor.mInstance.startActivity(it);
	}
	
	/**
	 * msg.obj must be a list of areas, and each one is appended. An empty list only refreshes the
	 * view.
	 */
	static public void handleChatRoomArea(Message msg)
	{		
		ArrayList<PublicObject.ChatRoomArea> arealist = (ArrayList<PublicObject.ChatRoomArea>)msg.obj;
		for( int i=0;i<arealist.size();i++ )
		{
			PublicObject.ChatRoomArea area = arealist.get(i);
			mInstance.mChatRoomAreaAdapter.addGroup(area);
		}
		mInstance.mChatRoomAreaAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The room id comes from msg.arg2. The dialog is built on the current foreground activity, and
	 * both the verify and the leave call pass area 0.
	 */
	static public void handleChatRoomVerify(final Message msg)
	{
		final int dwChatRoomID = msg.arg2;
		Activity main = MyActivityManager.getInstance().getCurrentActivity();
		
		AlertDialog.Builder alert = new AlertDialog.Builder(main);  
		final EditText content = new EditText(CaldeDor.mInstance); 		    	
    	alert.setTitle("请输入聊天室密码").setView(content); 
    	
    	
    	alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Spaces around the typed password are trimmed before it is sent.
				final String password = content.getText().toString().trim();
				final ProgressDialog loadDialog = DialogHelper.showLoadDialog(
		    			CaldeDor.mInstance, "正在加载网络会议...", "加载进度提示");
	            TimerTask timerTask = new TimerTask() {  
	            public void run() { 	            	
	                	Platform.mInstance.verify_chatroom(0, dwChatRoomID,password);						 
	                	loadDialog.dismiss();
	                } 
	            };  
	            mInstance.mTimer.schedule(timerTask, 500);	            
			}
    	});
    	alert.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				// Cancelling leaves the room with the same id the password prompt was opened for.
				Platform.mInstance.leave_chatroom(0, msg.arg2);				
				dialog.dismiss();
			}
    	});
    	alert.create().show();
		
	}

	/**
	 * msg.obj must be a list of rooms. Each one is handed to the adapter, and the view is
	 * refreshed once at the end.
	 */
	static public void handleChatRoomList(Message msg)
	{		
		ArrayList<PublicObject.ChatRoom> roomlist = (ArrayList<PublicObject.ChatRoom>)msg.obj;
		for( int i=0;i<roomlist.size();i++ )
		{
			PublicObject.ChatRoom room = roomlist.get(i);
			mInstance.mChatRoomAreaAdapter.addChatRoom(room);
		}
		mInstance.mChatRoomAreaAdapter.notifyDataSetChanged();
	}

	/**
	 * The message is shown in the open chat dialog and also passed to PeerManager. With no dialog
	 * open, it is dropped.
	 */
	static public void handleChatRoomMessage(Message msg)
	{
		if( ChatRoomChatDialog.mInstance != null )
		{
			PublicObject.MessageObject mo = (PublicObject.MessageObject)msg.obj;
			ChatRoomChatDialog.mInstance.addMessage(new ChatMessage(1,mo));
			PeerManager.processChatMessage(mo);

		}		
	}

	static public void handleFtpProgress(PublicObject.FtpProgress msg)
	{
		if( ChatRoomChatDialog.mInstance != null )
		{
			ChatRoomChatDialog.mInstance.handleFtpProgress(msg);
		}
	}
	
	/**
	 * Each incoming show is removed first and then appended, so a user appears at most once. Every
	 * entry in this message is labelled as the local user before readyOnShow is called.
	 */
	static public void handleChatRoomOnMic(final Message msg)
	{
		if( ChatRoomChatDialog.mInstance != null )
		{
			ArrayList<PublicObject.ChatShow> shows = (ArrayList<PublicObject.ChatShow>)msg.obj;
			for( int i=0;i<shows.size();i++ )
			{
				PublicObject.ChatShow show = shows.get(i);
				show.sUserName = "我自己";				
				mInstance.removeRoomShow(show.dwUserID);
				mInstance.mChatShow.add(show);
			}
			ChatRoomChatDialog.mInstance.updateChatShow();
			ChatRoomChatDialog.mInstance.readyOnShow();
			
		}
	}
	
	/**
	 * removeRoomShow first stops any old playback for the user, then playback restarts with the
	 * new audio settings. For example, user 42 already listed is removed (speaker stopped,
	 * askOffShow called), then startChatSpeaker runs with the new channel, bits and rate, and the
	 * user is appended again.
	 */
	static public void handleChatRoomOnShow(final Message msg)
	{
		if( ChatRoomChatDialog.mInstance != null )
		{
			ArrayList<PublicObject.ChatShow> shows = (ArrayList<PublicObject.ChatShow>)msg.obj;
			
			for( int i=0;i<shows.size();i++ )
			{
				PublicObject.ChatShow show = shows.get(i);
				mInstance.removeRoomShow(show.dwUserID);
				if( show.dwUserID == Platform.mInstance.self_id() )
				{
					show.sUserName = "我自己";
				}
				else
				{
					AudioCallManager.mInstance.startChatSpeaker(
			    			show.dwUserID,show.dwAChannel, show.dwABits, show.dwASampleRate );
				}
				
				mInstance.mChatShow.add(show);
			}
			ChatRoomChatDialog.mInstance.updateChatShow();
		}
	}
	
	static public void handleChatRoomOffShow(final Message msg)
	{
		if( ChatRoomChatDialog.mInstance != null )
		{
			// The id of the user leaving the mic comes from msg.arg2.
			mInstance.removeRoomShow(msg.arg2);
		}
	}
	
	static public void handleChatRoomDownloadPic(final Message msg)
	{
		if( ChatRoomChatDialog.mInstance != null )
		{
			ArrayList<String> imgs = (ArrayList<String>)msg.obj;
			// Only the first path in the list is shown, and a null or empty list is ignored.
			if( imgs != null && imgs.isEmpty() == false )
			{				
				ChatRoomChatDialog.mInstance.recvChatRoomPic(imgs.get(0));
			}
		}
	}
	
	static public void handleChatRoomDestroy(final Message msg) 
	{
		if (ChatRoomChatDialog.mInstance != null) {
			ChatRoomChatDialog.mInstance.finish();
			CaldeDor.mInstance.showToast(
					"此聊天室已经被管理员解散!");
		}
	}
	
	static public void handleChatRoomManager(final Message msg)
	{
		ChatRoomChatDialog chatDialog = ChatRoomChatDialog.mInstance;
		if( chatDialog == null ) return;
		
		// msg.obj holds two integers: the subcommand, then its argument. Subcommands not matched
		// below change nothing and show no toast.
		ArrayList<Integer> integers = (ArrayList<Integer>)msg.obj;
		int subcmd = integers.get(0);
		int action = integers.get(1);
		
		String pingmu = "";
		switch( subcmd )
		{	
			case actionFreeMic:
			{
				mInstance.mFreeMic = (action > 0);
			}
			break;
			case actionClearMic:
			{
				// Playback is stopped for every member before the list is emptied, so no speaker
				// is left running for a member who is no longer listed.
				for( int i=0;i<mInstance.mChatShow.size();i++ )
				{
					PublicObject.ChatShow show = mInstance.mChatShow.get(i);
					AudioCallManager.mInstance.stopChatSpeaker(show.dwUserID);
				}
				mInstance.mChatShow.clear();
				
				pingmu = CaldeDor.mInstance.getString(R.string.clear_mic);				
				
				ChatRoomChatDialog.mInstance.updateChatShow();
			}
			break;
			case actionKickUser:
			{
				// For a kick, the argument is the id of the user who was kicked. The dialog closes
				// only when that user is the local user.
				if( action == Platform.mInstance.self_id() )
				{
					pingmu = CaldeDor.mInstance.getString(R.string.kicked);
					ChatRoomChatDialog.mInstance.finish();
				}
			}
			break;
			case actionForbidword:
			{				
				pingmu = String.format(CaldeDor.mInstance.getString(R.string.forbidword),action);
				
				mInstance.mForbidWord = true;				
				// A Handler created without arguments binds to the calling thread's Looper, so
				// this branch must run on a thread that has one. A 5-minute mute posts the reset
				// after 1000 × 60 × 5 = 300000 ms.
				Handler handler = new Handler();
				Runnable r = new Runnable() {
					public void run() {
						mInstance.mForbidWord = false;						
					}
				};
				// action 为禁言分钟数
				int delay = 1000 * 60 * action;
				handler.postDelayed(r,delay);
			}
			break;	
			case actionF2Speak:
			{
				mInstance.mF2Speaker = (action > 0);
			}
			break;
			case actionSubscribe:
			{
				mInstance.mSubscriber = (action > 0);
			}
			break;
		}
		
		// Only the branches that set text show a toast.
		if( pingmu.length() > 0  )
		{
			CaldeDor.mInstance.showToast(pingmu);
		}
		
	}
	

	/**
	 * Removes only the first entry with this user id. For any user other than the local one, it
	 * also asks the dialog to go off show and stops playback. It always refreshes
	 * ChatRoomChatDialog.mInstance, so it needs that dialog to be open.
	 */
	public void removeRoomShow(int uid)
	{		
		for( int i=0;i<mChatShow.size();i++ )
		{
			PublicObject.ChatShow ch = mChatShow.get(i);
			if( ch.dwUserID == uid )
			{
				mChatShow.remove(i);				
				if( uid != Platform.mInstance.self_id() )
				{
					ChatRoomChatDialog.mInstance.askOffShow();
					AudioCallManager.mInstance.stopChatSpeaker(uid);					
				}
				break;
			}
		}
		ChatRoomChatDialog.mInstance.updateChatShow();
	}
	
	/**
	 * Linear search by user id over the current mic list.
	 */
	public boolean isHasRoomShow(int uid)
	{
		for( int i=0;i<mChatShow.size();i++ )
		{
			PublicObject.ChatShow ch = mChatShow.get(i);
			if( ch.dwUserID == uid )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first show whose dwShow equals the argument, or null if none matches.
	 */
	public PublicObject.ChatShow getChatRoomShow(int uid)
	{
		for( int i=0;i<mChatShow.size();i++ )
		{
			PublicObject.ChatShow ch = mChatShow.get(i);
			if( ch.dwShow == uid )
			{
				return ch;
			}
		}
		return null;
	}
	
	
	
	static public void handleChatRoomEnter(Message msg)
	{		
		// msg.obj is a two-element list: the attribute integers first, then the list of members on
		// mic.
		ArrayList<Object> objs = (ArrayList<Object>)msg.obj;
		ArrayList<Integer> attr = (ArrayList<Integer>)objs.get(0);	
		// Replaces the whole list with the server's, then starts playback for every other user in it.
		mInstance.mChatShow = (ArrayList<PublicObject.ChatShow>)objs.get(1);
		
		for( int i=0;i<mInstance.mChatShow.size();i++ )
		{
			PublicObject.ChatShow show = mInstance.mChatShow.get(i);			
			// Playback is for the others only, as in handleChatRoomOnShow.
			if( show.dwUserID == Platform.mInstance.self_id() )
				continue;
			AudioCallManager.mInstance.startChatSpeaker(
	    			show.dwUserID,show.dwAChannel, show.dwABits, show.dwASampleRate );
		}
		
		// Attribute order: 0 super, 1 admin, 2 free mic, 3 face-to-face speak, 4 forbid word, 5
		// subscriber, 7 mic count. A value above zero means on.
		mInstance.mSuper = (attr.get(0) > 0);
		mInstance.mAdmin = (attr.get(1) > 0);
		mInstance.mFreeMic = (attr.get(2) > 0);
		mInstance.mF2Speaker = (attr.get(3) > 0);
		mInstance.mForbidWord = (attr.get(4) > 0);
		mInstance.mSubscriber = (attr.get(5) > 0);
		attr.get(6);
		mInstance.mChatShowCount = attr.get(7);		
		
		
		// Opens the chat dialog with the positions saved by the last room click. They stay -1 if
		// the room was entered without a click.
		Intent it = new Intent(CaldeDor.mInstance,ChatRoomChatDialog.class);			
		
		Bundle bd = new Bundle();
		bd.putInt("gpos", mInstance.mGroupPos);
		bd.putInt("cpos", mInstance.mChildPos);
		it.putExtra("key", bd);
		
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		CaldeDor.mInstance.startActivity(it);		
	}
	
	/**
	 * Stops playback for each listed member and empties the list. The list object itself stays, so
	 * later on-show handlers can add to it.
	 */
	public void handleChatRoomLeave(boolean isbye)
	{
		for( int i=0;i<mChatShow.size();i++ )
		{
			PublicObject.ChatShow show = mChatShow.get(i);			
			AudioCallManager.mInstance.stopChatSpeaker(show.dwUserID);
		}
		mChatShow.clear();
	}

}
