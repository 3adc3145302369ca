/*
 * Keeps the contact roster as an expandable list, with groups as headers and peers as children,
 * and runs the add, rename and delete group flows. Each group dialog sends its request through
 * Platform and parks the resulting GroupItem in mActionGroup under its group id. The static
 * addGroup, mdfGroup and delGroup later apply that parked entry to the adapter and drop it. Static
 * handlers unpack Message payloads of groups, peers and status changes into the adapter through
 * the shared mInstance. Context menu callbacks map a long-pressed header or child to those dialogs
 * or to PeerManager actions.
 */
package com.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.TextView;

import com.CaldeDor.R;
import com.dalravik.AudioCallManager;
import com.common.UIHelper;
import com.rensabex.Platform;
import com.rensabex.PublicObject.GroupItem;
import com.rensabex.PublicObject.PeerItem;
import com.draverix.PeerChatDialog;
import com.draverix.PeerManager;

import java.util.ArrayList;
import java.util.HashMap;

public class RosterManager{
	/**
	 * Static methods and dialog callbacks reach the adapter only through this, so it must point at
	 * an instance whose inital has already run before any of them are called.
	 */
	public static RosterManager mInstance = null;
	/**
	 * Pending group changes keyed by group id, written by the dialogs and consumed by addGroup,
	 * mdfGroup or delGroup; a second request for the same id overwrites the earlier pending entry.
	 */
	public static HashMap<Integer,GroupItem> mActionGroup = new HashMap<Integer,GroupItem>();
	public static ArrayList<GroupItem> mGroupArray = new ArrayList<GroupItem>();
	public RosterAdapter mRosterAdapter;
	public ExpandableListView mRosterListView;

	/**
	 * The adapter must exist before the list view is built from it. Group 0 is added first as the
	 * default roster group, which delGroupDialog refuses to delete. A new main screen starts its
	 * login's roster afresh, so the groups of an earlier login in this process go first.
	 */
	public void inital(){
		mGroupArray.clear();
		mRosterAdapter = new RosterAdapter();
		mRosterAdapter.mParent = CaldeDor.mInstance;

		mRosterListView = UIHelper.createExpandableListView(mRosterAdapter);

		GroupItem mg = new GroupItem();
		mg.mGroupID = 0;
		mg.mGroupName = CaldeDor.mInstance.getString(R.string.my_roster);
		mRosterAdapter.addGroup(mg);

		mRosterListView.setOnChildClickListener(talkListener);
	}

	/**
	 * The child's string form is parsed as an integer user id, so a non-numeric child makes
	 * parseInt throw NumberFormatException; returning false reports the click as not consumed.
	 */
	private OnChildClickListener talkListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			PeerManager.showPeerChat(Integer.parseInt(mRosterAdapter.getChild(groupPosition, childPosition).toString()));
			Log.d("FcmMain", "on click item");
			return false;
		}
	};

	/**
	 * Group menu ids; they share the values 1 to 3 with the contact ids below, and
	 * onContextItemSelected tells the two sets apart by packed position type before switching on
	 * the id.
	 */
	public final static int MENU_GROUP_ADD = 1;
	public final static int MENU_GROUP_DELETE = 2;
	public final static int MENU_GROUP_MODIFY = 3;
	public final static int MENU_GROUP_ADDCONTACT = 4;
	public final static int MENU_GROUP_MESSAGE = 5;

	public final static int MENU_CONTACTS_DELETE = 1;
	public final static int MENU_CONTACTS_MODIFY = 2;
	public final static int MENU_CONTACTS_MOVE = 3;
	
	public static void addGroup(int groupid)
	{
		// Applies a parked add, for example the id 3 item stored by addGroupDialog, by appending
		// it to the adapter and then clearing it from the pending map.
		GroupItem newGroup = mActionGroup.get(groupid);
		mInstance.mRosterAdapter.addGroup(newGroup);
		mInstance.mRosterAdapter.notifyDataSetChanged();
		mActionGroup.remove(groupid);
		CaldeDor.mInstance.showToast("创建组成功");
	}
	public static void mdfGroup(int groupid)
	{
		// The adapter's group is matched by id rather than by name because the name is what
		// changes; only the first match is renamed, and with no match the entry is still dropped
		// and the toast still shown.
		GroupItem group = mActionGroup.get(groupid);
		int groups = mInstance.mRosterAdapter.getGroupCount();
		for (int i = 0;i<groups;i++){
			GroupItem curItem = (GroupItem)mInstance.mRosterAdapter.getGroup(i);
			if(curItem.mGroupID == groupid){
				curItem.mGroupName = group.mGroupName;
				mInstance.mRosterAdapter.notifyDataSetChanged();
				break;
			}
		}
		mActionGroup.remove(groupid);
		CaldeDor.mInstance.showToast("修改组成功");
	}
	public static void delGroup(int groupid)
	{
		// Removes by the index found for the id; the break matters because removal shifts later
		// indices and leaves the loop bound groups one too high.
		int groups = mInstance.mRosterAdapter.getGroupCount();
		for (int i = 0;i<groups;i++){
			GroupItem curItem = (GroupItem)mInstance.mRosterAdapter.getGroup(i);
			if(curItem.mGroupID == groupid){
				mInstance.mRosterAdapter.delGroup(i);
				mInstance.mRosterAdapter.notifyDataSetChanged();
				break;
			}
		}
		mActionGroup.remove(groupid);
		CaldeDor.mInstance.showToast("删除组成功");
	}

	public static Dialog addGroupDialog(final CaldeDor main){
		AlertDialog.Builder builder = new AlertDialog.Builder(main);
		final EditText content = new EditText(main);
		builder.setTitle("添加组");
		builder.setView(content);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The entry is trimmed, and a blank name closes the dialog without any request.
				String groupName = content.getText().toString().trim();
				if (!groupName.equals("")){
					// The first free id is found in one pass by bumping makeID each time a group
					// carries it; with groups ordered 0, 1, 2 it goes 1, then 2, then 3, and 3 is
					// used.
					int makeID = 1;
					int groups = mInstance.mRosterAdapter.getGroupCount();
					for (int i = 0;i<groups;i++){
						GroupItem curItem = (GroupItem)mInstance.mRosterAdapter.getGroup(i);
						if (curItem.mGroupID == makeID){
							makeID ++;
						}
						// Exact, case-sensitive name match; a duplicate stops here before any
						// Platform request or pending entry is made.
						if (curItem.mGroupName.contentEquals(groupName)) {
							main.showToast(groupName + "已存在！");
							return;
						}
					}
					// The id goes out as a decimal string, and the new group shows in the list
					// only once addGroup(makeID) runs.
					Platform.mInstance.add_group(Integer.toString(makeID),groupName);
					GroupItem newGroup = new GroupItem();
					newGroup.mGroupName = groupName;
					newGroup.mGroupID = makeID;
					mActionGroup.put(makeID, newGroup);
					System.out.println(">>>>>>>>>>>>>>add>>>>>>>>>>>>>>>>>>>>>>>>");
				}
			}
		});
		builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss(); 
			}
		});

		return builder.create();
	}

	public static Dialog delGroupDialog(final CaldeDor main , final String groupName){
		AlertDialog.Builder builder = new AlertDialog.Builder(main);
		builder.setTitle("确定要删除该组?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int groups = mInstance.mRosterAdapter.getGroupCount();
				int makeID = 0;
				for (int i = 0;i<groups;i++){
					GroupItem curItem = (GroupItem)mInstance.mRosterAdapter.getGroup(i);
					// The target is the first group whose name equals the header text; the member
					// check comes before the group 0 check, so a non-empty default group reports
					// the member message.
					if (curItem.mGroupName.contentEquals(groupName)) {
						if (curItem.mUserList.size() > 0){
							main.showToast("组内联系人必须为空");
							return;
						}
						if (curItem.mGroupID == 0){
							main.showToast("此组不能删除");
							return;
						}
						makeID = curItem.mGroupID;
						break;
					}
				}
				// The parked entry lets delGroup find the same id once the request is answered.
				GroupItem newGroup = new GroupItem();
				newGroup.mGroupName = groupName;
				newGroup.mGroupID = makeID;
				mActionGroup.put(makeID, newGroup);
				Platform.mInstance.del_group(Integer.toString(makeID), groupName);
				System.out.println(">>>>>>>>>>>>>>>delete>>>>>>>>>>>>>>>>>>>>>");
			}
		});
		builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss(); 
			}
		});
		return builder.create();
	}

	public static Dialog mdfGroupDialog(final CaldeDor main , final String groupName){
		AlertDialog.Builder builder = new AlertDialog.Builder(main);
		final EditText content = new EditText(main);
		// The field starts with the current name so it can be edited in place.
		content.setText(groupName);
		builder.setTitle("请输入新的组名");
		builder.setView(content);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newName = content.getText().toString().trim();
				if (!newName.equals("")){
					int groups = mInstance.mRosterAdapter.getGroupCount();
					int makeID = 0;
					for (int i = 0;i<groups;i++){
						GroupItem curItem = (GroupItem)mInstance.mRosterAdapter.getGroup(i);
						// The group id is looked up by the old name before the rename, taking the
						// first group with that name.
						if (curItem.mGroupName.contentEquals(groupName)) {
							makeID = curItem.mGroupID;
							break;
						}
					}
					// The new name waits in mActionGroup until mdfGroup applies it.
					GroupItem newGroup = new GroupItem();
					newGroup.mGroupName = newName;
					newGroup.mGroupID = makeID;
					mActionGroup.put(makeID, newGroup);
					Platform.mInstance.mod_group(Integer.toString(makeID), newName);
					System.out.println(">>>>>>>>>>>>>>>update>>>>>>>>>>>>>>>>>>>>>");
				}
			}
		});
		builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss(); 
			}
		});
		return builder.create();
	}


	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {

		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
		// The packed position tells whether the long press hit a group header or a child row,
		// which decides the menu and the view ids read below.
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);

		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {

			TextView tvName = (TextView) info.targetView.findViewById(R.id.groupName);
			menu.setHeaderTitle(tvName.getText().toString());

			menu.add(Menu.NONE, MENU_GROUP_ADD, Menu.NONE, "添加分组");
			menu.add(Menu.NONE, MENU_GROUP_DELETE, Menu.NONE, "删除分组");
			menu.add(Menu.NONE, MENU_GROUP_MODIFY, Menu.NONE, "重命名");
			menu.add(Menu.NONE, MENU_GROUP_MESSAGE, Menu.NONE, "群发消息");

		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

			TextView tvName = (TextView) info.targetView.findViewById(R.id.name);
			menu.setHeaderTitle(tvName.getText().toString());

			menu.add(Menu.NONE, MENU_CONTACTS_DELETE, Menu.NONE, "删除用户");
			menu.add(Menu.NONE, MENU_CONTACTS_MODIFY, Menu.NONE, "个人信息");
			menu.add(Menu.NONE, MENU_CONTACTS_MOVE, Menu.NONE, "转到别组");
		}


	}

	public boolean onContextItemSelected(MenuItem item) {


		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);

		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

			((TextView) info.targetView.findViewById(R.id.name)).getText().toString();
			// Both positions come from packedPosition and are list positions, passed on as is to
			// PeerManager and getPeerItem.
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

			switch (item.getItemId()) {

			case MENU_CONTACTS_DELETE:
				PeerManager.deletePeer(CaldeDor.mInstance,groupPos,childPos);
				break;

			case MENU_CONTACTS_MODIFY:
				PeerManager.infoPeer(getPeerItem(groupPos,childPos));
				break;

			case MENU_CONTACTS_MOVE:
				PeerManager.changeGroup(CaldeDor.mInstance,groupPos,childPos);
				break;
			}//end of switch

			return true;
		}//end of if



		else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {

			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			TextView tvName = (TextView) info.targetView.findViewById(R.id.groupName);
			// The header text is the key the dialogs later match against adapter group names.
			String groupName = tvName.getText().toString();

			switch (item.getItemId()) {

			case MENU_GROUP_ADD:
				addGroupDialog(CaldeDor.mInstance).show();
				break;

			case MENU_GROUP_ADDCONTACT:
				break;

			case MENU_GROUP_MESSAGE:
				// The group position travels inside a Bundle nested under the extra "key", not as
				// a top-level extra.
				Intent intent = new Intent(CaldeDor.mInstance,GroupMessageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("group_pos", groupPos);
				intent.putExtra("key", bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				CaldeDor.mInstance.startActivity(intent);
				break;
			case MENU_GROUP_DELETE:
				delGroupDialog(CaldeDor.mInstance,groupName).show();
				break;

			case MENU_GROUP_MODIFY:
				mdfGroupDialog(CaldeDor.mInstance,groupName).show();
				break;
			}//end of switch

			return true;

		}//end of else if

		// Any item id on a header or child returns true, even one no case handles; only other
		// position types return false.
		return false;
	}
	
	//////////////////////handle//////////////////////////
	public static void handleGroup(Message msg){
		// msg.obj must be an ArrayList of GroupItem; groups are appended after those already
		// present, with no notify, so the list redraws on the next notifyDataSetChanged such as
		// from addFriend or updateUI.
		ArrayList<GroupItem> groupinit = (ArrayList<GroupItem>)msg.obj;
		for (int i = 0; i < groupinit.size(); ++i) {
			GroupItem fItem = groupinit.get(i);
			mInstance.mRosterAdapter.addGroup(fItem);
		} // end of for
	}
	
	public static void handleFriend(Message msg){
		// msg.obj must be an ArrayList of PeerItem; each goes through addFriend, which notifies
		// the adapter once per peer.
		ArrayList<PeerItem> peerinit = (ArrayList<PeerItem>)msg.obj;
		for (int i = 0; i < peerinit.size(); ++i) {
			PeerItem pItem = peerinit.get(i);
			mInstance.addFriend(pItem);
		} // end of for
	}
	
	public static void handlePeerLogin(final Message sMessage){
		// Each peer in the list is passed to the adapter's mdfPeer; this handler does not notify
		// the adapter itself.
		ArrayList<PeerItem> peerinit = (ArrayList<PeerItem>)sMessage.obj;
		for (int i = 0; i < peerinit.size(); ++i) {
			PeerItem pItem = peerinit.get(i);
			mInstance.mRosterAdapter.mdfPeer(pItem);
		} // end of for
	}
	
	public static void handlePeerStatus(final Message sMessage){
		// arg1 carries the user id, arg2 the new status, and obj a String handed to updatePeer
		// along with them.
		int userID = sMessage.arg1;
		int newStatus = sMessage.arg2;
		Log.d("FcmMain","peer(" + userID + ") has change status " + newStatus);
		mInstance.mRosterAdapter.updatePeer(userID, newStatus,(String)sMessage.obj);
		
		// An open chat window is refreshed only when it belongs to this same user.
		if (PeerChatDialog.mInstance != null
				&& PeerChatDialog.mInstance.isUserID(userID)) {
			PeerChatDialog.mInstance.updateStatus();
		}
		
		// A new status of offline ends an ongoing call with that same peer.
		if (AudioCallManager.mInstance != null && newStatus == Platform.UserStatus.offline && AudioCallManager.mInstance.mUserID == userID) {
			AudioCallManager.mInstance.peerStopCall(userID);
		}
	}
	
	/**
	 * Returns the integer parsed from the child's string form at these list positions, the same
	 * value talkListener uses as a user id.
	 */
	public int getPeerItem(int groupid, int childid){
		return Integer.parseInt(mRosterAdapter.getChild(groupid, childid).toString());
	}
	
	public void addFriend(PeerItem fitem){
		// The peer is marked as a friend before PeerManager and the adapter receive it, so both
		// see the flag set.
		fitem.mIsFriend = true;
		PeerManager.addPeer(fitem);
		mRosterAdapter.addPeer(fitem);
		mRosterAdapter.notifyDataSetChanged();
	}
	
	/**
	 * mGroupID is taken from the target group index before addPeer, so the peer is filed under the
	 * target group. The old entry is removed first, by its source position.
	 */
	public void moveFriend(PeerItem fitem,int groupid, int childid,int togroup){
		fitem.mGroupID = getGroup(togroup).mGroupID;
		mRosterAdapter.delPeer(groupid, childid);
		mRosterAdapter.addPeer(fitem);
		mRosterAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Unlike moveFriend this does not notify the adapter, so the row stays on screen until a later
	 * notify such as updateUI.
	 */
	public void delFriend(int groupid, int childid){
		mRosterAdapter.delPeer(groupid, childid);
	}
	
	public String[] getGroups(){
		// Names are copied in adapter order, so index i matches getGroup(i); with no groups the
		// array is empty.
		String[] retstr = new String[mRosterAdapter.getGroupCount()];
		for (int i = 0; i < retstr.length; ++i) {
			GroupItem curItem = (GroupItem)mRosterAdapter.getGroup(i);
			retstr[i] = new String(curItem.mGroupName);
		}
		return retstr;
	}
	
	public void updateUI(){
		mRosterAdapter.notifyDataSetChanged();
	}

	public int getGroupCount(){
		return mRosterAdapter.getGroupCount();
	}
	
	/**
	 * Looks up by group id, whereas getGroup below takes a list index; the two differ once ids
	 * have gaps.
	 */
	public GroupItem getGroupById(int groupid){
		return mRosterAdapter.getGroupById(groupid);
	}
	
	public GroupItem getGroup(int index){
		return (GroupItem)mRosterAdapter.getGroup(index);
	}
}
