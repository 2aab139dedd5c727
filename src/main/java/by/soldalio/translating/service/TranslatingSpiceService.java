/*
 * Background service through which SpiceManager runs the app's REST requests, with Retrofit making
 * the calls and Gson parsing the replies. onCreate registers the five REST interfaces so requests
 * can use them. The adapter is built with logging turned off, and HOST is returned as the base
 * URL.
 */
package by.soldalio.translating.service;

import by.soldalio.translating.service.query.net.rest.LessonRestService;
import by.soldalio.translating.service.query.net.rest.MediaRestService;
import by.soldalio.translating.service.query.net.rest.PayRestService;
import by.soldalio.translating.service.query.net.rest.SentenceRestService;
import by.soldalio.translating.service.query.net.rest.VocabWordRestService;

import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import retrofit.RestAdapter;

public class TranslatingSpiceService extends RetrofitGsonSpiceService {

    public static final String HOST = "http://app.service.example/";
    public static final String GLOBAL_URL = HOST + "new-api";

    @Override
    public void onCreate() {
        super.onCreate();
        addRetrofitInterface(LessonRestService.class);

        addRetrofitInterface(MediaRestService.class);

        addRetrofitInterface(SentenceRestService.class);

        addRetrofitInterface(VocabWordRestService.class);

        addRetrofitInterface(PayRestService.class);
    }

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        // Turns off Retrofit's request and response logging.
        return super.createRestAdapterBuilder().setLogLevel(RestAdapter.LogLevel.NONE);
    }

    @Override
    protected String getServerUrl() {
        return HOST;
    }
}
