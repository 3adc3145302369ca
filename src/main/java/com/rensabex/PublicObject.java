/*
 * Plain data holders for users, groups, clusters, chat rooms and file transfers, plus static
 * helpers that turn "yyyy-MM-dd HH:mm:ss" strings into relative day labels. PeerItem, Cluster and
 * ChatRoom each keep an in-memory message list. initMessage moves loaded history to the head of
 * that list, and addMessage appends new messages. Both first call addMessageTime, which can insert
 * a type-0 time-stamp entry next to the message. GroupItem and ChatRoomArea hold member IDs or
 * rooms, and GroupItem keeps an online counter as entries come and go.
 */
package com.rensabex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import com.CaldeDor.R;
import com.common.ChatMessage;
import com.common.PictureHelper;
import com.main.CaldeDor;
import com.draverix.PeerManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PublicObject {	
	/**
	 * getRecentDate and getDateDetail cut strings at fixed offsets (year 0-4, month 5-7, day 8-10,
	 * HH:mm 11-16), so every date string passed to them must follow exactly this layout.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";  
	/**
	 * Returned by showDateDetail for day offsets 0, 1, 2, -1 and -2 relative to today.
	 */
	public static final String TODAY = "\u4eca\u5929";  
	public static final String TOMORROW = "\u660e\u5929";  
	public static final String AFTER_TOMORROW = "\u540e\u5929";  
	public static final String YESTERDAY = "\u6628\u5929";  
	public static final String BEFORE_YESTERDAY = "\u524d\u5929";  
	/**
	 * Weekday labels, returned by showDateDetail for offsets that have no fixed label and are not
	 * below -7.
	 */
	public static final String MONDAY = "\u661f\u671f\u4e00";  
	public static final String TUESDAY = "\u661f\u671f\u4e8c";  
	public static final String WEDNESDAY = "\u661f\u671f\u4e09";  
	public static final String THURSDAY = "\u661f\u671f\u56db";  
	public static final String FRIDAY = "\u661f\u671f\u4e94";  
	public static final String SATURDAY = "\u661f\u671f\u516d";  
	public static final String SUNDAY = "\u661f\u671f\u65e5";  
	  
	/**
	 * Produces the current local time in DATE_FORMAT, the same layout the other helpers parse.
	 */
	public static String getNowDate() 
	{
		Calendar cal = Calendar.getInstance();  
		SimpleDateFormat simpleDate = new SimpleDateFormat(DATE_FORMAT);  
		return simpleDate.format(cal.getTime());  	
	}
	
	/**
	 * Joins the day label with the HH:mm part. When getDateDetail fails to parse and returns null,
	 * string concatenation turns that null into the text "null" before the time.
	 */
	public static String getRecentDate(String date) 
	{
		if (date == null || date.length() < 16) return "";
		return getDateDetail(date) + " " + date.substring(11, 16);
	}
	
	public static String getDateDetail(String date) 
	{  
		Calendar nowCal = Calendar.getInstance();  
		Calendar showCal = Calendar.getInstance();  
		     
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);  
		// Now is formatted and parsed back so its milliseconds become zero. Both calendars then
		// sit exactly on midnight, and their difference divides into whole days.
		String nowDate = df.format(nowCal.getTime());  
		try 
		{
			nowCal.setTime(df.parse(nowDate));  
			nowCal.set(Calendar.HOUR_OF_DAY, 0);  
			nowCal.set(Calendar.MINUTE, 0);  
			nowCal.set(Calendar.SECOND, 0);  
			// An unparsable date ends up in the catch below, so the method returns null.
			showCal.setTime(df.parse(date));  
			showCal.set(Calendar.HOUR_OF_DAY, 0);  
			showCal.set(Calendar.MINUTE, 0);  
			showCal.set(Calendar.SECOND, 0);  
	  } 
	  catch (ParseException e) 
	  {
		  e.printStackTrace();  
		  return null;  
	  }  

	  long nowTimeInMillis = nowCal.getTimeInMillis();  
	  long showTimeInMillis = showCal.getTimeInMillis();  
	  // Whole-day offset of the shown date from today, for example -3 for a message three days old
	  // or 1 for tomorrow.
	  long diff = (showTimeInMillis - nowTimeInMillis) / (1000 * 3600 * 24);  
	  String showDate = showDateDetail((int) diff, showCal);  
	  // A null label means the date is more than a week back. It then falls back to month and day,
	  // with the year prepended only when that year differs from the current one.
	  if (showDate == null) 
	  {  
	   	if (nowCal.get(Calendar.YEAR) == showCal.get(Calendar.YEAR)) 
	   	{  
	   		showDate = date.substring(5, 7)+"\u6708"+date.substring(8,10)+"\u65e5";  
	   	} 
	   	else 
	   	{  
	   		showDate = date.substring(0, 4)+"\u5e74"+
	   					date.substring(5, 7)+"\u6708"+date.substring(8,10)+"\u65e5";  
	   	}  
	  }  
	  	return showDate;  
	}  

	/**
	 * Maps a day offset to a label. The offsets 0, ±1 and ±2 get fixed words, anything below -7
	 * gets null, and everything else gets the weekday of showCal. For example, -5 gives a weekday
	 * name, -8 gives null and 4 gives a weekday name.
	 */
	private static String showDateDetail(int diff, Calendar showCal) 
	{  
		switch (diff) 
		{  
	    case 0:  
	    	return TODAY;  
		case 1:  
		  	return TOMORROW;  
		case 2:  
		  	return AFTER_TOMORROW;  
		case -1:  
		  	return YESTERDAY;  
		case -2:  
		 	return BEFORE_YESTERDAY;  
		default:  
	  }  
	  if (diff < -7) 
	  {  
	   return null;  
	  }  
	  int dayOfWeek = showCal.get(Calendar.DAY_OF_WEEK);  
	  switch (dayOfWeek) 
	  {  
	  	case Calendar.MONDAY:  
	  		return MONDAY;  
		case Calendar.TUESDAY:  
		   	return TUESDAY;  
		case Calendar.WEDNESDAY:  
		   	return WEDNESDAY;  
		case Calendar.THURSDAY:  
		 	return THURSDAY;  
		case Calendar.FRIDAY:  
		   	return FRIDAY;  
		case Calendar.SATURDAY:  
		   	return SATURDAY;  
		case Calendar.SUNDAY:  
		   	return SUNDAY;  
		default:  
		}  
	  	return null;  
	}  
	
	// Inserts a time-stamp entry (type 0) when the gap to the neighbouring message is at least 3 minutes
	private static void addMessageTime(
			ChatMessage recvMsg,List<ChatMessage> listMsg,boolean bHead)
	{
		// With an empty list there is no neighbour, so the first message in an empty queue never
		// gets a time stamp.
		if(listMsg.isEmpty()) return;

		ChatMessage sendMsg = null;
		// In head mode the incoming message will go before the current first entry. Otherwise it
		// will go after the current last entry.
		if(bHead) sendMsg = listMsg.get(0);
		else sendMsg = listMsg.get(listMsg.size() - 1);
		
		// A neighbour that is already a time-stamp entry is not stamped again.
		if(sendMsg.getType() == 0) return;

		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sd = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
		try 
		{
			// sTime is always the later of the two messages in chronological order (the old head
			// in head mode, the incoming message in tail mode), so diff is positive when the
			// messages are in order.
			String sTime = null;
			if(bHead) sTime = sendMsg.getTime();
			else sTime = recvMsg.getTime();
			
			String rTime = null;
			if(bHead) rTime = recvMsg.getTime();
			else rTime = sendMsg.getTime();
			
			Date d = sdf.parse(sTime);
			Date d2 = sd.parse(rTime);
			
			long diff = d.getTime() - d2.getTime();

			// Splits diff into days, hours, minutes and seconds. For example, 200000 ms gives 0
			// days, 0 hours, 3 minutes and 20 seconds, so a stamp is added.
			long days = diff / (1000 * 60 * 60 * 24);
			long hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
			long minutes = (diff - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (1000 * 60);
			
			long secs = (diff / 1000) - (days * 24 * 60 * 60) - (hours * 60 * 60) - (minutes * 60);
			
			// For a non-negative diff this means a gap of at least three minutes. A negative diff
			// never adds a stamp.
			if(days > 0 || hours > 0 || (days==0&&hours==0&&minutes>=3))
			{
				ChatMessage msg = new ChatMessage(0,"");
				// The stamp shows the later message's time. Callers then insert the message itself
				// (before the stamp in head mode, after it in tail mode), so the stamp always sits
				// directly above the message it dates.
				msg.setTime(getRecentDate(sTime));
				if(bHead) listMsg.add(0,msg);
				else listMsg.add(msg);
			}
			// Prints the split gap to standard output. A ParseException in either time skips the
			// stamp silently.
			System.out.println(days + "\u5929" + hours + "\u5c0f\u65f6" + 
					minutes + "\u5206"+ secs +"\u79d2"); 
		} 
		catch (ParseException e) 
		{
		} 
	}
	
	static public class UserCard
	{
		public int mUserID;
		public String mUserName;
		public String mTitle;
		public boolean mSex;
		public String mCompany;
		public String mDepartment;
		public String mPhone;
		public String mMobile;
		public String mFax;
		public String mEmail;
		public String mAddr;
		public String mBrief;
	}
	
	static public class UserDev
	{
		public String sDevType;
		public int bDevID;
	}
	
	static public class Bulletin
	{
		public int mBulletinID;
		public int mBulletinType;
		public String mBulletinMsg;
		public String mBulletinUrl;
	}
	
	static public class NoteQuery
	{
		public int wNoteID =0;
		public Date dtMTime;
		public String sItemName;
	}
	
	static public class NoteClass
	{
	    public int  wNoteID=0;
	    public String sNoteName;
	}
	
	static public class AsyncTaskObject
	{
		public String sTaskType;
		public long   nUserID;
		public long   nTaskID;
		public long   nTaskType;
	}
	
	static public class FtpObject
	{
		public int bUserDev;
		public int dwUserID;
		public int wTaskID;
		public int eFtpType;
		public String sFileName;
	}
	
	static public class FtpProgress
	{
		public int dwFromID;
		public int dwTaskID;
		public int dwFtpType;
		public String sAction;
		public String sProgress;
		public String sFileSize;
		public String sRatio;
		
		/**
		 * sAction must be non-null here. The comparison ignores case.
		 */
		public boolean isStop()
		{
			return sAction.equalsIgnoreCase("Stop"); 
		}
		
		public boolean isFinish()
		{
			return sAction.equalsIgnoreCase("Finish"); 
		}
	}
	
	static public class MessageObject
	{
		public int dwFromID;
		public String sFromName;
		public String sFromImg;

		public int dwToID;
		public String sToName;
		public String sToImg;
		
		public boolean bPrivate;
		public String sMessage;
		
		public String getMessage()
		{
			// Returns sMessage passed through UtilityTools.filterMessage rather than the raw
			// field.
			return UtilityTools.filterMessage(sMessage);
		}
	}
	
	static public class RoomUser
	{
		public boolean bHasVideo;
		public boolean bHasAudio;
		public boolean bAdmin;
		public int bMember;
		public int nImgIdx;
		public int nState;
		public boolean bSex;
		public int dwUserID;
		public String sNickName;
	}
	
	public static class SimplUser
	{
		public int dwUserID;
		public String sNickName;
		public String sAddress;
		public boolean bSex;
		public boolean bHasVideo;
		public boolean bHasAudio;
		public int nState;
		public int nImgIdx;
		public int nRank;
		public int bMember;
		public int nShow;
	}
	
	/**
	 * Online peers are kept at the front of mUserList and offline or hidden ones at the back.
	 * mOnline counts the entries that were added as online.
	 */
	public static class GroupItem
	{
		public int mGroupID;
		public String mGroupName;

		public int mOnline = 0;
		public ArrayList<Integer> mUserList = 
				new ArrayList<Integer>();
		
		/**
		 * Offline and hidden peers are appended. Any other state is inserted at index 0 and
		 * increments mOnline.
		 */
		public void addPeerItem(int nID, int nState)
		{
			if(nState == Platform.UserStatus.offline || nState == Platform.UserStatus.hide)
			{
				mUserList.add(nID);
			}
			else
			{
				mOnline += 1;
				mUserList.add(0,nID);
			}	
		}
		
		/**
		 * Indexes at or beyond the size are ignored. The decrement uses the peer's current status
		 * from PeerManager, not its status when added, and expects PeerManager to know the ID.
		 */
		public void delPeerItem(int nIdx)
		{
			if(nIdx >= mUserList.size()) return;
			int dwUserID = mUserList.get(nIdx);
			PeerItem peer = PeerManager.getPeer(dwUserID);
			if(peer.mStatus != Platform.UserStatus.offline && peer.mStatus != Platform.UserStatus.hide) 
			{
				mOnline = mOnline -1;
			}
			mUserList.remove(nIdx);
		}
		
		/**
		 * Adjusts the counter by nCount without reordering mUserList, so callers must also keep
		 * the list order consistent themselves.
		 */
		public void updatePeerStatus(int nCount)
		{
			mOnline += nCount;
		}
		
		public int getOnlineCount()
		{
			return mOnline;
		}
	}
	
	public static class PeerItem extends BaseObject
	{
		public int mUserID;
		public int mFaceIdx;
		public int mGroupID;
		public String mMemoName;
		public String mNickName;
		public String mSignature;
		public int mStatus;
		public int mNewMsg = 0;

		public boolean mIsFriend = false;
		public boolean mIsBranch = false;
		
		public String mFaceFile;
		/**
		 * Capped at 60 entries by addMessage. Time-stamp entries count toward the cap.
		 */
		private List<ChatMessage> mMsgQue = new ArrayList<ChatMessage>();
		public HashMap<Integer, ChatMessage> mFtpQue = new HashMap<Integer, ChatMessage>();
		public Bitmap mFaceBmp;
		
		public PeerItem() {}
		
		public PeerItem(int nID, String sNickName,int nImgIdx)
		{
			mIsBranch = false;
			mIsFriend = false;
			
			mUserID = nID;
			mFaceIdx = nImgIdx;
			mNickName = sNickName;
			mStatus = Platform.UserStatus.online;
		}
		
		/**
		 * A non-empty memo name takes precedence over the nickname, and the status text is
		 * appended.
		 */
		public String getUserName()
		{
			if(mMemoName == null || mMemoName.length() <= 0)
				return mNickName + " --- " + Platform.getStatus(mStatus);
			return mMemoName + " --- " + Platform.getStatus(mStatus);
		}
		
		public String getNickName()
		{
			if(mMemoName == null || mMemoName.length() <= 0)
				return mNickName;
			return mMemoName;
		}
		
		public String getSignature()
		{
			if(mSignature == null || mSignature.isEmpty())
				return CaldeDor.mInstance.getString(R.string.no_signature);
			return mSignature;
		}	
		
		/**
		 * Only peers whose face index marks a custom file download anything. If mFaceFile is set
		 * and already present under Platform.mFilePath/face, no request is made; otherwise
		 * Platform is asked to fetch it.
		 */
		public void downloadFace()
		{		
			if(!isFaceFile()) return;
			if(mFaceFile != null && !mFaceFile.equalsIgnoreCase(""))
			{
				String path = Platform.mFilePath;
				path += "/face/" + mFaceFile;
				if((new File(path)).exists()) return;
			}
			Platform.mInstance.download_face(mUserID, mFaceFile);
		}
		
		/**
		 * Face indexes from 0 through 254 make this false. Negative values or values of 0xff and
		 * above make it true.
		 */
		public boolean isFaceFile()
		{
		 	return (mFaceIdx >= 0xff || mFaceIdx < 0);
		}	

		/**
		 * Returns the path only when the file exists on disk, otherwise null, so callers can fall
		 * back to a built-in image.
		 */
		public String getFaceFile()
		{
		  	String path = Platform.mFilePath;
			path += "/face/" + mFaceFile;
			if((new File(path)).exists()) return path;
			else return null;
		}
		
		/**
		 * A non-file index releases any cached bitmap. A file index re-decodes only when a bitmap
		 * was already cached; otherwise loading is left to getFaceBmp.
		 */
		public void updateFaceBmp()
		{
			if(!isFaceFile(mFaceIdx))
			{
				if(mFaceBmp != null)
				{
					mFaceBmp.recycle();
					mFaceBmp = null;
				}
				return;
			}
			if(mFaceBmp != null) 
			{
				mFaceBmp.recycle();
				mFaceBmp = PictureHelper.decodeUriAsBitmap(Uri.parse(
						"file://" + getFaceFile()));
			}
		}
		
		public Bitmap getFaceBmp()
		{
			if(mFaceBmp == null)
			{
				// The built-in image of mFaceIdx is returned but not stored in mFaceBmp, so it is
				// decoded again on each call until a face file exists and decodes.
				if(getFaceFile() == null)
			    {
					return BitmapFactory.decodeResource(
							CaldeDor.mInstance.getResources(),
							PeerManager.getImageIdx(mFaceIdx));
			    }
				// A successfully decoded face file is cached in mFaceBmp and reused on later
				// calls.
				mFaceBmp = PictureHelper.decodeUriAsBitmap(Uri.parse(
						"file://" + getFaceFile()));	
				if(mFaceBmp == null)
				{
					return BitmapFactory.decodeResource(
							CaldeDor.mInstance.getResources(),
							PeerManager.getImageIdx(mFaceIdx));
				}
			}
			return mFaceBmp;
		}
		
		/**
		 * Uses the same rule as GroupItem: everything except offline and hide counts as online.
		 */
		public boolean isOnline()
		{
			if(mStatus == Platform.UserStatus.offline) 
				return false;
			if(mStatus == Platform.UserStatus.hide)
				return false;
			return true;
		}
		
		public void addMessage(
				ChatMessage msg,boolean db,boolean bTime)
		{
			// Persistence and display are independent. With db set the message goes to
			// CacheManager even when bTime is false.
			if(db)
			{
				CacheManager.addPeerMessage(mUserID, msg);
			}
			// With bTime false the in-memory queue is left untouched.
			if(bTime==false)
				return;
			
			addMessageTime(msg,mMsgQue,false);
			mMsgQue.add(msg);
			// Removing from the front keeps only the newest 60 entries.
			while(mMsgQue.size()> 60)
			{
				mMsgQue.remove(0);
			}
		}
		
		public int getMessageCount()
		{
			return mMsgQue.size();
		}
		
		/**
		 * Returns the live list, so changes made by the caller alter this peer's queue.
		 */
		public List<ChatMessage> getMessages()	
		{
			return mMsgQue;
		}

		public ChatMessage getFirstMessage()
		{
			if(mMsgQue.size() > 0)
			{
				return mMsgQue.get(0);
			}
			return null;
		}
		
		/**
		 * Consumes listMsg from its front and inserts each entry at the head of the queue, so the
		 * given order is reversed. For example, [A,B,C] yields C,B,A before the existing entries,
		 * with stamps between entries whose gap is at least three minutes. No cap is applied here.
		 */
		public void initMessage(ArrayList<ChatMessage> listMsg)	
		{
			while(!listMsg.isEmpty())
			{
				ChatMessage msg = listMsg.get(0);
				listMsg.remove(0);
				addMessageTime(msg,mMsgQue,true);
				mMsgQue.add(0, msg);
			}
		}
		
		public static boolean isFaceFile(int nImg)
		{
			return (nImg >= 0xff || nImg < 0);
		}	
	}
	
	public static class FriendItem
	{
		public String mMessage;
		public String mDate;
		public PeerItem mItem;
	}

	public static class BaseObject 
	{
	}
	
	public static class Branch
	{
		public int mID;
		public int mParentID;
		public int mAdminID;
		public String mName;
		public String mMsgServer;
		public String mStoreServer;
		public int mWeight;
	}
	
	public static class Cluster extends BaseObject
	{
		public int dwClusterID;
		public int dwType;
		public int dwAreaID;
		public int dwOwnerID;
		public boolean bIsVerify;
		public String sClusterName;
		public String sImgName;
		public String sBulletin;
		public String sDescription;
		
		public int mNewMsg = 0;
		private List<ChatMessage> mMsgQue = new ArrayList<ChatMessage>();

		public String getBulletin()
		{
			if(sBulletin == null || sBulletin.isEmpty())
				return CaldeDor.mInstance.getString(R.string.cluster_wellcome);
			return sBulletin;
		}		
		
		public String getDescription()
		{
			if(sDescription == null || sDescription.isEmpty())
				return CaldeDor.mInstance.getString(R.string.cluster_description);
			return sDescription;
		}
		
		public int getMessageCount()
		{
			return mMsgQue.size();
		}
		
		public List<ChatMessage> getMessages()	
		{
			return mMsgQue;
		}
		
		public ChatMessage getFirstMessage()
		{
			if(mMsgQue.size() > 0)
			{
				return mMsgQue.get(0);
			}
			return null;
		}
		
		public void initMessage(ArrayList<ChatMessage> listMsg)	
		{
			while(!listMsg.isEmpty())
			{
				ChatMessage msg = listMsg.get(0);
				listMsg.remove(0);
				addMessageTime(msg,mMsgQue,true);
				mMsgQue.add(0, msg);
			}
		}

		/**
		 * Unlike PeerItem, every message is persisted to CacheManager. The in-memory queue keeps
		 * the newest 120 entries.
		 */
		public void addMessage(ChatMessage msg)
		{
			CacheManager.addClusterMessage(dwClusterID, msg);
			
			addMessageTime(msg,mMsgQue,false);
			mMsgQue.add(msg);
		
			while(mMsgQue.size()> 120)
			{
				mMsgQue.remove(0);
			}
		}
	}
	
	public static class MessageItem
    {
		public static final int TYPE_TEXT     = 0;
		public static final int TYPE_PIC_SYS  = 1;
		public static final int TYPE_PIC_FACE = 2;
		public boolean    mReload=false;
		public SpannableStringBuilder mStringBuilder=null;
		
		public int mType;
		public int mIdx;
		public String mData;

		/**
		 * Package-private, so only code in this package creates items. mType is expected to be one
		 * of the TYPE_ constants.
		 */
		MessageItem(int nType,int nIdx,String sData)
		{
			mType = nType;
			mIdx  = nIdx;
			mData = sData;
		}
    }
	
	public static class ChatShow
	{
		public String sUserName;
		public int dwUserID;
		public int dwShow;
		public int dwABits;
		public int dwASampleRate;
		public int dwAChannel;
		public int dwHeight;
		public int dwWidth;
	}
	
	public static class ChatRoom extends BaseObject
	{
		public int dwAreaID;
		public int dwChatRoomID;
		public int dwChatRoomType;
		public String sChatRoomName;
		public String sBulletin;
		
		/**
		 * Values of dwChatRoomType, used by getDrawable and getTypeName.
		 */
		public static final int meeting10   = 0;
		public static final int meeting200  = 1;
		public static final int meetingLive = 2;
		public static final int meetingText = 3;
		public static final int meetingAudio= 4;
		public static final int meetingVideo= 5;
		public static final int meetingClass= 6;
		
		public boolean bShowVideo = true;
		public void setShowVideo(boolean bFlag)
		{
			bShowVideo = bFlag;
		}
		
		public boolean getShowVideo()
		{
			return bShowVideo;
		}
		
		public int dwOwnerID;
		public List<ChatMessage> mMsgQue = new ArrayList<ChatMessage>();

		public String getBulletin()
		{
			if(sBulletin == null || sBulletin.isEmpty())
				return CaldeDor.mInstance.getString(R.string.room_bulletin);
			return sBulletin;
		}
		
		/**
		 * Types meetingText through meetingClass share the meeting200 icon. Unknown types fall
		 * back to the meeting10 icon.
		 */
		public int getDrawable()
		{
			if(dwChatRoomType == meeting10)
				return R.drawable.meeting10;
			
			if(dwChatRoomType == meeting200)
				return R.drawable.meeting200;
			
			if(dwChatRoomType == meetingLive)
				return R.drawable.liveroom;
			
			if(dwChatRoomType >= meetingText &&
					dwChatRoomType <= meetingClass)
				return R.drawable.meeting200;
			
			return R.drawable.meeting10;
		}
		
		/**
		 * Each known type has its own string, and unknown types fall back to the text-meeting
		 * name.
		 */
		public int getTypeName()
		{
			if(dwChatRoomType == meeting10)
				return R.string.meeting10;
			
			if(dwChatRoomType == meeting200)
				return R.string.meeting200;
			
			if(dwChatRoomType == meetingLive)
				return R.string.meetinglive;
			
			if(dwChatRoomType == meetingText)
				return R.string.meetingtext;
			
			if(dwChatRoomType == meetingAudio)
				return R.string.meetingaudio;
			
			if(dwChatRoomType == meetingVideo)
				return R.string.meetingvideo;
			
			if(dwChatRoomType == meetingClass)
				return R.string.meetingclass;
			
			return R.string.meetingtext;
		}
		
		public int getMessageCount()
		{
			return mMsgQue.size();
		}
		
		public List<ChatMessage> getMessages()	
		{
			return mMsgQue;
		}
		
		public ChatMessage getFirstMessage()
		{
			if(mMsgQue.size() > 0)
			{
				return mMsgQue.get(0);
			}
			return null;
		}
		
		public void initMessage(ArrayList<ChatMessage> listMsg)	
		{
			while(!listMsg.isEmpty())
			{
				ChatMessage msg = listMsg.get(0);
				listMsg.remove(0);
				addMessageTime(msg,mMsgQue,true);
				mMsgQue.add(0, msg);
			}
		}
		
		/**
		 * Always persists to CacheManager before adding to the queue, and trims the queue to the
		 * newest 120 entries.
		 */
		public void addMessage(ChatMessage msg)
		{
			CacheManager.addChatRoomMessage(
					dwChatRoomID,msg);
			
			addMessageTime(msg,mMsgQue,false);
			mMsgQue.add(msg);
		
			while(mMsgQue.size()> 120)
			{
				mMsgQue.remove(0);
			}
		}
	}
	
	public static class ChatRoomArea
	{
		public int mGroupID;
		public String mGroupName;
		public int mOnline = 0;
		/**
		 * Holds ChatRoom objects. mOnline is not changed by any method of this class.
		 */
		public ArrayList<ChatRoom> mUserList = new 
				ArrayList<ChatRoom>();
		
		public void addChatRoom(ChatRoom item)
		{
			mUserList.add(item);
		}
		
		/**
		 * Indexes at or beyond the size are ignored.
		 */
		public void delChatRoom(int nIdx)
		{
			if(nIdx >= mUserList.size()) return;
			mUserList.remove(nIdx);
		}
		
		/**
		 * Linear search that returns the first room with a matching ID, or null when none matches.
		 */
		public ChatRoom getChatRoom(int dwChatRoomID)
		{
			ChatRoom chatroom = null;
			for(int i = 0; i < mUserList.size(); i++)
			{
				chatroom = mUserList.get(i);
				if(chatroom.dwChatRoomID == dwChatRoomID)
					return chatroom;
			}
			return null;
		}
	}
}
