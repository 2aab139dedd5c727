/*
 * Fetches lesson parameters for one id from the pay service. The id and token are stored at
 * construction and sent with 19101810 under the action "get_lesson_params", and the reply is
 * parsed as GetInfo.
 */
package by.soldalio.translating.service.request;

import by.soldalio.translating.service.query.net.rest.PayRestService;
import by.soldalio.translating.service.response.GetInfo;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class GetInfoRequest extends RetrofitSpiceRequest<GetInfo, PayRestService> {

    private String id;
    private String token;

    public GetInfoRequest(String id, String token) {
        super(GetInfo.class, PayRestService.class);
        this.id = id;
        this.token = token;
    }

    @Override
    public GetInfo loadDataFromNetwork() throws Exception {
        return getService().getInfo(token, 19101810, "get_lesson_params", id);
    }

}
