/*
 * Validates the fuel level setting in Setup: it parses the text into setup.fuelLevelValue and
 * accepts any number up to 100. Empty text or a different preference key returns false.
 */
package com.du.NissanGaugeLite;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.TextUtils;

class FuelLevelKeyPreferenceListener implements Preference.OnPreferenceChangeListener {

    private final EditTextPreference preference;

    final Setup setup;

    FuelLevelKeyPreferenceListener(Setup setup, EditTextPreference preference) {
        this.setup = setup;
        this.preference = preference;
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean checkPass = false;
		if ("fuellevelKeyLite".equalsIgnoreCase(preference.getKey()
				.toString())) {

			if (!(TextUtils.isEmpty(newValue.toString()))) {
				try {
					setup.fuelLevelValue = Double.parseDouble(newValue.toString());
				} catch (NumberFormatException ex) {
					// Non-numeric text becomes 0, which passes the check. The field is updated
					// even when the change is rejected, for example with 150.
					setup.fuelLevelValue = 0;
				}

				if (!(setup.fuelLevelValue > 100)) {
					checkPass = true;
				}
			}
		}

		return checkPass;
	}
}
