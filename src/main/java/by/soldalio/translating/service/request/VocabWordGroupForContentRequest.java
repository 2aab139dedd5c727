/*
 * Fetches vocabulary word groups for the EX1, EX2 and EX4 lesson contents in a single call. Their
 * group ids are joined into one comma-separated string and sent with the token. The reply body is
 * parsed as a JSON array and mapped with Gson using a custom group deserializer.
 */
package by.soldalio.translating.service.request;

import android.util.Log;

import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.dao.model.VocabWordGroup;
import by.soldalio.translating.gson.VocabWordGroupDeserializer;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.query.net.rest.VocabWordRestService;
import by.soldalio.translating.util.LogsUtil;
import by.soldalio.translating.util.ResponseUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit.client.Response;

public class VocabWordGroupForContentRequest extends RetrofitSpiceRequest<List<VocabWordGroup>, VocabWordRestService> {
    private List<LessonContent> mLessonContents;
    private String token;

    public VocabWordGroupForContentRequest(List<LessonContent> lessonContents, String token) {
        super((Class<List<VocabWordGroup>>) (Class) List.class, VocabWordRestService.class);
        this.mLessonContents = lessonContents;
        this.token = token;
    }

    @Override
    public List<VocabWordGroup> loadDataFromNetwork() throws Exception {
        // Group ids are not deduplicated: contents with groups 4, 7 and 4 produce "4,7,4".
        StringBuilder stringBuilder = new StringBuilder("");

        for (LessonContent lc : mLessonContents) {
            if(lc.getLessonContentType() == LessonContentType.EX1 ||
                    lc.getLessonContentType() == LessonContentType.EX2 ||
                    lc.getLessonContentType() == LessonContentType.EX4){
                long g = lc.getValue().getGroup();
                // A comma is added only once the builder already holds an id, so the string has no
                // leading or trailing comma.
                stringBuilder.append((stringBuilder.length() > 0 ? "," : "") + g);
            }
        }

        // When no content has one of the three types, the string is empty and the call is still
        // made with it.
        Response response = getService().getVocabWordsGroups(token, 19101810, stringBuilder.toString());
        // The anonymous TypeToken subclass keeps the generic List<VocabWordGroup> type, which Gson
        // needs to build typed elements rather than raw maps.
        Type listType = new TypeToken<List<VocabWordGroup>>() {
        }.getType();

        // Only JSONException is caught; it is logged with the raw body and rethrown, so the
        // request fails. An IOException while reading the body leaves the method.
        try {
            InputStream is = response.getBody().in();
            JSONArray json = new JSONArray(ResponseUtil.getStringFromInputStream(is));

            return new GsonBuilder().registerTypeAdapter(VocabWordGroup.class, new VocabWordGroupDeserializer())
                    .create().fromJson(json.toString(), listType);
        } catch (JSONException e){
            Log.e(VocabWordGroupForContentRequest.class.getSimpleName(),e.getMessage(),e);
            LogsUtil.getInstance().log("VocabWordGroupForContentRequest->" + ResponseUtil.getStringFromInputStream(response.getBody().in()),false);
            throw e;
        }
    }
}
