/*
 * Runs a six-step first-launch setup wizard: language, city-selection method, city details,
 * calendar, notifications and a summary page, each shown as a fragment in one holder view. goTo
 * builds the fragment for a step index and hands it an arguments Bundle kept by the activity;
 * fragments report choices back through onSelect and onDetach, which replace those Bundles. The
 * Next and Previous buttons, back key and forceBack all move by one step through goTo. On the last
 * step complete() turns the collected Bundles into shared preferences and a saved City, then opens
 * MainActivity.
 */
package org.quasavel.allahakbar.android.wizard;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.iabdullah.allahakbarlite.R;

import java.util.Locale;

import org.quasavel.allahakbar.android.activity.MainActivity;
import org.quasavel.allahakbar.android.preference.PreferencesKey;
import org.quasavel.allahakbar.android.wizard.fragment.CalendarFragment;
import org.quasavel.allahakbar.android.wizard.fragment.CongratulationFragment;
import org.quasavel.allahakbar.android.wizard.fragment.FragmentListener;
import org.quasavel.allahakbar.android.wizard.fragment.LanguageFragment;
import org.quasavel.allahakbar.android.wizard.fragment.NotificationsFragment;
import org.quasavel.allahakbar.android.wizard.fragment.SelectCityByGPSFragment;
import org.quasavel.allahakbar.android.wizard.fragment.SelectCityByManuallyFragment;
import org.quasavel.allahakbar.android.wizard.fragment.SelectCityByMapFragment;
import org.quasavel.allahakbar.android.wizard.fragment.SelectCityByNameFragment;
import org.quasavel.allahakbar.android.wizard.fragment.SelectCityFragment;
import org.quasavel.allahakbar.android.wizard.ui.StepPagerStrip;
import org.quasavel.allahakbar.db.DatabaseManager;
import org.quasavel.allahakbar.model.City;

public class WizardActivity extends SherlockFragmentActivity implements
		FragmentListener {
	public static final String WIZARD_COPLETED = "WIZARD_COPLETED";

	private Button mNextButton;
	private Button mPrevButton;
	/**
	 * Set by the current fragment through onSelect; it overrides every other enabled state given
	 * to the Next button in updateBottomBar.
	 */
	private boolean mNextStatus = true;
	private StepPagerStrip mStepPagerStrip = null;
	/**
	 * Zero-based step index, 0 to mFragmentSize - 1, so with 6 steps the last step is 5.
	 */
	private int mCurrentFragment = 0;
	private int mFragmentSize = 6;

	/**
	 * One Bundle per step carries a fragment's choices across navigation and is saved in
	 * onSaveInstanceState. cityInfoArguments is passed to all city fragments but is never replaced
	 * in onDetach, so complete() reads from that same object.
	 */
	private Bundle languageArguments = new Bundle();
	private Bundle selectCityArguments = new Bundle();
	private Bundle calendarArguments = new Bundle();
	private Bundle notificationsArguments = new Bundle();
	private Bundle cityInfoArguments = new Bundle();
	private Locale defaultLocale;

	public WizardActivity() {
		super();
		// Captured before any language choice calls Locale.setDefault, so picking the "-" language
		// value can return to the device locale.
		defaultLocale = Locale.getDefault();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);

		if (findViewById(R.id.strip) != null) {
			mStepPagerStrip = (StepPagerStrip) findViewById(R.id.strip);
			mStepPagerStrip.setPageCount(mFragmentSize);
		}

		mNextButton = (Button) findViewById(R.id.next_button);
		mPrevButton = (Button) findViewById(R.id.prev_button);

		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// On step 5 of 6, Next finishes the wizard instead of moving on.
				if (mCurrentFragment == mFragmentSize - 1) {
					complete();
				} else {
					goTo(mCurrentFragment + 1);
				}
			}
		});

		mPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goTo(mCurrentFragment - 1);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Rebuilds the fragment for the current step, which after a restore is the index read
			// in onRestoreInstanceState, since that callback runs before onResume.
			goTo(mCurrentFragment);
			updateBottomBar();
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		// Back walks one step back through the wizard and only leaves the activity from step 0.
		if (mCurrentFragment != 0) {
			goTo(mCurrentFragment - 1);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mCurrentFragment", mCurrentFragment);
		outState.putBundle("languageArguments", languageArguments);
		outState.putBundle("selectCityArguments", selectCityArguments);
		outState.putBundle("calendarArguments", calendarArguments);
		outState.putBundle("notificationsArguments", notificationsArguments);
		outState.putBundle("cityInfoArguments", cityInfoArguments);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Replaces the fields with the Bundles written in onSaveInstanceState.
		mCurrentFragment = savedInstanceState.getInt("mCurrentFragment");
		languageArguments = savedInstanceState.getBundle("languageArguments");
		selectCityArguments = savedInstanceState
				.getBundle("selectCityArguments");
		calendarArguments = savedInstanceState.getBundle("calendarArguments");
		notificationsArguments = savedInstanceState
				.getBundle("notificationsArguments");
		cityInfoArguments = savedInstanceState.getBundle("cityInfoArguments");
	}

	private void updateBottomBar() {
		if (mNextButton == null || mPrevButton == null) {
			return;
		}
		int position = mCurrentFragment;
		// The position != 0 test keeps a one-step wizard from showing Finish on its only page.
		if (position == mFragmentSize - 1 && position != 0) {
			mNextButton.setText(R.string.button_finish);
			mNextButton.setBackgroundResource(R.drawable.finish_background);
			mNextButton.setTextAppearance(this, R.style.TextAppearanceFinish);
		} else {
			mNextButton.setText(R.string.button_next);
			mNextButton
					.setBackgroundResource(R.drawable.selectable_item_background);
			TypedValue v = new TypedValue();
			getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, v,
					true);
			mNextButton.setTextAppearance(this, v.resourceId);
			mNextButton.setEnabled(position != mFragmentSize);
		}

		mPrevButton.setText(R.string.button_prev);
		// INVISIBLE rather than GONE keeps the bar layout stable on the first step.
		mPrevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);

		mNextButton.setEnabled(mNextStatus);
	}

	private void goTo(int fragmentNo) {
		Fragment fragment;

		// Maps a step index to a new fragment; any index outside 1 to 5, including 0, shows the
		// language step.
		switch (fragmentNo) {
		case 1:
			fragment = new SelectCityFragment();
			fragment.setArguments(selectCityArguments);
			break;

		case 2:
			// The option index comes from the Bundle SelectCityFragment returned; Bundle.getInt
			// gives 0 when the key is absent, so GPS is the default.
			switch (selectCityArguments
					.getInt(SelectCityFragment.SELECTED_CITY_OPTION_INDEX)) {
			case 0:
				fragment = new SelectCityByGPSFragment();
				fragment.setArguments(cityInfoArguments);
				break;
			// Option 1 uses the map fragment only when Google Play services report SUCCESS,
			// otherwise the by-name fragment.
			case 1:
				if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
					fragment = new SelectCityByMapFragment();
				else
					fragment = new SelectCityByNameFragment();
				fragment.setArguments(cityInfoArguments);
				break;
			case 2:
				if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
					fragment = new SelectCityByNameFragment();
					fragment.setArguments(cityInfoArguments);
					break;
				}
				// Without Play Services, falls back to manual entry
			default:
				fragment = new SelectCityByManuallyFragment();
				fragment.setArguments(cityInfoArguments);
				break;
			}
			break;

		case 3:
			fragment = new CalendarFragment();
			fragment.setArguments(calendarArguments);
			break;

		case 4:
			fragment = new NotificationsFragment();
			fragment.setArguments(notificationsArguments);
			break;

		case 5:
			fragment = new CongratulationFragment();

			// The summary gets display labels, not stored values: each saved index picks an entry
			// from the label arrays, so language index 2 shows the third language label. A missing
			// index reads as 0 and a missing city name as null.
			Bundle overviewArguments = new Bundle();
			overviewArguments.putString("SELECTED_LANG", getResources()
					.getStringArray(R.array.pref_language_labels)[languageArguments
					.getInt(LanguageFragment.SELECTED_LANG_INDEX)]);
			overviewArguments.putString("SELECTED_CAL", getResources()
					.getStringArray(R.array.pref_calendar_labels)[calendarArguments
					.getInt(CalendarFragment.SELECTED_CAL_INDEX)]);
			overviewArguments.putString("SELECTED_CITY",
					cityInfoArguments.getString("city_name"));
			fragment.setArguments(overviewArguments);
			break;

		case 0:
		default:
			fragment = new LanguageFragment();
			fragment.setArguments(languageArguments);
			break;
		}

		// replace drops the previous step's fragment, so each step's state survives only through
		// the Bundle it reported.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_holder, fragment).commit();

		if (mStepPagerStrip != null) {
			mStepPagerStrip.setCurrentPage(fragmentNo);
		}

		// Recorded after the transaction so updateBottomBar sees the new step.
		mCurrentFragment = fragmentNo;
		updateBottomBar();

		// Hides the keyboard that a text-entry step may have left open.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onSelect(Fragment fragment, Bundle result, boolean nextStatus) {
		// Stores whether the fragment allows Next before refreshing the bar, so the button
		// reflects this choice.
		mNextStatus = nextStatus;
		onDetach(fragment, result);
		updateBottomBar();
	}

	@Override
	public void onDetach(Fragment fragment, Bundle arguments) {
		// Each recognised fragment type replaces its step's Bundle with the one it hands back;
		// other fragments are ignored.
		if (fragment instanceof LanguageFragment) {
			languageArguments = arguments;

			// Starts from the device language and switches only when the chosen value is not "-".
			Locale locale = new Locale(defaultLocale.getLanguage());

			String language = getResources().getStringArray(
					R.array.pref_language_values)[languageArguments
					.getInt(LanguageFragment.SELECTED_LANG_INDEX)];
			if (!language.equals("-")) {
				locale = new Locale(language);
			}
			// Changes both the JVM default and the resource configuration so later getString and
			// layout lookups use the chosen language.
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getResources().updateConfiguration(config, null);

			updateBottomBar();
			// Resets the title so it is looked up again in the new language.
			getSupportActionBar().setTitle(R.string.app_name);
		} else if (fragment instanceof SelectCityFragment) {
			selectCityArguments = arguments;
		} else if (fragment instanceof CalendarFragment) {
			calendarArguments = arguments;
		} else if (fragment instanceof NotificationsFragment) {
			notificationsArguments = arguments;
		}
	}

	/**
	 * Each saved value is taken from a values array at the index the fragment stored, so language
	 * index 1 saves pref_language_values[1].
	 */
	private void complete() {
		// Save language
		PreferenceManager
				.getDefaultSharedPreferences(this)
				.edit()
				.putString(
						getString(R.string.key_language),
						getResources()
								.getStringArray(R.array.pref_language_values)[languageArguments
								.getInt(LanguageFragment.SELECTED_LANG_INDEX)])
				.commit();

		// Save city
		City city = new City();
		city.setName(cityInfoArguments.getString("city_name"));
		city.setLatitude(cityInfoArguments.getDouble("city_latitude"));
		city.setLongitude(cityInfoArguments.getDouble("city_longitude"));
		// The calculation and juristic methods are stored as indexes and translated to their
		// integer values here.
		city.setCalculationMethod(getResources().getIntArray(
				R.array.calculation_method_values)[cityInfoArguments
				.getInt("city_calc_method")]);
		city.setJuristicMethod(getResources().getIntArray(
				R.array.juristic_method_values)[cityInfoArguments
				.getInt("city_asr_method")]);
		city.setTimeZone(cityInfoArguments.getString("city_timezone"));
		// The wizard's city is saved at position 0.
		city.setPosition(0);
		// The database manager is initialised with this context before getInstance is used.
		DatabaseManager.init(this);
		DatabaseManager.getInstance().saveCity(city);

		// Save calendar
		PreferenceManager
				.getDefaultSharedPreferences(this)
				.edit()
				.putString(
						getString(R.string.key_calendar),
						getResources()
								.getStringArray(R.array.pref_calendar_values)[calendarArguments
								.getInt(CalendarFragment.SELECTED_CAL_INDEX)])
				.commit();

		// Save notifications
		for (int i = 0; i < getResources().getStringArray(R.array.times_label).length; i++) {
			// Only times the notifications step recorded are written; others keep their existing
			// preferences.
			if (notificationsArguments.containsKey("time_" + i)) {
				boolean value = notificationsArguments.getBoolean("time_" + i);
				PreferenceManager
						.getDefaultSharedPreferences(this)
						.edit()
						.putBoolean(
								getString(PreferencesKey.NOTIFICATIONS_TIMES[i][0]),
								value).commit();

				// Turning a time on also sets two related keys for that time, at positions 1 and 3
				// of its entry, and the global notifications switch; turning it off writes only
				// the first key.
				if (value) {
					PreferenceManager
							.getDefaultSharedPreferences(this)
							.edit()
							.putBoolean(
									getString(PreferencesKey.NOTIFICATIONS_TIMES[i][1]),
									value).commit();

					PreferenceManager
							.getDefaultSharedPreferences(this)
							.edit()
							.putBoolean(
									getString(PreferencesKey.NOTIFICATIONS_TIMES[i][3]),
									value).commit();

					PreferenceManager
							.getDefaultSharedPreferences(this)
							.edit()
							.putBoolean(
									getString(R.string.key_pref_notifications),
									value).commit();
				}
			}
		}

		// Every display-time key is set true except the one at index 1.
		for (int i = 0; i < PreferencesKey.DISPLAY_TIMES.length; i++) {
			PreferenceManager
					.getDefaultSharedPreferences(this)
					.edit()
					.putBoolean(getString(PreferencesKey.DISPLAY_TIMES[i]),
							i != 1).commit();
		}

		// Stored as a preference under WIZARD_COPLETED as the last write, after all other settings
		// are committed.
		PreferenceManager
				.getDefaultSharedPreferences(this)
				.edit()
				.putBoolean(
						WizardActivity.WIZARD_COPLETED,
						true).commit();

		startActivity(new Intent(this, MainActivity.class));
		// finish() removes the wizard from the back stack, so Back in MainActivity does not return
		// here.
		finish();
	}

	@Override
	public void forceBack(Fragment fragment) {
		// Lets a fragment send the user back one step, for example when it cannot go on.
		goTo(mCurrentFragment - 1);
	}
}
