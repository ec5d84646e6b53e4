/*
 * Shows a month grid for picking a day, either inline or inside an alert dialog, in a calendar
 * system chosen from shared preferences: plain Gregorian, two Hijri variants, or an Islamic
 * calendar shifted by a stored day offset. onCreate builds mCalendar and can move it to a year,
 * month and day given in the arguments. buildView inflates the layout and wires the CalendarView
 * and the month buttons. onResume creates the formatters and pushes the date into the view. The
 * view calls back onChangeDate to refresh the month label and onPickDate to close the dialog and
 * notify the listener.
 */
package org.quasavel.allahakbar.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.iabdullah.allahakbarlite.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.quasavel.allahakbar.android.app.ActivityHelper;
import org.quasavel.android.widget.CalendarView;
import org.quasavel.islamic.hijri.HijraCalendar;
import org.quasavel.islamic.hijri.Hijri;
import org.quasavel.islamic.hijri.IslamicCalendar;
import org.quasavel.islamic.hijri.UmmAlQuraCalendar;

public class CalendarFragment extends SherlockDialogFragment implements
		CalendarView.OnCalendarListener {
	/**
	 * Only the presence of this argument key matters, not its value; it makes the fragment build
	 * its content as a dialog instead of an inline view.
	 */
	public static final String ARG_DIALOG = "create_dialog";

	/**
	 * Taken from the host activity in onAttach; onPickDate skips notifying while it is null.
	 */
	private OnDatePickListener mListener;
	private CalendarView mCalendarView;
	private TextView mDate;
	/**
	 * Shared with the CalendarView: onChangeDate replaces it with the view's calendar, and
	 * plusMonth and minusMonth change it in place before handing it back to the view.
	 */
	private Calendar mCalendar;

	/**
	 * Both formatters are created in onResume, so onChangeDate cannot format a label before the
	 * first resume.
	 */
	private SimpleDateFormat dateFormat;
	private NumberFormat numberFormat;

	private boolean isDialog = false;

	public interface OnDatePickListener {
		void onPicked(Calendar date);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Pre-Honeycomb devices get the dark system theme before super.onCreate; onPickDate
		// switches the activity theme back through ActivityHelper when the dialog closes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getActivity().setTheme(android.R.style.Theme_Black);
		}
		super.onCreate(savedInstanceState);
		// The stored type is matched ignoring case, and any value other than the three Hijri types
		// falls through to the default Gregorian Calendar.
		String calendarType = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getString(getString(R.string.key_calendar),
				"gergorian");
		if (calendarType.equalsIgnoreCase("hijra")) {
			mCalendar = HijraCalendar.getInstance();
		} else if (calendarType.equalsIgnoreCase("umm_alqura")) {
			mCalendar = UmmAlQuraCalendar.getInstance();
		} else if (calendarType.equalsIgnoreCase("fixed_hijri")) {
			// The day offset is stored as a string, so a non-numeric value makes parseInt throw
			// NumberFormatException here.
			int diff = Integer.parseInt(PreferenceManager
					.getDefaultSharedPreferences(getActivity()).getString(
							getString(R.string.key_calendar_diff), "0"));
			mCalendar = IslamicCalendar.getInstance(diff);
		} else {
			mCalendar = Calendar.getInstance();
		}

		if (getArguments() != null) {
			if (getArguments().containsKey(ARG_DIALOG)) {
				isDialog = true;
			}
			// The start date is applied only when all three keys are present; otherwise the
			// calendar keeps the current date.
			if (getArguments().containsKey("Calendar.YEAR")
					&& getArguments().containsKey("Calendar.MONTH")
					&& getArguments().containsKey("Calendar.DATE")) {
				mCalendar.set(Calendar.YEAR,
						getArguments().getInt("Calendar.YEAR"));
				mCalendar.set(Calendar.MONTH,
						getArguments().getInt("Calendar.MONTH"));
				mCalendar.set(Calendar.DATE,
						getArguments().getInt("Calendar.DATE"));
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// In dialog mode, returning the default view leaves the content to onCreateDialog, which
		// calls buildView itself.
		if (isDialog)
			return super.onCreateView(inflater, container, savedInstanceState);
		return buildView(inflater, container);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// The view is built with no parent because the dialog does not exist yet; this call also
		// sets mCalendarView and mDate, which onResume needs.
		builder.setView(buildView(inflater, null));
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.button_cancel, null);

		final AlertDialog dialog = builder.create();
		// These calls override the builder's setCancelable(true), so the back key and outside
		// touches do not close the dialog; only the Cancel button or a picked date does.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// Button lookup is done in onShow because AlertDialog creates its buttons only when it is
		// shown.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface theDialog) {
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() 
				{
		                @Override
		                public void onClick(View v) 
		                {
		                	theDialog.dismiss();
		                }
		            });
			}
		});
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		dateFormat = new SimpleDateFormat("MMM, yyyy", Locale.getDefault());
		numberFormat = NumberFormat.getInstance(Locale.getDefault());
		// With grouping off, a year such as 1445 prints as "1445" instead of "1,445".
		numberFormat.setGroupingUsed(false);
		// The date is pushed into the view first, then the label is refreshed directly, because
		// setting the view's date is not relied on to call onChangeDate.
		mCalendarView.setDate(mCalendar);

		onChangeDate(mCalendar);
	}

	@Override
	public void onPickDate(Calendar date) {
		// In dialog mode the theme is restored and the dialog dismissed before the listener hears
		// about the pick.
		if (isDialog) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ActivityHelper.setTheme(getActivity());
			}
			getDialog().dismiss();
		}
		if (mListener != null)
			mListener.onPicked(date);

	}

	@Override
	public void onChangeDate(Calendar date) {
		mCalendar = date;
		if (mCalendar instanceof Hijri) {
			// Month labels come from months_hijri_label with the month value minus one, so the
			// Hijri MONTH field is treated as 1-based: month 9 reads element 8.
			mDate.setText(getResources().getStringArray(
					R.array.months_hijri_label)[mCalendar.get(Calendar.MONTH) - 1]
					+ ", "
					+ numberFormat.format(mCalendar.get(Calendar.YEAR))
					+ getString(R.string.hijri_symbol));
		} else {

			// Gregorian labels use the pattern "MMM, yyyy": a short month name, a comma, then a
			// four-digit year, followed by the Gregorian symbol.
			mDate.setText(dateFormat.format(mCalendar.getTime())
					+ getString(R.string.gregorian_symbol));
		}
	}

	public void plusMonth(View view) {
		// Calendar.add rolls the year over, so December plus one month becomes January of the next
		// year.
		mCalendar.add(Calendar.MONTH, 1);
		mCalendarView.setDate(mCalendar);
	}

	public void minusMonth(View view) {
		mCalendar.add(Calendar.MONTH, -1);
		mCalendarView.setDate(mCalendar);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The activity is used only when no listener was set earlier through a setter. An
			// activity that does not implement the interface fails with a ClassCastException that
			// names it.
			if (mListener == null)
				mListener = (OnDatePickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDatePickListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Used by both onCreateView and onCreateDialog; each call replaces mCalendarView and mDate
	 * with the views of the new layout.
	 */
	private View buildView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_calendar, container,
				false);
		mCalendarView = (CalendarView) view.findViewById(R.id.calendar_view);
		mDate = (TextView) view.findViewById(R.id.dateTxt);
		mCalendarView.setOnCalendarListener(this);
		Button plusBtn = (Button) view.findViewById(R.id.plusMonth);
		plusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				plusMonth(v);
			}
		});
		final Button minusBtn = (Button) view.findViewById(R.id.minusMonth);
		minusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				minusMonth(v);
			}
		});
		return view;
	}
}
