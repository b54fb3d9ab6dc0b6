/*
 * Sends a registration form to the server on a background thread, then reacts on the UI thread to
 * the JSON reply. doInBackground reads ten positional parameters, posts nine of them as a
 * URL-encoded form, and stores the raw response body in successOrFailure. onPostExecute then
 * parses that body for "email" and "code" and either shows a toast or opens the completion screen.
 * The isBusinessId flag is set in the background step and read in onPostExecute, so the two steps
 * pass state through fields.
 */
package com.elsafen.recieverandtasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.elsafen.application.user.VmcApplication;
import com.elsafen.mcube.view.CompleteRegistrationScreen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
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
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadRegistrationDetails extends AsyncTask<Object, Void, Void> {

	/**
	 * Raw response body. It stays null if the request throws, and onPostExecute treats that as a
	 * failure.
	 */
	private String successOrFailure;
	private final Activity activity;
	private boolean isBusinessId;

	public UploadRegistrationDetails(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Object... params) {
		// params must arrive in this order: a Boolean first, then nine values whose toString()
		// becomes the form fields. Fewer than ten elements throws ArrayIndexOutOfBoundsException,
		// and a non-Boolean first element throws ClassCastException.
		isBusinessId = (Boolean)params[0];
		String accountType = params[1].toString();
		String businessName = params[2].toString();
		String firstName = params[3].toString();
		String lastName = params[4].toString();
		String email = params[5].toString();
		String mobile = params[6].toString();
		String city = params[7].toString();
		String state = params[8].toString();
		String country = params[9].toString();
		Log.e("data", accountType + " " + businessName + " " + firstName + " "
				+ lastName + " " + email + " " + mobile + " " + city + " "
				+ state + " " + country);
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpContext localContext = new BasicHttpContext();
			HttpPost httppost = new HttpPost(VmcApplication.REG_URL);

			List<NameValuePair> accDetails = new ArrayList<NameValuePair>();

			accDetails.add(new BasicNameValuePair("account_type", accountType));
			accDetails.add(new BasicNameValuePair("businessname", businessName));
			accDetails.add(new BasicNameValuePair("firstname", firstName));
			accDetails.add(new BasicNameValuePair("lastname", lastName));
			accDetails.add(new BasicNameValuePair("email", email));
			accDetails.add(new BasicNameValuePair("mobile", mobile));
			accDetails.add(new BasicNameValuePair("city", city));
			accDetails.add(new BasicNameValuePair("state", state));
			accDetails.add(new BasicNameValuePair("country", country));

			// UTF-8, so that names and places beyond ISO-8859-1 reach the server whole.
			httppost.setEntity(new UrlEncodedFormEntity(accDetails, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost, localContext);
			HttpEntity entity = response.getEntity();
			InputStream ins = entity.getContent();
			// No charset is given, so the reader decodes the body with the platform default
			// charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(ins));
			String line;
			StringBuilder sb = new StringBuilder();
			// Lines are joined with no separator, so a body of "a\nb" becomes "ab". JSON parsing
			// still works because line breaks are only whitespace there.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			successOrFailure = sb.toString();
			Log.e("response", sb.toString());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs after both success and failure, releasing this client's connections.
			httpclient.getConnectionManager().shutdown();
		}

		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		String email = "";
		// code stays 0 if the body is missing or lacks the key, which falls through to the failure
		// toast. If "email" parses but "code" is missing, email is set while code is still 0.
		int code = 0;

		// No response body when the request failed
		if (successOrFailure != null) {
			try {
				JSONObject jsonObj = new JSONObject(successOrFailure);
				email = jsonObj.getString("email");
				code = Integer.parseInt(jsonObj.getString("code"));
				
			} catch (JSONException e) {

				e.printStackTrace();

			}
		}
		
		// 201 and 200 have their own messages. Any other code, including 0 after a failure, says
		// that the registration failed.
		if(code == 201){
			Toast.makeText(activity, "Mobile or email already in use..",
					Toast.LENGTH_SHORT).show();
		}else if(code == 200){
			// Business registrations get only a toast and stay on the current screen.
			if(isBusinessId){
				Toast.makeText(activity,
						"Thanks for contacting us, Our executive will reach you soon",
						Toast.LENGTH_SHORT).show();
			}else{
				// Only a 200 reply for a non-business account reaches this branch. It passes the
				// server's email to CompleteRegistrationScreen and then finishes the current
				// activity.
				Intent in = new Intent(activity, CompleteRegistrationScreen.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				in.putExtra("email", email);
				activity.startActivity(in);
				Toast.makeText(
						activity,
						"Registeration Successful.Wait for OTP(one time password) to be sent to your mobile",
						Toast.LENGTH_LONG).show();
				activity.finish();
			}
		}else{
			Toast.makeText(activity, "Registration failed, please try again",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Returns false only for the exact, case-sensitive string "Unknow". A null argument throws
	 * NullPointerException.
	 */
	public boolean isNameAvailable(String accountType) {
		if (accountType.equals("Unknow"))
			return false;
		return true;
	}

}
