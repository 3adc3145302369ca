/*
 * Shows chat rooms as a two-level expandable list, with areas as groups and each area's rooms as
 * children. groupArray is the only data the list reads, and the other screens share this adapter.
 * Callers fill it through addGroup and addChatRoom. addChatRoom puts a room into an area by
 * matching its area id. The row views are inflated through mParent, so that field must be set
 * before the list first draws a row.
 */
package com.raldelor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.rensabex.PublicObject;
import com.main.CaldeDor;

import java.util.ArrayList;

public class ChatRoomAreaAdapter extends BaseExpandableListAdapter {

	/**
	 * Areas in display order; a group position is an index into this list.
	 */
	public ArrayList<PublicObject.ChatRoomArea> groupArray = new ArrayList<PublicObject.ChatRoomArea>();

	/**
	 * Supplies the layout inflater for new row views; it is left null until something outside
	 * assigns it.
	 */
	public CaldeDor mParent;

	public ChatRoomAreaAdapter() {

	}

	/**
	 * Returns the room at childPosition in the area's mUserList. It is returned as Object, and the
	 * other methods cast it to PublicObject.ChatRoom.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {

		PublicObject.ChatRoomArea group = (PublicObject.ChatRoomArea) this.getGroup(groupPosition);

		return group.mUserList.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The room's id, which stays with it when groupArray or an area's list changes.
		return ((PublicObject.ChatRoom) getChild(groupPosition, childPosition)).dwChatRoomID;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		PublicObject.ChatRoomArea group = (PublicObject.ChatRoomArea) this.getGroup(groupPosition);
		return group.mUserList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupArray.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupArray.size();
	}

	/**
	 * Removes by position, so every later area moves up one place. Expanded group positions held
	 * by the list view then point at different areas.
	 */
	public void delGroup(int gpos) {
        groupArray.remove(gpos);
    }

	public void addGroup(PublicObject.ChatRoomArea room) {
		groupArray.add(room);
	}

	/**
	 * Every area with a matching id gets the room, because the loop does not stop at the first
	 * match. A room whose area id matches no area is dropped without notice.
	 */
	public void addChatRoom(PublicObject.ChatRoom chatRoom) {
		for (int i = 0; i < groupArray.size(); i++) {
			PublicObject.ChatRoomArea area = groupArray.get(i);
			if (area.mGroupID == chatRoom.dwAreaID) {
				area.addChatRoom(chatRoom);
			}
		}
	}

	/**
	 * Only the first area with the given id is searched. If no area has that id, the result is
	 * null.
	 */
	public PublicObject.ChatRoom getChatRoom(int groupID, int roomID) {
		for (int i = 0; i < groupArray.size(); i++) {
			PublicObject.ChatRoomArea area = groupArray.get(i);
			if (area.mGroupID == groupID) {
				return area.getChatRoom(roomID);
			}
		}

		return null;
	}

	/**
	 * Linear search by area id rather than by position. For example, areas with ids 7 and 9 at
	 * positions 0 and 1 give back the second area for groupID 9.
	 */
	public PublicObject.ChatRoomArea getRoomArea(int groupID) {
		for (int i = 0; i < groupArray.size(); i++) {
			PublicObject.ChatRoomArea area = groupArray.get(i);
			if (groupID == area.mGroupID) {
				return area;
			}
		}

		return null;
	}

	static class ChildViewHolder
	{
		ImageView icon;
		TextView name;
		TextView signature;
		Button add;
	}

	/**
	 * Reuses a recycled row when one is given, and then only rebinds the data. The add button is
	 * always hidden because room rows offer no add action.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder = null;

		// A new row keeps its widget lookups in a tag, so later rebinds skip findViewById.
		if (convertView == null) {

			convertView = ((LayoutInflater) mParent
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.child_layout, null);

			holder = new ChildViewHolder();

			holder.icon = (ImageView) convertView.findViewById(R.id.contactIcon);
			holder.add = (Button) convertView.findViewById(R.id.btnAdd);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.signature = (TextView) convertView.findViewById(R.id.signature);
			convertView.setTag(holder);
		}
		else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		PublicObject.ChatRoom chatRoom = (PublicObject.ChatRoom) getChild(groupPosition, childPosition);

		if (chatRoom != null) {
			holder.icon.setImageResource(chatRoom.getDrawable());
			holder.add.setVisibility(View.GONE);
			holder.name.setText(chatRoom.sChatRoomName);
			holder.signature.setText(chatRoom.getTypeName());
		}

		return convertView;
	}

	static class GroupViewHolder {
		TextView name;
		TextView count;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return ((PublicObject.ChatRoomArea) getGroup(groupPosition)).mGroupID;
	}

	/**
	 * The count label shows how many rooms the area holds, so an area with three rooms shows "3".
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder holder = null;

		if (convertView == null) {
			convertView = ((LayoutInflater) mParent
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.group_item, null);

			holder = new GroupViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.groupName);
			holder.count = (TextView) convertView.findViewById(R.id.groupCount);

			convertView.setTag(holder);
		}
		else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		PublicObject.ChatRoomArea group = (PublicObject.ChatRoomArea) getGroup(groupPosition);
		holder.name.setText(group.mGroupName);
		holder.count.setText("" + group.mUserList.size());

		return convertView;
	}

	/**
	 * Safe to report true because group ids come from mGroupID and child ids come from the room
	 * id, not from positions.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
