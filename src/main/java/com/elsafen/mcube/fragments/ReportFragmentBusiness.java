/*
 * Fetches one kind of call report from a server and shows it as a list, or as a centred message
 * when no rows arrive. The kind is held in mContent, which is one of Logs, Leads, Track, IVRS or
 * X. onCreateView reads the user's credentials from the "user_data" preferences, and the two
 * AsyncTasks post them as form fields. ReportTask loads the full report and, for Track, IVRS and
 * X, also the group key/value pairs, passing the values to the host ReportView. ReportTaskGroup
 * loads the same report filtered by one group key. Each task builds parallel lists on a worker
 * thread, then in onPostExecute swaps them into callId and numbers and a new CustomListAdapter,
 * and a row click reads those two lists by position.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elsafen.adapter.CustomListAdapter;
import com.elsafen.application.user.VmcApplication;
import com.elsafen.mcube.R;
import com.elsafen.mcube.view.CallDetailsActivity;
import com.elsafen.mcube.view.ReportView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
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

public class ReportFragmentBusiness extends ReportFragmentBase {

	/**
	 * Inflated once per view. An empty or failed load removes it from parentLayout, and the next
	 * load adds it back.
	 */
	private ListView numberListView;
	/**
	 * Replaced wholesale by a finished task's own list rather than appended to, so a click always
	 * matches the adapter currently shown.
	 */
	private List<String> callId = new ArrayList<String>();
	private List<String> numbers = new ArrayList<String>();
	/**
	 * Filled by ReportTask from the response's "groups" object, with keys and values at matching
	 * positions. groupKeys.get(index) is the gid that ReportTaskGroup posts.
	 */
	private List<String> groupKeys = new ArrayList<String>();
	private List<String> groupValues = new ArrayList<String>();
	/**
	 * Together with bid and eid, read in onCreateView with "NA" as the default and sent as form
	 * fields on every request.
	 */
	private String email;
	private String bid;
	private String eid;
	/**
	 * Group position last passed to setGroupShown; it is 0 until then.
	 */
	private int index = 0;
	private CustomListAdapter listAdapter;
	private String initialReportName;
	/**
	 * Passed on unchanged to CallDetailsActivity as "page_position", and kept across recreation.
	 */
	private int currentPagePosition;
	/**
	 * The most recent ReportTask, set in its onPreExecute; ReportTaskGroup does not set it.
	 */
	private ReportTask task;
	private boolean isIndividualUser;
	private SharedPreferences dataPrefs;
	private Activity activity;
	/**
	 * Static, so it is shared by every instance in the process. The first fragment whose content
	 * matches its initial report starts a load and clears the flag, so no other fragment loads on
	 * its own until some instance's onDestroy sets it back.
	 */
	private static boolean firstTimeReportView = true;
	private static final String KEY_CONTENT = "TestFragment:Content";
	private static final String KEY_INITIAL_REPORT = "TestFragment:InitialReport";
	private static final String KEY_PAGE_POSITION = "TestFragment:PagePosition";
	private LinearLayout parentLayout;

	/**
	 * Report kind. It picks the URL, the JSON array key and the per-row fields in both tasks, and
	 * it stays "???" unless newInstance or a saved state sets it.
	 */
	private String mContent = "???";

	/**
	 * Only mContent, activity, initialReportName and currentPagePosition are stored on the new
	 * fragment.
	 */
	public static ReportFragmentBusiness newInstance(Activity activity,
			String content, Spinner spinner, String initialReportName,
			int currentPagePosition) {

		ReportFragmentBusiness fragment = new ReportFragmentBusiness();

		fragment.mContent = content;
		fragment.activity = activity;
		fragment.initialReportName = initialReportName;
		fragment.currentPagePosition = currentPagePosition;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mContent, initialReportName and currentPagePosition survive recreation, through
		// onSaveInstanceState. The activity is taken again in onCreateView.
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
			initialReportName = savedInstanceState.getString(KEY_INITIAL_REPORT);
			currentPagePosition = savedInstanceState.getInt(KEY_PAGE_POSITION);

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A fragment that the system made again has only its host, not newInstance's activity.
		activity = getActivity();
		// Preferences are read each time the view is made, so a recreated view sees the current
		// user data.
		dataPrefs = activity.getSharedPreferences("user_data",
				Context.MODE_PRIVATE);
		email = dataPrefs.getString("email", "NA");
		bid = dataPrefs.getString("bid", "NA");
		eid = dataPrefs.getString("eid", "NA");
		isIndividualUser = dataPrefs.getBoolean("user_type", true);

		View view = getActivity().getLayoutInflater().inflate(
				R.layout.report_list_view, null);

		// numberListView is kept in a field, and parentLayout is what the tasks clear and refill.
		numberListView = (ListView) view.findViewById(R.id.list_items);
		parentLayout = (LinearLayout) view.findViewById(R.id.parent_layout);

		numberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						CallDetailsActivity.class);
				// callId and numbers are filled in the same loop and handed over together with
				// the adapter, so a row position indexes both.
				intent.putExtra("call_id", callId.get(position));
				intent.putExtra("report_type", mContent);
				intent.putExtra("number", numbers.get(position));
				intent.putExtra("page_position", currentPagePosition);
				startActivity(intent);
			}
		});

		if (firstTimeReportView) {
			if (mContent.equals(initialReportName)) {
				// Starting report task
				new ReportTask().execute();
				firstTimeReportView = false;
			}
		}

		return view;
	}

	/**
	 * Returns null until a ReportTask has run its onPreExecute.
	 */
	public ReportTask getTask() {
		return task;
	}

	/**
	 * Does nothing until a load has built an adapter. "All" reloads the full report, and any other
	 * name loads the group at groupPosition in groupKeys. For example, with keys [12, 15],
	 * position 1 posts gid 15.
	 */
	@Override
	public void setGroupShown(int groupPosition, boolean isGroupShown,
			String groupName) {

		if (listAdapter != null) {
			index = groupPosition;
			listAdapter.setGroupShown(isGroupShown);
			if (groupName.equals("All")) {
				new ReportTask().execute();
			} else {
				new ReportTaskGroup().execute();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
		outState.putString(KEY_INITIAL_REPORT, initialReportName);
		outState.putInt(KEY_PAGE_POSITION, currentPagePosition);
	}

	/**
	 * Resetting the shared flag lets the next fragment that shows its initial report load it
	 * again.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		firstTimeReportView = true;
	}

	/**
	 * Loads the unfiltered report. onPreExecute and onPostExecute run on the UI thread and
	 * doInBackground runs on a worker. Results pass between them only through the fields below.
	 */
	public class ReportTask extends AsyncTask<String, String, String> {

		private ProgressDialog progressBar;
		/**
		 * Per-task lists, one entry per JSON row, so index i in each refers to the same row.
		 * duration and callTypes are filled only for some kinds.
		 */
		List<String> callId = new ArrayList<String>();
		List<String> numbers = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		List<String> groups = new ArrayList<String>();
		List<String> dates = new ArrayList<String>();
		List<String> times = new ArrayList<String>();
		List<String> callTypes = new ArrayList<String>();
		List<String> duration = new ArrayList<String>();
		List<String> spinnerValues = new ArrayList<String>();
		private JSONArray jsonArray;
		/**
		 * Stays blank unless an IOException or JSONException sets it or the code is 204.
		 */
		private String errorOrEmpltyMsg = "";
		private String callTypeTitle;
		/**
		 * The response's numeric "code"; it stays 0 if parsing never reaches it.
		 */
		private int code;

		@Override
		public void onPreExecute() {
			task = this;
			// Shown before the background work and dismissed in onPostExecute whatever the
			// outcome.
			progressBar = new ProgressDialog(activity);
			progressBar.setMessage("Fetching Report data...");
			progressBar.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The rows are handed over on this thread, and the list comes back where an earlier
			// empty or failed load replaced it.
			ReportFragmentBusiness.this.callId = callId;
			ReportFragmentBusiness.this.numbers = numbers;
			parentLayout.removeAllViews();
			parentLayout.addView(numberListView);
			// callTypeTitle is set only for Logs and Track, so the other kinds pass null.
			listAdapter = new CustomListAdapter(activity, R.layout.listrow,
					numbers, names, groups, dates, times, callTypes, duration,
					isIndividualUser, callTypeTitle);
			listAdapter.setGroupShown(true);
			numberListView.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();

			progressBar.dismiss();
			// For Logs and Leads the host spinner is shown. For Track, IVRS and X it is set to
			// this report's name and hidden.
			if ((!mContent.equals("Track")) && (!mContent.equals("IVRS"))
					&& (!mContent.equals("X"))) {
				((ReportView) activity).setSpinnerVisibility(true);
			} else {
				((ReportView) activity).setSpinnerItem(mContent);
				((ReportView) activity).setSpinnerVisibility(false);
			}
			// A missing or zero-length array replaces the list just added with a message. Rows
			// parsed before a failure still count, so a partly read array shows those rows and no
			// message.
			if ((jsonArray == null) || (jsonArray.length() == 0)) {
				parentLayout.removeAllViews();
				TextView emptyText = new TextView(activity);
				// 204: server reports no content
				if (code == 204) {
					errorOrEmpltyMsg = mContent + " is Empty";
				}
				emptyText.setText(errorOrEmpltyMsg);
				emptyText.setGravity(Gravity.CENTER_HORIZONTAL);
				parentLayout.addView(emptyText);
				parentLayout.setGravity(Gravity.CENTER);
			}

		}

		@Override
		protected String doInBackground(String... params) {

			// Read on the worker thread. The server base URL falls back to the default when the
			// "server" preference is unset.
			SharedPreferences dataPrefs = activity.getSharedPreferences(
					"user_data", Context.MODE_PRIVATE);

			String url = dataPrefs.getString("server",
					"https://reports.example/");

			Log.e("content", mContent);
			HttpClient httpclient = new DefaultHttpClient();
			try {
				String reportUrl = null;
				// The server is asked for at most 100 rows.
				String limit = String.valueOf(100);

				// The endpoint follows the report kind. Logs and Track also set the label the
				// adapter puts before the duration or call-type column.
				if (mContent.equals("Logs")) {
					callTypeTitle = "Duration: ";
					reportUrl = url + "app1/call_logs";
				} else if (mContent.equals("Leads")) {
					reportUrl = url + "app1/leads";
				} else if (mContent.equals("Track")) {
					callTypeTitle = "CallType: ";
					reportUrl = url + "app1/calls";
				} else if (mContent.equals("IVRS")) {
					reportUrl = url + "app1/ivrs";
				} else if (mContent.equals("X")) {
					reportUrl = url + "app1/pbx";
				}

				HttpPost httppost = new HttpPost(reportUrl);

				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				nameValuePair.add(new BasicNameValuePair("email", email));
				nameValuePair.add(new BasicNameValuePair("limit", limit));
				nameValuePair.add(new BasicNameValuePair("bid", bid));
				nameValuePair.add(new BasicNameValuePair("eid", eid));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
				HttpEntity entity = httpclient.execute(httppost).getEntity();

				// The whole body is read line by line with the platform line separator restored.
				// Only the JSON parse below gives it meaning.
				BufferedReader in = new BufferedReader(new InputStreamReader(
						entity.getContent()));
				StringBuffer sb = new StringBuffer("");
				String l = "";
				String NL = System.getProperty("line.separator");
				while ((l = in.readLine()) != null) {
					sb.append(l + NL);
				}

				String page = sb.toString();
				Log.e("json report", page);
				JSONObject json = new JSONObject(page);

				// Only these three kinds carry groups.
				if (mContent.equals("Track")
						|| (mContent.equals("IVRS") || (mContent
								.equals("X")))) {

					JSONObject groupObject = json.optJSONObject("groups");
					if (groupObject != null) {

						// Split the "groups" object text into its key/value pairs
						String group = groupObject
								.toString()
								.substring(
										1,
										groupObject.toString().length()
												- 1);
						// Splits the groups object's own text, so each pair must hold one colon
						// and no commas inside its key or value. For example,
						// {"12":"Sales","15":"Support"} gives keys 12 and 15 and values Sales and
						// Support, and {} gives none.
						String[] groupArray = group.isEmpty() ? new String[0] : group
								.split(",");
						// Both lists are cleared only when a "groups" object is present. A
						// response without one leaves the previous load's keys and values in
						// place.
						groupValues.clear();
						groupKeys.clear();
						for (String str : groupArray) {

							// Each pair's key and value lose their first and last characters, the
							// quotes, so "12":"Sales" gives key 12 and value Sales.
							String[] keyAndValue = str.split(":");

							groupKeys
									.add(keyAndValue[0]
											.substring(
													1,
													keyAndValue[0]
															.length()
															- 1));
							groupValues
									.add(keyAndValue[1]
											.substring(
													1,
													keyAndValue[1]
															.length()
															- 1));
						}
						((ReportView) activity).put(mContent, groupValues);

					}

				}
				// A missing "code" raises JSONException and shows the parse message. A non-numeric
				// one falls to the general catch with no rows and a blank message.
				this.code = Integer.parseInt(json.getString("code"));
				// optJSONArray returns null for a missing key, which leads to the empty message in
				// onPostExecute.
				if (mContent.equals("Track")) {
					jsonArray = json.optJSONArray("call_details");

				} else if (mContent.equals("IVRS")) {
					jsonArray = json.optJSONArray("ivrs_details");
				} else if (mContent.equals("X")) {
					jsonArray = json.optJSONArray("pbx_details");
				} else if (mContent.equals("Leads")) {
					jsonArray = json.optJSONArray("lead_details");
				} else if (mContent.equals("Logs")) {
					jsonArray = json.optJSONArray("call_logs");
				}
				if (jsonArray != null) {

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);

						// numbers, names, groups, dates, times and callId each get exactly one
						// entry per row.
						numbers.add(jsonObject.optString("callfrom"));
						names.add((jsonObject.optString("callername")
								.isEmpty()) ? "Unknown"
								: jsonObject.optString("callername"));
						// Track shows the group id, and the other kinds show the row's title.
						groups.add((mContent.equals("Track") ? jsonObject
								.optString("gid") : jsonObject
								.optString("title")));
						String callTime;
						// Each kind keeps its timestamp under a different key.
						if (mContent.equals("Leads")) {
							callTime = jsonObject.optString("createdon");

						} else if (mContent.equals("Logs")) {
							callTime = jsonObject.optString("call_time");
						} else {
							callTime = jsonObject.optString("starttime");
						}

						// callTime holds a date and a time separated by a space. Without the
						// space it is all date, and the time is left blank.
						if (!callTime.isEmpty()) {
							String[] dateAndTime = callTime.split(" ");
							String date = dateAndTime[0];
							String time = dateAndTime.length > 1 ? dateAndTime[1] : "";

							dates.add(date);
							times.add(time);
						} else {
							dates.add("");
							times.add("");
						}
						// Logs fills duration and call type. Track puts its dial status into the
						// duration list. The other kinds leave both empty.
						if (mContent.equals("Logs")) {
							duration.add(jsonObject.optString("duration"));
							callTypes.add(jsonObject.optString("call_type"));
						}
						// The id sent to the details screen comes from hid for IVRS, leadid for
						// Leads and callid for the rest.
						if (mContent.equals("IVRS")) {
							callId.add(jsonObject.optString("hid"));
						} else if (mContent.equals("Leads")) {
							callId.add(jsonObject.optString("leadid"));
						} else {
							callId.add(jsonObject.optString("callid"));
						}
						if (mContent.equals("Track")) {
							duration.add(jsonObject.optString("dialstatus"));
						}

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
				errorOrEmpltyMsg = "Unable to parse server data...";
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, success or failure, and releases the client's connections.
				httpclient.getConnectionManager().shutdown();
			}
			// The result is unused; onPostExecute reads the task's fields instead.
			return null;

		}

		@Override

		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Loads one group of a Track, IVRS or X report. Unlike ReportTask it uses the fixed business
	 * URL, posts a gid, skips groups and code, keeps blank caller names, and leaves groups empty.
	 */
	class ReportTaskGroup extends AsyncTask<String, String, String> {

		private ProgressDialog progressBar;
		List<String> callId = new ArrayList<String>();
		List<String> numbers = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		List<String> groups = new ArrayList<String>();
		List<String> dates = new ArrayList<String>();
		List<String> times = new ArrayList<String>();
		List<String> callTypes = new ArrayList<String>();
		List<String> duration = new ArrayList<String>();
		List<String> spinnerValues = new ArrayList<String>();
		private JSONArray jsonArray;

		@Override
		public void onPreExecute() {
			progressBar = new ProgressDialog(activity);
			progressBar.setMessage("Fetching Report data...");
			progressBar.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			ReportFragmentBusiness.this.callId = callId;
			ReportFragmentBusiness.this.numbers = numbers;
			parentLayout.removeAllViews();
			parentLayout.addView(numberListView);
			listAdapter = new CustomListAdapter(activity, R.layout.listrow,
					numbers, names, groups, dates, times, callTypes, duration,
					isIndividualUser, "CallType: ");
			numberListView.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();

			progressBar.dismiss();
			// Only a null array gives the message, which here is always "<content> is Empty". A
			// present but empty array shows an empty list.
			if (jsonArray == null) {
				parentLayout.removeAllViews();
				TextView emptyText = new TextView(activity);
				emptyText.setText(mContent + " is Empty");
				emptyText.setGravity(Gravity.CENTER_HORIZONTAL);
				parentLayout.addView(emptyText);
				parentLayout.setGravity(Gravity.CENTER);
			}

		}

		@Override
		protected String doInBackground(String... params) {

			String url = VmcApplication.BUSINESS_URL;
			Log.e("content1", mContent);
			HttpClient httpclient = new DefaultHttpClient();
			try {
				String reportUrl = null;
				String limit = String.valueOf(100);

				if (mContent.equals("Track")) {
					reportUrl = url + "app1/calls";
				} else if (mContent.equals("IVRS")) {
					reportUrl = url + "app1/ivrs";
				} else if (mContent.equals("X")) {
					reportUrl = url + "app1/pbx";
				}
				HttpPost httppost = new HttpPost(reportUrl);

				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				nameValuePair.add(new BasicNameValuePair("email", email));
				nameValuePair.add(new BasicNameValuePair("limit", limit));
				nameValuePair.add(new BasicNameValuePair("bid", bid));
				nameValuePair.add(new BasicNameValuePair("eid", eid));
				// Relies on an earlier ReportTask having filled groupKeys past index. Otherwise
				// the lookup throws, the general catch takes it, jsonArray stays null and the
				// empty message appears.
				nameValuePair.add(new BasicNameValuePair("gid", groupKeys
						.get(index)));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
				HttpEntity entity = httpclient.execute(httppost).getEntity();

				BufferedReader in = new BufferedReader(new InputStreamReader(
						entity.getContent()));
				StringBuffer sb = new StringBuffer("");
				String l = "";
				String NL = System.getProperty("line.separator");
				while ((l = in.readLine()) != null) {
					sb.append(l + NL);
				}

				String page = sb.toString();
				JSONObject json = new JSONObject(page);
				Log.e("json", json.toString());
				if (mContent.equals("Track")) {
					// getJSONArray throws on a missing key, so jsonArray stays null and the empty
					// message follows.
					jsonArray = json.getJSONArray("call_details");

				} else if (mContent.equals("IVRS")) {
					jsonArray = json.getJSONArray("ivrs_details");
				} else if (mContent.equals("X")) {
					jsonArray = json.getJSONArray("pbx_details");
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					numbers.add(jsonObject.optString("callfrom"));
					names.add(jsonObject.optString("callername"));

					String callTime;
					callTime = jsonObject.optString("starttime");

					// Same date and time split as in ReportTask. A value with no space gives all
					// date and a blank time.
					if (!callTime.isEmpty()) {
						String[] dateAndTime = callTime.split(" ");
						String date = dateAndTime[0];
						String time = dateAndTime.length > 1 ? dateAndTime[1] : "";

						dates.add(date);
						times.add(time);
					} else {
						dates.add("");
						times.add("");
					}

					// All three kinds use callid here. Only Track adds its dial status, which
					// keeps duration aligned with the rows.
					callId.add(jsonObject.optString("callid"));
					if (mContent.equals("Track")) {
						duration.add(jsonObject.optString("dialstatus"));
					}
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Shuts down the client's connections whether the request succeeded or failed.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override

		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

	}

}
