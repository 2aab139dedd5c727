/*
 * Collects device identity (the secure Android ID, the model name and an OS label) when the
 * request is built. When the request runs, it sends that identity in one token call on the pay
 * REST service.
 */
package by.soldalio.translating.service.request;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import by.soldalio.translating.service.query.net.rest.PayRestService;
import by.soldalio.translating.service.response.Token;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.List;

public class GetTokenRequest extends RetrofitSpiceRequest<Token, PayRestService> {
    private String versionOs;
    private String nameDevice;
    private String deviceId;

    public GetTokenRequest(Context context) {
        super((Class<Token>) (Class) List.class, PayRestService.class);
        this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.nameDevice = Build.MODEL;

        // Takes the name of whichever public field of Build.VERSION_CODES sits at the array index
        // equal to the running SDK level.
        this.versionOs = Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();
    }

    @Override
    public Token loadDataFromNetwork() throws Exception {
        return getService().getToken(deviceId, versionOs, nameDevice);
    }
}
