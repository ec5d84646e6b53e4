/*
 * Opens CalendarFragment as a dialog inside a bare host activity and drives its CalendarView
 * through clicks and real touch events. The calendar kind and a one-day offset are written to
 * preferences before each open, and the starting date is passed as fragment arguments in that
 * kind's own fields. Host records every Calendar handed to onPicked, so the tests can check both
 * which day was picked and which Calendar class carries it.
 */
package org.quasavel.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.iabdullah.allahakbarlite.R;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quasavel.allahakbar.android.fragment.CalendarFragment;
import org.quasavel.islamic.hijri.HijraCalendar;
import org.quasavel.islamic.hijri.IslamicCalendar;
import org.quasavel.islamic.hijri.UmmAlQuraCalendar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The month calendar as TimesFragment opens it: CalendarFragment's dialog around a CalendarView,
 * with the picked day going to the host's onPicked.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

	/** Stands for MainActivity as the OnDatePickListener and records what it is handed. */
	public static class Host extends SherlockFragmentActivity implements CalendarFragment.OnDatePickListener {
		/**
		 * Each open builds a new Host, so this list starts empty for every calendar kind.
		 */
		final List<Calendar> picked = new ArrayList<Calendar>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The theme is set before super.onCreate so that the activity is created with it.
			setTheme(R.style.Theme_Offical);
			super.onCreate(savedInstanceState);
			setContentView(new FrameLayout(this));
		}

		@Override
		public void onPicked(Calendar date) {
			picked.add(date);
		}
	}

	private Host host;
	private CalendarFragment calendar;

	/** Opens the calendar dialog on a date given in the calendar kind's own fields. */
	private void open(String kind, int year, int month, int date) {
		// Preferences are written before the host and fragment are built, so the fragment reads
		// this kind and the "1" day offset.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("calendar", kind).putString("calendar_diff", "1").commit();
		host = Robolectric.buildActivity(Host.class).setup().get();
		calendar = new CalendarFragment();
		Bundle arguments = new Bundle();
		// ARG_DIALOG asks the fragment to show itself as a dialog, which find() then searches.
		arguments.putBoolean(CalendarFragment.ARG_DIALOG, true);
		arguments.putInt("Calendar.YEAR", year);
		arguments.putInt("Calendar.MONTH", month);
		arguments.putInt("Calendar.DATE", date);
		calendar.setArguments(arguments);
		calendar.show(host.getSupportFragmentManager(), "CalendarFragment");
		// The show transaction is run at once and the looper is drained, so the dialog and its
		// grid exist before any assert.
		host.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View find(int id) {
		return calendar.getDialog().findViewById(id);
	}

	private String label() {
		return ((TextView) find(R.id.dateTxt)).getText().toString();
	}

	private GridView grid() {
		// The day grid is the second child of calendar_view.
		return (GridView) ((ViewGroup) find(R.id.calendar_view)).getChildAt(1);
	}

	private String dayAt(int position) {
		// Each cell's first child is the TextView holding the day number.
		return ((TextView) ((ViewGroup) grid().getChildAt(position)).getChildAt(0)).getText().toString();
	}

	/** Taps a cell with a finger as the user would, so days of other months stay unpickable. */
	private void tap(int position) {
		View cell = grid().getChildAt(position);
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		grid().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down, so the grid sees a tap. idleFor then lets posted
		// click handling and the dialog's dismissal run.
		grid().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	private static LocalDate gregorian(Calendar date) {
		// The picked instant is read in the system zone to get its Gregorian day.
		return java.time.Instant.ofEpochMilli(date.getTimeInMillis()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	@Test
	public void gregorianMonthShowsPagesAndPicksADay() {
		String ad = RuntimeEnvironment.getApplication().getString(R.string.gregorian_symbol);
		// "gergorian" is the preference value this kind is stored under.
		open("gergorian", 2024, Calendar.FEBRUARY, 10);
		assertEquals("Feb, 2024" + ad, label());
		// 1 February 2024 was a Thursday; the week starts on Sunday, so 31 January comes before it.
		assertEquals(42, grid().getChildCount());
		assertTrue(grid().getChildAt(41).getHeight() > 0);
		assertEquals("31", dayAt(3));
		assertEquals("1", dayAt(4));

		find(R.id.plusMonth).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Mar, 2024" + ad, label());
		// 1 March 2024 was a Friday, so it sits in column 5.
		assertEquals("1", dayAt(5));
		find(R.id.minusMonth).performClick();
		find(R.id.minusMonth).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Jan, 2024" + ad, label());
		// 1 January 2024 was a Monday, so position 0 shows 31 December.
		assertEquals("31", dayAt(0));

		tap(0);
		assertTrue("a December day is not pickable in January", host.picked.isEmpty());
		// Position 31 is 31 January, because January's 1st sits at position 1.
		tap(31);
		assertEquals(1, host.picked.size());
		assertEquals(LocalDate.of(2024, 1, 31), gregorian(host.picked.get(0)));
		// A valid pick also closes the dialog.
		assertFalse(calendar.getDialog() != null && calendar.getDialog().isShowing());
	}

	@Test
	public void hijriKindsShowTheirMonthAndHandOverTheirOwnDate() {
		String ah = RuntimeEnvironment.getApplication().getString(R.string.hijri_symbol);
		Object[][] kinds = {
				// kind, class, Gregorian day of 1 Ramadan 1445, its grid column from Sunday
				{ "hijra", HijraCalendar.class, LocalDate.of(2024, 3, 11), 1 },
				{ "umm_alqura", UmmAlQuraCalendar.class, LocalDate.of(2024, 3, 11), 1 },
				// a day offset of +1 shows each Hijri date one day early
				{ "fixed_hijri", IslamicCalendar.class, LocalDate.of(2024, 3, 10), 0 } };
		for (Object[] kind : kinds) {
			// Month 9 here is Ramadan in the Hijri kinds' numbering, and day 20 is the start date.
			open((String) kind[0], 1445, 9, 20);
			assertEquals(kind[0] + " label", "Ramadan, 1445" + ah, label());
			// The label changes right after the click, before any idle.
			find(R.id.plusMonth).performClick();
			assertEquals("Shawwal, 1445" + ah, label());
			find(R.id.minusMonth).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Ramadan, 1445" + ah, label());

			int column = (Integer) kind[3];
			assertEquals("1", dayAt(column));
			tap(column);
			// The date passed on keeps the kind's own class and its Hijri fields. Its instant
			// lands on the Gregorian day listed above.
			Calendar picked = host.picked.get(0);
			assertEquals(kind[1], picked.getClass());
			assertEquals("1445/9/1", picked.get(Calendar.YEAR) + "/" + picked.get(Calendar.MONTH) + "/" + picked.get(Calendar.DATE));
			assertEquals(kind[0] + " date", kind[2], gregorian(picked));
		}
	}
}
