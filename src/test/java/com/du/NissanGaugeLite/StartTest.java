/*
 * Drives one start of the app under Robolectric against an AdapterStandIn that answers on the
 * app's Bluetooth socket. The start helper stores the adapter address, opens the main activity,
 * enters tank capacity 45 and fuel level 2, and presses Start. Host.run then advances time so the
 * exchange plays out. Each test checks the status lines, the commands the adapter recorded in
 * order, and the main activity's fields and saved preferences.
 */
package com.du.NissanGaugeLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import elm327.AdapterStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private SimpleMainActivity start() {
		// commit writes synchronously, so the address is already stored when the activity opens.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("bluetoothOBD2Lite", Host.ADAPTER_ADDRESS).commit();
		SimpleMainActivity main = Host.openMain();
		Host.setUp(main, "setupTankCapacityLite", "45", "fuellevelKeyLite", "2");
		Host.pressStart(main);
		return main;
	}

	@Test
	public void startConnectsInitialisesPollsAndEndsAtEcuDisconnected() throws Exception {
		// The adapter is built before start() so that the socket the app connects to already has
		// its output piped to the adapter's reader thread.
		AdapterStandIn adapter = new AdapterStandIn(Host.pairedAdapter()).start();
		SimpleMainActivity main = start();
		List<String> status = Host.statusLog(main);
		Host.run(Duration.ofSeconds(20));

		assertEquals("Connecting to " + Host.ADAPTER_ADDRESS, status.get(0));
		assertEquals("Connected", status.get(1));
		assertTrue(status.contains("......"));
		assertEquals("not connected", status.get(status.size() - 1));
		// reset, the four init commands, the probe, then the polls up to the battery slot
		assertEquals(SimpleMainActivity.encodedValueX, adapter.commands.get(0));
		assertEquals("2212010401", adapter.commands.get(5));
		assertEquals(SimpleMainActivity.encodedValueF, adapter.commands.get(adapter.commands.size() - 1));
		assertTrue(main.notConnected);
		assertTrue(main.elapsedSeconds > 0);
		// Once the ECU drops, the app has started a dialog activity, and its prompt is expected to
		// read ECU Disconnected.
		assertEquals("ECU Disconnected", Host.nextPrompt(main));
		// The elapsed seconds are saved as a string, so they are compared as text.
		assertEquals(String.valueOf(main.elapsedSeconds), PreferenceManager
				.getDefaultSharedPreferences(main).getString("TimeKeyLite", null));
	}

	@Test
	public void ignitionOffShowsBusInitErrorOnTheSecondTry() throws Exception {
		AdapterStandIn adapter = new AdapterStandIn(Host.pairedAdapter()).start();
		// With the ignition off, the adapter answers the probe with encodedValueY instead of
		// encodedValueZ.
		adapter.ignitionOn = false;
		SimpleMainActivity main = start();
		List<String> status = Host.statusLog(main);
		// At 12 s only the first try has run and shows SEARCHING.. but no error; the error is
		// expected only by 32 s in all, on the second try.
		Host.run(Duration.ofSeconds(12));
		assertTrue(status.contains("SEARCHING.."));
		assertFalse(status.contains("BUS INIT: ERROR"));
		Host.run(Duration.ofSeconds(20));
		assertTrue(status.contains("BUS INIT: ERROR"));
	}
}
