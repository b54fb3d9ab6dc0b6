/*
 * Sends a UTF-8 url-encoded form by HTTP POST and returns the reply parsed as JSON; every upload
 * task reads its result code from this object.
 */
package com.elsafen.recieverandtasks;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a form the way UploadRegistrationDetails does. The reply's "code" is a string that
 * optInt("code") reads as a number; a failed request gives an empty reply, whose code is 0.
 */
final class FormPost {

	private FormPost() {
	}

	static JSONObject post(String url, List<NameValuePair> fields) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
			HttpEntity entity = client.execute(httppost).getEntity();
			// The whole body is read into one string before it is parsed, and its lines are joined
			// without separators.
			BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			Log.e("response", sb.toString());
			return new JSONObject(sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Runs after the body is read and parsed, also on the return path, so the connection
			// manager is shut down once per call whatever the outcome.
			client.getConnectionManager().shutdown();
		}
		// Reached only after an IOException or JSONException; callers read code 0 from this empty
		// object.
		return new JSONObject();
	}
}
