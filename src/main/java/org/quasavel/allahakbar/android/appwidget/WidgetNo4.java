/*
 * Drives the time-list widget from the provider itself. Once per pass, onUpdate works out the main
 * city's date string, whether the Hijri month is Ramadan, and a header background matched to the
 * next prayer time. It then gives each instance its own layout, whose list WidgetNo4Service fills
 * through a remote adapter. A REFRESH_ACTION broadcast only marks the list data as changed for
 * every instance, so the list reloads while the header keeps what the last onUpdate set.
 */
package org.quasavel.allahakbar.android.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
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

/**
 * Implementation of App Widget functionality.
 */
public class WidgetNo4 extends AppWidgetProvider {
	
	/**
	 * Custom broadcast action checked in onReceive; it has to be delivered to this provider for
	 * the list to refresh.
	 */
	public static final String REFRESH_ACTION = "org.quasavel.allahakbar.android.appwidget.REFRESH_ACTION";
	
	@Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        
		if (intent.getAction().equals(REFRESH_ACTION)) {
			int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context.getPackageName(), WidgetNo4.class.getName()));

			// Only the list view is invalidated, which makes its adapter fetch the data again; the
			// header and date are not rebuilt here.
			mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list);
		}
		
		// Passing every intent on keeps the standard widget callbacks, such as onUpdate, working.
		super.onReceive(context, intent);
    }

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		DatabaseManager.init(context);
		City mCity = DatabaseManager.getInstance().getMainCity();
		
		// With no main city the instances are left as they are and super.onUpdate is not called.
		if (mCity == null)
			return;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Calendar.
		String calType = prefs.getString(context.getString(R.string.key_calendar), "gergorian");
		Calendar calendar = null;
		
		if (calType.equalsIgnoreCase("hijra")) {
			calendar = HijraCalendar.getInstance();
		}
		else if (calType.equalsIgnoreCase("umm_alqura")) {
			calendar = UmmAlQuraCalendar.getInstance();
		}
		else if (calType.equalsIgnoreCase("fixed_hijri")) {
			String diffStr = prefs.getString(context.getString(R.string.key_calendar_diff), "0");
			// Stored as a string; a non-numeric value throws NumberFormatException out of
			// onUpdate.
			int diff = Integer.parseInt(diffStr);
			
			calendar = IslamicCalendar.getInstance(diff);

		}
		else {
			calendar = Calendar.getInstance();
		}
		// Today is read on the city's own clock.
		calendar.setTimeZone(TimeZone.getTimeZone(mCity.getTimeZone()));

		// Is ramadan (ninth hijri month).
		boolean isRamadan;
		
		// Hijri calendars are read with 1-based months, so 9 is the ninth month. A Gregorian
		// calendar is wrapped in a HijraCalendar built from it for the same check.
		if (calendar instanceof Hijri) {
			if (calendar.get(Calendar.MONTH) == 9)
				isRamadan = true;
			else
				isRamadan = false;
		} else {
			HijraCalendar hCalendar = new HijraCalendar(calendar);
			if (hCalendar.get(Calendar.MONTH) == 9)
				isRamadan = true;
			else
				isRamadan = false;			
		}
		
		// Format date.
		String formatedDate;
		if (calendar instanceof Hijri) {
			NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
			nf.setGroupingUsed(false);
			
			DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
			
			StringBuilder date = new StringBuilder(dfs.getWeekdays()[calendar.get(Calendar.DAY_OF_WEEK)]);
			// Unlike the month-first Hijri date in the full-info widget, the day number comes
			// before the month label here, followed by the year and the Hijri symbol.
			date.append(", ").append(nf.format(calendar.get(Calendar.DAY_OF_MONTH)));
			date.append(" ");
			date.append(context.getResources().getStringArray(R.array.months_hijri_label)[calendar.get(Calendar.MONTH) - 1]);
			date.append(", ");
			date.append(nf.format(calendar.get(Calendar.YEAR)));
			date.append(context.getString(R.string.hijri_symbol));
			
			formatedDate = date.toString();
		}
		else {
			SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.date_format_full), Locale.getDefault());
			dateFormat.setTimeZone(calendar.getTimeZone());
			
			StringBuilder date = new StringBuilder(dateFormat.format(calendar.getTime())).append(context.getString(R.string.gregorian_symbol));
			
			formatedDate = date.toString();
		}
		
		// Prayer times.
		PrayTime prayTime = new PrayTime(calendar, mCity);
		
		if (prefs.getBoolean(context.getString(R.string.key_pref_times_adjust), false)) {
		
			int[] adjustTimes = new int[7];			
			adjustTimes[0] = prefs.getInt(context.getString(R.string.key_pref_adjust_fajr), 0);
			adjustTimes[2] = prefs.getInt(context.getString(R.string.key_pref_adjust_dhuhr), 0);
			adjustTimes[3] = prefs.getInt(context.getString(R.string.key_pref_adjust_asr), 0);
			adjustTimes[5] = prefs.getInt(context.getString(R.string.key_pref_adjust_maghrib), 0);
			adjustTimes[6] = prefs.getInt(context.getString(R.string.key_pref_adjust_isha), 0);
			
			prayTime.setAdjustTimes(adjustTimes);
		}
		
		List<Date> times = prayTime.getPrayerTimes();
		long rightNow = new Date().getTime(); 
		
		// Background image.
		int headerBackgroundId;
		// Default used when no prayer time today is still ahead.
		if (isRamadan)
			headerBackgroundId = R.drawable.ic_bg_time_5_ramadan_fix;
		else
			headerBackgroundId = R.drawable.ic_bg_time_5_fix;
		
		// The index of the first time after now picks the header image. Indexes 0 to 3 map to
		// images 0 to 3, 4 and 5 share image 4, and 6 maps to image 5. For example, if now lies
		// between the times at indexes 3 and 4, index 4 wins and image 4 is used.
		for(int i = 0; i < times.size(); i++) {
			if (times.get(i).getTime() > rightNow) {
				
				switch(i) {
				case 0:
					if (isRamadan)
						headerBackgroundId = R.drawable.ic_bg_time_0_ramadan_fix;
					else
						headerBackgroundId = R.drawable.ic_bg_time_0_fix;
					break;
				case 1:
					if (isRamadan)
						headerBackgroundId = R.drawable.ic_bg_time_1_ramadan_fix;
					else
						headerBackgroundId = R.drawable.ic_bg_time_1_fix;
					break;
				case 2:
					if (isRamadan)
						headerBackgroundId = R.drawable.ic_bg_time_2_ramadan_fix;
					else
						headerBackgroundId = R.drawable.ic_bg_time_2_fix;
					break;
				case 3:
					if (isRamadan)
						headerBackgroundId = R.drawable.ic_bg_time_3_ramadan_fix;
					else
						headerBackgroundId = R.drawable.ic_bg_time_3_fix;
					break;
				case 4:
				case 5:
					if (isRamadan)
						headerBackgroundId = R.drawable.ic_bg_time_4_ramadan_fix;
					else
						headerBackgroundId = R.drawable.ic_bg_time_4_fix;
					break;
				case 6:
					if (isRamadan)
						headerBackgroundId = R.drawable.ic_bg_time_5_ramadan_fix;
					else
						headerBackgroundId = R.drawable.ic_bg_time_5_fix;
					break;
				}
				// Leaves the loop after the first upcoming time; the break inside the switch only
				// exits the switch.
				break;			
			}
		}

		// Build views.
		for (int i=0; i < appWidgetIds.length; i++) {
			
			// The instance id travels in the adapter intent to WidgetNo4Service.
			Intent intent = new Intent(context, WidgetNo4Service.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
	        
			// Widget layout.
			int layoutId;
			if (ActivityHelper.isRTL())
				layoutId = R.layout.widget_no_4_time_list_rtl;
			else
				layoutId = R.layout.widget_no_4_time_list;
			
	        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
	        // The list rows come from the factory that WidgetNo4Service returns; this method only
	        // sets the header and date.
	        views.setRemoteAdapter(appWidgetIds[i], R.id.list, intent);
	        views.setTextViewText(R.id.widget_date, formatedDate);

	        // Open main app.
			Intent mainApp = new Intent(context, MainActivity.class);
			views.setOnClickPendingIntent(R.id.widget_header, PendingIntent.getActivity(context, 0, mainApp, 0));
	        
			// Change time header background
			views.setInt(R.id.widget_header, "setBackgroundResource", headerBackgroundId);
			
			// Each instance gets its own RemoteViews because the remote adapter is bound to that
			// instance's id.
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
