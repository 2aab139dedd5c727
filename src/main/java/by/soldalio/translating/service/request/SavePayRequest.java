/*
 * Records a payment on the pay REST service, sending the device's Android ID, a partner code and a
 * payment-type label along with the token. The raw Retrofit Response is returned without parsing.
 */
package by.soldalio.translating.service.request;

import android.content.Context;
import android.provider.Settings;

import by.soldalio.translating.service.query.net.rest.PayRestService;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import retrofit.client.Response;

public class SavePayRequest extends RetrofitSpiceRequest<Response, PayRestService> {
    private String deviceCode;
    private String paymentType;
    private String partnerCode;
    private String token;

    public SavePayRequest(Context context, String partnerCode, boolean typeGP, String token) {
        super(Response.class, PayRestService.class);
        // typeGP true selects the first of the two fixed payment-type labels and false selects the
        // second, so no other label can be sent.
        this.paymentType = typeGP ? "GooglePlay" : "Robokassa";
        this.partnerCode = partnerCode;
        this.token = token;
        this.deviceCode = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().savePay(token, 19101810, "add_payment", deviceCode, partnerCode, paymentType);
    }
}
