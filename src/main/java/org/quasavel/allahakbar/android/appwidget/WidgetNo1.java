package org.quasavel.allahakbar.android.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetNo1 extends AppWidgetProvider {

	/**
	 * The ids passed in are ignored. The service looks up and updates every WidgetNo1 instance
	 * itself.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, WidgetNo1Service.class));
	}

}
