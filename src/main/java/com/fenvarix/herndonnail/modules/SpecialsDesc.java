package com.fenvarix.herndonnail.modules;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.fenvarix.herndonnail.R;
import com.fenvarix.herndonnail.header.Header;

/**
 * Opened from a notification: its "title" extra in the header and its "content" extra below.
 */
public class SpecialsDesc extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is shared with SpecialsImage, which reveals its image.
		setContentView(R.layout.specials);
		((Header) findViewById(R.id.header)).setActivityAndTitle(this, getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.content)).setText(getIntent().getStringExtra("content"));
	}
}
