package com.du.NissanGaugeLite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import elm327.AdapterStandIn;

/**
 * Starts the app on its host, Robolectric: not a test (surefire's default includes leave it out),
 * run with `mvn test -Dtest=StartApp`. Bluetooth is on and the adapter stand-in is paired; the
 * user picks it and sets the tank in Setup, then presses Start. The status line is printed as it
 * changes, and the screen is saved as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		AdapterStandIn adapter = new AdapterStandIn(Host.pairedAdapter()).start();
		SimpleMainActivity main = Host.openMain();
		List<String> status = Host.statusLog(main);
		System.out.println("status: " + main.statusText.getText());

		Host.tap(main, R.id.action_setup);
		Setup setup = Host.follow(main, Setup.class);
		Preference adapterPreference = setup.findPreference("bluetoothOBD2Lite");
		adapterPreference.getOnPreferenceClickListener().onPreferenceClick(adapterPreference);
		DeviceListActivity list = Host.follow(setup, DeviceListActivity.class);
		shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
		Host.back(setup, list);
		Host.enter(setup, "setupTankCapacityLite", "45");
		Host.enter(setup, "fuellevelKeyLite", "2");
		setup.finish();
		Host.back(main, setup);

		Host.pressStart(main);
		for (int second = 0, shown = 0; second < 15; second++) {
			Host.run(Duration.ofSeconds(1));
			for (; shown < status.size(); shown++) {
				System.out.println("status after " + second + " s: " + status.get(shown));
			}
		}
		System.out.println("adapter received " + adapter.commands.size() + " commands");
		Intent dialog = shadowOf(main).peekNextStartedActivity();
		if (dialog != null) {
			System.out.println("prompt: " + dialog.getStringExtra("PROMPT"));
		}

		View screen = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved as target/main-screen.png");
	}
}
