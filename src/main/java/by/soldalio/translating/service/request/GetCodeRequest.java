/*
 * Asks the pay service for this device's client code. The Android ID read at construction is
 * posted with the token, 19101810 and the action "get_clientCode", and the reply is parsed as
 * GCode.
 */
package by.soldalio.translating.service.request;

import android.content.Context;
import android.provider.Settings;

import by.soldalio.translating.service.query.net.rest.PayRestService;
import by.soldalio.translating.service.response.GCode;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class GetCodeRequest extends RetrofitSpiceRequest<GCode, PayRestService> {

    private String deviceCode;
    private String token;

    public GetCodeRequest(Context context, String token) {
        super(GCode.class, PayRestService.class);
        // The Android ID is read here, on the thread that builds the request, not on the worker.
        this.deviceCode = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.token = token;
    }

    @Override
    public GCode loadDataFromNetwork() throws Exception {
        return getService().getCode(token, 19101810, "get_clientCode", deviceCode);
    }

}
