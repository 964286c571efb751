/*
 * Each test drives the salon app's screens against a SalonServer started fresh for that test, with
 * Globals pointed at the server's base URL and SpaHome built as the starting screen. The helpers
 * click views or dialog buttons and then idle the main looper. Server replies handled in callbacks
 * are therefore on screen before text is read back. Requests go out through the screens or
 * straight through ServerMethod in request. Later screens such as Pending Appts then show what the
 * server now holds, so one test can check a full round trip.
 */
package com.fenvarix.herndonnail;

import static com.fenvarix.herndonnail.SalonAppTest.latestAlert;
import static com.fenvarix.herndonnail.SalonAppTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvarix.herndonnail.appointments.AppointmentList;
import com.fenvarix.herndonnail.appointments.ApptInfo;
import com.fenvarix.herndonnail.appointments.ApptObj;
import com.fenvarix.herndonnail.bookonline.BookOnline;
import com.fenvarix.herndonnail.constants.Globals;
import com.fenvarix.herndonnail.integration.MillRegister;
import com.fenvarix.salonserver.SalonServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Messages, Settings, Request Appt, Pending Appts, ApptInfo and Create Account against the salon server stand-in, each driven through its screen. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * A new server is started in start and stopped in stop, so appointments made in one test never
	 * appear in another.
	 */
	SalonServer server;
	/**
	 * Tests click this home screen's buttons and build the next screen from the intent it starts.
	 */
	SpaHome spa;

	@Before
	public void start() throws Exception {
		server = SalonServer.start(0);
		Globals.SERVER_URL = server.getBaseUrl();
		// Salon 413 is the one whose notifications the messages test expects; that test later
		// switches to 0 to get an empty reply.
		Globals.SALON_ID = 413;
		Globals.IS_INTEGRATION_ENABLED = 0;
		Globals.refreshStaticVariables();
		// Server calls run when started; their replies are handled when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Granted before SpaHome is built; the settings test expects SpaHome.geofenceListener to
		// be set from the start.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// setup() takes the screen through create, start and resume, so its first server calls
		// have already run when a test begins.
		spa = Robolectric.buildActivity(SpaHome.class).setup().get();
	}

	@After
	public void stop() {
		server.stop();
	}

	static String text(View parent, int id) {
		// Idling first lets any reply still queued on the main looper update the view before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Sets the text only and does not idle, because typing starts no server call.
	 */
	static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// After the idle, any dialog the click opens or activity it starts is ready to be
		// inspected.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * DatePickerDialog and TimePickerDialog are AlertDialog subclasses, so this also presses their
	 * buttons.
	 */
	static void clickDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A row of the list the screen shows. */
	static View row(Activity a, int listId, int position) {
		ListView list = (ListView) a.findViewById(listId);
		// A null convertView makes the adapter inflate a fresh row, which works even if the
		// ListView has never been laid out.
		return list.getAdapter().getView(position, null, list);
	}

	/** Pending Appts from the home button, past its note. */
	AppointmentList pending() {
		click(spa, R.id.pending_appts);
		AppointmentList list = Robolectric.buildActivity(AppointmentList.class, shadowOf(spa).getNextStartedActivity()).setup().get();
		// The note is always shown first; dismissing it lets any later alert, such as "No
		// Appointments found", become the latest one.
		assertTrue(latestAlert().startsWith("Please Note: Only appointments that are made through your mobile device"));
		clickDialog(DialogInterface.BUTTON_NEUTRAL);
		return list;
	}

	/** Opens the screen the list's row leads to. */
	<T extends Activity> T open(AppointmentList list, int position, Class<T> screen) {
		ListView lv = (ListView) list.findViewById(R.id.androidlist);
		// A null view is passed and the position is used as the id, which is enough for the list's
		// item click listener.
		lv.performItemClick(null, position, position);
		Intent next = shadowOf(list).getNextStartedActivity();
		// Fails at once if the row leads to a different screen than the test expects.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/**
	 * Posts the same form fields the Request Appt screen sends, dated 01/15/2027 02:30 PM for
	 * provider Anna. The device id comes from spa, so the request appears in this device's Pending
	 * Appts. It returns the new appointment id, cut out of the reply: for a reply ending in
	 * "appointment_id":"17"} the result is "17". If the pattern does not match, replaceAll returns
	 * the whole reply unchanged.
	 */
	String request(String service) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		String[][] form = { { "user_name", "Ann Lee" }, { "user_email", "ann@example.com" }, { "user_phone", "2145550100" },
				{ "user_service", service }, { "user_appoinment_date", "01/15/2027 02:30 PM" }, { "user_info", "" },
				{ "service_providers", "Anna" }, { "user_device_id", Globals.getDeviceId(spa) } };
		for (String[] f : form)
			pairs.add(new BasicNameValuePair(f[0], f[1]));
		String reply = new ServerMethod().postData(Globals.URL_APPT_REQUEST, pairs);
		return reply.replaceAll(".*\"appointment_id\":\"(\\d+)\".*", "$1");
	}

	@Test
	public void messagesListTheNotificationsOrSayNone() {
		click(spa, R.id.messages);
		Messages messages = Robolectric.buildActivity(Messages.class, shadowOf(spa).getNextStartedActivity()).setup().get();
		View first = row(messages, R.id.messageList, 0);
		assertEquals(2, ((ListView) messages.findViewById(R.id.messageList)).getCount());
		assertEquals("Special", text(first, R.id.message_title));
		assertEquals("Spring special: 20% off every pedicure this week", text(first, R.id.message_desc));
		assertEquals("12/01/2026", text(first, R.id.textdate));

		// With salon 0 the server has no notifications, so the next Messages screen reports none
		// through an alert instead of a list.
		Globals.SALON_ID = 0;
		Globals.refreshStaticVariables();
		messages = Robolectric.buildActivity(Messages.class).setup().get();
		assertEquals("No messages found", latestAlert());
	}

	@Test
	public void settingsSavePostsStoresAndReappliesTheGeofence() {
		// The listener exists only while geofencing is on, so it is checked before and after
		// saving with geoOff.
		assertNotNull(SpaHome.geofenceListener);
		Globals.savePreferences(spa, "reviewEmail", "ann@example.com");
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		click(settings, R.id.emailYes);
		click(settings, R.id.geoOff);
		click(settings, R.id.settings_save);
		assertEquals("Your preferences have been saved.", latestAlert());
		// Each default is the opposite of the expected value, so a key that was never written
		// fails the assertion.
		assertTrue(settings.getSharedPreferences("settings", 0).getBoolean("email_value", false));
		assertFalse(settings.getSharedPreferences("settings", 0).getBoolean("geo_value", true));
		assertNull(SpaHome.geofenceListener);
	}

	@Test
	public void requestApptIsSentAndShowsInPendingAppts() {
		click(spa, R.id.request_appt);
		Reservation form = Robolectric.buildActivity(Reservation.class, shadowOf(spa).getNextStartedActivity()).setup().get();
		type(form, R.id.name, "Ann Lee");
		type(form, R.id.email, "ann@example.com");
		type(form, R.id.phone, "(214) 555-0100");
		type(form, R.id.request, "Pedicure");
		click(form, R.id.dateTime);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2027, 0, 15);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(14, 30);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("01/15/2027 02:30 PM", text(form, R.id.dateTime));
		click(form, R.id.send);
		assertEquals("Thank you. Your appointment request has been sent.", latestAlert());
		// A successful send also stores the entered email under reviewEmail.
		assertEquals("ann@example.com", Globals.loadPreferences(spa, "reviewEmail"));

		View first = row(pending(), R.id.androidlist, 0);
		assertEquals("Pedicure", text(first, R.id.make));
		assertEquals("Pending", text(first, R.id.status));
	}

	@Test
	public void pendingApptsSayNoneThenEditAndCancelANewOne() {
		pending();
		assertEquals("No Appointments found", latestAlert());

		// With one request on the server, row 0 is that request and opens the editable Reservation
		// screen.
		request("Manicure");
		Reservation edit = open(pending(), 0, Reservation.class);
		assertEquals("Pending Appointments", text(edit, R.id.header_title));
		assertEquals("01/15/2027 02:30 PM", text(edit, R.id.dateTime));
		type(edit, R.id.request, "Gel Polish");
		click(edit, R.id.send);
		assertEquals("Your appointment has been updated.", latestAlert());
		// Cancelling needs the confirmation dialog's positive button.
		click(edit, R.id.clear);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Your appointment has been cancelled.", latestAlert());

		// The row keeps the service changed by the update and now shows the status set by the
		// cancel.
		View first = row(pending(), R.id.androidlist, 0);
		assertEquals("Gel Polish", text(first, R.id.make));
		assertEquals("Cancelled", text(first, R.id.status));
	}

	@Test
	public void apptInfoShowsEachStatusTheSalonSets() throws Exception {
		// Recommended dates are sent as one string separated by ";", and they appear as the items
		// of the choice dialog.
		String recommended = "01/20/2027 10:00 AM;01/21/2027 03:00 PM";
		server.setRequestStatus(request("Manicure"), "Cancelled", "", null, null);
		server.setRequestStatus(request("Pedicure"), "Confirmed", "01/16/2027 11:00 AM", null, null);
		server.setRequestStatus(request("Facial"), "Recommended", recommended, "Friday is full", null);

		ApptInfo info = open(pending(), 0, ApptInfo.class);
		assertEquals("This appointment is cancelled.", text(info, R.id.cancelled));
		assertFalse(info.findViewById(R.id.name).isEnabled());
		assertEquals(View.GONE, info.findViewById(R.id.send).getVisibility());

		info = open(pending(), 1, ApptInfo.class);
		assertEquals("Confirmed Appt", text(info, R.id.header_title));
		click(info, R.id.send);
		Intent calendar = shadowOf(info).getNextStartedActivity();
		assertEquals("vnd.android.cursor.item/event", calendar.getType());
		long at = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.ENGLISH).parse("01/16/2027 11:00 AM").getTime();
		// The calendar event starts 30 minutes before the confirmed time, 30 * 60000 = 1,800,000
		// ms earlier.
		assertEquals(at - 30 * 60000, calendar.getLongExtra("beginTime", 0));

		info = open(pending(), 2, ApptInfo.class);
		assertEquals("Notes: Friday is full", text(info, R.id.recommendationNotes));
		click(info, R.id.send);
		// Sending with no recommendation picked is refused with this alert.
		assertEquals("Please select atleast one recommendation", latestAlert());
		click(info, R.id.dateTime);
		// Item 1 is the second recommended date, 01/21/2027 03:00 PM.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("SELECTED RECOMMENDED DATES:\n\n01/21/2027 03:00 PM", text(info, R.id.selected_recom_dates));
		click(info, R.id.send);
		assertEquals("Your response has been recorded.", latestAlert());

		// The reopened row shows the answered state and the chosen date in place of the request's
		// own date.
		info = open(pending(), 2, ApptInfo.class);
		assertEquals("Responded Appt", text(info, R.id.header_title));
		assertEquals("01/21/2027 03:00 PM", text(info, R.id.dateTime));
	}

	@Test
	public void apptInfoWithAnotherStatusAndNoDateCancelsTheRequest() {
		// The screen is fed a hand-built appointment through the static ApptInfo.apptObj, set
		// before the activity is built so it is read during setup.
		ApptObj appt = new ApptObj();
		appt.setApptId(request("Manicure"));
		appt.setName("Ann Lee");
		appt.setEmail("ann@example.com");
		appt.setPhone("2145550100");
		appt.setService("Manicure");
		appt.setAddlInfo("");
		appt.setStatus("Waiting");
		appt.setServiceProviders("Anna");
		appt.setApptDate("");
		appt.setStatusInt(1);
		ApptInfo.apptObj = appt;
		ApptInfo info = Robolectric.buildActivity(ApptInfo.class).setup().get();
		click(info, R.id.clear);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Your response has been recorded.", latestAlert());
		// The server's own list, fetched again, confirms the cancel reached it.
		assertTrue(new ServerMethod().getAppointmentsList().contains("\"status_reservation\":\"Cancelled\""));
	}

	@Test
	public void pendingApptsLeftWhileLoadingStayClosedAndARecreatedOneLoads() {
		request("Manicure");
		List<Runnable> held = new ArrayList<Runnable>();
		// From here tasks are only collected, so the screen's load stays pending while it is torn
		// down.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// Set before the screen is built; the neutral click that follows dismisses the dialog it
		// then shows.
		AppointmentList.shouldShowAlert = 1;
		ActivityController<AppointmentList> left = Robolectric.buildActivity(AppointmentList.class).setup();
		clickDialog(DialogInterface.BUTTON_NEUTRAL);
		Bundle state = new Bundle();
		left.pause().stop().saveInstanceState(state).destroy();
		// The held load finishes only after its screen has been destroyed.
		held.get(0).run();
		// The direct executor is restored so the recreated screen loads at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppointmentList again = Robolectric.buildActivity(AppointmentList.class).setup(state).get();
		// The late reply must not have put a list into the destroyed screen.
		assertNull(left.get().findViewById(R.id.androidlist));
		clickDialog(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Manicure", text(row(again, R.id.androidlist, 0), R.id.make));
	}

	@Test
	public void createAccountStoresTheClientAndOpensTheChosenScreen() {
		String[] emails = { "ann@example.com", "jane.doe@example.com" };
		for (String email : emails) {
			// Set before each registration; with this value a successful sign-up opens BookOnline.
			Globals.isAccorReferorBook = 3;
			MillRegister reg = Robolectric.buildActivity(MillRegister.class).setup().get();
			type(reg, R.id.name, "Ann Lee");
			type(reg, R.id.email, email);
			type(reg, R.id.mobile, "2145550100");
			type(reg, R.id.password, "pw");
			type(reg, R.id.confirm_password, "pw");
			type(reg, R.id.birthday, "03/05/1990");
			click(reg, R.id.female);
			click(reg, R.id.special);
			click(reg, R.id.register);
			if (email.startsWith("ann")) {
				// The ids the server returns for the new client are kept in the preferences.
				assertEquals("1002", Globals.loadPreferences(reg, "client_id"));
				assertEquals("5002", Globals.loadPreferences(reg, "slc_id"));
				assertEquals(BookOnline.class.getName(), started(reg));
			} else
				assertEquals("This email address is already registered with the salon.", latestAlert());
		}
	}
}
