/*
 * Tests Setup's listeners and how SimpleMainActivity applies settings on return: ranges checked as
 * values are typed, stored out-of-range values rolled back with prompts, the unit switch clearing
 * averages, data reset, and picking an adapter from the device list. Host.setUp stores each value
 * only if its listener accepts it, as the real dialog does.
 */
package com.du.NissanGaugeLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	private final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Calls the change listener directly, as the dialog does before storing; true means the value
	 * would be kept.
	 */
	private static boolean accepts(Setup setup, String key, String value) {
		Preference preference = setup.findPreference(key);
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void enteredSettingsApplyOnTheMainScreen() {
		Host.pairedAdapter();
		SimpleMainActivity main = Host.openMain();
		Host.setUp(main, "EngCompRatioLite", "12", "FuelSPDLite", "750", "FuelTempCompLite", "30",
				"setupTankCapacityLite", "45", "fuellevelKeyLite", "1.5");
		// Each entered value reaches main once Setup's result is handed back; the compression
		// ratio is stored back as "12.0", a double's text.
		assertEquals(750, main.fuelMass, 0);
		assertEquals(30, main.fuelTempOffset, 0);
		assertEquals(45, main.tankCapacity);
		assertEquals("1.5", main.fuelLevelValue.getText().toString());
		assertEquals(1.5, main.gaugeCalc.getFuelRemaining(), 0);
		assertEquals("12.0", prefs.getString("EngCompRatioLite", null));
		// No prompt was started, so every entry was within range.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void listenersAcceptOnlyTheirRanges() {
		Setup setup = org.robolectric.Robolectric.buildActivity(Setup.class).setup().get();
		// Each bound tested is inclusive, and non-numeric or empty text is refused with false.
		assertTrue(accepts(setup, "EngCompRatioLite", "9"));
		assertTrue(accepts(setup, "EngCompRatioLite", "15"));
		assertFalse(accepts(setup, "EngCompRatioLite", "15.1"));
		assertFalse(accepts(setup, "EngCompRatioLite", "ten"));
		assertTrue(accepts(setup, "FuelSPDLite", "711"));
		assertFalse(accepts(setup, "FuelSPDLite", "771"));
		assertTrue(accepts(setup, "FuelTempCompLite", "0"));
		assertFalse(accepts(setup, "FuelTempCompLite", "-1"));
		assertFalse(accepts(setup, "FuelTempCompLite", "51"));
		assertTrue(accepts(setup, "setupTankCapacityLite", "100"));
		assertFalse(accepts(setup, "setupTankCapacityLite", "101"));
		assertTrue(accepts(setup, "fuellevelKeyLite", "100"));
		assertFalse(accepts(setup, "fuellevelKeyLite", "100.5"));
		assertFalse(accepts(setup, "fuellevelKeyLite", ""));
	}

	@Test
	public void outOfRangeValuesAreRolledBackWithTheirPrompts() {
		Host.pairedAdapter();
		SimpleMainActivity main = Host.openMain();
		// A tank of 45 with a level of 2 sets the baseline that the rejected level of 5 falls back
		// to.
		Host.setUp(main, "setupTankCapacityLite", "45", "fuellevelKeyLite", "2");
		// a fuel level above the Lite's 2 passes its listener and is rolled back on return
		Host.setUp(main, "fuellevelKeyLite", "5");
		// the host hands out the dialog started last first
		assertEquals("Fuel Level over Tank Capacity", Host.nextPrompt(main));
		// Both prompts come from the single value 5, which is over the tank's limit for the Lite;
		// main keeps 2 and stores it back.
		assertEquals("Tank Capacity less than Fuel Level", Host.nextPrompt(main));
		assertEquals(2, main.fuelLevel, 0);
		assertEquals("2.0", prefs.getString("fuellevelKeyLite", null));
		// values stored outside the ranges, past the listeners, are rolled back too
		Host.tap(main, R.id.action_setup);
		Setup setup = Host.follow(main, Setup.class);
		// Written while Setup is open, so main reads these values only when the result is handed
		// back.
		prefs.edit().putString("EngCompRatioLite", "20").putString("FuelSPDLite", "700")
				.putString("FuelTempCompLite", "60").commit();
		setup.finish();
		Host.back(main, setup);
		// Prompts come newest first, so main checked the compression ratio, then fuel mass, then
		// the fuel temp offset.
		assertEquals("Invalid Fuel Temp Offset. [0-50] Only", Host.nextPrompt(main));
		assertEquals("Invalid Fuel Mass.[711-770] Only", Host.nextPrompt(main));
		assertEquals("Invalid Engine Compression Ratio. [9-15] Only", Host.nextPrompt(main));
		// Each out-of-range value is replaced: the ratio by 10.1, fuel mass by 711 and the temp
		// offset by 20.
		assertEquals("10.1", prefs.getString("EngCompRatioLite", null));
		assertEquals(711, main.fuelMass, 0);
		assertEquals(20, main.fuelTempOffset, 0);
	}

	@Test
	public void switchingToMpgClearsTheAverages() {
		Host.pairedAdapter();
		SimpleMainActivity main = Host.openMain();
		// The averages are seeded non-zero so that the switch to MPG can be seen clearing them.
		main.aveFuelEco = 12;
		main.fuelSampleSum = 40;
		main.fuelSampleCount = 3;
		main.tripDistance = 150;
		Host.tap(main, R.id.action_setup);
		Setup setup = Host.follow(main, Setup.class);
		((ListPreference) setup.findPreference("setupunitmeasLite")).setValue("MPG");
		setup.finish();
		Host.back(main, setup);
		// MPG is unit mode 3; the sum, count and average drop to zero, and the display shows "0".
		assertEquals(3, main.gaugeCalc.getUnitMode());
		assertEquals(0, main.aveFuelEco, 0);
		assertEquals(0, main.fuelSampleSum, 0);
		assertEquals(0, main.fuelSampleCount);
		assertEquals("0", main.aveFuelEcoValue.getText().toString());
	}

	@Test
	public void resetDataClearsTheReadingsAndTheSavedAdapter() {
		Host.pairedAdapter();
		prefs.edit().putString("bluetoothOBD2Lite", Host.ADAPTER_ADDRESS)
				.putString("distancevalKeyLite", "150").commit();
		SimpleMainActivity main = Host.openMain();
		Host.tap(main, R.id.action_setup);
		Setup setup = Host.follow(main, Setup.class);
		((CheckBoxPreference) setup.findPreference("setupResetDataLite")).setChecked(true);
		setup.finish();
		Host.back(main, setup);
		// Reset zeroes the trip distance loaded from distancevalKeyLite, stores the cleared
		// adapter address and sets setupResetDataLite back to false.
		assertEquals(0, main.tripDistance, 0);
		assertEquals("0", main.tripValue.getText().toString());
		assertEquals("00:00:00:00:00:00", prefs.getString("bluetoothOBD2Lite", null));
		assertFalse(prefs.getBoolean("setupResetDataLite", true));
	}

	@Test
	public void deviceListPicksTheAdapter() {
		Host.pairedAdapter();
		SimpleMainActivity main = Host.openMain();
		// With no adapter saved, the status line asks for Setup; after one is picked, it reads
		// "Press Start".
		assertEquals("Go to Setup", main.statusText.getText().toString());
		Host.tap(main, R.id.action_setup);
		Setup setup = Host.follow(main, Setup.class);
		Preference adapterPreference = setup.findPreference("bluetoothOBD2Lite");
		// The click listener is called directly; it starts DeviceListActivity for a result that
		// Setup's onActivityResult stores.
		adapterPreference.getOnPreferenceClickListener().onPreferenceClick(adapterPreference);
		DeviceListActivity list = Host.follow(setup, DeviceListActivity.class);

		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		// Each entry is a name, a newline and an address, the format from which
		// DeviceClickListener takes the last 17 characters.
		assertEquals("OBDII\n" + Host.ADAPTER_ADDRESS, paired.getAdapter().getItem(0));
		View scan = list.findViewById(R.id.button_scan);
		scan.performClick();
		assertEquals(View.GONE, scan.getVisibility());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(found).setName("ELM327");
		// The ACTION_FOUND broadcast reaches DeviceDiscoveryReceiver when the main looper idles,
		// and the found device is listed because it is not bonded.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		shadowOf(Looper.getMainLooper()).idle();
		ListView others = (ListView) list.findViewById(R.id.new_devices);
		assertEquals("ELM327\n00:11:22:33:44:55", others.getAdapter().getItem(0));

		// Clicking the entry returns its address with RESULT_OK; handing that result back through
		// Setup to main stores it under bluetoothOBD2Lite.
		shadowOf(others).performItemClick(0);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Host.back(setup, list);
		setup.finish();
		Host.back(main, setup);
		assertEquals("00:11:22:33:44:55", prefs.getString("bluetoothOBD2Lite", null));
		assertEquals("Press Start", main.statusText.getText().toString());
	}
}
