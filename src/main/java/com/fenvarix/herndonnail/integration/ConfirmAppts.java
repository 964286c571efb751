/*
 * Check Appt menu with two entries. Confirmed opens MillList straight away. Past first downloads
 * the client's past appointments off the UI thread, using the slc_id saved in preferences. It
 * stores the "appointments" array as a string in MillList.pastJsonString and only then opens
 * MillList with is_past set to true.
 */
package com.fenvarix.herndonnail.integration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.fenvarix.herndonnail.R;
import com.fenvarix.herndonnail.ServerMethod;
import com.fenvarix.herndonnail.constants.Globals;
import com.fenvarix.herndonnail.header.Header;

import org.json.JSONObject;

/**
 * Check Appt: the signed-in client's Confirmed appointments (MillList) or Past ones (loaded here
 * into MillList.pastJsonString, then MillList with is_past). MillList sets the two flags.
 */
public class ConfirmAppts extends Activity {
	public static boolean isMillorBiz, hasAppts;
	Context ctx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_appts);
		ctx = this;
		((Header) findViewById(R.id.header)).setActivityAndTitle(this, "Check Appt");
		findViewById(R.id.confirmed_appts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opened without the is_past extra, so MillList gets no past flag from here.
				startActivity(new Intent(ctx, MillList.class));
			}
		});
		findViewById(R.id.past_appts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task is created for each tap, because an AsyncTask instance can only be
				// executed once.
				new DownloadPast().execute();
			}
		});
	}

	class DownloadPast extends AsyncTask<Void, String, String> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ctx);
			pd.setMessage("Loading..");
			pd.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			// loadPreferences returns "" when slc_id was never saved, so the request is then sent
			// with an empty id.
			return new ServerMethod().getSlcAppts(Globals.URL_SLC_PAST_APPTS, Globals.loadPreferences(ctx, "slc_id"));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			// An empty reply is taken to mean the server could not be reached, and no screen is
			// opened.
			if (result.equals("")) {
				Globals.showAlert(ctx, "", "Cannot connect to the server. Please try again later.");
				return;
			}
			try {
				// The static field must be set before startActivity, because MillList reads the
				// past list from it rather than from the intent.
				MillList.pastJsonString = new JSONObject(result).getJSONArray("appointments").toString();
				startActivity(new Intent(ctx, MillList.class).putExtra("is_past", true));
			} catch (Exception e) {
				e.printStackTrace();
				Globals.showAlert(ctx, "", "Please try again later");
			}
		}
	}
}
