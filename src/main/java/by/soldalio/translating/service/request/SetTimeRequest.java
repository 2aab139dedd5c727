/*
 * Sends the device's Android ID with the token to the pay REST service to record a start time. It
 * uses the fixed action "set_timeStarted" and the fixed value "tryPeriod", and returns the parsed
 * SetTime response.
 */
package by.soldalio.translating.service.request;

import android.content.Context;
import android.provider.Settings;

import by.soldalio.translating.service.query.net.rest.PayRestService;
import by.soldalio.translating.service.response.SetTime;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class SetTimeRequest extends RetrofitSpiceRequest<SetTime, PayRestService> {
    private String deviceId;
    private String token;

    public SetTimeRequest(Context context, String token) {
        super(SetTime.class, PayRestService.class);
        this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.token = token;
    }

    @Override
    public SetTime loadDataFromNetwork() throws Exception {
        return getService().saveTime(token, 19101810, "set_timeStarted", deviceId, "tryPeriod");
    }
}
