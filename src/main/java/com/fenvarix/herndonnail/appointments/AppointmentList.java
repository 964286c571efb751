/*
 * Fetches the user's appointments from the server, turns each into an ApptObj and shows them in a
 * list whose rows open a detail screen. Loading starts only from the OK button of the note dialog
 * raised in onCreate. DownloadAppointments then shows a progress dialog, fetches and parses on a
 * background thread, and calls initAfterLoad on the main thread, which binds ListBaseAdapter to
 * the shared apptList. A tapped row is handed to the next screen through static fields on
 * Reservation or ApptInfo, and these are set before startActivity so the new screen can read them
 * in its onCreate.
 */
package com.fenvarix.herndonnail.appointments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.gson.Gson;
import com.fenvarix.herndonnail.R;
import com.fenvarix.herndonnail.Reservation;
import com.fenvarix.herndonnail.ServerMethod;
import com.fenvarix.herndonnail.constants.Globals;
import com.fenvarix.herndonnail.header.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentList extends Activity {
	/**
	 * Holder of the row most recently bound by getView; each call overwrites it.
	 */
	ViewHolder holder;
	List<ApptObj> apptList;
	ListView lv;
	JSONObject obj;
	TextView tvtitle;
	TextView tvcontent;
	List<String> times = new ArrayList<String>();
	JSONArray array;
	ImageButton menuButtonOne;
	ImageButton menuButtonTwo;
	ImageButton menuButtonThree;
	ImageButton menuButtonFour;
	
	/**
	 * Public and static so it can be set before this activity starts; onCreate reads it and then
	 * resets it to 0.
	 */
	static public int shouldShowAlert=0; // 1 shows alert
	/**
	 * Kept so that onDestroy can cancel a load still in progress and close its progress dialog.
	 */
	DownloadAppointments task;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	   
	    GoogleAnalytics.getInstance(this).getTracker("UA-42401698-2").sendView("/AppointmentList");
	    
	    // Placeholder only; initAfterLoad replaces it with the list from the layout when there are
	    // appointments to show.
	    lv=new ListView(this);
	    apptList = new ArrayList<ApptObj>();
	    
	    // The appointment load starts only from the OK button of this alert, so the list stays
	    // empty unless the flag was set to 1 before this activity opened or it is recreated. The
	    // flag is reset so the note shows once per request.
	    if(shouldShowAlert==1 || savedInstanceState!=null){
	     String alertText="Please Note: Only appointments that are made through your mobile device will be shown - appointments made directly with the salon will not be listed.";
		 AppointmentList.this.showAlert(alertText); 
		 shouldShowAlert=0;
	   }
	}
	
	/**
	 * Runs on the background thread from doInBackground and appends one ApptObj per array element
	 * to apptList. getString throws JSONException when a key is missing, and the catch sits
	 * outside the loop, so a bad element ends the parse: earlier elements stay in the list and
	 * later ones are dropped.
	 */
	void parseJSON(String resp){
		try {
			JSONArray array=new JSONArray(resp);
			for(int i=0;i<array.length();i++){
				obj =   array.getJSONObject(i);

				ApptObj apptObj = new ApptObj();
				apptObj.setApptId(obj.getString("appointment_id"));
				apptObj.setName(obj.getString("user_name"));
				apptObj.setEmail(obj.getString("user_email"));
				apptObj.setPhone(obj.getString("user_phone"));
				apptObj.setService(obj.getString("user_service"));
				apptObj.setApptDate(obj.getString("user_appoinment_date"));
				apptObj.setApptText(obj.getString("user_appoinment_text"));
				apptObj.setAddlInfo(obj.getString("user_info"));
				apptObj.setDeviceId(obj.getString("user_device_id"));
				apptObj.setStatus(obj.getString("status_reservation"));
				apptObj.setServiceProviders(obj.getString("service_providers"));
				apptObj.setRecommendations(obj.getString("recommendations"));
				apptObj.setRecommendationNotes(obj.getString("appointment_recommended_notes"));
				apptObj.setResponse(obj.getString("response"));
				// The code comes from the status_reservation text, e.g. "Recommended" gives 5.
				apptObj.setStatusInt(getStatusInt(apptObj.getStatus()));
				Log.v("srinu", "appt list status::"+obj.optString("status"));
				//With integration enabled, confirmed and cancelled appointments are excluded from the list
				if(Globals.IS_INTEGRATION_ENABLED == 0)
				apptList.add(apptObj);
				else{
					// This filter reads the separate "status" key, not status_reservation, and
					// getString throws if that key is absent.
					if(!obj.getString("status").equalsIgnoreCase("Confirmed") && !obj.getString("status").equalsIgnoreCase("Cancelled"))
					apptList.add(apptObj);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
	}
	
	  /**
	   * Case-sensitive mapping used by both screens: New 2, Cancelled 3, Confirmed 4, Recommended
	   * 5, Responded 6, and any other text 1.
	   */
	  int getStatusInt(String status){
		    int statusInt=1;
		    if(status.equals("New"))statusInt=2;
		    else if(status.equals("Confirmed"))statusInt=4;
		    else if(status.equals("Cancelled"))statusInt=3;
		    else if(status.equals("Recommended"))statusInt=5;
		    else if(status.equals("Responded"))statusInt=6;
		    	    
		    return statusInt;
		  }
	
	/**
	 * Runs on the main thread after the load, so the layout and header are set only once the data
	 * is in.
	 */
	void initAfterLoad(){
		setContentView(R.layout.custom_list_view);
        //initialize title in header
  	  ((Header)findViewById(R.id.header)).setActivityAndTitle(this, "My Pending Appts");
        
		ListBaseAdapter flb=new ListBaseAdapter(this);

		// With nothing to show, exit flag 1 makes the message's OK button close this screen.
		if(apptList.size()==0){
			showAlertAndExit("No Appointments found",1);
		}else{
			lv = (ListView) findViewById(R.id.androidlist);
			lv.setAdapter(flb);
			
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	     		  @Override
	     			public void onItemClick(AdapterView<?> parent, View view, int position,
	     					long id) {
	     				ApptObj apptObj = apptList.get(position);

	     				// Only New (2) appointments go to Reservation; every other code opens
	     				// ApptInfo, which reads the object from its static field.
	     				if(apptObj.getStatusInt()==2){
	     					Intent i = new Intent(AppointmentList.this, Reservation.class);
	     					Reservation.apptObj = apptObj;
	     					Reservation.statusInt = apptObj.getStatusInt();
	     					i.putExtra("top_title", "Pending Appointments");
	     					startActivity(i);
	     				}else{
	     					Intent i = new Intent(AppointmentList.this, ApptInfo.class);
	     					ApptInfo.apptObj = apptObj;
	     					startActivity(i);
	     				}
	     			}
	     			  

	     });
		}
		
	}

	<T> T parseJSON(String resp, Class<T> type){
		Gson gson=new Gson();

		return gson.fromJson(resp, type);


	}
	/**
	 * When exit is 1, pressing OK finishes the activity; any other value only closes the dialog.
	 */
	void showAlertAndExit(String msg,final int exit){
		AlertDialog.Builder dialog=new AlertDialog.Builder(this);
		dialog.setMessage(msg);
		dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(exit==1)
					AppointmentList.this.finish();
			}
		});
		dialog.create().show();
	}
	void showAlert(String msg) {
		AlertDialog.Builder dialog=new AlertDialog.Builder(this);
		dialog.setMessage(msg);
		// Pressing OK starts the download, and the task is stored so that onDestroy can stop it.
		dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				(task=new DownloadAppointments()).execute();
			}
		});
		dialog.create().show();
	}
	@Override
	protected void onDestroy() {
		// A load still running is dropped with its progress dialog; a recreated screen loads again.
		if(task!=null){ task.cancel(true); task.pd.cancel(); }
		super.onDestroy();
	}
	/**
	 * The Boolean result is not used; an apptList that is still empty after the load leads to the
	 * "No Appointments found" exit message.
	 */
	private class DownloadAppointments extends	AsyncTask<Void, Integer, Boolean> {
		ProgressDialog pd;
		

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The progress dialog is closed before initAfterLoad builds the list, or any exit
			// message, on top.
			pd.cancel();
			initAfterLoad();
		
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

				pd=new ProgressDialog(AppointmentList.this);
				pd.setMessage("Loading appointments...");
				pd.show();
			
		}
		

		@Override
		protected Boolean doInBackground(Void... params) {
			ServerMethod sm=new ServerMethod();
			String response=sm.getAppointmentsList();
			// apptList is written here off the main thread and is read only after onPostExecute
			// calls initAfterLoad.
			parseJSON(response);		
			
			return null;
		}
	}
	
	
	public class ListBaseAdapter extends BaseAdapter
	{
		
		private LayoutInflater mInflater;
		public ListBaseAdapter(Context context) 
		{
			mInflater = LayoutInflater.from(context);
		}

		
		@Override
		public int getCount() {
			return apptList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the appointment; the click listener reads
			// apptList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		int pos;
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			
			pos = position;
			if (convertView == null) 
			{
				// Rows are inflated only when no recycled view is offered; the ViewHolder stored
				// as the tag saves repeating the findViewById lookups.
				convertView = mInflater.inflate(R.layout.custom_row, null);

				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.make);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.desc = (TextView) convertView.findViewById(R.id.desc);
				convertView.setTag(holder);
			} else 
				holder = (ViewHolder) convertView.getTag();

			// Bind on every call so recycled rows show the current appointment
			try {
				final ApptObj apptObj = apptList.get(position);
	
				holder.text.setText(apptObj.getService());
				holder.date.setText(apptObj.getApptDate());
				holder.status.setText(apptObj.getStatus());
				holder.desc.setText(apptObj.getServiceProviders());
				// New appointments are labelled Pending, replacing the status text set just above.
				if(apptObj.status.equals("New")) holder.status.setText("Pending");

			} catch (Exception e) {
				
			}
	
			return convertView;
		}
		

	}

	/**
	 * The four text views of one list row, cached in that row's tag.
	 */
	static class ViewHolder
	{
		TextView text;
		TextView date;
		TextView status;
		TextView desc;
	}


}
