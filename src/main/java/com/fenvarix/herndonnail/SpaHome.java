package com.fenvarix.herndonnail;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.fenvarix.herndonnail.appointments.AppointmentList;
import com.fenvarix.herndonnail.bookonline.BookOnline;
import com.fenvarix.herndonnail.constants.Globals;
import com.fenvarix.herndonnail.header.Header;
import com.fenvarix.herndonnail.integration.ConfirmAppts;
import com.fenvarix.herndonnail.integration.MillRegister;
import com.fenvarix.herndonnail.refer.ReferMain2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chosen salon's home: a button for each of its screens. On create it stores the salon's
 * beacons for MyApplication's monitoring and applies the geofence setting.
 */
public class SpaHome extends Activity implements View.OnClickListener {
	/**
	 * Static so that other classes, ServerMethod.getAppointmentsList among them, can get the
	 * device id; set again on every create.
	 */
	public static Context ctx;
	/**
	 * Parsed on every location update; a null value makes parseDouble throw there.
	 */
	public static String lat, lon;
	// Distance from the salon, in metres, within which the geofence posts the salon's notification.
	static final float GEOFENCE_RADIUS = 500;
	/**
	 * Static so that a later call can remove the listener an earlier call registered.
	 */
	static LocationListener geofenceListener;
	/**
	 * Whether the last fix was inside the radius. It is reset each time the settings are applied,
	 * so the next fix inside posts again.
	 */
	static boolean nearSalon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spa_home);
		ctx = this;
		((Header) findViewById(R.id.header)).setActivityAndTitle(this, Globals.SALON_NAME);
		int[] buttons = { R.id.book_online, R.id.check_appt, R.id.refer, R.id.request_appt,
				R.id.pending_appts, R.id.messages, R.id.map, R.id.settings };
		for (int id : buttons)
			findViewById(id).setOnClickListener(this);

		// The beacons are fetched on every create, whether or not location is permitted.
		new GetBeacons().execute();
		// From API 23 the permission is asked at run time, and the geofence is then set only in
		// onRequestPermissionsResult, once it is granted.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
		else
			setGeofenceSettings(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only one permission is asked, so only the first result is checked; a denial leaves no
		// geofence.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			setGeofenceSettings(this);
	}

	@Override
	public void onClick(View v) {
		// Without a stored client_id, the book, check and refer buttons open MillRegister instead.
		boolean hasClient = Globals.loadPreferences(ctx, "client_id").length() > 0;
		Class<?> next;
		switch (v.getId()) {
		case R.id.book_online:
			// isAccorReferorBook records the button pressed: 3 book, 1 check, 2 refer.
			Globals.isAccorReferorBook = 3;
			next = hasClient ? BookOnline.class : MillRegister.class;
			break;
		case R.id.check_appt:
			Globals.isAccorReferorBook = 1;
			next = hasClient ? ConfirmAppts.class : MillRegister.class;
			break;
		case R.id.refer:
			Globals.isAccorReferorBook = 2;
			next = hasClient ? ReferMain2.class : MillRegister.class;
			break;
		case R.id.request_appt:
			// No request handed over: Reservation shows an empty request form.
			Reservation.apptObj = null;
			next = Reservation.class;
			break;
		case R.id.pending_appts:
			AppointmentList.shouldShowAlert = 1;
			next = AppointmentList.class;
			break;
		case R.id.messages:
			next = Messages.class;
			break;
		case R.id.map:
			next = MapHome.class;
			break;
		default:
			// Settings is reached by the settings button, the only id left in the list.
			next = Settings.class;
		}
		startActivity(new Intent(this, next));
	}

	/**
	 * With the stored geo_value on (the default), listens for location updates and posts the
	 * salon's latest notification on coming within GEOFENCE_RADIUS of lat/lon; with it off, the
	 * updates stop.
	 */
	public static void setGeofenceSettings(final Context ctx) {
		final LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// Any listener from an earlier call is removed first, so repeated calls never leave two
		// registered.
		if (geofenceListener != null)
			lm.removeUpdates(geofenceListener);
		geofenceListener = null;
		nearSalon = false;
		// A missing geo_value counts as on.
		if (!ctx.getSharedPreferences("settings", 0).getBoolean("geo_value", true))
			return;
		geofenceListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				float[] distance = new float[1];
				// distanceBetween puts the distance in metres in distance[0].
				Location.distanceBetween(location.getLatitude(), location.getLongitude(),
						Double.parseDouble(lat), Double.parseDouble(lon), distance);
				boolean near = distance[0] <= GEOFENCE_RADIUS;
				// Only coming into the radius posts; staying inside it does not post again.
				if (near && !nearSalon)
					new PostSalonNotification((MyApplication) ctx.getApplicationContext()).execute();
				nearSalon = near;
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			// 60000 ms and 50 m are hints to the provider for the spacing of updates.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 50, geofenceListener);
		} catch (Exception e) {
			// No location permission or no GPS on this device: no geofence.
			e.printStackTrace();
		}
	}

	/** Stores the salon's beacons in the "beacons" preference and starts monitoring them. */
	class GetBeacons extends AsyncTask<Void, String, String> {
		@Override
		protected String doInBackground(Void... params) {
			return ServerMethod.getSourceCode(Globals.GET_BEACONS);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject resObj = new JSONObject(result);
				if (resObj.getBoolean("status")) {
					// The list is saved before monitoring starts; a reply whose status is not true
					// leaves the stored list as it was.
					Globals.savePreferences(ctx, "beacons", resObj.getJSONArray("beacons").toString());
					MyApplication.setMonitor(ctx);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Posts the salon's latest notification (with its image, if any) as the geofence alert. */
	static class PostSalonNotification extends AsyncTask<Void, String, String> {
		MyApplication app;

		PostSalonNotification(MyApplication app) {
			this.app = app;
		}

		@Override
		protected String doInBackground(Void... params) {
			return ServerMethod.getSourceCode(Globals.URL_NOTIFICATIONS);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject resObj = new JSONObject(result);
				// The array is read before status, so a failed reply without notifications ends in
				// the catch.
				JSONArray notifications = resObj.getJSONArray("notifications");
				if (resObj.getBoolean("status") && notifications.length() > 0) {
					// Only the first notification in the list is posted.
					JSONObject n = notifications.getJSONObject(0);
					// optString turns a missing image into an empty string, not null.
					app.showNotification(Globals.SALON_NAME, n.getString("push_message"), n.optString("image"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
