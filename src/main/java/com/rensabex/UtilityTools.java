/*
 * Static helpers for an Android chat client: network-state checks, a background DNS lookup that
 * reports through a Handler, text-to-number and size formatting, MD5 hashing, small file
 * operations, and byte-order conversions. Outgoing HTML is turned into marker text by
 * FilterLocalHtml or FilterRemoteHtml. Each `<img src="...">` becomes `{\emotion\...}`, and `&#N;`
 * entities are then decoded by UnicodeToGBK2. Incoming text goes the other way: filterMessage
 * strips a leading `{...}` header, and parserMessage splits the marker text into MessageItem
 * entries. The class keeps no state of its own but reads Platform.mFilePath and
 * Platform.mInstance.
 */
package com.rensabex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.common.FaceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.util.EncodingUtils;

/**
 * Only regEx is a field; the address helpers (inet_ntoa, inet_addr, ntohs, htons, b2uint,
 * ushort2uint) are instance methods, so they are called on an object, as example does.
 */
public class UtilityTools {

	//判断文件名中是否有\/:?*"<>|号
    static public boolean StringFilter(String str)     
    {     	
    	// The '|' is checked on its own because it is the separator in regEx and so never appears
    	// among the split pieces.
    	if (str.indexOf('|') >= 0)
    		return true;  
    	
    	// Splitting on a literal '|' gives the single characters \ / : ? * " < >, and the trailing
    	// empty piece is dropped by split.
    	String[] strArray=regEx.split("\\|");
    	for (int i = 0; i < strArray.length; i++) 
    	{
    		if (str.indexOf(strArray[i]) >= 0)
        		return true;     
		}
    	
    	return false;     
    }
    
    /**
     * Plain text, not a pattern: StringFilter splits it on '|' to get the list of forbidden
     * characters.
     */
    public static final String regEx = "\\|/|:|?|*|\"|<|>|";
	
	public static boolean isNetworkActive(Context context) {
		// Evaluation short-circuits left to right, so isEthernet is reached only when neither
		// mobile nor Wi-Fi is the active network.
		return (is4G(context) || isWifi(context)|| isEthernet(context));
	}

	// 判断是否为以太网环境（始终返回true）
	public static boolean isEthernet(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( connManager == null ) {
			return true;
		}
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if ( networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET )
			return true;
		return true;
	}
	// 判断是否为4G环境
	public static boolean is4G(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( connManager == null ) {
			return false;
		}	
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo != null
				&& networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			return true;
		return false;
	}
	// 判断是否为wifi环境
	public static boolean isWifi(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( connManager == null ) {
			return false;
		}	
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo != null
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			return true;
		return false;
	}
	// 判断是否存在网络
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( connManager == null ) {
			return false;
		}		
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo != null)
			return true;
		return false;
	}
	
	//域名转换为IP地址
	public static void dnsToIp(final String domain, final Handler handler)
	{
        // The lookup runs on a new thread for every call, because InetAddress.getByName can block
        // on the network.
        Runnable runnable = new Runnable(){  
            public void run() {
            	Message msg = new Message();
            	Bundle data = new Bundle();
				try {
					// For a name with several addresses, getByName gives one of them; a literal IP
					// string comes back unchanged.
					InetAddress address = InetAddress.getByName(domain);
					String ipString = address.getHostAddress();
					data.putString("value",ipString);
					msg.setData(data);
					} catch (UnknownHostException e) {  	
						e.printStackTrace(); 
					  	// On failure the message still goes out, with an empty "value", so the
					  	// handler always gets exactly one reply.
					  	data.putString("value","");
						msg.setData(data);} 
		        	msg.what = Platform.retDns2IP;
		        	// The Handler delivers the message on its own looper's thread, where it can be
		        	// read by msg.what and the "value" key.
		        	handler.sendMessage(msg);
            }  
          };
          new Thread(runnable).start();  
	}	
	
	static public int strToInt(final String str)
	{	
		// -1 doubles as "not a number" for callers such as FilterLocalHtml, so a text of "-1"
		// takes the same path as text that does not parse.
		return strToInt(str, -1);	
	}	
	
	//文件大小转成可读文件大小参数
    static public String getFileSize(final String fileSize) 
    {    
    	
    	String szFile;
    	// Parsed as a long, so sizes of 2 GB and more are read too.
    	long szSize = -1;
    	try {
    		// Text that does not parse leaves -1, which is formatted as "-1 Bytes".
    		szSize = Long.parseLong(fileSize);
    	} catch (Exception e) {
    	}
        // Each step divides by a power of 1024, e.g. "1536" gives 1536/1024.0 = "1.50 KB", and
        // 3145728 gives "3.00 MB".
        if ( szSize < 1024)
        	szFile = String.format( "%d Bytes", szSize );
        else if (szSize >=1024 && szSize < (1024 * 1024)) 
        	szFile = String.format("%1.2f KB", (szSize/1024.0f));
		else if (szSize >= (1024 * 1024) && szSize < (1024*1024*1024)) 
			szFile = String.format("%1.2f MB", (szSize/(1024*1024.0f)));
        else if( szSize >= (1024*1024*1024) )
            szFile= String.format("%1.2f GB", (szSize/(1024*1024*1024.0f)));
        else
            szFile=String.format("too bigdata!!!");
        
        return szFile;
        
    } 
    
	/**
	 * Any parse failure, including null or text beyond int range, returns def unchanged.
	 */
	static public int strToInt(final String str, int def)
	{
		
		int deftVal = def;
		try {
			deftVal = Integer.parseInt(str);
		} catch (Exception e) {

		}
		
		return deftVal;
	}
    
    static public String cryptoPassword(String password,String encode,int version, int digits)
    {
    	String tem = password;
    	// The hash is applied version times, each round hashing the previous round's hex text;
    	// version 0 or an encode other than "md5" returns the password as is.
    	for (int i = 0; i < version; i++) 
    	{
    		if("md5".equals(encode))
    		{
    			tem = toMd5(tem.getBytes());
    			if(digits == 16)
    			{
    				// From the 32-character hex digest this keeps characters 8 to 23, the middle
    				// 16; a later round then hashes that 16-character text.
    				tem = tem.substring(8);
    				tem = tem.substring(0, 16);
    			}
    		}				
		}		
    	
    	return tem;
    }
	
    static public String toUtf8(final String text) 
    {
    	String ret = null;
	    try 
	    {
	    	// The text is encoded to UTF-8 bytes and decoded back, so the result equals the input;
	    	// null is returned only if the charset is unknown.
	    	ret = new String(text.getBytes("UTF-8"), "UTF-8");
	    } 
	    catch (UnsupportedEncodingException e) 
	    {
	    	e.printStackTrace();
	    }
    	return ret;
    }
    	
    static public String toMd5(byte[] bytes) 
    {
    	try 
    	{
    		MessageDigest algorithm = MessageDigest.getInstance("MD5");
    		algorithm.reset();
    		algorithm.update(bytes);
    		byte[] messageDigest = algorithm.digest();
    		// An MD5 digest is 16 bytes, so the result is always 32 lowercase hex characters with
    		// no separator.
    		return toHexString(messageDigest,"");
    	} 
        catch (NoSuchAlgorithmException e) 
        {
    		throw new RuntimeException(e);
        }
    }
    
    private static String toHexString(byte[] b, String separator) 
    {		
    	StringBuilder sb = new StringBuilder();
    			
    	final char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    			
    	for (int i = 0; i < b.length; i++) 
    	{
    		// Masking with 0xf0 before the shift keeps the index in 0..15 even for negative bytes,
    		// e.g. (byte)0xAB gives 'a' then 'b'.
    		int bt = b[i] & 0xf0;
    		char c0 = hexDigits[bt >> 4];         
    		bt = b[i] & 0x0f;
    		char c1 = hexDigits[bt];      
    		// The separator is also appended after the last byte.
    		sb.append(c0).append(c1).append(separator);
    	}
    			
    	return sb.toString();
    }
    
	public static boolean createPath(final String myPath)
	{
		boolean bRet = true;		
		File file=new File(myPath);		
		// An existing path counts as success without checking whether it is a directory; mkdirs
		// also creates missing parent folders.
		if  (!file.exists())  
			bRet = file.mkdirs();			
		return bRet;
	}
	
	public static boolean writeFile(final String strFilePath, final String strBuffer)
	{
		boolean bWrite = false;
		
		try
		{		
			//直接写入
        	FileOutputStream outStream;
			// FileOutputStream replaces any existing content; the text is encoded with the
			// platform default charset.
			outStream = new FileOutputStream(strFilePath);
			try {
				outStream.write(strBuffer.getBytes());
			} finally {
				// The stream is closed even when write fails; that failure then reaches the outer
				// catch and leaves bWrite false.
				outStream.close();
			}
			
			bWrite = true;
		}
		catch(Exception  e)
		{
		}
		
		return bWrite;
	}
	
	static public String readFile( final String strFilePath ) {
		// Any failure, including a missing file, returns an empty string rather than null.
		String res = new String();
		try {
			FileInputStream inStream = new FileInputStream(strFilePath);
			try {
				// The buffer is sized by available(), and the bytes are decoded as UTF-8.
				byte[] buffer = new byte[inStream.available()];
				inStream.read(buffer);
				res = EncodingUtils.getString(buffer, "utf-8");
			} finally {
				inStream.close();
			}
		} catch (Exception e) {

		}
		return res;
	}   
   
	public static boolean deleteFile(final String strFilePath)
	{
		boolean bRet = false;
		try
		{
			File file = new File(strFilePath);
			// A missing file reports false, the same as a failed delete.
			if(!file.exists()) 
			{ 
				return bRet; 
			} 
			if(file.delete())
				bRet = true;
		}
		catch (Exception e) {
		     Log.d("FcmdAndroid", e.getMessage());
		}
		return bRet;	
	}
	
	public static void deleteAllFiles(final String root)
	{
	    File file = new File(root);
	    // listFiles returns null for a missing root or a plain file, which ends the recursion. The
	    // root folder itself is never removed.
	    File[] files = file.listFiles();
	    if(files != null)
	    {
	        for (File afile : files) 
	        {
	            if(afile.isDirectory())
	            {
	                //递规的方式删除文件夹
	                deleteAllFiles(afile.getAbsolutePath());
	                try {
	                    afile.delete();//如要保留文件夹，只删除文件，请注释这行
	                }catch (Exception e) {
	                    //如果文件正在使用，则删除失败
	                }
	            }
	            else if(afile.exists()){//如果文件存在
	                //文件存在则删除
	            	deleteAllFiles(afile.getAbsolutePath());
	                try{
	                    afile.delete();
	                }catch (Exception e) {
	                    //如果文件正在使用，则删除失败
	                }
	            }
	        }
	    }
	}

    static public String UnicodeToGBK2(final String unicodeStr) 
    {
        // The -1 keeps a trailing empty piece, so a ';' that ends the text is kept too.
        String[] unicodeStrAry = unicodeStr.split(";", -1);
        String tmp = "";
        String result = "";
        // Decodes numeric entities, e.g. "a&#20320;b" splits into "a&#20320" and "b": "a" is
        // copied, "20320" becomes the char with that code, and "b" is appended unchanged.
        for (int i = 0; i < unicodeStrAry.length; i++) 
        {
        	int pos = unicodeStrAry[i].indexOf("&#");
        	tmp  = unicodeStrAry[i];
        	if(pos > -1)
        	{
        		if(pos > 0)
        		{
        			// Text before the "&#" in the same piece is kept as plain text.
        			result = result + tmp.substring(0, pos);
        			tmp = tmp.substring(pos);
        		}
        		tmp = tmp.replace("&#", "");
        		result = result + (char)(strToInt(tmp));
        	}
        	else
        		// A piece without "&#" was split off at a ';' of the text itself, which goes back.
        		result = result + unicodeStrAry[i] + (i < unicodeStrAry.length - 1 ? ";" : "");
		}
        return result;
    }
    
    static public String FilterLocalHtml(final String srcHtmlMsg)
    {
        // Removes every tag whose name does not start right away with "img", closing tags
        // included, and trims the outer whitespace.
        String resultMsg=srcHtmlMsg.replaceAll("<(?!img)[^>]+>","").trim();
    	String findEmotion = "<img src=\"";
    	String findSign = "\">";
        String mFilter = new String();
        int pos;
    	// Each pass copies the text before the next `<img src="`, writes a marker in its place,
    	// and continues after the tag's closing `">`.
    	while ( true ) {
    		pos = resultMsg.indexOf(findEmotion);
    		if ( pos < 0 ) {
        		
        		if (resultMsg.length() > 0)
            		mFilter+= resultMsg;
    			
    			break;
    		}
    		
    		String tem = resultMsg.substring(0, pos);
    		resultMsg = resultMsg.substring(pos);
    		mFilter+= tem;
    		
    		mFilter+= "{\\emotion\\";
    		
			pos = resultMsg.indexOf(findSign);
			// 10 is the length of `<img src="`, so the source value lies between it and `">`.
			if ( pos >= 10 ){
				String s_emotion = resultMsg.substring(10, pos);					
				int emotion = strToInt(s_emotion);
				// A non-numeric source is copied into the marker as is; a number is mapped to a
				// face index, e.g. `hi<img src="3">` becomes "hi{\emotion\" +
				// FaceManager.getFaceIdx(3) + "}".
				if(emotion == -1)
					mFilter+= s_emotion + "}";
				else
					mFilter+= FaceManager.getFaceIdx(emotion) + "}";
				// +2 skips the two characters of `">`.
				resultMsg = resultMsg.substring(pos + 2);				
			}
			else
				break;
    	}

        // Entities are decoded only after the markers are built, so `&#N;` text inside the message
        // becomes real characters.
        return UnicodeToGBK2(mFilter);    	
    }
    
    /**
     * Like FilterLocalHtml, but a non-numeric img source is treated as a picture path: it is
     * handed to Platform.mInstance by nType (0, 1 or 2, with nTemp as the target), and the marker
     * carries only its file name.
     */
    static public String FilterRemoteHtml(int nType,int nTemp,final String srcHtmlMsg)
    {
        String resultMsg=srcHtmlMsg.replaceAll("<(?!img)[^>]+>","").trim();

    	String findEmotion = "<img src=\"";
    	String findSign = "\">";
    	String mFilter = new String();
    	
    	int pos;
    	int sendPicCount = 0;
    	
    	while ( true ) {
    		pos = resultMsg.indexOf(findEmotion);
    		if ( pos < 0 ) {
        		
        		if (resultMsg.length() > 0)
        			mFilter+= resultMsg;
    			
    			break;
    		}
    		
    		String tem = resultMsg.substring(0, pos);
    		resultMsg = resultMsg.substring(pos);
    		mFilter+= tem;
    		
    		mFilter+= "{\\emotion\\";
    		
			pos = resultMsg.indexOf(findSign);
			if ( pos >= 10 ){
				String sPicPath = resultMsg.substring(10, pos);					
				int iEmotion = strToInt(sPicPath);
				if(iEmotion == -1)
				{
					if(nType == 0)
					{
						// For nType 0, pictures are only queued here; the send begins once after
						// the loop, through start_send_pic.
						Platform.mInstance.ask_send_pic(nTemp, 0, sPicPath);
						sendPicCount++;
					}
					else if(nType == 1)
						Platform.mInstance.send_cluster_pic(nTemp, sPicPath);	
					else if(nType == 2)
						Platform.mInstance.send_chatroom_pic(0, nTemp, sPicPath);	
					
					// Only the file name goes into the text, e.g. "/sdcard/a/b.jpg" becomes
					// "{\emotion\b.jpg}".
					mFilter+= GetFileName(sPicPath) + "}";
				}
				else
					mFilter+= FaceManager.getFaceIdx(iEmotion) + "}";
				resultMsg = resultMsg.substring(pos + 2);				
			}
			else
				break;
    	}  
    	
    	// start_send_pic runs only after all ask_send_pic calls for this message, and only when at
    	// least one was made.
    	if(sendPicCount > 0)
    	{
	    	if(nType == 0 )
	    		Platform.mInstance.start_send_pic(nTemp);
    	}
        return UnicodeToGBK2(mFilter);    	
    }
    
    static public String GetFileName(final String filePath)
    {
    	String fileName = filePath;
    	// Only '/' is treated as a separator; e.g. "a/b/c.jpg" gives "c.jpg", and a path with no
    	// slash is returned whole.
    	int index = fileName.lastIndexOf("/");
    	if(index >= 0)
    		fileName = fileName.substring(index+1, fileName.length());
    	return fileName;
    }  
    
    public static String getDateTime() {
		Calendar c = Calendar.getInstance();
		// Formats the device's local time, e.g. "2000-01-31 13:05:09" style, with a 24-hour clock.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return f.format(c.getTime());
	}
    
    public static String GetUnionFileName(String fileName)
    {
		String saveFile = GetFileName(fileName);
		// Returns a full path under Platform.mFilePath + "/file_recv/" that does not exist yet at
		// the time of the check.
		String recvfilePath = Platform.mFilePath + "/file_recv/" + saveFile;
		File tmpFile = new File(recvfilePath);
		if (tmpFile.exists()) {
			int pos = saveFile.lastIndexOf(".");
			String endName = "";
			// pos > 0 keeps a leading-dot name such as ".cfg" whole, so it becomes ".cfg(1)"
			// rather than "(1).cfg".
			if (pos > 0) {
				endName = saveFile.substring(pos,saveFile.length());
				saveFile = saveFile.substring(0, pos);
			}
			// Counts up from 1 until a free name is found, e.g. "a.txt" taken tries "a(1).txt",
			// then "a(2).txt".
			for (int i = 1;; i++) {
				recvfilePath = Platform.mFilePath + "/file_recv/" + saveFile
						+ "(" + i + ")" + endName;
				Log.d("FcmSplash", "GetUnionFileName " + recvfilePath);
				tmpFile = new File(recvfilePath);
				boolean bExist = tmpFile.exists();
				if (!bExist) {
					saveFile = saveFile + "(" + i + ")" + endName;
					break;
				}
			}
		}
    	return recvfilePath;
    }
    
    public static byte[] getBytes(short data,boolean bBigEndian) 
    {  
        byte[] bytes = new byte[2];   
        if(bBigEndian)
        {
	        // Big-endian fills from the last slot, so 0x1234 gives {0x12, 0x34}; the little-endian
	        // branch gives {0x34, 0x12}.
	        for(int i = bytes.length-1;i >= 0;i--)
	        {  	   
	        	bytes[i] = (byte) (data & 0xff);
	            data = (short) (data >> 8);
	        }    
        }
        else  
        {      
	        for(int i = 0;i < bytes.length;i++)
	        {          	
	            bytes[i] = (byte) (data & 0xff);
	            data = (short) (data >> 8);
	        }   
        }
        return bytes;  
     } 
    
    public static boolean testCPU()  {  
	   	// Returns true only when the device's native byte order is big-endian, which is the flag
	   	// getBytes takes.
	   	ByteOrder order = ByteOrder.nativeOrder();  
	   	if(order==ByteOrder.LITTLE_ENDIAN)  
	   	{
	   		return false;
	   	}
	   	
	   	return  true;  
	}  
    
    public static byte[] getBytes(short data) 
    {  
    	return getBytes(data,testCPU()); 
    }  
    
    //short 转换为2个byte
    static public byte[] shorts2Bytes(final short[] shortAry)
    {
    	// Each short takes two bytes in native order, so on a little-endian device {0x0102}
    	// becomes {0x02, 0x01}.
    	byte[] bytes = new byte[shortAry.length * 2];
    	for(int i = 0; i < shortAry.length; i++) 
    	{
    		byte[] sbt = getBytes(shortAry[i]);
    		for(int k=0; k < 2; k++) 
    		{    		
    			bytes[i*2+k] = sbt[k];
    		}
    	}
    	
    	return bytes;
    }    
    
    static public void sleep(int ms) 
    {
    	try {
    		// An interrupt ends the wait early and is only printed; the method then returns
    		// normally.
    		Thread.sleep(ms);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    }
    
    //网络返回过来的消息
    public static String filterMessage(String message)
    {
        int nEndPos = message.indexOf("}");
        // nEndPos > 0 is tested first, so an empty message or one without '}' never reaches
        // charAt(0). e.g. "{abc}hi" becomes "hi", while "{\emotion\3}hi" is kept whole.
        if ( nEndPos > 0 && message.charAt(0) == '{' && message.indexOf("{\\emotion") != 0 ){
            message = message.substring(nEndPos + 1);
        }
        
        return message;
    }
    
    public static void parserMessage(int type, String result,ArrayList<PublicObject.MessageItem> messageItemList)
    {
    	String message = result;
    	
    	// parserMessage adds one item per text run or marker, in order, to the caller's list.
    	// Digits give a face item, and other values give a picture item.
    	String findEmotion = "{\\emotion\\";
    	  	
    	int pos;
    	while ( true ) {
    		pos = message.indexOf(findEmotion);
    		if ( pos < 0 ) {
    			if ( message.length() > 0 ){
    				PublicObject.MessageItem item = new PublicObject.MessageItem(PublicObject.MessageItem.TYPE_TEXT,-1,message);
    				messageItemList.add(item);
    			}
    			break;
    		}
    		
    		// Text before the marker becomes its own item only when it is non-empty.
    		String tem = message.substring(0, pos);
    		if ( tem.length() > 0 ) {
    			PublicObject.MessageItem item = new PublicObject.MessageItem(PublicObject.MessageItem.TYPE_TEXT,-1,tem);
    			messageItemList.add(item);
    		}
    		
    		message = message.substring(pos);
			pos = message.indexOf("}");
			// 10 is the length of `{\emotion\`; the marker ends at the first '}', which is skipped
			// with +1 below.
			if ( pos >= 10 ){
				String s_emotion = message.substring(10, pos);					
				int emotion = strToInt(s_emotion);
				if(emotion == -1)
				{
					// For type 2 the value is used as given; other types map the picture to its
					// file name under Platform.mFilePath + "/picture_recv/".
					if(2 == type)
					{
						PublicObject.MessageItem item = new PublicObject.MessageItem(PublicObject.MessageItem.TYPE_PIC_SYS,-1,s_emotion);
						messageItemList.add(item);
					}
					else
					{
		                String  filepath = Platform.mFilePath+"/picture_recv/"+GetFileName(s_emotion);
						PublicObject.MessageItem item = new PublicObject.MessageItem(PublicObject.MessageItem.TYPE_PIC_SYS,-1,filepath);
						messageItemList.add(item);
					}
				}
				else
				{
					PublicObject.MessageItem item = new PublicObject.MessageItem(PublicObject.MessageItem.TYPE_PIC_FACE,emotion,s_emotion);
					messageItemList.add(item);
				}
				message = message.substring(pos + 1);				
			}
			else
				break;
    	}
    }
    
     public String inet_ntoa(int nNetToSt)
     {
    	 String strRet = new String();
    	 ByteBuffer buf = ByteBuffer.allocate(4);
    	 buf.order(ByteOrder.LITTLE_ENDIAN);    	        
    	 buf.putInt(nNetToSt);
    	 buf.flip();
    	 
    	 buf.position(0);

    	 // Absolute get(index) calls read each byte, and b2uint turns each one into the range
    	 // 0..255.
    	 strRet += Integer.toString(b2uint(buf.get(0))) +".";
    	 strRet += Integer.toString(b2uint(buf.get(1))) +".";
    	 strRet += Integer.toString(b2uint(buf.get(2))) +".";
    	 strRet += Integer.toString(b2uint(buf.get(3)));
    	 
    	 Log.d("Utility",strRet);
    	 return strRet;
     }
     
     
     public int inet_addr(String addr)
     {
    	 // Exactly four dot-separated numbers are read; fewer parts throw, and values above 255
    	 // keep only their low byte after the cast.
    	 String [] str = addr.split("\\."); 


    	 int  a = Integer.parseInt(str[0]);
    	 int  b = Integer.parseInt(str[1]);
    	 int  c = Integer.parseInt(str[2]);
    	 int  d = Integer.parseInt(str[3]);
    	 
    	 ByteBuffer buf = ByteBuffer.allocate(4);  
    	 buf.order(ByteOrder.LITTLE_ENDIAN);
    	 
        buf.put((byte)a);  
        buf.put((byte)b);  
        buf.put((byte)c);  
        buf.put((byte)d);  
         
        buf.flip();
        
        return buf.getInt();
     }
     
     public int ntohs(int val)
     {
    	 
    	 ByteBuffer buf = ByteBuffer.allocate(2);  
         // putShort writes big-endian by default and the order only changes before the read, so
         // the two bytes come back swapped: 0x1227 becomes 0x2712.
         buf.putShort((short) val);  
         buf.flip();
         buf.order(ByteOrder.LITTLE_ENDIAN);
         
         // The mask gives an unsigned result in 0..65535; the upper 16 bits of val are discarded
         // by the short cast.
         return buf.getShort() & 0xFFFF;
     }
     
     public int htons(int val)
     {
    	 
    	 ByteBuffer buf = ByteBuffer.allocate(2);  
         // The same swap as ntohs: a big-endian write followed by a little-endian read.
         buf.putShort((short) val);  
         buf.flip();
         buf.order(ByteOrder.LITTLE_ENDIAN);
         
         return buf.getShort() & 0xFFFF;
     }
     
    
     public void example()
     {
    	 UtilityTools t  = new UtilityTools();
    	 String r = "";
    	 r += t.inet_ntoa(0x12ca8c0);
    	 r += t.ntohs(0x1227);
    	 
    	 Log.d("FcmSplash","example" + r);
     }
     
    
	/**
	 * Reads the raw int as unsigned 32-bit, e.g. -1 gives 4294967295, and non-negative values are
	 * returned unchanged.
	 */
	public static long GetUserID(int nRawUserID) {
		if (nRawUserID >= 0)
			return nRawUserID;
		else
			return ((long) nRawUserID & 0xFFFFFFFFL);
	}
     
    //通过提供无符号byte的转成uint
    public int b2uint(byte b)
    {
    	// Removes the sign extension, e.g. (byte)0xC0 gives 192 rather than -64.
    	return b & 0xff;
    }
    
    public int ushort2uint(short val)
    {
    	// Reads the short as unsigned, e.g. (short)0xFFFF gives 65535.
    	return val & 0xffff;
    }
}
