/*
 * Sends either a sign-in or an OTP check in the background, then on the main thread either stores
 * the account or returns to the login screen. doInBackground keeps isLogin, email, password and
 * server in fields and stores the parsed reply. onPostExecute reads them afterwards, which
 * AsyncTask's order of the two calls makes valid. Only a code of 200 goes on; a failed request
 * reads as code 0 and gives the error toast.
 */
package com.elsafen.recieverandtasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elsafen.application.user.VmcApplication;
import com.elsafen.mcube.view.FollowUpScreen;
import com.elsafen.mcube.view.LoginScreen;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Signs in (isLogin true: email and password) or completes a registration (isLogin false: email,
 * OTP and the new password). Params: isLogin, email, otp, password, server.
 */
public class UploadOtpLoginDetails extends AsyncTask<Object, Void, Void> {

	private final Activity activity;
	private boolean isLogin;
	private String email;
	private String password;
	private String server;
	private JSONObject reply;

	public UploadOtpLoginDetails(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Object... params) {
		isLogin = (Boolean) params[0];
		email = params[1].toString();
		// The password is sent in both modes; params[2] is read only for the OTP check, so a
		// sign-in may pass any value there.
		password = params[3].toString();
		server = params[4].toString();
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("email", email));
		fields.add(new BasicNameValuePair("password", password));
		if (isLogin) {
			reply = FormPost.post(VmcApplication.AUTH_URL_BUSINESS, fields);
		} else {
			fields.add(new BasicNameValuePair("otp", params[2].toString()));
			reply = FormPost.post(VmcApplication.CHECK_OTP, fields);
		}
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		if (reply.optInt("code") != 200) {
			Toast.makeText(activity, isLogin ? "Wrong email or password" : "Wrong OTP",
					Toast.LENGTH_SHORT).show();
		} else if (isLogin) {
			// user_type is true for an individual account, as LoginScreen and the reports read it
			boolean isIndividual = !reply.optString("type").equals("business");
			SharedPreferences.Editor editor = activity.getSharedPreferences("user_data",
					Context.MODE_PRIVATE).edit();
			editor.putString("email", email);
			editor.putString("password", password);
			editor.putString("server", server);
			// isIndividual is true for any type other than "business", including a missing type,
			// which optString reads as an empty string.
			editor.putBoolean("user_type", isIndividual);
			editor.putString("bid", reply.optString("bid"));
			editor.putString("eid", reply.optString("eid"));
			// commit writes the values before the next screen starts and reads them.
			editor.commit();
			if (isIndividual) {
				// The server that was passed in also becomes the static base address for this
				// account type.
				VmcApplication.URL = server;
			} else {
				VmcApplication.BUSINESS_URL = server;
			}
			Intent intent = new Intent(activity, FollowUpScreen.class);
			intent.putExtra("page_position", 0);
			activity.startActivity(intent);
			activity.finish();
		} else {
			Toast.makeText(activity, "Registration complete, please sign in",
					Toast.LENGTH_SHORT).show();
			activity.startActivity(new Intent(activity, LoginScreen.class));
			activity.finish();
		}
	}
}
