package by.soldalio.translating.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import by.soldalio.translating.util.NetworkUtil;

/**
 * Passes each connectivity change on to the app as the local NetworkAvailable broadcast, which
 * restarts the splash screen's loading when the network comes back.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String ACTION_NETWORK_AVAILABLE = "by.soldalio.translating.service.NetworkAvailable";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent available = new Intent(ACTION_NETWORK_AVAILABLE);
        available.putExtra("isNetworkAvailable", NetworkUtil.isNetworkConnectionBase(context));
        LocalBroadcastManager.getInstance(context).sendBroadcast(available);
    }
}
