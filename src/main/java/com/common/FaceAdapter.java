/*
 * Feeds the face picker grid with one image cell for each face name. Each cell reuses the
 * imageview layout and finds its drawable by name, so the grid order follows the names array.
 */
package com.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.CaldeDor.R;

/**
 * Maps grid position to the face drawable of the same name, so position p is
 * FaceManager.getResIdx(p).
 */
public class FaceAdapter extends BaseAdapter
{
	private Context  mContext;
	private String[] mNames;

	public FaceAdapter(Context context, String[] names)
	{
		mContext = context;
		mNames   = names;
	}

	public int getCount()
	{
		return mNames.length;
	}

	public Object getItem(int position)
	{
		// Both the item and its id are just the position, which callers map back to a face index.
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView;
		// A new cell keeps its ImageView in the tag, so a recycled cell skips findViewById.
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
		// A name with no drawable shows face0 instead.
		imageView.setImageResource(UIHelper.getResID(mContext, mNames[position], R.drawable.face0));
		return convertView;
	}
}
