/*
 * Tests SimpleMainActivity's dialogs and menu actions: the exit question on back, menu exit, the
 * OK prompt, the screen snapshot and the debug log. Host.follow starts each child activity and
 * Host.back returns its result, as the host would. The order follow, click, back therefore
 * matters.
 */
package com.du.NissanGaugeLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import elm327.AdapterStandIn;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private static String message(dialogactivity dialog) {
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void backAsksBeforeExiting() {
		Host.pairedAdapter();
		SimpleMainActivity main = Host.openMain();
		// Back opens a Yes/No dialogactivity instead of finishing; the first round answers No and
		// main stays open, the second answers Yes and main finishes.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialogactivity question = Host.follow(main, dialogactivity.class);
		assertEquals("Do you want to Exit?", message(question));
		// The exit question uses TXT_MSG, so dialogactivity hides OK.
		assertEquals(View.GONE, question.findViewById(R.id.button_ok).getVisibility());
		question.findViewById(R.id.button_no).performClick();
		Host.back(main, question);
		assertFalse(main.isFinishing());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		question = Host.follow(main, dialogactivity.class);
		question.findViewById(R.id.button_yes).performClick();
		Host.back(main, question);
		assertTrue(main.isFinishing());
		assertEquals("0", prefs.getString("TimeKeyLite", null));
	}

	@Test
	public void exitSavesAndCloses() {
		Host.pairedAdapter();
		SimpleMainActivity main = Host.openMain();
		assertTrue(Host.tap(main, R.id.action_exit));
		assertTrue(main.isFinishing());
		// Exit also saves the unit, which is L/100KM when none was set.
		assertEquals("L/100KM", prefs.getString("setupunitmeasLite", null));
		assertEquals("0", prefs.getString("TimeKeyLite", null));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void exitKeepsTheEconomyShownWithADecimalComma() {
		Host.pairedAdapter();
		prefs.edit().putString("fuelecovalKeyLite", "7.5").putString("InstfuelecovalKeyLite", "3.5").commit();
		SimpleMainActivity main = Host.openMain();
		assertEquals("7,5", main.aveFuelEcoValue.getText().toString());
		Host.tap(main, R.id.action_exit);
		assertEquals("7.5", prefs.getString("fuelecovalKeyLite", null));
		assertEquals("3.5", prefs.getString("InstfuelecovalKeyLite", null));
	}

	@Test
	public void promptIsAcknowledgedWithOk() {
		Host.pairedAdapter();
		SimpleMainActivity main = Host.openMain();
		// a fresh install has no fuel level: the trial check answers Start
		Host.tap(main, R.id.secure_connect_scan);
		// The trial check answers with a PROMPT dialog, so only OK is visible; clicking it
		// finishes the dialog with RESULT_OK.
		dialogactivity prompt = Host.follow(main, dialogactivity.class);
		assertEquals("Lite Version Trial is over", message(prompt));
		assertEquals(View.GONE, prompt.findViewById(R.id.button_yes).getVisibility());
		prompt.findViewById(R.id.button_ok).performClick();
		assertTrue(prompt.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void snapshotSavesAReadableJpegOfTheScreen() {
		Host.pairedAdapter();
		SimpleMainActivity main = Host.openMain();
		Host.tap(main, R.id.action_snap);
		String time = ShadowToast.getTextOfLatestToast();
		// The toast text is the timestamp that names the snapshot, so the file is found as
		// <time>-NG.jpg in storageDir.
		File snapshot = new File(main.storageDir, time + "-NG.jpg");
		Bitmap picture = BitmapFactory.decodeFile(snapshot.getPath());
		assertNotNull(picture);
		// A width equal to the decor view's shows that the whole screen was drawn; NATIVE graphics
		// mode is what gives real bitmap pixels.
		assertEquals(main.getWindow().getDecorView().getWidth(), picture.getWidth());
	}

	@Test
	public void debugLogGetsEncryptedRepliesAndADataResetEmptiesIt() throws Exception {
		AdapterStandIn adapter = new AdapterStandIn(Host.pairedAdapter()).start();
		prefs.edit().putBoolean("setupDebugLogLite", true)
				.putString("bluetoothOBD2Lite", Host.ADAPTER_ADDRESS).commit();
		SimpleMainActivity main = Host.openMain();
		// A tank capacity and fuel level are set first; Start then runs dummyactivity with the
		// saved address, and the session runs for eight simulated seconds.
		Host.setUp(main, "setupTankCapacityLite", "45", "fuellevelKeyLite", "2");
		Host.pressStart(main);
		Host.run(Duration.ofSeconds(8));

		File log = new File(main.storageDir, "debug.log");
		List<String> entries = Files.readAllLines(log.toPath());
		assertTrue(entries.size() > 1);
		// AES blocks in Base64, never the replies in plain text
		assertEquals(0, Base64.decode(entries.get(0), Base64.DEFAULT).length % 16);
		assertFalse(new String(Files.readAllBytes(log.toPath())).contains("OK"));

		Host.tap(main, R.id.action_setup);
		Setup setup = Host.follow(main, Setup.class);
		((CheckBoxPreference) setup.findPreference("setupResetDataLite")).setChecked(true);
		setup.finish();
		Host.back(main, setup);
		assertEquals(0, log.length());
	}
}
