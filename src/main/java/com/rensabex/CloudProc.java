/*
 * Turns cloud replies into UI messages. processContacts handles a contacts reply and
 * processCloudNotes handles notes replies. The XML in pBuf is parsed through XmlFactory, where -1
 * means failure. Notes results are stored in CloudNoteManager before the open activity, if any, is
 * told through its handler. Header fields pick the branch and carry the target ID, so the handler
 * reads results from CloudNoteManager or from the message object.
 */
package com.rensabex;

import android.os.Message;
import android.util.Log;

import com.cloud.contact.CloudContactsActivity;
import com.cloud.note.CloudNoteActivity;
import com.cloud.note.CloudNoteManager;
import com.cloud.note.CloudNotesTreeAdapter;

import java.util.ArrayList;

public class CloudProc
{	
	public static int processContacts(Platform.MsgHDR hdr, String pBuf)
	{
		Log.d("SIP", "processContacts contacts list : " + pBuf);
		// Nothing is parsed when no contacts activity is open, so the reply is dropped rather than
		// cached.
		if(CloudContactsActivity.mInstance == null)
			return 0;
		
		ArrayList<String> lstContacts = new ArrayList<String>();
		if(-1 == XmlFactory.process_contacts(pBuf, lstContacts) || lstContacts.size() == 0)
			return 0;
		
		// Only the first parsed contact string reaches the activity, under code 5. Any later
		// entries in the list are discarded.
		Message msg = Message.obtain(); 
		msg.what = 5;
		msg.obj = lstContacts.get(0);
		CloudContactsActivity.mInstance.sendToMain(msg); 
		
		return 0;
	}

	public static int processCloudNotes(Platform.MsgHDR hdr, String pBuf)
	{
		// dwCommon picks the kind of reply: 0 for note classes, 1 for the items under dwToID, 3
		// for query results, and any other value for a single item.
		if(hdr.dwCommon == 0)
		{
			ArrayList<PublicObject.NoteClass> lstClasses = new ArrayList<PublicObject.NoteClass>();
			if(-1 == XmlFactory.process_note_class(pBuf, lstClasses))
			{
				if(CloudNoteActivity.mInstance != null)
				{
					Message msg = Message.obtain(); 
					msg.what = Platform.retNoteClasses;
					// An arg1 of 1 tells the activity that class parsing failed. The success path
					// below sends 0 instead.
					msg.arg1 = 1;
					CloudNoteActivity.mInstance.mMainHandle.sendMessage(msg); 
				}
				
				return 0;
			}

			Log.d("SIP", "processCloudNotes classess list : " + pBuf);
			// Classes are stored even when no activity is open, so a screen opened later can still
			// read them.
			CloudNoteManager.addNoteClasses(lstClasses);
			
			if(CloudNoteActivity.mInstance == null)
				return 0;
			
			Message msg = Message.obtain(); 
			msg.what = Platform.retNoteClasses;
			msg.arg1 = 0;
			CloudNoteActivity.mInstance.mMainHandle.sendMessage(msg); 			
		}
		else if(hdr.dwCommon == 1)
		{			
			Log.d("SIP", "processCloudNotes items list : " + pBuf);
			
			ArrayList<CloudNotesTreeAdapter.BookItem> lstItems = new ArrayList<CloudNotesTreeAdapter.BookItem>();
			if(-1 == XmlFactory.process_note_items(pBuf, lstItems))
				return 0;
			
			// The true flag is passed through unchanged to CloudNoteManager. Items are stored
			// before the activity is notified, and the message carries only the owner ID in arg1.
			CloudNoteManager.addNoteItems(hdr.dwToID, lstItems, true);
			
			if(CloudNoteActivity.mInstance == null)
				return 0;
			//handle msg
			Message msg = Message.obtain(); 
			msg.arg1 = hdr.dwToID;
			msg.what = Platform.retNoteItems;
			CloudNoteActivity.mInstance.mMainHandle.sendMessage(msg); 
		}
		else if(hdr.dwCommon == 3)
		{
			ArrayList lstItems = new ArrayList();
			if(-1 == XmlFactory.process_query_note(pBuf, lstItems))
				return 0;
			
			if(CloudNoteActivity.mInstance != null)
			{
				Message msg = Message.obtain(); 
				msg.arg1 = hdr.dwToID;
				msg.what = Platform.retNoteItems;
				// Query results are not stored in CloudNoteManager; they travel as msg.obj. An
				// arg2 of 1 marks them apart from a plain retNoteItems item list, which leaves
				// arg2 at 0.
				msg.arg2 = 1;
				msg.obj = lstItems;
				CloudNoteActivity.mInstance.mMainHandle.sendMessage(msg); 
			}

			Log.d("SIP", "processCloudNotes query note list : " + lstItems.size());
		}
		else
		{
			Log.d("SIP", "processCloudNotes item : " + pBuf);
			
			ArrayList<String> lstItems = new ArrayList<String>();
			if(-1 == XmlFactory.process_note_item(pBuf, lstItems))
				return 0;
			
			// At least two strings are needed because the first two become the arguments to
			// addBookItem. With fewer, the reply is ignored.
			if(lstItems.size() < 2)
				return 0;
				
			CloudNoteManager.addBookItem(hdr.dwToID, lstItems.get(0), lstItems.get(1), true);
		
			if(CloudNoteActivity.mInstance == null)
				return 0;
			//handle msg
			Message msg = Message.obtain(); 
			msg.arg1 = hdr.dwToID;
			// Only the first string goes back to the activity, together with the owner ID in arg1.
			msg.obj = lstItems.get(0);
			msg.what = Platform.retNoteItem;
			CloudNoteActivity.mInstance.mMainHandle.sendMessage(msg); 
		}
		
		return 0;
	}
}
