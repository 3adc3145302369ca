/*
 * A SurfaceView that, once it has a positive width/height ratio, shrinks the size from
 * super.onMeasure to the largest box of that ratio inside it. A ratio of 0 or less leaves the
 * measurement alone. setAspectRatio asks for a new layout only when the ratio actually changes.
 */
package com.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Local camera preview. setAspectRatio fixes width/height, and onMeasure fits the largest box of
 * that ratio into the space the layout offers.
 */
public class VideoPreview extends SurfaceView {
	private float mAspectRatio = 0;

	public VideoPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAspectRatio(float ratio) {
		if (mAspectRatio != ratio) {
			mAspectRatio = ratio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mAspectRatio > 0) {
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			// With 1000x600 offered and a ratio of 4/3, 1000 > 800, so the width becomes 800 and
			// the height stays 600; with 600x1000 offered, the height becomes 450.
			if (width > height * mAspectRatio) {
				width = (int) (height * mAspectRatio);
			} else {
				height = (int) (width / mAspectRatio);
			}
			setMeasuredDimension(width, height);
		}
	}
}
