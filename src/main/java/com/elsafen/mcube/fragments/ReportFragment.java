/*
 * Fetches a call-log or lead report for the signed-in user from a server and shows it as a list;
 * tapping a row opens call details. onCreateView reads the email, user type and server address
 * from the "user_data" preferences, shows a progress dialog, wires the row click handler and
 * starts a ReportTask. The task posts the email and a row limit to a path chosen by mContent
 * ("Logs" or "Leads"), then parses the JSON reply into parallel per-row lists. Back on the UI
 * thread it builds the adapter, hands callId and numbers to the fragment, dismisses the dialog
 * and, if no rows came back, puts a message in place of the list. mContent outlives recreation
 * through the saved-instance Bundle.
 */
package com.elsafen.mcube.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elsafen.adapter.CustomListAdapter;
import com.elsafen.mcube.R;
import com.elsafen.mcube.view.CallDetailsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReportFragment extends ReportFragmentBase {

	/**
	 * Each ReportTask fills its own lists with one entry per row and hands them over here with its
	 * adapter, so the click handler can index both lists by list position.
	 */
	List<String> callId = new ArrayList<String>();
	List<String> numbers = new ArrayList<String>();

	private CustomListAdapter listAdapter;
	private SharedPreferences dataPrefs;
	private ProgressDialog progressBar;
	private LinearLayout parentLayout;
	private ListView numberListView;
	private Activity activity;
	private boolean isIndividualUser;

	/**
	 * Picks the report: "Logs" or "Leads" choose both the endpoint and the JSON array key, and the
	 * value is also sent as report_type and used in the empty message.
	 */
	private String mContent = "???";
	private static final String KEY_CONTENT = "TestFragment:Content";
	/**
	 * Static, so every instance shares it; onCreateView sets it before the task that reads it is
	 * started.
	 */
	private static String email;

	/**
	 * Sets the fields directly instead of through an arguments Bundle; mContent is carried across
	 * recreation by onSaveInstanceState and onCreate, and activity is read again in onCreateView.
	 */
	public static ReportFragment newInstance(Activity activity, String content) {
		ReportFragment fragment = new ReportFragment();

		fragment.mContent = content;
		fragment.activity = activity;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A fragment that the system made again has only its host, not newInstance's activity.
		activity = getActivity();
		// A missing email falls back to "NA", which is then posted to the server as is.
		dataPrefs = this.activity.getSharedPreferences("user_data", Context.MODE_PRIVATE);
		email = this.dataPrefs.getString("email", "NA");
		// Missing user_type reads as false; the flag only reaches the adapter.
		isIndividualUser = dataPrefs.getBoolean("user_type", false);

		View v = getActivity().getLayoutInflater().inflate(R.layout.report_list_view, null);
		numberListView = (ListView) v.findViewById(R.id.list_items);
		parentLayout = (LinearLayout) v.findViewById(R.id.parent_layout);

		// Stays on screen until onPostExecute dismisses it, whether or not the request worked.
		progressBar = new ProgressDialog(activity);
		progressBar.setMessage("Fetching Report data...");
		progressBar.show();

		numberListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent(getActivity(), CallDetailsActivity.class);
				// The adapter is set in the same onPostExecute that fills these lists, so a tapped
				// position always has a matching entry.
				intent.putExtra("call_id", callId.get(position));
				intent.putExtra("report_type", mContent);
				intent.putExtra("number", numbers.get(position));
				// Copies page_position from the host activity's own launch Intent extras.
				intent.putExtra("page_position", getActivity().getIntent().getExtras().getInt("page_position"));
				startActivity(intent);

			}
		});

		(new ReportTask()).execute();
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
	}

	/**
	 * One task runs per onCreateView. Its lists are filled on the background thread and reach the
	 * fragment only in onPostExecute, once complete.
	 */
	class ReportTask extends AsyncTask<String, String, String> {
		List<String> callId = new ArrayList<String>();
		List<String> numbers = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		List<String> groups = new ArrayList<String>();
		List<String> dates = new ArrayList<String>();
		List<String> times = new ArrayList<String>();
		List<String> callTypes = new ArrayList<String>();
		List<String> duration = new ArrayList<String>();

		private JSONArray jsonArray;
		private String errorOrEmpltyMsg = "";
		/**
		 * Set from the reply's "code" field; stays 0 if the request or parse fails before that
		 * point.
		 */
		private int code;

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			// The eight lists hold one entry per row at the same index, so position n in any list
			// describes the same record.
			listAdapter = new CustomListAdapter(activity, R.layout.listrow, numbers, names, groups, dates, times,
					callTypes, duration, isIndividualUser, "Duration: ");

			numberListView.setAdapter(listAdapter);
			// Replaces, rather than appends to, the lists the click handler reads.
			ReportFragment.this.callId = callId;
			ReportFragment.this.numbers = numbers;
			progressBar.dismiss();
			// A null or empty array replaces the list with a centred message. Code 204 names the
			// empty report, a parse or network failure shows its text, and any other failure shows
			// an empty string.
			if ((jsonArray == null) || (jsonArray.length() == 0)) {
				parentLayout.removeAllViews();

				TextView text = new TextView(activity);

				// Overrides any earlier error text; for example mContent "Leads" with code 204
				// shows "Leads is Empty".
				if (code == 204) {
					errorOrEmpltyMsg = "" + mContent + " is Empty";
				}

				text.setText(errorOrEmpltyMsg);
				text.setGravity(Gravity.CENTER_HORIZONTAL);
				parentLayout.addView(text);
				parentLayout.setGravity(Gravity.CENTER);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			Log.e("content", mContent);
			HttpClient httpclient = new DefaultHttpClient();
			try {
				String url = null;
				// Without a stored "server" entry the default address is used.
				String serverUrl = dataPrefs.getString("server", "https://server.example/");
				// Sent as a form field, asking the server for at most 100 rows.
				String limit = String.valueOf(100);

				if (mContent.equals("Logs")) {
					url = (serverUrl + "/app/call_logs");
				} else if (mContent.equals("Leads")) {
					url = (serverUrl + "/app/leads");
				}
				HttpPost httppost = new HttpPost(url);

				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

				nameValuePair.add(new BasicNameValuePair("email", email));
				nameValuePair.add(new BasicNameValuePair("limit", limit));
				// Form-urlencoded POST body carrying the email and limit.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));

				HttpResponse httpresponse = httpclient.execute(httppost);
				HttpEntity entity = httpresponse.getEntity();

				// Reads the whole body line by line and joins it back with the platform line
				// separator before parsing.
				BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));
				StringBuffer sb = new StringBuffer("");

				String l = "";
				String nl = System.getProperty("line.separator");

				while ((l = in.readLine()) != null) {
					sb.append(l + nl);
				}

				String page = sb.toString();
				JSONObject jsonResponse = new JSONObject(page);
				// The code arrives as a string; a non-numeric value throws NumberFormatException,
				// caught by the generic handler with no message set.
				code = Integer.parseInt(jsonResponse.getString("code"));

				Log.e("json", jsonResponse.toString() + " code " + code);

				// The array key follows mContent: "call_logs" for Logs, "lead_details" for Leads.
				if (mContent.equals("Logs")) {
					jsonArray = jsonResponse.getJSONArray("call_logs");
				} else if (mContent.equals("Leads")) {
					jsonArray = jsonResponse.getJSONArray("lead_details");
				}

				// Each record adds exactly one entry to every list, keeping them aligned;
				// optString gives "" for a missing key.
				if (jsonArray.length() != 0) {
					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject singleCallLog = jsonArray.getJSONObject(i);

						numbers.add(singleCallLog.optString("number"));
						names.add(singleCallLog.optString("name"));
						// Each row is given the same fixed group label.
						groups.add("group1");

						// Leads carry their timestamp in "createdon", call logs in "call_time".
						String date_time = "";
						if (mContent.equals("Leads")) {
							date_time = singleCallLog.optString("createdon");
						} else {
							date_time = singleCallLog.optString("call_time");
						}

						// Expects the date and time separated by a space. The text before the
						// first space becomes the date and the next token becomes the time; a
						// value with no space is all date.
						if (!date_time.isEmpty()) {
							String[] dateAndTime = date_time.split(" ");
							String date = dateAndTime[0];
							String time = dateAndTime.length > 1 ? dateAndTime[1] : "";

							dates.add(date);
							times.add(time);

						} else {
							// Empty placeholders keep dates and times the same length as the other
							// lists.
							dates.add("");
							times.add("");
						}

						callTypes.add(singleCallLog.optString("call_type"));
						duration.add(singleCallLog.optString("duration"));
						callId.add(singleCallLog.optString("call_id"));
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				errorOrEmpltyMsg = "Unable to connect to server...";
				e.printStackTrace();
			} catch (JSONException e) {
				// JSON and network failures set a message. Other errors leave it empty.
				errorOrEmpltyMsg = "Unable to parse server data...";
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, releasing the client's connections after success or any
				// caught failure.
				httpclient.getConnectionManager().shutdown();
			}
			// onPostExecute works from the task's fields, not from this result.
			return null;
		}
	}
}
