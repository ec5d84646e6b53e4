package org.quasavel.allahakbar.android.wizard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.quasavel.allahakbar.android.app.ActivityHelper;

/**
 * A row of step marks, one per wizard page, with the current page's mark in the theme's selected
 * colour and the others grey.
 */
public class StepPagerStrip extends View {
	private int mPageCount;
	private int mCurrentPage;

	private final Paint mPagePaint = new Paint();
	private final Paint mSelectedPagePaint = new Paint();
	private final float mGap;

	public StepPagerStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPagePaint.setColor(Color.LTGRAY);
		mSelectedPagePaint.setColor(getResources().getColor(
				ActivityHelper.getSelectedColor(context)));
		mGap = 4 * getResources().getDisplayMetrics().density;
	}

	public void setPageCount(int count) {
		mPageCount = count;
		invalidate();
	}

	public void setCurrentPage(int page) {
		mCurrentPage = page;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPageCount <= 0) {
			return;
		}
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float bottom = getHeight() - getPaddingBottom();
		float width = (getWidth() - getPaddingRight() - left - (mPageCount - 1) * mGap) / mPageCount;
		for (int i = 0; i < mPageCount; i++) {
			float x = left + i * (width + mGap);
			canvas.drawRect(x, top, x + width, bottom,
					i == mCurrentPage ? mSelectedPagePaint : mPagePaint);
		}
	}
}
