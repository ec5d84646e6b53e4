/*
 * Builds the full-info widget for the main city and pushes one RemoteViews to every WidgetNo3
 * instance. buildUpdate picks a calendar from preferences and shows the city name with a Hijri or
 * Gregorian date. It then splits the prayer times into a large header for the next upcoming time
 * and a five-row list of the others. Calendar and formatter both use the city's time zone, so the
 * day and the clock times shown belong to the city rather than the device.
 */
package org.quasavel.allahakbar.android.appwidget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.iabdullah.allahakbarlite.R;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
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
import org.quasavel.allahakbar.model.TimeHolder;
import org.quasavel.islamic.hijri.HijraCalendar;
import org.quasavel.islamic.hijri.Hijri;
import org.quasavel.islamic.hijri.IslamicCalendar;
import org.quasavel.islamic.hijri.UmmAlQuraCalendar;
import org.quasavel.islamic.pray.PrayTime;

public class WidgetNo3Service extends IntentService {
	
	public WidgetNo3Service() {
		super("WidgetNo3Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(this);
		// Every instance gets the same views, whoever sent the intent, the refresh click included.
		int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(getPackageName(), WidgetNo3.class.getName()));
		
		mgr.updateAppWidget(appWidgetIds, 
				buildUpdate(this));
	}

	private RemoteViews buildUpdate(Context context) {
		ActivityHelper.Localize(context);
		int layoutId;
		if (ActivityHelper.isRTL())
			layoutId = R.layout.widget_no_3_full_info_rtl;
		else
			layoutId = R.layout.widget_no_3_full_info;
		
		RemoteViews updateViews = new RemoteViews(
				context.getPackageName(),
				layoutId);
		
		DatabaseManager.init(context);
		City mCity = DatabaseManager.getInstance().getMainCity();
		
		// Without a main city the bare layout is pushed with nothing filled in.
		if (mCity == null)
			return updateViews;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Unknown values, the default included, fall through to the device's Gregorian calendar.
		String calType = prefs.getString(getString(R.string.key_calendar), "gergorian");
		Calendar calendar = null;
		
		if (calType.equalsIgnoreCase("hijra")) {
			calendar = HijraCalendar.getInstance();
		}
		else if (calType.equalsIgnoreCase("umm_alqura")) {
			calendar = UmmAlQuraCalendar.getInstance();
		}
		else if (calType.equalsIgnoreCase("fixed_hijri")) {
			String diffStr = prefs.getString(getString(R.string.key_calendar_diff), "0");
			// The day offset is stored as a string; a non-numeric value makes parseInt throw
			// NumberFormatException out of this method.
			int diff = Integer.parseInt(diffStr);
			
			calendar = IslamicCalendar.getInstance(diff);
		}
		else {
			calendar = Calendar.getInstance();
		}
		// Today and the times are read on the city's own clock.
		calendar.setTimeZone(TimeZone.getTimeZone(mCity.getTimeZone()));
		
		updateViews.setTextViewText(R.id.widget_text_city_name, mCity.getName());
		
		if (calendar instanceof Hijri) {
			NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
			// Grouping is off so that a year such as 1445 is not printed as 1,445.
			numberFormat.setGroupingUsed(false);
			
			DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
			StringBuilder date = new StringBuilder(dfs.getWeekdays()[calendar.get(Calendar.DAY_OF_WEEK)]);
			date.append(", ");
			// Hijri months are read as 1-based here, so month 1 takes index 0 of
			// months_hijri_label.
			date.append(getResources().getStringArray(R.array.months_hijri_label)[calendar.get(Calendar.MONTH) - 1]);
			date.append(" ").append(numberFormat.format(calendar.get(Calendar.DAY_OF_MONTH))).append(", ");
			date.append(numberFormat.format(calendar.get(Calendar.YEAR)));
			date.append(getString(R.string.hijri_symbol));
			
			updateViews.setTextViewText(R.id.widget_date, date.toString());
		}
		else {
			SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.date_format_full), Locale.getDefault());
			// Without this, the date would be formatted in the device zone and could show a
			// different day from the city's.
			dateFormat.setTimeZone(calendar.getTimeZone());
			updateViews.setTextViewText(R.id.widget_date, dateFormat.format(calendar.getTime()) + getString(R.string.gregorian_symbol));
		}
		
		String timeFormatStr = prefs.getString(getString(R.string.key_time_format), "-");
		if (timeFormatStr.equals("-")) {
			// System default
			if (DateFormat.is24HourFormat(context))
				timeFormatStr = "HH:mm";
			else
				timeFormatStr = "hh:mm a";
		}
		SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatStr, Locale.getDefault());
		timeFormat.setTimeZone(calendar.getTimeZone());
		long rightNow = new Date().getTime();
		
		PrayTime prayTime = new PrayTime(calendar, mCity);
		
		if (prefs.getBoolean(context.getString(R.string.key_pref_times_adjust), false)) {
		
			// Slots 1 and 4 have no preference and keep an offset of 0.
			int[] adjustTimes = new int[7];
			
			adjustTimes[0] = prefs.getInt(context.getString(R.string.key_pref_adjust_fajr), 0);
			adjustTimes[2] = prefs.getInt(context.getString(R.string.key_pref_adjust_dhuhr), 0);
			adjustTimes[3] = prefs.getInt(context.getString(R.string.key_pref_adjust_asr), 0);
			adjustTimes[5] = prefs.getInt(context.getString(R.string.key_pref_adjust_maghrib), 0);
			adjustTimes[6] = prefs.getInt(context.getString(R.string.key_pref_adjust_isha), 0);
			
			prayTime.setAdjustTimes(adjustTimes);
		}
		
		List<Date> prayerTimes = prayTime.getPrayerTimes();
		int[][] ids = {
				{R.id.widget_time_1_label, R.id.widget_time_1_value},
				{R.id.widget_time_2_label, R.id.widget_time_2_value},
				{R.id.widget_time_3_label, R.id.widget_time_3_value},
				{R.id.widget_time_4_label, R.id.widget_time_4_value},
				{R.id.widget_time_5_label, R.id.widget_time_5_value},
			};
		boolean nextTimeFound = false;
		TimeHolder[] times = new TimeHolder[5];
		int timeIndex = 0;
		for(int i = 0; i < prayerTimes.size(); i++) {
			// Only index 4 is skipped, and the indexes above it shift down by one: index 5 becomes
			// realId 4 and index 6 becomes realId 5. This keeps realId inside the label array and
			// the range passed to TimeHolder.Time.get.
			if (i == 4)	continue;
			
			int realId;
			if (i > 4)
				realId = i - 1;
			else
				realId = i;
			
			TimeHolder time = new TimeHolder(TimeHolder.Time.get(realId), prayerTimes.get(i));
			if (realId == 2 && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
				time.label = context.getText(R.string.time_label_jumuah);
			}
			else
				time.label = context.getResources().getStringArray(R.array.times_label)[realId];
			
			// The first time still ahead of now goes to the large header and is not stored in the
			// list.
			if (!nextTimeFound && rightNow < prayerTimes.get(i).getTime()) {
				nextTimeFound = true;
				updateViews.setTextViewText(R.id.widget_time_label, time.label);
				updateViews.setTextViewText(R.id.widget_time_value, timeFormat.format(time.date));
			}
			else {
				// With seven prayer times, this is reached only when none lies ahead. The earliest
				// stored time moves to the header, the rest shift left, this time is appended, and
				// the loop stops. For example, when all have passed, indexes 0, 1, 2, 3 and 5 fill
				// the list and index 6 lands here. The header then shows index 0 and the list
				// becomes 1, 2, 3, 5, 6.
				if (timeIndex >= times.length) {
					updateViews.setTextViewText(R.id.widget_time_label, times[0].label);
					updateViews.setTextViewText(R.id.widget_time_value, timeFormat.format(times[0].date));
					
					for(int j = 1; j < times.length; j++) {
						times[j - 1] = times[j];
					}
					
					times[times.length - 1] = time;
					break;
				}
				else {
					times[timeIndex] = time;
					timeIndex++;
				}
			}
		}
		
		// Expects all five slots to be filled, which the loop above gives when the prayer list has
		// seven entries.
		for (int i = 0; i < times.length; i++) {
			updateViews.setTextViewText(ids[i][0], times[i].label);
			updateViews.setTextViewText(ids[i][1], timeFormat.format(times[i].date));
		}
		
		// The refresh click reruns this service without extras, which is enough because
		// onHandleIntent updates every instance.
		Intent intent = new Intent(context, WidgetNo3Service.class);
        
        updateViews.setOnClickPendingIntent(R.id.widget_button_refresh, 
        		PendingIntent.getService(context, 0, intent, 0));
		
		Intent mainApp = new Intent(context, MainActivity.class);
		updateViews.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0, mainApp, 0));
		
		return updateViews;
	}

}
