/*
 * Sends a business account's form through the parent's post and onPostExecute, and changes only
 * how the fields are built. The posted form holds every entry of the values map, then the fixed
 * ids, the report type and the lead flag.
 */
package com.elsafen.recieverandtasks;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Saves a business account's form values and, with lead 1, converts the row to a lead (or removes
 * the lead). Params: valuesMap, eid, bid, callId, pagePosition, lead, reportType.
 */
public class ConvertLeadTaskBusiness extends ConvertLeadTask {

	public ConvertLeadTaskBusiness(Activity activity) {
		super(activity);
	}

	@Override
	protected Integer doInBackground(Object... params) {
		pagePosition = (Integer) params[4];
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		// Keys and values go through String.valueOf, so a null value is sent as the text "null"; a
		// map key equal to one of the fixed names below is sent twice.
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) params[0]).entrySet()) {
			fields.add(new BasicNameValuePair(String.valueOf(entry.getKey()),
					String.valueOf(entry.getValue())));
		}
		fields.add(new BasicNameValuePair("eid", String.valueOf(params[1])));
		fields.add(new BasicNameValuePair("bid", String.valueOf(params[2])));
		fields.add(new BasicNameValuePair("callid", String.valueOf(params[3])));
		fields.add(new BasicNameValuePair("report_type", String.valueOf(params[6])));
		fields.add(new BasicNameValuePair("lead", String.valueOf(params[5])));
		return post("app1/convert_lead", fields);
	}
}
