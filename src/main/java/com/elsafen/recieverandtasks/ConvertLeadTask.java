/*
 * Posts an individual account's caller details on a background thread and handles the reply on the
 * main thread. doInBackground builds the form from the positional params and hands it to post,
 * which prefixes the saved server and reads the numeric code from FormPost's reply. onPostExecute
 * uses that code and the pagePosition set in doInBackground, which AsyncTask's order of the two
 * calls makes valid. ConvertLeadTaskBusiness reuses post and onPostExecute and builds its own
 * fields.
 */
package com.elsafen.recieverandtasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elsafen.mcube.view.ReportView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Saves an individual account's caller details and, with lead 1, converts the row to a lead (or
 * removes the lead). Params: email, name, callerEmail, number, source, reportType, lead,
 * pagePosition.
 */
public class ConvertLeadTask extends AsyncTask<Object, Void, Integer> {

	protected final Activity activity;
	protected int pagePosition;

	public ConvertLeadTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		// Read first because onPostExecute needs it; params[7] must be an Integer or the cast
		// throws.
		pagePosition = (Integer) params[7];
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("email", String.valueOf(params[0])));
		fields.add(new BasicNameValuePair("name", String.valueOf(params[1])));
		fields.add(new BasicNameValuePair("caller_email", String.valueOf(params[2])));
		fields.add(new BasicNameValuePair("number", String.valueOf(params[3])));
		fields.add(new BasicNameValuePair("source", String.valueOf(params[4])));
		fields.add(new BasicNameValuePair("report_type", String.valueOf(params[5])));
		fields.add(new BasicNameValuePair("lead", String.valueOf(params[6])));
		return post("app/convert_lead", fields);
	}

	protected int post(String path, List<NameValuePair> fields) {
		// Falls back to a fixed default address when no server was saved under "user_data".
		String server = activity.getSharedPreferences("user_data", Context.MODE_PRIVATE)
				.getString("server", "https://server.example/");
		return FormPost.post(server + path, fields).optInt("code");
	}

	@Override
	public void onPostExecute(Integer code) {
		// Any other code, including 0 for a failed request, only shows the failure toast and keeps
		// this screen open.
		if (code == 200) {
			Toast.makeText(activity, "Details saved", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(activity, ReportView.class);
			intent.putExtra("page_position", pagePosition);
			// CLEAR_TOP brings an existing ReportView forward and closes the screens above it, and
			// finish closes this one, so back does not return to the form.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.finish();
		} else {
			Toast.makeText(activity, "Details could not be saved", Toast.LENGTH_SHORT).show();
		}
	}
}
