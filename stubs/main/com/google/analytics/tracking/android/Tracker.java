// Stand-in for Google Analytics v2's Tracker: logs each screen view sent (tag GAV2) instead of sending it.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendView(String screen) {
		// Only logged; the real v2 Tracker sends the view to Google Analytics.
		Log.i("GAV2", trackingId + " view " + screen);
	}
}
