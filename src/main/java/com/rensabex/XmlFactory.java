/*
 * Turns XML replies from a server into the program's data objects, with one method that builds
 * user-card XML and one that writes a string to a file. The static methods keep no shared state.
 * Each parser makes its own pull parser over the input string and walks events until END_DOCUMENT.
 * It appends what it finds to caller-owned lists, or to slot 0 of caller-owned arrays, and returns
 * 0, or -1 if anything throws; entries added before the failure stay in the list. Values come
 * either from attributes read at a start tag, or from text matched against the most recently
 * opened tag name; parse_chat_leaveword hands embedded XML text on to parse_chat_message.
 */
package com.rensabex;

import android.util.Log;
import android.util.Xml;

import com.cloud.note.CloudNotesTreeAdapter.BookItem;
import com.rensabex.PublicObject.Branch;
import com.rensabex.PublicObject.Bulletin;
import com.rensabex.PublicObject.ChatRoom;
import com.rensabex.PublicObject.ChatRoomArea;
import com.rensabex.PublicObject.ChatShow;
import com.rensabex.PublicObject.Cluster;
import com.rensabex.PublicObject.FriendItem;
import com.rensabex.PublicObject.GroupItem;
import com.rensabex.PublicObject.MessageObject;
import com.rensabex.PublicObject.NoteClass;
import com.rensabex.PublicObject.NoteQuery;
import com.rensabex.PublicObject.PeerItem;
import com.rensabex.PublicObject.RoomUser;
import com.rensabex.PublicObject.SimplUser;
import com.rensabex.PublicObject.UserCard;
import com.rensabex.PublicObject.UserDev;

import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Has no fields, so every method works only on its arguments and a parser or serializer it creates
 * for that one call.
 */
public class XmlFactory {
	
	/**
	 * Writes msg to the file at path dir, replacing any existing contents. String.getBytes() uses
	 * the platform default charset, so that charset decides the bytes on disk. Unlike the parsers
	 * below, it does not catch exceptions: a failure to open or write the file reaches the caller.
	 */
	public static void save(String dir, String msg)
		throws Exception
	{
		
		FileOutputStream fos = new FileOutputStream(dir);
		
		fos.write(msg.getBytes());
		
		fos.close();
		
	}
	
	// xml response
	
	static public int process_action_group(String xml, ArrayList<String> grouplist)
	{
		// Collects the text of every Action element into grouplist in document order. tag holds
		// the name of the last start tag and is cleared at every end tag. Only text that directly
		// follows an Action start tag is taken, so text placed after a nested child's end tag is
		// skipped.
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	
	     	String tag = "";
	     	// The first next() moves past START_DOCUMENT. Each pass handles one event and advances
	     	// at the bottom, so every branch has to reach the next() call or the loop would repeat
	     	// the same event.
	     	int eventType = parser.next();

	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   tag = "";
	     		   break;
	     	   case XmlPullParser.START_TAG:
	     		   tag = parser.getName();
	     		   break;
	     	   // An empty Action element produces no TEXT event and adds nothing. Whitespace-only
	     	   // content does produce one, because next() reports whitespace as TEXT, and it is
	     	   // added as is.
	     	   case XmlPullParser.TEXT:
	     		   if (tag.equalsIgnoreCase("Action"))
	     		   {
	     			   String action = parser.getText();	     			   
	     			   grouplist.add(action);
	     		   }
	     	   default:
	     		   break;
	     	   }
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * For each Result element, appends four attribute values in a fixed order: NickName,
	 * Signature, ImgIdx, FaceShow. Callers read the first Result at indices 0 to 3. A missing
	 * attribute appends null, which keeps the later positions aligned; for example <Result
	 * NickName="a" ImgIdx="3"/> gives ["a", null, "3", null].
	 */
	static public int process_login(String xml, ArrayList<String> mAccount)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   // Element names are compared without case, so result or RESULT also match. Two
		     	   // Result elements in one reply yield eight entries.
		     	   if (parser.getName().equalsIgnoreCase("Result"))
		     	   {
		     		   String nickname = parser.getAttributeValue("", "NickName");
		     		   mAccount.add(nickname);
		     		   String signature = parser.getAttributeValue("", "Signature");
		     		   mAccount.add(signature);
		     		   String imgidx = parser.getAttributeValue("", "ImgIdx");
		     		   mAccount.add(imgidx);
		     		   String faceshow = parser.getAttributeValue("", "FaceShow");
		     		   mAccount.add(faceshow);
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Builds one GroupItem per Group element from its ID and Name attributes. Groups with no Group
	 * elements stay unchanged, and the call still returns 0.
	 */
	static public int process_groups(String xml, ArrayList<GroupItem>groups)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("Group"))
		     	   {
		     		   GroupItem item = new GroupItem();
		     		   // ID goes through Integer.parseInt. <Group ID="12" Name="Work"/> gives
		     		   // mGroupID 12, while a missing or non-numeric ID throws, and the method
		     		   // returns -1 with the groups read before it kept.
		     		   item.mGroupID = Integer.parseInt(parser.getAttributeValue("", "ID"));
		     		   item.mGroupName = parser.getAttributeValue("", "Name");
		     		   groups.add(item);
		     		   
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Works like process_groups but matches AreaID elements and fills ChatRoomArea objects,
	 * storing the area's ID and Name in their mGroupID and mGroupName fields.
	 */
	static public int process_chatroom_area(String xml, ArrayList<ChatRoomArea>groups)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("AreaID"))
		     	   {
		     		   ChatRoomArea item = new ChatRoomArea();
		     		   item.mGroupID = Integer.parseInt(parser.getAttributeValue("", "ID"));
		     		   item.mGroupName = parser.getAttributeValue("", "Name");
		     		   groups.add(item);
		     		   
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Makes one PeerItem per Peer element and logs its ID and nickname at debug level. ID, ImgIdx
	 * and State must be valid integers, or the whole call returns -1.
	 */
	static public int process_friends(String xml, ArrayList<PeerItem> friends)
	{

		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("Peer"))
		     	   {
		     		   PeerItem item = new PeerItem();
		     		   item.mUserID = Integer.parseInt(parser.getAttributeValue("", "ID"));
		     		   item.mNickName = parser.getAttributeValue("", "NickName");
		     		   item.mMemoName = parser.getAttributeValue("", "MemoName");
		     		   item.mSignature = parser.getAttributeValue("", "Signature");
		     		   item.mFaceIdx = Integer.parseInt(parser.getAttributeValue("", "ImgIdx"));
		     		   item.mStatus = Integer.parseInt(parser.getAttributeValue("", "State"));
		     		   // GroupID is the only numeric attribute here read through
		     		   // UtilityTools.strToInt with 0 as its second argument rather than through
		     		   // Integer.parseInt.
		     		   item.mGroupID = UtilityTools.strToInt(parser.getAttributeValue("", "GroupID"), 0);
		     		   Log.d("CaldeDor", "Peer ID : " + item.mUserID + " Name : " + item.mNickName);
		     		   friends.add(item);
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;
	}

	
	/**
	 * Reads the same attributes as process_friends except MemoName and GroupID. mMemoName and
	 * mGroupID are not assigned here, so each item keeps what its construction gave it.
	 */
	static public int process_userlogon(String xml, ArrayList<PeerItem> peers)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("Peer"))
		     	   {
		     		  PeerItem item = new PeerItem();
		     		  item.mUserID = Integer.parseInt(parser.getAttributeValue("", "ID"));
		     		  item.mNickName = parser.getAttributeValue("", "NickName");
		     		  item.mSignature = parser.getAttributeValue("", "Signature");
		     		  item.mFaceIdx = Integer.parseInt(parser.getAttributeValue("", "ImgIdx"));
		     		  item.mStatus = Integer.parseInt(parser.getAttributeValue("", "State"));
		     		  Log.d("CaldeDor", "Peer ID : " + item.mUserID + " Name : " + item.mNickName);
		     		  peers.add(item);
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Copies the ImgIdx and FileName attributes of a FaceShow element into imgidxes[0] and
	 * facemsg[0]; with several FaceShow elements, the last one wins. Both arrays need at least one
	 * element, or the store throws and -1 is returned. With no FaceShow at all, the slots keep the
	 * caller's values and 0 is still returned.
	 */
	static public int process_face(String xml, int[] imgidxes, String[] facemsg)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("FaceShow"))
		     	   {
		     		   imgidxes[0] = Integer.parseInt(parser.getAttributeValue("", "ImgIdx"));
		     		   String faceshow = parser.getAttributeValue("", "FileName");
		     		  facemsg[0] = faceshow;
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;		
	}
	
	/**
	 * Makes one Bulletin per Bulletin element. ID and Type are parsed as ints, Brief becomes
	 * mBulletinMsg and URL becomes mBulletinUrl.
	 */
	static public int process_bulletin(String xml, ArrayList<Bulletin> bulletins)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("Bulletin"))
		     	   {
		     		  Bulletin item = new Bulletin();
		     		  item.mBulletinID = Integer.parseInt(parser.getAttributeValue("", "ID"));
		     		 item.mBulletinType = Integer.parseInt(parser.getAttributeValue("", "Type"));
		     		 item.mBulletinMsg = parser.getAttributeValue("", "Brief");
		     		 item.mBulletinUrl = parser.getAttributeValue("", "URL");
		     		 bulletins.add(item);
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * State carries across events: action is set only by the Action text, and strname only by a
	 * Mode start tag. The document must give the Action text before any Mode start tag. It must
	 * also give a Mode with a Name before any File start tag, because otherwise calling
	 * equalsIgnoreCase on the still-null value throws and the method returns -1.
	 */
	static public int process_report(String xml, ArrayList<String> report)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	String tag = "";
	     	String action = null;
	     	String strname = null;	     	
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   tag = "";
	     		   break;
	     	   case XmlPullParser.START_TAG:
	     		   tag = parser.getName();
	     		   // Short-circuit && means action is consulted only when the tag is Mode. The
	     		   // Name attribute is taken only when the action text is Query, compared without
	     		   // case; for any other action strname keeps its previous value.
	     		   if (tag.equalsIgnoreCase("Mode")
		     	   		&& action.equalsIgnoreCase("Query"))
		     	   {		     		
		     		  strname = parser.getAttributeValue("", "Name");		     		 
		     	   }
	     		   else if (tag.equalsIgnoreCase("File") && 
		     	   		strname.equalsIgnoreCase("File"))
		     	   {
		     		  // Each File element accepted while the Mode name is File adds two entries,
		     		  // FileName then StoreServer. Entry 2k is a file name and entry 2k+1 is the
		     		  // server it belongs to.
		     		  report.add(parser.getAttributeValue("", "FileName"));
		     		 report.add(parser.getAttributeValue("", "StoreServer"));
		     	   }
	     		   break;
	     	   case XmlPullParser.TEXT:
	     		   if (tag.equalsIgnoreCase("Action"))
	     		   {
	     			  action = parser.getText();
	     		   }
	     		   break;
	     	   }
	     	   	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;		
	}
	
	/**
	 * Appends the UserID and Time of each Leaveword element, then its text, giving triples of
	 * user, time and message. An empty Leaveword produces no TEXT event, so it adds only two
	 * entries and every later triple shifts by one position.
	 */
	static public int process_userleaveword(String xml, ArrayList<String> mContent)
	{	
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	String tag = "";
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   tag = "";
	     		   break;
	     	   case XmlPullParser.START_TAG:
	     		   tag = parser.getName();
	     		   if (tag.equalsIgnoreCase("Leaveword"))
		     	   {
		     		 mContent.add(parser.getAttributeValue("", "UserID"));
		     		 mContent.add(parser.getAttributeValue("", "Time"));
		     	   }
	     		   break;
	     	   case XmlPullParser.TEXT:
	     		   if (tag.equalsIgnoreCase("Leaveword"))
	     		   {	     			  
	     			   String text = parser.getText();	     		
	     			   mContent.add(text);
	     		   }
	     		   break;
	     	   }
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;			
	}
	
	/**
	 * Copies the Code and Msg attributes of a Status element into stcode[0] and stmsg[0]; a later
	 * Status overwrites an earlier one. Code must parse as an int, or the call returns -1.
	 */
	static public int process_status(String xml, int[] stcode, String[] stmsg)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("Status"))
		     	   {
		     		   stcode[0] = Integer.parseInt(parser.getAttributeValue("", "Code"));	     		   
		     		   String status = parser.getAttributeValue("", "Msg");
		     		   stmsg[0] = status;
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;	
	}
	
	/**
	 * Stores the text directly inside a Msg element in mmessage[0]. With several Msg elements, the
	 * last one's text remains, and with none the slot is left as the caller set it.
	 */
	static public int process_message(String xml, String[] mmessage)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	String tag = "";
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   tag = "";
	     		   break;
	     	   case XmlPullParser.START_TAG:
	     		   tag = parser.getName();
	     		   break;
	     	   case XmlPullParser.TEXT:
	     		   if (tag.equalsIgnoreCase("Msg"))
	     		   {
	     			   String text = parser.getText();	     			   
	     			   mmessage[0] = text;
	     		   }
	     		   break;
	     	   }
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;
	}

	/**
	 * Takes every TEXT event, whatever element it sits in, so audiomsg[0] ends up holding the last
	 * text in the document.
	 */
	static public int process_smallaudio(String xml, String[] audiomsg)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));	     	
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   break;
	     	   case XmlPullParser.START_TAG:
	     		   parser.getName();
	     		   break;
	     	   case XmlPullParser.TEXT:
	     		  // For <A><B>x</B></A> the slot ends as "x". A newline before </A> is reported as
	     		  // a TEXT event as well and would replace "x" with that newline.
	     		  audiomsg[0] = parser.getText();
	     		   break;
	     	   }
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Remembers the text of the last StoreServer, FileName and FaceShow elements seen, then
	 * appends all three only after the whole document has been read.
	 */
	static public int process_smallvideo(String xml,  ArrayList<String> videomsg)
	{
		try
		{
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	     	String tag = "";
	     	String store = null;
	     	String file = null;
	     	String face = null;
	     	
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		  tag = "";
	     		   break;
	     	   case XmlPullParser.START_TAG:
	     		   tag = parser.getName();	     		   
	     		   break;
	     	   case XmlPullParser.TEXT:
	     		   if (tag.equalsIgnoreCase("StoreServer"))
		     	   	  store = parser.getText();
		     	   else if (tag.equalsIgnoreCase("FileName"))
		     		  file = parser.getText();
		     	   else if (tag.equalsIgnoreCase("FaceShow"))
		     		  face = parser.getText();
	     		   break;
	     	   }
	     	   eventType = parser.next();	     	  
	        }
	        
	        // The three adds are unconditional and in fixed order, so a successful call grows
	        // videomsg by exactly three entries, with null for any element that never appeared.
	        // Because they run after the loop, an exception during parsing leaves videomsg
	        // untouched.
	        videomsg.add(store);
	        videomsg.add(file);
	        videomsg.add(face);
	        
		}
		catch(Exception exception)
		{
			return -1;
		}
		
		return 0;
		
	}
	
	/**
	 * For each Register element, appends 27 attribute values in the order below, null where
	 * missing, then the element's own text if it has any. Callers index by position: UserID at 0,
	 * NickName at 2, Sex at 9, TagTime at 26, and the text at 27 for the first Register.
	 */
	static public int process_infomember(String xml, ArrayList<String> info)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	     	String tag = "";
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   tag = "";
	     		   break;
	     	   case XmlPullParser.START_TAG:	     		 
	     		   tag = parser.getName();
		     	   if (tag.equalsIgnoreCase("Register"))	  
		     	   {
		     		 info.add(parser.getAttributeValue("", "UserID"));
		     		info.add(parser.getAttributeValue("", "RealName"));
		     		info.add(parser.getAttributeValue("", "NickName"));
		     		info.add(parser.getAttributeValue("", "ImgIdx"));
		     		info.add(parser.getAttributeValue("", "BloodType"));
		     		info.add(parser.getAttributeValue("", "Constellation"));
		     		info.add(parser.getAttributeValue("", "Career"));
		     		info.add(parser.getAttributeValue("", "ShengXiao"));
		     		info.add(parser.getAttributeValue("", "Age"));
		     		info.add(parser.getAttributeValue("", "Sex"));
		     		info.add(parser.getAttributeValue("", "Money"));
		     		info.add(parser.getAttributeValue("", "Member"));
		     		info.add(parser.getAttributeValue("", "IsPwdProtect"));
		     		info.add(parser.getAttributeValue("", "School"));
		     		info.add(parser.getAttributeValue("", "HomePage"));
		     		info.add(parser.getAttributeValue("", "Brief"));
		     		info.add(parser.getAttributeValue("", "Email"));
		     		info.add(parser.getAttributeValue("", "Address"));
		     		info.add(parser.getAttributeValue("", "PostCode"));
		     		info.add(parser.getAttributeValue("", "FixedPhone"));
		     		info.add(parser.getAttributeValue("", "Mobile"));
		     		info.add(parser.getAttributeValue("", "Country"));
		     		info.add(parser.getAttributeValue("", "Province"));
		     		info.add(parser.getAttributeValue("", "City"));
		     		info.add(parser.getAttributeValue("", "PwdProtect"));
		     		info.add(parser.getAttributeValue("", "Birthday"));
		     		info.add(parser.getAttributeValue("", "TagTime"));	   
		     		   
		     	   }
	     		   break;
	     	   case XmlPullParser.TEXT:
	     		  // Text counts only while the current tag is still Register, that is, before any
	     		  // child element opens. A Register with no text leaves the list at 27 entries per
	     		  // element.
	     		  if (tag.equalsIgnoreCase("Register"))	    		
	     		  {
	     		    String strx = parser.getText();	    		  
	     		  	info.add(strx);	     		   
	     		  }
	     		  break;
	     	   }
	     	   eventType = parser.next();	     	  
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;	
	}
	
	/**
	 * Appends four entries per UserSIP element: ID, SipID, SipPwd and SipProxy, in that order,
	 * with null for any missing attribute.
	 */
	static public int process_voip_account(String xml, ArrayList<String> info)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	     	while(eventType!=XmlPullParser.END_DOCUMENT){
	    	   if (eventType == XmlPullParser.START_TAG) {
	    		   if (parser.getName().equalsIgnoreCase("UserSIP"))
	    		   {
	    			   info.add(parser.getAttributeValue("", "ID"));
	    			   info.add(parser.getAttributeValue("", "SipID"));
	    			   info.add(parser.getAttributeValue("", "SipPwd"));
	    			   info.add(parser.getAttributeValue("", "SipProxy"));
	    		   }
	    	   }	    	  
	    	   eventType = parser.next();
	    	 }
		
		} catch (Exception exception) {
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Fills a FriendItem supplied by the caller. The Peer element supplies the fields of the
	 * embedded item.mItem, and the Brief element supplies its Time attribute and its text.
	 * item.mItem must already be allocated, since writing through a null there throws and the
	 * method returns -1.
	 */
	static public int process_askfriend(String xml, FriendItem item)
	{	
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	String tag = "";
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   tag = "";
	     		   break;
	     	   case XmlPullParser.START_TAG:
	     		   tag = parser.getName();
	     		   if (tag.equalsIgnoreCase("Peer"))
		     	   {
	     			  // mGroupID is reset to 0 for every Peer seen, whatever the object held
	     			  // before. The numeric fields use UtilityTools.strToInt rather than
	     			  // Integer.parseInt.
	     			  item.mItem.mGroupID = 0;
	     			 item.mItem.mUserID = UtilityTools.strToInt( parser.getAttributeValue("", "ID"));
	     			 item.mItem.mNickName = parser.getAttributeValue("", "NickName");
	     			 item.mItem.mSignature = parser.getAttributeValue("", "Signature");
	     			 item.mItem.mFaceIdx = UtilityTools.strToInt( parser.getAttributeValue("", "ImgIdx"));
	     			item.mItem.mStatus = UtilityTools.strToInt( parser.getAttributeValue("", "State"));
		     	   }
	     		   else if (tag.equalsIgnoreCase("Brief"))
		     	   {
	     			 item.mDate = parser.getAttributeValue("", "Time");
		     	   }
		     	  break;
	     	   case XmlPullParser.TEXT:
	     		   // mMessage is set only from text directly after the Brief start tag; mDate was
	     		   // already taken from that same tag's Time attribute.
	     		   if (tag.equalsIgnoreCase("Brief"))
	     		   {
	     			 item.mMessage = parser.getText();
	     		   }
	     		   break;
	     	   }
	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;		
	}
	
	/**
	 * Appends the text directly inside every Msg element, in document order.
	 */
	static public int process_contacts(String xml, ArrayList<String> contacts)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	String tag = "";
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   tag = "";
	     		   break;
	     	   case XmlPullParser.START_TAG:
	     		   tag = parser.getName();
		     	  break;
	     	   case XmlPullParser.TEXT:
	     		   if (tag.equalsIgnoreCase("Msg"))
	     		   {
	     			   String message = parser.getText();
	     			  contacts.add(message);
	     		   }
	     		   break;
	     	   }
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;		
	}

	/**
	 * Pairs each Name element's ID attribute, read at the start tag, with the text that follows it
	 * to make one NoteClass. For example, <Name ID="4">Work</Name> adds wNoteID 4 and sNoteName
	 * Work. An empty Name adds nothing; a Name without a numeric ID throws and the call returns
	 * -1.
	 */
	static public int process_note_class(String xml, ArrayList<NoteClass> noteClasses)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	String tag = "";
	     	int eventType = parser.next();
	     	// Carries the ID read at a Name start tag forward to the TEXT event that follows it,
	     	// because the attribute is not available at the TEXT event.
	     	int noteid = 0;
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   tag = "";
	     		   break;
	     	   case XmlPullParser.START_TAG:
	     		   tag = parser.getName();
	     		   if (tag.equalsIgnoreCase("Name"))
		     	   {
	     			  noteid = Integer.parseInt(parser.getAttributeValue("", "ID"));
		     	   }
	     		  break;
	     	   case XmlPullParser.TEXT:
	     		   if (tag.equalsIgnoreCase("Name"))
	     		   {
	     			   NoteClass item = new NoteClass();
	     			  item.wNoteID = noteid;
	     			  item.sNoteName = parser.getText();	     			 
	     			  noteClasses.add(item);
	     		   }
	     		   break;
	     	   }
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;
	
	}
	
	/**
	 * Makes one BookItem per Name text, with mDownload set to false. No other BookItem field is
	 * assigned here.
	 */
	static public int process_note_items(String xml, ArrayList<BookItem> noteClasses)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	String tag = "";
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   tag = "";
	     		   break;
	     	   case XmlPullParser.START_TAG:
	     		   tag = parser.getName();
	     		   break;
	     	   case XmlPullParser.TEXT:
	     		   if (tag.equalsIgnoreCase("Name"))
	     		   {
	     			  BookItem item = new BookItem();
	     			  item.mDownload = false;
	     			  item.mName = parser.getText();	     			 
	     			 noteClasses.add(item);
	     		   }
	     		   break;
	     	   }
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;		
	}
	
	/**
	 * Appends the texts of Name and Msg elements into one list in the order they occur, so what
	 * each position means depends on the element order in the reply.
	 */
	static public int process_note_item(String xml, ArrayList<String> info)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	String tag = "";
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   tag = "";
	     		   break;
	     	   case XmlPullParser.START_TAG:
	     		   tag = parser.getName();
	     		   break;
	     	   case XmlPullParser.TEXT:
	     		   if (tag.equalsIgnoreCase("Name") || tag.equalsIgnoreCase("Msg")
	     			   )	     		   
	     		   {	     		   
	     		 
	     		    String text = parser.getText();
	     		    info.add(text);
	     		   }
	     		  break;
	     	   }
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;				
	}
	
	/**
	 * Builds NoteQuery records from Item elements, taking ID and Time from attributes and the name
	 * from the text. Each record is inserted into noteList so the list stays sorted by dtMTime.
	 * noteList may already hold entries; they are kept and the new records are merged among them,
	 * so every existing entry needs a non-null dtMTime.
	 */
	static public int process_query_note(String xml, ArrayList<NoteQuery> noteList)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	NoteQuery notequery = null;
	     	String tag = "";
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   tag = "";
	     		     		   
	     		   break;
	     	   case XmlPullParser.START_TAG:	     		 
	     		   tag = parser.getName();
	     		   // A fresh NoteQuery is created at every start tag, not only at Item. The object
	     		   // filled at the TEXT step is therefore always the one made by the Item tag that
	     		   // set tag.
	     		   notequery = new NoteQuery();
	     		   if (parser.getName().equalsIgnoreCase("Item"))
	     		   {	     			  
	     			 notequery.wNoteID = Integer.parseInt(parser.getAttributeValue("", "ID"));
	     			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	     			// Time must match the pattern yyyy-MM-dd HH:mm:ss and is read in the device's
	     			// default time zone. A value that does not parse throws, and the call returns
	     			// -1, keeping the records already inserted.
	     			notequery.dtMTime = sdf.parse(parser.getAttributeValue("", "Time"));
	     		   }
		     	  break;
	     	   case XmlPullParser.TEXT:
	     		   if (tag.equalsIgnoreCase("Item"))
	     		   {	
	     			   notequery.sItemName = parser.getText();
	     				// keep the list ordered from newest to oldest
	     				boolean found = false;
	     				int ii = 0;
	     				// Inserts before the first entry whose time is not after the new one, so
	     				// on equal times the later-parsed record goes first. With 10:00 and 08:00
	     				// in the list, a 09:00 record passes 10:00, stops at 08:00 and is inserted
	     				// at index 1, giving 10:00, 09:00, 08:00.
	     				for (ii = 0; ii < noteList.size(); ii++) 
	     				{
	     					NoteQuery query = noteList.get(ii);
	     					if (!query.dtMTime.after(notequery.dtMTime)) 
	     					{
	     						found = true;
	     						noteList.add(ii, notequery);
	     						break;
	     					}
	     				}
	     				// No entry with an equal or older time was found, so the new record is the
	     				// oldest and goes at the end. This is also the path for an empty list.
	     				if( !found)
	     				{
	     					ii = noteList.size();
	     					noteList.add(ii, notequery);
	     				}
	     		   }
	     		   break;
	     	   }
	     	   	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;	
	}
	
	 /**
	  * Makes one SimplUser per User element. ImgIdx, Member, State, Show and Rank must be
	  * integers, or the call returns -1 with the earlier users kept.
	  */
	 static public int process_find_user(String xml,  ArrayList<SimplUser> unionSearch)
	 {
		 try {
				XmlPullParser parser = Xml.newPullParser();
		     	parser.setInput(new StringReader(xml));	     	
		     	int eventType = parser.next();
		        while(eventType!=XmlPullParser.END_DOCUMENT){
		     	   switch (eventType) {
		     	   case XmlPullParser.END_TAG:		     		   		     		   		     		   
		     		   break;
		     	   case XmlPullParser.START_TAG:
		     		   if (parser.getName().equalsIgnoreCase("User"))
		     		   {
		     			  SimplUser simpluser = new SimplUser();
		     			 simpluser.dwUserID	= Integer.parseInt(parser.getAttributeValue("", "ID"));
		     			// Sex, HasAudio and HasVideo are true unless the value equals "0" ignoring
		     			// case, so "1" and "2" both give true. A missing one of these attributes
		     			// makes equalsIgnoreCase run on null, which throws and ends the call with
		     			// -1.
		     			simpluser.bSex = !parser.getAttributeValue("", "Sex").equalsIgnoreCase("0");
		     			simpluser.bHasAudio = !parser.getAttributeValue("", "HasAudio").equalsIgnoreCase("0");
		     			simpluser.bHasVideo = !parser.getAttributeValue("", "HasVideo").equalsIgnoreCase("0");
		     			simpluser.nImgIdx = Integer.parseInt(parser.getAttributeValue("", "ImgIdx"));
		     			simpluser.bMember = Integer.parseInt(parser.getAttributeValue("", "Member"));
		     			simpluser.nState = Integer.parseInt(parser.getAttributeValue("", "State"));
		     			simpluser.nShow = Integer.parseInt(parser.getAttributeValue("", "Show"));
		     			simpluser.nRank = Integer.parseInt(parser.getAttributeValue("", "Rank"));
		     			simpluser.sNickName = parser.getAttributeValue("", "NickName");
		     	
		     			simpluser.sAddress = parser.getAttributeValue("", "Address");
		     		
		     			unionSearch.add(simpluser);
		     		   }
		     		  break;
		     	   }
		     	   eventType = parser.next();		     	  
		        }
			}
			catch (Exception exception) {
				return -1;
			}
			
			return 0;			 
	 }
	
	/**
	 * Decodes User elements into unionOnlinelist exactly as process_find_user does. It also
	 * collects the LastPage and AllCount texts into info.
	 */
	static public int process_query_online(String xml,  ArrayList<SimplUser> unionOnlinelist, ArrayList<String> info)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	String tag = "";
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   tag = "";
	     		   break;
	     	   case XmlPullParser.START_TAG:
	     		   tag = parser.getName();
	     		   if(tag.equalsIgnoreCase("LastPage"))
	     		   {
	     			   
	     		   }
	     		   else if (tag.equalsIgnoreCase("User"))
	     		   {
	     			  SimplUser user = new SimplUser();
	     			 user.dwUserID = Integer.parseInt(parser.getAttributeValue("", "ID"));
	     			user.bSex = !parser.getAttributeValue("", "Sex").equalsIgnoreCase("0");
	     			user.bHasAudio = !parser.getAttributeValue("", "HasAudio").equalsIgnoreCase("0");
	     			user.bHasVideo = !parser.getAttributeValue("", "HasVideo").equalsIgnoreCase("0");
	     			user.nImgIdx = Integer.parseInt(parser.getAttributeValue("", "ImgIdx"));
	     			user.bMember = Integer.parseInt(parser.getAttributeValue("", "Member"));
	     			user.nState = Integer.parseInt(parser.getAttributeValue("", "State"));
	     			user.nShow = Integer.parseInt(parser.getAttributeValue("", "Show"));
	     			user.nRank = Integer.parseInt(parser.getAttributeValue("", "Rank"));
	     			user.sNickName = parser.getAttributeValue("", "NickName");
	     			user.sAddress = parser.getAttributeValue("", "Address");

	     			   unionOnlinelist.add(user);
	     		   }
	     		  break;
	     	   case XmlPullParser.TEXT:		     		   		     		   		     		  
		     	   // LastPage and AllCount are appended to info in the order they appear, not at
		     	   // fixed slots. If the reply swaps them or omits one, the caller's index for
		     	   // each value changes.
		     	   if (tag.equalsIgnoreCase("LastPage"))
		     	   {
		     		  String last = parser.getText();
		     		  info.add(last);
		     	   }
		     	   else if (tag.equalsIgnoreCase("AllCount"))
		     	   {
		     		  String all = parser.getText();
		     		 info.add(all);
		     	   }		     		  
	     		   
	     		   break;
	     	   }
	     	   eventType = parser.next();
	     	  
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;	
	}
	
	/**
	 * Appends the FileName attribute of each File element, null where the attribute is absent.
	 */
	static public int process_ftp_file(String xml, ArrayList<String> result)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("File"))
		     	   {
		     		 result.add(parser.getAttributeValue("", "FileName"));		     		
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;
		
	}

	/**
	 * General form of the text collectors above: appends the text directly inside every element
	 * whose name equals item, ignoring case. For <R><Id>5</Id><x/><Id>7</Id></R> and item "Id",
	 * values gains "5" and then "7".
	 */
	public static int parse_item(String xml, String item,  ArrayList<String> values)
	{	
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			String tag = "";
			int event = parser.next();
			while(event != XmlPullParser.END_DOCUMENT)
			{
				switch (event)
				{
				case XmlPullParser.END_TAG:
					tag = "";
					break;
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					break;
				case XmlPullParser.TEXT:
					// Matching uses the remembered start-tag name, so text that follows a nested
					// child inside an item element is not collected.
					if(tag.equalsIgnoreCase(item))
					{
						String information = parser.getText();
						values.add(information);
					}
					break;
				}
				
				event = parser.next();
			}
			
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Makes one Branch per Enterprise element from its parent ID, ID, admin, name, both server
	 * attributes and weight. Numeric attributes go through UtilityTools.strToInt rather than the
	 * Integer.parseInt used by most process_ methods.
	 */
	static public int parse_enterprise_branch(String xml, ArrayList<Branch> branches)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("Enterprise"))
		     	   {
		     		 Branch branch = new Branch();
		     		branch.mParentID = UtilityTools.strToInt(parser.getAttributeValue("", "PID"));
		     		branch.mID = UtilityTools.strToInt(parser.getAttributeValue("", "ID"));
		     		branch.mAdminID = UtilityTools.strToInt(parser.getAttributeValue("", "Admin"));
		     		branch.mName = parser.getAttributeValue("", "Name");
		     		branch.mMsgServer = parser.getAttributeValue("", "MsgServer");
		     		branch.mStoreServer = parser.getAttributeValue("", "StoreServer");
		     		branch.mWeight =  UtilityTools.strToInt(parser.getAttributeValue("", "Weight"));
		     		branches.add(branch);
		     		   
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;
	}
	
	
	/**
	 * Decodes Peer elements into SimplUser in the same way process_find_user decodes User
	 * elements, but reads the numbers through UtilityTools.strToInt. The three flag attributes are
	 * still compared directly, so a missing one throws and the call returns -1.
	 */
	static public int parse_enterprise_user(String xml, ArrayList<SimplUser> users)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("Peer"))
		     	   {
		     		 SimplUser user = new SimplUser();
		     		user.dwUserID = UtilityTools.strToInt(parser.getAttributeValue("", "ID"));
		     		user.bSex = !parser.getAttributeValue("", "Sex").equalsIgnoreCase("0");
	     			user.bHasAudio = !parser.getAttributeValue("", "HasAudio").equalsIgnoreCase("0");
	     			user.bHasVideo = !parser.getAttributeValue("", "HasVideo").equalsIgnoreCase("0");

	     			user.nImgIdx = UtilityTools.strToInt(parser.getAttributeValue("", "ImgIdx"));
	     			user.bMember = UtilityTools.strToInt(parser.getAttributeValue("", "Member"));
	     			user.nState = UtilityTools.strToInt(parser.getAttributeValue("", "State"));
	     			user.nShow = UtilityTools.strToInt(parser.getAttributeValue("", "Show"));
	     			user.nRank = UtilityTools.strToInt(parser.getAttributeValue("", "Rank"));
	     			user.sNickName = parser.getAttributeValue("", "NickName");
	     			user.sAddress = parser.getAttributeValue("", "Address");

	     			   users.add(user);
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;
	}

	/**
	 * Makes one Cluster per Cluster element. IsVerify is true unless it equals "0", and the
	 * FaceShow attribute is stored as sImgName.
	 */
	static public int parse_cluster(String xml, ArrayList<Cluster> clusters)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));	     	
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("Cluster"))
		     	   {
		     		 Cluster cluster = new Cluster();
		     		 cluster.dwClusterID = UtilityTools.strToInt( parser.getAttributeValue("", "ID"));
		     		cluster.bIsVerify = !parser.getAttributeValue("", "IsVerify").equalsIgnoreCase("0");
		     		cluster.dwOwnerID = UtilityTools.strToInt(parser.getAttributeValue("", "OwnerID"));
		     		cluster.dwAreaID = UtilityTools.strToInt(parser.getAttributeValue("", "AreaID"));
		     		cluster.dwType = UtilityTools.strToInt(parser.getAttributeValue("", "Type"));
		     		cluster.sClusterName = parser.getAttributeValue("", "Name");
		     		cluster.sBulletin = parser.getAttributeValue("", "Bulletin");
		     		cluster.sDescription = parser.getAttributeValue("", "Description");
		     		cluster.sImgName = parser.getAttributeValue("", "FaceShow");
		     		clusters.add(cluster);	     		   	     		   
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;	
	}
	
	
	/**
	 * Reads the From and To attributes into messageObject, then treats the Leaveword element's
	 * text as a nested XML document. That text goes to parse_chat_message, which fills the same
	 * object. Whichever From or To element is processed last, outer or inner, decides the final
	 * sender and recipient fields.
	 */
	static public int parse_chat_leaveword(String xml, MessageObject messageObject)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	String tag = "";
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   tag = "";		     		   
	     		   break;
	     	   case XmlPullParser.START_TAG:	     		 
	     		   tag = parser.getName();
		     	   if (tag.equalsIgnoreCase("Leaveword"))	    		
		     	   {
		     		parser.getAttributeValue("", "Time");
		     		   
		     	   }
		     	   else if (tag.equalsIgnoreCase("From"))
		     		{
		     			messageObject.sFromImg = parser.getAttributeValue("", "ImgIdx");	   
		     			messageObject.sFromName = parser.getAttributeValue("", "Name");
		     		}
		     	   else if (tag.equalsIgnoreCase("To"))
		     	   	{
		     			messageObject.sToImg = parser.getAttributeValue("", "ImgIdx");
		     			messageObject.sToName = parser.getAttributeValue("", "Name");
		     	   }
		     	  break;
	     	   case XmlPullParser.TEXT:
	     		   if (tag.equalsIgnoreCase("Leaveword"))	    		
	     		   {
	     		    String strx = parser.getText();	    		  
	     		  	// getText returns the text with entities decoded, so escaped markup inside
	     		  	// Leaveword arrives here as parseable XML. The nested call reports failure
	     		  	// only through its return value, which is ignored here; the outer result
	     		  	// depends only on the outer document.
	     		  	parse_chat_message(strx, messageObject);	     		   
	     		   }
		     	  break;
	     	   }
	     	   eventType = parser.next();
	     	  
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;	
	}
	
	/**
	 * Takes dwToID from the ChatRoom element's UserID attribute and bPrivate from IsPrivate, which
	 * is true unless it equals "0". sMessage comes from the ChatRoom text. From and To set each
	 * side's image index and name, both kept as strings.
	 */
	static public int parse_chat_message(String xml, MessageObject messageObject)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	String tag = "";
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   tag = "";		     		   
	     		   break;
	     	   case XmlPullParser.START_TAG:	     		 
	     		   tag = parser.getName();
		     	   if (tag.equalsIgnoreCase("ChatRoom"))	    		
		     	   {
		     		messageObject.dwToID = UtilityTools.strToInt(parser.getAttributeValue("", "UserID"));
		     		messageObject.bPrivate = !parser.getAttributeValue("", "IsPrivate").equalsIgnoreCase("0");
		     		   
		     	   }
		     	   else if (tag.equalsIgnoreCase("From"))
		     		{
		     			messageObject.sFromImg = parser.getAttributeValue("", "ImgIdx");	   
		     			messageObject.sFromName = parser.getAttributeValue("", "Name");
		     		}
		     	   else if (tag.equalsIgnoreCase("To"))
		     	   	{
		     			messageObject.sToImg = parser.getAttributeValue("", "ImgIdx");
		     			messageObject.sToName = parser.getAttributeValue("", "Name");
		     	   }
		     	  break;
	     	   case XmlPullParser.TEXT:
	     		   // Only text directly after the ChatRoom start tag counts. If ChatRoom opens a
	     		   // From or To child before its message text, the child's end tag clears tag and
	     		   // sMessage stays unset.
	     		   if (tag.equalsIgnoreCase("ChatRoom"))	    		
	     		   {
	     			  messageObject.sMessage = parser.getText();	     		   
	     		   }
		     	  break;
	     	   }
	     	   eventType = parser.next();
	     	  
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;	
	}
	
	/**
	 * Appends Password and then TicketPrice for each Verify element, both converted to Integer, so
	 * values holds pairs.
	 */
	static public int parse_chatroom_verify(String xml, ArrayList<Integer> values)
	{
		
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("Verify"))
		     	   {
		     		 String pwd = parser.getAttributeValue("", "Password");
		     		 String price = parser.getAttributeValue("", "TicketPrice");
		     		 Integer ipwd = UtilityTools.strToInt(pwd);
		     		 Integer iprice =  UtilityTools.strToInt(price);
		     		values.add(ipwd);
		     		values.add(iprice);
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		 
		return 0;	
	}
	
	/**
	 * Makes one ChatRoom per ChatRoom element from its ID, AreaID, OwnerID, Name and Type
	 * attributes.
	 */
	static public int parse_chatroom_list(String xml, ArrayList<ChatRoom> chatRooms)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("ChatRoom"))
		     	   {
		     		 ChatRoom chatroom = new ChatRoom();
		     		chatroom.dwChatRoomID = UtilityTools.strToInt(parser.getAttributeValue("", "ID"));
		     		chatroom.dwAreaID = UtilityTools.strToInt(parser.getAttributeValue("", "AreaID"));
		     		chatroom.dwOwnerID = UtilityTools.strToInt(parser.getAttributeValue("", "OwnerID"));
		     		chatroom.sChatRoomName = parser.getAttributeValue("", "Name");
		     		chatroom.dwChatRoomType = UtilityTools.strToInt(parser.getAttributeValue("", "Type"));
		     		chatRooms.add(chatroom);
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		 
		return 0;	
	}
	
	/**
	 * Fills two outputs. Each User element becomes a ChatShow with its show value, video width and
	 * height, and audio channel, bits and sample rate. Separately, the text of each of the eight
	 * flag elements is converted and appended to values.
	 */
	static public int parse_chatroom_onshow(String xml, ArrayList<Integer> values, ArrayList<ChatShow> chatShows)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	String tag = "";
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   tag = "";		     		   
	     		   break;
	     	   case XmlPullParser.START_TAG:	     		 
	     		   tag = parser.getName();
		     	   if (tag.equalsIgnoreCase("User"))	    		
		     	   {
		     		ChatShow chatshow = new ChatShow();
		     		chatshow.dwUserID = UtilityTools.strToInt(parser.getAttributeValue("", "ID"));		     		   
		     		chatshow.dwShow = UtilityTools.strToInt(parser.getAttributeValue("", "Show"));
		     		chatshow.dwWidth = UtilityTools.strToInt(parser.getAttributeValue("", "Width"));
		     		chatshow.dwHeight = UtilityTools.strToInt(parser.getAttributeValue("", "Height"));
		     		chatshow.dwAChannel = UtilityTools.strToInt(parser.getAttributeValue("", "Channel"));
		     		chatshow.dwABits = UtilityTools.strToInt(parser.getAttributeValue("", "Bits"));
		     		chatshow.dwASampleRate = UtilityTools.strToInt(parser.getAttributeValue("", "SampleRate"));
		     		chatshow.sUserName = parser.getAttributeValue("", "Name");
		     		chatShows.add(chatshow);
		     		   
		     	   }
		     	  break;
	     	   case XmlPullParser.TEXT:
	     		   // values is not keyed by element name: each flag lands at the next position in
	     		   // document order. Callers rely on the flags arriving in a fixed order, and an
	     		   // absent flag shifts every later value by one place.
	     		   if (tag.equalsIgnoreCase("IsSuper") || tag.equalsIgnoreCase("IsAdmin") || tag.equalsIgnoreCase("IsFree") 
	     		    || tag.equalsIgnoreCase("F2Speak") || tag.equalsIgnoreCase("IsForbid") || tag.equalsIgnoreCase("Subscribe")
	     			|| tag.equalsIgnoreCase("VideoMode") || tag.equalsIgnoreCase("Count"))	    		
	     		   {
	     			  String value = parser.getText();
	     			  Integer ivalue = UtilityTools.strToInt(value);
	     			 values.add(ivalue);
	     		   }
	     		   break;
	     	   }
	     	   eventType = parser.next();
	     	  
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;	
	}
	
	
	/**
	 * Makes one RoomUser per User element. Sex, IsAdmin, HasAudio and HasVideo are true unless
	 * they equal "0", and a missing one throws so the call returns -1.
	 */
	static public int parse_chatroom_userlist(String xml, ArrayList<RoomUser> roomUsers)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));	     	
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("User"))
		     	   {
		     		RoomUser roomuser = new RoomUser();
		     		roomuser.dwUserID = UtilityTools.strToInt(parser.getAttributeValue("", "ID"));
		     		roomuser.sNickName = parser.getAttributeValue("", "Name");
		     		roomuser.bSex = !parser.getAttributeValue("", "Sex").equalsIgnoreCase("0");
		     		roomuser.bAdmin = !parser.getAttributeValue("", "IsAdmin").equalsIgnoreCase("0");
		     		roomuser.bHasAudio = !parser.getAttributeValue("", "HasAudio").equalsIgnoreCase("0");
		     		roomuser.bHasVideo = !parser.getAttributeValue("", "HasVideo").equalsIgnoreCase("0");
		     		roomuser.nImgIdx = UtilityTools.strToInt(parser.getAttributeValue("", "ImgIdx"));
		     		roomuser.bMember = UtilityTools.strToInt(parser.getAttributeValue("", "Member"));
		     		roomuser.nState = UtilityTools.strToInt(parser.getAttributeValue("", "State"));
		     		roomUsers.add(roomuser);
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;	
	}
	
	/**
	 * Appends CmdID and then Status for each ChatRoom element, so values holds command and status
	 * pairs.
	 */
	static public int parse_chatroom_manager(String xml, ArrayList<Integer> values)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("ChatRoom"))
		     	   {		     	
		     	   	int cmdid = UtilityTools.strToInt(parser.getAttributeValue("", "CmdID"));
		     	   	int cmdvalue = UtilityTools.strToInt(parser.getAttributeValue("", "Status"));
		     	   	 values.add(cmdid);
		     	   	 values.add(cmdvalue);
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;			
	}

	/**
	 * Appends the text directly inside each FileName element, in document order.
	 */
	static public int parse_chatroom_downloadpic(String xml, ArrayList<String> values)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	String tag = "";
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   switch (eventType) {
	     	   case XmlPullParser.END_TAG:
	     		   tag = "";		     		   
	     		   break;
	     	   case XmlPullParser.START_TAG:	     		 
	     		   tag = parser.getName();
		     	  break;
	     	   case XmlPullParser.TEXT:
	     		   if (tag.equalsIgnoreCase("FileName"))	    		
	     		   {
	     			  String filename = parser.getText();
	     			 values.add(filename);
	     		   }
	     		   break;
	     	   }
	     	   eventType = parser.next();
	     	  
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;			
	}
	
	/**
	 * Makes one UserCard per User element. It reads the same attribute names that add_user_card
	 * writes, so a card serialized there decodes back here.
	 */
	static public int parse_user_card(String xml, ArrayList<UserCard> cards)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));	     	
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("User"))
		     	   {
		     		UserCard usercard = new UserCard();
		     		usercard.mUserID = UtilityTools.strToInt(parser.getAttributeValue("", "UserID"));
		     		usercard.mSex = !parser.getAttributeValue("", "Sex").equalsIgnoreCase("0");	     	
		     		usercard.mUserName = parser.getAttributeValue("", "Name");
		     		usercard.mCompany = parser.getAttributeValue("", "Company");
		     		usercard.mDepartment = parser.getAttributeValue("", "Department");
		     		usercard.mTitle = parser.getAttributeValue("", "Title");
		     		usercard.mMobile = parser.getAttributeValue("", "Mobile");
		     		usercard.mPhone = parser.getAttributeValue("", "Phone");
		     		usercard.mFax = parser.getAttributeValue("", "Fax");
		     		usercard.mEmail = parser.getAttributeValue("", "Email");
		     		usercard.mAddr = parser.getAttributeValue("", "Address");
		     		usercard.mBrief = parser.getAttributeValue("", "Brief");
		     			     		
		     		cards.add(usercard);
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		 
		return 0;	
	}

	/**
	 * Serializes one card as a User element inside a Root element, after an XML declaration with
	 * UTF-8 encoding and standalone set. The resulting string is appended to result only if
	 * serialization finished; on -1, result is untouched. Sex is written as "1" or "0", which
	 * parse_user_card reads back as true or false.
	 */
	static public int add_user_card(UserCard card, ArrayList<String> result)
	{
		StringWriter writer = new StringWriter();
		try {
			XmlSerializer xmlEncoder = Xml.newSerializer();
			xmlEncoder.setOutput(writer);
			xmlEncoder.startDocument("UTF-8", true);

			xmlEncoder.startTag(null, "Root");
			xmlEncoder.startTag(null, "User");
			xmlEncoder.attribute(null, "UserID", Integer.toString(card.mUserID));
			xmlEncoder.attribute(null, "Name", card.mUserName);
			xmlEncoder.attribute(null, "Company", card.mCompany);
			xmlEncoder.attribute(null, "Department", card.mDepartment);
			xmlEncoder.attribute(null, "Title", card.mTitle);
			xmlEncoder.attribute(null, "Sex", card.mSex ? "1" : "0");
			xmlEncoder.attribute(null, "Mobile", card.mMobile);
			// Fax, Phone and Brief are written as empty strings when null; the other string fields
			// are passed to attribute() as they are.
			xmlEncoder.attribute(null, "Fax", card.mFax != null ? card.mFax : "");
			xmlEncoder.attribute(null, "Phone", card.mPhone != null ? card.mPhone : "");
			xmlEncoder.attribute(null, "Email", card.mEmail);
			xmlEncoder.attribute(null, "Address", card.mAddr);
			xmlEncoder.attribute(null, "Brief", card.mBrief != null ? card.mBrief : "");
			xmlEncoder.endTag(null, "User");
			xmlEncoder.endTag(null, "Root");
			xmlEncoder.endDocument();
		} catch (Exception e) {
			return -1;
		}

		writer.flush();
		// The whole document is collected in the StringWriter's buffer and handed over as one
		// string, so the caller gets it as result's newest entry.
		result.add(writer.getBuffer().toString());

		return 0;
	}
	
	/**
	 * Makes one UserDev per Item element, taking DevID through UtilityTools.strToInt and DevType
	 * as text.
	 */
	static public int get_peer_device(String xml, ArrayList<UserDev> devices)
	{
		
		try {
			XmlPullParser parser = Xml.newPullParser();
	     	parser.setInput(new StringReader(xml));
	     	int eventType = parser.next();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	     	   if (eventType == XmlPullParser.START_TAG) {
		     	   if (parser.getName().equalsIgnoreCase("Item"))
		     	   {
		     		UserDev userDev = new UserDev();
		     		userDev.bDevID = UtilityTools.strToInt(parser.getAttributeValue("", "DevID"));
		     		userDev.sDevType = parser.getAttributeValue("", "DevType");
		     		devices.add(userDev);
		     	   }
	     	   }	     	  
	     	   eventType = parser.next();
	        }
		}
		catch (Exception exception) {
			return -1;
		}
		
		return 0;
	}
}
