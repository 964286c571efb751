/*
 * Lets the user view and save three on/off preferences: email, text reminders and geo. The radio
 * buttons start from the "settings" SharedPreferences, with email off and reminder and geo on when
 * nothing is stored. Saving requires a non-blank stored "reviewEmail". SaveSettingsAsync then
 * reads the buttons on the UI thread, posts the email and the email/text options to the server,
 * and parses the reply. Only a true status writes all three values locally, refreshes geofencing
 * through SpaHome and closes the screen.
 */
package com.fenvarix.herndonnail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvarix.herndonnail.constants.Globals;
import com.fenvarix.herndonnail.header.Header;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends Activity {
	RadioButton emailYes, emailNo, reminderYes, reminderNo, geoOn, geoOff,
			rem_check, geo_check, email_check;
	Button save;
	RadioGroup rd;
	/**
	 * Loaded once in onCreate and used only to set the initial radio states.
	 */
	boolean email, reminder, geo;
	/**
	 * Filled by checkingRadioButtonsStatus: the booleans are stored locally and the "1"/"0"
	 * strings are posted.
	 */
	boolean email_checkedornot, reminder_checkedornot, geo_checkedornot;
	String email_value, rem_value, geo_value, email_str;

	Context ctx;
	/**
	 * Stays empty if the package lookup fails, and then the version label is left unset.
	 */
	String version = "";

	TextView mVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		ctx = this;

		try {
			PackageManager manager = ctx.getPackageManager();
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((Header) findViewById(R.id.header)).setActivityAndTitle(this,
				"Settings");
		emailYes = (RadioButton) findViewById(R.id.emailYes);
		emailNo = (RadioButton) findViewById(R.id.emailNo);
		reminderYes = (RadioButton) findViewById(R.id.txtYes);
		reminderNo = (RadioButton) findViewById(R.id.txtNo);
		geoOn = (RadioButton) findViewById(R.id.geoOn);
		geoOff = (RadioButton) findViewById(R.id.geoOff);
		save = (Button) findViewById(R.id.settings_save);
		rd = (RadioGroup) findViewById(R.id.emailradio);

		mVersion = (TextView) findViewById(R.id.version_name);

		email = getSharedPreferences("settings", 0).getBoolean("email_value",
				false);
		reminder = getSharedPreferences("settings", 0).getBoolean("rem_value",
				true);
		geo = getSharedPreferences("settings", 0).getBoolean("geo_value", true);

		setSavePreferencesValues();

		if (version.length() != 0)
			mVersion.setText("Version : " + version);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The email is read when the button is clicked; a whitespace-only value counts as
				// missing.
				email_str = Globals.loadPreferences(ctx, "reviewEmail");
				if (email_str.trim().length() > 0) {
					new SaveSettingsAsync().execute();
				} else {
					// The message depends on whether the integration flag equals 1.
					if (Globals.IS_INTEGRATION_ENABLED == 1) {
						Globals.showAlert(
								ctx,
								"Email",
								"Please login using Check Appt button in the home page, "
										+ "to save your preferences");
					} else {
						Globals.showAlert(
								ctx,
								"Email",
								"Please request an Appt and then save your preferences.");
					}
				}
			}
		});
	}
	/**
	 * Sets both buttons of each pair explicitly, so each pair shows exactly the stored value.
	 */
	private void setSavePreferencesValues() {
		if (email) {
			emailYes.setChecked(true);
			emailNo.setChecked(false);
		} else {
			emailYes.setChecked(false);
			emailNo.setChecked(true);
		}

		if (reminder) {
			reminderYes.setChecked(true);
			reminderNo.setChecked(false);
		} else {
			reminderYes.setChecked(false);
			reminderNo.setChecked(true);
		}
		
		if (geo) {
			geoOn.setChecked(true);
			geoOff.setChecked(false);
		} else {
			geoOn.setChecked(false);
			geoOff.setChecked(true);
		}
	}

	/**
	 * Only the Yes/On buttons are read; if a pair has neither button checked, it counts as off
	 * (false and "0").
	 */
	public void checkingRadioButtonsStatus() {
		if (emailYes.isChecked()){
			email_checkedornot = true;
			email_value = "1";
		}else{
			email_checkedornot = false;
			email_value = "0";
		}
		
		if (reminderYes.isChecked()){
			reminder_checkedornot = true;
			rem_value = "1";
		}else{
			reminder_checkedornot = false;
			rem_value = "0";
		}
		
		if (geoOn.isChecked()){
			geo_checkedornot = true;
			geo_value = "1";
		}else{
			geo_checkedornot = false;
			geo_value = "0";
		}
	}

	class SaveSettingsAsync extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		String responseStr = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, which reads email_value and rem_value.
			checkingRadioButtonsStatus();
			pd = new ProgressDialog(Settings.this);
			pd.setMessage("Saving your preferences..");
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(Globals.SAVE_SETTINGS);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Only email, email_option and text_option are posted; the geo choice is kept only
				// in the local preferences after success.
				nameValuePairs.add(new BasicNameValuePair("email", email_str));
				nameValuePairs
						.add(new BasicNameValuePair("email_option", email_value));
				nameValuePairs.add(new BasicNameValuePair("text_option",
						rem_value));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				// Any failure in building, sending or reading the request leaves responseStr as
				// "".
				responseStr = EntityUtils.toString(response.getEntity());
				Log.v("devlog", "---res:" + responseStr);
				Log.v("devlog", "---get uri----" + httppost.getURI());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs in finally, so connections are released after failures too.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The progress dialog is closed before any result alert appears.
			pd.cancel();
			try {
				// With no reply responseStr stays "", JSONObject throws JSONException, so nothing is
				// stored and the failure is shown.
				JSONObject object = new JSONObject(responseStr);
				boolean status = object.getBoolean("status");
				if (status) {
					// Written only after the server confirms, so local values change only on a
					// true status.
					SharedPreferences sp = getSharedPreferences("settings", 0);
					SharedPreferences.Editor e = sp.edit();
					e.putBoolean("email_value", email_checkedornot);
					e.putBoolean("rem_value", reminder_checkedornot);
					e.putBoolean("geo_value", geo_checkedornot);
					e.commit();
					// Applies the new geo value through SpaHome's static context.
					SpaHome.setGeofenceSettings(SpaHome.ctx);
					Globals.showAlertAndGoBack(ctx, "Preferences",
							"Your preferences have been saved.");
				} else {
					// A false status leaves the stored preferences unchanged and keeps the screen
					// open.
					Globals.showAlert(ctx, "Preferences", "Please try again later");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Globals.showAlert(ctx, "Preferences", "Please try again later");
			}
		}
	}
}
