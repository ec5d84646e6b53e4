/*
 * Sets the application theme at start-up, preferring an AppTheme style from a separately installed
 * theme package and keeping the bundled style when that lookup throws.
 */
package org.quasavel.allahakbar.android.app;

import android.app.Application;

import com.iabdullah.allahakbarlite.R;

public class AllahAkbar extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		int themeID = R.style.AppTheme;
		try
		{
			String themePKG = "org.quasavel.allahakbar.android.theme.example";
			themeID = getApplicationContext().getPackageManager().getResourcesForApplication(themePKG)
					.getIdentifier("AppTheme", "style", themePKG);
		}catch(Exception x)
		{
		}

		setTheme(themeID);
	}
}
