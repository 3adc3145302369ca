package com.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.dorroria.ClusterManager;
import com.jauker.widget.BadgeView;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.rensabex.UtilityTools;
import com.draverix.PeerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the recent-conversations list of peers, clusters and news names, newest at index 0. Each
 * entry is drawn as a row with an unread badge. Each add method moves a matching entry to the top
 * or inserts a new one, trims the tail with popMore and saves the whole list through writeCache.
 * readCache rebuilds the list from that file, but only into an empty list. getView resolves each
 * peer or cluster ID through PeerManager or ClusterManager at draw time, so names and unread
 * counts come from there, not from the cache.
 */
public class RecentAdapter extends BaseAdapter
{
	public static final int ItemHeight = 48;
	
	public enum RecentType
	{
		rtNone, rtPeer, rtCluster, rtChatRoom, rtBulletin, rtNew
	}
	
	/**
	 * Gives each type a one-digit code for the cache file. rtNone or null becomes "-1", which
	 * stringToType maps back to rtNone, so readCache drops that entry.
	 */
	public String typeToString( RecentType t )
	{
		if ( t == RecentType.rtPeer )
			return "0";
		 else if ( t == RecentType.rtCluster )
			 return "1";
		 else if ( t == RecentType.rtChatRoom )
			 return "2";
		 else if ( t == RecentType.rtBulletin )
			 return "3";
		 else if ( t == RecentType.rtNew )
			 return "4";
		return "-1";
	}
	
	/**
	 * Inverse of typeToString: "2" gives rtChatRoom, while an empty or unknown code gives rtNone.
	 */
	public RecentType stringToType( String s )
	{
		if ( s.equalsIgnoreCase("0") )
			return RecentType.rtPeer;
		 else if ( s.equalsIgnoreCase("1") )
			 return RecentType.rtCluster;
		 else if ( s.equalsIgnoreCase("2") )
			 return RecentType.rtChatRoom;
		 else if ( s.equalsIgnoreCase("3") )
			 return RecentType.rtBulletin;
		 else if ( s.equalsIgnoreCase("4") )
			 return RecentType.rtNew;
		return RecentType.rtNone;
	}
	
	/**
	 * One row. obj holds an Integer peer or cluster ID, or the String name for rtNew. sDate is the
	 * stored date text that getRecentDate formats. mBadgeView belongs to the item, not the row, so
	 * its count survives view recycling.
	 */
	public class RecentItem
	{
		RecentType type;//0 peer, 1 cluster, 
		String sDate;
		Object obj;
		BadgeView mBadgeView;
	}
	
	public LayoutInflater mInflater;
	public Context parentContext;
	public List<RecentItem> mListContact = new ArrayList<RecentItem>();
	/**
	 * Drops only the last entry. It runs after each single insert, so a list of 51 goes back to
	 * 50; readCache does not call it.
	 */
	public void popMore()
	{
		if ( mListContact.size() > 50 )
			mListContact.remove(mListContact.size() - 1);
	}
	
	/**
	 * Writes one line per entry as type&date&obj followed by CRLF. For example, a peer entry for
	 * ID 1001 becomes "0&" + date + "&1001". The string is built from the whole list on each call.
	 */
	public void writeCache()
	{
		String str = new String();
		for (int i=0; i<mListContact.size(); ++i)
		{
			RecentItem item = mListContact.get(i);
			String sItem = new String();
			sItem += typeToString(item.type);
			sItem += "&";
			sItem += item.sDate;
			sItem += "&";
			if ( item.type == RecentType.rtNew )
				sItem += (String)item.obj;
			 else
				sItem += item.obj;
			sItem += "\r\n";
			str += sItem;
		}
		UtilityTools.writeFile(Platform.mFilePath + "/recent.data", str);
	}
	
	public void readCache()
	{
		// Loads only into an empty list, so calling this once entries exist changes nothing.
		if ( mListContact.size() > 0 )
			return ;
		String str = UtilityTools.readFile(Platform.mFilePath + "/recent.data");
		if ( str.length() == 0 )
			return ;
		String[] strItems = str.split("\r\n");
		for (int i=0; i<strItems.length; ++i)
		{
			String otherStr = strItems[i];
			// The split limit of 3 keeps any "&" inside the third field, so a news name such as
			// "a&b" survives. Lines with fewer fields are skipped.
			String[] strLegs = otherStr.split("&",3);
			if ( strLegs.length != 3 )
				continue;
			RecentItem item = new RecentItem();
			item.type = stringToType(strLegs[0]);
			item.sDate = strLegs[1];
			if ( item.type == RecentType.rtNone )
				continue;
			// Peer and cluster IDs are parsed back to Integer, the same form the add methods
			// store.
			if ( item.type == RecentType.rtNew )
				item.obj = strLegs[2];
			 else
				item.obj = Integer.parseInt(strLegs[2]);
			// Appending keeps file order, which is newest first as it was written.
			mListContact.add(mListContact.size(), item);
		}
		notifyDataSetChanged();
	}
	

    public RecentAdapter(Context context) {
    	parentContext = context;
        mInflater = (LayoutInflater) parentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
	@Override
	public int getCount() {
		return mListContact.size();
	}

	@Override
	public Object getItem(int position) {
		return mListContact.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        RecentItem contact = mListContact.get(position);
        // Views are looked up once per inflated row and cached in its tag; recycled rows reuse
        // that holder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.child_layout, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.contactIcon);
            holder.add = (Button) convertView.findViewById(R.id.btnAdd);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.signature = (TextView) convertView.findViewById(R.id.signature);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A recycled row may still carry the badge of the item it showed before; only this item's
        // own badge may stay on its icon.
        ViewGroup iconParent = (ViewGroup) holder.icon.getParent();
        for (int i = iconParent.getChildCount() - 1; i >= 0; i--)
        	if (iconParent.getChildAt(i) instanceof BadgeView && iconParent.getChildAt(i) != contact.mBadgeView)
        		iconParent.removeViewAt(i);
        if ( contact.type == RecentType.rtPeer )
        {
        	// obj is an Integer here, so converting through toString and parseInt gives back the
        	// same ID.
        	int nUserID = Integer.parseInt(contact.obj.toString());
        	PublicObject.PeerItem peer = PeerManager.getPeer(nUserID);
        	// A peer that PeerManager does not know still gets a row: a placeholder with this ID
        	// and a nickname built by UtilityTools.GetUserID.
        	if ( peer == null )
        	{
        		peer = new PublicObject.PeerItem();
        		peer.mUserID = nUserID; 
        		peer.mNickName = String.valueOf(UtilityTools.GetUserID(nUserID));		
        	}
            holder.icon.setImageBitmap(peer.getFaceBmp());
            holder.add.setVisibility(View.GONE);
	        holder.date.setVisibility(View.VISIBLE);
	        holder.name.setText(peer.getUserName());
	        holder.signature.setText(peer.getSignature());
	        holder.date.setText(PublicObject.getRecentDate(contact.sDate));
	        // The badge is created once per item and pointed at the current row's icon on each
	        // bind. Its count mirrors the peer's unread mNewMsg.
	        if ( peer.mNewMsg > 0 )
	        {
	        	if ( contact.mBadgeView == null )
	        	{
	        		contact.mBadgeView = new BadgeView(convertView.getContext());
	        	}
	        		
	        	contact.mBadgeView.setTargetView(holder.icon);
	        	contact.mBadgeView.setBadgeCount(peer.mNewMsg);
	        } else {
	        	// With no unread messages left, the badge is detached from whatever view holds it
	        	// and dropped, so a later count builds a fresh one.
	        	if ( contact.mBadgeView != null )
	        	{
					ViewGroup owner = (ViewGroup) contact.mBadgeView.getParent();
					if (owner != null)
						owner.removeView(contact.mBadgeView);
					contact.mBadgeView = null;
            	}
	        }
        } else if ( contact.type == RecentType.rtCluster )
        {
        	int nClusterID = Integer.parseInt(contact.obj.toString());
        	PublicObject.Cluster cluster = ClusterManager.getCluster(nClusterID);
        	// An unknown cluster is named by its ID, so ID 42 shows as "42".
        	if ( cluster == null )
        	{
        		cluster = new PublicObject.Cluster();
        		cluster.dwClusterID = nClusterID;
        		cluster.sClusterName = contact.obj.toString();
        	}
        	holder.icon.setImageResource(R.drawable.cluster);
            holder.add.setVisibility(View.GONE);
	        holder.date.setVisibility(View.VISIBLE);
	        holder.name.setText(cluster.sClusterName);
	        holder.signature.setText(cluster.getDescription());
	        holder.date.setText(PublicObject.getRecentDate(contact.sDate));
	        // Same badge handling as for peers, driven by the cluster's unread count.
	        if ( cluster.mNewMsg > 0 )
	        {
	        	if ( contact.mBadgeView == null )
	        	{
	        		contact.mBadgeView = new BadgeView(convertView.getContext());
	        	}
	        		
	        	contact.mBadgeView.setTargetView(holder.icon);
	        	contact.mBadgeView.setBadgeCount(cluster.mNewMsg);
	        } else {
	        	if ( contact.mBadgeView != null )
	        	{
					ViewGroup owner = (ViewGroup) contact.mBadgeView.getParent();
					if (owner != null)
						owner.removeView(contact.mBadgeView);
					contact.mBadgeView = null;
            	}
	        }
        } else if ( contact.type == RecentType.rtNew )
        {
        	// A news entry is its name and date, under the app's icon.
        	holder.icon.setImageResource(R.drawable.logo);
            holder.add.setVisibility(View.GONE);
	        holder.date.setVisibility(View.VISIBLE);
	        holder.name.setText((String)contact.obj);
	        holder.signature.setText("");
	        holder.date.setText(PublicObject.getRecentDate(contact.sDate));
        }
        return convertView;
	}
	
	/**
	 * Peer rows open a chat and cluster rows open the cluster view; news rows do nothing on click.
	 */
	public AdapterView.OnItemClickListener recentListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// Looks the row up through CaldeDor.mInstance.mRecentAdapter rather than this
			// instance.
			RecentItem recentItem = (RecentItem)CaldeDor.mInstance.mRecentAdapter.getItem(position);//得到选中的
			if ( recentItem.type == RecentType.rtPeer )
				PeerManager.showPeerChat(Integer.parseInt(recentItem.obj.toString()));
			else if ( recentItem.type == RecentType.rtCluster )
				ClusterManager.showCluster(Integer.parseInt(recentItem.obj.toString()));
		}
	};
	
	/**
	 * Moves or adds a peer at the top. If the peer is already on top, only its date changes and
	 * the list redraws, returning before the trim and save steps.
	 */
	public void addUser(PublicObject.PeerItem user)
	{
		//如果在最顶上，无须提到上面
		if ( mListContact.size() > 0 )
		{
			RecentItem item = mListContact.get(0);
			if ( item.type == RecentType.rtPeer )
			{
				if (Integer.parseInt(item.obj.toString()) ==  user.mUserID)
				{
					item.sDate = PublicObject.getNowDate();
					notifyDataSetChanged();
					return ;
				}
			}
		}
		
		//否则提到上面
		for (int i=0; i<mListContact.size(); ++i)
		{
			// Finds the earlier entry for the same user. For example, adding C to [A, B, C]
			// removes C from index 2, and the insert below gives [C, A, B].
			RecentItem newitem = mListContact.get(i);
			if ( newitem.type == RecentType.rtPeer )
			{
				if ( Integer.parseInt(newitem.obj.toString()) ==  user.mUserID)
				{
					//提到上面
					if ( mListContact.get(i).mBadgeView != null )
					{
						// The old badge is zeroed and forgotten. The new item has no badge, so
						// getView builds one only if the peer still has unread messages.
						mListContact.get(i).mBadgeView.setBadgeCount(0);
						mListContact.get(i).mBadgeView = null;
					}
					mListContact.remove(i);
					break;
				}
			}
		}
		
		RecentItem temp = new RecentItem();
		temp.type = RecentType.rtPeer;
		temp.obj = user.mUserID;
		temp.sDate = PublicObject.getNowDate();
		// The item is inserted at 0 before popMore, so the trim drops the oldest tail entry, never
		// the new one.
		mListContact.add(0, temp);
		popMore();
		// Every move or insert saves the full list.
		writeCache();
		notifyDataSetChanged();
	}
	
	/**
	 * Same move-to-top steps as addUser, keyed by cluster ID. The type is compared first, so a
	 * peer and a cluster with the same number stay separate entries.
	 */
	public void addCluster(PublicObject.Cluster room)
	{
		//如果在最顶上，无须提到上面
		if ( mListContact.size() > 0 )
		{
			RecentItem item = mListContact.get(0);
			if ( item.type == RecentType.rtCluster )
			{
				if (Integer.parseInt(item.obj.toString()) == room.dwClusterID)
				{
					item.sDate = PublicObject.getNowDate();
					notifyDataSetChanged();
					return ;
				}
			}
		}
		//否则提到上面
		for (int i=0; i<mListContact.size(); ++i)
		{
			RecentItem newitem = mListContact.get(i);
			if ( newitem.type == RecentType.rtCluster )
			{
				if ( Integer.parseInt(newitem.obj.toString()) ==  room.dwClusterID)
				{
					//提到上面
					if ( mListContact.get(i).mBadgeView != null )
					{
						mListContact.get(i).mBadgeView.setBadgeCount(0);
						mListContact.get(i).mBadgeView = null;
					}
					mListContact.remove(i);
					break;
				}
			}
		}
		
		RecentItem temp = new RecentItem();
		temp.type = RecentType.rtCluster;
		temp.obj = room.dwClusterID;
		temp.sDate = PublicObject.getNowDate();
		mListContact.add(0, temp);
		popMore();
		writeCache();
		notifyDataSetChanged();
	}
	
	public void addChatRoom(PublicObject.ChatRoom room)
	{
		
	}
	
	/**
	 * Same steps for a news name, matched by character content through contentEquals. This method
	 * requests no redraw, either on a top-entry hit or after inserting.
	 */
	public void addNews(String name)
	{
		//如果在最顶上，无须提到上面
		if ( mListContact.size() > 0 )
		{
			RecentItem item = mListContact.get(0);
			if ( item.type == RecentType.rtNew )
			{
				if ( ((String)item.obj).contentEquals( name) )
				{
					item.sDate = PublicObject.getNowDate();
					return ;
				}
			}
		}
		
		//否则提到上面
		for (int i=0; i<mListContact.size(); ++i)
		{
			RecentItem newitem = mListContact.get(i);
			if ( newitem.type == RecentType.rtNew )
			{
				if ( ((String)newitem.obj).contentEquals( name ) )
				{
					//提到上面
					if ( mListContact.get(i).mBadgeView != null )
					{
						mListContact.get(i).mBadgeView.setBadgeCount(0);
						mListContact.get(i).mBadgeView = null;
					}
					mListContact.remove(i);
					break;
				}
			}
		}
		
		RecentItem temp = new RecentItem();
		temp.type = RecentType.rtNew;
		temp.obj = name;
		temp.sDate = PublicObject.getNowDate();
		mListContact.add(0, temp);
		popMore();
		writeCache();
	}

	/**
	 * Holds the row's views in its tag so getView skips the findViewById lookups on recycled rows.
	 */
	static class ViewHolder {
        ImageView icon;
        Button add;
        TextView name;
        TextView date;
        TextView signature;
    }
}
