// Stand-in for the Estimote beacon SDK's BeaconManager: no radio; a caller brings a beacon into range with BeaconManager.beaconInRange.
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BeaconManager {
	public interface ServiceReadyCallback {
		void onServiceReady();
	}

	public interface MonitoringListener {
		void onEnteredRegion(Region region, List<Beacon> beacons);

		void onExitedRegion(Region region);
	}

	/** The app makes one manager; the newest one is the one a beacon in range reaches. */
	private static BeaconManager current;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Region> monitored = new ArrayList<Region>();
	private MonitoringListener listener;
	private boolean connected;

	public BeaconManager(Context context) {
		current = this;
	}

	/**
	 * Does nothing here; the SDK's manager applies these periods to background scans.
	 */
	public void setBackgroundScanPeriod(long scanMillis, long waitMillis) {
	}

	/** The scanning service is ready at once; the callback runs on the main thread, as a bound service's would. */
	public void connect(final ServiceReadyCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				callback.onServiceReady();
			}
		});
	}

	public void setMonitoringListener(MonitoringListener listener) {
		this.listener = listener;
	}

	/** A region monitored again under the same identifier replaces the earlier one. */
	public void startMonitoring(Region region) {
		if (!connected)
			throw new IllegalStateException("BeaconManager is not connected");
		for (int i = monitored.size() - 1; i >= 0; i--)
			if (monitored.get(i).identifier.equals(region.identifier))
				monitored.remove(i);
		monitored.add(region);
	}

	/** Brings a beacon into range: the listener hears it entering each monitored region that covers it. */
	public static void beaconInRange(int major, int minor) {
		Beacon beacon = new Beacon(major, minor);
		if (current == null || current.listener == null)
			return;
		// Nothing here calls onExitedRegion, which the SDK calls when beacons leave a region.
		for (Region region : new ArrayList<Region>(current.monitored))
			if (region.covers(beacon))
				current.listener.onEnteredRegion(region, Collections.singletonList(beacon));
	}
}
