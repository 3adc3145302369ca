/*
 * Backs an expandable roster list: each group is an entry of the shared static
 * RosterManager.mGroupArray, and each child is an int peer id from that group's mUserList. The id
 * is resolved to a PeerItem through PeerManager.getPeer when a row is drawn, searched or edited.
 * mdfPeer, updatePeer and delPeer change the shared data in place and then call
 * notifyDataSetChanged so the list redraws, while addGroup, addPeer and delGroup change it without
 * notifying. mParent must be assigned before any row view is built, since it serves as the Context
 * for inflating layouts.
 */
package com.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.common.ImageGray;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.draverix.PeerManager;

import java.util.ArrayList;

public class RosterAdapter extends BaseExpandableListAdapter 
{	
	/**
	 * Used as the Context for getSystemService and new TextView, so getGroupView, getChildView and
	 * getGenericView fail while it is still null.
	 */
	public CaldeDor mParent = null;

	/**
	 * Returns the boxed peer id stored in the group's mUserList, not a PeerItem; getChildView and
	 * getChildId both rely on that.
	 */
	public Object getChild(int groupPosition, int childPosition) 
	{
		PublicObject.GroupItem gCurGroup = (PublicObject.GroupItem)getGroup(groupPosition);
		return gCurGroup.mUserList.get(childPosition);
	}
	/**
	 * @pubic @function : public void addGroup(GroupItem group)
	 * @param           : group--새 그룹
	 * @brief           : 새로운 그룹을 추가한다.
	 */
	public void addGroup(PublicObject.GroupItem group) 
	{
		// No notifyDataSetChanged here, so the list shows the new group only after a later notify.
		RosterManager.mGroupArray.add(group);		
	}
	
	/**
	 * Works by list positions, not ids; the redraw follows the removal so the shown counts match
	 * the data.
	 */
	public void delPeer (int iGroup, int iChild)
	{		
		PublicObject.GroupItem gCurGroup = (PublicObject.GroupItem)getGroup(iGroup);
		gCurGroup.delPeerItem(iChild);
		notifyDataSetChanged();	
	}
	
	/**
	 * Appends every peer whose nickname or decimal id contains pattern, without clearing recArray
	 * first; for example id 1025 matches pattern "02". An empty pattern matches every peer, and a
	 * peer listed in two groups is added twice.
	 */
	public void queryPeer (String pattern, ArrayList<PublicObject.PeerItem> recArray)
	{				
		for (int i = 0; i < RosterManager.mGroupArray.size(); ++i)
		{
			PublicObject.GroupItem gRef = RosterManager.mGroupArray.get(i);
			for (int j = 0; j < gRef.mUserList.size(); ++j)
			{
				int id = gRef.mUserList.get(j);
				String strId = Integer.toString(id);			
				PublicObject.PeerItem toFind = PeerManager.getPeer(id);
				if (toFind.mNickName.contains(pattern) || strId.contains(pattern))
					recArray.add(toFind);				
			}
		}		
	}
	
	/**
	 * Applies the fields of item to the shared PeerItem for item.mUserID, handling only the first
	 * place that id is found and then returning.
	 */
	public void mdfPeer (PublicObject.PeerItem item)
	{
		boolean motion = false;	
				
		for (int i = 0; i < RosterManager.mGroupArray.size(); ++i)
		{
			PublicObject.GroupItem gRef = RosterManager.mGroupArray.get(i);
			for (int j = 0; j < gRef.mUserList.size(); ++j)
			{
				motion = false;
				int id = gRef.mUserList.get(j);				
				// The online-count check must run before the fields are copied, since it compares
				// the stored old status with the new one; for example, old hide and new online
				// gives +1, and old offline and new hide gives no change.
				if (id == item.mUserID)
				{
					// update!!
					PublicObject.PeerItem toFind = PeerManager.getPeer(id);
					// Statuses offline and hide count as the offline side. Only a crossing between
					// that side and any other status changes the group's online count: +1 going up,
					// -1 going down.
					if (toFind.mStatus == Platform.UserStatus.offline || toFind.mStatus == Platform.UserStatus.hide)
					{
						if (item.mStatus != Platform.UserStatus.offline && item.mStatus != Platform.UserStatus.hide)
						{
							motion = true;
							gRef.updatePeerStatus(1);
						}						
					}
					else
					{
						if (item.mStatus == Platform.UserStatus.offline || item.mStatus == Platform.UserStatus.hide)
						{
							motion = true;
							gRef.updatePeerStatus(-1);
						}							
					}
					
					// Copied into the PeerItem held by PeerManager, so every group listing this id
					// sees the new values.
					toFind.mFaceIdx = item.mFaceIdx;
					toFind.mNickName = item.mNickName;
					toFind.mSignature = item.mSignature;
					toFind.mStatus    = item.mStatus;
					
					// On a crossing the peer moves to the front of its group if isOnline() now
					// holds, otherwise to the end; remove(j) takes an index here, and the return
					// right after means the shifted indices never reach the loop.
					if (motion)
					{
						if (toFind.isOnline())
						{
							gRef.mUserList.remove(j);
							gRef.mUserList.add(0, id);
						}
						else
						{
							gRef.mUserList.remove(j);
							gRef.mUserList.add(id);						
						}
					}
					// Called even without a move, because name, face or signature may have
					// changed.
					notifyDataSetChanged();
					return;
				}
			}
		}
	}
	
	/**
	 * Same flow as mdfPeer but takes a raw status and an optional signature: a null signature
	 * leaves the stored one unchanged.
	 */
	public void updatePeer (int id, int status, String signature)
	{
		// 우선... 그룹 멤버 변경하지 않은 상태로 Update~!!
		boolean motion = false;
		
		for (int i = 0; i < RosterManager.mGroupArray.size(); ++i)
		{
			PublicObject.GroupItem gRef = RosterManager.mGroupArray.get(i);
			for (int j = 0; j < gRef.mUserList.size(); ++j)
			{
				motion = false;
				int item = gRef.mUserList.get(j);
				
				if (item == id)
				{
					// update!!
					PublicObject.PeerItem toFind = PeerManager.getPeer(item);
					// Same rule as mdfPeer: offline and hide are the offline side, and only crossing
					// it moves the peer and its group's count.
					if (toFind.mStatus == Platform.UserStatus.offline || toFind.mStatus == Platform.UserStatus.hide)
					{
						if (status != Platform.UserStatus.offline && status != Platform.UserStatus.hide)
						{
							motion = true;
							gRef.updatePeerStatus(1);
						}						
					}
					else
					{
						if (status == Platform.UserStatus.offline || status == Platform.UserStatus.hide)
						{
							motion = true;
							gRef.updatePeerStatus(-1);
						}							
					}
					
					if (signature != null)
						toFind.mSignature = signature;
					toFind.mStatus    = status;
					
					if (motion)
					{
						if (toFind.isOnline())
						{
							gRef.mUserList.remove(j);
							gRef.mUserList.add(0, item);
						}
						else
						{
							gRef.mUserList.remove(j);
							gRef.mUserList.add(item);						
						}
					}
					notifyDataSetChanged();
					return;
				}
			}
		}
	}
	
	/**
	 * On success writes the group index into pos[0] and the child index into pos[1], so pos needs
	 * at least two slots; on failure pos is left untouched and false is returned.
	 */
	public boolean getPeerPosition (int id, int[] pos)
	{
		for (int i = 0; i < RosterManager.mGroupArray.size(); ++i)
		{
			PublicObject.GroupItem gRef = RosterManager.mGroupArray.get(i);
			for (int j = 0; j < gRef.mUserList.size(); ++j)
			{
				int item = gRef.mUserList.get(j);
				if (item == id)
				{
					pos[0] = i;
					pos[1] = j;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Adds the peer to the first group whose mGroupID matches; if none matches, nothing is added
	 * and no redraw is requested.
	 */
	public void addPeer (PublicObject.PeerItem peer)
	{
		for (int i = 0; i < RosterManager.mGroupArray.size(); ++i)
		{
			PublicObject.GroupItem gRef = RosterManager.mGroupArray.get(i);
			if (peer.mGroupID == gRef.mGroupID)
			{
				gRef.addPeerItem(peer.mUserID, peer.mStatus);
				break;
			}
		}
	}
	
	/**
	 * Linear search returning the first group with that id, or null when none has it.
	 */
	public PublicObject.GroupItem getGroupById (int id)
	{
		for (int i = 0; i < RosterManager.mGroupArray.size(); ++i)
		{
			PublicObject.GroupItem gRef = RosterManager.mGroupArray.get(i);
			
			if (id == gRef.mGroupID)
				return gRef;
		}		
		return null;
	}
	
	public int getChildrenCount(int groupPosition) 
	{
		PublicObject.GroupItem gCurGroup = (PublicObject.GroupItem)getGroup(groupPosition);
		return gCurGroup.mUserList.size();
	}

	/**
	 * Full-width row 24 pixels tall, text centred vertically at the left with 4 pixels of left
	 * padding.
	 */
	public TextView getGenericView() 
	{
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams
				(
					ViewGroup.LayoutParams.FILL_PARENT, 24	
				);

		TextView textView = new TextView(mParent);
		textView.setLayoutParams(lp);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		textView.setPadding(4, 0, 0, 0);
		
		return textView;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) 
	{
		ChildViewHolder viewHolder;
		
        // Standard view-holder reuse: a new row is inflated and its child views cached in the tag
        // once, and recycled rows read them back from the tag.
        if (convertView == null)        
        {
            LayoutInflater layoutInflator =    (LayoutInflater)mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflator.inflate(R.layout.child_layout, null);
            
            viewHolder = new ChildViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.contactIcon);
            viewHolder.add = (Button) convertView.findViewById(R.id.btnAdd);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.signature = (TextView) convertView.findViewById(R.id.signature);
            
            convertView.setTag(viewHolder);
        }
        else    
        {  viewHolder = (ChildViewHolder) convertView.getTag(); }
            
        // getChild yields an Integer, so toString and parseInt round-trip the same id.
        PublicObject.PeerItem toFind = PeerManager.getPeer(Integer.parseInt(getChild(groupPosition, childPosition).toString()));
        if (toFind != null)
        {
        	// Offline or hidden peers are drawn with a grayscale copy of their face bitmap.
        	if (!toFind.isOnline())
            {
         	   // 그림파일을 회색으로 만들어야 한다.        
            	Bitmap bmGray = ImageGray.toGrayscale(toFind.getFaceBmp());
            	viewHolder.icon.setImageBitmap(bmGray);            	
            } else
            	// set ICON~!!
        		viewHolder.icon.setImageBitmap(toFind.getFaceBmp()); 
        	
        	// SET ADD Button State!!
        	viewHolder.add.setVisibility(View.GONE);
        	// SET Name & Signature!!
        	viewHolder.name.setText(toFind.getUserName());
            viewHolder.signature.setText(toFind.getSignature());            
        }           
        return convertView;
	}

	/**
	 * Indexes straight into the shared list, so a stale position throws IndexOutOfBoundsException.
	 */
	public Object getGroup(int groupPosition) {	
		return RosterManager.mGroupArray.get(groupPosition);
	}
	
	/**
	 * Removes by index and does not notify the list.
	 */
	public void delGroup (int iGroup)
	{
		RosterManager.mGroupArray.remove(iGroup);		
	}
	public int getGroupCount() 
	{
		return RosterManager.mGroupArray.size();	
	}
	
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) 
	{
		GroupViewHolder viewHolder;
		
        if (convertView == null)        
        {
            LayoutInflater layoutInflater = (LayoutInflater)mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.group_item, null);
            
            viewHolder = new GroupViewHolder();            
            viewHolder.name = (TextView) convertView.findViewById(R.id.groupName);
            viewHolder.count = (TextView) convertView.findViewById(R.id.groupCount);
            
            convertView.setTag(viewHolder);
        }
        else    
        {  viewHolder = (GroupViewHolder) convertView.getTag(); }
            
        PublicObject.GroupItem gCurGroup = (PublicObject.GroupItem)getGroup(groupPosition);
        viewHolder.name.setText(gCurGroup.mGroupName);
        // Shows online over total members, for example "3/10" for three online out of ten.
        viewHolder.count.setText(gCurGroup.getOnlineCount()+"/"+gCurGroup.mUserList.size());
        
        return convertView;
	}

	/**
	 * True is backed by getChildId returning the peer id and getGroupId returning mGroupID,
	 * neither of which is a position.
	 */
	public boolean hasStableIds() {		
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
    /**
     * Caches a child row's views so findViewById runs only when a row is first inflated.
     */
    static class ChildViewHolder
    {
        ImageView icon;
        Button add;
        TextView date;
        TextView name;
        TextView signature;
    }
    
    /**
     * Caches a group row's name and count views for reuse.
     */
    static class GroupViewHolder
    {
        TextView name;
        TextView count;
    }

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The peer's id, which stays with the peer when it moves within its group.
		return (Integer) getChild(groupPosition, childPosition);
	}

	/**
	 * Uses mGroupID rather than the position, so the id stays with the group when groups are added
	 * or removed.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return ((PublicObject.GroupItem) getGroup(groupPosition)).mGroupID;
	}
}
