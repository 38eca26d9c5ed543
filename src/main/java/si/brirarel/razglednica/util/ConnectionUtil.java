package si.brirarel.razglednica.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtil {
	
	/**
	 * Returns true if wifi is connected, false otherwise.
	 * @param context
	 * @return
	 */
	public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = 
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);    
        // Only the CONNECTED state counts; connecting, suspended, disconnected or no Wi-Fi at all
        // give false.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
	}
	
	/**
	 * Returns true if data is connected, false otherwise.
	 * @param context
	 * @return
	 */
	public static boolean isDataConnected(Context context) {
        ConnectivityManager cm = 
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);    
        // Same rule for the mobile data network; a Wi-Fi connection does not make this true.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
	}

}
