/*
 * Stand-in for Firebase's old instance-id service (the served Firebase versions no longer have it):
 * a plain Service whose onTokenRefresh the push service calls when a new token is issued.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
