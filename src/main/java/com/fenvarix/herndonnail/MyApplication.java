/*
 * Watches for nearby beacons and, on entering one, fetches and shows that beacon's special.
 * onCreate sets a ten-second background scan and connects the beacon manager; once the service is
 * ready, setMonitor registers one region per major/minor pair stored as JSON under the "beacons"
 * preference. On entering a region, each stored pair that matches a seen beacon starts
 * GetBeaconInfo, at most once per calendar day per pair. A true server reply goes to showAlert,
 * which shows a dialog over SpaHome when that activity is alive and otherwise posts a
 * notification.
 */
package com.fenvarix.herndonnail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.squareup.picasso.Picasso;
import com.fenvarix.herndonnail.constants.Globals;
import com.fenvarix.herndonnail.modules.SpecialsDesc;
import com.fenvarix.herndonnail.modules.SpecialsImage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {
  private static BeaconManager beaconManager;
  @Override public void onCreate() {
    super.onCreate();
    beaconManager = new BeaconManager(getApplicationContext());
    // TimeUnit turns 10 seconds into 10000 ms for the scan period argument.
    beaconManager.setBackgroundScanPeriod(
    		TimeUnit.SECONDS.toMillis(10), 10);
    // Regions are registered from this callback, after the manager reports its service ready.
    beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
      @Override public void onServiceReady() {
    	  setMonitor(getApplicationContext());
      }
    });
    
    beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {
    	@Override
    	public void onEnteredRegion(Region region, List<Beacon> regionList) {
    		// An empty beacon list is ignored.
    		if(regionList.size() > 0)
    		{
    			// A parse error or a missing int key in any stored entry ends the loop, so later
    			// entries are not checked for this event.
    			String beaconDataStr = Globals.loadPreferences(getApplicationContext(), "beacons");
        		JSONArray beaconsArray;
        		try {
        			beaconsArray = new JSONArray(beaconDataStr);
        			for(int i=0;i<beaconsArray.length();i++)
        			{
        				int major = beaconsArray.getJSONObject(i).getInt("major");
            			int minor = beaconsArray.getJSONObject(i).getInt("minor");
            			
    					// Each stored pair is compared with every beacon reported for the region,
    					// so one event can start several fetches.
    					for(Beacon b : regionList)
    					{
    						if(major == b.getMajor()
    								&& minor == b.getMinor())
    						{
    							// Fetch the beacon info at most once per day for each beacon
    							String checkDate = Globals.loadPreferences(getApplicationContext(), major+"_"+minor);
    							// The key is major_minor, e.g. "12_3", and it holds the last fetch
    							// day as yyyy-MM-dd. The date is saved before the request, so a
    							// failed fetch is not retried until the next day.
    							if(!checkDate.equals(getStringFromDate()))
    							{
	    							Globals.savePreferences(getApplicationContext(), major+"_"+minor, getStringFromDate());
	    							new GetBeaconInfo(""+major, ""+minor).execute();
    							}
    						}
    					}            			
        			}    			
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
    		}
    	}
    	@Override
    	public void onExitedRegion(Region region) {
    	}
    });
  }

  /**
   * Static so it can be called with any context. Region ids follow the array index ("region0",
   * "region1", ...), and a null proximity UUID is passed. Nothing is registered before onCreate
   * has created the manager.
   */
  public static void setMonitor(Context ctx)
  {
	  String beaconDataStr = Globals.loadPreferences(ctx, "beacons");
	  JSONArray beaconsArray;
	  try {
		  beaconsArray = new JSONArray(beaconDataStr);
		  for(int i=0;i<beaconsArray.length();i++)
		  {
			  int major = beaconsArray.getJSONObject(i).getInt("major");
			  int minor = beaconsArray.getJSONObject(i).getInt("minor");
			  if(beaconManager != null)
			  beaconManager.startMonitoring(
					  new Region("region"+i, null, major,
							  minor));
		  }
	  } catch (Exception e) {
		  // Any exception, including bad JSON, stops registration at that entry.
		  e.printStackTrace();
	  }
  }

  /**
   * A non-empty img opens SpecialsImage with the image URL; otherwise SpecialsDesc opens. Both
   * receive title and content extras.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void showNotification(String title, String message, String img) {
	  Intent notifyIntent = new Intent(this, SpecialsDesc.class);
	  if(img.length() > 0)
	  {
		  notifyIntent = new Intent(this, SpecialsImage.class);
		  notifyIntent.putExtra("image", img);
	  }
	  notifyIntent.putExtra("title", title);
	  notifyIntent.putExtra("content", message);
	  notifyIntent.setFlags(
			  Intent.FLAG_ACTIVITY_SINGLE_TOP);
	  // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and updates its
	  // extras, and notify id 1 replaces any earlier special notification.
	  PendingIntent pendingIntent = PendingIntent.getActivities(
			  this, 0,
			  new Intent[]{notifyIntent},
			  PendingIntent.FLAG_UPDATE_CURRENT);
	  Notification notification = new Notification.Builder(this)
	  .setSmallIcon(R.drawable.icon)
	  .setContentTitle(title)
	  .setContentText(message).setAutoCancel(true)
	  .setContentIntent(pendingIntent).build();
	  notification.defaults |= Notification.DEFAULT_SOUND;
	  NotificationManager notificationManager =
			  (NotificationManager) getSystemService(
					  NOTIFICATION_SERVICE);
	  notificationManager.notify(1, notification);
  }

  /**
   * Holds the most recently created beacon dialog.
   */
  AlertDialog alertDialog;
  public void showAlert(String title, String message, String img) {
	  // The dialog uses SpaHome.ctx, which must be a live Activity, because the application
	  // context cannot show a dialog; with no home open, the special comes as a notification.
	  if(SpaHome.ctx == null || ((Activity) SpaHome.ctx).isFinishing())
	  {
		  showNotification(title, message, img);
		  return;
	  }
	  AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SpaHome.ctx);
	  LayoutInflater inflater = ((Activity) SpaHome.ctx).getLayoutInflater();
	  View dialogView = inflater.inflate(R.layout.beacon_alert, null);
	  dialogBuilder.setView(dialogView);

	  ImageView imageView = (ImageView) dialogView.findViewById(R.id.image);
	  // With an empty URL, the ImageView keeps whatever the layout gives it.
	  if(img.length() > 0)
	  {
		  Picasso.with(getApplicationContext())
		  .load(img)
		  .into(imageView);
	  }
	  EditText editText = (EditText) dialogView.findViewById(R.id.text);
	  editText.setText(message);

	  alertDialog = dialogBuilder.create();
	  // Colour 0 is fully transparent, so only the inflated layout's own drawing shows.
	  alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	  alertDialog.show();
  }

  private String getStringFromDate()
  {
	  // The US locale keeps the digits in a fixed form, so the string compares reliably with the
	  // stored day.
	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	  return sdf.format(new Date());
  }

  /**
   * Fetches one beacon's special in the background and parses the reply on the UI thread, where
   * showAlert may create a dialog.
   */
  class GetBeaconInfo extends AsyncTask<Void, String, String>
  {
	  String majorStr, minorStr;
	  
	  public GetBeaconInfo(String majorval, String minorval)
	  {
		  majorStr = majorval;
		  minorStr = minorval;
	  }

	  @Override
	  protected String doInBackground(Void... params) {
		  return ServerMethod.getBeaconInfo(Globals.GET_BEACON_INFO, majorStr, minorStr);
	  }
	  @Override
	  protected void onPostExecute(String result) {
		  super.onPostExecute(result);
		  try
		  {
			  // Invalid JSON or a missing key is caught and nothing is shown; a false status is
			  // also silent.
			  JSONObject resObj = new JSONObject(result);
			  boolean status = resObj.getBoolean("status");
			  if(status)
			  {
				  // The beacon name goes into showAlert's title parameter; the dialog shows only the
				  // special title and image, a notification has it as its title.
				  showAlert(resObj.getString("beacon_name"),
						  resObj.getString("special_title"),
						  resObj.getString("special_image"));
			  }
		  }
		  catch(JSONException e)
		  {
			  e.printStackTrace();
		  }
	  }
  }
}
