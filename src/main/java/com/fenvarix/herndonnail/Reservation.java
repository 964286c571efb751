/*
 * Appointment form that either edits an existing request or sends a new one; it picks the mode
 * from the static apptObj that the calling screen sets beforehand. onCreate fills the fields, and
 * Send validates them and starts SendRequest with the request, update or cancel URL. SendRequest
 * posts on a worker thread and shows the server's answer. Chained pickers set mCal and
 * dateTimeStr, and each mic button fills its field from a speech result.
 */
package com.fenvarix.herndonnail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fenvarix.herndonnail.appointments.ApptObj;
import com.fenvarix.herndonnail.constants.Globals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Request Appt. With apptObj handed over (a New request from AppointmentList) it shows that
 * request: Save sends the changes and Cancel cancels it. With none it is an empty request form:
 * Send posts a new request with this device's id, and Clear empties the form.
 */
public class Reservation extends Activity implements View.OnClickListener {
	/**
	 * Set by the caller before this screen starts and read again on each click, so changing it
	 * while the screen is open changes what Save and Cancel do.
	 */
	public static ApptObj apptObj;
	public static int statusInt;

	EditText name, email, phone, req, info, providers;
	Button send, clear, dateTime;
	Context ctx;
	Calendar mCal;
	/**
	 * Empty until a date and time are picked, or holds the request's own date in edit mode. Send
	 * refuses while it is empty.
	 */
	String dateTimeStr = "";
	/**
	 * The field the next speech result fills; promptSpeechInput sets it.
	 */
	EditText speak;
	private final int REQ_CODE_SPEECH_INPUT = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reserv);
		ctx = this;
		name = (EditText) findViewById(R.id.name);
		email = (EditText) findViewById(R.id.email);
		phone = (EditText) findViewById(R.id.phone);
		req = (EditText) findViewById(R.id.request);
		info = (EditText) findViewById(R.id.info);
		providers = (EditText) findViewById(R.id.providers);
		send = (Button) findViewById(R.id.send);
		clear = (Button) findViewById(R.id.clear);
		dateTime = (Button) findViewById(R.id.dateTime);
		String title = getIntent().getStringExtra("top_title");
		((TextView) findViewById(R.id.header_title)).setText(title != null ? title : "Request Appt");

		if (apptObj != null) {
			name.setText(apptObj.getName());
			email.setText(apptObj.getEmail());
			phone.setText(apptObj.getPhone());
			req.setText(apptObj.getService());
			info.setText(apptObj.getAddlInfo());
			providers.setText(apptObj.getServiceProviders());
			dateTimeStr = apptObj.getApptDate();
			dateTime.setText(dateTimeStr);
			send.setText("Save");
			clear.setText("Cancel");
		} else {
			// A new form starts with the name, email and phone last saved by Send.
			name.setText(Globals.loadPreferences(ctx, "reviewName"));
			email.setText(Globals.loadPreferences(ctx, "reviewEmail"));
			phone.setText(Globals.loadPreferences(ctx, "reviewPhone"));
		}

		// Starts at the current time. The pickers open on it and keep the last pick in it.
		mCal = Calendar.getInstance();
		dateTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDateTime();
			}
		});

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The contact fields are saved before any check, so even a rejected entry is shown
				// again next time.
				Globals.savePreferences(ctx, "reviewName", getText(name));
				Globals.savePreferences(ctx, "reviewEmail", getText(email));
				Globals.savePreferences(ctx, "reviewPhone", getText(phone));
				// The checks run in this order and only the first failing one is shown. getText
				// trims, so a name of only spaces counts as empty.
				if (getText(name).length() == 0) {
					Globals.showAlert(ctx, "", "Please enter your name");
				} else if (!Globals.emailValidate(getText(email))) {
					Globals.showAlert(ctx, "", "Please enter valid email address");
				} else if (!Globals.isValidMobile(getText(phone))) {
					Globals.showAlert(ctx, "", "Please enter valid phone number");
				} else if (dateTimeStr.length() == 0) {
					Globals.showAlert(ctx, "", "Please select date and time");
				} else if (apptObj == null) {
					// Without apptObj this is a new request. With one, the update URL is the base
					// plus the request id and a slash.
					new SendRequest(Globals.URL_APPT_REQUEST, "Thank you. Your appointment request has been sent.").execute();
				} else {
					new SendRequest(Globals.URL_APPT_UPDATE + apptObj.getApptId() + "/", "Your appointment has been updated.").execute();
				}
			}
		});

		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In the new form, Clear empties only the request fields and the date and keeps
				// the saved contact details. In edit mode it asks before cancelling.
				if (apptObj == null) {
					for (EditText et : new EditText[] { req, info, providers })
						et.setText("");
					dateTimeStr = "";
					dateTime.setText("Select Date and Time");
					return;
				}
				new AlertDialog.Builder(ctx).setTitle("Cancel")
						.setMessage("Are you sure you want to cancel the appointment?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The cancel posts no form fields, since SendRequest leaves its
								// pairs empty for this URL.
								new SendRequest(Globals.URL_APPT_CANCEL + apptObj.getApptId() + "/",
										"Your appointment has been cancelled.").execute();
							}
						}).setNegativeButton("No", null).show();
			}
		});
	}

	String getText(EditText editText) {
		return editText.getText().toString().trim();
	}

	/** A date, then a time; the request carries them as "MM/dd/yyyy hh:mm a". */
	void pickDateTime() {
		new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months count from 0, like Calendar's, so they go straight in; the
				// format below prints month 0 as 01.
				mCal.set(year, month, day);
				new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// The picker is in 12-hour mode but still reports the hour as 0 to 23,
						// hence HOUR_OF_DAY. Hour 14 and minute 5 format as 02:05 PM.
						mCal.set(Calendar.HOUR_OF_DAY, hour);
						mCal.set(Calendar.MINUTE, minute);
						// Locale.ENGLISH keeps the AM/PM marker in English whatever the device
						// language.
						dateTimeStr = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.ENGLISH).format(mCal.getTime());
						dateTime.setText(dateTimeStr);
					}
				}, mCal.get(Calendar.HOUR_OF_DAY), mCal.get(Calendar.MINUTE), false).show();
			}
		}, mCal.get(Calendar.YEAR), mCal.get(Calendar.MONTH), mCal.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void promptSpeechInput(EditText et, String s) {
		speak = et;
		// Asks for free-form speech in the device language and shows s as the prompt.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, s);
		try {
			startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
		} catch (ActivityNotFoundException a) {
			Toast.makeText(getApplicationContext(), getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the recognizer's first match is used. A cancelled recognition leaves the field as
		// it was.
		if (requestCode == REQ_CODE_SPEECH_INPUT && resultCode == RESULT_OK && data != null)
			speak.setText(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0));
	}

	@Override
	public void onClick(View v) {
		// Handles the close button and the mic beside each field; each mic names its field and the
		// prompt the recognizer shows.
		switch (v.getId()) {
		case R.id.close:
			finish();
			break;
		case R.id.name_mic:
			promptSpeechInput(name, "Your Name");
			break;
		case R.id.phone_mic:
			promptSpeechInput(phone, "Phone Number");
			break;
		case R.id.email_mic:
			promptSpeechInput(email, "Email Address");
			break;
		case R.id.req_service_mic:
			promptSpeechInput(req, "Requested Service");
			break;
		case R.id.req_providers_mic:
			promptSpeechInput(providers, "Requested Service Provider(s)");
			break;
		case R.id.info_mic:
			promptSpeechInput(info, "Additional Information");
			break;
		}
	}

	/** Posts the form (or, for a cancel, nothing) to url; a status true reply shows doneMsg and goes back. */
	class SendRequest extends AsyncTask<Void, String, String> {
		ProgressDialog pd;
		String url, doneMsg;
		/**
		 * Filled in onPreExecute on the main thread because it reads the views, and only then
		 * posted from the worker thread.
		 */
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();

		SendRequest(String url, String doneMsg) {
			this.url = url;
			this.doneMsg = doneMsg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A cancel URL gets no fields. A new request and an update send the same set,
			// including this device's id.
			if (!url.startsWith(Globals.URL_APPT_CANCEL)) {
				pairs.add(new BasicNameValuePair("user_name", getText(name)));
				pairs.add(new BasicNameValuePair("user_email", getText(email)));
				pairs.add(new BasicNameValuePair("user_phone", getText(phone)));
				pairs.add(new BasicNameValuePair("user_service", getText(req)));
				pairs.add(new BasicNameValuePair("user_appoinment_date", dateTimeStr));
				pairs.add(new BasicNameValuePair("user_appoinment_text", dateTimeStr));
				pairs.add(new BasicNameValuePair("user_info", getText(info)));
				pairs.add(new BasicNameValuePair("service_providers", getText(providers)));
				pairs.add(new BasicNameValuePair("user_device_id", Globals.getDeviceId(ctx)));
			}
			pd = new ProgressDialog(ctx);
			pd.setMessage("Please wait..");
			pd.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			// ServerMethod returns an empty string when the server cannot be reached; that string
			// then fails to parse below.
			return new ServerMethod().postData(url, pairs);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			try {
				// The reply must be a JSON object with a boolean status. True shows doneMsg and
				// leaves the screen, and false shows the server's msg or a fallback. An empty or
				// malformed reply throws into the catch.
				JSONObject resObj = new JSONObject(result);
				if (resObj.getBoolean("status")) {
					Globals.showAlertAndGoBack(ctx, "", doneMsg);
				} else {
					Globals.showAlert(ctx, "", resObj.optString("msg", "Please try again later"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Globals.showAlert(ctx, "", "Please try again later");
			}
		}
	}
}
