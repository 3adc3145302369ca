/*
 * A horizontal progress bar whose maximum is fixed at 100.
 */
package com.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * File transfer bar in the ftp rows, 0..100. Horizontal unless the layout gives another style.
 */
public class MyProgress extends ProgressBar
{
	public MyProgress(Context context, AttributeSet attrs)
	{
		// Only this layout constructor exists, so the bar is created by layout inflation; the
		// third argument is the default style.
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setMax(100);
	}
}
