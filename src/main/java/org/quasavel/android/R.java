package org.quasavel.android;

/** Auto-generated resource identifiers: R.java */
public final class R {
	public static final class id {
		// from org.quasavel.android
        public static final int switchWidget=2131493019;
        // from org.quasavel.android
        public static final int seekBarPrefUnitsRight=2131493020;
        // from org.quasavel.android
        public static final int seekBarPrefValue=2131493021;
        // from org.quasavel.android
        public static final int seekBarPrefUnitsLeft=2131493022;
        // from org.quasavel.android
        public static final int seekBarPrefBarContainer=2131493023;
	}
	public static final class layout {
		// from org.quasavel.android
		public static final int preference=2130903102;
		// from org.quasavel.android
		public static final int preference_widget_switch=2130903105;
		// from org.quasavel.android
		public static final int seek_bar_preference=2130903106;
	}
	public static final class styleable {
		// from org.quasavel.android
		public static final int[] Switch={2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976};
		// from org.quasavel.android
		public static final int Switch_thumb=0;
		// from org.quasavel.android
		public static final int Switch_track=1;
		// from org.quasavel.android
		public static final int Switch_textOn=2;
		// from org.quasavel.android
		public static final int Switch_textOff=3;
		// from org.quasavel.android
		public static final int Switch_thumbTextPadding=4;
		// from org.quasavel.android
		public static final int Switch_switchTextAppearance=5;
		// from org.quasavel.android
		public static final int Switch_switchMinWidth=6;
		// from org.quasavel.android
		public static final int Switch_switchPadding=7;
		// from org.quasavel.android
		public static final int[] SwitchPreference={2130771988, 2130771989, 2130771990, 2130771991, 2130771992};
		// from org.quasavel.android
		public static final int SwitchPreference_summaryOn=0;
		// from org.quasavel.android
		public static final int SwitchPreference_summaryOff=1;
		// from org.quasavel.android
		public static final int SwitchPreference_switchTextOn=2;
		// from org.quasavel.android
		public static final int SwitchPreference_switchTextOff=3;
		// from org.quasavel.android
		public static final int SwitchPreference_disableDependentsState=4;
		// from org.quasavel.android
		public static final int[] TextAppearanceSwitch={2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986};
		// from org.quasavel.android
		public static final int TextAppearanceSwitch_textColor=0;
		// from org.quasavel.android
		public static final int TextAppearanceSwitch_textSize=1;
		// from org.quasavel.android
		public static final int TextAppearanceSwitch_textStyle=2;
		// from org.quasavel.android
		public static final int TextAppearanceSwitch_typeface=3;
		// from org.quasavel.android
		public static final int TextAppearanceSwitch_fontFamily=4;
		// from org.quasavel.android
		public static final int TextAppearanceSwitch_textColorHighlight=5;
		// from org.quasavel.android
		public static final int TextAppearanceSwitch_textColorHint=6;
		// from org.quasavel.android
		public static final int TextAppearanceSwitch_textColorLink=7;
		// from org.quasavel.android
		public static final int TextAppearanceSwitch_textAllCaps=8;
	};
	public static final class string {
        // from org.quasavel.android
        public static final int textOn=2131099648;
        // from org.quasavel.android
        public static final int textOff=2131099649;
	};
	public static final class drawable {
		// from org.quasavel.android
        public static final int switch_bg_disabled_holo_dark=2130838106;
        // from org.quasavel.android
        public static final int switch_bg_disabled_holo_light=2130838107;
        // from org.quasavel.android
        public static final int switch_bg_focused_holo_dark=2130838110;
        // from org.quasavel.android
        public static final int switch_bg_focused_holo_light=2130838111;
        // from org.quasavel.android
        public static final int switch_bg_holo_dark=2130838115;
        // from org.quasavel.android
        public static final int switch_bg_holo_light=2130838116;
        // from org.quasavel.android
        public static final int switch_inner_holo_dark=2130838119;
        // from org.quasavel.android
        public static final int switch_inner_holo_light=2130838120;
        // from org.quasavel.android
        public static final int switch_thumb_activated_holo_dark=2130838126;
        // from org.quasavel.android
        public static final int switch_thumb_activated_holo_light=2130838127;
        // from org.quasavel.android
        public static final int switch_thumb_disabled_holo_dark=2130838131;
        // from org.quasavel.android
        public static final int switch_thumb_disabled_holo_light=2130838132;
        // from org.quasavel.android
        public static final int switch_thumb_holo_dark=2130838133;
        // from org.quasavel.android
        public static final int switch_thumb_holo_light=2130838134;
        // from org.quasavel.android
        public static final int switch_thumb_pressed_holo_dark=2130838137;
        // from org.quasavel.android
        public static final int switch_thumb_pressed_holo_light=2130838138;
        // from org.quasavel.android
        public static final int switch_track_holo_dark=2130838144;
        // from org.quasavel.android
        public static final int switch_track_holo_light=2130838145;
	};
	public static final class attr {
		// from org.quasavel.android
        public static final int thumb=2130771969;
        // from org.quasavel.android
        public static final int track=2130771970;
        // from org.quasavel.android
        public static final int textOn=2130771971;
        // from org.quasavel.android
        public static final int textOff=2130771972;
        // from org.quasavel.android
        public static final int thumbTextPadding=2130771973;
        // from org.quasavel.android
        public static final int switchTextAppearance=2130771974;
        // from org.quasavel.android
        public static final int switchMinWidth=2130771975;
        // from org.quasavel.android
        public static final int switchPadding=2130771976;
        // from org.quasavel.android
        public static final int textAppearance=2130771977;
        // from org.quasavel.android
        public static final int textColor=2130771978;
        // from org.quasavel.android
        public static final int textSize=2130771979;
        // from org.quasavel.android
        public static final int textStyle=2130771980;
        // from org.quasavel.android
        public static final int typeface=2130771981;
        // from org.quasavel.android
        public static final int fontFamily=2130771982;
        // from org.quasavel.android
        public static final int textColorHighlight=2130771983;
        // from org.quasavel.android
        public static final int textColorHint=2130771984;
        // from org.quasavel.android
        public static final int textColorLink=2130771985;
        // from org.quasavel.android
        public static final int textAllCaps=2130771986;
        // from org.quasavel.android
        public static final int switchStyle=2130771968;
        // from org.quasavel.android
        public static final int summaryOn=2130771988;
        // from org.quasavel.android
        public static final int summaryOff=2130771989;
        // from org.quasavel.android
        public static final int switchTextOn=2130771990;
        // from org.quasavel.android
        public static final int switchTextOff=2130771991;
        // from org.quasavel.android
        public static final int disableDependentsState=2130771992;
        // from org.quasavel.android
        public static final int switchPreferenceStyle=2130771987;
        // from org.quasavel.android
        public static final int toolBarStyle=2130771993;
        // from org.quasavel.android
        public static final int toolBarStyleStacked=2130771994;
	}
	public static final class style {

		// from org.quasavel.android
		public static final int switch_dark=2131165184;
        // from org.quasavel.android
        public static final int switch_light=2131165185;

		// from org.quasavel.android
		public static final int Preference_SwitchPreference=2131165187;
		// from org.quasavel.android
		public static final int TextAppearance=2131165186;
		// from org.quasavel.android
		public static final int Quasavel=2131165188;
		// from org.quasavel.android
		public static final int Quasavel_ToolBar=2131165189;
		// from org.quasavel.android
		public static final int AppThemeDark=2131165190;
		// from org.quasavel.android
		public static final int AppThemeLight=2131165191;
}
}
