package com.other;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.rensabex.Platform;
import com.main.CaldeDor;

/**
 * Grid of selectable shows. Tapping one applies it and closes the activity.
 */
public class ShowSelect extends Activity
{
	private GridView mShowGrid;
	
	void btnBack()
	{
		finish();
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.show_select);
		
		mShowGrid = (GridView) findViewById(R.id.skinGrid);
		// Create the adapter that will return a view for each show item
		if(null == mShowGrid.getAdapter())
		{
			mShowGrid.setAdapter(new ShowSelectAdapter(this));
		}
		// Set an OnItemClickListener on the GridView
		mShowGrid.setOnItemClickListener(itemClickListener);
		
		int imageIdx;
		// The title background follows CaldeDor.mSkinIdx. Values 1 to 3 pick their own image and
		// any other value falls back to main_title0.
		if(CaldeDor.mSkinIdx == 1)
			imageIdx = R.drawable.main_title1;
		else if(CaldeDor.mSkinIdx == 2)
			imageIdx = R.drawable.main_title2;
		else if(CaldeDor.mSkinIdx == 3)
			imageIdx = R.drawable.main_title3;
		else
			imageIdx = R.drawable.main_title0;
		TextView tvTitle = (TextView)findViewById(R.id.TvDialTime);
		if(tvTitle != null)
			tvTitle.setBackgroundResource(imageIdx);

		((ImageView) findViewById(R.id.btnBack)).setOnClickListener(clickListener);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
		
	// Create a message handling object as an anonymous class.
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			int viewID = parent.getId();
			if(viewID == R.id.skinGrid)
			{
				// The grid position is used three ways: as the show index for change_show, as
				// mFaceIdx, and as the key into the adapter's map. So the adapter keys must stay
				// 0-based and contiguous.
				ShowSelectAdapter adapter = (ShowSelectAdapter)mShowGrid.getAdapter();
				// set the value of mFaceIdx  
				Platform.mInstance.change_show(position, "");
				Platform.mInstance.mSelf.mFaceIdx = position;
				CaldeDor.mInstance.changeShow(adapter.mShow.get(position));

				finish();
			}
		}
	};
	
	//创建一个 View.OnClickListener 对象  
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			int nViewID = v.getId();
			if(nViewID == R.id.btnBack)
				btnBack();
		}
	};
}
