/*
 * Supplies the avatar images for a grid. The constructor maps each position to a drawable id, and
 * getView draws the id stored for that position. Names that cannot be resolved fall back to h001.
 */
package com.other;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.CaldeDor.R;
import com.common.UIHelper;

import java.util.HashMap;

public class ShowSelectAdapter extends BaseAdapter
{
	public HashMap<Integer, Integer> mShow;
	private Context mContext;
	public ShowSelectAdapter(Context context)
	{
		mContext = context;
		mShow = new HashMap<Integer, Integer>();
		
		// Builds 21 entries with zero-padded names: i=0 gives "h001", i=9 gives "h010" and i=20
		// gives "h021".
		for(int i = 0; i <= 20; i++)
		{
			String strView = "h001";
			if(i < 9)
			{
				strView = "h00" + (i + 1);
			}
			else if(i < 99)
			{
				strView = "h0" + (i + 1);
			}
			else
			{
				strView = "h" + (i + 1);
			}
			
			int picIdx = UIHelper.getResID(mContext, strView, R.drawable.h001);
			mShow.put(i, picIdx);
		}
	}
	
	public int getCount()
	{
		return mShow.size(); 
	}
	
	public Object getItem(int position)
	{
		return position;
	}
	
	public long getItemId(int position)
	{
		return position;
	}
		
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView;
		// A recycled row keeps its ImageView in its tag, so only new rows are inflated.
		if(convertView == null)
		{
			convertView = View.inflate(mContext, R.layout.imageview, null);
			imageView = (ImageView)convertView.findViewById(R.id.imageview_iv);
			convertView.setTag(imageView);
		}
		else
		{
			imageView = (ImageView)convertView.getTag();
		}	
			imageView.setImageResource(mShow.get(position));
		return convertView;
	}
}
