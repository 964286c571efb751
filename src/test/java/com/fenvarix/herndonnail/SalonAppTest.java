/*
 * Checks screens that need no server reply: the splash followed by the salon picker, the home
 * buttons' targets, the map markers, the stored settings and the sign-up checks. Each test builds
 * its activity with Robolectric and then reads views, global fields and the next started Intent.
 * latestAlert idles the main looper before it reads the newest alert message. The register test
 * fills in a valid form again for every case and spoils one field, so each message can only come
 * from that field.
 */
package com.fenvarix.herndonnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvarix.herndonnail.appointments.AppointmentList;
import com.fenvarix.herndonnail.bookonline.BookOnline;
import com.fenvarix.herndonnail.constants.Globals;
import com.fenvarix.herndonnail.home.MultiSalonHome;
import com.fenvarix.herndonnail.integration.ConfirmAppts;
import com.fenvarix.herndonnail.integration.MillRegister;
import com.fenvarix.herndonnail.refer.ReferMain2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app starts, and its home, map, settings and sign-up checks work. */
@RunWith(RobolectricTestRunner.class)
public class SalonAppTest {

	/**
	 * Throws NullPointerException if no alert dialog has been shown yet.
	 */
	static String latestAlert() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Removes the next started Intent from the record and gives the class name of its target, or
	 * null when nothing was started.
	 */
	static String started(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void startShowsSplashThenPickerAndPicksCoppell() throws Exception {
		MultiSalonHome home = Robolectric.buildActivity(MultiSalonHome.class).setup().get();
		// The picker is not shown right after setup; the loop sleeps 50 ms and idles up to 100
		// times, about five seconds, until the splash gives way.
		assertNull(home.findViewById(R.id.pick_layout));
		for (int i = 0; i < 100 && home.findViewById(R.id.pick_layout) == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListView list = (ListView) home.findViewById(R.id.location_list);
		assertEquals(View.GONE, list.getVisibility());
		// Each click on pick_layout switches the location list between VISIBLE and GONE.
		home.findViewById(R.id.pick_layout).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		home.findViewById(R.id.pick_layout).performClick();
		assertEquals(View.GONE, list.getVisibility());

		// Row 1 is Coppell; clicking it sets salon id 414, the salon's name, its latitude and URLs
		// that contain the id, and starts SpaHome.
		View coppell = list.getAdapter().getView(1, null, list);
		assertEquals("Coppell", ((TextView) coppell.findViewById(R.id.location_name)).getText().toString());
		coppell.performClick();
		assertEquals(414, Globals.SALON_ID);
		assertEquals("Serenity Day Spa - Coppell", Globals.SALON_NAME);
		assertEquals("32.954569", SpaHome.lat);
		assertTrue(Globals.URL_NOTIFICATIONS.contains("/salons/414/"));
		assertEquals(SpaHome.class.getName(), started(home));
	}

	@Test
	public void spaHomeButtonsOpenTheirScreens() {
		SpaHome spa = Robolectric.buildActivity(SpaHome.class).setup().get();
		// With no client_id stored, each button opens MillRegister and records its screen in
		// isAccorReferorBook: 3 for book, 1 for check, 2 for refer.
		Object[][] noClient = { { R.id.book_online, 3 }, { R.id.check_appt, 1 }, { R.id.refer, 2 } };
		for (Object[] b : noClient) {
			spa.findViewById((Integer) b[0]).performClick();
			assertEquals(MillRegister.class.getName(), started(spa));
			assertEquals(b[1], Globals.isAccorReferorBook);
		}
		// Once client_id is stored, each button opens its own screen instead.
		Globals.savePreferences(spa, "client_id", "1001");
		Object[][] buttons = { { R.id.book_online, BookOnline.class }, { R.id.check_appt, ConfirmAppts.class },
				{ R.id.refer, ReferMain2.class }, { R.id.request_appt, Reservation.class },
				{ R.id.pending_appts, AppointmentList.class }, { R.id.messages, Messages.class },
				{ R.id.map, MapHome.class }, { R.id.settings, Settings.class } };
		for (Object[] b : buttons) {
			spa.findViewById((Integer) b[0]).performClick();
			assertEquals(((Class<?>) b[1]).getName(), started(spa));
		}
		// After all the clicks, AppointmentList.shouldShowAlert must be 1 and Reservation.apptObj
		// null.
		assertEquals(1, AppointmentList.shouldShowAlert);
		assertNull(Reservation.apptObj);
	}

	@Test
	public void mapShowsThreeMarkersWithTheCameraOnTheFirst() {
		MapHome map = Robolectric.buildActivity(MapHome.class).setup().get();
		// The map fragment's view is a TextView whose text gives the camera position and zoom,
		// then one marker title per line.
		View view = map.getFragmentManager().findFragmentById(R.id.map).getView();
		assertEquals("Camera: 39.9612463,-75.620857 zoom 10.0\nMaple Salon\nMaple Salon East\nMaple Salon Center",
				((TextView) view).getText().toString());
	}

	@Test
	public void settingsShowStoredValuesAndSaveNeedsAnEmail() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// With nothing stored, the defaults are email off, text reminders on and geofence on.
		int[] checked = { R.id.emailNo, R.id.txtYes, R.id.geoOn };
		for (int id : checked)
			assertTrue(((RadioButton) settings.findViewById(id)).isChecked());
		// With integration enabled and no login stored, saving asks the user to log in through
		// Check Appt.
		Globals.IS_INTEGRATION_ENABLED = 1;
		settings.findViewById(R.id.settings_save).performClick();
		assertTrue(latestAlert().startsWith("Please login using Check Appt button"));

		// The stored email_value, rem_value and geo_value are read when the screen is created, so
		// a newly built activity shows the flipped choices.
		settings.getSharedPreferences("settings", 0).edit().putBoolean("email_value", true)
				.putBoolean("rem_value", false).putBoolean("geo_value", false).commit();
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		int[] stored = { R.id.emailYes, R.id.txtNo, R.id.geoOff };
		for (int id : stored)
			assertTrue(((RadioButton) settings.findViewById(id)).isChecked());
	}

	@Test
	public void registerChecksEachFieldAndSendsNothing() {
		// field id, bad value (or null: unchecked), message; each case starts from a valid form
		Object[][] cases = { { R.id.name, "Jane", "Please enter full name" },
				{ R.id.email, "jane@", "Please enter valid email address" },
				{ R.id.mobile, "12345", "Please enter valid phone number" },
				{ R.id.birthday, "", "Please select birthday" },
				{ R.id.gender, null, "Please enter all fields" },
				{ R.id.confirm_password, "other", "Passwords must match" },
				{ R.id.email_me, null, "Please select atleast one reminder" } };
		for (Object[] c : cases) {
			// A new activity for each case keeps the previous case's edits out of the form.
			MillRegister reg = Robolectric.buildActivity(MillRegister.class).setup().get();
			String[][] form = { { "name", "Jane Doe" }, { "email", "jane@example.com" }, { "mobile", "214-555-0100" },
					{ "password", "secret" }, { "confirm_password", "secret" }, { "birthday", "01/02/1990" } };
			for (String[] f : form)
				((EditText) reg.findViewById(reg.getResources().getIdentifier(f[0], "id", reg.getPackageName()))).setText(f[1]);
			((RadioGroup) reg.findViewById(R.id.gender)).check(R.id.male);
			((CheckBox) reg.findViewById(R.id.email_me)).setChecked(true);
			// An EditText gets the bad text, while the two null cases clear the gender group or
			// uncheck email_me.
			View field = reg.findViewById((Integer) c[0]);
			if (field instanceof EditText)
				((EditText) field).setText((String) c[1]);
			else if (field instanceof RadioGroup)
				((RadioGroup) field).clearCheck();
			else
				((CheckBox) field).setChecked(false);
			reg.findViewById(R.id.register).performClick();
			// A sent form would show DoRegister's "Loading.." as the latest dialog.
			assertEquals(c[2], latestAlert());
		}
	}
}
