/*
 * Keeps a static, in-memory cache of contacts keyed by user ID and turns server events into chat
 * records, notifications, dialogs and screens. Incoming text, offline messages, friend requests,
 * avatar, card and file-transfer updates each look up or create a peer through getPeer and
 * addPeer, then append a ChatMessage and refresh the recent list or open chat window. File
 * transfers are tracked per peer in mFtpQue under their task ID, which handleFtpProgress later
 * uses to update and retire the same message. Avatar file names survive restarts through
 * peer.data, written by savePeerCache and read back by loadPeerCache into peers already in the
 * cache.
 */
package com.draverix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.CaldeDor.R;
import com.common.ChatMessage;
import com.common.UIHelper;
import com.rensabex.FtpService;
import com.rensabex.MsgID;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.rensabex.UtilityTools;
import com.main.CaldeDor;
import com.main.MyActivityManager;
import com.main.NotifyManager;
import com.main.RecentAdapter;
import com.main.RosterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 联系人管理器
public class PeerManager {
	
		/**
		 * Pending friend requests and acceptances, keyed by the other user's ID; a later event
		 * from the same user replaces the earlier one.
		 */
		public static HashMap<Integer,PublicObject.FriendItem> mAskFriend = new HashMap<Integer,PublicObject.FriendItem>();
		/**
		 * Contact cache keyed by user ID; only addPeer inserts and only deletePeer removes, and
		 * addPeer refuses the own ID, so the own profile is never stored here.
		 */
		@SuppressLint("UseSparseArrays")
		private static HashMap<Integer,PublicObject.PeerItem> mPeerUsers = new HashMap<Integer,PublicObject.PeerItem>();
		
		/**
		 * Returns null for the own ID, so callers that create peers from remote IDs must handle a
		 * null result.
		 */
		public static PublicObject.PeerItem addPeer(PublicObject.PeerItem item) {
			if( Platform.mInstance.self_id() == item.mUserID ) { 
				return null;
			}
			// An existing entry's face file name overwrites the new item's, so a refreshed peer
			// keeps an avatar already downloaded or loaded from peer.data.
			if( item.isFaceFile() ) {
				PublicObject.PeerItem peer = PeerManager.mPeerUsers.get(item.mUserID);
				if( peer != null ) {
					item.mFaceFile = peer.mFaceFile;
				}
			}
			// Replaces any earlier entry for the same ID.
			PeerManager.mPeerUsers.put(item.mUserID, item);
			return item;
		}
		// 获得对等联系人数据
		public static PublicObject.PeerItem getPeer(int nUserID) {
			// The own profile lives in Platform.mSelf, not in the map, so it is returned from
			// there.
			if( nUserID == Platform.mInstance.self_id() ) {
				return Platform.mInstance.mSelf;
			}
			return PeerManager.mPeerUsers.get(nUserID);
		}
		// 得到联系人头像
		public static int getImageIdx(int nFaceIdx) {
			// Out-of-range values are clamped: negatives become 0 and anything above 20 becomes
			// 19, while 20 itself is kept.
			if( nFaceIdx < 0 ) { nFaceIdx = 0; }
			if( nFaceIdx > 20 ) { nFaceIdx = 19; }
			// The resource name is the index plus one, zero-padded to three digits: 3 gives
			// "h004", 9 gives "h010", 20 gives "h021"; an unknown name falls back to h001.
			String ResName = nFaceIdx >= 9 ? "h0"+(nFaceIdx+1) : "h00"+(nFaceIdx+1);
			return UIHelper.getResID(CaldeDor.mInstance,ResName,R.drawable.h001);
		}
		// 处理服务器发过来的文字消息
		public static void handleMessage(Message msg) {
			// arg1 carries the user ID, arg2 the message type and obj the text; the parity of the
			// type decides the direction.
			String sMessage = (String)msg.obj;
			int nType = msg.arg2; int nUserID = msg.arg1;
			// 判断消息透传类型
			if((nType%2) == 0) {
				// 这是对方发过来的消息
				incomingPeerMessage(nUserID, nType, sMessage);
			} else {
				// 这是自己发出的消息
				incomingSelfMessage(nUserID, nType, sMessage);
			}
		}
		// 处理联系人发来的离线消息
		public static void handleLeaveword(Message msg) {
			// Element 0 holds the sender ID; incomingLeaveword reads elements 1 and 2 as time and
			// text.
			ArrayList<String> arLeaveword = (ArrayList<String>)msg.obj;
			if(arLeaveword.size() <= 0) {
				Log.d("FcmMain","handleLeaveword failed");
				return;
			}
			int nUserID = UtilityTools.strToInt(arLeaveword.get(0));
			PeerManager.incomingLeaveword(nUserID,arLeaveword);
		}
		// 离线远程文件处理
		public static void handleDownloadOffline(Message msg) {
			// arValue holds the file name at index 0 and the value passed to download_file at
			// index 1.
			int nUserID = msg.arg1;
			ArrayList<String> arValue = (ArrayList<String>)msg.obj;
			String sFileName = arValue.get(0);
			// The GUID is derived from the file name and is stored as the message's file path by
			// addFtpQueue.
			String sGUID = UtilityTools.GetUnionFileName(sFileName);
			// 返回等待读取的文件任务ID
			long dwTaskID = Platform.mInstance.download_file(nUserID, FtpService.ftpDownloadOfflineFile,
					arValue.get(1), sGUID, sFileName);
			// 获取指定联系人
			PublicObject.PeerItem peer = PeerManager.getPeer(nUserID);
			// The download is started even for an unknown peer, but then no chat message is
			// queued, so its progress reports are only logged by handleFtpProgress.
			if( peer != null ) {
				// The long task ID is narrowed to int because mFtpQue and FtpProgress.dwTaskID use
				// it as the lookup key.
				PeerManager.addFtpQueue(peer,
						(int)dwTaskID, sGUID, sFileName);
			}
		}
		// 装载用户文件信息
		public static void loadPeerCache() {
			// 读取联系人文件数据
        	String sReadData = UtilityTools.readFile(Platform.mFilePath+"/peer.data");
        	// Nothing to restore when the file content is empty.
        	if( sReadData.length() == 0 ) return;
        	try {
        		// 联系人信息进行JSON解码
        		JSONArray jsonArray = new JSONArray(sReadData);
				// 需要对每一个好友进行处理
				for(Map.Entry<Integer,PublicObject.PeerItem> entry:PeerManager.mPeerUsers.entrySet()) {
					// 获取设备数据对象
        			PublicObject.PeerItem peerItem = entry.getValue();
        			// 是否需要处理头像文件
        			if( false == peerItem.isFaceFile() ) continue;
        			// 遍历所有联系人
        			int nCount = jsonArray.length();
        			// For each cached peer using a face file, scan the array for the matching ID;
        			// peers missing from the file keep their current value, and file entries for
        			// uncached IDs are ignored, so this only has effect after peers are added.
        			for(int i = 0; i < nCount; ++i) {
        				JSONObject jsonObject = jsonArray.getJSONObject(i);
        				// getInt throws if "ID" is missing, which ends the whole load through the
        				// RuntimeException below.
        				int userID = jsonObject.getInt("ID");
        				// 进行身份确认
        				if( userID != peerItem.mUserID ) continue;
        				// 进行文件名读取
        				if( false == jsonObject.has("Face") ) continue;
        				peerItem.mFaceFile = jsonObject.getString("Face");
        				break;
        			}
        		}
			} catch (JSONException e) {
				// A malformed peer.data is not skipped; the JSON error is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
		// 保存用户的配置信息
		public static void savePeerCache() {
			// Writes a JSON array of {"ID", "Face"} objects, the same keys loadPeerCache reads,
			// for every cached peer that uses a face file with a non-empty name.
			try {
				// 使用JSON插件进行设备信息处理
				JSONArray jsonArray = new JSONArray();
				// 需要对每一个好友进行处理
				for(Map.Entry<Integer,PublicObject.PeerItem> entry:PeerManager.mPeerUsers.entrySet()) {
					// 获取设备数据对象
        			PublicObject.PeerItem peerItem = entry.getValue();
        			// 是否需要处理头像文件
        			if( false == peerItem.isFaceFile() ) continue;
        			// 处理对象不存在的情况
        			if( peerItem.mFaceFile == null ) continue;
        			// 处理空字符串的情况
        			if( true == peerItem.mFaceFile.equalsIgnoreCase("") ) continue;
        			// 将设备数据转换成JSON数据对象
        			JSONObject jsonObject = new JSONObject();
        			// The whole file is rewritten each time, so peers skipped here drop out of
        			// peer.data.
        			jsonObject.put("ID", peerItem.mUserID);
        			jsonObject.put("Face", peerItem.mFaceFile);
        			// 将对象插入到JSON数组当中
        			jsonArray.put(jsonObject);
        		}
				// 将JSON数组写入到对应文件当中
				UtilityTools.writeFile(Platform.mFilePath+"/peer.data", jsonArray.toString());
			}
			catch(JSONException e) {
				// Same unchecked rethrow as in loadPeerCache.
				throw new RuntimeException(e);
			}
		}
	   /**
	    * Shows the add-friend dialog; an id above zero pre-fills the user ID field.
	    */
	   public static void askFriend(Context mContext,long id)
	   {
           // Both listeners below capture this dialog to dismiss it.
           final Dialog dialog=new Dialog(mContext);
           
           dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
           dialog.setContentView(R.layout.add_friend); 

           Window window=dialog.getWindow();
           Display displayMetrics = CaldeDor.mInstance.getWindowManager().getDefaultDisplay();


           WindowManager.LayoutParams  p = window.getAttributes(); 
           // Dialog size is 80% of the display width and 60% of its height.
           p.width = (int) (displayMetrics.getWidth() * 0.8);
           p.height = (int) (displayMetrics.getHeight() * 0.6);
           
           window.setAttributes(p);
           // Despite the edIP and edPort view IDs, the first field supplies the target user ID and
           // the second the request text.
           final EditText mUserID = (EditText)dialog.findViewById(R.id.edIP); 
           final EditText mMessage = (EditText)dialog.findViewById(R.id.edPort); 
           

           
           if(id > 0) {
        	   mUserID.setText(Long.toString(id));
           }
           

           Button btnOk=(Button)dialog.findViewById(R.id.btnOk);         
           btnOk.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String  sID = mUserID.getText().toString();
					String  msg = mMessage.getText().toString();
					// Checks run in order: own ID, already a friend, then a positive ID; an empty
					// field or an ID of zero or below falls through to the id_no_null tooltip.
					if(sID.length() > 0) {

						int  nC_ID = UtilityTools.strToInt(sID);
						if( nC_ID == Platform.mInstance.self_id() ) {
							CaldeDor.mInstance.showTooltip(R.string.add_self);
							return;
						}
						// 判断添加用户是不是好友
						PublicObject.PeerItem Peer = PeerManager.getPeer(nC_ID);
						// A cached peer that is not a friend yet may still be asked, so the
						// request is only refused for existing friends.
						if( Peer != null && true == Peer.mIsFriend ) {
							CaldeDor.mInstance.showTooltip(R.string.friend_has);
							return; 
						}
						if( nC_ID > 0 ) {
							// The dialog stays open on every rejected input so the user can
							// correct it; it closes only after the request is sent.
							Platform.mInstance.ask_friend(nC_ID, msg);
							dialog.dismiss();
							return ;
						}
					}
					CaldeDor.mInstance.showTooltip(R.string.id_no_null);
					return ;
				}
	            });
           Button btnCancel=(Button)dialog.findViewById(R.id.btnCancel);         
           btnCancel.setOnClickListener(new View.OnClickListener(){
           			
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
	            });

           dialog.show() ;
	   }
	   // 点击联系人头像进行个人资料显示，可以显示自己
	   public static void peerInfo(int nUserID, String sResponse) {
		    // The activity reads the user ID and raw response from a Bundle stored under the "key"
		    // extra.
		    Context mContext = CaldeDor.mInstance;
		    Bundle bundle = new Bundle();
		    Intent i = new Intent(mContext, PeerFullInfo.class);
		    bundle.putInt("id", nUserID); 
		    bundle.putString("data", sResponse); 
		    i.putExtra("key", bundle);
		    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    mContext.startActivity(i); 
	   }
	   /**
	    * Updates avatar index and file for a contact or for the own profile.
	    */
	   public static void peerFace(int nUserID, int nFaceIdx, String sFaceFile) {
		    // 自己的头像属性需要特殊更新一下
		    if( nUserID == Platform.mInstance.self_id() ) {
		    	// 对自己的头像数据进行特殊处理
		    	Platform.mInstance.mSelf.mFaceIdx = nFaceIdx;
		    	// The own profile is rebuilt through updateFaceBmp and never written to peer.data,
		    	// since it is not in the cached map.
		    	Platform.mInstance.mSelf.mFaceFile = sFaceFile;
		    	// 更新自己的资料头像对象
		    	Platform.mInstance.mSelf.updateFaceBmp();
		    } else {
		    	// 查找指定用户
		    	PublicObject.PeerItem peer = PeerManager.getPeer(nUserID);
		    	// Avatar updates for users not in the cache are dropped.
		    	if( peer == null ) {
		    		return;
		    	}
				// 设置指定联系人头像索引信息
				peer.mFaceIdx = nFaceIdx;
				// The face file name is replaced even when empty, which clears a stored file name.
				peer.mFaceFile = sFaceFile;
				// 通知主窗口更新数据界面
				CaldeDor.mInstance.updateUI();
				// 将更新后的数据保存到文件当中
				if( peer.isFaceFile() && peer.mFaceFile != null
					&& !sFaceFile.equalsIgnoreCase("") ) {
					// peer.data is saved only when the new name is non-empty, because
					// savePeerCache skips empty names anyway.
					PeerManager.savePeerCache();
				}
		    }
	   }
	   /**
	    * A zero user ID reports the result of saving the own card: code 1 after adding, code 2
	    * after changing, other codes silently.
	    */
	   public static void peerCard(int nUserID, int nCode, String sCard) {
			if(nUserID == 0) {
				if( nCode == 1 ) {
					CaldeDor.mInstance.showToast("添加电子名片成功!");
				} else if( nCode == 2 ) {
					CaldeDor.mInstance.showToast("修改电子名片成功!");
				}
			} else {
				// The own card goes to the card editor; any other user's card opens PeerCard with
				// the same "key" Bundle layout as peerInfo.
				if(nUserID == Platform.mInstance.self_id()) {
					AddUserCard.mInstance.updateCard(sCard);
				}
			    else {
				    Context mContext = CaldeDor.mInstance;
				    Bundle nBundle = new Bundle();
				    Intent nIntent = new Intent(mContext, PeerCard.class);
				    // 保存用户ID数据
				    nBundle.putInt("id", nUserID); 
				    nBundle.putString("data", sCard); 
				    nIntent.putExtra("key", nBundle);
				    nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    mContext.startActivity(nIntent); 
				}
			}
	   }
	   /**
	    * Unlike the other launchers, the ID is put directly under "key" as a long rather than
	    * inside a Bundle.
	    */
	   public static void infoPeer(long id)
	   {
		   CaldeDor mContext=CaldeDor.mInstance;
		   Intent nI = new Intent(mContext,PeerSimpInfo.class);
		   nI.putExtra("key", id);
		   nI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   CaldeDor.mInstance.startActivity(nI);
	   }
	   // 删除联系人
	   public static void deletePeer(Context context,final int nGroupPos,final int nChildPos) {
		   // Nothing is removed until the user confirms.
		   AlertDialog.Builder nAlert = new AlertDialog.Builder(context);
		   nAlert.setTitle(R.string.del_friend);    
		   nAlert.setPositiveButton("确定", 
		        new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
					 // The peer ID is resolved from the roster row before delFriend removes that
					 // row.
					 int nPeerID = RosterManager.mInstance.getPeerItem(nGroupPos,nChildPos);
					 PublicObject.PeerItem peer = PeerManager.getPeer(nPeerID);
					 // The server is told first, then the roster row is removed, then the cache
					 // entry.
					 Platform.mInstance.del_friend(nPeerID);
					 RosterManager.mInstance.delFriend(nGroupPos, nChildPos);
					 // Peers flagged as branch entries stay in the cache after deletion.
					 if(peer.mIsBranch == false) {
						 PeerManager.mPeerUsers.remove(nPeerID);
					 }
					 // An open chat with the deleted contact is closed.
					 if( PeerChatDialog.mInstance != null
						&& PeerChatDialog.mInstance.isUserID(nPeerID)) {
						 PeerChatDialog.mInstance.finish();
					 }
		        }
		    });
		    // 取消按钮
		    nAlert.setNegativeButton(R.string.cancel, 
		        new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		    });
		    nAlert.show();
	   }
	   // 修改好友组
	   public static void changeGroup(Context context,final int nGroupPos,final int nChildPos) {
		   // Lists all groups with the current group checked; tapping any item moves the contact
		   // at once, with no confirm button.
		   AlertDialog.Builder nAlertBuilder = new AlertDialog.Builder(context);
		   nAlertBuilder.setTitle("转移到组");
		   nAlertBuilder.setSingleChoiceItems(RosterManager.mInstance.getGroups(), nGroupPos, new DialogInterface.OnClickListener(){
			// 更新好友组到服务器
			@Override
			public void onClick(DialogInterface dialog,int which) {
				String mGroupName = RosterManager.mInstance.getGroup(which).mGroupName;
				PublicObject.PeerItem nPeerItem = PeerManager.getPeer(RosterManager.mInstance.getPeerItem(nGroupPos,nChildPos));
				// The group ID goes to the server and the roster moves the local row to the chosen
				// index.
				Platform.mInstance.move_member(nPeerItem.mUserID, RosterManager.mInstance.getGroup(which).mGroupID);
				RosterManager.mInstance.moveFriend(nPeerItem, nGroupPos, nChildPos, which);
				CaldeDor.mInstance.showToast("成功移动联系人到"+mGroupName);

				dialog.dismiss();
			}
			});
		   AlertDialog ad = nAlertBuilder.create();
		   ad.show();
	   }
	   /**
	    * Both friend handlers store the FriendItem so AgreeFriend can look it up by ID; they
	    * differ only in the mode passed.
	    */
	   public static void incomingAskFriend(Message msg)
	   {
		   // 来自对方的添加好友申请
		   PublicObject.FriendItem friendItem = (PublicObject.FriendItem)msg.obj;
		   // Keyed by the requester's ID, replacing any earlier request from the same user.
		   PeerManager.mAskFriend.put(friendItem.mItem.mUserID, friendItem);

		   CaldeDor mContext=CaldeDor.mInstance;
		   Intent i = new Intent(mContext, AgreeFriend.class);
		   Bundle b = new Bundle();
		   b.putInt("id", friendItem.mItem.mUserID);
		   b.putInt("mode", Platform.retAskFriend);
		   i.putExtra("key", b);
		   i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   CaldeDor.mInstance.startActivity(i); 
	   }
	   /**
	    * Stored in the same map as incoming requests, so an acceptance replaces a pending request
	    * from that user.
	    */
	   public static void incomingAgreeFriend(Message msg)
	   {
		   	// 对方已经接受好友申请
		    PublicObject.FriendItem friendItem = (PublicObject.FriendItem)msg.obj;
		    PeerManager.mAskFriend.put(friendItem.mItem.mUserID, friendItem);
		    
		    CaldeDor mContext=CaldeDor.mInstance;
		    Intent i = new Intent(mContext, AgreeFriend.class);
		    Bundle b = new Bundle();
		    b.putInt("id", friendItem.mItem.mUserID);
			b.putInt("mode", Platform.retAgreeFriend);
		    i.putExtra("key", b);
		    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			CaldeDor.mInstance.startActivity(i); 
	   }
	   // 处理自己发出的消息
	   public static void incomingSelfMessage(int nUserID, int nType, String sMessage) {
		   // 获取联系人数据
		   PublicObject.PeerItem peer = PeerManager.getPeer(nUserID);
		   // 离线消息传送需要去掉时间类型
		   if( nType == 2009 ) {
				// For type 2009 the text up to and including the first "}" is dropped: "{x}hello"
				// becomes "hello"; text without "}" is kept whole.
				int nIndex = sMessage.indexOf("}");
				if( nIndex != -1 ) {
					sMessage = sMessage.substring(nIndex+1);
				}
		   }
		   // 对象不存在，需要进行创建处理
		   if( peer == null ) {
			   // Unknown users are cached as a guest with face index 0 so the message has a peer
			   // to be stored on.
			   peer = PeerManager.addPeer(new PublicObject.PeerItem(nUserID, "游客", 0));
		   }
		   // 创建消息记录
		   ChatMessage thisMessage = new ChatMessage(2, sMessage);
		   // 根据自己的ID来设置消息属性
		   thisMessage.setUserID(Platform.mInstance.self_id());
		   // 将消息对象保存到联系人当中
		   peer.addMessage(thisMessage, true, true);
		   // 更新最近联系人
		   CaldeDor.mInstance.updateRecent(RecentAdapter.RecentType.rtPeer, peer, false);
	   }
	   /**
	    * Stores a message from another user on its peer, creating the peer when unknown, and
	    * raises its unread count.
	    */
	   public static void incomingPeerMessage(int nUserID, int nType, String sMessage) {
				// 离线消息传送需要去掉时间类型
				if( nType == MsgID.PCMD_MESSAGE ) {
					// Same prefix stripping as incomingSelfMessage, keyed on MsgID.PCMD_MESSAGE
					// here.
					int nIndex = sMessage.indexOf("}");
					if( nIndex != -1 ) {
						sMessage = sMessage.substring(nIndex+1);
					}
				}
				// 检查联系人是否已经存在
				PublicObject.PeerItem peer = PeerManager.getPeer(nUserID);
				// 对象不存在，需要进行创建处理
				if( peer == null ) {
					// addPeer returns null when the sender ID is the own ID, so the next check can
					// still fail after creation.
					peer = PeerManager.addPeer(new PublicObject.PeerItem(nUserID, "游客", 0));
				}
				if( peer != null ) {
					PublicObject.MessageObject obj = new PublicObject.MessageObject();
					// The sender's name and avatar are copied into the message; the avatar is the
					// face file name when one is used, otherwise the index as a string, e.g. "5".
					obj.sFromName = peer.getNickName();
					// 判断使用字符串还是索引
					obj.sFromImg = peer.isFaceFile() ? peer.getFaceFile() : 
							     String.valueOf(peer.mFaceIdx);
					obj.sMessage = sMessage;
					// 创建接收消息对象
					ChatMessage thisMessage = new ChatMessage(1, obj);
					// 设置用户ID，以便正确保存到数据库
					thisMessage.setUserID(peer.mUserID);
					peer.addMessage(thisMessage, true, true);
					// 联系人增加一条未读消息
					peer.mNewMsg += 1;
					// 更新未读消息
					CaldeDor.mInstance.updateRecent(RecentAdapter.RecentType.rtPeer, peer, false);
				}
	   }
	   // 处理服务器发过来的联系人离线消息
	   public static void incomingLeaveword(int nUserID, ArrayList<String> arValue) {
				// Offline messages are only stored for peers already cached; unknown senders get a
				// notification only.
				Log.i("PeerManager","IncomingLeaveword");
				// 获取需要的字段
				String strSystem = arValue.get(1);
				// arValue holds the sender ID at 0, the send time at 1 and the text at 2.
				String strMessage = arValue.get(2);
				// 有些时候，离线消息会有时间类型，需要进行删除处理
				int nIndex = strMessage.indexOf("}");
				// The first "}" prefix is always stripped here, whatever the type.
				if( nIndex != -1 ) {
					strMessage = strMessage.substring(nIndex+1);
				}
				// 检查联系人是否已经存在
				PublicObject.PeerItem peer = PeerManager.getPeer(nUserID);
				if( peer != null ) {
					PublicObject.MessageObject obj = new PublicObject.MessageObject();
					obj.sFromName = peer.getNickName();
					// 判断使用字符串还是索引
					obj.sFromImg = peer.isFaceFile() ? peer.getFaceFile() : 
						           String.valueOf(peer.mFaceIdx);
					// Unlike live messages, the message time is taken from the server value
					// instead of the arrival time.
					obj.sMessage = strMessage;
					// 创建接收消息对象
					ChatMessage thisMessage = new ChatMessage(1, obj);
					// 设置离线消息的时间属性
					thisMessage.setTime(strSystem);
					// 设置用户ID，以便正确保存到数据库
					thisMessage.setUserID(peer.mUserID);
					peer.addMessage(thisMessage, true, true);
					// 联系人增加一条未读消息
					peer.mNewMsg += 1;
					// 更新未读消息
					CaldeDor.mInstance.updateRecent(RecentAdapter.RecentType.rtPeer, peer, false);
				}
				// 生成提示消息
				String sKey = "消息通知";
				// The notification is added whether or not the peer was found.
				String sValue = "有来自"+nUserID+"的留言";
				// 添加到联系人消息集合
				NotifyManager.mInstance.addPeerMessage(nUserID, sKey, sValue);
	   }
	   /**
	    * Creates the chat record for a file transfer and registers it in the peer's mFtpQue under
	    * taskID, where handleFtpProgress looks it up.
	    */
	   public static void addFtpQueue(PublicObject.PeerItem peer, int taskID, String filePath, String fileName) {
			// 添加当前ID到Ftp任务队列当中
			PublicObject.MessageObject obj = new PublicObject.MessageObject();
			obj.sFromName = peer.getNickName();
			// 判断使用字符串还是索引
			obj.sFromImg = peer.isFaceFile() ? peer.getFaceFile() : 
						   String.valueOf(peer.mFaceIdx);
			// The visible text is the localized ftp_recv label followed by the file name.
			obj.sMessage = CaldeDor.mInstance.getString(R.string.ftp_recv)+fileName;
			// 创建文件传输消息对象
			ChatMessage thisMessage = new ChatMessage(4, obj);
			// 设置FTP任务ID编号
			thisMessage.setTaskID(taskID);
			// 设置GUID文件全路径
			thisMessage.setFilePath(filePath);
			// 设置用户ID，以便正确保存到数据库
			thisMessage.setUserID(peer.mUserID);
			// Both this chat history and mFtpQue reference the same message object, so later
			// progress updates show in the chat.
			peer.addMessage(thisMessage, false, true);
			// 添加到Ftp任务队列当中
			peer.mFtpQue.put(taskID, thisMessage);
	   }
	   /**
	    * Transfers from users not in the cache are ignored.
	    */
	   public static void incomingFtpService(Context context,int fromID, int ftpID,String guid,String file) {
	        // 将对方发来的文件任务添加到联系人的Ftp任务队列
	        PublicObject.PeerItem  nPeerItem=PeerManager.getPeer(fromID);
	        if(nPeerItem == null) {
	        	return;
	        }
	        PeerManager.addFtpQueue(nPeerItem,ftpID, guid, file);
	   }
	   /**
	    * Updates the chat record of a file transfer from a progress report and refreshes the open
	    * chat with that peer.
	    */
	   public static void handleFtpProgress(PublicObject.FtpProgress progress) {
			// 获取指定联系人数据
			PublicObject.PeerItem peer = PeerManager.getPeer(progress.dwFromID);
			// Reports for uncached senders are ignored.
			if( peer == null ) return;
			// 自定义图片任务只需刷新聊天窗口
			if( progress.dwFtpType == FtpService.ftpCustomPic ) {
				// Custom picture transfers have no queued message; the chat only needs a refresh
				// once they end, and intermediate progress is ignored.
				if( progress.isFinish() || progress.isStop() ) {
					// 传送结束之后，更新聊天窗口的自定义图片
					if( PeerChatDialog.mInstance != null 
						&& PeerChatDialog.mInstance.isUserID(progress.dwFromID) ) {
						PeerChatDialog.mInstance.updateCustomPicture();
					}
				}
				return;
			}
			// 通过任务编号找到消息对象
			ChatMessage message = peer.mFtpQue.get(progress.dwTaskID);
			// With no matching task, a finished or stopped transfer is only logged.
			if( message == null ) {
				if( progress.isFinish() || progress.isStop() ) {
					boolean isFinish = progress.isFinish();
					// 找不到消息对象时，只记录任务结束状态
					String sPost = CaldeDor.mInstance.getString(isFinish ? R.string.ftp_finish: R.string.ftp_stop);
					Log.d("CaldeDor","handleFtpProgress : "+sPost);
				}
				// In-progress reports for unknown tasks are dropped.
				return;
			}
			// 进行更新
			if( progress.isFinish() || progress.isStop() ) {
				boolean isFinish = progress.isFinish();
				String sValue = message.getMessage();
				String sPost = CaldeDor.mInstance.getString(isFinish ? R.string.ftp_finish: R.string.ftp_stop);
				// The status is appended after a "|", e.g. "Receive a.txt" becomes "Receive
				// a.txt|" plus the finish or stop string.
				String sMessage = sValue + "|" + sPost; 
				// Task ID 0 and progress 100 mark the message as done.
				message.setTaskID(0);
				message.setProgress(100);
				message.setMessage(sMessage);
				message.setTime(UtilityTools.getDateTime());
				// 从任务队列当中删除
				peer.mFtpQue.remove(progress.dwTaskID);
				// 再次添加到会话当中
				peer.addMessage(message, true, false);
				// 恢复显示用的消息内容，并在时间后附加结束状态
				message.setMessage(sValue);
				// After addMessage has received the combined text, the in-memory message gets its
				// plain text back and shows the status after the time, separated by four spaces.
				message.setTime(message.getTime() + "    " + sPost);
			} else {
				// While running, the time slot holds the file size string and the progress bar the
				// parsed percentage.
				message.setTime(progress.sFileSize);
				message.setProgress(UtilityTools.strToInt(progress.sProgress));
			}
			// 通知正在显示的聊天窗口更新
			if( PeerChatDialog.mInstance != null 
				&& PeerChatDialog.mInstance.isUserID(progress.dwFromID) ) {
				PeerChatDialog.mInstance.handleFtpProgress();
			}
	   }
	   /**
	    * The own ID never opens a chat.
	    */
	   public static void showPeerChat(int nUserID) {
			if(nUserID == Platform.mInstance.self_id()) return;
		    CaldeDor mContext = CaldeDor.mInstance;
		    Intent i = new Intent(mContext, PeerChatDialog.class);
		    Bundle b = new Bundle();
			b.putInt("id", nUserID);
			i.putExtra("key", b);
		    // CLEAR_TOP keeps a single chat activity on top; the target ID travels under "key".
		    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(i);
	   }
		
	   /**
	    * Shows search results as "nickname[id]" with the first row preselected.
	    */
	   public static void queryPeer(final ArrayList<PublicObject.PeerItem> arResult) {
			String[] nItems = new String[arResult.size()];
			for(int i = 0; i < arResult.size(); i++) {
				nItems[i] = arResult.get(i).mNickName+"["+arResult.get(i).mUserID+"]";
			}
			new AlertDialog.Builder(MyActivityManager.getInstance().getCurrentActivity()).setTitle("查询结果")
					    .setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(nItems, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						   PublicObject.PeerItem peerItem = arResult.get(which);
						   // 在好友列表中定位所选联系人
						   int[] pos = {0,0}; 
						   // The chat opens only when the picked user is found in the roster,
						   // after selecting that row; otherwise the dialog just closes.
						   if( true == RosterManager.mInstance.mRosterAdapter.getPeerPosition(peerItem.mUserID, pos) ) {
							   RosterManager.mInstance.mRosterListView.setSelectedChild(pos[0], pos[1], true);
							   PeerManager.showPeerChat(peerItem.mUserID);
							   Log.d("CaldeDor","Group : "+pos[0]+" Child : "+pos[1]);
						   } 
						   dialog.dismiss();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		   }
	   /**
	    * Downloads the sender's avatar file when a chat message names one.
	    */
	   public static void processChatMessage(PublicObject.MessageObject obj) {
			// 根据消息中的头像信息更新联系人头像
			int nIndex = UtilityTools.strToInt(obj.sFromImg);
			// 头像索引模式不需要下载头像
			if( nIndex >= 0 && nIndex < 255 ) return;
			PublicObject.PeerItem peerItem = PeerManager.getPeer(obj.dwFromID);
			if( peerItem == null ) {
				// An unknown sender is cached with the parsed value as its face index and its
				// avatar fetched immediately.
				PeerManager.addPeer(new PublicObject.PeerItem(obj.dwFromID, obj.sFromName, nIndex)).downloadFace();
			} else {
				// 只处理使用头像文件的联系人
				if( !peerItem.isFaceFile() ) return;
				// 只处理没有下载成功的头像
				if( peerItem.mFaceFile == null
					|| true == peerItem.mFaceFile.equalsIgnoreCase("") ) {
					// A known sender's avatar is fetched only while its face file name is still
					// null or empty, so each avatar is requested until one is stored.
					peerItem.downloadFace();
				}
			}						
	   }
}
