/*
 * Adapter for the cluster list. Clusters live in mListCluster with each new one inserted at the
 * front; lookup and removal scan it for a matching dwClusterID. Rows reuse child_layout views
 * through a ViewHolder, showing the cluster icon, name and description with the add button hidden.
 */
package com.dorroria;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.rensabex.PublicObject;

import java.util.ArrayList;
import java.util.List;

public class ClusterListAdapter extends BaseAdapter{
	public static final int ItemHeight = 48;
    public List<PublicObject.Cluster> mListCluster = new ArrayList<PublicObject.Cluster>();
    public Context parentContext;
    public LayoutInflater mInflater;
    
    static class ViewHolder {
        Button add;
        ImageView icon;
        TextView name;
        TextView signature;
    }
    
	public ClusterListAdapter(Context context) {
		parentContext = context;
		mInflater = (LayoutInflater) parentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void addCluster(PublicObject.Cluster cl)
	{
		// Inserting at index 0 reverses arrival order: adding A, B, C lists C, B, A.
		mListCluster.add(0, cl);
		notifyDataSetChanged();
	}
	
	/**
	 * Linear scan returning the first cluster with this id, or null if none.
	 */
	public PublicObject.Cluster getCluster(int dwID)
	{
		for(int i = 0; i < mListCluster.size(); i++) {
			PublicObject.Cluster cl = mListCluster.get(i);
			if(cl.dwClusterID == dwID) return cl;
		}
		return null;
	}
	
	/**
	 * Removes only the first match; the list is notified even when nothing was removed.
	 */
	public void delCluster(int dwClusterID)
	{
		for(int i = 0; i < mListCluster.size(); i++) {
			PublicObject.Cluster cl = mListCluster.get(i);
			if(cl.dwClusterID == dwClusterID) {
				mListCluster.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}
		
	@Override
	public int getCount() {
		return mListCluster.size();
	}

	@Override
	public Object getItem(int position) {
		return mListCluster.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; callers here work by position.
		return 0;
	}
	
	@Override
    public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder holder;
        // A recycled row already carries its ViewHolder in its tag, so findViewById runs only for
        // new rows.
        if (view == null) {
            view = mInflater.inflate(R.layout.child_layout, parent, false);
            
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.contactIcon);
            holder.add = (Button) view.findViewById(R.id.btnAdd);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.signature = (TextView) view.findViewById(R.id.signature);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        PublicObject.Cluster cl = mListCluster.get(position);
        holder.icon.setImageResource(R.drawable.cluster);
        holder.add.setVisibility(View.GONE);
        holder.name.setText(cl.sClusterName);
        holder.signature.setText(cl.getDescription());
        return view;
	}
}
