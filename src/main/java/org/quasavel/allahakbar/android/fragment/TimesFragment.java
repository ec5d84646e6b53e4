/*
 * Shows one city's calculated prayer times for a single day as a list of cards, with a header that
 * counts down to the next time and a menu that shares the day's times as text. onCreate takes the
 * city from the arguments or falls back to the main city, then readSettings builds the formats,
 * the calendar kind and the optional adjustments and calls calculateTimes, which fills the times
 * list that the inner Adapter renders. onResume repeats that read and refreshes the header and the
 * list. Only the city at position 0 gets notification switches, progress bars and long-click
 * shortcuts to the settings screens, and those switches read and write the default
 * SharedPreferences directly. The hosting activity must implement CityTimesListener, which
 * onCreateView calls with the shown city.
 */
package org.quasavel.allahakbar.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.iabdullah.allahakbarlite.R;
import com.manuelpeinado.fadingactionbar.FadingActionBarHelper;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.quasavel.allahakbar.android.app.ActivityHelper;
import org.quasavel.allahakbar.android.preference.PreferencesKey;
import org.quasavel.allahakbar.android.preference.SubSettingsActivity;
import org.quasavel.allahakbar.db.DatabaseManager;
import org.quasavel.allahakbar.model.City;
import org.quasavel.allahakbar.model.TimeHolder;
import org.quasavel.android.widget.PopupMenu;
import org.quasavel.islamic.hijri.HijraCalendar;
import org.quasavel.islamic.hijri.Hijri;
import org.quasavel.islamic.hijri.IslamicCalendar;
import org.quasavel.islamic.hijri.UmmAlQuraCalendar;
import org.quasavel.islamic.pray.PrayTime;

/**
 * Reads these arguments, any of which may be missing: IS_PHONE, city_id, and the three Calendar.*
 * keys for the day to show.
 */
public class TimesFragment extends SherlockFragment {

    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "city_id";

    /**
     * Date dialog opened from the date text; it is built only when the layout has that text, with
     * the shown day as its arguments.
     */
    private CalendarFragment calendarFragment;

    private ListView lv;
    /**
     * Created in onCreate, before any view exists, so onCreateView can bind it and onResume can
     * notify it.
     */
    private Adapter adapter;

    /**
     * Day being shown, in the city's time zone; its concrete class decides Hijri or Gregorian
     * display, and its DAY_OF_WEEK picks the Friday labels.
     */
    private Calendar calendar;

    /**
     * Cards shown by the adapter: the calculated times without index 4 and without any time
     * switched off in DISPLAY_TIMES. calculateTimes refills it in place.
     */
    private List<TimeHolder> times = new ArrayList<TimeHolder>();

    /**
     * Full calculated result for calendar and mCity; setHeader and shareWith read it directly, so
     * they also see times that the list hides.
     */
    private PrayTime prayTime;

    private City mCity;

    /**
     * Both formats use the city's time zone, so dates and times read as local to the city rather
     * than to the device.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private NumberFormat numberFormat;

    /**
     * Per-time minute offsets in calculated-time order, or null when no adjustment applies;
     * readSettings rebuilds it on every call.
     */
    private int[] adjustTimes = null;

    private SharedPreferences prefs;
    /**
     * Preference keys that hold the package and the activity class of the last share target.
     */
    private String LAST_SHARED_WITH_APP = "LAST_SHARED_WITH_APP";
    private String LAST_SHARED_WITH_APP_NAME = "LAST_SHARED_WITH_APP_NAME";

    /**
     * Set in onAttach; onCreateView relies on it being non-null.
     */
    private CityTimesListener mListener;

    private FadingActionBarHelper mFadingHelper;

    /**
     * Host activity contract; onCreateView calls it once for each view it creates, passing the
     * shown city.
     */
    public interface CityTimesListener {
        public void onCityAttached(City city);
    }

    /**
     * Switch ids in the order the adapter binds preference keys to them: index 0 is the main
     * notification switch that enables indices 1 to length - 2, and the last one is the
     * silent-mode switch.
     */
    private int[] switchs = new int[]{R.id.switch_time_notifications,
            R.id.switch_time_notifications_sound,
            R.id.switch_time_notifications_vibrate,
            R.id.switch_time_notifications_flash,
            R.id.switch_time_silent_mode
    };

    /**
     * Set from the IS_PHONE argument; true selects the fading action bar layout and the header
     * countdown, and hides the city-name text.
     */
    boolean isPhone = false;
    /**
     * Set in onCreateView when the shown day falls in Hijri month 9; setHeader uses it to pick the
     * backgrounds.
     */
    private boolean isRamadan = false;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TimesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The database singleton must be initialized before getInstance is used below.
        DatabaseManager.init(getActivity());

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // detect view
        if (getArguments() != null && getArguments().containsKey("IS_PHONE")) {
            isPhone = getArguments().getBoolean("IS_PHONE");
        }

        if (getArguments() != null && getArguments().containsKey(ARG_ITEM_ID)) {
            mCity = DatabaseManager.getInstance().getCity(getArguments().getLong(ARG_ITEM_ID));
        }


        // With no id given, or a lookup that yields null, the main city is shown.
        if (mCity == null) {
            mCity = DatabaseManager.getInstance().getMainCity();
        }

        // Must exist before readSettings and onCreateView, which both depend on it being in place.
        adapter = new Adapter();

        readSettings();
    }

    /**
     * Reads the formats, the calendar and the adjustments and computes the times: at creation, and
     * again each time the screen comes back, since the settings may have changed meanwhile.
     */
    private void readSettings() {
        // The times and today's date are read on the city's own clock.
        TimeZone zone = TimeZone.getTimeZone(mCity.getTimeZone());
        // Pattern comes from a resource and is read in the default locale.
        dateFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
        dateFormat.setTimeZone(zone);

        //time
        String timeFormatStr = prefs.getString(getString(R.string.key_time_format), "-");

        // The stored default "-" means automatic: the system 24-hour setting chooses between HH:mm
        // and hh:mm a.
        if (timeFormatStr.equals("-")) {
            if (DateFormat.is24HourFormat(getActivity())) {
                timeFormatStr = "HH:mm";
            } else {
                timeFormatStr = "hh:mm a";
            }
        }

        timeFormat = new SimpleDateFormat(timeFormatStr, Locale.getDefault());
        timeFormat.setTimeZone(zone);

        // Grouping is off so that years such as 1445 print without a separator.
        numberFormat = NumberFormat.getInstance(Locale.getDefault());
        numberFormat.setGroupingUsed(false);

        //Calendar
        String calendarType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.key_calendar), "gergorian");
        // Any value other than the three Hijri kinds, including the default, gives a Gregorian
        // calendar.
        if (calendarType.equalsIgnoreCase("hijra")) {
            calendar = HijraCalendar.getInstance();
        } else if (calendarType.equalsIgnoreCase("umm_alqura")) {
            calendar = UmmAlQuraCalendar.getInstance();
        } else if (calendarType.equalsIgnoreCase("fixed_hijri")) {
            // The fixed Hijri calendar takes a day offset that is stored as a string and parsed to
            // an int, with a default of 0.
            int diff = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.key_calendar_diff), "0"));
            calendar = IslamicCalendar.getInstance(diff);
        } else {
            calendar = Calendar.getInstance();
        }
        // The zone is set after the class is chosen, so every get() below reads fields in the
        // city's zone.
        calendar.setTimeZone(zone);

        // A date is applied only when all three keys are present; the values are in the chosen
        // calendar's own numbering, the same values onCreateView writes back for the date dialog.
        if (getArguments() != null && getArguments().containsKey("Calendar.YEAR") && getArguments().containsKey("Calendar.MONTH") && getArguments().containsKey("Calendar.DATE")) {
            calendar.set(Calendar.YEAR, getArguments().getInt("Calendar.YEAR"));
            calendar.set(Calendar.MONTH, getArguments().getInt("Calendar.MONTH"));
            calendar.set(Calendar.DAY_OF_MONTH, getArguments().getInt("Calendar.DATE"));
        }

        // Reset on each call so that switching adjustment off in settings takes effect on resume.
        adjustTimes = null;
        // Adjustments apply only to the city at position 0, and only while adjustment is turned
        // on.
        if (mCity.getPosition() == 0 && prefs.getBoolean(getString(R.string.key_pref_times_adjust), false)) {

            // Seven slots in calculated-time order; slots 1 and 4 have no setting and stay 0.
            adjustTimes = new int[7];
            adjustTimes[0] = prefs.getInt(getString(R.string.key_pref_adjust_fajr), 0);
            adjustTimes[2] = prefs.getInt(getString(R.string.key_pref_adjust_dhuhr), 0);
            adjustTimes[3] = prefs.getInt(getString(R.string.key_pref_adjust_asr), 0);
            adjustTimes[5] = prefs.getInt(getString(R.string.key_pref_adjust_maghrib), 0);
            adjustTimes[6] = prefs.getInt(getString(R.string.key_pref_adjust_isha), 0);
        }

        // Recomputes with the new calendar and adjustments, so every call replaces the listed
        // times.
        calculateTimes();
    }

    @Override
    public void onResume() {
        super.onResume();
        readSettings();
        // onResume runs after onCreateView, so getView() is the view built there.
        setHeader(getView());
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view;

        // The fading action bar is used only on phones at API level Honeycomb or later; otherwise
        // the plain layout is inflated with no header around it.
        if (isPhone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final int actionBarBg = ActivityHelper.getActionBarBackground(getActivity());
            // A copy of the drawable fades, so the bars of other screens that share it stay solid.
            mFadingHelper = new FadingActionBarHelper()
                    .actionBarBackground(getResources().getDrawable(actionBarBg).mutate())
                    .headerLayout(R.layout.card_header)
                    .contentLayout(R.layout.fragment_times)
                    .lightActionBar(false);

            mFadingHelper.initActionBar(getActivity());

            view = mFadingHelper.createView(inflater);
        } else {
            view = inflater.inflate(R.layout.fragment_times,
                    container, false);
        }

        // Both layouts must contain a ListView with the id android.R.id.list.
        lv = (ListView) view.findViewById(android.R.id.list);

        lv.setAdapter(adapter);

        // city name
        if (!isPhone) {
            // The city name is written only off phone.
            TextView cityName = ((TextView) view.findViewById(R.id.text_time_city_name));
            cityName.setText(mCity.getName());
        }

        view.findViewById(R.id.button_city_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareMenu(view);
            }
        });

        // show the app last shared with, if it is still installed
        try {
            // An uninstalled package throws NameNotFoundException, which is caught and leaves the
            // button as the layout defines it.
            Drawable d = getActivity().getPackageManager().getApplicationIcon(prefs.getString(LAST_SHARED_WITH_APP, null));

            ((ImageView) view.findViewById(R.id.button_city_share_last)).setImageDrawable(d);
            view.findViewById(R.id.button_city_share_last).setVisibility(View.VISIBLE);

            view.findViewById(R.id.button_city_share_last).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the prefs at click time, so a later pick from the share menu takes
                    // effect without rebuilding the view.
                    shareWith(prefs.getString(LAST_SHARED_WITH_APP, null),
                            prefs.getString(LAST_SHARED_WITH_APP_NAME, null));
                }
            });
        } catch (PackageManager.NameNotFoundException e) {

        }

        // The date line, its dialog and the month-9 check exist only in layouts that contain
        // text_time_date; otherwise isRamadan keeps its earlier value.
        if (view.findViewById(R.id.text_time_date) != null) {
            calendarFragment = new CalendarFragment();
            Bundle arguments = new Bundle();
            // Passes the shown day in the calendar's own fields, under the same keys readSettings
            // reads.
            arguments.putBoolean("create_dialog", true);
            arguments.putInt("Calendar.YEAR", calendar.get(Calendar.YEAR));
            arguments.putInt("Calendar.MONTH", calendar.get(Calendar.MONTH));
            arguments.putInt("Calendar.DATE", calendar.get(Calendar.DATE));

            calendarFragment.setArguments(arguments);

            // Hijri calendars are read here with months counted from 1, hence the label index
            // MONTH - 1; month 9, for example, reads label 8.
            if (calendar instanceof Hijri) {
                StringBuilder date = new StringBuilder();

                // Builds "day month, year" followed by the Hijri symbol, with digits from
                // numberFormat.
                date.append(numberFormat.format(calendar.get(Calendar.DAY_OF_MONTH)));
                date.append(" ").append(getResources().getStringArray(R.array.months_hijri_label)[calendar.get(Calendar.MONTH) - 1]);
                date.append(", ");
                date.append(numberFormat.format(calendar.get(Calendar.YEAR)));
                date.append(getString(R.string.hijri_symbol));

                ((TextView) view.findViewById(R.id.text_time_date)).setText(date);

                // The month test uses the same 1-based month as the label above.
                if (calendar.get(Calendar.MONTH) == 9) {
                    isRamadan = true;
                }

            } else {
                ((TextView) view.findViewById(R.id.text_time_date)).setText(dateFormat.format(calendar.getTime()) + getString(R.string.gregorian_symbol));
                // For a Gregorian day, a HijraCalendar built from it supplies the month for the
                // same test.
                HijraCalendar hijraCalendar = new HijraCalendar(calendar);
                if (hijraCalendar.get(Calendar.MONTH) == 9) {
                    isRamadan = true;
                }
            }

            ((TextView) view.findViewById(R.id.text_time_date)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    calendarFragment.show(getActivity().getSupportFragmentManager(), "CalendarFragment");
                }
            });
        }

        // The header is drawn here for the first view, and again in each onResume.
        setHeader(view);

        // mListener is set in onAttach, which runs before onCreateView.
        mListener.onCityAttached(mCity);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at once, with a message naming the activity, when the host does not implement the
        // listener.
        try {
            mListener = (CityTimesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CityTimesListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Renders the times field as cards; every position indexes straight into it.
     */
    private class Adapter extends BaseAdapter {


        @Override
        public int getCount() {
            return times.size();
        }

        @Override
        public Object getItem(int i) {
            // Items are identified only by their position; getView reads times itself.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            // Rows are recycled, so anything set below for one kind of time must be reset on the
            // other branch, as the listener and visibility resets do.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                row = inflater.inflate(R.layout.card_time, null);
            }

            // One timestamp serves the whole row, so the click choice and the progress value
            // agree.
            final long rightNow = new Date().getTime();


            final TimeHolder timeHolder = times.get(position);

            // Friday is tested on the shown day, not on today, so a Friday opened from the date
            // dialog also shows the Jumuah label.
            if (timeHolder.id == TimeHolder.Time.DHUHR && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                ((TextView) row.findViewById(R.id.text_time_name)).setText(R.string.time_label_jumuah);
            } else {
                ((TextView) row.findViewById(R.id.text_time_name)).setText(getActivity().getResources().getStringArray(R.array.times_label)[timeHolder.id.toInt()]);
            }


            ((TextView) row.findViewById(R.id.text_time_value)).setText(timeFormat.format(timeHolder.date));

            // Only times still ahead get the countdown on click.
            if (rightNow < timeHolder.date.getTime()) {
                row.findViewById(R.id.text_time_value).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // briefly show the remaining time as (hh:mm), while the time is still ahead
                        long remain = timeHolder.date.getTime() - new Date().getTime();
                        // The time may pass between binding and the click; then the value is left
                        // unchanged.
                        if (remain < 0) {
                            return;
                        }
                        // Example: 3,725,000 ms left gives hours 1 and minute (125,000 / 60,000)
                        // 2, shown as (01:02).
                        long hours = remain / (60 * 60 * 1000);
                        long minute = (remain % (60 * 60 * 1000) / (60 * 1000));

                        StringBuilder builder = new StringBuilder("(");
                        if (hours < 10) {
                            builder.append(numberFormat.format(0));
                        }
                        builder.append(numberFormat.format(hours)).append(":");
                        if (minute < 10) {
                            builder.append(numberFormat.format(0));
                        }
                        builder.append(numberFormat.format(minute)).append(")");
                        ((TextView) view).setText(builder.toString());
                        // The click runs on the main thread, so this Handler posts back to it and
                        // restores the formatted time after five seconds.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) view).setText(timeFormat.format(timeHolder.date));
                            }
                        }, 5 * 1000);

                    }
                });
            } else {
                // A recycled card drops the countdown of the time it showed before.
                row.findViewById(R.id.text_time_value).setOnClickListener(null);
            }

            // Switches, progress, expand and long clicks exist only when the card layout has
            // expandable_view and the city is at position 0.
            if (row.findViewById(R.id.expandable_view) != null && mCity.getPosition() == 0) {
                final View card = row;
                for (int i = 0; i < switchs.length; i++) {

                    // Final copy of the loop index for the listener below.
                    final int counter = i;

                    final String s;
                    // The first length - 1 switches take the time's notification keys and later
                    // ones take its silent-mode key; sunrise has none, so its first such switch is
                    // hidden and the loop stops, leaving the remaining switches untouched.
                    if (i < (PreferencesKey.NOTIFICATIONS_TIMES[timeHolder.id.toInt()].length - 1)) {

                        s = getString(PreferencesKey.NOTIFICATIONS_TIMES[timeHolder.id.toInt()][i]);
                    } else if (timeHolder.id != TimeHolder.Time.SUNRISE) {
                        s = getString(PreferencesKey.SILENT_MODE_TIMES[timeHolder.id.toInt()][0]);
                    } else {
                        s = null;
                    }

                    if (s == null) {
                        row.findViewById(switchs[i]).setVisibility(View.GONE);
                        break;
                    }

                    // The middle switches are usable only while the time's main notification key
                    // is on.
                    if (i > 0 && i < switchs.length - 1) {
                        ((CompoundButton) row.findViewById(switchs[i])).setEnabled(prefs.getBoolean(getString(PreferencesKey.NOTIFICATIONS_TIMES[timeHolder.id.toInt()][0]), false));
                    }

                    boolean b = false;
                    // A value stored under s with another type makes getBoolean throw; the switch
                    // then shows as off.
                    try {
                        b = prefs.getBoolean(s, false);
                    } catch (Exception e) {

                    }
                    // A recycled card still holds the previous time's listener and a hidden sunrise
                    // silent switch: both are reset before the stored value is shown.
                    row.findViewById(switchs[i]).setVisibility(View.VISIBLE);
                    ((CompoundButton) row.findViewById(switchs[i])).setOnCheckedChangeListener(null);
                    ((CompoundButton) row.findViewById(switchs[i])).setChecked(b);
                    ((CompoundButton) row.findViewById(switchs[i])).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                            // commit writes synchronously, so the value is stored before anything
                            // else reads it.
                            prefs.edit().putBoolean(s, b).commit();

                            // the main notification switch enables the sound, vibrate and flash switches
                            if (counter == 0) {
                                // Works on the card captured at bind time, over the same indices
                                // as the enable rule above.
                                for (int im = 1; im < switchs.length - 1; im++) {
                                    ((CompoundButton) card.findViewById(switchs[im])).setEnabled(b);
                                }
                            }

                        }
                    });

                }

                // Toggles the expandable part; the icon is looked up inside the clicked area.
                row.findViewById(R.id.expand_area).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (card.findViewById(R.id.expandable_view).getVisibility() == View.GONE) {
                            card.findViewById(R.id.expandable_view).setVisibility(View.VISIBLE);
                            ((ImageView) (view.findViewById(R.id.expand_button))).setImageResource(R.drawable.ic_action_collapse);
                        } else {
                            card.findViewById(R.id.expandable_view).setVisibility(View.GONE);
                            ((ImageView) (view.findViewById(R.id.expand_button))).setImageResource(R.drawable.ic_action_expand);
                        }
                    }
                });

                // Reset first so a recycled card never keeps the old value.
                ProgressBar progressBar = ((ProgressBar) (row.findViewById(R.id.progress_bar_time_remain)));
                progressBar.setProgress(0);

                // A time that has already passed shows as full.
                if (rightNow > timeHolder.date.getTime()) {

                    progressBar.setProgress(100);

                } else if (timeHolder.id != TimeHolder.Time.FAJR && position > 0) {
                    // progress since the previous time
                    TimeHolder preTime = times.get(position - 1);

                    // Previous card 12:00, this one 15:00, now 13:30: diff 10,800,000 ms, diffNow
                    // 5,400,000, progress 50. The previous card is the previous listed one, so a
                    // hidden time is skipped over.
                    double diff = timeHolder.date.getTime() - preTime.date.getTime();
                    double perCent = (100 / diff);
                    double diffNow = rightNow - preTime.date.getTime();
                    progressBar.setProgress((new Double(perCent * diffNow)).intValue());
                } else {
                    // progress since midnight
                    Calendar midNight = Calendar.getInstance();
                    // Fajr and the first card count from 00:00:00 today on a fresh Calendar, whose
                    // milliseconds stay as they were; a time of 05:00 at 02:30 gives 50.
                    midNight.set(Calendar.HOUR_OF_DAY, 0);
                    midNight.set(Calendar.MINUTE, 0);
                    midNight.set(Calendar.SECOND, 0);

                    double diff = timeHolder.date.getTime() - midNight.getTimeInMillis();
                    double perCent = (100 / diff);
                    double diffNow = rightNow - midNight.getTimeInMillis();
                    progressBar.setProgress((new Double(perCent * diffNow)).intValue());
                }

                // Long clicks open the settings screen, and the intent action selects its section.
                row.findViewById(R.id.text_time_value).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
                        intent.setAction(getString(R.string.key_pref_times_adjust));
                        startActivity(intent);
                        return true;

                    }
                });

                row.findViewById(R.id.text_time_name).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
                        intent.setAction(getString(R.string.key_pref_notifications_sub));
                        // The data is the time's index plus one as a bare Uri; index 0 gives "1".
                        intent.setData(Uri.parse((1 + timeHolder.id.toInt()) + ""));
                        startActivity(intent);

                        return true;

                    }
                });

                row.findViewById(R.id.switch_time_notifications).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
                        intent.setAction(getString(R.string.key_pref_notifications_sub));
                        intent.setData(Uri.parse((1 + timeHolder.id.toInt()) + ""));
                        startActivity(intent);

                        return true;

                    }
                });


                // Sunrise has no silent-mode setting, so no long click is set for it.
                if (timeHolder.id != TimeHolder.Time.SUNRISE) {
                    row.findViewById(R.id.switch_time_silent_mode).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
                            intent.setAction(getString(R.string.key_pref_silent_mode_sub));
                            intent.setData(Uri.parse((1 + timeHolder.id.toInt()) + ""));
                            startActivity(intent);
                            return true;

                        }
                    });
                }

            } else {
                // Cities other than position 0 hide the expand area and the main switch.
                if (row.findViewById(R.id.expandable_view) != null && mCity.getPosition() != 0) {
                    row.findViewById(R.id.expand_area).setVisibility(View.GONE);
                    row.findViewById(switchs[0]).setVisibility(View.GONE);
                }
            }

            return row;
        }

    }

    /**
     * Builds prayTime for the current calendar and city and refills times; readSettings must have
     * set calendar, mCity and adjustTimes first.
     */
    private void calculateTimes() {
        prayTime = new PrayTime(calendar, mCity);

        if (adjustTimes != null) {
            prayTime.setAdjustTimes(adjustTimes);
        }

        List<Date> prayerTimes = prayTime.getPrayerTimes();


        // Cleared first so repeated calls replace the list rather than append to it.
        times.clear();

        for (int i = 0; i < prayerTimes.size(); i++) {

            // index 4 of the calculated times is not listed
            if (i == 4) {
                continue;
            }

            // Later calculated indices shift down by one to close the skipped slot: i 5 gives pos
            // 4 and i 6 gives pos 5, and pos is the index that DISPLAY_TIMES and TimeHolder.Time
            // use.
            int pos = i;

            if (pos > 4) {
                pos = i - 1;
            }

            // A time is listed unless its display key is set to false; a missing key means shown.
            if (prefs.getBoolean(getString(PreferencesKey.DISPLAY_TIMES[pos]), true)) {
                times.add(new TimeHolder(TimeHolder.Time.get(pos), prayerTimes.get(i)));
            }
        }
    }

    /**
     * Draws the phone header: a background for the period up to the next calculated time, and a
     * countdown text. It needs prayTime and isRamadan, and does nothing off phone or without
     * top_toolbar.
     */
    private void setHeader(View view) {
        if (isPhone) {
            if (view.findViewById(R.id.top_toolbar) != null) {

                // This local list shadows the field, so indices here are calculated-time indices,
                // including index 4 that the cards skip.
                List<Date> times = prayTime.getPrayerTimes();

                Date now = new Date();

                int itemID = 0;

                // background for the period before the next time
                for (int i = 0; i < times.size(); i++) {
                    // The first time still ahead picks the background and the countdown target
                    // itemID.
                    if (times.get(i).getTime() > now.getTime()) {
                        switch (i) {
                            case 0:
                                view.findViewById(R.id.top_toolbar).setBackgroundResource(isRamadan ? R.drawable.ic_bg_time_0_ramadan_fix : R.drawable.ic_bg_time_0_fix);
                                break;
                            case 1:
                                view.findViewById(R.id.top_toolbar).setBackgroundResource(isRamadan ? R.drawable.ic_bg_time_1_ramadan_fix : R.drawable.ic_bg_time_1_fix);
                                // Before index 1 the countdown targets index 2, not index 1.
                                itemID = 2;
                                break;
                            case 2:
                                view.findViewById(R.id.top_toolbar).setBackgroundResource(isRamadan ? R.drawable.ic_bg_time_2_ramadan_fix : R.drawable.ic_bg_time_2_fix);
                                itemID = 2;
                                break;
                            case 3:
                                view.findViewById(R.id.top_toolbar).setBackgroundResource(isRamadan ? R.drawable.ic_bg_time_3_ramadan_fix : R.drawable.ic_bg_time_3_fix);
                                itemID = 3;
                                break;
                            // Case 4 has no break and falls into case 5, so indices 4 and 5 share
                            // background 4 and both count down to index 5.
                            case 4:
                                itemID = 5;
                            case 5:
                                view.findViewById(R.id.top_toolbar).setBackgroundResource(isRamadan ? R.drawable.ic_bg_time_4_ramadan_fix : R.drawable.ic_bg_time_4_fix);
                                itemID = 5;
                                break;
                            case 6:
                                view.findViewById(R.id.top_toolbar).setBackgroundResource(isRamadan ? R.drawable.ic_bg_time_5_ramadan_fix : R.drawable.ic_bg_time_5_fix);
                                itemID = 6;
                                break;
                        }

                        break;
                    } else if (i == times.size() - 1) {
                        view.findViewById(R.id.top_toolbar).setBackgroundResource(isRamadan ? R.drawable.ic_bg_time_5_ramadan_fix : R.drawable.ic_bg_time_5_fix);
                    }
                }


                StringBuilder str = new StringBuilder();

                // calculate time remain
                long remain = times.get(itemID).getTime() - new Date().getTime();
                // If the target has passed, or equals now, the countdown turns to midnight
                // instead.
                if (remain > 0) {
                    long hours = remain / (60 * 60 * 1000);
                    long minute = (remain % (60 * 60 * 1000) / (60 * 1000));

                    // Maps back to label order the way calculateTimes does: 5 gives label 4 and 6
                    // gives label 5.
                    if (itemID > 4) {
                        itemID -= 1;
                    }
                    String s = getResources().getStringArray(R.array.times_label)[itemID];

                    if (hours == 0) {
                        // Under an hour the message drops the hours; 2,820,000 ms gives hours 0
                        // and minute 47.
                        str.append(getString(R.string.next_time_msg_without_hour, s, numberFormat.format(minute)));
                    } else {
                        str.append(getString(R.string.next_time_msg, s, numberFormat.format(hours), numberFormat.format(minute)));
                    }
                } else {

                    // all times passed: count down to midnight
                    Calendar calendar = Calendar.getInstance();
                    // Tomorrow at 00:00:00 on a local Calendar that shadows the field. At 22:00:30
                    // this leaves 1 hour 59 minutes, because partial minutes are cut off.
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);

                    remain = calendar.getTime().getTime() - new Date().getTime();

                    long hours = remain / (60 * 60 * 1000);
                    long minute = (remain % (60 * 60 * 1000) / (60 * 1000));

                    if (hours == 0) {
                        str.append(getString(R.string.next_midnight_msg_without_hour, numberFormat.format(minute)));
                    } else {
                        str.append(getString(R.string.next_midnight_msg, numberFormat.format(hours), numberFormat.format(minute)));
                    }
                }

                ((TextView) view.findViewById(R.id.fab__text)).setText(str.toString());
            }
        }
    }

    /**
     * Offers every activity that accepts plain-text ACTION_SEND; the chosen one is remembered and
     * used at once.
     */
    private void showShareMenu(View v) {
        final PopupMenu mPopupMenu = new PopupMenu(getActivity(), v);

        Intent textIntent = new Intent(Intent.ACTION_SEND);
        textIntent.setType("text/plain");

        final PackageManager pm = getActivity().getPackageManager();
        final List<ResolveInfo> txtShareApps = pm.queryIntentActivities(textIntent, 0);

        // Items are added in query order, so the clicked position i indexes txtShareApps directly.
        for (int i = 0; i < txtShareApps.size(); i++) {
            ResolveInfo resolveInfo = txtShareApps.get(i);
            mPopupMenu.addItem(resolveInfo.loadLabel(pm)).setIcon(resolveInfo.loadIcon(pm));
        }

        mPopupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final ResolveInfo resolveInfo = txtShareApps.get(i);

                // Both the package and the activity class are stored, since shareWith needs the
                // class to target one activity.
                prefs.edit().putString(LAST_SHARED_WITH_APP, resolveInfo.activityInfo.packageName).commit();
                prefs.edit().putString(LAST_SHARED_WITH_APP_NAME, resolveInfo.activityInfo.name).commit();

                try {
                    // Shows the last-share button at once with the chosen app's icon, without
                    // rebuilding the view.
                    Drawable d = getActivity().getPackageManager().getApplicationIcon(resolveInfo.activityInfo.packageName);
                    ((ImageView) getView().findViewById(R.id.button_city_share_last)).setImageDrawable(d);
                    getView().findViewById(R.id.button_city_share_last).setVisibility(View.VISIBLE);
                } catch (PackageManager.NameNotFoundException e) {

                }

                shareWith(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                mPopupMenu.dismiss();
            }
        });

        mPopupMenu.show();

    }

    /**
     * Sends the shown day's five times as plain text to one explicit activity, from either the
     * last-share button or the menu.
     */
    private void shareWith(String packgname, String className) {
        StringBuilder date = new StringBuilder();
        if (calendar instanceof Hijri) {
            DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());

            // DateFormatSymbols weekdays are indexed by the Calendar.DAY_OF_WEEK values 1 to 7.
            date.append(dfs.getWeekdays()[calendar.get(Calendar.DAY_OF_WEEK)]).append(", ");
            date.append(getResources().getStringArray(R.array.months_hijri_label)[calendar.get(Calendar.MONTH) - 1]);
            date.append(" ").append(numberFormat.format(calendar.get(Calendar.DAY_OF_MONTH))).append(", ");
            date.append(numberFormat.format(calendar.get(Calendar.YEAR)));
            date.append(getString(R.string.hijri_symbol));
        } else {
            // Gregorian days use the full date pattern in the calendar's zone, so the date matches
            // the city.
            SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.date_format_full), Locale.getDefault());
            dateFormat.setTimeZone(calendar.getTimeZone());
            date.append(dateFormat.format(calendar.getTime()) + getString(R.string.gregorian_symbol));
        }

        // Friday on the shown day selects the Jumuah message; the arguments are the city name, the
        // date and five times from prayTime, formatted in the city's zone.
        String share_massage = getString(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY ? R.string.share_massage_jumuah : R.string.share_massage,
                mCity.getName(), date, timeFormat.format(prayTime.getFajr()), timeFormat.format(prayTime.getDhuhr()), timeFormat.format(prayTime.getAsr()), timeFormat.format(prayTime.getMaghrib()), timeFormat.format(prayTime.getIsha())
        );

        Intent textIntent = new Intent(Intent.ACTION_SEND);
        // setClassName makes the intent explicit, so no chooser appears.
        textIntent.setClassName(packgname, className);
        textIntent.setType("text/plain");
        textIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name));
        textIntent.putExtra(Intent.EXTRA_TEXT, share_massage);

        startActivity(textIntent);
    }

}
