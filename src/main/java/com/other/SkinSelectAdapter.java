/*
 * Supplies the four title-skin images for a grid. Position idx maps to drawable "main_title"+idx,
 * falling back to main_title0 when a name does not resolve, and getView draws that image.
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

public class SkinSelectAdapter  extends BaseAdapter
{
	public HashMap<Integer, Integer> mSkin;
	private Context mContext;
	public SkinSelectAdapter(Context context)
	{
		mContext = context;
		mSkin = new HashMap<Integer, Integer>();
		
		// Creates exactly four entries, keys 0 to 3, so getCount returns 4.
		for(int idx = 0; idx <= 3; idx++)
		{
			String imageName = "main_title" + idx;
			int imageResID = UIHelper.getResID(mContext, imageName, R.drawable.main_title0);
			mSkin.put(idx, imageResID);
		}
	}
	
	public int getCount()
	{
		return mSkin.size(); 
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
		// New rows are inflated once and store their ImageView in the tag; recycled rows take it
		// from there.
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
			imageView.setImageResource(mSkin.get(position));
		return convertView;
	}
}
