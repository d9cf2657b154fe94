package com.du.NissanGaugeLite;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Connects to the OBD adapter over an RFCOMM socket and reports to the handler: what=1 a state
 * change (arg1 = the state), what=2 the bytes read (arg1 = their length), what=5 a toast message
 * under "toast".
 */
public class BluetoothChatService {
	/** Serial Port Profile */
	private static final UUID SERIAL_PORT_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// States: 0 none, 1 listen, 2 connecting, 3 connected
	static final int STATE_NONE = 0;
	static final int STATE_CONNECTING = 2;
	static final int STATE_CONNECTED = 3;

	private final Handler handler;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	private int state = STATE_NONE;

	public BluetoothChatService(Context context, Handler handler) {
		this.handler = handler;
	}

	private synchronized void setState(int state) {
		this.state = state;
		handler.obtainMessage(1, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return state;
	}

	/**
	 * Ends the connection before it, then opens a socket to the device off the main thread.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		cancelThreads();
		connectThread = new ConnectThread(device, secure);
		connectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket) {
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	/**
	 * Sends the bytes to the adapter; nothing is sent unless connected.
	 */
	public void write(byte[] out) {
		ConnectedThread connection;
		synchronized (this) {
			if (state != STATE_CONNECTED) {
				return;
			}
			connection = connectedThread;
		}
		connection.write(out);
	}

	private void cancelThreads() {
		if (connectThread != null) {
			ConnectThread old = connectThread;
			connectThread = null;
			old.cancel();
		}
		if (connectedThread != null) {
			ConnectedThread old = connectedThread;
			connectedThread = null;
			old.cancel();
		}
	}

	/**
	 * Reports a failed or lost link and falls back, unless a newer connect or stop ended it.
	 */
	private synchronized void linkDown(Thread thread, String toast) {
		if (thread != connectThread && thread != connectedThread) {
			return;
		}
		cancelThreads();
		sendToast(toast);
		setState(STATE_NONE);
	}

	private void sendToast(String text) {
		Message msg = handler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", text);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private final boolean secure;
		private volatile BluetoothSocket socket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			this.device = device;
			this.secure = secure;
		}

		@Override
		public void run() {
			try {
				socket = secure ? device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
						: device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				socket.connect();
			} catch (Exception e) {
				linkDown(this, "Unable to connect device");
				return;
			}
			synchronized (BluetoothChatService.this) {
				if (connectThread != this) {
					return;
				}
				connectThread = null;
				connected(socket);
			}
		}

		void cancel() {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;

		ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			try {
				InputStream in = socket.getInputStream();
				int bytes;
				while ((bytes = in.read(buffer)) >= 0) {
					handler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, bytes))
							.sendToTarget();
				}
			} catch (IOException e) {
			}
			linkDown(this, "Device connection was lost");
		}

		void write(byte[] buffer) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(buffer);
			} catch (IOException e) {
			}
		}

		void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
