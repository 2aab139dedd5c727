/*
 * Fetches the exception word list for recognition from the pay service. It sends the caller's
 * token, 19101810, the action "exceptionListRecognition" and the stored lastUpdate value, and
 * parses the reply as GetWordsExeption.
 */
package by.soldalio.translating.service.request;

import android.content.Context;

import by.soldalio.translating.service.query.net.rest.PayRestService;
import by.soldalio.translating.service.response.GetWordsExeption;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class GetExeptionWordRequest extends RetrofitSpiceRequest<GetWordsExeption, PayRestService> {
    /**
     * lastUpdate is sent exactly as given, and no device identifier is added to this call.
     */
    private long lastUpdate;
    private String token;

    public GetExeptionWordRequest(Context context, long lastUpdate, String token) {
        super(GetWordsExeption.class, PayRestService.class);
        this.lastUpdate = lastUpdate;
        this.token = token;
    }

    @Override
    public GetWordsExeption loadDataFromNetwork() throws Exception {
        return getService().getWordsExeption(token, 19101810, "exceptionListRecognition", lastUpdate);
    }

}
