/*
 * List adapter for the search screen that shows either users or clusters, never both at once.
 * addUser and addCluster swap in a new list and set mMode. getCount, getItem and getView all read
 * mMode to decide which list to use. Rows are inflated from child_layout and reused through a
 * ViewHolder stored in the view's tag.
 */
package com.other;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.rensabex.UtilityTools;
import com.draverix.PeerManager;

import java.util.ArrayList;
import java.util.List;

public class FindMoreAdapter extends BaseAdapter {
	static class ViewHolder {  
		ImageView icon;
		Button add;
		TextView date;
		TextView name;
		TextView signature;
		
		}
	
	public Context parentContext;	
	public LayoutInflater mInflater;
	/**
	 * 0 selects mListContact and 1 selects mListCluster; this numbering is separate from
	 * FindMore's mMode.
	 */
	public int mMode = 0;
	
	public List<PublicObject.Cluster> mListCluster = new ArrayList<PublicObject.Cluster>();
	public List<PublicObject.SimplUser> mListContact = new ArrayList<PublicObject.SimplUser>();
	
	public FindMoreAdapter(Context context) 
	{		
		this.parentContext = context;
		mInflater = (LayoutInflater) parentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void addUser(ArrayList<PublicObject.SimplUser> list)
	{
		mMode = 0;
		// Keeps the caller's list object itself rather than a copy, so a later clear() empties
		// that same list.
		this.mListContact = list;
	}
	
	public void addCluster(ArrayList<PublicObject.Cluster> list)
	{
		mMode = 1;
		this.mListCluster = list;
	}
	
	public void clear()
	{
		mListCluster.clear();
		mListContact.clear();
	}
	
	@Override
	public int getCount() 
	{
		if(mMode == 0)
			return mListContact.size();
		else if(mMode == 1)
			return mListCluster.size();
		
		return 0;
	}

	@Override
	public Object getItem(int position) 
	{
		if(mMode == 0)
			return mListContact.get(position);
		else if(mMode == 1)
			return mListCluster.get(position);
		
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		// Every row reports id 0.
		return 0;
	}
	
	public static final int ItemHeight = 48;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// New rows are inflated once and their child views cached in the tag. Recycled rows reuse
		// the cached holder, which is why the add button's visibility is set on both paths below.
		if(convertView==null ){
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

		if(mMode == 0){
			PublicObject.SimplUser item = mListContact.get(position);
	      	holder.icon.setImageResource(PeerManager.getImageIdx(item.nImgIdx));
	    	PublicObject.PeerItem peer = PeerManager.getPeer(item.dwUserID);
	    	if (peer != null && peer.mIsFriend){//已经是好友了，隐藏按钮
	    		holder.add.setVisibility(View.GONE);
	    	} else {
	    		holder.add.setVisibility(View.VISIBLE);
	    	}
			// The name line combines the nickname, the id as formatted by GetUserID and the status
			// text for nState; the second line shows a gender string chosen by bSex.
			holder.name.setText(item.sNickName +"(" + UtilityTools.GetUserID(item.dwUserID) +")" +" --- " + Platform.getStatus(item.nState));
			holder.signature.setText(item.bSex?R.string.man:R.string.woman);
	   	}else if (mMode == 1) {
	   		PublicObject.Cluster cluster = mListCluster.get(position);
	   		holder.icon.setImageResource(R.drawable.cluster);
        	holder.name.setText(cluster.sClusterName);
        	holder.signature.setText(cluster.getDescription());
		}

		return convertView;
	}
	
}
