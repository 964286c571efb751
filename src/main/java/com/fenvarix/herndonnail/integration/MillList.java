/*
 * Shows the client's appointments in a searchable list. For confirmed appointments a background
 * task fetches them, stores the array in the static jsonString and then parses it. For past
 * appointments (the "is_past" extra) it parses the static pastJsonString at once. Parsing rebuilds
 * dataList from rows whose service_type is "S" and points list_backup at it. The adapter always
 * reads the dataList field, so the search watcher filters by swapping that field between a new
 * filtered list and list_backup.
 */
package com.fenvarix.herndonnail.integration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvarix.herndonnail.R;
import com.fenvarix.herndonnail.ServerMethod;
import com.fenvarix.herndonnail.SpaHome;
import com.fenvarix.herndonnail.constants.Globals;
import com.fenvarix.herndonnail.header.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MillList extends Activity
{
	ListBaseAdapter flb;
	Context ctx;
	ListView lv;
	List<MillObj> dataList;
	TextView tvtitle;
	TextView tvcontent;
	EditText mSearch;
	ImageButton b1;
	ImageButton b2;
	ImageButton b3;
	ImageButton b4;
	/**
	 * Read by doParse when isPast is false; the download task's onPostExecute writes it just
	 * before parsing.
	 */
	public static String jsonString = "";
	/**
	 * Read by doParse when isPast is true; nothing in this class assigns it, so it holds whatever
	 * was stored before this screen opened.
	 */
	public static String pastJsonString = "";
	/**
	 * Chosen from the "is_past" intent extra (false when absent); it picks the JSON source, the
	 * header title and whether a download runs.
	 */
	boolean isPast;
	String loginStr;
	String passwordStr;
	String clientId;
	Button lastReceipt;
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created before initAfterLoad because the adapter built there and the parse both read
		// this list.
		dataList = new ArrayList<MillObj>();
		lv = new ListView(this);
		isPast = getIntent().getBooleanExtra("is_past", false);
		initAfterLoad();
	}

	/**
	 * Rebuilds dataList from the JSON string chosen by isPast and refreshes the adapter. A
	 * JSONException is only logged, so rows added before the failure stay in dataList, but
	 * list_backup is not reassigned and no alert is shown.
	 */
	void doParse()
	{
		dataList.clear();
		try
		{
			System.out.println("past response: " + pastJsonString);
			if (isPast)
			{
				array = new JSONArray(pastJsonString);
			}
			else
			{
				array = new JSONArray(jsonString);
			}

			for (int i = 0; i < array.length(); i++)
			{
				obj = array.getJSONObject(i);
				MillObj millObj = new MillObj();
				millObj.apptId = obj.getInt("appt_id");
				millObj.apptService = obj.getString("service");
				millObj.empName = obj.getString("emp");
				String date = obj.getString("date");
				String time = obj.getString("time");

				// Date and time are joined with one space to fit parseDate's "MM/dd/yyyy HH:mm"
				// pattern; the Date is kept for the calendar intent and reformatted for display,
				// so a time of "15:30" shows as "03:30 PM".
				millObj.date = parseDate(date + " " + time);
				SimpleDateFormat sdf = new SimpleDateFormat();

				sdf.applyPattern("dd MMM, yyyy hh:mm a");
				millObj.apptDate = sdf.format(millObj.date);

				// only service-type appointments are listed
				if (obj.getString("service_type").equalsIgnoreCase("S"))
				{
					dataList.add(millObj);
				}

			}
			// Shares the same list object as dataList rather than a copy; the search watcher
			// restores it when the search text is empty.
			list_backup = dataList;
			if (lv != null && flb != null)
			{
				flb.notifyDataSetChanged();
			}
			// An empty result shows an alert through Globals.showAlertAndGoBack; otherwise the
			// search box is made visible.
			if (dataList.size() == 0)
			{
				Globals.showAlertAndGoBack(ctx, "", "No Appointments found");
			}
			else
			{
				mSearch.setVisibility(View.VISIBLE);
			}

		}
		catch (JSONException e)
		{

			e.printStackTrace();
		}

	}

	/**
	 * Converts "yyyy-MM-dd HH:mm:ss" text to the "dd MMM, yyyy hh:mm a" display form; it returns
	 * "" when the input does not parse.
	 */
	String changeDateFormat(String oldDate)
	{
		String s = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d;
		try
		{
			d = sdf.parse(oldDate);

			sdf.applyPattern("dd MMM, yyyy hh:mm a");
			s = sdf.format(d);

		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Parses "MM/dd/yyyy HH:mm" text. On a parse failure it returns the current time, so a
	 * malformed row is still listed, and its calendar event starts now.
	 */
	Date parseDate(String oldDate) {
		Date d = null;
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
		try {
			d = sdf.parse(oldDate);

		} catch (ParseException e) {
			e.printStackTrace();
			d = new Date();
		}
		return d;
	}

	/**
	 * Order matters here: the layout must be set before any findViewById. The adapter is attached
	 * before the download or parse, so the notifyDataSetChanged in doParse reaches the visible
	 * list.
	 */
	void initAfterLoad()
	{
		setContentView(R.layout.custom_list_view);
		ctx = this;
		// The preference key is "client_id" with Globals.SALON_ID appended.
		clientId = Globals.loadPreferences(ctx, "client_id" + Globals.SALON_ID);

		// Keeps the soft keyboard closed when the screen opens, even though the search box can
		// take focus.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mSearch = (EditText)findViewById(R.id.millSearch);
		mSearch.addTextChangedListener(textWatcher);

		loginStr = Globals.loadPreferences(ctx, "reviewEmail");
		passwordStr = Globals.loadPreferences(ctx, "reviewPassword");

		lastReceipt = (Button) findViewById(R.id.lastreceipt);
		lastReceipt.setVisibility(View.GONE);

		Header header = (Header) findViewById(R.id.header);

		if (isPast)
		{
			header.setActivityAndTitle(this, "My Past Appointments");
		}
		else
		{
			header.setActivityAndTitle(this, "My Confirmed Appointments");
		}


		flb = new ListBaseAdapter(getApplicationContext(), dataList);
		lv = (ListView) findViewById(R.id.androidlist);
		lv.setAdapter(flb);
		// Confirmed appointments are always fetched fresh, while past ones are parsed from the
		// string already held in pastJsonString.
		if (!isPast)
		{
			new DownloadAppointments().execute();
		}

		else
		{
			doParse();
		}


	}

	/**
	 * Shows a one-button dialog; pressing OK finishes this activity only when exit is 1 and
	 * otherwise just closes the dialog.
	 */
	void showAlertAndExit(String msg, final int exit)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(msg);
		dialog.setNeutralButton("OK", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (exit == 1)
				{
					MillList.this.finish();
				}

			}
		});
		dialog.create().show();
	}

	/**
	 * Fetches the appointments with the stored "slc_id" preference. A progress dialog stays up
	 * from onPreExecute until onPostExecute cancels it.
	 */
	public class DownloadAppointments extends
			AsyncTask<Void, Integer, String>
	{
		ProgressDialog pd;
		String txt;

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			pd.cancel();
			// An empty reply is treated as a connection failure. A reply that is neither empty nor
			// contains "status" is ignored, and the list stays as it was.
			if (result.equals(""))
			{
				Globals.showAlert(ctx, "",
						"Cannot connect to the server. Please try again later.");
			}
			else if (result.contains("status"))
			{
				JSONObject obj;
				try
				{
					obj = new JSONObject(result);
					// getBoolean and getJSONArray throw when a key is missing, which sends the
					// flow to the catch and the retry alert.
					boolean status = obj.getBoolean("status");
					JSONArray array = obj.getJSONArray("appointments");

					// The static ConfirmAppts.isMillorBiz flag changes only when appt_type is
					// present; "mill" or "biz", in any case, sets it true.
					if (result.contains("appt_type"))
					{
						String appt_type = obj.getString("appt_type");
						if (appt_type.equalsIgnoreCase("mill")
								|| appt_type.equalsIgnoreCase("biz"))
						{
							ConfirmAppts.isMillorBiz = true;
						}
						else
						{
							ConfirmAppts.isMillorBiz = false;
						}
					}

					if (array.length()==0)
					{
						ConfirmAppts.hasAppts = false;
					}
					else
					{
						ConfirmAppts.hasAppts = true;
					}
					// The array is stored back as a string so that doParse, which reads only the
					// static strings, can parse it.
					jsonString = array.toString();
					doParse();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					Globals.showAlert(ctx, "", "Please try again later");
				}

			}

		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pd = new ProgressDialog(MillList.this);
			pd.setMessage("Loading..");
			pd.show();
		}

		@Override
		protected String doInBackground(Void... params)
		{
			ServerMethod sm = new ServerMethod();
			return sm.getSlcAppts(Globals.URL_SLC_APPTS,
					Globals.loadPreferences(ctx, "slc_id"));
		}

	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public void showAlert(String msg)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(MillList.this);
		dialog.setMessage(msg);
		dialog.setNeutralButton("OK", null);
		dialog.create().show();
	}

	JSONArray array;
	JSONObject obj;

	/**
	 * Reloads the list only for request code 111 returning RESULT_OK; any other result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 111 && resultCode == RESULT_OK)
		{
			new DownloadAppointments().execute();
		}
	}

	static class ViewHolder
	{
		TextView cancelAppt;
		TextView date, status;
		ImageView addAppt;
		TextView desc;
		TextView text;
		TextView locationText;
	}

	List<MillObj> list_backup = new ArrayList<MillObj>();
	/**
	 * Every count and row read goes to the outer dataList field at call time, so reassigning that
	 * field and calling notifyDataSetChanged changes what is shown.
	 */
	public class ListBaseAdapter extends BaseAdapter
	{

		private LayoutInflater mInflater;
		private  List<MillObj> list;

		public ListBaseAdapter(Context context, List<MillObj> items)
		{
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			return dataList.size();

		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * One holder field shared by all rows; getView replaces it on each call and stores it in
		 * the row view's tag.
		 */
		ViewHolder holder;



		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.custom_row, null);
				holder = new ViewHolder();

			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			try
			{
				// Rows take the element at this position of the list currently held in dataList,
				// filtered or not.
				final MillObj obj = dataList.get(position);

				holder.locationText = (TextView) convertView
						.findViewById(R.id.location);
				holder.locationText.setText(obj.location);
				holder.text = (TextView) convertView.findViewById(R.id.make);
				holder.text.setText(obj.apptService);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.date.setText(obj.apptDate);
				holder.desc = (TextView) convertView.findViewById(R.id.desc);
				holder.desc.setText("Stylist : " + obj.empName);
				holder.addAppt = (ImageView) convertView
						.findViewById(R.id.addappt);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.status.setText("");

				// opens the calendar app with a 30 minute event for the appointment
				holder.addAppt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Looks the row up again at click time, so it uses whatever list dataList
						// holds when the icon is tapped.
						MillObj millObj = dataList.get(position);

						Intent intent = new Intent(Intent.ACTION_EDIT);
						intent.setType("vnd.android.cursor.item/event");
						intent.putExtra("beginTime", millObj.date
								.getTime());
						intent.putExtra("allDay", false);
						// eventLocation is added only on API level 14 and above, as the "lat,lon"
						// text of SpaHome's coordinates.
						if (Build.VERSION.SDK_INT >= 14) {
							intent.putExtra("eventLocation",
									SpaHome.lat + "," + SpaHome.lon);
						}
						intent.putExtra("endTime", millObj.date
								.getTime() + 1800 * 1000);
						intent.putExtra("title",
								"Appointment of " + getResources()
										.getString(R.string.app_name) + " - "
										+ millObj.apptService);
						intent.putExtra("description", millObj.apptService);
						startActivity(intent);
					}
				});

				convertView.setTag(holder);
			}
			catch (Exception e)
			{

			}
			// Any exception while filling the row is swallowed above, so the view is returned as
			// it stands.
			return convertView;
		}

	}

	/**
	 * Filters list_backup on each keystroke by a case-insensitive substring match against the
	 * service name. Services shorter than the trimmed search text are skipped. The match itself
	 * uses the untrimmed text, so a trailing space must also appear in the name. Text that trims
	 * to nothing restores the full list.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			search_list = new ArrayList<MillObj>();
			String searchString = mSearch.getText().toString().toLowerCase();
			int textLength = searchString.trim().length();
			for(int i = 0; i < list_backup.size(); i++)
			{
				MillObj tempObj = list_backup.get(i);
				String serviceName = tempObj.apptService.toLowerCase();
				if(textLength <= serviceName.length())
				{
					if(serviceName.contains(searchString))
					{
						search_list.add(list_backup.get(i));
					}
				}
			}
			if(textLength != 0)
			{
				dataList = search_list;
			}
			else
				dataList = list_backup;
			flb.notifyDataSetChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	List<MillObj> search_list;
}
