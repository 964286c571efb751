package com.fenvarix.herndonnail.constants;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings.Secure;
import android.util.Patterns;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Shared state: the chosen salon's ids (set by MultiSalonHome.startSalon), the server URLs built
 * from them, and the small helpers every screen uses.
 */
public class Globals {

	// The salon server; the start command and the tests point it at the stand-in, then call
	// refreshStaticVariables().
	public static String SERVER_URL = "http://localhost:8080/";

	/**
	 * When SALON_ID or SERVER_URL changes, call refreshStaticVariables(); the URLs are built
	 * strings and do not follow on their own.
	 */
	public static int SALON_ID, APPT_ID, SPECIALS_ID, MENU_ID, MENU_ID_2, GALLERY_ID_1,
			GALLERY_ID_2, GALLERY_ID_3, GALLERY_ID_4, GALLERY_ID_5, EVENTS_ID, STAFF_ID_2,
			LASTMIN_APPT_ID;
	public static String SALON_NAME = "";
	public static int IS_INTEGRATION_ENABLED = 0;
	// 1 Check Appt, 2 Refer a Friend, 3 Book Online: where MillRegister goes after sign-up
	public static int isAccorReferorBook = 0;
	public static ArrayList<Activity> savedActivities = new ArrayList<Activity>();

	public static String GET_BEACONS, GET_BEACON_INFO, URL_NOTIFICATIONS, SAVE_SETTINGS,
			URL_SERVICES, URL_STAFF, URL_APPT_REQUEST, URL_APPT_LIST, URL_APPT_UPDATE,
			URL_APPT_CANCEL, APPT_RECOMMENDED_UPDATE, USER_REGISTER,
			URL_SCAN_AVAIL_APPTS, URL_BOOK, URL_SLC_APPTS, URL_SLC_PAST_APPTS;

	static {
		// Runs on first use of the class, with SALON_ID still 0.
		refreshStaticVariables();
	}

	/**
	 * Rebuilds every URL from SERVER_URL and the chosen salon. The ones ending in "/" take a
	 * request id and "/" after them.
	 */
	public static void refreshStaticVariables() {
		// SALON_ID 7 gives URLs under "salons/7/", e.g. "salons/7/services".
		String salonUrl = SERVER_URL + "salons/" + SALON_ID + "/";
		GET_BEACONS = salonUrl + "beacons";
		GET_BEACON_INFO = salonUrl + "beacon_info";
		URL_NOTIFICATIONS = salonUrl + "notifications";
		SAVE_SETTINGS = salonUrl + "settings";
		URL_SERVICES = salonUrl + "services";
		URL_STAFF = salonUrl + "staff";
		URL_APPT_REQUEST = salonUrl + "requests/new";
		// The device id is appended directly after "device_id=".
		URL_APPT_LIST = salonUrl + "requests?device_id=";
		URL_APPT_UPDATE = salonUrl + "requests/update/";
		URL_APPT_CANCEL = salonUrl + "requests/cancel/";
		APPT_RECOMMENDED_UPDATE = salonUrl + "requests/respond/";
		USER_REGISTER = salonUrl + "register";
		URL_SCAN_AVAIL_APPTS = salonUrl + "openings";
		URL_BOOK = salonUrl + "book";
		URL_SLC_APPTS = salonUrl + "slc_appointments";
		URL_SLC_PAST_APPTS = salonUrl + "slc_appointments/past";
	}

	public static String loadPreferences(Context ctx, String key) {
		// "" for a missing key; getDeviceId relies on that.
		return ctx.getSharedPreferences("preferences", 0).getString(key, "");
	}

	public static void savePreferences(Context ctx, String key, String value) {
		// commit() writes before returning, so the value is on disk when this returns.
		ctx.getSharedPreferences("preferences", 0).edit().putString(key, value).commit();
	}

	/** This device's id: Android's id, or a generated one kept in the preferences. */
	public static String getDeviceId(Context ctx) {
		String id = loadPreferences(ctx, "device_id");
		if (id.length() == 0) {
			id = Secure.getString(ctx.getContentResolver(), Secure.ANDROID_ID);
			if (id == null || id.length() == 0)
				id = UUID.randomUUID().toString();
			// Stored on first call, so a generated UUID stays the same on later launches.
			savePreferences(ctx, "device_id", id);
		}
		return id;
	}

	public static void showAlert(Context ctx, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title).setMessage(message).setNeutralButton("OK", null);
		builder.create().show();
	}

	public static void showAlertAndGoBack(Context ctx, String title, String message) {
		showAlertAndGoBack(ctx, title, message, true);
	}

	/** OK closes the activity the alert is shown on; cancelable lets Back dismiss the alert. */
	public static void showAlertAndGoBack(final Context ctx, String title, String message,
			boolean cancelable) {
		// ctx must be an Activity; OK casts it in order to finish it.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title).setMessage(message).setCancelable(cancelable)
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Activity) ctx).finish();
					}
				});
		builder.create().show();
	}

	public static boolean emailValidate(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** 10 to 13 digits, spaces, dashes, dots, brackets and a leading + aside. */
	public static boolean isValidMobile(String phone) {
		// "(555) 123-4567" becomes "5551234567" (10 digits, valid). "+1 555 123 4567" becomes
		// "+15551234567" (11 digits). A "+" anywhere but the front fails.
		return phone.replaceAll("[\\s().-]", "").matches("\\+?\\d{10,13}");
	}

	/** The value in toPattern, or the value itself when it doesn't match fromPattern. */
	public static String formatDateStr(String value, String fromPattern, String toPattern) {
		try {
			return new SimpleDateFormat(toPattern, Locale.US).format(
					new SimpleDateFormat(fromPattern, Locale.US).parse(value));
		} catch (ParseException e) {
			e.printStackTrace();
			// Only a ParseException is caught here.
			return value;
		}
	}
}
