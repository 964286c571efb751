/*
 * Collects a new account's details, checks them, and posts them to the registration endpoint in a
 * background task. Name, email and phone are filled in from preferences and saved back on every
 * register tap, even when a check then fails. On success it stores the returned ids, finishes
 * every activity in Globals.savedActivities, and opens the screen chosen by
 * Globals.isAccorReferorBook.
 */
package com.fenvarix.herndonnail.integration;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenvarix.herndonnail.R;
import com.fenvarix.herndonnail.ServerMethod;
import com.fenvarix.herndonnail.bookonline.BookOnline;
import com.fenvarix.herndonnail.constants.Globals;
import com.fenvarix.herndonnail.header.Header;
import com.fenvarix.herndonnail.refer.ReferMain2;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MillRegister extends Activity
{
	EditText name, email, password, confirm_password,mobile,home, birthday;
	RadioGroup gender;
	CheckBox callMe, textMe, emailMe, special;
	Button regisetrBtn;
	String emailStr, mobileStr, confirmStr, fnameStr, lnameStr, birthdayStr, passwordStr, homeStr;
	String genderStr, confirmCall, confirmText, confirmEmail,confirmSpecial;
	Context ctx;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mill_register);
		// Joining the shared list lets a successful registration finish this screen together with
		// the ones registered before it.
		Globals.savedActivities.add(this);

		Header header = (Header) findViewById(R.id.header);
		header.setActivityAndTitle(this, "Create Account");

		ctx = this;
		// Today's date is used as the date picker's starting value.
		cal = Calendar.getInstance();
		day = cal.get(Calendar.DAY_OF_MONTH);
		month = cal.get(Calendar.MONTH);
		year = cal.get(Calendar.YEAR);

		name = (EditText) findViewById(R.id.name);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		confirm_password = (EditText) findViewById(R.id.confirm_password);
		mobile = (EditText) findViewById(R.id.mobile);
		home = (EditText) findViewById(R.id.home);
		birthday = (EditText) findViewById(R.id.birthday);

		name.setText(Globals.loadPreferences(ctx, "reviewName"));
		email.setText(Globals.loadPreferences(ctx, "reviewEmail"));
		mobile.setText(Globals.loadPreferences(ctx, "reviewPhone"));
		gender = (RadioGroup) findViewById(R.id.gender);
		callMe = (CheckBox) findViewById(R.id.call_me);
		textMe = (CheckBox) findViewById(R.id.text_msg);
		emailMe = (CheckBox) findViewById(R.id.email_me);
		special = (CheckBox) findViewById(R.id.special);
		regisetrBtn = (Button) findViewById(R.id.register);

		regisetrBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Needs at least one space. The last name is the rest with every space removed, so
				// "Ann Marie Lee" gives "Ann" and "MarieLee".
				String[] nameStr = getText(name).split(" ");

				// A single word, such as "Ann", leaves both parts empty, which leads to the
				// "Please enter full name" alert.
				if(nameStr.length > 1){
					fnameStr = nameStr[0];
					lnameStr = getText(name).substring(nameStr[0].length()).trim().replace(" ", "");
				}
				else{
					fnameStr = "";
					lnameStr = "";
				}

				emailStr = getText(email);
				mobileStr = getText(mobile);
				homeStr = getText(home);
				passwordStr = getText(password);
				confirmStr = getText(confirm_password);
				birthdayStr = getText(birthday);
				genderStr = "";
				// -1 means no button is checked; genderStr then stays empty, and the first branch
				// below catches it.
				if (gender.getCheckedRadioButtonId() != -1)
				{
					genderStr = ((RadioButton) findViewById(gender.getCheckedRadioButtonId()))
							.getText().toString();
				}
				confirmCall = getCheckBoxVal(callMe);
				confirmEmail = getCheckBoxVal(emailMe);
				confirmText = getCheckBoxVal(textMe);
				confirmSpecial = getCheckBoxVal(special);

				// Saved before any check, so the next visit prefills what was typed even if
				// registration did not go ahead.
				Globals.savePreferences(ctx, "reviewEmail",emailStr);
				Globals.savePreferences(ctx, "reviewName",name.getText().toString().trim());
				Globals.savePreferences(ctx, "reviewPhone",mobileStr);


				// A blank field or a bad email or phone gets its message in the first branch; with
				// those right, gender, the password match and the reminders are checked.
				if (fnameStr.length() == 0 || lnameStr.length()==0
						|| !Globals.emailValidate(emailStr) || !Globals.isValidMobile(mobileStr)
						|| passwordStr.length() == 0 || confirmStr.length()==0
						|| birthdayStr.length() == 0 || genderStr.length()==0)
				{
					if (fnameStr.length() == 0 || lnameStr.length() == 0)
					{
						Globals.showAlert(ctx, "", "Please enter full name");
					}
					 else if (emailStr.length() == 0 || !Globals.emailValidate(emailStr))
					{
						Globals.showAlert(ctx, "","Please enter valid email address");
					}
					else if (mobileStr.length() == 0 || !Globals.isValidMobile(mobileStr))
					{
						Globals.showAlert(ctx, "","Please enter valid phone number");
					}
					else if (passwordStr.length() == 0)
					{
						Globals.showAlert(ctx, "", "Please enter password");
					}

					else if (birthdayStr.length() == 0)
					{
						Globals.showAlert(ctx, "", "Please select birthday");
					}

					else
					{
						// Reached when only the confirm password or the gender is empty; for
						// example, a filled password with an empty confirm field ends here.
						Globals.showAlert(ctx, "", "Please enter all fields");
					}
				}
				else if (genderStr == null || !(genderStr.equalsIgnoreCase("male")
						 || genderStr.equalsIgnoreCase("female")))
				{
					Globals.showAlert(ctx, "", "Please select gender");
				}
				else if (!passwordStr.equals(confirmStr))
				{
					Globals.showAlert(ctx, "", "Passwords must match");
				}
				else if (confirmCall.equals("0") && confirmEmail.equals("0")
						&& confirmText.equals("0")  && confirmSpecial.equals("0"))
				{
					Globals.showAlert(ctx, "", "Please select atleast one reminder");
				}
				else
				{
					new DoRegister().execute();
				}

			}
		});
		birthday.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDialog(0);
			}
		});
	}

	/**
	 * Gives the "1"/"0" form in which the reminder flags are sent to the server.
	 */
	String getCheckBoxVal(CheckBox checkbox)
	{
		return checkbox.isChecked() ? "1" : "0";
	}

	/**
	 * Trimmed, so a field with only spaces counts as empty in the checks.
	 */
	String getText(EditText editText)
	{
		return editText.getText().toString().trim();

	}

	private Calendar cal;
	private int day;
	private int month;
	private int year;

	/**
	 * Every dialog id gets the same birthday picker, limited from today back to 1900. Setting only
	 * the year keeps the current month, day and time, so the earliest date is today's date in that
	 * year.
	 */
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id)
	{
		DatePickerDialog dpd = new DatePickerDialog(this, datePickerListener,
				year, month, day);
		dpd.getDatePicker().setMaxDate(new Date().getTime());
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, 1900);
		dpd.getDatePicker().setMinDate(c.getTimeInMillis());

		return dpd;

	}

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay)
		{
			// The picker's month is zero-based, so 1 is added and single digits are zero-padded. A
			// month value of 2 and day 5 give "03/05/" followed by the year.
			String mStr = "" + (selectedMonth + 1);
			if (mStr.length() == 1)
			{
				mStr = "0" + mStr;
			}
			String dStr = "" + selectedDay;
			if (dStr.length() == 1)
			{
				dStr = "0" + dStr;
			}
			birthday.setText(mStr + "/" + dStr + "/" + selectedYear);
		}
	};

	/**
	 * Sends the values captured on the register tap, since it reads the activity's fields rather
	 * than the views.
	 */
	class DoRegister extends AsyncTask<Void, String, String>
	{
		ProgressDialog pd;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pd = new ProgressDialog(ctx);
			pd.setMessage("Loading..");
			pd.show();
		}

		@Override
		protected String doInBackground(Void... params)
		{
			return ServerMethod.doMillRegister(Globals.USER_REGISTER, fnameStr,
					lnameStr, genderStr, mobileStr, homeStr, emailStr, birthdayStr,
					passwordStr, confirmEmail, confirmText,confirmSpecial,confirmCall);
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			pd.dismiss();
			try
			{
				// A reply that is not a JSON object, or lacks "status", goes to the catch and its
				// retry alert.
				JSONObject resObj = new JSONObject(result);
				final int status = resObj.getInt("status");
				// A status of 1 means success, 2 shows the server's "msg" and goes back, and any
				// other value shows the generic alert.
				if (status == 1)
				{
					try
					{
						for (Activity a : Globals.savedActivities)
						{
							a.finish();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// slc_id is saved only when the reply contains it, while "clientid" is
					// required: getString throws when it is missing, which goes to the outer
					// catch.
					if (resObj.toString().contains("slc_id"))
					{
						Globals.savePreferences(ctx, "slc_id",
								resObj.getString("slc_id"));
					}
					Globals.savePreferences(ctx, "client_id",resObj.getString("clientid"));

					try
					{
						for (Activity a : Globals.savedActivities)
						{
							a.finish();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					Intent i;
					// A value of 2 opens ReferMain2 and 3 opens BookOnline; 1 and any other value
					// open ConfirmAppts.
					if (Globals.isAccorReferorBook == 1)
					{
						i = new Intent(MillRegister.this,
								ConfirmAppts.class);
					}
					else if (Globals.isAccorReferorBook == 2)
					{
						i = new Intent(MillRegister.this,
								ReferMain2.class);
					}
					else if (Globals.isAccorReferorBook == 3)
					{
						i = new Intent(MillRegister.this,
								BookOnline.class);
					}
					else
					{
						i = new Intent(MillRegister.this,
								ConfirmAppts.class);
					}
					startActivity(i);
				}
				else if (status == 2)
				{
					Globals.showAlertAndGoBack(ctx, "",
							resObj.getString("msg"));
				}
				else
				{
					Globals.showAlert(ctx, "", "Please try again later");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				Globals.showAlert(ctx, "", "Please try again later");
			}

		}

	}
}
