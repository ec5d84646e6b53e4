/*
 * Builds the all-times widget for the main city and pushes one RemoteViews to every WidgetNo2
 * instance. onHandleIntent looks up the instance ids and hands them the result of buildUpdate.
 * buildUpdate localizes, picks an RTL or LTR layout, and formats the city's prayer times in the
 * city's time zone with the user's offsets. It then highlights the next upcoming time, and the
 * refresh button restarts this same service.
 */
package org.quasavel.allahakbar.android.appwidget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.iabdullah.allahakbarlite.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.quasavel.allahakbar.android.activity.MainActivity;
import org.quasavel.allahakbar.android.app.ActivityHelper;
import org.quasavel.allahakbar.db.DatabaseManager;
import org.quasavel.allahakbar.model.City;
import org.quasavel.islamic.pray.PrayTime;

public class WidgetNo2Service extends IntentService {
	
	public WidgetNo2Service() {
		super("WidgetNo2Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The id from the intent only tags the refresh click intent; the built views go to every
		// instance found below.
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(this);
		int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(getPackageName(), WidgetNo2.class.getName()));
		
		mgr.updateAppWidget(appWidgetIds, 
				buildUpdate(appWidgetId, this));
	}

	private RemoteViews buildUpdate(int appWidgetId, Context context) {
		ActivityHelper.Localize(context);
		int layoutId;
		
		if (ActivityHelper.isRTL())
			layoutId = R.layout.widget_no_2_all_times_rtl;
		else
			layoutId = R.layout.widget_no_2_all_times;
		
		RemoteViews updateViews = new RemoteViews(
				context.getPackageName(),
				layoutId);

		DatabaseManager.init(context);
		City mCity = DatabaseManager.getInstance().getMainCity();

		// Without a main city the bare layout is returned and pushed, with its text and buttons
		// left unset.
		if (mCity == null)
			return updateViews;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		updateViews.setTextViewText(R.id.widget_text_city_name, mCity.getName());

		// The stored pattern goes to SimpleDateFormat as it is; the "-" default means the system
		// 12/24-hour setting is followed.
		String timeFormatStr = prefs.getString(getString(R.string.key_time_format), "-");
		
		if (timeFormatStr.equals("-")) {
			// System default
			if (DateFormat.is24HourFormat(context))
				timeFormatStr = "HH:mm";
			else
				timeFormatStr = "hh:mm a";
		}
		SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatStr, Locale.getDefault());
		// Epoch milliseconds, so comparing it with the prayer Dates below does not depend on any
		// time zone.
		long rightNow = new Date().getTime();
		
		// Today and the times are read on the city's own clock.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(mCity.getTimeZone()));
		timeFormat.setTimeZone(calendar.getTimeZone());
		PrayTime prayTime = new PrayTime(calendar, mCity);
		
		if (prefs.getBoolean(context.getString(R.string.key_pref_times_adjust), false)) {
		
			// Seven slots matching the prayer list; slots 1 and 4 have no preference and keep an
			// offset of 0.
			int[] adjustTimes = new int[7];			
			adjustTimes[0] = prefs.getInt(context.getString(R.string.key_pref_adjust_fajr), 0);
			adjustTimes[2] = prefs.getInt(context.getString(R.string.key_pref_adjust_dhuhr), 0);
			adjustTimes[3] = prefs.getInt(context.getString(R.string.key_pref_adjust_asr), 0);
			adjustTimes[5] = prefs.getInt(context.getString(R.string.key_pref_adjust_maghrib), 0);
			adjustTimes[6] = prefs.getInt(context.getString(R.string.key_pref_adjust_isha), 0);
			
			prayTime.setAdjustTimes(adjustTimes);
		}
		
		List<Date> prayerTimes = prayTime.getPrayerTimes();
		// One row per shown time, holding the container, label and value views. Row 1 is empty
		// because list index 1 is never shown.
		int[][] ids = {
						{R.id.widget_time_0, R.id.widget_time_0_label, R.id.widget_time_0_value},
						{},
						{R.id.widget_time_2, R.id.widget_time_2_label, R.id.widget_time_2_value},
						{R.id.widget_time_3, R.id.widget_time_3_label, R.id.widget_time_3_value},
						{R.id.widget_time_4, R.id.widget_time_4_label, R.id.widget_time_4_value},
						{R.id.widget_time_5, R.id.widget_time_5_label, R.id.widget_time_5_value},
					};
		boolean nextTimeFound = false;
		for(int i = 0; i < prayerTimes.size(); i++) {
			// Indexes 1 and 4 are skipped. The rest map into rows 0, 2, 3, 4 and 5: list index 5
			// goes to row 4 and index 6 to row 5. The same row number picks the label from
			// times_label.
			if (i == 1 || i == 4)	continue;
			
			int realId;
			if (i > 4)
				realId = i - 1;
			else
				realId = i;
			
			// On Fridays row 2, the slot that takes the dhuhr offset, is labelled with the jumuah
			// string instead.
			if (realId == 2 && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
				updateViews.setTextViewText(ids[realId][1], context.getText(R.string.time_label_jumuah));
			}
			else
				updateViews.setTextViewText(ids[realId][1], context.getResources().getStringArray(R.array.times_label)[realId]);
			updateViews.setTextViewText(ids[realId][2], timeFormat.format(prayerTimes.get(i).getTime()));
			// Only the first time still ahead of now is highlighted. Every other row, earlier ones
			// included, is set to transparent, which clears a highlight left by the previous pass.
			if (!nextTimeFound && rightNow < prayerTimes.get(i).getTime()) {
				updateViews.setInt(ids[realId][0], "setBackgroundResource", R.drawable.pressed_background_offical);
				nextTimeFound = true;
			}
			else {
				updateViews.setInt(ids[realId][0], "setBackgroundColor", Color.TRANSPARENT);
			}
		}
		
		// When every time today has passed, row 0 is highlighted as the next one.
		if (!nextTimeFound) {
			updateViews.setInt(ids[0][0], "setBackgroundResource", R.drawable.pressed_background_offical);
		}
		
		Intent onClickRefreshIntent = new Intent(context, WidgetNo2Service.class);
        onClickRefreshIntent.setAction("REFRESH");
        onClickRefreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Clicking refresh starts this service again with action REFRESH; onHandleIntent does not
        // check the action, so it simply rebuilds every instance.
        updateViews.setOnClickPendingIntent(R.id.widget_button_refresh, 
        		PendingIntent.getService(context, 0, onClickRefreshIntent, 0));
		
		Intent mainApp = new Intent(context, MainActivity.class);
		updateViews.setOnClickPendingIntent(R.id.widget_text_city_name, PendingIntent.getActivity(context, 0, mainApp, 0));
		
		// This widget has no city switching, so the next and previous buttons in the layout are
		// hidden.
		updateViews.setInt(R.id.widget_button_city_next, "setVisibility", View.GONE);
		updateViews.setInt(R.id.widget_button_city_previous, "setVisibility", View.GONE);
		
		return updateViews;
	}

}
