/*
 * Shows a referral message built from the salon name and shares it as plain text through the
 * system share chooser.
 */
package com.fenvarix.herndonnail.refer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenvarix.herndonnail.R;
import com.fenvarix.herndonnail.constants.Globals;
import com.fenvarix.herndonnail.header.Header;

/**
 * Refer a Friend: Share sends a message about the salon through the share chooser.
 */
public class ReferMain2 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refer_main);
		((Header) findViewById(R.id.header)).setActivityAndTitle(this, "Refer a Friend");
		// The resource string is formatted with SALON_NAME, which is "" until a salon has been
		// chosen.
		final String message = getString(R.string.refer_message, Globals.SALON_NAME);
		((TextView) findViewById(R.id.refer_text)).setText(message);
		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The app name is sent as the subject and the same message as the body; the
				// chooser lets the user pick the sending app.
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				send.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(Intent.createChooser(send, "Refer a Friend"));
			}
		});
	}
}
