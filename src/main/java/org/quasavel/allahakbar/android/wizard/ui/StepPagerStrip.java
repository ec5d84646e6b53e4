package org.quasavel.allahakbar.android.wizard.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: being written
public class StepPagerStrip extends View {
	public StepPagerStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageCount(int count) {
	}

	public void setCurrentPage(int page) {
	}
}
