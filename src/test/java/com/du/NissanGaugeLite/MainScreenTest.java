/*
 * Checks what SimpleMainActivity shows at start from saved preferences. With an adapter and fuel
 * settings stored, it shows the unit, the fuel level, "Press [Start]" and unit mode 2 for KM/L.
 * With the address that a data reset stores, it asks for Setup instead.
 */
package com.du.NissanGaugeLite;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void opensWithSavedSettings() {
		Host.pairedAdapter();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("setupTankCapacityLite", "45").putString("fuellevelKeyLite", "2")
				.putString("setupunitmeasLite", "KM/L")
				.putString("bluetoothOBD2Lite", Host.ADAPTER_ADDRESS).commit();
		SimpleMainActivity main = Host.openMain();
		assertEquals("KM/L", ((TextView) main.findViewById(R.id.systemunit)).getText().toString());
		assertEquals("2", main.fuelLevelValue.getText().toString());
		assertEquals("Press [Start]", main.statusText.getText().toString());
		// KM/L maps to unit mode 2 in gaugeCalc; SetupTest shows that MPG maps to 3.
		assertEquals(2, main.gaugeCalc.getUnitMode());
	}

	@Test
	public void withTheAdapterClearedItAsksForSetup() {
		Host.pairedAdapter();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("bluetoothOBD2Lite", "00:00:00:00:00:00").commit();
		assertEquals("Press Setup", Host.openMain().statusText.getText().toString());
	}
}
