package com.du.NissanGaugeLite;

import android.os.Handler;
import android.os.Message;

/**
 * Returns false for every message, so the Handler built with it still runs its own handleMessage
 * each time.
 */
class MainHandlerCallback implements Handler.Callback {

    final SimpleMainActivity activity;

    MainHandlerCallback(SimpleMainActivity activity) {
        this.activity = activity;
    }

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
}
