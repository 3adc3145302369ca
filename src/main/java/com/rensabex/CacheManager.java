/*
 * Persists the login account and current file path in a shared preferences file, and keeps chat
 * history in SQLite through the static mMsgDB helper, which must be set before any history call.
 * Each peer, cluster and chat room gets its own table, named history_, cluster_ or chatroom_ plus
 * a number, created by the first save. The add methods pick the sender value to store from the
 * message type, the save methods write one row, the load methods read a page of older rows back
 * into ChatMessage objects, and the has methods check that a table exists. Every save and load
 * opens the database and closes it again itself.
 */
package com.rensabex;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.common.ChatMessage;
import com.draverix.PeerManager;

import java.util.ArrayList;

public class CacheManager{
	/**
	 * Shared by every method here; each call takes a fresh readable or writable handle from it and
	 * closes that handle before returning.
	 */
	protected static DBHelper mMsgDB;

	/**
	 * Doubles single quotes and puts a slash before [ ] % and &, so "a'b%" becomes "a''b/%".
	 */
	public static String sqliteEscape(String sValue) {
		sValue = sValue.replace("'", "''");
		sValue = sValue.replace("[", "/[");
		sValue = sValue.replace("]", "/]");
		sValue = sValue.replace("%", "/%");
		sValue = sValue.replace("&","/&");
		return sValue;
	}
	
	/**
	 * Mode 0 is private to the app; the id is stored as text, so 1234 becomes "1234", and commit
	 * writes synchronously before returning.
	 */
	public static void saveAccount(Context ctx, int iUser, String sPwd){   
        SharedPreferences p =  ctx.getSharedPreferences("QiyiccPrefsFile", 0); 
        SharedPreferences.Editor editor = p.edit();
        editor.putString("UserID", iUser+"");
        editor.putString("Password", sPwd);
        editor.commit();
    }
	
	public static void saveCurPath(Context ctx, String sPath){   
        SharedPreferences p =  ctx.getSharedPreferences("QiyiccPrefsFile", 0); 
        SharedPreferences.Editor editor = p.edit();
        editor.putString("FilePath", sPath);
        editor.commit();
    }
	
	/**
	 * Falls back to Platform.mFilePath when no path has been saved; the empty default is returned
	 * only if no preferences object comes back.
	 */
	public static String loadCurPath(Context ctx){
		String sPath = "";
		SharedPreferences history =  ctx.getSharedPreferences("QiyiccPrefsFile", 0);   
		if(history != null){
			sPath = history.getString("FilePath", Platform.mFilePath);
		}
		return sPath;
	}
	
	/**
	 * Sent messages (2, 3) are stored with sender 0 and received ones (1, 4) with the peer id;
	 * other types are not stored, and the loader reads sender 0 back as the local user.
	 */
	public static void addPeerMessage(int iUser, ChatMessage obj){
		// types: 1 receive, 2 send, 3 send file, 4 receive file
		if(obj.getType() == 2){
			savePeerMessage(iUser, 0, obj);
		}else if(obj.getType() == 1){
			savePeerMessage(iUser, iUser, obj);
		}else if(obj.getType() == 3){
			savePeerMessage(iUser, 0, obj);
		}else if(obj.getType() == 4){
			savePeerMessage(iUser, iUser, obj);
		}
	}
	
	/**
	 * The table name comes from GetUserID(iUser), while body and time are bound as parameters. For
	 * file types the path is appended after a bar, so body "a|b" with path "/x.jpg" is stored as
	 * "a|b|/x.jpg".
	 */
	public static void savePeerMessage(int iUser, int iFrom, ChatMessage obj){
		int iMsgType = obj.getType();
		String sMsg = obj.getMessage();
		String sTime = obj.getTime();
		long luser = UtilityTools.GetUserID(iUser);
		long lfrom = UtilityTools.GetUserID(iFrom);
		if(iMsgType == 4 || iMsgType == 3){
			sMsg += ("|"+obj.getFilePath());
		}
		SQLiteDatabase db = mMsgDB.getWritableDatabase();
		// Creating the table on every save means the first message to a new peer needs no separate
		// setup step.
		db.execSQL("CREATE TABLE IF NOT EXISTS history_" + luser + "([msg_type] INTEGER, user INTEGER, [msg_body] TEXT, [msg_time] TimeStamp)");
		db.execSQL("INSERT INTO history_"+ luser +"(msg_type, user, msg_body, msg_time) VALUES(" +
				iMsgType + "," + lfrom + ", ?, ?)", new Object[]{sMsg, String.valueOf(sTime)});
		db.close();
	}
	
	/**
	 * Pages backwards through history: it returns up to iCount rows whose time is earlier than
	 * sLastTime, newest first, and appends them to out_msg. A missing table raises
	 * SQLiteException, which is caught here, leaving out_msg as it was.
	 */
	public static void loadPeerMessage(int iUser, int iCount, String sLastTime, ArrayList<ChatMessage> out_msg){
		long luser = UtilityTools.GetUserID(iUser);
		SQLiteDatabase db = mMsgDB.getReadableDatabase();
		String sql = "SELECT msg_type, user, msg_body, msg_time from history_" + luser +" WHERE msg_time<? ORDER BY msg_time DESC LIMIT " + iCount;
		try{
			Cursor c = db.rawQuery(sql, new String[]{String.valueOf(sLastTime)});
			c.moveToFirst();
			while (c.isAfterLast() == false) {		
				int iMsgType = c.getInt(0);
				int from = c.getInt(1);
				String sMsg = c.getString(2);
				String sTime = c.getString(3);
				String sPath = null;
				if(iMsgType == 4 || iMsgType == 3){
					// file messages are stored as "message|extra|path"
					String[] parser = sMsg.split("\\|");
					// Only a body that splits into exactly three pieces is shown. For example,
					// "hi|x|/sd/a.png" gives message "hi", path "/sd/a.png", and the time with
					// four spaces and "x" appended. Any other count skips the row.
					if(parser.length == 3){
						sMsg = parser[0];
						sPath = parser[2];
						sTime += "    " + parser[1];
					}else{
						// The cursor must move before continue, or the loop would read the same
						// row again without end.
						c.moveToNext();
						continue;
					}
				}
				// A nonzero sender marks a received message. Name and face are filled in only when
				// PeerManager knows the peer; the face is the file name when isFaceFile is set,
				// else the index as text.
				if(from != 0){// recv
					PublicObject.MessageObject obj = new PublicObject.MessageObject();
					obj.dwFromID = from;
					obj.dwToID = Platform.mInstance.self_id();
					obj.sMessage = sMsg;
					PublicObject.PeerItem item = PeerManager.getPeer(from);
					if(item != null){
						obj.sFromName = item.getNickName();
						obj.sFromImg = (item.isFaceFile() ? item.getFaceFile() : String.valueOf(item.mFaceIdx));
					}
					ChatMessage msg = new ChatMessage(iMsgType, obj);
					msg.setUserID(from);
					msg.setTime(sTime);
					msg.setFilePath(sPath);
					// Stored file messages are marked 100 so they show as finished transfers.
					if(iMsgType == 4 || iMsgType == 3){
						msg.setProgress(100);
					}
					out_msg.add(msg);
				}else{
					ChatMessage msg = new ChatMessage(iMsgType, sMsg);
					msg.setUserID(Platform.mInstance.self_id());
					msg.setTime(sTime);
					msg.setFilePath(sPath);
					if(iMsgType == 4 || iMsgType == 3){
						msg.setProgress(100);
					}
					out_msg.add(msg);
				}				
				c.moveToNext();
			}
			c.close();		
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		db.close();
	}
	
	public static boolean hasPeerMessage(int iUser){
		String sTableName = "history_" + iUser;
		return tableIsExist(sTableName);
	}
	
	/**
	 * Received messages keep the sender id; sent ones store sender 0, and type 3 is stored with
	 * msg_type 1, which the cluster loader does not turn back into a message.
	 */
	public static void addClusterMessage(int iCID, ChatMessage obj){
		if(obj.getType() == 1){
			saveClusterMessage(iCID, obj.getUserID(), 0, 0, obj.getMessage(), obj.getTime());
		}else if(obj.getType() == 2){
			saveClusterMessage(iCID, 0, 0, 0, obj.getMessage(),	obj.getTime());
		}else if(obj.getType() == 3){
			saveClusterMessage(iCID, 0, 0, 1, obj.getMessage(),	obj.getTime());
		}
	}
	
	/**
	 * Works like the peer save, but the table is named from the raw cluster id rather than through
	 * GetUserID.
	 */
	public static void saveClusterMessage(int iClusterID, int iFrom, int iTo, int type, String sMessage, String sTime){
		long lfrom = UtilityTools.GetUserID(iFrom);
		long lto = UtilityTools.GetUserID(iTo);
		SQLiteDatabase db = mMsgDB.getWritableDatabase();
		db.execSQL("CREATE TABLE IF NOT EXISTS cluster_" + iClusterID + "([msg_type] INTEGER, [msg_from] INTEGER, [msg_to], INTEGER, [msg_body] TEXT, [msg_time] TimeStamp)");
		db.execSQL("INSERT INTO cluster_"+ iClusterID + "(msg_type, msg_from, msg_to, msg_body, msg_time) VALUES(" +
				type + "," + lfrom + "," + lto + ", ?, ?)", new Object[]{sMessage, String.valueOf(sTime)});
		db.close();
	}
	
	/**
	 * Same paging as the peer loader but without a catch, so a missing table throws to the caller.
	 * Only msg_type 0 rows become messages, and skipped rows still count toward the LIMIT, so a
	 * page can hold fewer than iCount items.
	 */
	public static void loadClusterMessage(int iCID, int iCount, String sLastTime, ArrayList<ChatMessage> out_msg){
		SQLiteDatabase db = mMsgDB.getReadableDatabase();
		String sql = "SELECT msg_type, msg_from, msg_to, msg_body, msg_time from cluster_" + iCID +" WHERE msg_time<? ORDER BY msg_time DESC LIMIT " + iCount;
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(sLastTime)});
		c.moveToFirst();
		while (c.isAfterLast() == false) {
			int type = c.getInt(0);		
			if(type == 0){
				int from = c.getInt(1);
				int to = c.getInt(2);
				String sMsg = c.getString(3);
				String sTime = c.getString(4);
				// Nonzero sender becomes a type 1 message with peer details; sender 0 becomes type
				// 2 credited to self_id.
				if(from != 0){
					PublicObject.MessageObject obj = new PublicObject.MessageObject();
					obj.dwFromID = from;
					obj.dwToID = to;
					obj.sMessage = sMsg;
					PublicObject.PeerItem item = PeerManager.getPeer(from);
					if(item != null){
						obj.sFromName = item.getNickName();
						obj.sFromImg = (item.isFaceFile() ? item.getFaceFile() : String.valueOf(item.mFaceIdx));
					}
					ChatMessage msg = new ChatMessage(1, obj);
					msg.setUserID(from);
					msg.setTime(sTime);
					out_msg.add(msg);
				}else{
					ChatMessage msg = new ChatMessage(2, sMsg);
					msg.setUserID(Platform.mInstance.self_id());
					msg.setTime(sTime);
					out_msg.add(msg);
				}
			}		
			c.moveToNext();
		}
		c.close();		
		db.close();
	}
	
	public static boolean hasClusterMessage(int iID){
		String sTableName = "cluster_" + iID;
		return tableIsExist(sTableName);
	}
	
	/**
	 * Same mapping as addClusterMessage, but rows go to the chatroom_ table of iID.
	 */
	public static void addChatRoomMessage(int iID, ChatMessage obj){
		if(obj.getType() == 1){
			saveChatRoomMessage(iID, obj.getUserID(), 0, 0, obj.getMessage(), obj.getTime());
		}else if(obj.getType() == 2){
			saveChatRoomMessage(iID, 0, 0, 0, obj.getMessage(), obj.getTime());
		}else if(obj.getType() == 3){
			saveChatRoomMessage(iID, 0, 0, 1, obj.getMessage(),	obj.getTime());
		}
	}
	
	public static void saveChatRoomMessage(int iID, int iFrom, int iTo, int type, String sMsg, String sTime){
		long lfrom = UtilityTools.GetUserID(iFrom);
		long lto = UtilityTools.GetUserID(iTo);
		sMsg.replace("'", "''");
		SQLiteDatabase db = mMsgDB.getWritableDatabase();
		db.execSQL("CREATE TABLE IF NOT EXISTS chatroom_" + iID + "([msg_type] INTEGER, [msg_from] INTEGER, [msg_to], INTEGER, [msg_body] TEXT, [msg_time] TimeStamp)");
		db.execSQL("INSERT INTO chatroom_"+ iID + "(msg_type, msg_from, msg_to, msg_body, msg_time) VALUES(" +
				type + "," + lfrom + "," + lto + ", ?, ?)", new Object[]{sMsg, String.valueOf(sTime)});
		db.close();
	}
	
	/**
	 * Reads like loadClusterMessage: only msg_type 0 rows are kept, and a missing chatroom_ table
	 * throws to the caller.
	 */
	public static void loadChatRoomMessage(int iID, int iCount, String sLastTime, ArrayList<ChatMessage> out_msg){
		SQLiteDatabase db = mMsgDB.getReadableDatabase();
		String sql = "SELECT msg_type, msg_from, msg_to, msg_body, msg_time from chatroom_" + iID +" WHERE msg_time<? ORDER BY msg_time DESC LIMIT " + iCount;
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(sLastTime)});
		c.moveToFirst();
		while (c.isAfterLast() == false) {
			int type = c.getInt(0);		
			if(type == 0){
				int from = c.getInt(1);
				int to = c.getInt(2);
				String sMsg = c.getString(3);
				String sTime = c.getString(4);
				if(from != 0){
					PublicObject.MessageObject obj = new PublicObject.MessageObject();
					obj.dwFromID = from;
					obj.dwToID = to;
					obj.sMessage = sMsg;
					PublicObject.PeerItem item = PeerManager.getPeer(from);
					if(item != null){
						obj.sFromName = item.getNickName();
						obj.sFromImg = (item.isFaceFile() ? item.getFaceFile() : String.valueOf(item.mFaceIdx));
					}
					ChatMessage msg = new ChatMessage(1, obj);
					msg.setUserID(from);
					msg.setTime(sTime);
					out_msg.add(msg);
				}else{
					ChatMessage msg = new ChatMessage(2, sMsg);
					msg.setUserID(Platform.mInstance.self_id());
					msg.setTime(sTime);
					out_msg.add(msg);
				}
			}		
			c.moveToNext();
		}
		c.close();
		db.close();
	}
	
	public static boolean hasChatRoomMessage(int iID){
		String sTableName = "chatroom_" + iID;
		return tableIsExist(sTableName);
	}
	
	/**
	 * Counts sqlite_master entries of type table with the trimmed name; any exception, including
	 * an unset mMsgDB, gives false.
	 */
	public static boolean tableIsExist(String tableName){ 		
  		boolean result = false; 
  	    if(tableName == null){			
  	        return false;
  	    }   
  	    try{    
  	        SQLiteDatabase db = mMsgDB.getReadableDatabase();
  	        String sql = "SELECT COUNT(*) AS c FROM sqlite_master WHERE type ='table' and name ='"+tableName.trim()+"'";
  	        Cursor cursor = db.rawQuery(sql, null);  
  	        if(cursor.moveToNext()){
  	            int count = cursor.getInt(0);  
  	            if(count > 0){  
  	                result = true;  
  	            }  
  	        }  
  	        cursor.close();
  	    }catch (Exception e) {			
  	    }
  	    return result;
  	}
}
