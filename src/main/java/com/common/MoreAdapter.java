/*
 * Fills the chat "more" grid with four icon and label cells. The cells are inflated from the file
 * picker's row layout and reused through a ViewHolder, so position p shows mImages[p] with
 * mTexts[p].
 */
package com.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;

/**
 * The "more" actions in the order BaseChatDialog handles them: picture, file, audio call, video
 * call.
 */
public class MoreAdapter extends BaseAdapter
{
	/**
	 * The two arrays are parallel, and their order sets the positions the click handler sees.
	 */
	private static final int[]    mImages = {R.drawable.send_pic, R.drawable.send_file, R.drawable.send_audio, R.drawable.send_video};
	private static final String[] mTexts  = {"图片", "文件", "语音", "视频"};

	/**
	 * Caches the two child views in the cell's tag, so recycled cells skip the lookups.
	 */
	static class ViewHolder
	{
		ImageView image;
		TextView  text;
	}

	private Context mContext;

	public MoreAdapter(Context context)
	{
		mContext = context;
	}

	public int getCount()
	{
		return mImages.length;
	}

	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Each cell reuses the file picker's row: an icon and a word.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if(convertView == null)
		{
			convertView = View.inflate(mContext, R.layout.file_row, null);
			holder = new ViewHolder();
			holder.image = (ImageView)convertView.findViewById(R.id.icon);
			holder.text  = (TextView)convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		// Both image and text are set on every bind, so a recycled cell never keeps the old
		// position's content.
		holder.image.setImageResource(mImages[position]);
		holder.text.setText(mTexts[position]);
		return convertView;
	}
}
