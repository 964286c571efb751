/*
 * Loads the salon's services and staff from the server into two spinners. Each Add press appends
 * one service and staff pair to a list and redraws that list as text. Next copies the list into
 * BookConfirm.selectedApptsList and opens BookConfirm. Both spinners stay empty until the
 * background load fills them.
 */
package com.fenvarix.herndonnail.bookonline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvarix.herndonnail.R;
import com.fenvarix.herndonnail.ServerMethod;
import com.fenvarix.herndonnail.constants.Globals;
import com.fenvarix.herndonnail.header.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Book Online, first step: services picked from the salon's list, each with a staff member (or
 * anyone), into BookConfirm.selectedApptsList; Next opens BookConfirm. BookConfirm finishes this
 * screen through ctx once it has booked.
 */
public class BookOnline extends Activity {
	/**
	 * Static and set on each onCreate, so it always points at the most recently created
	 * BookOnline; the dialogs and the loader task use it as their context.
	 */
	public static Context ctx;
	Spinner services, staff;
	TextView selectedText;
	/**
	 * Parallel lists: index i of serviceIds belongs to index i of serviceNames, and a spinner
	 * position is used as that index.
	 */
	List<String> serviceIds = new ArrayList<String>(), serviceNames = new ArrayList<String>();
	List<String> staffIds = new ArrayList<String>(), staffNames = new ArrayList<String>();
	/**
	 * Grows by one on every Add press and is never cleared here, so the same pair can be added
	 * twice.
	 */
	List<SelectedServices> selected = new ArrayList<SelectedServices>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_online);
		ctx = this;
		((Header) findViewById(R.id.header)).setActivityAndTitle(this, "Book Online");
		services = (Spinner) findViewById(R.id.services);
		staff = (Spinner) findViewById(R.id.staff);
		selectedText = (TextView) findViewById(R.id.selected_services);

		((Button) findViewById(R.id.add_service)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A spinner with nothing selected, such as one still empty before the load
				// finishes, reports position -1, and the guard ignores the press.
				int s = services.getSelectedItemPosition(), e = staff.getSelectedItemPosition();
				if (s < 0 || e < 0)
					return;
				selected.add(new SelectedServices(serviceIds.get(s), serviceNames.get(s), staffIds.get(e), staffNames.get(e)));
				// The whole text is rebuilt from the list on each press; trim drops the newline
				// left after the last entry.
				String text = "";
				for (SelectedServices ss : selected)
					text += ss.serviceName + " with " + ss.employeeName + "\n";
				selectedText.setText(text.trim());
			}
		});

		((Button) findViewById(R.id.next)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selected.size() == 0) {
					Globals.showAlert(ctx, "", "Please add at least one service");
				} else {
					// Hands BookConfirm a copy, so later Add presses on this screen do not change
					// the list it received.
					BookConfirm.selectedApptsList = new ArrayList<SelectedServices>(selected);
					startActivity(new Intent(ctx, BookConfirm.class));
				}
			}
		});
		// Started last, after the listeners are set; until it finishes, Add does nothing and Next
		// only shows the alert.
		new GetServicesAndStaff().execute();
	}

	void fill(Spinner spinner, List<String> names) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, R.layout.spinner_item, names);
		adapter.setDropDownViewResource(R.layout.bookonline_spinner_item);
		spinner.setAdapter(adapter);
	}

	class GetServicesAndStaff extends AsyncTask<Void, String, String[]> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ctx);
			pd.setMessage("Loading..");
			pd.show();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// Both requests run one after the other off the UI thread; index 0 holds the services
			// reply and index 1 the staff reply.
			return new String[] { ServerMethod.getSourceCode(Globals.URL_SERVICES),
					ServerMethod.getSourceCode(Globals.URL_STAFF) };
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			pd.dismiss();
			// "0" asks the server for anyone free.
			staffIds.add("0");
			// Placed at position 0 to line up with the "0" id added just above.
			staffNames.add("Any staff");
			// One try covers both parses, so a bad services reply also skips the staff parse;
			// entries added before the failure stay.
			try {
				JSONArray array = new JSONObject(result[0]).getJSONArray("services");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					serviceIds.add(o.getString("service_id"));
					// For example, service "Manicure" with price "25.00" shows as "Manicure
					// ($25)", while "25.50" stays "$25.50".
					serviceNames.add(o.getString("service") + " ($" + o.getString("price").replace(".00", "") + ")");
				}
				array = new JSONObject(result[1]).getJSONArray("staff");
				for (int i = 0; i < array.length(); i++) {
					staffIds.add(array.getJSONObject(i).getString("employee_id"));
					staffNames.add(array.getJSONObject(i).getString("employee"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Filled even after a parse failure, so whatever was parsed still appears.
			fill(services, serviceNames);
			fill(staff, staffNames);
			// No services at all, whether the server could not be reached or sent an empty list,
			// brings up an alert whose OK closes this screen.
			if (serviceIds.size() == 0)
				Globals.showAlertAndGoBack(ctx, "", "Cannot connect to the server. Please try again later.");
		}
	}
}
