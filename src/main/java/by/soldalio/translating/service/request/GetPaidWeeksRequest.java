/*
 * Requests this device's payment status from the pay service. It sends the Android ID and the
 * Firebase push token along with the caller's token under the action "payment_status", and parses
 * the reply as GetPaidWeek.
 */
package by.soldalio.translating.service.request;

import android.content.Context;
import android.provider.Settings;

import by.soldalio.translating.service.query.net.rest.PayRestService;
import by.soldalio.translating.service.response.GetPaidWeek;

import com.google.firebase.iid.FirebaseInstanceId;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.List;

public class GetPaidWeeksRequest extends RetrofitSpiceRequest<GetPaidWeek, PayRestService> {
    private String deviceId;
    private String pushCode;
    private String token;

    public GetPaidWeeksRequest(Context context, String token) {
        super(((Class<GetPaidWeek>) (Class<?>) List.class), PayRestService.class);
        this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The push token is taken at construction. getToken returns null if Firebase has not
        // issued a token yet, and that null is then passed to the call as the push code.
        this.pushCode = FirebaseInstanceId.getInstance().getToken();
        this.token = token;
    }

    @Override
    public GetPaidWeek loadDataFromNetwork() throws Exception {
        return getService().getWeeksPayd(token, 19101810, "payment_status", deviceId, pushCode);
    }

}
