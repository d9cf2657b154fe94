/*
 * One layout serves two dialogs: when the intent carries PROMPT, only OK is shown; otherwise the
 * TXT_MSG text is shown with Yes and No, and OK is hidden. Each button gets its own click
 * listener.
 */
package com.du.NissanGaugeLite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Small dialog: a "PROMPT" extra is acknowledged with OK, a "TXT_MSG" extra is answered with
 * Yes or No.
 */
public class dialogactivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);

		View ok = findViewById(R.id.button_ok);
		View yes = findViewById(R.id.button_yes);
		View no = findViewById(R.id.button_no);
		ok.setOnClickListener(new OkClickListener(this));
		yes.setOnClickListener(new ConfirmClickListener(this));
		no.setOnClickListener(new CancelClickListener(this));

		// PROMPT wins when both extras are present; with neither, the message is set to null and
		// shows as empty.
		String prompt = getIntent().getStringExtra("PROMPT");
		if (prompt != null) {
			((TextView) findViewById(R.id.message)).setText(prompt);
			yes.setVisibility(View.GONE);
			no.setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.message)).setText(getIntent().getStringExtra("TXT_MSG"));
			ok.setVisibility(View.GONE);
		}
	}
}
