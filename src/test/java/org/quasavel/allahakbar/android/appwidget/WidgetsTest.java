/*
 * Tests the four home-screen widgets by creating each through the shadow widget manager and
 * running whatever fills it. For widgets 1 to 3 that is the IntentService their provider starts;
 * for widget 4 it is the provider itself plus a RemoteViewsService for the list rows. The applied
 * views are then compared with times computed in the test from PrayTime for the saved city,
 * formatted on the Riyadh clock. Further tests check the refresh buttons, the header art and list
 * notification of widget 4, and that no text is cut at each widget's minimum size. They also check
 * the list with sunrise hidden, the blank widget when no city is saved, and the mirrored layouts
 * in Arabic.
 */
package org.quasavel.allahakbar.android.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.iabdullah.allahakbarlite.R;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quasavel.TestSupport;
import org.quasavel.allahakbar.db.DatabaseManager;
import org.quasavel.allahakbar.model.City;
import org.quasavel.islamic.hijri.HijraCalendar;
import org.quasavel.islamic.pray.PrayTime;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each widget is placed through ShadowAppWidgetManager, its provider and service run, and the
 * applied views are read. Expected times come from PrayTime for the same city and day, and the
 * next time is the first one after now, so the checks hold at any time of day.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private Application app;
	private ShadowAppWidgetManager widgets;
	/**
	 * The saved city, used both for the expected times and to delete it later.
	 */
	private City city;
	/**
	 * Formats expected times; its zone is set to Riyadh in setUp.
	 */
	private final SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.getDefault());
	/** The widgets show Makkah's day and times on its own clock. */
	private final TimeZone riyadh = TimeZone.getTimeZone("Asia/Riyadh");

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestSupport.resetDatabase();
		city = TestSupport.saveCity("Makkah", 21.4225, 39.8262, "Asia/Riyadh", 1, 0);
		// Stores a 24-hour format matching hm, so widget texts can be compared with hm's output.
		prefs().putString(app.getString(R.string.key_time_format), "HH:mm").commit();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		hm.setTimeZone(riyadh);
	}

	private SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	private List<Date> times() {
		// The seven times for today in Riyadh; the tests use indexes 0 to 6.
		return new PrayTime(Calendar.getInstance(riyadh), city).getPrayerTimes();
	}

	/** The first of these indexes whose time is after now, or -1. */
	private static int next(List<Date> times, int... indexes) {
		long now = new Date().getTime();
		// The indexes are tried in the order given, not in time order.
		for (int i : indexes)
			if (times.get(i).getTime() > now)
				return i;
		return -1;
	}

	private String label(int index) {
		// Indexes above 4 move down one label, e.g. index 6 takes times_label[5], and index 5
		// shares label 4 with index 4. Index 2 on a Friday in Riyadh takes the Jumuah label
		// instead.
		int realId = index > 4 ? index - 1 : index;
		if (realId == 2 && Calendar.getInstance(riyadh).get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
			return app.getString(R.string.time_label_jumuah);
		return app.getResources().getStringArray(R.array.times_label)[realId];
	}

	private String today() {
		SimpleDateFormat date = new SimpleDateFormat(app.getString(R.string.date_format_full), Locale.getDefault());
		date.setTimeZone(riyadh);
		// The Gregorian symbol is appended, matching the date text the widgets write.
		return date.format(new Date()) + app.getString(R.string.gregorian_symbol);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int backgroundRes(View view) {
		// The resource id the view's background drawable was created from.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private int id(String name) {
		// Row ids are looked up by name, because the tests build them from strings.
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	/** Widget 4's rows, from its RemoteViewsService as the launcher gets them. */
	private RemoteViewsService.RemoteViewsFactory listRows(int widgetId) {
		// The widget id goes into the intent that builds the service and into the one passed to
		// onGetViewFactory.
		Intent adapter = new Intent(app, WidgetNo4Service.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetNo4Service.class, adapter)
				.create().get().onGetViewFactory(adapter);
		// Called before any row is read, as a host does first.
		rows.onCreate();
		return rows;
	}

	/** Runs the IntentService the provider started, as the host would. */
	private void runStartedService() {
		Intent started = shadowOf(app).getNextStartedService();
		// Picks the service class from the started intent; anything other than services 1 and 2 is
		// run as service 3.
		if (started.getComponent().getClassName().equals(WidgetNo1Service.class.getName()))
			Robolectric.buildService(WidgetNo1Service.class, started).create().get().onHandleIntent(started);
		else if (started.getComponent().getClassName().equals(WidgetNo2Service.class.getName()))
			Robolectric.buildService(WidgetNo2Service.class, started).create().get().onHandleIntent(started);
		else
			Robolectric.buildService(WidgetNo3Service.class, started).create().get().onHandleIntent(started);
	}

	private void assertRefreshStarts(View view, Class<?> service) {
		view.findViewById(R.id.widget_button_refresh).performClick();
		// The refresh button's click must start the widget's own service.
		assertEquals(service.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** Measures the view at this width and height spec and lays it out. */
	private static void layOut(View view, int width, int heightSpec) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	/** Fails on a text in the view that its box or a parent cuts, or that is ellipsized. */
	private static void assertWhole(View view) {
		// Children are checked first, so a clipped text anywhere below is reported.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				assertWhole(((ViewGroup) view).getChildAt(i));
		// Non-text views and empty texts have nothing to check.
		if (!(view instanceof TextView) || ((TextView) view).length() == 0)
			return;
		TextView text = (TextView) view;
		Layout layout = text.getLayout();
		Rect shown = new Rect();
		String what = text.getText().toString();
		// The visible rect must equal the full size, so no parent clips the text.
		assertTrue(what, text.getGlobalVisibleRect(shown) && shown.width() == text.getWidth() && shown.height() == text.getHeight());
		// The text lines plus padding must fit the view's height.
		assertTrue(what, layout.getHeight() + text.getTotalPaddingTop() + text.getTotalPaddingBottom() <= text.getHeight());
		for (int line = 0; line < layout.getLineCount(); line++)
			assertTrue(what, layout.getEllipsisCount(line) == 0
					&& layout.getLineMax(line) <= text.getWidth() - text.getTotalPaddingLeft() - text.getTotalPaddingRight());
	}

	@Test
	public void widget1ShowsNextTimeAndRefreshRerunsItsService() {
		// Widget 1's provider starts WidgetNo1Service, which writes the views read below.
		int id = widgets.createWidget(WidgetNo1.class, R.layout.widget_no_1_next_time);
		runStartedService();
		View view = widgets.getViewFor(id);
		List<Date> t = times();
		// Indexes 1 and 4 are not candidates. When every time has passed, next gives -1 and
		// Math.max falls back to index 0.
		int next = Math.max(0, next(t, 0, 2, 3, 5, 6));
		assertEquals("Makkah", text(view, R.id.widget_text_city_name));
		assertEquals(hm.format(t.get(next)), text(view, R.id.widget_time_value));
		assertEquals(label(next), text(view, R.id.widget_time_label));
		assertEquals(today(), text(view, R.id.widget_date));
		// The next-city button stays hidden.
		assertEquals(View.GONE, view.findViewById(R.id.widget_button_city_next).getVisibility());

		assertRefreshStarts(view, WidgetNo1Service.class);
	}

	@Test
	public void widget2ShowsAdjustedTimesWithTheNextHighlighted() {
		// A Fajr adjustment of 7 minutes; the expected time 0 is moved by 7 * 60000 = 420000 ms to
		// match.
		prefs().putBoolean(app.getString(R.string.key_pref_times_adjust), true)
				.putInt(app.getString(R.string.key_pref_adjust_fajr), 7).commit();
		int id = widgets.createWidget(WidgetNo2.class, R.layout.widget_no_2_all_times);
		runStartedService();
		View view = widgets.getViewFor(id);
		List<Date> t = times();
		t.set(0, new Date(t.get(0).getTime() + 7 * 60000));
		int next = Math.max(0, next(t, 0, 2, 3, 5, 6));
		assertEquals("Makkah", text(view, R.id.widget_text_city_name));
		for (int i : new int[] { 0, 2, 3, 5, 6 }) {
			// Index 5 maps to widget_time_4 and index 6 to widget_time_5.
			String row = "widget_time_" + (i > 4 ? i - 1 : i);
			assertEquals(label(i), text(view, id(row + "_label")));
			assertEquals(hm.format(t.get(i)), text(view, id(row + "_value")));
			// Only the next row's highlight is checked; the other rows' backgrounds are not.
			if (i == next)
				assertEquals(R.drawable.pressed_background_offical, backgroundRes(view.findViewById(id(row))));
		}

		assertRefreshStarts(view, WidgetNo2Service.class);
	}

	@Test
	public void widget3ShowsNextTimeInTheHeaderAndTheOthersBelow() {
		int id = widgets.createWidget(WidgetNo3.class, R.layout.widget_no_3_full_info);
		runStartedService();
		View view = widgets.getViewFor(id);
		List<Date> t = times();
		// Widget 3 also lists index 1. The next time moves to the header, and the five left, in
		// order, fill widget_time_1 to widget_time_5; after the last time, index 0 leaves 1, 2, 3,
		// 5 and 6.
		List<Integer> shown = new ArrayList<Integer>(Arrays.asList(0, 1, 2, 3, 5, 6));
		int next = Math.max(0, next(t, 0, 1, 2, 3, 5, 6));
		shown.remove(Integer.valueOf(next));
		assertEquals("Makkah", text(view, R.id.widget_text_city_name));
		assertEquals(label(next), text(view, R.id.widget_time_label));
		assertEquals(hm.format(t.get(next)), text(view, R.id.widget_time_value));
		for (int i = 0; i < 5; i++)
			assertEquals(hm.format(t.get(shown.get(i))), text(view, id("widget_time_" + (i + 1) + "_value")));
		assertRefreshStarts(view, WidgetNo3Service.class);
	}

	@Test
	public void widget4ListsTimesThroughItsServiceAndRefreshNotifiesTheList() {
		// No service is run here; the provider's own views are read.
		int id = widgets.createWidget(WidgetNo4.class, R.layout.widget_no_4_time_list);
		View view = widgets.getViewFor(id);
		List<Date> t = times();
		assertEquals(today(), text(view, R.id.widget_date));
		// Searches all seven indexes; -1 or 6 picks art 5, otherwise the lower of first and 4, so
		// 5 also picks 4. For first = 3 that gives ic_bg_time_3_fix, or ic_bg_time_3_ramadan_fix
		// when the Hijri month value is 9.
		int first = next(t, 0, 1, 2, 3, 4, 5, 6);
		String art = "ic_bg_time_" + (first < 0 || first == 6 ? 5 : Math.min(first, 4))
				+ (new HijraCalendar(Calendar.getInstance(riyadh)).get(Calendar.MONTH) == 9 ? "_ramadan" : "") + "_fix";
		assertEquals(app.getResources().getIdentifier(art, "drawable", app.getPackageName()),
				backgroundRes(view.findViewById(R.id.widget_header)));

		RemoteViewsService.RemoteViewsFactory rows = listRows(id);
		int[] indexes = { 0, 1, 2, 3, 5, 6 };
		int next = Math.max(0, next(t, indexes));
		// One row per index in indexes.
		assertEquals(6, rows.getCount());
		for (int i = 0; i < 6; i++) {
			View row = rows.getViewAt(i).apply(app, new FrameLayout(app));
			assertEquals(label(indexes[i]), text(row, R.id.text_time_name));
			assertEquals(hm.format(t.get(indexes[i])), text(row, R.id.text_time_value));
			// The next time's row is blue and every other row white.
			assertEquals(indexes[i] == next ? R.drawable.rounded_corners_blue : R.drawable.rounded_corners_white,
					backgroundRes(row));
		}

		// The host's widget service records which widgets' list is told to reload.
		final List<Object[]> notified = new ArrayList<Object[]>();
		// The manager's mService field is swapped for a proxy of the internal widget service
		// interface. The proxy returns null for every call and only records the notify calls.
		Class<?> service = ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.android.internal.appwidget.IAppWidgetService");
		ReflectionHelpers.setField(AppWidgetManager.getInstance(app), "mService", Proxy.newProxyInstance(
				service.getClassLoader(), new Class<?>[] { service }, (proxy, method, args) -> {
					if (method.getName().equals("notifyAppWidgetViewDataChanged"))
						notified.add(args);
					return null;
				}));
		// The refresh broadcast goes straight to a new provider instance.
		new WidgetNo4().onReceive(app, new Intent(WidgetNo4.REFRESH_ACTION));
		assertEquals(1, notified.size());
		// Argument 1 holds the widget ids and argument 2 the view id of the list.
		assertEquals(id, ((int[]) notified.get(0)[1])[0]);
		assertEquals(R.id.list, notified.get(0)[2]);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void widgetsAtTheirMinimumSizeShowEveryTextWholeIn12HourFormat() throws Exception {
		// The 12-hour format adds the AM/PM marker, giving longer times than HH:mm.
		prefs().putString(app.getString(R.string.key_time_format), "hh:mm a").commit();
		Class<?>[] providers = { WidgetNo1.class, WidgetNo2.class, WidgetNo3.class, WidgetNo4.class };
		int[] layouts = { R.layout.widget_no_1_next_time, R.layout.widget_no_2_all_times, R.layout.widget_no_3_full_info, R.layout.widget_no_4_time_list };
		int[] infos = { R.xml.widget_no_1, R.xml.widget_no_2, R.xml.widget_no_3, R.xml.widget_no_4 };
		View view = null;
		for (int i = 0; i < 4; i++) {
			int id = widgets.createWidget(providers[i].asSubclass(AppWidgetProvider.class), layouts[i]);
			// Only widgets 1 to 3 are filled by a started service.
			if (i < 3)
				runStartedService();
			view = widgets.getViewFor(id);
			// In place of today's date, the longest date the services write (Hijri; widget 4 puts the day first).
			TextView date = view.findViewById(R.id.widget_date);
			if (date != null)
				date.setText("Wednesday, Jumada al-Awwal 30, 1448 AH");
			// The host reads the provider's minimum size as AppWidgetService does.
			XmlResourceParser xml = app.getResources().getXml(infos[i]);
			while (xml.next() != XmlResourceParser.START_TAG);
			TypedArray size = app.getResources().obtainAttributes(Xml.asAttributeSet(xml), new int[] { android.R.attr.minWidth, android.R.attr.minHeight });
			// Lays the view out at the minimum width and height, in pixels, exactly; a missing
			// attribute gives 0.
			layOut(view, size.getDimensionPixelSize(0, 0), View.MeasureSpec.makeMeasureSpec(size.getDimensionPixelSize(1, 0), View.MeasureSpec.EXACTLY));
			assertWhole(view);
		}
		// Uses the list width from the last layout in the loop, which is widget 4's, so view must
		// still hold widget 4 here.
		RemoteViewsService.RemoteViewsFactory rows = listRows(AppWidgetManager.INVALID_APPWIDGET_ID);
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getViewAt(i).apply(app, new FrameLayout(app));
			// An unspecified height lets each row take its natural height.
			layOut(row, view.findViewById(R.id.list).getWidth(), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			assertWhole(row);
		}
	}

	@Test
	public void hiddenTimesLeaveTheListAndNoMainCityLeavesWidgetsBlank() {
		prefs().putBoolean(app.getString(R.string.key_pref_display_sunrise), false).commit();
		RemoteViewsService.RemoteViewsFactory rows = listRows(AppWidgetManager.INVALID_APPWIDGET_ID);
		// With sunrise hidden, index 1 leaves the list, so 5 rows remain and row 1 shows label(2).
		assertEquals(5, rows.getCount());
		assertEquals(label(2), text(rows.getViewAt(1).apply(app, new FrameLayout(app)), R.id.text_time_name));

		// With the only saved city deleted, the service leaves the city name empty.
		DatabaseManager.getInstance().deleteCity(city);
		int id = widgets.createWidget(WidgetNo1.class, R.layout.widget_no_1_next_time);
		runStartedService();
		assertEquals("", text(widgets.getViewFor(id), R.id.widget_text_city_name));
	}

	@Test
	public void arabicPicksTheMirroredLayouts() {
		// Robolectric restores the default locale that the stored language changes.
		prefs().putString(app.getString(R.string.key_language), "ar").commit();
		// Widget 4 is left out, since it has no service to run.
		int[] layouts = { R.layout.widget_no_1_next_time, R.layout.widget_no_2_all_times, R.layout.widget_no_3_full_info };
		Class<?>[] providers = { WidgetNo1.class, WidgetNo2.class, WidgetNo3.class };
		for (int i = 0; i < 3; i++) {
			int id = widgets.createWidget(providers[i].asSubclass(AppWidgetProvider.class), layouts[i]);
			runStartedService();
			View view = widgets.getViewFor(id);
			View refresh = view.findViewById(R.id.widget_button_refresh);
			assertEquals("Makkah", text(view, R.id.widget_text_city_name));
			// In the mirrored layouts the refresh button is the first child of its parent.
			assertEquals(0, ((ViewGroup) refresh.getParent()).indexOfChild(refresh));
		}
	}
}
