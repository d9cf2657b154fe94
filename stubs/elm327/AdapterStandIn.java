/*
 * Stand-in for a device: the ELM327-style Bluetooth OBD adapter and the car behind it, which
 * cannot be had here. It sits at the far end of the app's Bluetooth socket under Robolectric,
 * reads each command up to '\r' and answers with echo on: the command, its answer, then the '>'
 * prompt. The app's commands are its encoded constants as they stand; the init probe
 * "2212010401" is answered with SimpleMainActivity.encodedValueZ while the ignition is on and
 * with encodedValueY while it is off, every other command with "OK".
 */
package elm327;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.du.NissanGaugeLite.SimpleMainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdapterStandIn implements Runnable {
	private static final UUID SERIAL_PORT_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothSocket socket;
	private final PipedInputStream fromApp = new PipedInputStream();
	/** Every command received, in order, without its '\r'. */
	public final List<String> commands = new CopyOnWriteArrayList<>();
	public volatile boolean ignitionOn = true;

	/**
	 * Robolectric keeps one socket for all devices, so this is the socket the app connects.
	 */
	public AdapterStandIn(BluetoothDevice device) throws IOException {
		socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
		// The app does not flush, and a plain pipe wakes its reader only once a second.
		shadowOf(socket).setOutputStream(new PipedOutputStream(fromApp) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				super.write(b, off, len);
				flush();
			}
		});
	}

	/**
	 * Answers on a thread of its own, which stays alive while the app is connected: the app's
	 * reads fail once the thread that wrote last has ended.
	 */
	public AdapterStandIn start() {
		Thread thread = new Thread(this, "adapter stand-in");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	/** Drops the link, as an adapter that loses power does. */
	public void powerOff() throws IOException {
		shadowOf(socket).getInputStreamFeeder().close();
	}

	@Override
	public void run() {
		InputStream in = fromApp;
		OutputStream out = shadowOf(socket).getInputStreamFeeder();
		StringBuilder command = new StringBuilder();
		try {
			int c;
			while ((c = in.read()) >= 0) {
				if (c != '\r') {
					command.append((char) c);
					continue;
				}
				String received = command.toString();
				command.setLength(0);
				commands.add(received);
				out.write((received + "\r" + answer(received) + "\r\r>")
						.getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (IOException e) {
			// the link is gone
		}
	}

	private String answer(String command) {
		if (command.equals("2212010401")) {
			return ignitionOn ? SimpleMainActivity.encodedValueZ
					: SimpleMainActivity.encodedValueY;
		}
		return "OK";
	}
}
