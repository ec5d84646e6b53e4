/*
 * Builds the single-line widget that shows the main city, today's date and the next prayer time,
 * and pushes it to every placed WidgetNo1 instance. Each intent, including the one fired by the
 * widget's own refresh button, runs onHandleIntent on the service's worker thread, which calls
 * buildUpdate and applies the result. buildUpdate localizes, picks the calendar system from
 * preferences, sets it to the city's zone, computes the times with PrayTime and fills in the
 * label, the value and the click targets. With no main city, the chosen layout is returned with
 * nothing filled in.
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
import android.view.View;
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
import org.quasavel.islamic.hijri.HijraCalendar;
import org.quasavel.islamic.hijri.Hijri;
import org.quasavel.islamic.hijri.IslamicCalendar;
import org.quasavel.islamic.hijri.UmmAlQuraCalendar;
import org.quasavel.islamic.pray.PrayTime;

public class WidgetNo1Service extends IntentService
{

	public WidgetNo1Service()
	{
		super(WidgetNo1Service.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{

		// Used only to tag the refresh intent; the update itself goes to all WidgetNo1 ids.
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,	AppWidgetManager.INVALID_APPWIDGET_ID);

		AppWidgetManager mgr = AppWidgetManager.getInstance(this);		
		// One RemoteViews is shared by all instances, so every copy shows the same city and time.
		int[] allWidgetIds = mgr.getAppWidgetIds(new ComponentName(this.getPackageName(), WidgetNo1.class.getName()));		
		mgr.updateAppWidget(allWidgetIds, buildUpdate(appWidgetId, WidgetNo1Service.this));

	}

	private RemoteViews buildUpdate(int appWidgetId, Context context)
	{
		// Must run before isRTL and the formatters so that layout direction, labels and numbers
		// follow the chosen language.
		ActivityHelper.Localize(context);
		int layoutRS = 0;

		if(ActivityHelper.isRTL())
			layoutRS = R.layout.widget_no_1_next_time_rtl;
		else
			layoutRS = R.layout.widget_no_1_next_time;

		RemoteViews remoteView = new RemoteViews(context.getPackageName(), layoutRS);
		Calendar calendar;
		Intent intent;
		SimpleDateFormat dateFormat;
		long time;
		PrayTime prayTime;
		int[] times;
		Intent onClickRefreshIntent;
		PendingIntent onClickRefreshPending;
		SharedPreferences prefs;

		City mCity;
		List<Date> prayerTimes;
		int realID;
		SimpleDateFormat timeFormat;

		DatabaseManager.init(this);
		mCity = DatabaseManager.getInstance().getMainCity();

		if(mCity != null)
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Unrecognised values, including this default, fall through to a plain Gregorian
			// Calendar. For "fixed_hijri", the stored day offset is parsed as an int, and a
			// non-numeric value throws NumberFormatException.
			String calendarType = prefs.getString(getString(R.string.key_calendar), "gergorian");
			if(calendarType.equalsIgnoreCase("hijra"))
				calendar = HijraCalendar.getInstance();
			else if(calendarType.equalsIgnoreCase("umm_alqura"))
				calendar = UmmAlQuraCalendar.getInstance();
			else if(calendarType.equalsIgnoreCase("fixed_hijri"))
				calendar = IslamicCalendar.getInstance(Integer.parseInt(prefs.getString(getString(R.string.key_calendar_diff), "0")));
			else							
				calendar = Calendar.getInstance();
			// Today and the times are read on the city's own clock.
			calendar.setTimeZone(TimeZone.getTimeZone(mCity.getTimeZone()));

			remoteView.setTextViewText(R.id.widget_text_city_name, mCity.getName());


			// The Hijri calendars are formatted by hand from their own fields, using localized
			// weekday names and the app's month labels.
			if(calendar instanceof Hijri)
			{
				NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
				// Grouping is off so that a four-digit year prints with no separator.
				numberFormat.setGroupingUsed(false);

				DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());

				StringBuilder date = new StringBuilder(dfs.getWeekdays()[calendar.get(Calendar.DAY_OF_WEEK)]);
				date.append(", ");
				// MONTH is treated as 1-based here, so month 1 reads label index 0.
				date.append(getResources().getStringArray(R.array.months_hijri_label)[calendar.get(Calendar.MONTH) -1]);
				date.append(" ").append(numberFormat.format(calendar.get(Calendar.DAY_OF_MONTH))).append(", ");
				date.append(numberFormat.format(calendar.get(Calendar.YEAR)));
				date.append(getString(R.string.hijri_symbol));

				remoteView.setTextViewText(R.id.widget_date, date.toString());
			}else			
			{
				dateFormat = new SimpleDateFormat(getString(R.string.date_format_full), Locale.getDefault());
				// Setting the formatter to the city's zone keeps the printed day the same as the
				// calendar's day.
				dateFormat.setTimeZone(calendar.getTimeZone());
				remoteView.setTextViewText(R.id.widget_date, 
						new StringBuilder(dateFormat.format( calendar.getTime())).append(getString(R.string.gregorian_symbol)).toString());				
			}

			String strTimeFormat = prefs.getString(getString(R.string.key_time_format), "-");
			if(strTimeFormat.equals("-"))			  
			{
				if(DateFormat.is24HourFormat(this))
					strTimeFormat = "HH:mm";
				else
					strTimeFormat = "hh:mm a";
			}

			timeFormat = new SimpleDateFormat(strTimeFormat, Locale.getDefault());
			timeFormat.setTimeZone(calendar.getTimeZone());
			time = (new Date()).getTime();

			boolean bAdjustment;	
			prayTime = new PrayTime(calendar, mCity);

			// Only fajr, dhuhr, asr, maghrib and isha are adjustable; slots 1 and 4 stay 0.
			bAdjustment = prefs.getBoolean(context.getString(R.string.key_pref_times_adjust), false);
			if ( bAdjustment )
			{

				// fajr, sunrise, dhuhr, asr, sunset, maghrib, isha
				times = new int[7];
				times[0] = prefs.getInt(context.getString(R.string.key_pref_adjust_fajr), 0);
				times[2] = prefs.getInt(context.getString(R.string.key_pref_adjust_dhuhr), 0);
				times[3] = prefs.getInt(context.getString(R.string.key_pref_adjust_asr), 0);
				times[5] = prefs.getInt(context.getString(R.string.key_pref_adjust_maghrib), 0);
				times[6] = prefs.getInt(context.getString(R.string.key_pref_adjust_isha), 0);

				prayTime.setAdjustTimes(times);
			}

			prayerTimes = prayTime.getPrayerTimes();

			boolean bNextTime = false;

			// Scans in time order and stops at the first prayer still ahead. Sunrise and sunset
			// are skipped, so neither is ever shown as the next time.
			for(int id = 0; id < prayerTimes.size(); id++)
			{
				// sunrise and sunset are never shown as the next time
				if (id == 1 || id == 4)
					continue;

				// Indices past sunset move down by one (5 to 4, 6 to 5), so realID indexes the
				// labels. realID 2 is dhuhr, which is labelled Jumuah on the calendar's Friday.
				realID = id > 4 ? id -1 : id;

				if (time < prayerTimes.get(id).getTime() )
				{
					if(realID == 2 && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
						remoteView.setTextViewText(R.id.widget_time_label, context.getText(R.string.time_label_jumuah));
					else
						remoteView.setTextViewText(R.id.widget_time_label, context.getResources().getStringArray(R.array.times_label)[realID]);

					// DateFormat.format accepts the Long millisecond value as a Number.
					remoteView.setTextViewText(R.id.widget_time_value, timeFormat.format(prayerTimes.get(id).getTime()));

					bNextTime = true;
					break;
				}
			}

			// When every time today has passed, label 0 is shown with today's computed index-0
			// time.
			if (bNextTime == false)
			{
				remoteView.setTextViewText(R.id.widget_time_label, context.getResources().getStringArray(R.array.times_label)[0]);
				remoteView.setTextViewText(R.id.widget_time_value, timeFormat.format(prayerTimes.get(0).getTime()));
			}

			onClickRefreshIntent = new Intent(context, WidgetNo1Service.class);
			onClickRefreshIntent.setAction("REFRESH");
			onClickRefreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Tapping refresh restarts this service with the same widget id, which rebuilds every
			// instance; the request code is 0 and no flags are set.
			onClickRefreshPending = PendingIntent.getService(context, 0, onClickRefreshIntent, 0);	
			remoteView.setOnClickPendingIntent(R.id.widget_button_refresh, onClickRefreshPending);

			intent = new Intent(context, MainActivity.class);
			remoteView.setOnClickPendingIntent(R.id.widget_text_city_name, PendingIntent.getActivity(context, 0, intent, 0));

			// City stepping is not offered here, so both arrows are hidden.
			remoteView.setInt(R.id.widget_button_city_next, "setVisibility", View.GONE);
			remoteView.setInt(R.id.widget_button_city_previous, "setVisibility", View.GONE);

		}

		return remoteView;
	}
}
