/*
 * Lets the user choose a date option and a time option, asks the server for open appointment slots
 * for the services in selectedApptsList, lists them, and books one chosen group of slots. The two
 * spinners set dateStr and timeStr. The check button builds the shared postValues list from those
 * keys, the custom range buttons and the selected services, then runs CheckAvailability.
 * CheckAvailability fills availableAppts and dividerCount from the JSON reply. ApptAdapter shows
 * the slots in groups of dividerCount rows, and its book button rebuilds postValues and runs Book.
 * selectedApptsList is static and never assigned here, so it must be set before the check button
 * is pressed.
 */
package com.fenvarix.herndonnail.bookonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fenvarix.herndonnail.R;
import com.fenvarix.herndonnail.ServerMethod;
import com.fenvarix.herndonnail.constants.Globals;
import com.fenvarix.herndonnail.header.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookConfirm extends Activity {

	/**
	 * Each entry matches spinnerDateVals by index. The selected entry, with spaces removed and
	 * lowercased, becomes the Date value sent, e.g. "This Week" becomes "thisweek" and "Custom"
	 * becomes "custom".
	 */
	String[] dates = { "Today", "First", "Tomorrow", "This Week", "Custom" };
	/**
	 * Keys for the time spinner, turned into request values the same way, e.g. "Any Time" becomes
	 * "anytime".
	 */
	String[] times = { "Any Time", "Morning", "Afternoon", "Evening", "Custom" };

	/**
	 * Labels shown in the date spinner. They must keep the same order and count as dates, because
	 * the listener indexes dates with the spinner position.
	 */
	String[] spinnerDateVals = { "Today", "First Available", "Tomorrow",
			"This Week", "Pick a Date Range" };
	/**
	 * Labels for the time spinner, kept index-aligned with times.
	 */
	String[] spinnerTimeVals = { "Any Time", "Morning (Before 12PM)",
			"Afternoon (12PM to 5PM)", "Evening (After 5PM)",
			"Pick a Time Range" };

	/**
	 * dateStr and timeStr hold the lowercased keys. The four range strings are read from the
	 * button texts only when the matching key is "custom".
	 */
	String dateStr, timeStr, fromDateStr, toDateStr, fromTimeStr, toTimeStr;
	Context ctx;
	Spinner showDates, showTimes;
	LinearLayout dateLayout, timeLayout;
	Button fromDate, toDate, fromTime, toTime, checkAvailablity;

	/**
	 * Shared request body for both server calls. It is cleared and refilled on the UI thread, then
	 * read by whichever AsyncTask is started next.
	 */
	List<NameValuePair> postValues;

	/**
	 * Slots from the last availability reply, one entry per service per opening, in the order the
	 * server sent them.
	 */
	List<AvailableApptsObj> availableAppts;
	ListView listView;

	ApptAdapter adapter;

	/**
	 * serviceIds is built when availability is checked and reused unchanged in the booking
	 * request.
	 */
	String serviceIds, employeeIds, clientId, slcId;

	/**
	 * Number of services per opening, from "num_services". The rows of availableAppts form
	 * consecutive groups of this size.
	 */
	int dividerCount;

	static List<SelectedServices> selectedApptsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_confirm);

		ctx = this;

		Header header = (Header) findViewById(R.id.header);
		header.setActivityAndTitle(this, "Book Online");

		// Loaded once here and sent with both the availability request and the booking request.
		clientId=Globals.loadPreferences(ctx, "client_id");
		slcId=Globals.loadPreferences(ctx, "slc_id");

		showDates = (Spinner) findViewById(R.id.date);
		showTimes = (Spinner) findViewById(R.id.time);

		dateLayout = (LinearLayout) findViewById(R.id.date_layout);
		timeLayout = (LinearLayout) findViewById(R.id.time_layout);

		fromDate = (Button) findViewById(R.id.fromDate);
		toDate = (Button) findViewById(R.id.toDate);

		fromTime = (Button) findViewById(R.id.fromTime);
		toTime = (Button) findViewById(R.id.toTime);

		checkAvailablity = (Button) findViewById(R.id.check_availablity);

		availableAppts = new ArrayList<AvailableApptsObj>();

		postValues = new ArrayList<NameValuePair>();

		listView = (ListView) findViewById(R.id.available_appts_list);

		adapter = new ApptAdapter(ctx);
		listView.setAdapter(adapter);

		checkAvailablity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing first keeps pairs from an earlier check or booking out of this request.
				postValues.clear();

				// The validation below treats the button texts "From" and "To" as meaning no value
				// has been picked yet.
				if (dateStr.equals("custom")) {
					fromDateStr = fromDate.getText().toString();
					toDateStr = toDate.getText().toString();
				}

				if (timeStr.equals("custom")) {
					// Strips the colon so a picked "09:30" is sent as "0930".
					fromTimeStr = fromTime.getText().toString().replace(":", "");
					toTimeStr = toTime.getText().toString().replace(":", "");
				}

				serviceIds = "";
				employeeIds = "";

				// Joins the ids in list order, so two services 12 and 15 give "12,15", and
				// employeeIds stays aligned with them by position. An empty list leaves both
				// strings empty.
				for (int i = 0; i < selectedApptsList.size(); i++) {
					if (serviceIds.length() == 0) {
						serviceIds = selectedApptsList.get(i).getServiceId();
					} else {
						serviceIds += "," + selectedApptsList.get(i).getServiceId();
					}

					if (employeeIds.length() == 0) {
						employeeIds = selectedApptsList.get(i).getEmployeeId();
					} else {
						employeeIds += "," + selectedApptsList.get(i).getEmployeeId();
					}
				}

				postValues.add(new BasicNameValuePair("Date", dateStr));
				postValues.add(new BasicNameValuePair("Time", timeStr));
				postValues.add(new BasicNameValuePair("ServiceIds", serviceIds));
				postValues.add(new BasicNameValuePair("EmployeeIds", employeeIds));
				postValues.add(new BasicNameValuePair("ClientId", clientId));
				postValues.add(new BasicNameValuePair("slc_id", slcId));

				// Range pairs are added only for the custom option. For any other option the
				// server gets just the keyword.
				if (dateStr.equals("custom")) {
					postValues.add(new BasicNameValuePair("FromDate", fromDateStr));
					postValues.add(new BasicNameValuePair("ToDate", toDateStr));
				}

				if (timeStr.equals("custom")) {
					postValues.add(new BasicNameValuePair("FromTime", fromTimeStr));
					postValues.add(new BasicNameValuePair("ToTime", toTimeStr));
				}

				// Validation runs after postValues has been filled. On failure only a toast
				// appears and no request is sent, and the next click clears the list again.
				if (dateStr.equals("custom")
						&& (fromDateStr.equals("From") || toDateStr
								.equals("To"))) {
					Toast.makeText(ctx, "Please select From and To for Date",
							Toast.LENGTH_SHORT).show();
				} else if (timeStr.equals("custom")
						&& (fromTimeStr.equals("From") || toTimeStr
								.equals("To"))) {
					Toast.makeText(ctx, "Please select From and To for Time",
							Toast.LENGTH_SHORT).show();
				} else {
					Log.v("jdoe", "pairs : " + postValues.toString());
					new CheckAvailability().execute();
				}

			}
		});

		fromTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTime(fromTime);
			}
		});

		toTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTime(toTime);
			}
		});

		fromDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDate(fromDate);
			}
		});

		toDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDate(toDate);
			}
		});

		setSpinnerValues(spinnerDateVals, showDates);
		setSpinnerValues(spinnerTimeVals, showTimes);

		showDates.setSelection(0);

		showDates
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The label text is not used. The position picks the key from dates
						// instead.
						dateStr = dates[showDates.getSelectedItemPosition()]
								.replace(" ", "").toLowerCase();

						// The range buttons are shown only while the custom option is selected.
						if (dateStr.equals("custom")) {
							dateLayout.setVisibility(View.VISIBLE);
						} else {
							dateLayout.setVisibility(View.GONE);
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		showTimes
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						timeStr = times[showTimes.getSelectedItemPosition()]
								.replace(" ", "").toLowerCase();

						if (timeStr.equals("custom")) {
							timeLayout.setVisibility(View.VISIBLE);
						} else {
							timeLayout.setVisibility(View.GONE);
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

	}

	@SuppressWarnings("deprecation")
	void setTime(final Button timeBtns) {
		Calendar mcurrentTime = Calendar.getInstance();
		int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
		int minute = mcurrentTime.get(Calendar.MINUTE);
		TimePickerDialog mTimePicker;
		mTimePicker = new TimePickerDialog(BookConfirm.this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker,
							int selectedHour, int selectedMinute) {

						String hour = selectedHour < 10 ? "0" + selectedHour
								: "" + selectedHour;
						String minute = selectedMinute < 10 ? "0"
								+ selectedMinute : "" + selectedMinute;

						timeBtns.setText(hour + ":" + minute);
					}
				}, hour, minute, true);// Yes 24 hour time
		mTimePicker.setTitle("Select Time");
		mTimePicker.show();
	}

	/**
	 * Opens a picker that starts on today's date and writes yyyy-MM-dd text on the button. The
	 * picker's month is zero-based, so monthOfYear 2 and day 7 give "-03-07" after the year.
	 */
	void setDate(final Button dateBtns) {

		Calendar newCalendar = Calendar.getInstance();
		DatePickerDialog datePicker = new DatePickerDialog(BookConfirm.this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						String month = (monthOfYear + 1) < 10 ? "0"
								+ (monthOfYear + 1) : "" + (monthOfYear + 1);
						String date = dayOfMonth < 10 ? "0" + dayOfMonth : ""
								+ dayOfMonth;
						dateBtns.setText(year + "-" + month + "-" + date);

					}
				}, newCalendar.get(Calendar.YEAR), newCalendar
						.get(Calendar.MONTH), newCalendar
						.get(Calendar.DAY_OF_MONTH));

		datePicker.setTitle("Select Date");
		datePicker.show();

	}

	/**
	 * The closed spinner uses spinner_item, and the open dropdown rows use
	 * bookonline_spinner_item.
	 */
	void setSpinnerValues(String[] list, Spinner spinnervalue) {
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ctx,
				R.layout.spinner_item, list);

		dataAdapter.setDropDownViewResource(R.layout.bookonline_spinner_item);

		spinnervalue.setAdapter(dataAdapter);

	}

	/**
	 * Shows one row per availableAppts entry. The view fields are reassigned on every getView
	 * call, so each row's listener depends only on the captured position.
	 */
	class ApptAdapter extends BaseAdapter {

		LayoutInflater li;
		TextView dateTime, service, price;
		Button bookBtn;
		View line;

		ApptAdapter(Context c) {
			li = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return availableAppts.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the slot object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so visibility set
			// here never carries over from an earlier row.
			View view = li.inflate(R.layout.bookonline_appt_item, null);

			dateTime = (TextView) view.findViewById(R.id.date_time);
			service = (TextView) view.findViewById(R.id.service);
			price = (TextView) view.findViewById(R.id.price);
			bookBtn = (Button) view.findViewById(R.id.bookBtn);
			line = view.findViewById(R.id.line);

			// The book button is shown on the last row of each group of dividerCount services
			if (dividerCount > 1
					&& (position + 1) % dividerCount == 0) {
				bookBtn.setVisibility(View.VISIBLE);
				line.setVisibility(View.VISIBLE);
			} else if (dividerCount == 1) {
				bookBtn.setVisibility(View.VISIBLE);
			}

			// cmstarttime must be at least four digits as HHmm. For example, "1430" becomes
			// "14:30" and then "02:30 PM", shown under the date reformatted from yyyy-MM-dd to MMM
			// dd, yyyy.
			dateTime.setText(Globals.formatDateStr(availableAppts.get(position)
					.getDdate(), "yyyy-MM-dd", "MMM dd, yyyy")
					+ "\n"
					+ convetTo12format(availableAppts.get(position)
							.getCmstarttime().substring(0, 2)
							+ ":"
							+ availableAppts.get(position).getCmstarttime()
									.substring(2, 4)));
			service.setText(availableAppts.get(position).getService()
					+ " with " + availableAppts.get(position).getEmployee());
			// Drops the ".00" text, so "25.00" shows as "25".
			price.setText(availableAppts.get(position).getNprice()
					.replace(".00", ""));

			bookBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Reuses the shared list. ServiceIds comes from the last availability check,
					// not from these rows.
					postValues.clear();

					String startLength = null, empIds = null,gapLength = null,
							finishLength = null,apptType = null, checkInTime = null, 
							checkoutTime = null,resourceId = null, genderId = null;

					// Join the details of every service in this group into comma separated lists
					for (int i = (position
							- (dividerCount - 1)); i < (position + 1); i++) {

						// The first row seeds every list and later rows append with a comma, so
						// each field holds one value per service in row order.
						if (startLength == null) {
							startLength = availableAppts.get(i)
									.getNstartlen();
							gapLength = availableAppts.get(i)
									.getNgaplen();
							finishLength = availableAppts.get(i)
									.getNfinishlen();
							apptType = availableAppts.get(i)
									.getIappttype();
							checkInTime = availableAppts.get(i)
									.getCmstarttime();
							checkoutTime = availableAppts.get(i)
									.getCmfinishtime();
							resourceId = availableAppts.get(i)
									.getIresourceid();
							empIds = availableAppts.get(i).getIempid();
							genderId = availableAppts.get(i)
									.getIgenderid();

						} else {
							startLength += ","
									+ availableAppts.get(i)
											.getNstartlen();
							gapLength += ","
									+ availableAppts.get(i).getNgaplen();
							finishLength += ","
									+ availableAppts.get(i)
											.getNfinishlen();
							apptType += ","
									+ availableAppts.get(i)
											.getIappttype();
							checkInTime += ","
									+ availableAppts.get(i)
											.getCmstarttime();
							checkoutTime += ","
									+ availableAppts.get(i)
											.getCmfinishtime();
							resourceId += ","
									+ availableAppts.get(i)
											.getIresourceid();
							empIds += ","
									+ availableAppts.get(i).getIempid();
							genderId += ","
									+ availableAppts.get(i)
											.getIgenderid();
						}

					}

					postValues.add(new BasicNameValuePair("ServiceIds",
							serviceIds));
					postValues.add(new BasicNameValuePair("EmployeeIds", empIds));

					postValues.add(new BasicNameValuePair("StartLength",
							startLength));
					postValues.add(new BasicNameValuePair("GapLength",
							gapLength));
					postValues.add(new BasicNameValuePair("FinishLength",
							finishLength));
					postValues.add(new BasicNameValuePair("AppointmentType",
							apptType));
					postValues.add(new BasicNameValuePair("CheckInTime",
							checkInTime));
					postValues.add(new BasicNameValuePair("CheckOutTime",
							checkoutTime));
					postValues
							.add(new BasicNameValuePair("ResourceId",
									resourceId));
					postValues.add(new BasicNameValuePair("Genderid", genderId));
					// The date comes from the clicked row, the last row of its group.
					postValues.add(new BasicNameValuePair("AppointmentDate",
							availableAppts.get(position).getDdate()));

					postValues.add(new BasicNameValuePair("ClientId",clientId));
					postValues.add(new BasicNameValuePair("slc_id",slcId));

					new Book().execute();

				}
			});

			return view;
		}

	}

	/**
	 * Parses HH:mm and reformats it as hh:mm with AM or PM. If parsing fails, the input string is
	 * returned unchanged.
	 */
	String convetTo12format(String time) {

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Date dateObj = sdf.parse(time);
			time = new SimpleDateFormat("hh:mm a").format(dateObj);
		} catch (final ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Asks for a note. A non-empty trimmed note is appended to the pairs already in postValues
	 * before Book runs. An empty note only shows a toast and sends nothing.
	 */
	private void noteAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Book Online");
		alert.setMessage("Please enter your note!");

		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				dialog.dismiss();
				
				String noteStr = input.getText().toString().trim();
				
				if(noteStr.length()>0){
					postValues.add(new BasicNameValuePair("notes", noteStr));
					new Book().execute();	
				} else {
					Toast.makeText(ctx, "Please enter your note",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alert.show();
	}

	/**
	 * Sends postValues to the availability endpoint behind a modal progress dialog that cannot be
	 * cancelled, then rebuilds the slot list from the reply.
	 */
	class CheckAvailability extends AsyncTask<Void, String, String> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(ctx);
			pd.setMessage("Loading...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(Void... params) {

			// Runs off the UI thread and reads the shared postValues, so the list should not
			// change while the request is running.
			return ServerMethod.scanAvaibaleAppts(Globals.URL_SCAN_AVAIL_APPTS,
					postValues);

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			pd.dismiss();

			// Old slots are dropped before parsing. If a JSONException stops parsing partway, the
			// entries parsed before it remain.
			availableAppts.clear();

			try {
				JSONObject resObj = new JSONObject(result);

				// Set before the openings are read, because ApptAdapter groups the new rows by
				// this count.
				dividerCount = resObj.getInt("num_services");

				JSONArray resArray = resObj.getJSONArray("openings");

				for (int i = 0; i < resArray.length(); i++) {
					JSONObject itemObj = resArray.getJSONObject(i);

					AvailableApptsObj obj = new AvailableApptsObj();

					obj.setCday(itemObj.getString("cday"));
					obj.setCmfinishtime(itemObj.getString("cmfinishtime"));
					obj.setCmstarttime(itemObj.getString("cmstarttime"));
					obj.setDdate(itemObj.getString("ddate"));
					obj.setEmployee(itemObj.getString("employee"));
					obj.setIappttype(itemObj.getString("iappttype"));
					obj.setIempid(itemObj.getString("iempid"));
					obj.setIgenderid(itemObj.getString("igenderid"));
					obj.setIresourceid(itemObj.getString("iresourceid"));
					obj.setIservid(itemObj.getString("iservid"));
					obj.setNchoiceno(itemObj.getString("nchoiceno"));
					obj.setNfinishlen(itemObj.getString("nfinishlen"));
					obj.setNgaplen(itemObj.getString("ngaplen"));
					// The displayed price comes from "m_display_price", not from a field named
					// like the setter.
					obj.setNprice(itemObj.getString("m_display_price"));
					obj.setNstartlen(itemObj.getString("nstartlen"));
					obj.setService(itemObj.getString("service"));

					availableAppts.add(obj);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Refreshes the list even after a parse error, so the rows always match
			// availableAppts.
			adapter.notifyDataSetChanged();

			// This alert also appears when the reply could not be parsed before any opening was
			// added.
			if (availableAppts.size() == 0) {
				Globals.showAlert(ctx, "",
						"No available appointments found. Please check with another date/time");
			}

		}

	}

	/**
	 * Sends postValues to the booking endpoint behind a modal progress dialog and reports the
	 * outcome.
	 */
	class Book extends AsyncTask<Void, String, String> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(ctx);
			pd.setMessage("Loading...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(Void... params) {

			return ServerMethod.bookAppt(Globals.URL_BOOK, postValues);

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			pd.dismiss();

			try {
				JSONObject resObj = new JSONObject(result);
				
				// Only status 1 counts as booked. In that case the activity held in BookOnline.ctx
				// is finished and the appointment id is shown. Any other status, or a reply that
				// cannot be parsed, shows the retry message.
				if(resObj.getInt("status")==1){
					((Activity) BookOnline.ctx).finish();
					
					Globals.showAlertAndGoBack(ctx, "", "Thank you. Your appointment has been booked. Your booking Id# "
                        + resObj.getString("AppointmentId"),false);
				}else {
					Globals.showAlert(ctx, "", "Please try again later");
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Globals.showAlert(ctx, "", "Please try again later");
			}

		}

	}

}
