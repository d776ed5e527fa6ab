/*
 * Reports whether the device has an active network that is both available and connected, read from
 * the connectivity service's active network info.
 */
package kr.co.melnedor.ollyview.obj;

import android.content.Context;
import android.net.ConnectivityManager;

public class CheckInternet {
	
	public boolean checkInternetConnection(Context context) {

		ConnectivityManager connectivity = (ConnectivityManager) context
								.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when no network is active, and the null check turns
		// that case into false.
		if (connectivity.getActiveNetworkInfo() != null
										&& connectivity.getActiveNetworkInfo().isAvailable()
									&& connectivity.getActiveNetworkInfo().isConnected()) {

		   	return true;

		} else {

			return false;

		}

	}

}
