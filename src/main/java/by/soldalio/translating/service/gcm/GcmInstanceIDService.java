/*
 * Logs only whether a refreshed Firebase instance ID token exists. It writes a placeholder instead
 * of the token value and neither stores nor sends the token.
 */
package by.soldalio.translating.service.gcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class GcmInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(getClass().getSimpleName(), "Refreshed token: " + (token != null ? "<received>" : null));
    }


}
