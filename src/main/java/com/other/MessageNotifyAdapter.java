/*
 * Adapts the pending friend requests in PeerManager.mAskFriend to a list view.
 * notifyDataSetChanged copies the map's values into mItems, and the count, the items and the rows
 * all read that copy. Changes to the map therefore show only after the next notify call.
 */
package com.other;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.rensabex.PublicObject;
import com.draverix.PeerManager;

import java.util.ArrayList;

/**
 * Lists the pending friend requests of PeerManager.mAskFriend: who asked, the message and the
 * date. The rows are read again on each notifyDataSetChanged.
 */
public class MessageNotifyAdapter extends BaseAdapter
{
	/**
	 * Starts empty, so the list shows nothing until notifyDataSetChanged has run once.
	 */
	private ArrayList<PublicObject.FriendItem> mItems = new ArrayList<PublicObject.FriendItem>();

	@Override
	public void notifyDataSetChanged()
	{
		// A copy, so the map changing between notifications cannot shift getCount under the list;
		// row order is the map's own iteration order.
		mItems = new ArrayList<PublicObject.FriendItem>(PeerManager.mAskFriend.values());
		super.notifyDataSetChanged();
	}

	public int getCount()
	{
		return mItems.size();
	}

	public Object getItem(int position)
	{
		return mItems.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * The position indexes the copied list and also serves as the item id.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.child_layout, parent, false);
			// Visibility is set only on inflation, because a recycled row keeps it and needs only
			// its icon and texts refilled.
			convertView.findViewById(R.id.btnAdd).setVisibility(View.GONE);
			convertView.findViewById(R.id.date).setVisibility(View.VISIBLE);
		}
		PublicObject.FriendItem item = mItems.get(position);
		((ImageView)convertView.findViewById(R.id.contactIcon)).setImageResource(PeerManager.getImageIdx(item.mItem.mFaceIdx));
		((TextView)convertView.findViewById(R.id.name)).setText(item.mItem.getNickName());
		((TextView)convertView.findViewById(R.id.signature)).setText(item.mMessage);
		((TextView)convertView.findViewById(R.id.date)).setText(item.mDate);
		return convertView;
	}
}
