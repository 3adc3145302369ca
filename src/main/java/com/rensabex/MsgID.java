/*
 * Holds the numeric command IDs shared by the message code. They are grouped by prefix, each
 * prefix in its own range: 500s for SCMD, 1000s for CCMD, 2000s for PCMD, 3000s for MCMD, 4000s
 * for UCMD, and 5000 and up for ACMD, ICMD, XCMD, FCMD and WCMD. Every value is even and every
 * value is distinct.
 */
package com.rensabex;

public class MsgID
{
	static public final int ACMD_REGISTER = 5000;
	static public final int ACMD_LOGON = 5002;
	static public final int ACMD_VERIFY_LOGON = 5006;
	/**
	 * The message commands of several groups share the ending 08: 2008, 5008, 5208, 5408, 6008 and
	 * 7008.
	 */
	static public final int ACMD_MESSAGE = 5008;
	static public final int ACMD_CLOUD_CONTACTS = 5010;
	static public final int ACMD_CLOUD_NOTES = 5012;

	static public final int CCMD_DOWN_GROUP = 1010;
	static public final int CCMD_DOWN_FRIEND = 1012;
	static public final int CCMD_DOWN_ENTERPRISE = 1014;
	static public final int CCMD_DOWN_ONLINE = 1016;
	static public final int CCMD_USER_SET = 1018;
	static public final int CCMD_USER_GET = 1020;
	static public final int CCMD_ACTION_GROUP = 1022;
	static public final int CCMD_ACTION_FRIEND = 1024;
	static public final int CCMD_USER_CARD = 1026;
	/**
	 * This value sits out of numeric order within its group. Check new constants against all
	 * existing values, not just their neighbours, to avoid a collision.
	 */
	static public final int CCMD_ACTION_FIND = 1056;
	static public final int CCMD_FILE = 1032;
	static public final int CCMD_LEAVEWORD = 1034;
	static public final int CCMD_MDF_FACE = 1040;
	
	static public final int FCMD_MESSAGE = 6008;

	static public final int ICMD_MESSAGE = 5208;
	static public final int XCMD_MESSAGE = 5408;
	static public final int WCMD_MESSAGE = 7008;

	static public final int PCMD_ASK_FRIEND = 2000;
	static public final int PCMD_AGREE_FRIEND = 2002;
	static public final int PCMD_REFUSE_FRIEND = 2004;
	static public final int PCMD_MESSAGE = 2008;
	static public final int PCMD_MDF_FACE = 2010;
	static public final int PCMD_FILE = 2026;	
	static public final int PCMD_FOLDER = 2028;
	static public final int PCMD_STATUS = 2040;
	/**
	 * PCMD_INVITE is listed after PCMD_STATUS even though its value is smaller, so the listed
	 * order is not numeric.
	 */
	static public final int PCMD_INVITE = 2024;
	static public final int PCMD_SHORT_AUDIO = 2058;
	static public final int PCMD_SHORT_VIDEO = 2060;
	static public final int PCMD_CUSTOMDATA = 2056;

	static public final int MCMD_CHAT_LOGIN = 3002;
	static public final int MCMD_CHAT_VERIFY = 3004;
	static public final int MCMD_CHAT_MESSAGE = 3010;

	static public final int MCMD_ON_SHOW = 3022;
	static public final int MCMD_OFF_SHOW = 3024;
	static public final int MCMD_CHAT_MANAGER = 3016;
	static public final int MCMD_DEL_CHATROOM  = 3032;

	static public final int MCMD_DOWNLOAD_PIC  = 3042;
	static public final int MCMD_DOWN_ROOMAREA  = 3044;
	static public final int MCMD_DOWN_CHATROOM  = 3046;
	static public final int MCMD_CUSTOM_DATA  = 3068;
	
	static public final int UCMD_CLUSTER_MESSAGE = 4010;
	static public final int UCMD_DOWNLOAD_PIC  = 4034;
	static public final int UCMD_DOWN_CLUSTER  = 4048;
	static public final int UCMD_AGREE_CLUSTER = 4020;
	static public final int UCMD_CLUSTER_LEAVEWORD = 4036;
	static public final int UCMD_CUSTOM_DATA = 4062;
	
	static public final int SCMD_USER_ON = 502;
	static public final int SCMD_USER_OFF = 504;
	static public final int SCMD_CHAT_LOGON = 510;
	static public final int SCMD_CHAT_LOGOFF = 512;
	static public final int SCMD_BULLETIN = 500;
	static public final int SCMD_NOTIFY_USER = 530;
	static public final int SCMD_LEAVEWORD = 506;	
	static public final int SCMD_REPORT = 572;
	
}
