/*
 * Builds a pay-service call from a code, a week id, a mode flag and a token, and adds the device's
 * Android ID. When run, it either asks for a URL or checks the given code.
 */
package by.soldalio.translating.service.request;

import android.content.Context;
import android.provider.Settings;

import by.soldalio.translating.service.query.net.rest.PayRestService;
import by.soldalio.translating.service.response.GetCode;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class GetUrlPayCheckCodeRequest extends RetrofitSpiceRequest<GetCode, PayRestService> {
    private String deviceId;
    private String code;
    private int weekId;
    private boolean mode = false;
    private String token;

    public GetUrlPayCheckCodeRequest(Context context, String code, int weekId, boolean mode, String token) {
        super(GetCode.class, PayRestService.class);
        this.code = code;
        this.weekId = weekId;
        this.mode = mode;
        this.token = token;
        this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public GetCode loadDataFromNetwork() throws Exception {
        // A null or empty code selects getUrl, and any other code selects checkCode with that
        // code. In both calls, mode true sends "stat_download" as the action and mode false sends
        // "get_paymentLink".
        if (code == null || code.isEmpty())
            return getService().getUrl(token, 19101810, mode ? "stat_download" : "get_paymentLink", deviceId, weekId);
        else return getService().checkCode(token, 19101810, mode ? "stat_download" : "get_paymentLink", code, deviceId, weekId);
    }
}
