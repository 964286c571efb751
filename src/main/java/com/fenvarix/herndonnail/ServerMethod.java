/*
 * Thin HTTP layer for the salon's server. getSourceCode does a GET and post does a form POST, each
 * with a fresh DefaultHttpClient, while the other methods only build the fields or URL and call
 * one of the two. Any exception is printed and turned into an empty string, which callers treat as
 * a failure. The calls do network I/O, so the callers shown run them in doInBackground.
 */
package com.fenvarix.herndonnail;

import android.util.Log;

import com.fenvarix.herndonnail.constants.Globals;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The calls to the salon's server. Each gives the reply body, or "" when the server can't be
 * reached.
 */
public class ServerMethod {

	public static String getSourceCode(String url) {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(new HttpGet(url));
			// The body is read as UTF-8 whatever the status code, so an error page comes back as
			// text like any reply.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	static String post(String url, List<NameValuePair> nameValuePairs) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		try {
			// The pairs are sent as a UTF-8 urlencoded form body, so a value such as a b goes out
			// as a+b.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
			// The whole reply is logged at verbose level under devlog.
			Log.v("devlog", "---res:" + responseStr);
			return responseStr;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Posts the beacon's major and minor numbers as form fields.
	 */
	public static String getBeaconInfo(String url, String major, String minor) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("major", major));
		nameValuePairs.add(new BasicNameValuePair("minor", minor));
		return post(url, nameValuePairs);
	}

	/** The appointment requests sent from this device (SpaHome.ctx gives the device's id). */
	public String getAppointmentsList() {
		try {
			// The device id is URL-encoded onto the end of the list URL. SpaHome.ctx is set only
			// in SpaHome.onCreate, so that screen must have been created first.
			return getSourceCode(Globals.URL_APPT_LIST
					+ URLEncoder.encode(Globals.getDeviceId(SpaHome.ctx), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Instance wrapper for post, used by Reservation.SendRequest.
	 */
	public String postData(String url, List<NameValuePair> nameValuePairs) {
		return post(url, nameValuePairs);
	}

	public static String scanAvaibaleAppts(String url, List<NameValuePair> nameValuePairs) {
		return post(url, nameValuePairs);
	}

	/**
	 * Like scanAvaibaleAppts, this forwards the caller's fields to post unchanged.
	 */
	public static String bookAppt(String url, List<NameValuePair> nameValuePairs) {
		return post(url, nameValuePairs);
	}

	/**
	 * Posts a single slc_id field to the given URL.
	 */
	public String getSlcAppts(String url, String slcId) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("slc_id", slcId));
		return post(url, nameValuePairs);
	}

	/**
	 * Each argument goes out under a fixed key, FirstName through CallMe, in the order listed.
	 */
	public static String doMillRegister(String url, String fname, String lname, String gender,
			String mobile, String home, String email, String birthday, String password,
			String emailMe, String textMe, String special, String callMe) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("FirstName", fname));
		nameValuePairs.add(new BasicNameValuePair("LastName", lname));
		nameValuePairs.add(new BasicNameValuePair("Gender", gender));
		nameValuePairs.add(new BasicNameValuePair("Mobile", mobile));
		nameValuePairs.add(new BasicNameValuePair("Home", home));
		nameValuePairs.add(new BasicNameValuePair("Email", email));
		nameValuePairs.add(new BasicNameValuePair("Birthday", birthday));
		nameValuePairs.add(new BasicNameValuePair("Password", password));
		nameValuePairs.add(new BasicNameValuePair("EmailMe", emailMe));
		nameValuePairs.add(new BasicNameValuePair("TextMe", textMe));
		nameValuePairs.add(new BasicNameValuePair("Special", special));
		nameValuePairs.add(new BasicNameValuePair("CallMe", callMe));
		return post(url, nameValuePairs);
	}
}
