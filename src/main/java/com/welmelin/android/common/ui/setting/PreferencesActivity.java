/*
 * Shows the app's settings list in a framework preference fragment. Each list and the analytics
 * checkbox is loaded from UCSharedPreference when the screen is built. A change is written back
 * through the same listener, which also refreshes the list's summary. The troubleshooting entry
 * only launches its own activity.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.cellcom.cellapp.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The application settings: the order names are shown and sorted in, the short name form, the
 * sending of analytics, and the troubleshooting screen. The name settings are offered only when
 * the configuration lets the user choose them.
 */
public class PreferencesActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy over it.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
		}
	}

	/**
	 * The preference list; values are kept through UCSharedPreference.
	 */
	public static class PreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

		private static final String KEY_DISPLAY_ORDER = "pref_display_order";
		private static final String KEY_SORT_ORDER = "pref_sort_order";
		private static final String KEY_SHORT_NAMES = "pref_short_names";
		private static final String KEY_SEND_ANALYTICS = "pref_send_analytics";
		private static final String KEY_TROUBLESHOOTING = "pref_troubleshooting";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.app_preferences);

			ClientCommonApplication app = ClientCommonApplication.getInstance();
			// With no configuration every name list is hidden, and its stored value is never read.
			UCConfiguration config = app.hasUCConfiguration() ? app.getUCConfiguration() : null;

			// When hidden, the null value is never used, because initList removes the list before
			// it would be set.
			initList(KEY_DISPLAY_ORDER, config != null && config.isShowDisplayOrder(),
					config != null ? UCSharedPreference.getNameDisplayOrder() : null);
			initList(KEY_SORT_ORDER, config != null && config.isShowSortOrder(),
					config != null ? UCSharedPreference.getNameSortOrder() : null);
			initList(KEY_SHORT_NAMES, config != null && config.isShowShortNames(),
					config != null ? UCSharedPreference.getShortNameOrder() : null);

			CheckBoxPreference analytics = (CheckBoxPreference) findPreference(KEY_SEND_ANALYTICS);
			analytics.setChecked(UCSharedPreference.isSendAnalyticsEnabled());
			// Listening here routes the checkbox change to onPreferenceChange, the only place the
			// value reaches UCSharedPreference.
			analytics.setOnPreferenceChangeListener(this);

			// The entry needs no click handler; a preference with an intent starts it when tapped.
			findPreference(KEY_TROUBLESHOOTING).setIntent(new Intent(getActivity(), TroubleshootingActivity.class));
		}

		/**
		 * Shows the list with the stored value, or removes it when the user may not choose it
		 * (also before login, when there is no configuration).
		 */
		private void initList(String key, boolean shown, String value) {
			ListPreference list = (ListPreference) findPreference(key);
			if (!shown) {
				// Removing the list from the screen also means it can never report a change.
				getPreferenceScreen().removePreference(list);
				return;
			}
			list.setValue(value);
			// The summary shows the chosen entry's label, not its raw value.
			list.setSummary(list.getEntry());
			list.setOnPreferenceChangeListener(this);
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String key = preference.getKey();
			// The checkbox's new value arrives as a Boolean; every other key is a list, whose new
			// value is a String.
			if (KEY_SEND_ANALYTICS.equals(key)) {
				UCSharedPreference.setSendAnalyticsEnabled((Boolean) newValue);
				return true;
			}
			String value = (String) newValue;
			if (KEY_DISPLAY_ORDER.equals(key)) {
				UCSharedPreference.setNameDisplayOrder(value);
			} else if (KEY_SORT_ORDER.equals(key)) {
				UCSharedPreference.setNameSortOrder(value);
			} else if (KEY_SHORT_NAMES.equals(key)) {
				UCSharedPreference.setShortNameOrder(value);
			}
			ListPreference list = (ListPreference) preference;
			// The list's own value is updated only after this method returns true, so getEntry
			// would still give the old label; the new one is looked up from the new value.
			list.setSummary(list.getEntries()[list.findIndexOfValue(value)]);
			// Returning true lets the preference keep the new value as its own state.
			return true;
		}
	}
}
