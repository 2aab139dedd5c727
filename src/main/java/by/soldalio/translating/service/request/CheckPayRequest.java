/*
 * Sends a store purchase to the pay service for verification. The constructor captures the
 * purchase's response data and signature plus the Android ID. loadDataFromNetwork then posts them
 * with the token under the action "verify_market_in_app" and returns the parsed GetCode.
 */
package by.soldalio.translating.service.request;

import android.content.Context;
import android.provider.Settings;

import by.soldalio.translating.service.query.net.rest.PayRestService;
import by.soldalio.translating.service.response.GetCode;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class CheckPayRequest extends RetrofitSpiceRequest<GetCode, PayRestService> {
    private String responseData;
    private String signature;
    private String deviceCode;
    private String token;

    public CheckPayRequest(Context context, TransactionDetails transactionDetails, String token) {
        super(GetCode.class, PayRestService.class);
        // With null transaction details, both purchase fields become empty strings, so the request
        // is still built and sent instead of failing here.
        this.responseData = (transactionDetails != null) ? transactionDetails.purchaseInfo.responseData : "";
        this.signature = (transactionDetails != null) ? transactionDetails.purchaseInfo.signature : "";
        this.deviceCode = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.token = token;
    }

    @Override
    public GetCode loadDataFromNetwork() throws Exception {
        return getService().checkPay(token, 19101810, "verify_market_in_app", deviceCode, responseData, signature);
    }

}
