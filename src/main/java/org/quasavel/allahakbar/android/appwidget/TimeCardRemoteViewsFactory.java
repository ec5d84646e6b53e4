/*
 * Supplies the rows of a list app widget, one per shown prayer time of today for the main city.
 * onDataSetChanged does all the work: it reads the time-format and adjustment preferences,
 * computes the times with PrayTime, drops the hidden ones and marks the next one. It leaves the
 * rows, the calendar and the formatter in fields that getViewAt then reads. onCreate localizes and
 * loads once, so those fields are set before the host asks for views.
 */
package org.quasavel.allahakbar.android.appwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.iabdullah.allahakbarlite.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.quasavel.allahakbar.android.app.ActivityHelper;
import org.quasavel.allahakbar.android.preference.PreferencesKey;
import org.quasavel.allahakbar.db.DatabaseManager;
import org.quasavel.allahakbar.model.City;
import org.quasavel.allahakbar.model.TimeHolder;
import org.quasavel.islamic.pray.PrayTime;

class TimeCardRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
	/**
	 * Rows to show, in prayer order; cleared and refilled on each data change.
	 */
	private List<TimeHolder> times = new ArrayList<TimeHolder>();

	private Context mContext;

	private Calendar calendar;
	private SimpleDateFormat timeFormat;

	public TimeCardRemoteViewsFactory(Context context, Intent intent)
	{
		mContext = context;
	}

	@Override
	public void onCreate()
	{
		ActivityHelper.Localize(mContext);
		this.onDataSetChanged();
	}

	@Override
	public void onDataSetChanged()
	{
		boolean bAdjustment;
		City mCity;
		PrayTime prayTime;
		List<Date> prayerTimes;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		String strTimeFormat = prefs.getString(
				mContext.getString(R.string.key_time_format), "-");
		// "-" means no chosen format, so the system 12/24-hour setting picks the pattern.
		if (strTimeFormat.equals("-"))
		{
			if (DateFormat.is24HourFormat(mContext))
				strTimeFormat = "HH:mm";
			else
				strTimeFormat = "hh:mm a";
		}

		this.timeFormat = new SimpleDateFormat(strTimeFormat, Locale.getDefault());

		this.calendar = Calendar.getInstance();

		DatabaseManager.init(mContext);
		mCity = DatabaseManager.getInstance().getMainCity();

		// The rows are built anew, so none of a removed main city's are left.
		times.clear();

		// check there is a main city.
		if (mCity != null)
		{
			// Today and the times are read on the city's own clock.
			calendar.setTimeZone(TimeZone.getTimeZone(mCity.getTimeZone()));
			// The formatter must share the city's zone, or the printed clock times would follow
			// the device's zone.
			timeFormat.setTimeZone(calendar.getTimeZone());
			prayTime = new PrayTime(calendar, mCity);

			bAdjustment = prefs.getBoolean(
					mContext.getString(R.string.key_pref_times_adjust), false);
			// Only indices 0, 2, 3, 5 and 6 are read from preferences, so sunrise and sunset keep
			// 0. This local array hides the rows field only within this block.
			if (bAdjustment)
			{

				// fajr, sunrise, dhuhr, asr, sunset, maghrib, isha
				int[] times = new int[7];
				times[0] = prefs
						.getInt(mContext
								.getString(R.string.key_pref_adjust_fajr), 0);
				times[2] = prefs.getInt(
						mContext.getString(R.string.key_pref_adjust_dhuhr), 0);
				times[3] = prefs.getInt(
						mContext.getString(R.string.key_pref_adjust_asr), 0);
				times[5] = prefs.getInt(
						mContext.getString(R.string.key_pref_adjust_maghrib), 0);
				times[6] = prefs
						.getInt(mContext
								.getString(R.string.key_pref_adjust_isha), 0);

				prayTime.setAdjustTimes(times);
			}

			prayerTimes = prayTime.getPrayerTimes();
			long time = (new Date()).getTime();
				
			TimeHolder timeHolder;

			boolean bNextTimeFound = false;
			for(int id = 0; id < prayerTimes.size(); id++)
			{
				// index 4 (sunset) is not listed
				if(id == 4)
					continue;

				// Dropping sunset shifts the later indices down by one. For example, maghrib at 5
				// becomes display index 4 and isha at 6 becomes 5, matching DISPLAY_TIMES and the
				// labels.
				int realID = id > 4 ? id -1 : id;

				// A time is shown unless its display preference is explicitly false.
				if(prefs.getBoolean(
						mContext.getString(PreferencesKey.DISPLAY_TIMES[realID]), true) == false)
					continue;	


				timeHolder = new TimeHolder(TimeHolder.Time.get(realID), prayerTimes.get(id));

				// Both sides are epoch milliseconds, so the comparison does not depend on the
				// city's zone. Only the first shown time still ahead is marked.
				if(!bNextTimeFound && time < prayerTimes.get(id).getTime())
				{
					timeHolder.isNextTime = true;
					bNextTimeFound = true;
				}

				times.add(timeHolder);
			}

			// Once the last shown time has passed, the first row is marked as next.
			if(!bNextTimeFound && times.size() > 0)
				times.get(0).isNextTime = true;
		}
	}

	@Override
	public void onDestroy() 
	{
		times.clear();
	}

	@Override
	public int getCount() 
	{
		return times.size();
	}

	@Override
	public RemoteViews getViewAt(int position) 
	{
		int layoutRS = 0;

		// Relies on the default locale that Localize set in onCreate.
		if(ActivityHelper.isRTL())
			layoutRS = R.layout.widget_no_4_time_list_item_rtl;
		else
			layoutRS = R.layout.widget_no_4_time_list_item;

		RemoteViews remoteView = new RemoteViews(mContext.getPackageName(), layoutRS);

		// position must be below getCount(). The Friday test below uses the calendar taken at the
		// last refresh, in the city's zone.
		TimeHolder timeHolder = times.get(position);

		// on Friday, Dhuhr is shown as Jumuah
		if(timeHolder.id == TimeHolder.Time.DHUHR && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
			remoteView.setTextViewText(R.id.text_time_name, mContext.getText(R.string.time_label_jumuah));
		else
			remoteView.setTextViewText(R.id.text_time_name, mContext.getResources().getStringArray(R.array.times_label)[timeHolder.id.toInt()]);

		remoteView.setTextViewText(R.id.text_time_value, this.timeFormat .format(timeHolder.date));

		if(timeHolder.isNextTime)
			remoteView.setInt(R.id.widget_root, "setBackgroundResource", R.drawable.rounded_corners_blue);
		else
			remoteView.setInt(R.id.widget_root, "setBackgroundResource", R.drawable.rounded_corners_white);

		return remoteView;
	}

	@Override
	public RemoteViews getLoadingView() 
	{
		// Returning null lets the host show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() 
	{
		return 1;
	}

	@Override
	public long getItemId(int position) 
	{
		// Each time id appears at most once in the rows, so its int value works as a stable id,
		// matching hasStableIds.
		return times.get(position).id.toInt();
	}

	@Override
	public boolean hasStableIds() 
	{
		return true;
	}
}
