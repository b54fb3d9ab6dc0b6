/*
 * Posts a follow-up form to the url passed as params[0] and shows a toast for the result code.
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
 * Saves a follow-up. Params: url, email, idName, idValue, remark, alert, followupDate,
 * isIndividualUser, module.
 */
public class UploadFollowupDetails extends AsyncTask<Object, Void, Integer> {

	private final Activity activity;

	public UploadFollowupDetails(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		// Each param used here must be non-null, since toString is called on it.
		fields.add(new BasicNameValuePair("email", params[1].toString()));
		// The id field's name is itself a param, so the caller chooses which id key the server
		// receives.
		fields.add(new BasicNameValuePair(params[2].toString(), params[3].toString()));
		fields.add(new BasicNameValuePair("remark", params[4].toString()));
		fields.add(new BasicNameValuePair("alert", params[5].toString()));
		fields.add(new BasicNameValuePair("followup_date", params[6].toString()));
		fields.add(new BasicNameValuePair("module", params[8].toString()));
		return FormPost.post(params[0].toString(), fields).optInt("code");
	}

	@Override
	public void onPostExecute(Integer code) {
		// The toast is the only result; unlike ConvertLeadTask, nothing is started or finished
		// here.
		Toast.makeText(activity, code == 200 ? "Follow up saved" : "Follow up could not be saved",
				Toast.LENGTH_SHORT).show();
	}
}
