/*
 * Builds a RoboSpice request that runs on a background worker and asks the pay service to cancel a
 * payment for this device. It sends the caller's token, the fixed number 19101810, the action
 * "pay_cancell" and the device's Android ID.
 */
package by.soldalio.translating.service.request;

import android.content.Context;
import android.provider.Settings;

import by.soldalio.translating.service.query.net.rest.PayRestService;
import by.soldalio.translating.service.response.GetPaidWeek;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.List;

public class CancelPayRequest extends RetrofitSpiceRequest<GetPaidWeek, PayRestService> {
    private String deviceId;
    private String token;

    public CancelPayRequest(Context context, String token) {
        super(((Class<GetPaidWeek>) (Class<?>) List.class), PayRestService.class);
        // The Android ID is read once, when the request is built, and that value is sent however
        // late the request runs.
        this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.token = token;
    }

    @Override
    public GetPaidWeek loadDataFromNetwork() throws Exception {
        return getService().cancelPay(token, 19101810, "pay_cancell", deviceId);
    }

}
