/*
 * Runs the app's server-backed screens against a local SalonServer that is started for each test,
 * with Globals.SERVER_URL pointed at it and a client id and an account id stored as preferences.
 * AsyncTasks run inline, so a test drives a screen by clicks, idles the main looper to deliver
 * results, and then reads toasts, alert messages, list rows or the next started Intent. The
 * helpers open activities, follow started intents, set spinners and pickers, and feed beacon and
 * location events. The last test stops the server to check each screen's failure message.
 */
package com.fenvarix.herndonnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.estimote.sdk.BeaconManager;
import com.fenvarix.herndonnail.appointments.AppointmentList;
import com.fenvarix.herndonnail.bookonline.BookConfirm;
import com.fenvarix.herndonnail.bookonline.BookOnline;
import com.fenvarix.herndonnail.constants.Globals;
import com.fenvarix.herndonnail.home.MultiSalonHome;
import com.fenvarix.herndonnail.integration.ConfirmAppts;
import com.fenvarix.herndonnail.integration.MillList;
import com.fenvarix.herndonnail.refer.ReferMain2;
import com.fenvarix.salonserver.SalonServer;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Book Online, Check Appt, Refer a Friend, beacons, the geofence and an unreachable server against the salon server stand-in (Highland Village, 413, unless picked otherwise). */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {
	SalonServer server;
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take a free port; getBaseUrl gives the address that the app then
		// calls.
		server = SalonServer.start(0);
		Globals.SERVER_URL = server.getBaseUrl();
		// Resets the chosen salon to list entry 0 before each test, because pickSalon sets global
		// fields that tests change.
		pickSalon(0);
		// Each server call runs as it is started; its onPostExecute waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// These ids make the screens behave as for a signed-in client; the Check Appt test later
		// changes slc_id to 5999 to get an empty list.
		Globals.savePreferences(app, "client_id", "1001");
		Globals.savePreferences(app, "slc_id", "5001");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so that posted dialogs are shown; throws NullPointerException if no alert dialog
	 * has been shown yet.
	 */
	static String alert() {
		idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * setup takes the activity through create, start and resume, and the idle that follows lets
	 * server replies reach the screen before the test reads it.
	 */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Returns the next Intent the activity started and removes it from the shadow's record, or
	 * returns null; it idles first so that starts posted by a click are counted.
	 */
	static Intent next(Activity from) {
		idle();
		return shadowOf(from).getNextStartedActivity();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a bare Activity only to give startSalon a context; index is a position in the salon
	 * list.
	 */
	static void pickSalon(int index) {
		MultiSalonHome.startSalon(Robolectric.buildActivity(Activity.class).get(), index);
	}

	static void select(Activity activity, int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		idle();
	}

	/** Taps a date or time button and sets its picker: year, month (from 0), day or hour, minute. */
	static void pick(Activity activity, int button, int... value) {
		// The click must open a DatePickerDialog or a TimePickerDialog, and any other dialog fails
		// on the cast. Calling the dialog's own OnClickListener with BUTTON_POSITIVE acts like
		// pressing OK, so the screen's listener receives the value.
		activity.findViewById(button).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		if (picker instanceof DatePickerDialog)
			((DatePickerDialog) picker).updateDate(value[0], value[1], value[2]);
		else
			((TimePickerDialog) picker).updateTime(value[0], value[1]);
		((DialogInterface.OnClickListener) picker).onClick(picker, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Builds a fresh row view from the adapter, so its texts and buttons show the adapter's
	 * current data.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void bookOnlineFindsOpeningsByPresetAndRangesAndBooksOne() {
		BookOnline book = open(BookOnline.class, null);
		// The first add uses the spinners' default positions; service 1 with staff 2 then gives
		// the second line of selected_services.
		book.findViewById(R.id.add_service).performClick();
		select(book, R.id.services, 1);
		select(book, R.id.staff, 2);
		book.findViewById(R.id.add_service).performClick();
		assertEquals("Manicure ($25) with Any staff\nPedicure ($40) with Maria", text(book.getWindow().getDecorView(), R.id.selected_services));
		book.findViewById(R.id.next).performClick();
		BookConfirm confirm = open(BookConfirm.class, next(book));
		ListView list = (ListView) confirm.findViewById(R.id.available_appts_list);

		// Date choice 4 and time choice 4 each need their From and To pickers, so checking before
		// picking them only shows a toast.
		select(confirm, R.id.date, 4);
		confirm.findViewById(R.id.check_availablity).performClick();
		assertEquals("Please select From and To for Date", ShadowToast.getTextOfLatestToast());
		// A seven-day range that starts a week ahead; DatePickerDialog counts months from 0, hence
		// getMonthValue() - 1.
		LocalDate from = LocalDate.now().plusDays(7), to = from.plusDays(6);
		pick(confirm, R.id.fromDate, from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
		pick(confirm, R.id.toDate, to.getYear(), to.getMonthValue() - 1, to.getDayOfMonth());
		select(confirm, R.id.time, 4);
		confirm.findViewById(R.id.check_availablity).performClick();
		assertEquals("Please select From and To for Time", ShadowToast.getTextOfLatestToast());
		pick(confirm, R.id.fromTime, 10, 0);
		pick(confirm, R.id.toTime, 12, 0);
		confirm.findViewById(R.id.check_availablity).performClick();
		idle();
		int rows = list.getAdapter().getCount();
		// A week has five or six open days, each with 10:00 and 10:30 (75 minutes ending by 12:00).
		assertTrue(rows >= 20 && rows % 2 == 0);
		// Rows come in pairs for each opening: first the manicure row with no book button of its
		// own, then the pedicure row with Maria, which holds the button.
		for (int i = 0; i < rows; i += 2) {
			// The first line of date_time holds the day and the second line holds the time.
			String[] when = text(row(list, i), R.id.date_time).split("\n");
			LocalDate day = LocalDate.parse(when[0], DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US));
			assertFalse(day.isBefore(from) || day.isAfter(to));
			assertTrue(when[1].equals("10:00 AM") || when[1].equals("10:30 AM"));
			assertTrue(text(row(list, i), R.id.service).startsWith("Manicure with "));
			assertEquals(View.GONE, row(list, i).findViewById(R.id.bookBtn).getVisibility());
			assertEquals("Pedicure with Maria", text(row(list, i + 1), R.id.service));
			assertEquals(View.VISIBLE, row(list, i + 1).findViewById(R.id.bookBtn).getVisibility());
		}

		// Date choice 1 with time choice 0 must give exactly one opening, which is two rows.
		select(confirm, R.id.date, 1);
		select(confirm, R.id.time, 0);
		confirm.findViewById(R.id.check_availablity).performClick();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		View bookButton = row(list, 1).findViewById(R.id.bookBtn);
		bookButton.performClick();
		// Booking id 7004 comes from the server's reply, and the booking also finishes the
		// BookOnline screen.
		assertEquals("Thank you. Your appointment has been booked. Your booking Id# 7004", alert());
		assertTrue(book.isFinishing());
		// A second request for the same opening gets the failure alert.
		bookButton.performClick();
		assertEquals("Please try again later", alert());
	}

	@Test
	public void checkApptListsConfirmedAndPastSearchesAndAddsToCalendar() {
		ConfirmAppts check = open(ConfirmAppts.class, null);
		check.findViewById(R.id.confirmed_appts).performClick();
		MillList confirmed = open(MillList.class, next(check));
		ListView list = (ListView) confirmed.findViewById(R.id.androidlist);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Swedish Massage", text(row(list, 0), R.id.make));
		assertTrue(text(row(list, 0), R.id.date).endsWith("11:00 AM"));

		check.findViewById(R.id.past_appts).performClick();
		MillList past = open(MillList.class, next(check));
		assertEquals("My Past Appointments", text(past.getWindow().getDecorView(), R.id.header_title));
		list = (ListView) past.findViewById(R.id.androidlist);
		assertEquals("Stylist : Anna", text(row(list, 0), R.id.desc));
		assertEquals("Stylist : Maria", text(row(list, 1), R.id.desc));
		((EditText) past.findViewById(R.id.millSearch)).setText("PEDI");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Pedicure", text(row(list, 0), R.id.make));
		// addappt starts an ACTION_EDIT intent with title, beginTime and endTime extras; beginTime
		// is read in the default time zone as twenty days back at 10:00, and endTime is 1800 *
		// 1000 ms, that is 30 minutes, later.
		row(list, 0).findViewById(R.id.addappt).performClick();
		Intent event = next(past);
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("Appointment of Herndon Nail - Pedicure", event.getStringExtra("title"));
		long begin = event.getLongExtra("beginTime", 0);
		assertEquals(LocalDate.now().minusDays(20) + " 10:00",
				new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(begin)));
		assertEquals(begin + 1800 * 1000, event.getLongExtra("endTime", 0));

		// An account id with no appointments on the server makes the confirmed list show an alert
		// instead of rows.
		Globals.savePreferences(app, "slc_id", "5999");
		check.findViewById(R.id.confirmed_appts).performClick();
		open(MillList.class, next(check));
		assertEquals("No Appointments found", alert());
	}

	@Test
	public void referAFriendSharesTheSalonsMessage() {
		ReferMain2 refer = open(ReferMain2.class, null);
		refer.findViewById(R.id.share).performClick();
		Intent chooser = next(refer);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("I love Serenity Day Spa - Highland Village! Download their app and book your next visit.",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void storedBeaconInRangeShowsItsSpecialOnceADay() {
		open(SpaHome.class, null);
		// Opening the home screen stores the salon's beacons in preferences as JSON text.
		assertTrue(Globals.loadPreferences(app, "beacons").contains("\"major\":100,\"minor\":2"));
		// Beacon 100/1 shows its special in a dialog; neither a second sighting of it on the same
		// day nor beacon 200/1 opens another dialog, so the latest dialog is still the same
		// object.
		BeaconManager.beaconInRange(100, 1);
		idle();
		AlertDialog special = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Spring special: 20% off every pedicure this week", text(special.getWindow().getDecorView(), R.id.text));
		BeaconManager.beaconInRange(100, 1);
		BeaconManager.beaconInRange(200, 1);
		idle();
		assertSame(special, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void beaconInRangeWithTheHomeClosedNotifiesItsSpecial() {
		// Once the home screen is finished, the same beacon posts notification id 1 instead of
		// showing a dialog.
		open(SpaHome.class, null).finish();
		BeaconManager.beaconInRange(100, 1);
		idle();
		Notification special = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Spring special: 20% off every pedicure this week", shadowOf(special).getContentText());
	}

	/**
	 * Feeds a GPS fix through the shadow location manager, idles, and returns notification 1, or
	 * null if none has been posted.
	 */
	static Notification arriveAt(double lat, double lon) {
		Context app = RuntimeEnvironment.getApplication();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void geofenceNotifiesNearTheSalonAndOpensItsSpecial() throws Exception {
		// Location permission is granted before the home screen opens; salon 1's special opens
		// SpecialsDesc.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		pickSalon(1);
		open(SpaHome.class, null);
		Notification plain = arriveAt(32.9550, -97.0160);
		assertEquals("Facial of the month: $10 off", shadowOf(plain).getContentText());
		Intent opens = shadowOf(plain.contentIntent).getSavedIntent();
		assertEquals("com.fenvarix.herndonnail.modules.SpecialsDesc", opens.getComponent().getClassName());
		Activity desc = open(com.fenvarix.herndonnail.modules.SpecialsDesc.class, opens);
		assertEquals("Serenity Day Spa - Coppell", text(desc.getWindow().getDecorView(), R.id.header_title));
		assertEquals("Facial of the month: $10 off", text(desc.getWindow().getDecorView(), R.id.content));

		pickSalon(0);
		SpaHome spa = open(SpaHome.class, null);
		// Salon 0's special opens SpecialsImage instead, and its picture arrives later, so the
		// loop sleeps and idles up to 100 times until a drawable is set.
		Notification withImage = arriveAt(33.0920, -97.0470);
		opens = shadowOf(withImage.contentIntent).getSavedIntent();
		assertEquals("com.fenvarix.herndonnail.modules.SpecialsImage", opens.getComponent().getClassName());
		Activity image = open(com.fenvarix.herndonnail.modules.SpecialsImage.class, opens);
		ImageView picture = (ImageView) image.findViewById(R.id.image);
		for (int i = 0; i < 100 && picture.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
		assertNotNull(picture.getDrawable());
		assertEquals("Spring special: 20% off every pedicure this week", text(image.getWindow().getDecorView(), R.id.content));

		// With geo_value off and the settings applied again, the same fix posts nothing new, so
		// notification 1 is still the earlier Notification object.
		spa.getSharedPreferences("settings", 0).edit().putBoolean("geo_value", false).commit();
		SpaHome.setGeofenceSettings(spa);
		assertSame(withImage, arriveAt(33.0920, -97.0470));
	}

	@Test
	public void unreachableServerGivesEachScreensFailedReply() {
		server.stop();
		Globals.savePreferences(app, "reviewEmail", "jane.doe@example.com");
		// With the server stopped, each screen in this table shows its own failure text; Messages
		// reports that none were found instead of a connection error.
		Object[][] screens = { { Messages.class, "No messages found" },
				{ BookOnline.class, "Cannot connect to the server. Please try again later." },
				{ MillList.class, "Cannot connect to the server. Please try again later." } };
		for (Object[] s : screens) {
			open(((Class<?>) s[0]).asSubclass(Activity.class), null);
			assertEquals(s[1], alert());
		}
		ConfirmAppts check = open(ConfirmAppts.class, null);
		check.findViewById(R.id.past_appts).performClick();
		assertEquals("Cannot connect to the server. Please try again later.", alert());

		// With shouldShowAlert at 1, AppointmentList opens a dialog first, and pressing its
		// neutral button then gives "No Appointments found".
		AppointmentList.shouldShowAlert = 1;
		open(AppointmentList.class, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals("No Appointments found", alert());

		open(SpaHome.class, null);
		// The failed load leaves the stored beacons empty, and saving settings shows the failure
		// alert.
		assertEquals("", Globals.loadPreferences(app, "beacons"));
		open(Settings.class, null).findViewById(R.id.settings_save).performClick();
		assertEquals("Please try again later", alert());
	}
}
