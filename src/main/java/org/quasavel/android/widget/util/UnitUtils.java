/*
 * Converts dp to pixels using the screen density; for example, 10 dp at density 1.5 gives 15.0.
 */
package org.quasavel.android.widget.util;

import android.content.Context;
import android.util.TypedValue;

public class UnitUtils {
	public static float convertToPixel(Context ctx, float unit){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, unit,
				ctx.getResources().getDisplayMetrics());
	}
}
