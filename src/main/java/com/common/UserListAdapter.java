/*
 * Adapts a list of room users to rows showing face, name with ID and status, sex, and an add
 * button. add_user swaps in the caller's list, and getView binds one RoomUser per row. The row
 * layout's views are cached in a ViewHolder kept in the tag.
 */
package com.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.draverix.PeerManager;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.rensabex.UtilityTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Members of a cluster or chat room. The rows are those of FindMoreAdapter's user mode.
 */
public class UserListAdapter extends BaseAdapter {
	/**
	 * Caches a row's four child views so recycled rows skip the lookups.
	 */
	static class ViewHolder {
		ImageView icon;
		Button add;
		TextView name;
		TextView signature;
	}

	public Context parentContext;
	public LayoutInflater mInflater;

	/**
	 * Starts empty, so the adapter shows no rows until add_user is called.
	 */
	public List<PublicObject.RoomUser> mListContact = new ArrayList<PublicObject.RoomUser>();

	public UserListAdapter(Context context)
	{
		this.parentContext = context;
		mInflater = (LayoutInflater) parentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps the caller's list itself.
	 */
	public void add_user(ArrayList<PublicObject.RoomUser> list)
	{
		// The adapter shows the new list only after notifyDataSetChanged; later edits to that list
		// also show up then.
		this.mListContact = list;
	}

	@Override
	public int getCount()
	{
		return mListContact.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mListContact.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if(convertView==null ){
			// Inflated against parent without attaching, so the row keeps its layout params.
			convertView = mInflater.inflate(R.layout.child_layout, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.contactIcon);
			holder.add = (Button)convertView.findViewById(R.id.btnAdd);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.signature = (TextView)convertView.findViewById(R.id.signature);
			convertView.setTag(holder);
		}
		else{
			holder=(ViewHolder) convertView.getTag();
		}

		PublicObject.RoomUser item = mListContact.get(position);
		holder.icon.setImageResource(PeerManager.getImageIdx(item.nImgIdx));
		// A user who is not a known peer gives null and keeps the add button.
		PublicObject.PeerItem peer = PeerManager.getPeer(item.dwUserID);
		// The add button is hidden for existing friends; recycled rows need it reset both ways.
		if (peer != null && peer.mIsFriend) {
			holder.add.setVisibility(View.GONE);
		} else {
			holder.add.setVisibility(View.VISIBLE);
		}
		// Reads as nickname, the ID from GetUserID in brackets, then " --- " and the status text,
		// for example "Ann(…) --- " followed by the status.
		holder.name.setText(item.sNickName +"(" + UtilityTools.GetUserID(item.dwUserID) +")" +" --- " + Platform.getStatus(item.nState));
		// true shows the man string, false the woman string.
		holder.signature.setText(item.bSex?R.string.man:R.string.woman);

		return convertView;
	}
}
