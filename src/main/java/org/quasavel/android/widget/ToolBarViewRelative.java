/*
 * A relative layout that takes its background from android:background, or from the theme's
 * toolBarStyleStacked when the XML does not set one.
 */
package org.quasavel.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import org.quasavel.android.R;

public class ToolBarViewRelative extends RelativeLayout {
	
	int[] attrsArray = new int[] {

			android.R.attr.id,

			android.R.attr.background,

			android.R.attr.layout_width,

			android.R.attr.layout_height

			};

	public ToolBarViewRelative(Context context) {
		this(context,null);
	}

	public ToolBarViewRelative(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray,R.attr.toolBarStyleStacked,0);

		// Index 1 is the position of background in attrsArray, so reordering that array changes
		// which attribute is read here.
		Drawable background = ta.getDrawable(1);

		setBackgroundDrawable(background);
		
		ta.recycle();
	}
	
	public ToolBarViewRelative(Context context, AttributeSet attrs, int defStyle) {
		this(context,attrs);
	}
}
