/*
 * Builds a month calendar out of two seven-column grids inside a RelativeLayout: a header row of
 * short weekday names, and below it a fixed 6×7 grid of day cells. Both adapters read the shared
 * mCalendar. The day grid also reads mHelper, a MonthDisplayHelper built from mCalendar's year and
 * month, which maps each row and column to a day number and says whether that cell lies inside the
 * current month. setDate swaps the calendar, rebuilds the helper, clears the selection, redraws
 * both grids and then notifies the listener. Tapping an in-month cell highlights it and reports
 * the picked date; each cell paints its fill and borders through CellShapeDrawable.
 */
package org.quasavel.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import org.quasavel.android.util.MonthDisplayHelper;
import org.quasavel.islamic.hijri.HijraCalendar;
import org.quasavel.islamic.hijri.IslamicCalendar;
import org.quasavel.islamic.hijri.UmmAlQuraCalendar;

public class CalendarView extends RelativeLayout {
	private Context mContext;
	private GridView mDaysGrid;
	private GridView mCalendarGrid;
	private Calendar mCalendar;
	private WeekDaysAdapter mWeekDaysAdapter;
	private CalendarAdapter mCalendarAdapter;
	private MonthDisplayHelper mHelper;
	private OnCalendarListener mListener;

	// Weekend days as Calendar day-of-week values
	// (Calendar.SUNDAY = 1 ... Calendar.SATURDAY = 7)
	private int[] mWeekendDays;

	public CalendarView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;

		init();
	}

	private void init() {
		// The default locale sets the first day of the week, which fixes the order of the header
		// names and the grid columns.
		mCalendar = Calendar.getInstance(Locale.getDefault());
		// Thursday and Friday count as the weekend until setWeekendDays replaces them.
		mWeekendDays = new int[] { Calendar.THURSDAY, Calendar.FRIDAY };

		mDaysGrid = new GridView(mContext);
		// The fixed ids 1 and 2 are what the BELOW rule further down refers to, so the day grid is
		// placed under the header grid.
		mDaysGrid.setId(1);
		mDaysGrid.setNumColumns(7);
		mWeekDaysAdapter = new WeekDaysAdapter();
		mDaysGrid.setAdapter(mWeekDaysAdapter);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		addView(mDaysGrid, params);

		mCalendarGrid = new GridView(mContext);
		mCalendarGrid.setId(2);
		mCalendarGrid.setNumColumns(7);
		// The helper needs the year and month before the adapter is created, because getView reads
		// it as soon as the grid lays out its cells.
		mHelper = new MonthDisplayHelper(mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH), mCalendar);
		mCalendarAdapter = new CalendarAdapter();
		mCalendarGrid.setAdapter(mCalendarAdapter);
		// The adapter is also the click listener, so a tap can update its own selected field and
		// redraw.
		mCalendarGrid.setOnItemClickListener(mCalendarAdapter);
		params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, mDaysGrid.getId());
		addView(mCalendarGrid, params);
	}

	/**
	 * Order matters: mCalendar must be assigned before the helper is rebuilt from its year and
	 * month. reset must run before notifyDataSetChanged so that the next getView reloads the
	 * selection from the new helper instead of keeping the old grid position.
	 */
	public void setDate(Calendar calendar) {
		this.mCalendar = calendar;
		mWeekDaysAdapter.notifyDataSetChanged();
		this.mHelper = new MonthDisplayHelper(mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH), mCalendar);
		mCalendarAdapter.reset();
		mCalendarAdapter.notifyDataSetChanged();
		if (mListener != null)
			mListener.onChangeDate(calendar);
	}

	/**
	 * @param weekendDays
	 *            Calendar day-of-week values (Calendar.SUNDAY = 1 ...
	 *            Calendar.SATURDAY = 7)
	 */
	public void setWeekendDays(int[] weekendDays) {
		// The array is kept as given and must not be null, because isWeekend reads its length; an
		// empty array means no day is a weekend.
		this.mWeekendDays = weekendDays;
	}

	public void setOnCalendarListener(OnCalendarListener listener) {
		this.mListener = listener;
	}

	/**
	 * Converts density-independent pixels to pixels using the display metrics; for example, 4 dp
	 * at density 2.0 gives 8 px.
	 */
	float convertToPixel(Context context, float size) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
				metrics);
	}

	/**
	 * A linear scan of the weekend array, comparing Calendar day-of-week values.
	 */
	private boolean isWeekend(int day) {
		for (int i = 0; i < mWeekendDays.length; i++) {
			if (mWeekendDays[i] == day)
				return true;
		}
		return false;
	}

	public interface OnCalendarListener {
		public void onChangeDate(Calendar calendar);

		public void onPickDate(Calendar calendar);
	}

	/**
	 * Always serves 42 cells (six weeks of seven days), however long the month is. selected holds
	 * the grid position of the highlighted cell, and -1 means it is reloaded from the helper on
	 * the next getView.
	 */
	class CalendarAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {
		private int selected = -1;

		@Override
		public int getCount() {
			return 7 * 6;
		}

		@Override
		public Object getItem(int position) {
			// Returns a clone, so callers can change it without touching mCalendar; the cell's day
			// number is written into DATE before any month shift.
			Calendar calendar = (Calendar) mCalendar.clone();
			calendar.set(Calendar.DATE,
					mHelper.getDayAt(getRow(position), getColumn(position)));
			if (!mHelper.isWithinCurrentMonth(getRow(position),
					getColumn(position))) {
				// Days outside the current month belong to the previous
				// (high numbers) or the next (low numbers) month
				if (mHelper.getDayAt(getRow(position), getColumn(position)) > 15)
					calendar.add(Calendar.MONTH, -1);
				else
					calendar.add(Calendar.MONTH, +1);
			}
			return calendar;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only cells inside the current month are enabled, so the GridView delivers clicks for
			// those cells alone.
			return mHelper.isWithinCurrentMonth(getRow(position),
					getColumn(position));
		}

		/**
		 * Positions run row by row: position 10 gives row 1 and column 3.
		 */
		public int getRow(int position) {
			return position / 7;
		}

		public int getColumn(int position) {
			return position % 7;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// After a reset, the selection is taken once from the helper; the value is then
			// compared with grid positions below.
			if (selected == -1)
				selected = mHelper.getSelectedDay();

			RelativeLayout view = new RelativeLayout(mContext);
			// The cell size comes from the grid's measured size divided into 6 rows and 7 columns.
			// The last column and the last row absorb the remainder: a width of 500 gives cells 71
			// wide and a last column 500 - 426 = 74 wide.
			int gHeight = mCalendarGrid.getMeasuredHeight();
			int cHeight = gHeight / 6;
			int gWidth = mCalendarGrid.getMeasuredWidth();
			int cWidth = gWidth / 7;
			int row = getRow(position);
			int column = getColumn(position);

			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					cWidth, cHeight);
			if (column == 6)
				layoutParams.width = gWidth - cWidth * 6;
			if (row == 5)
				layoutParams.height = gHeight - cHeight * 5;
			view.setLayoutParams(layoutParams);

			TextView dayView = new TextView(mContext);
			RelativeLayout.LayoutParams dayParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// For Arabic the day number sits at the top left, and otherwise at the top right, each
			// with a 4 dp margin.
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("ar")) {
				dayParams.addRule(ALIGN_PARENT_LEFT);
				dayParams.leftMargin = (int) convertToPixel(mContext, 4);
			} else {
				dayParams.addRule(ALIGN_PARENT_RIGHT);
				dayParams.rightMargin = (int) convertToPixel(mContext, 4);
			}
			dayParams.addRule(ALIGN_PARENT_TOP);
			dayView.setLayoutParams(dayParams);

			// The number is formatted with the locale's NumberFormat, so the digits follow the
			// default locale.
			dayView.setText(NumberFormat.getInstance(Locale.getDefault())
					.format(mHelper.getDayAt(row, column)));

			dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

			// Out-of-month cells keep a translucent dark fill and gray text; in-month cells switch
			// to a translucent light fill and black text.
			int fillColor = Color.argb(0x33, 0x00, 0x00, 0x00);
			int strokeColor = Color.GRAY;

			if (!isEnabled(position)) {
				dayView.setTextColor(Color.GRAY);
			} else {
				fillColor = Color.argb(0x33, 0xee, 0xee, 0xe6);
				dayView.setTextColor(Color.BLACK);
			}
			
			// Today's date comes from the same calendar system as mCalendar, so DATE, MONTH and
			// YEAR are compared within one system; the IslamicCalendar case passes on its
			// getDifferent value.
			Calendar todayDate;
			if(mCalendar instanceof HijraCalendar)
				todayDate = HijraCalendar.getInstance();
			else if(mCalendar instanceof UmmAlQuraCalendar)
				todayDate = UmmAlQuraCalendar.getInstance();
			else if(mCalendar instanceof IslamicCalendar)
				todayDate = IslamicCalendar.getInstance(((IslamicCalendar) mCalendar).getDifferent());
			else
				todayDate = Calendar.getInstance();
			
			// Today is tinted red only when the day, the displayed month and the displayed year
			// all match and the cell lies inside the month.
			if (mHelper.getDayAt(row, column) == todayDate.get(Calendar.DATE)
					&& mCalendar.get(Calendar.MONTH) == todayDate.get(Calendar.MONTH)
					&& mCalendar.get(Calendar.YEAR) == todayDate.get(Calendar.YEAR)
					&& isEnabled(position))
				fillColor = Color.argb(0x33, 0xff, 0x5e, 0x60);

			ShapeDrawable drawable = new CellShapeDrawable(fillColor,
					strokeColor, row, column);
			// The selected cell is drawn cyan, which overrides the today tint.
			if (selected == position)
				drawable = new CellShapeDrawable(Color.CYAN, strokeColor, row,
						column);

			view.setBackgroundDrawable(drawable);
			view.addView(dayView);

			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The listener receives getItem's Calendar for the tapped position; the selection then
			// moves there and the grid redraws, so the cyan cell follows the tap.
			mCalendarGrid.setSelection(position);
			if (mListener != null)
				mListener.onPickDate((Calendar) getItem(position));
			selected = position;
			notifyDataSetChanged();
		}

		/**
		 * Called by setDate so the highlight is reloaded from the new helper rather than left on
		 * the old position.
		 */
		public void reset() {
			this.selected = -1;
		}
	}

	/**
	 * Paints one cell's fill over the clip bounds, then draws grid lines so that neighbouring
	 * cells share single borders. In left-to-right layouts each cell draws its top and left lines,
	 * the last column also draws its right edge and the last row also draws its bottom edge.
	 */
	private class CellShapeDrawable extends ShapeDrawable {
		private final int fill;
		private final int stroke;
		private final int row;
		private final int column;

		public CellShapeDrawable(int fill, int stroke, int row, int column) {
			super(new RectShape());
			this.fill = fill;
			this.stroke = stroke;
			this.row = row;
			this.column = column;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
			boolean isRTL = false;
			// Below API 17 the layout direction is always treated as left-to-right.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				isRTL = TextUtils
						.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;

			paint.setColor(fill);
			canvas.drawRect(canvas.getClipBounds(), paint);
			paint.setColor(stroke);
			// In right-to-left locales every cell draws its left line and none draws the right
			// edge; in left-to-right locales column 0 skips its left line.
			if (column != 0 || isRTL)
				canvas.drawLine(0, 0, 0, canvas.getClipBounds().bottom, paint);
			if (column == 6 && !isRTL)
				canvas.drawLine(canvas.getClipBounds().right - 1, 0,
						canvas.getClipBounds().right - 1,
						canvas.getClipBounds().bottom, paint);
			// The bottom line is drawn one pixel in from the clip bottom so that it stays inside
			// the cell.
			canvas.drawLine(0, 0, canvas.getClipBounds().right, 0, paint);
			if (row == 5)
				canvas.drawLine(0, canvas.getClipBounds().bottom - 1,
						canvas.getClipBounds().right,
						canvas.getClipBounds().bottom - 1, paint);
		}
	}

	/**
	 * Supplies the seven header cells, starting from the calendar's first day of week; they are
	 * disabled, so they ignore taps.
	 */
	class WeekDaysAdapter extends BaseAdapter {
		private static final int DEFAULT_TEXT_NORMAL_COLOR = 0xFF000000;
		private static final int DEFAULT_TEXT_WEED_END_COLOR = 0xFF000000;
		String[] weekDays;

		public WeekDaysAdapter() {
			DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
			// getShortWeekdays is indexed by Calendar day constants 1 to 7, so index 0 is never
			// read here.
			weekDays = dfs.getShortWeekdays();
		}

		@Override
		public int getCount() {
			return 7;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout view = new RelativeLayout(mContext);
			// Each header cell is a fixed 18 dp tall.
			int mHeight = (int) convertToPixel(mContext, 18);
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, mHeight);
			view.setLayoutParams(layoutParams);

			TextView dayView = new TextView(mContext);
			RelativeLayout.LayoutParams dayParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Arabic puts the weekday name at the right, the opposite side from the day numbers in
			// the grid cells.
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("ar")) {
				dayParams.addRule(ALIGN_PARENT_RIGHT);
				dayParams.rightMargin = (int) convertToPixel(mContext, 4);
			} else {
				dayParams.addRule(ALIGN_PARENT_LEFT);
				dayParams.leftMargin = (int) convertToPixel(mContext, 4);
			}
			dayParams.addRule(ALIGN_PARENT_TOP);
			dayView.setLayoutParams(dayParams);

			// Wrap around to keep the day within Calendar.SUNDAY..SATURDAY
			int day = position + mCalendar.getFirstDayOfWeek();
			// For example, with Saturday (7) as the first day, position 2 gives 9, which wraps to
			// 2, Monday.
			if (day > getCount())
				day -= getCount();

			dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			dayView.setText(weekDays[day]);
			view.addView(dayView);

			if (isWeekend(day)) {
			}
			dayView.setTextColor(Color.BLACK);

			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}

}
