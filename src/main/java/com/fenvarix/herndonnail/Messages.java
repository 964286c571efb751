/*
 * Shows the list of messages the server has sent to the app. onCreate sets up an empty shared list
 * and an adapter that reads that list, then starts GetMessages. GetMessages fetches the
 * notifications URL off the main thread and parses the JSON reply on the UI thread. It then
 * refills the list in place and tells the adapter to redraw.
 */
package com.fenvarix.herndonnail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvarix.herndonnail.constants.Globals;
import com.fenvarix.herndonnail.header.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Messages extends Activity {

	Context ctx;
	ListView listView;
	ArrayList<HashMap<String,String>> pushList;
	MessageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagelist);
		((Header)findViewById(R.id.header)).setActivityAndTitle(this, "Messages");

		ctx = this;
		pushList = new ArrayList<HashMap<String,String>>();
		listView = (ListView) findViewById(R.id.messageList);
		adapter = new MessageAdapter(ctx);
		listView.setAdapter(adapter);
		new GetMessages().execute();
	}

	/**
	 * The progress dialog opens in onPreExecute and the download runs in doInBackground; parsing
	 * happens in onPostExecute on the UI thread, where pushList and the adapter can be changed.
	 */
	class GetMessages extends AsyncTask<Void, String, String>
	{
		ProgressDialog pd;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ctx);
			pd.setMessage("Please wait..");
			pd.show();
		}
		@Override
		protected String doInBackground(Void... params) {
			return ServerMethod.getSourceCode(Globals.URL_NOTIFICATIONS);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			// Clearing first means a repeated run replaces the rows instead of appending
			// duplicates.
			pushList.clear();
			try
			{
				// Malformed JSON, or a reply without "status" or an entry missing a key, throws
				// JSONException and gets the same alert as a false status; entries added before
				// the failure stay in the list.
				JSONObject resObj = new JSONObject(result);
				boolean status = resObj.getBoolean("status");
				if(status)
				{
					JSONArray msgArray = resObj.getJSONArray("notifications");
					for(int i=0;i<msgArray.length();i++)
					{
						JSONObject itemObj = msgArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						// Server fields are renamed to the keys getView reads: type to "type",
						// push_message to "message", sent_on to "date".
						map.put("type", itemObj.getString("type"));
						map.put("message", itemObj.getString("push_message"));
						map.put("date", itemObj.getString("sent_on"));
						pushList.add(map);
					}
				}
				else
				{
					Globals.showAlertAndGoBack(ctx, "", "No messages found");
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
				Globals.showAlertAndGoBack(ctx, "", "No messages found");
			}
			// Runs on every path, so the list redraws with whatever pushList now holds, including
			// nothing.
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The row count is pushList's size, so the adapter only reflects changes after
	 * notifyDataSetChanged.
	 */
	class MessageAdapter extends BaseAdapter
	{
		LayoutInflater li;
		
		public MessageAdapter(Context ct)
		{
			li = LayoutInflater.from(ct);
		}
		@Override
		public int getCount() {
			return pushList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		TextView messageTitle, messageDesc,messageDate;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call, and the three TextView fields are overwritten
			// with the views of the row being built.
			View view = li.inflate(R.layout.message_listitem, null);
			messageTitle = (TextView) view.findViewById(R.id.message_title);
			messageDesc = (TextView) view.findViewById(R.id.message_desc);		
			messageDate=(TextView) view.findViewById(R.id.textdate);
			messageTitle.setText(pushList.get(position).get("type"));
			messageDesc.setText(pushList.get(position).get("message"));
			messageDate.setText(pushList.get(position).get("date"));
			return view;
		}
	}
}
