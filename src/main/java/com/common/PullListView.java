/*
 * A ListView with a pull-to-refresh header. The constructor measures the header and hides it with
 * negative top padding. onTouchEvent turns a downward drag at the top of the list into header
 * padding, and starts a refresh when the header is released fully open. endToRefresh must be
 * called after the listener's work ends; until then mRefreshing keeps touches on the plain list
 * path.
 */
package com.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.CaldeDor.R;

/**
 * Chat history list. Pulling down while the list is at its top opens a header; releasing it once
 * fully open calls onPull, and the header stays until endToRefresh.
 */
public class PullListView extends ListView
{
	public interface OnPullRefreshListener
	{
		void onPull();
	}

	private OnPullRefreshListener mListener;
	private View    mHeader;
	private View    mArrow;
	private View    mProgress;
	/**
	 * The full header height, taken once in the constructor; all padding values are measured
	 * against it.
	 */
	private int     mHeaderHeight;
	// Where the pull started, or -1 when no pull is under way
	private float   mStartY = -1;
	private boolean mRefreshing = false;

	public PullListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mHeader   = LayoutInflater.from(context).inflate(R.layout.pull_head_listview, this, false);
		mArrow    = mHeader.findViewById(R.id.image);
		mProgress = mHeader.findViewById(R.id.progress);
		// An unspecified measure gives the header's natural height before it is laid out.
		mHeader.measure(0, 0);
		mHeaderHeight = mHeader.getMeasuredHeight();
		// A top padding of minus its height hides the header.
		mHeader.setPadding(0, -mHeaderHeight, 0, 0);
		// Added as a non-selectable header, so adapter positions are shifted by one in the list.
		addHeaderView(mHeader, null, false);
	}

	public void setOnPullRefreshListener(OnPullRefreshListener listener)
	{
		mListener = listener;
	}

	/**
	 * Closes the header after a refresh.
	 */
	public void endToRefresh()
	{
		mRefreshing = false;
		mProgress.setVisibility(View.GONE);
		mArrow.setVisibility(View.VISIBLE);
		mHeader.setPadding(0, -mHeaderHeight, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// With no listener, or during a refresh, touches go only to the normal list scrolling.
		if (mListener == null || mRefreshing)
		{
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_MOVE:
			// A pull counts only while the list is at its top, from where the finger was then.
			if (getFirstVisiblePosition() != 0 || mHeader.getTop() < 0)
			{
				mStartY = -1;
				break;
			}
			if (mStartY < 0)
			{
				mStartY = ev.getY();
			}
			// The header moves at half the finger speed. With a height of 100, a 100px drag gives
			// -50 (half shown) and a 200px drag gives 0 (fully open). The padding is capped at the
			// height, so a 400px drag stops at 100.
			int top = (int)(ev.getY() - mStartY) / 2 - mHeaderHeight;
			if (top > -mHeaderHeight)
			{
				mHeader.setPadding(0, Math.min(top, mHeaderHeight), 0, 0);
				// Consumed, so the list does not scroll while the header is pulled.
				return true;
			}
			mHeader.setPadding(0, -mHeaderHeight, 0, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A refresh starts only if a pull was tracked and the header was fully open (padding
			// at least 0); otherwise it snaps shut.
			if (mStartY >= 0 && mHeader.getPaddingTop() >= 0)
			{
				mRefreshing = true;
				mHeader.setPadding(0, 0, 0, 0);
				mArrow.setVisibility(View.GONE);
				mProgress.setVisibility(View.VISIBLE);
				mListener.onPull();
			}
			else
			{
				mHeader.setPadding(0, -mHeaderHeight, 0, 0);
			}
			// Reset so the next gesture starts a new pull from its own first move.
			mStartY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
