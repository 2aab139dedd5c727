/*
 * Reports whether the device has a connected network. It checks Wi-Fi first, then mobile, then
 * whatever network is active, and returns true at the first one that is connected.
 * isNetworkConnection does the same check and also shows a short error toast from the given
 * context when no connection is found.
 */
package by.soldalio.translating.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import by.soldalio.translating.R;

public class NetworkUtil {

    private NetworkUtil() {
    }

    public static boolean isNetworkConnection(Context context) {
        if (isNetworkConnectionBase(context)) {
            return true;
        } else {
            Toast.makeText(context, R.string.error_net, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public static boolean isNetworkConnectionBase(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getNetworkInfo can return null when the device lacks that network type, so each step
        // checks for null before isConnected.
        NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            return true;
        }

        activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            return true;
        }

        // The final fallback covers active networks of any other type.
        activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

}
