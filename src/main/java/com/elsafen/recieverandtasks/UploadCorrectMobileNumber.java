/*
 * Posts an email and a new mobile number to a fixed update address in the background, then shows
 * one of two toasts depending on the reply code.
 */
package com.elsafen.recieverandtasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Replaces the mobile number of a pending registration, so that a new OTP is sent to it.
 * Params: email, mobile.
 */
public class UploadCorrectMobileNumber extends AsyncTask<String, Void, Integer> {

	private final Activity activity;

	public UploadCorrectMobileNumber(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(String... params) {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("email", params[0]));
		fields.add(new BasicNameValuePair("mobile", params[1]));
		// optInt gives 0 for the empty object FormPost returns on failure, and onPostExecute
		// treats that as not updated.
		return FormPost.post("http://service.example/calltrack/app/update_mobile", fields)
				.optInt("code");
	}

	@Override
	public void onPostExecute(Integer code) {
		// Only 200 counts as success; the screen is left open either way.
		if (code == 200) {
			Toast.makeText(activity, "Mobile number updated, a new OTP is on its way",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, "Mobile number could not be updated", Toast.LENGTH_SHORT)
					.show();
		}
	}
}
