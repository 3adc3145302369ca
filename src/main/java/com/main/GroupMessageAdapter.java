/*
 * Backs the group message checklist, one GroupPeerItem per row, with a user name and a checkbox.
 * The tick state lives on the item, not on the view. GroupMessageActivity fills mPersonList
 * through add and reads the mChecked flags straight from it when sending.
 */
package com.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.CaldeDor.R;

import java.util.ArrayList;
import java.util.List;

public class GroupMessageAdapter extends BaseAdapter {

	public LayoutInflater mInflater;
	/**
	 * Public so the activity can read the selections; list order is display order, so a row's
	 * position indexes this list.
	 */
	public List<GroupPeerItem> mPersonList = new ArrayList<GroupPeerItem>();
	
	public GroupMessageAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void add(GroupPeerItem item) {
		mPersonList.add(item);
	}

	@Override
	public int getCount() {
		return mPersonList.size();
	}

	@Override
	public Object getItem(int position) {
		return mPersonList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the ListView offers one. The checkbox is then reset from the
		// item below, so a reused row never keeps the previous row's tick.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.group_message_item, parent, false);
		final TextView tv = (TextView) convertView.findViewById(R.id.GmiUserName);
		final CheckBox ckbItem = (CheckBox) convertView.findViewById(R.id.GmiCheckbox);
		final GroupPeerItem item = mPersonList.get(position);
	
		tv.setText(item.getUserName());
		System.out.println(item.getUserName());
		ckbItem.setChecked(item.isChecked());
		// A new listener replaces the old one on each bind and captures this position, so a click
		// writes the box's new state to the item shown now.
		ckbItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				GroupPeerItem it = mPersonList.get(position);
				it.setChecked(ckbItem.isChecked());
			}
		});
		return convertView;
	}
	
	static class GroupPeerItem
	{
		String mUserName;
		int mUserID;
		int mGroupID;
		/**
		 * New rows start checked, so every member is selected until the user clears a box.
		 */
		boolean mChecked = true;
		public int getGroupID() {
			return mGroupID;
		}
		public void setGroupID(int groupID) {
			mGroupID = groupID;
		}
		public int getUserID() {
			return mUserID;
		}
		public void setUserID(int userID) {
			mUserID = userID;
		}
		public String getUserName() {
			return mUserName;
		}
		public void setUserName(String userName) {
			mUserName = userName;
		}
		public boolean isChecked() {
			return mChecked;
		}
		public void setChecked(boolean mChecked) {
			this.mChecked = mChecked;
		}
	}

}
