/*
 * Reports the device's active network type from ConnectivityManager and turns it into a short
 * status message.
 */
package com.telnovia.g2.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	// ----------------------------------------------------------------------------------------
	// Public Methods
	// ----------------------------------------------------------------------------------------
	public static int getConnectivityStatus(Context context) {
		int retval = Utils.TYPE_NOT_CONNECTED;
	    // context must be non-null, since it supplies the ConnectivityManager.
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    // With no active network, the Utils.TYPE_NOT_CONNECTED value is returned instead of a
	    // ConnectivityManager type.
	    if (null != activeNetwork) 
	    	retval = activeNetwork.getType();
	 
	    return retval;
	}

		public static String getConnectivityStatusString(Context context) {
			int conn = NetworkUtil.getConnectivityStatus(context);
			String status = null;
			if (conn == ConnectivityManager.TYPE_MOBILE) {
				status = "Mobile data enabled";
			} else if (conn == ConnectivityManager.TYPE_WIFI) {
				status = "Wifi enabled";
			} else if (conn == ConnectivityManager.TYPE_MOBILE_MMS) {
				status = "Mobile MMS data enabled";
			} else if (conn == Utils.TYPE_NOT_CONNECTED) {
				status = "Not connected to Internet";
			}
			// Any other type, such as Ethernet or Bluetooth, leaves status null.
			return status;
		}
}
