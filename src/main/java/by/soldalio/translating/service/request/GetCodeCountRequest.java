/*
 * Requests the client code count for this device from the pay service. The Android ID is read at
 * construction and posted with the token, 19101810 and the action "count_clientCode". The reply is
 * parsed as CountCode on the RoboSpice worker.
 */
package by.soldalio.translating.service.request;

import android.content.Context;
import android.provider.Settings;

import by.soldalio.translating.service.query.net.rest.PayRestService;
import by.soldalio.translating.service.response.CountCode;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class GetCodeCountRequest extends RetrofitSpiceRequest<CountCode, PayRestService> {
    private String deviceCode;
    private String token;

    public GetCodeCountRequest(Context context, String token) {
        super(CountCode.class, PayRestService.class);
        // The Android ID is read once, when the request is built, and then sent unchanged.
        this.deviceCode = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.token = token;
    }

    @Override
    public CountCode loadDataFromNetwork() throws Exception {
        return getService().getCodeCount(token, 19101810, "count_clientCode", deviceCode);
    }

}
