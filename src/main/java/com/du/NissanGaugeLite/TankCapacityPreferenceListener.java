package com.du.NissanGaugeLite;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.TextUtils;

class TankCapacityPreferenceListener implements Preference.OnPreferenceChangeListener {

    private final EditTextPreference preference;

    final Setup setup;

    TankCapacityPreferenceListener(Setup setup, EditTextPreference preference) {
        this.setup = setup;
        this.preference = preference;
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean checkPass = false;
		if ("setupTankCapacityLite".equalsIgnoreCase(preference.getKey()
				.toString())) {

			if (!(TextUtils.isEmpty(newValue.toString()))) {
				try {
					setup.tankCapacityValue = Integer.parseInt(newValue.toString());
				} catch (NumberFormatException ex) {
					setup.tankCapacityValue = 0;
				}

				// Accepts any whole number up to 100, including 0 and negatives.
				if (setup.tankCapacityValue <= 100) {
					checkPass = true;
				}
			}
		}
		return checkPass;
	}
}
