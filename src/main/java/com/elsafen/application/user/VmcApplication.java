/*
 * Holds app-wide constants: service endpoints, the call-type strings, the tab-content names and a
 * network check. The call-type strings match those the list adapter compares, and TRACK and LEAD
 * are the contents for which the follow-up fragment fetches data.
 */
package com.elsafen.application.user;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class VmcApplication {
    public static final String X = "X";

    /**
     * Endpoints are non-final statics, so any code may reassign them at run time.
     */
    public static String AUTH_URL_BUSINESS = "https://service.example/calltrack/app/checkAuth";

    public static String CHECK_OTP = "https://service.example/calltrack/app/check_otp";

    public static String REG_URL = "https://service.example/calltrack/app/register";


    /**
     * BUSINESS_URL and URL get no value here and stay null until assigned elsewhere.
     */
    public static String BUSINESS_URL;

    public static final String RECEIVED_CALL = "Received";

    public static final String DIALED_CALL = "Dialed";
    
    public static final String MISSED_CALL = "Missed";

    public static final String CALL_LOG = "Logs";

    public static final String TRACK = "Track";

    public static final String LEAD = "Leads";

    public static final String IVRS = "IVRS";

    public static String URL;
    
    /**
     * True if Wi-Fi or mobile data is connected. getNetworkInfo returns null for a network type
     * the device lacks, which counts as not connected.
     */
    public static boolean isConnectionAvailable(Context context) {

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNetWork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		// Wi-Fi is checked first; either connected network is enough to return true.
		if (wifi != null && wifi.isConnected()) {
			return true;
		} else if (mobileNetWork != null && mobileNetWork.isConnected()) {
			return true;
		}
		return false;
	}

}
