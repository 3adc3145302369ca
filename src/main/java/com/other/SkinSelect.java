/*
 * Shows the skins in a grid and, on a tap, passes the grid position to
 * CaldeDor.mInstance.ChangeSkin, then finishes. onCreate also sets the title bar background from
 * the current skin index. The back arrow finishes without changing anything.
 */
package com.other;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.main.CaldeDor;

/**
 * Grid of the skins. Tapping one applies it to the main screen and closes the activity.
 */
public class SkinSelect extends Activity
{
	private GridView mSkinGrid;
	
	void btnBack()
	{
		finish();
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.skin_select);
		
		mSkinGrid = (GridView) findViewById(R.id.skinGrid);
		mSkinGrid.setAdapter(new SkinSelectAdapter(this));
		mSkinGrid.setOnItemClickListener(itemClickListener);
		
		// The title background follows CaldeDor.mSkinIdx, as in ShowSelect.
		int imageIdx;
		// Indices 1 to 3 each pick their own title image; 0 and any other value fall back to
		// main_title0.
		if(CaldeDor.mSkinIdx == 1)
			imageIdx = R.drawable.main_title1;
		else if(CaldeDor.mSkinIdx == 2)
			imageIdx = R.drawable.main_title2;
		else if(CaldeDor.mSkinIdx == 3)
			imageIdx = R.drawable.main_title3;
		else
			imageIdx = R.drawable.main_title0;
		((TextView)findViewById(R.id.TvDialTime)).setBackgroundResource(imageIdx);

		((ImageView) findViewById(R.id.btnBack)).setOnClickListener(clickListener);
	}
		
	/**
	 * The grid position is the skin index, the same key SkinSelectAdapter uses.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Needs CaldeDor.mInstance to be alive; the main screen changes its skin before this
			// activity closes.
			CaldeDor.mInstance.ChangeSkin(position);
			finish();
		}
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Checks the id so one listener can serve several views; any other id does nothing.
			if(v.getId() == R.id.btnBack)
				btnBack();
		}
	};
}
