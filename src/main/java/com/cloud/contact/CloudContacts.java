/*
 * Reads, backs up, restores and deletes entries in the device contacts store through the Android
 * ContentResolver. Each read comes in two forms: one walks every contact and then queries its
 * phone rows, and the other reads name and number together from the phone table in a single query.
 * The backup methods write "name,number" lines into the shared strData field. restoreContacts
 * calls backupContacts first, so it can skip file lines that match that text. addContacts writes
 * new entries, and restore progress goes to the activity's sendToMain as messages.
 */
package com.cloud.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.rensabex.Platform;

import java.util.ArrayList;
import java.util.List;

public class CloudContacts {

	/**
	 * One name and number pair. A contact with several numbers yields one node per number, and the
	 * reading methods here always set mSelect to false.
	 */
	public static class ContactNode {
		public boolean mSelect;
		public String mName;
		public String mNumber;
	}

	public Context mContext = null;
	/**
	 * Text of the last backup, with one "name,number" line per phone number, each ending in a
	 * newline. It keeps its old value if a backup throws before the end.
	 */
	public String strData = "";

	public CloudContacts(Context context) {
		mContext = context;
	}

	public void deleteContacts() {
		Uri uri = RawContacts.CONTENT_URI;
		ContentResolver resolver = mContext.getContentResolver();
		// A plain delete through the provider only marks raw contacts as deleted for sync.
		resolver.delete(uri, null, null);
		
		String deleteUri = uri.toString();
		// With caller_is_syncadapter=true the provider removes the rows outright, and "_id>0"
		// matches each row with a positive id.
		deleteUri += "?caller_is_syncadapter=true";
		uri = Uri.parse(deleteUri);
		resolver.delete(uri, "_id>0", null);
	}

	/**
	 * Lists each contact and then queries its phone rows by contact id, making one node per
	 * number, so contacts without a number add nothing. Errors are printed, and the nodes gathered
	 * so far are returned.
	 */
	public List<ContactNode> getContactList() {
		List<ContactNode> list = new ArrayList<ContactNode>();
		Cursor cursor = null;
		Cursor idc = null;
		try {
			ContentResolver resolver = mContext.getContentResolver();
			idc = resolver.query(Uri.parse("content://com.android.contacts/contacts"), null, null, null, null);
			while (idc.moveToNext()) {
				String id = idc.getString(idc.getColumnIndex("_id"));
				String name = idc.getString(idc
						.getColumnIndex("display_name"));

				cursor = resolver.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + id, null, null);
				if (cursor == null)
					continue;
				while (cursor.moveToNext()) {
					// data1 is the column that holds the number in a phone data row.
					String number = cursor.getString(cursor.getColumnIndex("data1"));
					ContactNode node = new ContactNode();
					node.mSelect = false;
					node.mName = name;
					node.mNumber = number;
					list.add(node);
				}
				// Closed on each pass so that only the current contact's cursor is left for the
				// finally block.
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (idc != null) {
				idc.close();
			}
		}
		return list;
	}

	/**
	 * Gives the same result shape as getContactList from one query on the phone table, whose rows
	 * carry the display name, so no per-contact query is needed.
	 */
	public List<ContactNode> getContactListEx() {

		List<ContactNode> list = new ArrayList<ContactNode>();
		Cursor cursor = null;
		try {
			ContentResolver resolver = mContext.getContentResolver();
			final String[] NUM_PROJECTION = new String[] {
				Phone.CONTACT_ID,
				Phone.NUMBER,
				Phone.DISPLAY_NAME
			};
			cursor = resolver.query(Phone.CONTENT_URI, NUM_PROJECTION, null, null, null);

			while (cursor.moveToNext()) {
				cursor.getInt(0);
				String number = cursor.getString(1);
				String name = cursor.getString(2);
				ContactNode node = new ContactNode();
				node.mSelect = false;
				node.mName = name;
				node.mNumber = number;
				list.add(node);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Same walk as getContactList, but each number becomes a "name,number\n" line in strData
	 * instead of a node.
	 */
	public void backupContacts() {
		Cursor cursor = null;
		Cursor idc = null;
		try {
			StringBuffer sb = new StringBuffer();
			ContentResolver resolver = mContext.getContentResolver();
			idc = resolver.query(Uri.parse("content://com.android.contacts/contacts"), null, null, null, null);
			while (idc.moveToNext()) {
				String id = idc.getString(idc.getColumnIndex("_id"));
				String name = idc.getString(idc.getColumnIndex("display_name"));

				cursor = resolver.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + id, null, null);
				if (cursor == null)
					continue;
				while (cursor.moveToNext()) {
					String number = cursor.getString(cursor.getColumnIndex("data1"));
					sb.append(name);
					sb.append(",");
					sb.append(number);
					sb.append("\n");
				}
				cursor.close();
			}
			strData = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (idc != null) {
				idc.close();
			}
		}
	}

	/**
	 * Single-query form of backupContacts with the same line format.
	 */
	public void backupContactsEx() {
		Cursor cursor = null;
		try {
			StringBuffer sb = new StringBuffer();

			ContentResolver resolver = mContext.getContentResolver();
			final String[] NUM_PROJECTION = new String[] {
				Phone.CONTACT_ID,
				Phone.NUMBER,
				Phone.DISPLAY_NAME
			};
			cursor = resolver.query(Phone.CONTENT_URI, NUM_PROJECTION, null, null, null);

			while (cursor.moveToNext()) {
				cursor.getInt(0);
				String number = cursor.getString(1);
				String name = cursor.getString(2);
				sb.append(name);
				sb.append(",");
				sb.append(number);
				sb.append("\n");
			}
			strData = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Merges "name,number" lines from fileData into the store, adding only lines that do not
	 * appear exactly in a fresh backup.
	 */
	public void restoreContacts(String fileData) {
		String []linedata = fileData.split("\n");
		Message msg = Message.obtain();
		// Progress protocol on retProgress: arg1 0 gives the line count in arg2, arg1 1 gives the line
		// index in arg2 and the line text in obj, and arg1 2 means finished.
		msg.what = Platform.retProgress;
		// arg1 stays 0 from Message.obtain, which marks this as the line-count message.
		msg.arg2 = linedata.length;
		CloudContactsActivity.mInstance.sendToMain(msg);
		
		// Refreshes strData, so backdata holds the contacts as they stood before this restore, in
		// the same line format as the file.
		backupContacts();
		String []backdata = strData.split("\n");

		for (int i = 0; i < linedata.length; i ++) {
			// Lines without a comma, such as a blank trailing line, are skipped without a progress
			// message.
			if (linedata[i].indexOf(",") < 0) {		
				continue;
			}
			
			// The number follows the last comma, so a name may hold commas of its own.
			int comma = linedata[i].lastIndexOf(",");
			// For example, "A,B,555" gives comma 3, name "A,B" and number "555".
			String []contacts = { linedata[i].substring(0, comma), linedata[i].substring(comma + 1) };
			Log.e("SIP", "restoreContacts name : " + contacts[0] + " num : " + contacts[1]);
			
			// If the activity's main handler is gone, the restore stops at once and sends no
			// finished message.
			if (CloudContactsActivity.mInstance.mMainHandle != null) {
				msg = Message.obtain();
				msg.what = Platform.retProgress;
				msg.arg1 = 1;
				msg.arg2 = i;
				msg.obj = linedata[i];
				CloudContactsActivity.mInstance.sendToMain(msg);
			} else {
				return;
			}

			boolean bHasContact = false;
			for (int j = 0; j < backdata.length; j ++) {
				// The whole line must match, so a line that differs in any character, spaces
				// included, counts as new.
				if (backdata[j].contentEquals(linedata[i])) {
					bHasContact = true;
					break;
				}
			}

			if (bHasContact != true) {
				addContacts(contacts[0], contacts[1]);
			}
		}
		
		// Sent after the loop; arg1 2 marks the restore as finished.
		msg = Message.obtain();
		msg.what = Platform.retProgress;
		msg.arg1 = 2;
		CloudContactsActivity.mInstance.sendToMain(msg);
	}

	/**
	 * Returns true when a contact whose display name equals name has a phone row whose number
	 * equals num exactly. The walk stops at the first match.
	 */
	public boolean isHasContacts(String name, String num) {
		Cursor cursor = null;
		Cursor idc = null;
		boolean bHasContacts = false;
		try {
			ContentResolver resolver = mContext.getContentResolver();
			idc = resolver.query(Uri.parse("content://com.android.contacts/contacts"), null, null, null, null);
			while (idc.moveToNext()) {
				String id = idc.getString(idc.getColumnIndex("_id"));
				String displayname = idc.getString(idc.getColumnIndex("display_name"));

				if (name.equals(displayname)) {
					cursor = resolver.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + id, null, null);
					if (cursor == null)
						continue;
					while (cursor.moveToNext()) {
						String number = cursor.getString(cursor.getColumnIndex("data1"));
						if (number.contentEquals(num)) {
							bHasContacts = true;
							break;
						}
					}
					cursor.close();
					if (bHasContacts) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (idc != null) {
				idc.close();
			}
		}
		return bHasContacts;
	}

	/**
	 * Single-query form of isHasContacts, scanning the phone rows and comparing number and display
	 * name exactly.
	 */
	public boolean isHasContactsEx(String name, String num) {
		boolean bHasContacts = false;
		Cursor cursor = null;
		try {
			ContentResolver resolver = mContext.getContentResolver();
			final String[] NUM_PROJECTION = new String[] {
				Phone.CONTACT_ID,
				Phone.NUMBER,
				Phone.DISPLAY_NAME
			};
			cursor = resolver.query(Phone.CONTENT_URI, NUM_PROJECTION, null, null, null);

			while (cursor.moveToNext()) {
				cursor.getInt(0);
				String number = cursor.getString(1);
				String _name = cursor.getString(2);
				if (number.equals(num) && 
				    _name.equals(name)) {
					bHasContacts = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return bHasContacts;
	}

	/**
	 * Inserts an empty raw contact and takes its id from the returned URI. It then adds a
	 * structured-name row and a phone row, both pointing to that id.
	 */
	public void addContacts(String name, String num) {
		ContentValues values = new ContentValues();
		Uri rawContactUri = mContext.getContentResolver().insert(RawContacts.CONTENT_URI, values);
		// A null URI means no raw contact was created, so no data rows are written.
		if (rawContactUri == null) {
			return;
		}
		long rawContactId = ContentUris.parseId(rawContactUri);
		Log.i("SIP", "add contact id:" + rawContactId + " name:" + name + " phone:" + num);

		values.clear();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		// The whole name text is stored as the given name.
		values.put(StructuredName.GIVEN_NAME, name);
		mContext.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);

		values.clear();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, num);
		// Every number added this way is typed as mobile, whatever type it had before.
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		mContext.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		values.clear();
	}

}
