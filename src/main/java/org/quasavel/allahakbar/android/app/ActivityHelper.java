/*
 * Applies user preferences to the app's look. Localize sets the process-wide default locale and
 * resource configuration from the language preference. The theme methods map the theme preference
 * to a style, an action bar drawable, widget drawables or a pressed colour, and the drawable and
 * colour lookups all resolve the name through getTheme(Context) before switching on it. isRTL
 * reads the default locale that Localize sets, so Localize should run first. GPSDisabledDialog
 * shows a blocking prompt that leads to location settings or reports cancellation through a
 * Handler.
 */
package org.quasavel.allahakbar.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.iabdullah.allahakbarlite.R;

import java.util.Locale;

public class ActivityHelper {
	/**
	 * Device locale, captured on the first Localize call before any setDefault; later calls fall
	 * back to it, so clearing the preference restores the device language rather than the last one
	 * chosen.
	 */
	public static Locale defaultLocale = null;

	public static void Localize(Context context)
	{
		if(defaultLocale == null)
			defaultLocale = Locale.getDefault();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Locale locale = new Locale(defaultLocale.getLanguage());
		String sLanguage = context.getString(R.string.key_language);
		// "-" marks no chosen language. For example, a stored "ar" gives new Locale("ar"), while
		// "-" keeps only the language of the captured device locale and drops its country.
		if(!prefs.getString(sLanguage, "-").equals("-"))
		{			
			locale = new Locale(prefs.getString(sLanguage, defaultLocale.getLanguage()));		
		}
		// Both the JVM default and the resources' configuration are updated, so later
		// Locale.getDefault() calls (as in isRTL and the date formats) agree with string lookups.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, null);
	}

	/**
	 * Matching ignores case. A stored value outside the six known names leaves the context's theme
	 * unchanged, unlike getTheme, which falls back to the official style.
	 */
	public static void setTheme(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String strTheme = prefs.getString(context.getString(R.string.key_theme), "default");

		if(strTheme.equalsIgnoreCase("blue"))
			context.setTheme(R.style.Theme_Blue);
		else 
		if(strTheme.equalsIgnoreCase("green"))
			context.setTheme(R.style.Theme_Green);
		else 
		if(strTheme.equalsIgnoreCase("default"))
			context.setTheme(R.style.Theme_Offical);
		else
		if(strTheme.equalsIgnoreCase("orange"))
			context.setTheme(R.style.Theme_Orange);
		else
		if(strTheme.equalsIgnoreCase("purple"))
			context.setTheme(R.style.Theme_Purple);
		else
		if(strTheme.equalsIgnoreCase("red"))
			context.setTheme(R.style.Theme_Red);
	}

	public static final String ARG_YEAR = "Calendar.YEAR";
	public static final String ARG_MONTH = "Calendar.MONTH";
	public static final String ARG_DATE = "Calendar.DATE";
	
	/**
	 * Uses the same name-to-style mapping as getTheme(String), with "default" used when the
	 * preference is unset; any unknown name gives Theme_Offical.
	 */
	public static int getTheme(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String strTheme = prefs.getString(context.getString(R.string.key_theme), "default");

		if(strTheme.equalsIgnoreCase("blue"))
			return R.style.Theme_Blue;
		else 
		if(strTheme.equalsIgnoreCase("green"))
			return R.style.Theme_Green;
		else 
		if(strTheme.equalsIgnoreCase("orange"))
			return R.style.Theme_Orange;
		else
		if(strTheme.equalsIgnoreCase("purple"))
			return R.style.Theme_Purple;
		else
		if(strTheme.equalsIgnoreCase("red"))
			return R.style.Theme_Red;
		else
			return R.style.Theme_Offical;	
	}

	public static int getTheme(String theme)
	{
		if(theme.equalsIgnoreCase("blue"))
			return R.style.Theme_Blue;
		else 
		if(theme.equalsIgnoreCase("green"))
			return R.style.Theme_Green;
		else 
		if(theme.equalsIgnoreCase("orange"))
			return R.style.Theme_Orange;
		else
		if(theme.equalsIgnoreCase("purple"))
			return R.style.Theme_Purple;
		else
		if(theme.equalsIgnoreCase("red"))
			return R.style.Theme_Red;
		else
			return R.style.Theme_Offical;
	}
	
	public static int getActionBarBackground(Context context)
	{
		int theme = getTheme(context);
		// Switches on the resolved style id, so a stored "BLUE" and "blue" both give the blue
		// drawable, and anything unmatched gives the official one.
		switch(theme)
		{
		case R.style.Theme_Blue:
			return R.drawable.ab_solid_blue;

		case R.style.Theme_Green:
			return R.drawable.ab_solid_green;

		case R.style.Theme_Orange:
			return R.drawable.ab_solid_orange;

		case R.style.Theme_Purple:
			return R.drawable.ab_solid_purple;

		case R.style.Theme_Red:
			return R.drawable.ab_solid_red;

		default:
			return R.drawable.ab_solid_offical;
		}
	}
	
	// 0 action bar background
	// 1 pressed background
	// 2 selectable background
	public static int[] getWidgetResources(Context context)
	{
		// Each branch returns a new three-element array, so a caller may change it without
		// affecting any other caller.
		int theme = getTheme(context);
		switch(theme)
		{
			case R.style.Theme_Blue:
				return new int[] { R.drawable.ab_solid_blue, R.drawable.pressed_background_blue, R.drawable.selectable_background_blue};	
	
			case R.style.Theme_Green:
				return new int[] { R.drawable.ab_solid_green, R.drawable.pressed_background_green, R.drawable.selectable_background_green};	
	
			case R.style.Theme_Orange:
				return new int[] { R.drawable.ab_solid_orange, R.drawable.pressed_background_orange, R.drawable.selectable_background_orange};	
	
			case R.style.Theme_Purple:
				return new int[] { R.drawable.ab_solid_purple, R.drawable.pressed_background_purple, R.drawable.selectable_background_purple};	
	
			case R.style.Theme_Red:
				return new int[] { R.drawable.ab_solid_red, R.drawable.pressed_background_red, R.drawable.selectable_background_red};	
			
			default:
				return new int[] { R.drawable.ab_solid_offical, R.drawable.pressed_background_offical, R.drawable.selectable_background_offical};	
		}
	}

	/**
	 * Returns a colour resource id, not a colour value; it must still be resolved through
	 * Resources.
	 */
	public static int getSelectedColor(Context context)
	{
		int theme = getTheme(context);
		switch(theme)
		{
		case R.style.Theme_Blue:
			return R.color.pressed_blue;

		case R.style.Theme_Green:
			return R.color.pressed_green;

		case R.style.Theme_Orange:
			return R.color.pressed_orange;

		case R.style.Theme_Purple:
			return R.color.pressed_purple;

		case R.style.Theme_Red:
			return R.color.pressed_red;

		default:
			return R.color.pressed_offical;
		}
	}
	
	public static boolean isRTL()
	{
		// Only the language code is tested, so any country variant of these languages counts as
		// right-to-left.
		String strLanguage = Locale.getDefault().getLanguage();
		return (strLanguage.equalsIgnoreCase("ar") ||   //Arabic
				strLanguage.equalsIgnoreCase("iw") ||   //Hebrew
				strLanguage.equalsIgnoreCase("ur") ||   //Urdu           
				strLanguage.equalsIgnoreCase("ps"));    //Pashto
	}
	
	public static void GPSDisabledDialog(final Context context, final Handler cancelHandler)
	{		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( context );			
		alertDialogBuilder.setTitle( R.string.msg_gps_off_title );
		// The dialog is not cancelable, so back or an outside tap will not dismiss it; only the
		// two buttons close it.
		alertDialogBuilder
		.setMessage( R.string.msg_gps_off_details )
		.setCancelable( false )
		.setPositiveButton( R.string.menu_settings,
				new DialogInterface.OnClickListener() 
		{
			public void onClick( DialogInterface dialog, int id ) 
			{
				// Choosing settings sends nothing to cancelHandler; only the cancel button does.
				Intent callGPSSettingIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(callGPSSettingIntent);
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() 
		{
			public void onClick( DialogInterface dialog, int id ) 
			{
				dialog.cancel();
				// An empty message with what 0 tells the caller the user declined. cancelHandler
				// must not be null when this button is pressed.
				cancelHandler.sendEmptyMessage(0);
			}
		});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();		
	}
}
