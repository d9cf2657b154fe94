/*
 * Dispatches messages from the Bluetooth service. Code 1 updates the status text for connection
 * state changes. Code 2 collects read data in SimpleMainActivity.pendingText until a full reply
 * arrives. Code 5 marks the link as down when a toast mentions "lost".
 */
package com.du.NissanGaugeLite;

import android.os.Handler;
import android.os.Message;

class MainMessageHandler extends Handler {

    final SimpleMainActivity activity;

    MainMessageHandler(SimpleMainActivity activity, Handler.Callback callback) {
        super(callback);
        this.activity = activity;
    }

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1: // connection state changed
			switch (msg.arg1) {
			case BluetoothChatService.STATE_CONNECTED:
				activity.setStatusText(R.string.title_connected_to);
				activity.resetConnection();
				break;
			case BluetoothChatService.STATE_CONNECTING:
				activity.statusText.setText("Connecting to " + activity.deviceAddress);
				break;
			case 1:
			case BluetoothChatService.STATE_NONE:
				activity.setStatusText(R.string.title_not_connected);
				break;
			}
			break;
		case 2: // data read
			byte[] readBuf = (byte[]) msg.obj;
			// construct a string from the valid bytes in the buffer
			String readMessage = new String(readBuf, 0, msg.arg1);
			// Reads can arrive in pieces, so text builds up across messages. It is passed on only
			// once the buffer is longer than 2 characters and a '>' appears after the first
			// character.
			activity.pendingText += readMessage;
			if (activity.pendingText.length() > 2) {
				if (activity.pendingText.lastIndexOf(">") > 0) {
					activity.pendingText = activity.pendingText.trim();
					activity.lastReply = activity.pendingText;
					try {
						// A complete reply schedules the next cycleTask on uiMessageHandler. The
						// delay is 50 ms when zeroCounter is exactly 7 and 1250 ms otherwise.
						if (activity.zeroCounter == 7) {
							activity.uiMessageHandler.postDelayed(activity.cycleTask, 50);
						} else {
							activity.uiMessageHandler.postDelayed(activity.cycleTask, 1250);
						}
					} catch (Exception e) {
					}
					activity.pendingText = "";
				}
			}
			break;
		case 5: // toast
			try {
				String messageText = msg.getData().getString("toast");
				// If the toast string is missing, contains throws, and the empty catch swallows
				// it.
				if(messageText.contains("lost")){
					activity.setStatusText(R.string.title_not_connected);
				}
			} catch (Exception e) {
			}
			break;
		}
	}
}
