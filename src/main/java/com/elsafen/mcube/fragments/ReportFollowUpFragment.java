/*
 * Shows follow-ups fetched from the server for the current user and opens a details screen for the
 * row that is tapped. onCreateView reads the user's email, ids and type from the user_data
 * preferences, clears the parallel lists and starts FollowUpTask only for TRACK or LEAD content.
 * The task posts the request off the main thread and fills the lists from the JSON reply. Back on
 * the main thread, it builds and attaches the adapter, or replaces the list with a message when
 * nothing came back. The background parse, the adapter and the click handler all share the same
 * lists, indexed by position.
 */
package com.elsafen.mcube.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elsafen.adapter.CustomListAdapter;
import com.elsafen.application.user.VmcApplication;
import com.elsafen.mcube.R;
import com.elsafen.mcube.view.FollowupDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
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

public final class ReportFollowUpFragment extends Fragment {
	/**
	 * Bundle key under which mContent survives recreation of the fragment.
	 */
	private static final String KEY_CONTENT = "TestFragment:Content";

	private CustomListAdapter listAdapter;
	private ListView numberListView;
	private ProgressDialog progressBar;
	private LinearLayout parentLayout;
	private SharedPreferences dataPrefs;
	private String email;
	private String bId;
	private String eId;
	private boolean isIndividualUser;
	private Activity activity;

	/**
	 * Parallel lists: index i in each is the same follow-up. Each onCreateView clears them before
	 * it fetches the follow-ups again.
	 */
	List<String> numbers = new ArrayList<String>();
	List<String> names = new ArrayList<String>();
	List<String> groups = new ArrayList<String>();
	List<String> followUpDates = new ArrayList<String>();
	List<String> times = new ArrayList<String>();
	List<String> callTypes = new ArrayList<String>();
	List<String> comments = new ArrayList<String>();
	List<String> commentDate = new ArrayList<String>();
	List<String> modules = new ArrayList<String>();
	List<String> callIds = new ArrayList<String>();
	
	/**
	 * The default matches neither TRACK nor LEAD, so a fragment without content never fetches.
	 */
	private String mContent = "???";

	public ReportFollowUpFragment() {
	}
	/**
	 * Content is set directly on the new instance; onSaveInstanceState keeps it when the system
	 * recreates the fragment through the empty constructor.
	 */
	public static ReportFollowUpFragment newInstance(String content) {
		ReportFollowUpFragment fragment = new ReportFollowUpFragment();
		fragment.mContent = content;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = getActivity();

		LayoutInflater viewInflater = getActivity().getLayoutInflater();

		dataPrefs = getActivity().getSharedPreferences("user_data",
				Context.MODE_PRIVATE);
		email = dataPrefs.getString("email", "NA");
		bId = dataPrefs.getString("bid", "NA");
		eId = dataPrefs.getString("eid", "NA");
		// A missing user_type counts as an individual user, which selects the individual endpoint
		// and leaves out bid and eid.
		isIndividualUser = dataPrefs.getBoolean("user_type", true);
		
		View view = viewInflater.inflate(R.layout.report_list_view, null);
		parentLayout = (LinearLayout) view.findViewById(R.id.parent_layout);
		numberListView = (ListView) view.findViewById(R.id.list_items);
		// position indexes every list, so all lists must stay the same length as numbers, which
		// drives the adapter's row count.
		numberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						FollowupDetails.class);
				intent.putExtra("number", numbers.get(position));
				intent.putExtra("name", names.get(position));
				intent.putExtra("remark", comments.get(position));
				intent.putExtra("comment_date", commentDate.get(position));
				intent.putExtra("followup_date", followUpDates.get(position));
				intent.putExtra("followup_time", times.get(position));
				intent.putExtra("module", modules.get(position));
				intent.putExtra("call_id", callIds.get(position));
				
				startActivity(intent);
			}
		});

		// Created on each view creation; onDestroy dismisses it even if the task is still showing
		// it.
		progressBar = new ProgressDialog(activity);

		if (mContent.equals(VmcApplication.TRACK) || mContent.equals(VmcApplication.LEAD)) {
			// The lists are fields that outlive the view, so without clearing them a second
			// onCreateView would append duplicate rows.
			for (List<String> list : Arrays.asList(numbers, names, groups, followUpDates, times,
					callTypes, comments, commentDate, modules, callIds)) {
				list.clear();
			}
			new FollowUpTask().execute();
		}
		return view;

	}
	/**
	 * listAdapter is assigned only in onPostExecute, so this may be called only after the task has
	 * finished.
	 */
	public void setGroupShown(boolean isGroupShown) {
		listAdapter.setGroupShown(isGroupShown);
		listAdapter.notifyDataSetChanged();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		progressBar.dismiss();
	}
	/**
	 * Results pass to onPostExecute through the fields jsonArray, code and errorOrEmpltyMsg, not
	 * through the return value.
	 */
	class FollowUpTask extends AsyncTask<String, String, String> {

		private JSONArray jsonArray;
		/**
		 * Stays 0 when the request or the parse fails before the code is read.
		 */
		int code;
		/**
		 * Stays empty when the reply has an empty array with a code other than 204 and nothing
		 * threw, so a blank message is shown.
		 */
		private String errorOrEmpltyMsg = "";

		@Override
		public void onPreExecute() {
			progressBar.setMessage("Fetching Follow up...");
			progressBar.show();

		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			// The adapter is built even after a failure. modules fills the duration slot under the
			// title "Module: ", callTypes is never filled so no call-type icon shows, and passing
			// true as the individual flag keeps group text hidden in every row.
			listAdapter = new CustomListAdapter(activity, R.layout.listrow,
					numbers, names, groups, followUpDates, times, callTypes,
					modules, true,"Module: ");
			numberListView.setAdapter(listAdapter);
			progressBar.dismiss();

			// Example: on an IOException jsonArray is null, code is 0 and the message says the
			// server could not be reached. Code 204 overrides any parse message.
			if (jsonArray == null || jsonArray.length() == 0) {
				// Removing all views also removes the list, so only the message is left.
				parentLayout.removeAllViews();
				TextView emptyText = new TextView(activity);
				if (code == 204) {
					errorOrEmpltyMsg = "No Followups yet!!";
				}
				emptyText.setText(errorOrEmpltyMsg);
				emptyText.setGravity(Gravity.CENTER_HORIZONTAL);
				parentLayout.addView(emptyText);
				parentLayout.setGravity(Gravity.CENTER);
			}

		}

		@Override
		protected String doInBackground(String... params) {
			Log.e("content", mContent);
			// The server base comes from preferences; the endpoint path is appended to it, so the
			// stored value must end with a slash.
			String url = dataPrefs.getString("server",
					"https://service.example/");
			HttpClient httpclient = new DefaultHttpClient();
			try {

				HttpPost httppost;
				// Business users post to app1 with bid and eid added; individual users post to app
				// with email and limit only.
				if (!isIndividualUser) {
					httppost = new HttpPost(url + "app1/followUps");
				} else {
					httppost = new HttpPost(url + "app/followUps");
				}
				String limit = String.valueOf(100);
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				nameValuePair.add(new BasicNameValuePair("email", email));
				nameValuePair.add(new BasicNameValuePair("limit", limit));

				if (!isIndividualUser) {

					nameValuePair.add(new BasicNameValuePair("bid", bId));
					nameValuePair.add(new BasicNameValuePair("eid", eId));
				}
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));

				HttpResponse response = httpclient.execute(httppost);

				HttpEntity entity = response.getEntity();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						entity.getContent()));
				String line;
				StringBuffer sb = new StringBuffer("");
				// Lines are joined again with the platform separator, which the JSON parse ignores
				// as whitespace.
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				String page = sb.toString();
				JSONObject json = new JSONObject(page);
				Log.e("followup json", json.toString());
				// The code arrives as a string; non-numeric text throws NumberFormatException,
				// which the general catch swallows, leaving the message empty.
				code = Integer.parseInt(json.getString("code"));
				// The array key depends on the user type; a missing key throws JSONException and
				// sets the parse message.
				if (!isIndividualUser)
					jsonArray = json.getJSONArray("follow_ups");
				else
					jsonArray = json.getJSONArray("followup_details");

				Log.e("cj", "code: " + code + " jsonarray " + jsonArray.length());
				if (jsonArray.length() != 0) {
					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// optString yields "" for a missing key, so every list gains exactly one
						// entry per item and the lists stay aligned.
						numbers.add(jsonObject.optString("number"));
						names.add(jsonObject.optString("name"));
						modules.add(jsonObject.optString("module"));
						groups.add(jsonObject.optString("group"));
						callIds.add(jsonObject.optString("call_id"));

						String followupDate = jsonObject
								.optString("followup_date");
						// Expects date and time separated by a space. The first part becomes the
						// date and the second the time; any further parts are dropped, and a value
						// with no space is all date.
						if (!followupDate.isEmpty()) {
							// Example: "A B C" gives date "A" and time "B", dropping "C"; "A"
							// alone gives date "A" and an empty time.
							String[] dateAndTime = followupDate.split(" ");
							String date = dateAndTime[0];
							String followupTime = dateAndTime.length > 1 ? dateAndTime[1] : "";
							followUpDates.add(date);
							times.add(followupTime);
						} else {
							followUpDates.add("");
							times.add("");
						}

						commentDate.add(jsonObject.optString("comment_date"));
						comments.add(jsonObject.optString("comment"));

					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// Only I/O and JSON failures set a message; other exceptions leave it empty.
				errorOrEmpltyMsg = "Unable to connect to server...";
				e.printStackTrace();
			} catch (JSONException e) {
				errorOrEmpltyMsg = "Unable to parse server data...";
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, releasing the client's connections whether or not the
				// request succeeded.
				httpclient.getConnectionManager().shutdown();
			}
			// Always returns null, because onPostExecute reads the task's fields instead of this
			// result.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

		}

	}
}
