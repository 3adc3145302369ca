/*
 * Shows cloud notes as an expandable tree, with note classes as groups and note titles as
 * children, and routes every create, edit, delete, download and search request through Platform
 * before changing local state. On start, a background thread either loads cached classes from disk
 * or asks Platform to download them; results come back as messages to mMainHandle, which fills the
 * adapter on the main thread. Group and child clicks load cached lists and note bodies from files
 * under Platform.mFilePath/note, or else request downloads. Clicks and long-presses store the
 * current row in adapter.mSelectGroup and adapter.mSelectItem, and the buttons and context menu
 * read that selection. Server changes apply to CloudNoteManager and the adapter only when Platform
 * returns 0.
 */
package com.cloud.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.CaldeDor.R;
import com.cloud.note.CloudNotesTreeAdapter.BookItem;
import com.cloud.note.CloudNotesTreeAdapter.TreeNode;
import com.rensabex.Platform;
import com.rensabex.PublicObject.NoteQuery;
import com.rensabex.UtilityTools;
import com.main.CaldeDor;

import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CloudNoteActivity extends Activity
{
	/**
	 * Set in onCreate to the latest instance; the background thread and the click handlers reach
	 * mMainHandle through it, so it must be set before that thread starts.
	 */
	public static CloudNoteActivity mInstance;
	/**
	 * Owns the tree nodes and the current selection; every action method reads mSelectGroup and
	 * mSelectItem from it rather than taking parameters.
	 */
	CloudNotesTreeAdapter adapter;
	ExpandableListView expandableList;
	/**
	 * The button's label also acts as a mode flag: while it reads the download label, btnMdf
	 * downloads the selected note, and otherwise it edits. Group and child clicks switch the
	 * label.
	 */
	public Button mBtnMdf;
	/**
	 * The menu ids run consecutively from Menu.FIRST; onContextItemSelected switches on them, so
	 * they must stay distinct.
	 */
	final int MENU_MDF_BOOK = Menu.FIRST;
	final int MENU_DEL_BOOK = Menu.FIRST + 1;
	final int MENU_ADD_CLASS = Menu.FIRST + 2;
	final int MENU_MDF_CLASS = Menu.FIRST + 3;
	final int MENU_DEL_CLASS = Menu.FIRST + 4;
	final int MENU_ADD_BOOK = Menu.FIRST + 5;
	final int MENU_REFRESH_CLASS = Menu.FIRST + 6;
	final int MENU_REFRESH_NOTES = Menu.FIRST + 7;
	public int mMenuType =-1;	
	/**
	 * Starts this screen from the main app's activity with an empty Bundle under "key"; CLEAR_TOP
	 * removes any activities above an existing instance instead of stacking a second one.
	 */
	public static void showCloudNote()
	 {
		Bundle param = new Bundle();
		Intent bookIntent = new Intent(CaldeDor.mInstance,CloudNoteActivity.class);			
	    bookIntent.putExtra("key", param);
	    bookIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    CaldeDor.mInstance.startActivity(bookIntent);
	 }	
	/**
	 * Runs on the main thread, so background work hands results here to touch the adapter. Codes:
	 * retNoteClasses means classes are ready; retNoteItems means a group's items (arg2 0, group id
	 * in arg1) or search results (arg2 1, list in obj); retNoteItem opens one note (group id in
	 * arg1, name in obj).
	 */
	public Handler mMainHandle = new Handler() 
	{
		@Override
		public void handleMessage(Message msg)
		{	
			// Message codes not listed here are ignored apart from the base-class call.
			switch(msg.what)
			{
			case Platform.retNoteItem:
				handleItem(msg);
				break;
			case Platform.retNoteItems:
				handleItems(msg);
				break;
			case Platform.retNoteClasses:
				handleDownloadClass(msg);
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	/**
	 * An arg1 of 1 means the download failed, so the tree is left as is. Otherwise one node is
	 * appended per entry in CloudNoteManager.mNoteClass, followed by the default class. Nodes are
	 * appended, not replaced, which is why refreshClasses empties the adapter before requesting a
	 * new class list.
	 */
	void handleDownloadClass(Message msg)
	{
		if(msg.arg1 == 1)
		{
			CaldeDor.mInstance.showToast("下载分类失败");
			return;
		}
		String debug = "download note classes++++++++++++++++++++";
		Log.d("SIP",debug);
		Set<Map.Entry<Integer, String>> noteClasses = CloudNoteManager.mNoteClass.entrySet();
		for (Entry<Integer, String> entry : noteClasses)
		{
			CloudNotesTreeAdapter.TreeNode node = new CloudNotesTreeAdapter.TreeNode();
			// A new class node starts with mDownload false, so its first expansion loads its note
			// list.
			node.mDownload = false;
			node.mGroupID = entry.getKey();
			node.mName = entry.getValue();
			
			adapter.treeNodes.add(node);
			
			debug = "download note classes" + adapter.treeNodes.size();
			Log.d("SIP",debug);
		}
		
		// The default class always gets group id 0 and is added last. delNoteClass and
		// mdfNoteClass refuse id 0, and the cache loader in onCreate skips id 0 so this node is
		// never duplicated.
		CloudNotesTreeAdapter.TreeNode node = new CloudNotesTreeAdapter.TreeNode();
		node.mDownload = false;
		node.mGroupID = 0;
		node.mName = "默认分类";
		
		adapter.treeNodes.add(node);
		
		adapter.notifyDataSetChanged();
	}
	/**
	 * With arg2 0 (Message.obtain leaves it 0 unless set, as in the group-click path), the group
	 * named by arg1 gets its item list from CloudNoteManager. With arg2 1, the list in obj holds
	 * search results and goes to the selection dialog.
	 */
	void handleItems(Message msg)
	{
		if(msg.arg2 == 0)
		{
			int gid = msg.arg1;
			ArrayList<CloudNotesTreeAdapter.BookItem> items = CloudNoteManager.getNoteItems(gid);
			TreeNode tn = adapter.getGroupById(gid);
			// This replaces the node's list outright instead of merging, so any items added to it
			// earlier are dropped.
			tn.mItems = items;
			adapter.notifyDataSetChanged();					
		}
		else if(msg.arg2 == 1)
		{
			ArrayList<NoteQuery> noteItems = (ArrayList<NoteQuery>)msg.obj;
			mInstance.queryItems(noteItems);
		}		
	}
	/**
	 * Takes the note body that CloudNoteManager holds for group arg1 and title obj, and opens it
	 * read-only in CloudNoteRead with mode 2.
	 */
	void handleItem(Message msg)
	{
		String item = (String)msg.obj;
		
		int gid = msg.arg1;
		String noteMessage = CloudNoteManager.getBookItem(gid, item);
		int brace= noteMessage.indexOf("}");
		// For example, "{x:1}text" has its brace at index 4, so substring(5) leaves "text"; a body
		// with no '}' is passed on whole.
		if(brace>=0)//strip everything up to and including the first '}'
		{
			noteMessage = noteMessage.substring(brace+1);
		}
		Intent bookIntent = new Intent(this,CloudNoteRead.class);
		
		Bundle param = new Bundle();
		param.putInt("mode", 2);
		param.putString("Name", item);
		param.putString("Message", noteMessage);
		
	    bookIntent.putExtra("key", param);
	    bookIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    this.startActivity(bookIntent);
	}
	/**
	 * Asks for a search term and passes it to Platform; handleItems shows the reply as a list.
	 */
	void btnFind()
	{
		final EditText inputName = new EditText(this);
		new AlertDialog.Builder(this)  
        .setTitle("查找")  
        .setIcon(android.R.drawable.ic_dialog_info)                
        .setView(inputName)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
                String find = inputName.getText().toString();
                // An empty term sends no query.
                if(find.length() <=0)
                {
                	return;
                }
                              
            	Platform.mInstance.query_note_item(find);                    
            	
                dialog.dismiss();
            }  
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {   
                dialog.dismiss();
            }
        }).show();
	}
	/**
	 * Selecting an entry closes the list and acts at once: index 0 creates a note in the selected
	 * class, index 1 creates a class. The preselected index 0 does nothing until it is tapped.
	 */
	void btnAdd()
	{
		 new AlertDialog.Builder(this)  
	        .setTitle("新建")  
	        .setIcon(android.R.drawable.ic_dialog_info)                
	        .setSingleChoiceItems(new String[] {"新建笔记","新建分类" }, 0,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                       dialog.dismiss();
		                       if(which == 0)
		                       {
		                    	   addNoteItem();
		                       }
		                       else
		                       {
		                    	   addNoteClass();
		                       }
		                    }
		                }
		            )
	        .setNegativeButton("取消", new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int which) {   
	                dialog.dismiss();
	            }
	        }).show();
	}
	/**
	 * The selected item must be a child here. Only a child click sets the download label, and it
	 * records that child as the selection first.
	 */
	void btnMdf()
	{
		if(mBtnMdf.getText().toString().contentEquals("下载"))
		{
			TreeNode tn = (TreeNode)adapter.getGroup(adapter.mSelectGroup);
			// Already marked as downloaded, so a second tap does nothing.
			if(tn.mItems.get(adapter.mSelectItem).mDownload)
			{
				return;
			}
			
			// The flag is set before the Platform call and reset on failure, so repeated taps
			// during a download don't start another one.
			tn.mItems.get(adapter.mSelectItem).mDownload = true;
			String iName = tn.mItems.get(adapter.mSelectItem).mName;
			
			if(0 == Platform.mInstance.download_note_item(tn.mGroupID,iName))
			{
				CaldeDor.mInstance.showToast("下载完成");
				// After a successful download the label switches back, so the next tap edits the
				// note.
				mBtnMdf.setText("修改");
			}
			else
			{
				tn.mItems.get(adapter.mSelectItem).mDownload = false;
				CaldeDor.mInstance.showToast("下载失败");
			}
		}
		else
		{
			// Edit mode: with no group selected nothing happens; a selected child is edited as a
			// note, and a group alone is edited as a class.
			if(adapter.mSelectGroup <0)
			{
				return;
			}
			
			if(adapter.mSelectItem >=0)
			{
				mdfBookItem();
			}
			else
			{
				mdfNoteClass();
			}
		}
		
	}
	/**
	 * Uses the same dispatch as edit mode: a selected child deletes that note, a group alone
	 * deletes the class, and no selection does nothing.
	 */
	void btnDel()
	{
		if(adapter.mSelectGroup <0)
		{
			return;
		}
		
		if(adapter.mSelectItem >=0)
		{
			delBookItem();
		}
		else
		{
			delNoteClass();
		}
	}
	void btnBack()
	{
		this.finish();
	}	
	
	/**
	 * One listener serves all five toolbar buttons by view id; other ids are ignored.
	 */
	private OnClickListener clickListener = new OnClickListener() {
	    public void onClick(View v) {
	    	switch(v.getId())
	    	{
	    	case R.id.btnFind:
	    		btnFind();
	    		break;
	    	case R.id.btnAdd:
	    		btnAdd();
	    		break;
	    	case R.id.btnMdf:
	    		btnMdf();
	    		break;
	    	case R.id.btnDel:
	    		btnDel();
	    		break;
	    	case R.id.btnBack:
	    		btnBack();
	    		break;
	    	}
	    }
	};
	OnChildClickListener stvClickEvent = new OnChildClickListener()
	{
		// Shows the group and child positions in a toast and returns false, leaving the click to
		// the list's default handling.
		public boolean onChildClick(ExpandableListView listView, View childView,int groupPosition, int childPosition, long rowId) 
		{
			String debug = "parent id:" + String.valueOf(groupPosition) + ",children id:" + String.valueOf(childPosition);
			
			CaldeDor.mInstance.showToast(debug);
			return false;
		}
	};
	/**
	 * Creates the adapter, binds and styles the list, and installs the group-click, child-click
	 * and context-menu handlers.
	 */
	void initExpandableList()
	{
		adapter = new CloudNotesTreeAdapter(this);
		
		expandableList = (ExpandableListView) findViewById(R.id.ExpandableListView01);
		expandableList.setAdapter(adapter);
		expandableList.setGroupIndicator(getResources().getDrawable(R.drawable.expander_ic_folder));
		// A transparent cache hint lets the list background show through while the list scrolls.
		expandableList.setCacheColorHint(0); 
		expandableList.setDivider(null);
		// A group click selects the group with child -1 and returns false, so the list still
		// expands or collapses it.
		expandableList.setOnGroupClickListener(new OnGroupClickListener()
	    {	
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id)
			{
				
				adapter.setSelectItem(groupPosition, -1);
				final TreeNode tn = (TreeNode)adapter.getGroup(groupPosition);
				
				// A node's list is loaded only once, because mDownload is set true on both paths.
				// The cached file holds ';'-separated titles: "a;b;" gives two items, "a" and "b",
				// since split drops trailing empty strings. A missing or empty file sends a
				// download request instead.
				if(!tn.mDownload)
				{
					final String sPath = Platform.mFilePath + "/note";
					String filename = sPath + "/" + tn.mGroupID + ".data";
					String sContent = UtilityTools.readFile(filename);
					if((sContent == null) || (sContent.length() == 0))
					{
						tn.mDownload = true;
						Platform.mInstance.download_note_items(tn.mGroupID);
					}
					else
					{
						tn.mDownload = true;
						String[] items = sContent.split(";");						
						ArrayList<BookItem> bookItems = new ArrayList<BookItem>();
						for(int i =0;i<items.length;i++)
						{
							BookItem bi = new BookItem();
							bi.mDownload = false;
							bi.mName = items[i];
							
							bookItems.add(bi);
							
						}
						// The titles are registered with CloudNoteManager before the message is
						// posted, because handleItems fetches them back from there by group id.
						CloudNoteManager.addNoteItems(tn.mGroupID,bookItems,false);
						Message msg = Message.obtain();
						msg.arg1 = tn.mGroupID;
						msg.what = Platform.retNoteItems;
						CloudNoteActivity.mInstance.mMainHandle.sendMessage(msg);
					}
				}				
				
				mBtnMdf.setText("修改");
				return false;
			}
	    });
		// 点击子节点时触发事件      
		 expandableList.setOnChildClickListener(new OnChildClickListener()
		 {
			@Override
			public boolean onChildClick(ExpandableListView listView, View childView,
					int groupPosition, int childPosition, long rowId) 
			{
				adapter.setSelectItem(groupPosition, childPosition);
				final TreeNode tn = (TreeNode)adapter.getGroup(groupPosition);
				String iName = tn.mItems.get(childPosition).mName;
				
				final String sPath = Platform.mFilePath + "/note";
				String filename = sPath + "/" + tn.mGroupID + iName +".data";
				
				String sContent = UtilityTools.readFile(filename);
				// With no cached body, an item not yet downloaded only switches the button to the
				// download label. An item already downloaded is opened from the content
				// CloudNoteManager holds.
				if((sContent == null) || (sContent.length() <=0))
				{
					if(!tn.mItems.get(childPosition).mDownload)
					{
						mBtnMdf.setText("下载");
						return false;
					}
					mBtnMdf.setText("修改");
					Message msg = Message.obtain();
					msg.arg1 = tn.mGroupID;
					msg.obj = iName;
					msg.what = Platform.retNoteItem;
					CloudNoteActivity.mInstance.mMainHandle.sendMessage(msg);
					return false;
				}
				
				// A cached body is loaded into CloudNoteManager and the item is marked as
				// downloaded; handleItem then reads it back and opens it.
				tn.mItems.get(childPosition).mDownload = true;
				CloudNoteManager.addBookItem(tn.mGroupID, iName, sContent,false);
				mBtnMdf.setText("修改");
				Message msg = Message.obtain();
				msg.arg1 = tn.mGroupID;
				msg.obj = iName;
				msg.what = Platform.retNoteItem;
				CloudNoteActivity.mInstance.mMainHandle.sendMessage(msg);
				return false;
			}
		 });
		 
 		expandableList.setOnCreateContextMenuListener(new OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo)
			{
				ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)menuInfo;
				// The packed position encodes whether the long-pressed row is a child, a group or
				// empty space, and which group and child it is.
				int iType = ExpandableListView.getPackedPositionType(info.packedPosition);
				if(iType == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
				{
					int iGroup = ExpandableListView.getPackedPositionGroup(info.packedPosition);
					int iItem = ExpandableListView.getPackedPositionChild(info.packedPosition);
					adapter.setSelectItem(iGroup, iItem);
					
					menu.setHeaderTitle("云笔记");
					menu.add(0, MENU_MDF_BOOK, 0, "修改笔记");
					menu.add(0, MENU_DEL_BOOK, 0, "删除笔记");	
				}
				else if(iType == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
				{
					int iGroup = ExpandableListView.getPackedPositionGroup(info.packedPosition);
					adapter.setSelectItem(iGroup, -1);
					
					menu.setHeaderTitle("云笔记");
					menu.add(0, MENU_ADD_CLASS, 0, "新增分类");
					menu.add(0, MENU_MDF_CLASS, 0, "修改分类");
					menu.add(0, MENU_DEL_CLASS, 0, "删除分类");
					menu.add(0, MENU_ADD_BOOK, 0, "新增笔记");				
					menu.add(0, MENU_REFRESH_CLASS, 0, "刷新分类");	
					menu.add(0, MENU_REFRESH_NOTES, 0, "刷新笔记");	
				}
				else if(iType == ExpandableListView.PACKED_POSITION_TYPE_NULL)
				{
					adapter.setSelectItem(-1, -1);
					
					menu.setHeaderTitle("云笔记");
					menu.add(0, MENU_ADD_CLASS, 0, "新增分类");
				}				
			}
		});
 		
 		// registerForContextMenu makes the activity itself the view's context menu listener,
 		// replacing the listener set just above. onCreateContextMenu below selects the
 		// long-pressed row first, then builds the menu from the selection.
 		registerForContextMenu(this.expandableList);
	}
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The order matters here: the layout must be set before any findViewById call, mInstance
        // must be set before the thread posts through it, and the adapter must exist before the
        // handler fills it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_note_main);
        mInstance = this;
        
        initExpandableList();
        
        Button btnFind = (Button)findViewById(R.id.btnFind);
        btnFind.setOnClickListener(clickListener);
        
        Button btnAdd = (Button)findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(clickListener);
        
        ImageView btnBack = (ImageView)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(clickListener);
        
        mBtnMdf = (Button)findViewById(R.id.btnMdf);
        mBtnMdf.setOnClickListener(clickListener);
        
        Button btnDel = (Button)findViewById(R.id.btnDel);
        btnDel.setOnClickListener(clickListener);   
        
        // Loads the class list off the main thread. A missing or empty class.data asks Platform to
        // download it; a cached list is loaded into CloudNoteManager, then retNoteClasses is
        // posted with arg1 0, which takes the success path.
        Runnable runnable = new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
        		String debug = "download note class !!!!!!!!!";
        		Log.d("SIP",debug);        		
        		String sFile = Platform.mFilePath + "/note/class.data";
        		String sContent = UtilityTools.readFile(sFile);
        		if((sContent == null) || (sContent.length() ==0))
        		{
        			Platform.mInstance.download_note_class();
        		}
        		else
        		{        			
        			// The cached format is "id:name" pairs separated by ';', so "5:Work;7:Home"
        			// adds classes 5 and 7.
        			String[] classes = sContent.split(";");
        			
        			for(int i=0;i<classes.length;i++)
        			{
        				int colon = classes[i].indexOf(":");
        				// Every entry must contain ':'. The id is the text before the first colon
        				// and the name is all text after it, so a name may itself contain colons.
        				int gid = UtilityTools.strToInt(classes[i].substring(0, colon));
        				// Id 0 is skipped because handleDownloadClass always adds the default
        				// class with that id.
        				if(gid ==0)
        					continue;
        				CloudNoteManager.addNoteClass(gid,classes[i].substring(colon+1));
        			}
        			
        			Message msg = Message.obtain();
        			msg.what = Platform.retNoteClasses;
                	CloudNoteActivity.mInstance.mMainHandle.sendMessage(msg);
        		}
    			
    		}
    	};
    	Thread thread = new Thread(runnable);
        thread.start();
        
        // Skin indexes 0 to 3 each choose a title-bar drawable; any other index keeps main_title0.
        int resIdTitleBar = R.drawable.main_title0;
        int skinIdx = CaldeDor.mSkinIdx;
        if(skinIdx == 0)
        {
        	resIdTitleBar = R.drawable.main_title0;
        }
        else if(skinIdx == 1)
        {
        	resIdTitleBar = R.drawable.main_title1;
        }
        else if(skinIdx == 2)
        {
        	resIdTitleBar = R.drawable.main_title2;
        }
        else if(skinIdx == 3)
        {
        	resIdTitleBar = R.drawable.main_title3;
        }
        
        LinearLayout layout = (LinearLayout)findViewById(R.id.relativeLayoutTitle);
        // A layout without this view keeps its existing title background.
        if(layout != null)
        {
        	layout.setBackgroundResource(resIdTitleBar);
        }
    }
    
    /**
     * Records the long-pressed row as the selection, then builds the menu from that selection. A
     * null menuInfo is treated as no row, which decodes to group -1 and child -1. A group row
     * gives child -1, and a child row gives both indexes.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    		ContextMenuInfo menuInfo)
	{
		long pos = menuInfo == null ? ExpandableListView.PACKED_POSITION_VALUE_NULL : ((ExpandableListContextMenuInfo)menuInfo).packedPosition;
		adapter.setSelectItem(ExpandableListView.getPackedPositionGroup(pos), ExpandableListView.getPackedPositionChild(pos));
		// Notes get edit and delete, classes get the full class menu, and empty space offers only
		// the add-class entry.
		if(adapter.mSelectGroup >= 0)
		{		
			if(adapter.mSelectItem >=0)
			{
				menu.setHeaderTitle("云笔记");
				menu.add(0, MENU_MDF_BOOK, 0, "修改笔记");
				menu.add(0, MENU_DEL_BOOK, 0, "删除笔记");	
			}
			else
			{			
				menu.setHeaderTitle("云笔记");
				menu.add(0, MENU_ADD_CLASS, 0, "新增分类");
				menu.add(0, MENU_MDF_CLASS, 0, "修改分类");
				menu.add(0, MENU_DEL_CLASS, 0, "删除分类");
				menu.add(0, MENU_ADD_BOOK, 0, "新增笔记");
				menu.add(0, MENU_REFRESH_CLASS, 0, "刷新分类");	
				menu.add(0, MENU_REFRESH_NOTES, 0, "刷新笔记");	
			}
		}
		else
		{
			menu.setHeaderTitle("云笔记");
			menu.add(0, MENU_ADD_CLASS, 0, "新增分类");
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
    
    /**
     * Each action reads the selection recorded in onCreateContextMenu. Every item, including
     * unknown ids, is reported as handled.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
    {
    	switch(item.getItemId())
		{
			case MENU_MDF_BOOK:
			{	
				mdfBookItem();
			}
			break;
			case MENU_DEL_BOOK:
			{
				delBookItem();
			}
			break;
			case MENU_ADD_CLASS:
			{
				addNoteClass();
			}
			break;
			case MENU_MDF_CLASS:
			{
				mdfNoteClass();
			}
			break;
			case MENU_DEL_CLASS:
			{
				delNoteClass();
			}
			break;
			case MENU_ADD_BOOK:
			{
				addNoteItem();
			}
			break;
			case MENU_REFRESH_CLASS:
			{
				refreshClasses();
			}
			break;
			case MENU_REFRESH_NOTES:
			{
				refreshNoteItems();
			}
			break;
		}
    	return true;
	}
    
    /**
     * A group must be selected; btnDel and the group context menu call this only when mSelectGroup
     * is at least 0.
     */
    public void delNoteClass()
	{
		TreeNode tn = (TreeNode)adapter.getGroup(adapter.mSelectGroup);
		if(tn.mGroupID ==0)
		{
			CaldeDor.mInstance.showToast("系统分类不能删除");
    		return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		builder.setTitle("您真要删除此分类码？不可恢复");  
 		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
 		{  
 				public void onClick(DialogInterface dialog, int which)
 				{  	
 					// The group is read again when the user confirms, and the server delete comes
 					// first. Only a result of 0 removes the class from CloudNoteManager and the
 					// tree and rewrites the cached class file; any other result leaves everything
 					// unchanged with no message.
 					TreeNode tn = (TreeNode)adapter.getGroup(adapter.mSelectGroup); 					
 					if(0 == Platform.mInstance.delete_note_class(tn.mGroupID))
 					{
 						CloudNoteManager.delNoteClass(tn.mGroupID);
	 					adapter.deleteGroup(tn.mGroupID);	 				
		 				adapter.notifyDataSetChanged();
		 				
		 				CloudNoteManager.writeNoteClasses();	
 					}
 				}  
 		});  
 		builder.setNeutralButton("取消", new DialogInterface.OnClickListener() 
 		{  
 				public void onClick(DialogInterface dialog, int which)
 				{  
 					dialog.dismiss();  
 				}  
 		});  
 		
 		builder.show();
	}
    
    /**
     * Asks for a name, takes a new class id from CloudNoteManager, and uploads the class. Only a
     * result of 0 adds it to the class map, appends a tree node and rewrites the cached class
     * file.
     */
    public void addNoteClass()
	{
		final EditText inputName = new EditText(this);
		
		new AlertDialog.Builder(this)  
        .setTitle("新建分类")  
        .setIcon(android.R.drawable.ic_dialog_info)                
        .setView(inputName)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) 
            {  
                dialog.dismiss();  	
                String name = inputName.getText().toString();
                
                int gid = CloudNoteManager.getNoteClassID();
                 
                if(0L == Platform.mInstance.upload_note_class(gid,name))
                {                        	
                	CloudNoteManager.mNoteClass.put(gid,name);
                	//增加分类
                	CloudNotesTreeAdapter.TreeNode tn = new CloudNotesTreeAdapter.TreeNode();
                	tn.mGroupID = gid;
                	tn.mName = name;
                	
                	adapter.treeNodes.add(tn);
                	adapter.notifyDataSetChanged();
                	CloudNoteManager.writeNoteClasses();
                }
            }  
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {   
                dialog.dismiss();
            }
        }).show();
		
	}
	
	/**
	 * Edits the selected class name, prefilled with the current name. The class id stays the same,
	 * and the local map, tree node and class file change only after Platform returns 0 for the
	 * rename.
	 */
	public void mdfNoteClass()
	{
		if(adapter.mSelectGroup < 0)
		{
			return;
		}
		final TreeNode tn = (TreeNode)adapter.getGroup(adapter.mSelectGroup);
		if(tn.mGroupID ==0)
		{
			CaldeDor.mInstance.showToast("系统分类不能修改");
    		return;
		}
    	final EditText inputServer = new EditText(this);
    	inputServer.setText(tn.mName); 
		new AlertDialog.Builder(this)  
        .setTitle("修改分类")  
        .setIcon(android.R.drawable.ic_dialog_info)                
        .setView(inputServer)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();  	
                String name = inputServer.getText().toString();
                
                
                if(0L == Platform.mInstance.modify_note_class(tn.mGroupID,name))
                {                        	
                	CloudNoteManager.mdfNoteClass(tn.mGroupID,name);                        	
                	
                	adapter.modifyGroup(tn.mGroupID, name);
                	adapter.notifyDataSetChanged();	 				
	 				
					CloudNoteManager.writeNoteClasses();
                }
            }  
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {   
                dialog.dismiss();
            }
        }).show();
	}
    
    /**
     * Opens the note editor in mode 0 (new note) for the selected class, passing its group id.
     */
    public void addNoteItem()
	{
		if(adapter.mSelectGroup < 0)
		{
			return;
		}
		TreeNode tn = (TreeNode)adapter.getGroup(adapter.mSelectGroup);
		
		Intent bookIntent = new Intent(this,CloudNoteItem.class);
		
		Bundle param = new Bundle();
		param.putInt("mode", 0);
		param.putInt("GroupID", tn.mGroupID);
		
	    bookIntent.putExtra("key", param);
	    bookIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    this.startActivity(bookIntent);
	}
	
	/**
	 * Opens the selected note in the editor in mode 1, passing its group id, title and body. A
	 * note not yet downloaded gets a prompt to download it first, and a body CloudNoteManager
	 * doesn't hold opens nothing.
	 */
	public void mdfBookItem()
	{
		if(adapter.mSelectItem == -1)
		{
			return;
		}
		TreeNode tn = (TreeNode)adapter.getGroup(adapter.mSelectGroup);
		BookItem bi = (BookItem)adapter.getChild(adapter.mSelectGroup, adapter.mSelectItem);
		
		if(!bi.mDownload)
		{
			CaldeDor.mInstance.showToast("请点击下载按钮下载此笔记后，才能进行修改");
			return;
		}
		
		String noteMessage = CloudNoteManager.getBookItem(tn.mGroupID, bi.mName);
		if(noteMessage ==null)
			return;
		
		int brace= noteMessage.indexOf("}");
		// The body is trimmed through the first '}' here, exactly as in handleItem.
		if(brace>=0)//strip everything up to and including the first '}'
		{
			noteMessage = noteMessage.substring(brace+1);
		}
		
		Intent bookIntent = new Intent(this,CloudNoteItem.class);
		
		Bundle param = new Bundle();
		param.putInt("mode", 1);
		param.putInt("GroupID", tn.mGroupID);
		param.putString("Title", bi.mName);
		param.putString("Message", noteMessage);
		
	    bookIntent.putExtra("key", param);
	    bookIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    this.startActivity(bookIntent);
		
	}
	/**
	 * Both a group and a child must be selected. After confirmation the note is deleted on the
	 * server first; only a result of 0 removes it from CloudNoteManager and the tree.
	 */
	public void delBookItem()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		builder.setTitle("您真要删除此笔记吗？不可恢复");  
 		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
 		{  
 			public void onClick(DialogInterface dialog, int which)
 			{  	
 				TreeNode tn = (TreeNode)adapter.getGroup(adapter.mSelectGroup);
 				BookItem bi = (BookItem)adapter.getChild(adapter.mSelectGroup, adapter.mSelectItem);
 				if(0 == Platform.mInstance.delete_note_item(tn.mGroupID,bi.mName))
 				{
 					CloudNoteManager.delBookItem(tn.mGroupID,bi.mName);
	 				adapter.deleteChild(tn.mGroupID, bi.mName);	 				
	 				adapter.notifyDataSetChanged();	
 				}
 			}  
 		});  
 		builder.setNeutralButton("取消", new DialogInterface.OnClickListener() 
 		{  
 			public void onClick(DialogInterface dialog, int which)
 			{  
 				dialog.dismiss();  
 			}  
 		});  
 		
 		builder.show();
	}
	/**
	 * Deletes every cached note file under the note folder, empties the tree and requests a new
	 * class list. The tree stays empty until a class reply reaches handleDownloadClass.
	 */
	public void refreshClasses()
	{
		final String sPath = Platform.mFilePath + "/note";
		UtilityTools.deleteAllFiles(sPath);
		adapter.RemoveAll();
		Platform.mInstance.download_note_class();
	}
	/**
	 * Deletes the group's cached title list and each note body, using the same file names as the
	 * click handlers. The body files must be deleted before the list is cleared, since their names
	 * come from the list.
	 */
	public void refreshNoteItems()
	{
		TreeNode tn = (TreeNode)adapter.getGroup(adapter.mSelectGroup);
		final String sPath = Platform.mFilePath + "/note";
		String sFile = sPath + "/" + tn.mGroupID + ".data";
		UtilityTools.deleteFile(sFile);
		
		for(int i=0;i<tn.mItems.size();i++)
		{
			sFile = sPath + "/" + tn.mGroupID + tn.mItems.get(i).mName + ".data";
			UtilityTools.deleteFile(sFile);
		}
		
		tn.mItems.clear();
		Platform.mInstance.download_note_items(tn.mGroupID);
	}
	/**
	 * Appends a downloaded note to the class with the given id, without checking for an existing
	 * note of the same title.
	 */
	public void addBookItem(int gid,String iName,String noteContent)
	{
		 TreeNode tn = adapter.getGroupById(gid);
	     BookItem bi = new BookItem();
	     bi.mName = iName;
	     bi.mDownload = true;
		 tn.mItems.add(bi);
	
		 adapter.notifyDataSetChanged();
	}
	/**
	 * An empty result list opens no dialog. Each result's wNoteID is used as a class id and its
	 * sItemName as a note title.
	 */
	public void queryItems(final ArrayList<NoteQuery> items)
	{	
		if(items.size() <= 0)
		{
			return ;
		}
		final String[] itemNames = new String[items.size()];
		
		for(int i=0;i<items.size();i++)
		{
			itemNames[i] = items.get(i).sItemName;
		}
		
		new AlertDialog.Builder(this)  
        .setTitle("查询结果")  
        .setIcon(android.R.drawable.ic_dialog_info)                
        .setSingleChoiceItems(itemNames, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();                       
                       
                       int nGroup = items.get(which).wNoteID;
                       String nName = items.get(which).sItemName;

                       TreeNode tn = adapter.getGroupById(nGroup);
                       // The chosen note is added under its class, then looked up again to read
                       // its download flag. A note not yet downloaded is only downloaded on the
                       // first selection, and the flag is reset if that fails; choosing it again
                       // opens it in the editor with mode 2.
                       adapter.addChild(nGroup, nName);
                       BookItem bi =  adapter.getChildItem(nGroup, nName);     
                       if(!bi.mDownload)
                       {
                    	   bi.mDownload = true;
                    	   if(0L == Platform.mInstance.download_note_item(nGroup,nName))
                           {
                    		   CaldeDor.mInstance.showToast("下载完成");
                    	   }
                           else
                           {
                        	   bi.mDownload = false;
                        	   CaldeDor.mInstance.showToast("下载失败");
                           }
                       }
                       else
                       {
                    	   String noteMessage = CloudNoteManager.getBookItem(nGroup, nName);
                    	   int brace= noteMessage.indexOf("}");
                    	   if(brace>=0)//strip everything up to and including the first '}'
                    	   {
                    		   noteMessage = noteMessage.substring(brace+1);
                    	   }
                    	   
                    	   Intent bookIntent = new Intent(CloudNoteActivity.this,CloudNoteItem.class);
                   		
                   	   	   Bundle param = new Bundle();
                   	   	   param.putInt("mode", 2);
                   	   	   param.putInt("GroupID", nGroup);
                   	   	   param.putString("Name", nName);
                   	   	   param.putString("Message", noteMessage);
                   		
                   		   bookIntent.putExtra("key", param);
                   		   bookIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                   		   startActivity(bookIntent);
                       }
                    }
                }
            )
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {   
                dialog.dismiss();
            }
        }).show();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// The Menu key opens the list's context menu and consumes the event; other keys get the
    	// default handling.
    	if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			super.openContextMenu(expandableList);
			return true;
		}
    	return super.onKeyDown(keyCode, event);
    }
}
