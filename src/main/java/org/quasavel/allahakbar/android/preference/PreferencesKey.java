/*
 * Holds the ids of the preference keys and preference XML screens that the settings code uses,
 * grouped by prayer time. The per-time arrays share one index order: fajr, sunrise, dhuhr, asr,
 * maghrib, isha. Callers reach a row with a 1-based time number minus one, so time 3 is index 2,
 * the dhuhr row. TIMES_ADJUST has only five entries and no sunrise, so its indexes do not line up
 * with the six-entry arrays. For silent mode the sunrise slot holds 0, both in SILENT_MODE_XML and
 * as the one-element row of SILENT_MODE_TIMES, and the loops over SILENT_MODE_TIMES step past
 * index 1.
 */
package org.quasavel.allahakbar.android.preference;

import com.iabdullah.allahakbarlite.R;

/**
 * Every member is a static constant holding an int id, and code reads the stored key string by
 * passing that id to getString or getText.
 */
public class PreferencesKey
{
    
    // main preferences items
    public static final int PREF_DISPLAY            = R.string.key_pref_display;
    /**
     * The strings behind these key ids also serve as intent actions, because SubSettingsActivity
     * matches its action against the same key strings, ignoring case.
     */
    public static final int PREF_TIMES_ADJUST       = R.string.key_pref_times_adjust;
    public static final int PREF_NOTIFICATIONS      = R.string.key_pref_notifications;
    /**
     * The _SUB entries open the screen for a single time, and the intent data carries which time
     * it is.
     */
    public static final int PREF_NOTIFICATIONS_SUB  = R.string.key_pref_notifications_sub;
    /**
     * Silent mode master key: when it is false, SilentModeFragment disables the silent switch of
     * every time and all of their child options.
     */
    public static final int PREF_SILENT_MODE        = R.string.key_pref_silent_mode;
    public static final int PREF_SILENT_MODE_SUB        = R.string.key_pref_silent_mode_sub;
    public static final int PREF_PLUGINS            = R.string.key_pref_plugins;
    public static final int PREF_ABOUT              = R.string.key_pref_about;
    
    // display preferences
    public static final int[] DISPLAY_TIMES = { R.string.key_pref_display_fajr, R.string.key_pref_display_sunrise,
            R.string.key_pref_display_dhuhr, R.string.key_pref_display_asr, R.string.key_pref_display_maghrib,
            R.string.key_pref_display_isha };
    
    // times adjustment preferences
    public static final int[] TIMES_ADJUST = { R.string.key_pref_adjust_fajr,R.string.key_pref_adjust_dhuhr,
        R.string.key_pref_adjust_asr,R.string.key_pref_adjust_maghrib,
        R.string.key_pref_adjust_isha };
    
    // notifications 
    // main xml files
    public static final int[] NOTIFICATIONS_XML = { R.xml.pref_notifications_time_1,
        R.xml.pref_notifications_time_2,
        R.xml.pref_notifications_time_3,
        R.xml.pref_notifications_time_4,
        R.xml.pref_notifications_time_5,
        R.xml.pref_notifications_time_6 };
    
    // preferences keys for notifications
    /**
     * Each row holds the time's own switch at [0], then sound, vibrate and flash, then the sound
     * file at [4]. Callers rely on that order.
     */
    public static final int[][] NOTIFICATIONS_TIMES = {
            { R.string.key_pref_fajr_notification, R.string.key_pref_fajr_sound, R.string.key_pref_fajr_vibrate,
                R.string.key_pref_fajr_flash, R.string.key_pref_fajr_sound_file },
            { R.string.key_pref_sunrise_notification, R.string.key_pref_sunrise_sound, R.string.key_pref_sunrise_vibrate,
                R.string.key_pref_sunrise_flash, R.string.key_pref_sunrise_sound_file },
            { R.string.key_pref_dhuhr_notification, R.string.key_pref_dhuhr_sound, R.string.key_pref_dhuhr_vibrate,
                R.string.key_pref_dhuhr_flash, R.string.key_pref_dhuhr_sound_file },
            { R.string.key_pref_asr_notification, R.string.key_pref_asr_sound, R.string.key_pref_asr_vibrate,
                    R.string.key_pref_asr_flash, R.string.key_pref_asr_sound_file },
            { R.string.key_pref_maghrib_notification, R.string.key_pref_maghrib_sound, R.string.key_pref_maghrib_vibrate,
                        R.string.key_pref_maghrib_flash, R.string.key_pref_maghrib_sound_file },
            { R.string.key_pref_isha_notification, R.string.key_pref_isha_sound, R.string.key_pref_isha_vibrate,
                            R.string.key_pref_isha_flash, R.string.key_pref_isha_sound_file }
    };
    
    // silent mode
    // main xml files (sunrise has none)
    public static final int[] SILENT_MODE_XML = { R.xml.pref_silent_mode_time_1,
        0,
        R.xml.pref_silent_mode_time_3,
        R.xml.pref_silent_mode_time_4,
        R.xml.pref_silent_mode_time_5,
        R.xml.pref_silent_mode_time_6 };
    
    // preferences keys for silent mode
    public static final int[][] SILENT_MODE_TIMES = {
            { R.string.key_pref_fajr_silent, R.string.key_pref_fajr_silent_after, R.string.key_pref_fajr_silent_for},
            new int[1],
            { R.string.key_pref_dhuhr_silent, R.string.key_pref_dhuhr_silent_after, R.string.key_pref_dhuhr_silent_for },
            { R.string.key_pref_asr_silent, R.string.key_pref_asr_silent_after, R.string.key_pref_asr_silent_for },
            { R.string.key_pref_maghrib_silent, R.string.key_pref_maghrib_silent_after, R.string.key_pref_maghrib_silent_for },
            { R.string.key_pref_isha_silent, R.string.key_pref_isha_silent_after, R.string.key_pref_isha_silent_for }
    };

}
