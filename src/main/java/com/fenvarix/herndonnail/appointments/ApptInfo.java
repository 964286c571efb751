/*
 * Shows one appointment, received through the static apptObj before the activity starts, in the
 * reservation form and adapts the form to its status code. Cancelled (3) and responded (6) entries
 * are read-only. Confirmed (4) entries offer a button that opens a calendar event around the
 * parsed appointment time. Recommended (5) entries let the user tick dates in a multi-choice
 * dialog and send them back. SendResponse posts either those dates or a cancel request, chosen by
 * tasktoDo, and closes the screen after the user reads the outcome. onClick maps the close and
 * microphone view ids to actions; speech results are written into the field that asked for them.
 */
package com.fenvarix.herndonnail.appointments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvarix.herndonnail.R;
import com.fenvarix.herndonnail.ServerMethod;
import com.fenvarix.herndonnail.constants.Globals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ApptInfo extends Activity implements View.OnClickListener{
	
	/**
	 * Must be set before this activity starts, because onCreate reads it without a null check;
	 * SendResponse also takes the appointment id from it.
	 */
	public static ApptObj apptObj;
	/**
	 * Stays -1 unless the user confirms a cancel; SendResponse only tests whether it equals 0.
	 */
	int tasktoDo=-1;
	EditText name;
	EditText email;
	EditText phone;
	EditText req;
	EditText info;
	EditText providers;
	TextView selectedRecomDates;
	Button send;
	Context ctx;
	Button clear;
	Calendar mCal;
	/**
	 * Only TIME_DIALOG_ID+5 is ever passed to showDialog, and onCreateDialog builds the same
	 * dialog whatever id it gets.
	 */
	static final int DATE_DIALOG_ID = 1;
	static final int TIME_DIALOG_ID = 0;
	Button date;
	Button time;	
	String[] items; //recommeded appt dates
	/**
	 * Dates ticked in the recommendation dialog, in the order they were ticked; SendResponse joins
	 * them with semicolons.
	 */
	List<String> checked = new ArrayList<String>();
	TextView cancelled;
	TextView headerTitle;
	Button dateTime;
	TextView respondedDateText;
	EditText recNotes;
	TextView tv;
	
	Date apptDate;
	String dateTimeStr;
    String status;
    int statusInt;
    String userid;
    
    String emaild;
    String phoned;
    String named;
    String reqd;
    String provid;
    String infod;
    //Field that receives the voice recognizer result
    EditText speak;
	String emailadress;
    //Request code used when calling the voice recognizer
    private final int REQ_CODE_SPEECH_INPUT = 100;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.reserv);

	    ctx=this;
	    name=(EditText) findViewById(R.id.name);
	    email=(EditText) findViewById(R.id.email);
	    phone=(EditText) findViewById(R.id.phone);
	    req=(EditText) findViewById(R.id.request);
	    info=(EditText) findViewById(R.id.info);
	    providers=(EditText) findViewById(R.id.providers);
	    send=(Button) findViewById(R.id.send);
	    clear=(Button) findViewById(R.id.clear);
	    cancelled=(TextView) findViewById(R.id.cancelled);
	    selectedRecomDates=(TextView) findViewById(R.id.selected_recom_dates);
	    respondedDateText=(TextView) findViewById(R.id.respond_date_text);
	    dateTime=(Button) findViewById(R.id.dateTime);
	    recNotes=(EditText) findViewById(R.id.recommendationNotes);
	    
	    clear.setText("Cancel");
	    send.setText("Save");
	    
	    //Set form fields
	    name.setText(apptObj.getName());
	    email.setText(apptObj.getEmail());
	    phone.setText(apptObj.getPhone());
	    req.setText(apptObj.getService());
	    // length() needs a non-null value; when the extra info is empty, its row is hidden.
	    if(apptObj.getAddlInfo().length()>0) {
	    	info.setText(apptObj.getAddlInfo());
	    	info.setVisibility(View.VISIBLE);
	    }
	    else info.setVisibility(View.GONE);
	    userid=apptObj.getDeviceId();
	    status=apptObj.getStatus();
	    providers.setText(apptObj.getServiceProviders());
	    statusInt=apptObj.getStatusInt();

	    //initialize title in header
	    headerTitle=(TextView) findViewById(R.id.header_title);
	    // Trimmed status text plus "Appt", e.g. " Confirmed" becomes "Confirmed Appt".
	    headerTitle.setText(status.trim()+" "+"Appt");
	    
	    try {
			// Dates must look like "MM/dd/yyyy hh:mm a" in English, e.g. "03/14/2015 02:30 PM". On
			// a parse failure, apptDate stays null.
			apptDate = new SimpleDateFormat("MM/dd/yyyy hh:mm a",Locale.ENGLISH).parse(apptObj.getApptDate());
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    
	    // Each branch sets up the form for one status code; codes outside 3 to 6 keep the editable
	    // form with its Save and Cancel buttons.
	    if(statusInt==3){//if cancelled
	    	//disable all input fields
	    	name.setEnabled(false);email.setEnabled(false);phone.setEnabled(false);req.setEnabled(false);info.setEnabled(false);providers.setEnabled(false);
	    	clear.setVisibility(View.GONE);send.setVisibility(View.GONE);
	    	cancelled.setText("This appointment is cancelled.");cancelled.setVisibility(View.VISIBLE);
	    }else if(statusInt==4){//Confirmed
	    	clear.setVisibility(View.GONE);
	    	send.setText("Add to your Calendar");
	    	
	    	//disable all input fields
	    	name.setEnabled(false);email.setEnabled(false);phone.setEnabled(false);req.setEnabled(false);info.setEnabled(false);providers.setEnabled(false);
	    	
	    	//set date and time of appt
	    	dateTime.setText(apptObj.getApptDate());
	    	
	    }else if(statusInt==5){//Recommended
	    	selectedRecomDates.setVisibility(View.VISIBLE); selectedRecomDates.setTextColor(Color.BLACK);
	    	dateTime.setText("Select Recommendations"); dateTime.setTypeface(null, Typeface.BOLD);
	    	
	    	recNotes.setVisibility(View.VISIBLE);
	    	// Existing notes are shown read-only with a "Notes: " prefix; when there are none the
	    	// field stays visible and is disabled further down by disableTouchFocus.
	    	if(apptObj.getRecommendationNotes().length()>0) {
	    		recNotes.setVisibility(View.VISIBLE); 
	    		recNotes.setText("Notes: "+apptObj.getRecommendationNotes());
	    		recNotes.setEnabled(false);
	    	}
	    	
	    	clear.setVisibility(View.GONE);
	    	send.setText("Respond");
	    }else if(statusInt==6){//Responded
	    	respondedDateText.setVisibility(View.VISIBLE);
	    	// The response holds dates separated by semicolons and shows them one per line, e.g.
	    	// "A;B" appears as A above B.
	    	String[] respondedDates=apptObj.getResponse().split(";");
	    	String showRespondedStr="";
		    for(String s:respondedDates){
				if(showRespondedStr.length()==0)showRespondedStr=s;
				else {
					showRespondedStr+="\n"+s;
				}
			} 
		    dateTime.setText(showRespondedStr);
		    
		    clear.setVisibility(View.GONE); send.setVisibility(View.GONE);
	    	
		}
	    
	    // For statuses 5 and 6 the fields also stop taking focus, so tapping them brings up no
	    // keyboard.
	    if(statusInt==5 || statusInt==6){
	    	disableTouchFocus(name);
	    	disableTouchFocus(email);
	    	disableTouchFocus(phone);
	    	disableTouchFocus(req);
	    	disableTouchFocus(info);
	    	disableTouchFocus(providers);
	    	disableTouchFocus(recNotes);
	    	disableTouchFocus(info);
	    }
	    	    
	    mCal=Calendar.getInstance();
	    // The calendar is taken from the parsed date, when there is one.
	    if(apptDate!=null) mCal.setTime(apptDate);
	    
	    dateTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only recommended appointments open the picker; the dialog id passed in is 5.
				if(statusInt==5)
				showDialog(TIME_DIALOG_ID+5);
			}
		});
	    
	    // Keeps the keyboard hidden when the screen opens, even though the form has editable
	    // fields.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	    send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The email is saved under "reviewEmail" on every press, before the status is
				// checked, even when no action follows.
				emailadress=email.getText().toString();
				Globals.savePreferences(ctx, "reviewEmail", emailadress);
				// The calendar entry needs a parsed date; with status 4 and no date, a press does
				// nothing more.
				if(statusInt==4 && apptDate!=null)addApptToCalendar();
				else if(statusInt==5){//recommended
					// Sending is refused until at least one recommended date has been ticked.
					if(checked.size()<1){
				    	   Globals.showAlert(ApptInfo.this,"Error","Please select atleast one recommendation");return;
				    }
					new SendResponse().execute();
				}
			}
		});
	    
	    clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog cannot be dismissed with Back, so only Yes or No closes it.
				AlertDialog.Builder builder = new AlertDialog.Builder(ApptInfo.this);
				builder.setMessage("Are you sure you want to cancel the appointment?")
		        .setTitle("Cancel")
		      .setCancelable(false)
		        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		        	
		        	@Override
		        	public void onClick(DialogInterface dialog, int id) {
		        		// tasktoDo 0 makes the task post to the cancel URL instead of the response one.
		        		tasktoDo=0;
		        		new SendResponse().execute();
		        	}
		        })
		        .setNegativeButton("No", new DialogInterface.OnClickListener() {
		        	@Override
		        	public void onClick(DialogInterface dialog, int id) {
		        		
		        		dialog.cancel();
		        	}
		        });
				AlertDialog alert = builder.create();
		        alert.show();

			}
		});
	    
	    
	}//end oncreate
	
	/**
	 * Makes the field read-only: it cannot take focus by touch, and it cannot be edited.
	 */
	void disableTouchFocus(EditText editText){
		editText.setFocusable(false); editText.setFocusableInTouchMode(false); editText.setEnabled(false);
	}
	
	/**
	 * Dialogs opened through showDialog are created once and then reused by the activity, so this
	 * runs only on the first open. Only then are items filled and checked emptied; later opens
	 * show the same dialog with its earlier ticks.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Items come from the semicolon-separated recommendations for status 5, or from the
		// response for status 6.
		if(statusInt==5) items=apptObj.getRecommendations().split(";");	//recommendation dates
		else if(statusInt==6) items=apptObj.getResponse().split(";");	//Responded dates
		
		checked=new ArrayList<String>();
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Recommendations");
		
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Picks are joined with a blank line between them, e.g. A and B show as the
				// heading, then A, a blank line, and B.
				if(checked.size()>=1){
					String recomDatesStr="";
				    for(String s:checked){
						if(recomDatesStr.length()==0)recomDatesStr=s;
						else recomDatesStr+="\n\n"+s;
					} 
					selectedRecomDates.setText("SELECTED RECOMMENDED DATES:"+"\n\n"+recomDatesStr);
				}else
					Globals.showAlert(ApptInfo.this,"Recommendations","Please choose atleast 1 recommendation appointments");
					
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Canceled.
			}
		});
		
		// Responded dates are a plain list with no click handling. Otherwise each tick adds a date
		// (text already in the list is not added twice) and each untick removes it.
		if(statusInt==6)alert.setItems(items, null);
		else alert.setMultiChoiceItems(items, null,new DialogInterface.OnMultiChoiceClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		        if (isChecked && !checked.contains(items[which])) {
		            // If the user checked the item, add it to the selected items
		        	checked.add(items[which]);
		        } else if (!isChecked) {
		            // Otherwise remove it from the selected items
		        	checked.remove(items[which]);
		        }
		    }
		});
	
		return alert.create();
	}
	
	
	@Override
	public void onBackPressed() {
	    finish();   
	}
	
	
	/**
	 * Opens the device's event editor through the generic calendar event MIME type. The caller
	 * must make sure apptDate is not null. Times are given in epoch milliseconds, offset by
	 * 1000*60*30 = 1,800,000 ms, so a 14:00 appointment gives an event from 13:30 to 14:30.
	 */
	void addApptToCalendar() {
	    Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		
		intent.putExtra("beginTime",apptDate.getTime()-1000*60*30);//30mins before
		intent.putExtra("allDay", false);
		// A single occurrence: the appointment does not repeat.
		intent.putExtra("rrule", "FREQ=YEARLY;COUNT=1");
		intent.putExtra("endTime", apptDate.getTime()+1000*60*30);
		intent.putExtra("title", "Appointment of "+getResources().getString(R.string.app_name));
	    
		startActivity(intent);
	}
	
	
	//This code for calling voice recognizer -BEGIN
    
    private void promptSpeechInput(EditText et, String s) {
    	// Remembers which field should receive the speech result; a new request replaces the
    	// earlier target.
    	speak=et;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,s );
      
        try {
            // If no app handles speech recognition, a short toast is shown instead of the activity
            // failing.
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
 
        switch (requestCode) {
        case REQ_CODE_SPEECH_INPUT: {
            // A cancelled or empty result leaves the field unchanged; otherwise the top match at
            // index 0 replaces its text.
            if (resultCode == RESULT_OK && null != data) { 
                ArrayList<String> result = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                speak.setText(result.get(0));
                        
            }
            break;
        }
 
        }
    }
    
    //This code for calling voice recognizer -END

    @Override
	public void onClick(View v) {
    	// Each microphone id opens the recognizer with a prompt for its field; the close id
    	// finishes the screen.
    	switch(v.getId())
		{
		case R.id.close:
			this.finish();
			break;
		case R.id.name_mic:
			promptSpeechInput(name,"Your Name");
			break;
		case R.id.phone_mic:
			promptSpeechInput(phone,"Phone Number");
			break;
		case R.id.email_mic:
			promptSpeechInput(email,"Email Address");
			break;
		case R.id.req_service_mic:
			promptSpeechInput(req,"Requested Service");
			break;
		case R.id.req_providers_mic:
			promptSpeechInput(providers,"Requested Service Provider(s)");
			break;
		case R.id.recommendation_mic:
			promptSpeechInput(recNotes,"Additional Information");
			break;
		case R.id.info_mic:
			promptSpeechInput(info,"Additional Information");
			break;
		}
		
	}
    
    /**
     * Posts either the ticked dates or a cancel request for apptObj while a progress dialog is
     * shown, then reports the outcome.
     */
    private class SendResponse extends	AsyncTask<String, Integer, Boolean> {
		ProgressDialog pd;
		String title;
		

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pd.cancel();
					// The title is fixed, and OK always finishes the screen, whether the post
					// succeeded or failed.
					AlertDialog.Builder builder = new AlertDialog.Builder(ApptInfo.this);
				    title="Edit Appointment";
					String msg="Your response has been recorded.";
					
					if(!result){//false
						msg="Error occured. Please try again.";
					}
					
					builder.setMessage(msg).setTitle(title).setCancelable(false)
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					        	@Override
					        	public void onClick(DialogInterface dialog, int id) {
					        		dialog.cancel();
					        		ApptInfo.this.finish();
					        	}});
	        
					AlertDialog alert = builder.create();
		            alert.show();
		
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

				pd=new ProgressDialog(ApptInfo.this);
				pd.setMessage("Loading..");
				pd.show();
			
		}

		@Override
		protected Boolean doInBackground(String... params) {
			ServerMethod sm=new ServerMethod();
			
			// Joins the ticked dates with semicolons and strips the trailing one, e.g. [A, B]
			// gives "A;B;" and then "A;B"; with nothing ticked, an empty value is sent.
			String recommend="";
			for(int i=0;i<checked.size();i++){
				recommend+=checked.get(i)+";";
			}
			if(recommend.endsWith(";"))recommend=recommend.substring(0, recommend.length()-1);
			
			List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("response",recommend));
			
			// The appointment id and a slash are appended to the chosen base URL; the post counts
			// as a success when the reply contains "true" anywhere.
			String url=tasktoDo==0?Globals.URL_APPT_CANCEL:Globals.APPT_RECOMMENDED_UPDATE;
			return sm.postData(url+ApptInfo.apptObj.getApptId()+"/", nameValuePairs).contains("true");
		}
	}
}
