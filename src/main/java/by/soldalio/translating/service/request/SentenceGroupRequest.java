/*
 * Loads the sentence groups referenced by a list of lesson contents, making one service call per
 * distinct group id. loadDataFromNetwork walks the contents and picks out those of types EX3, EX5,
 * EX6 and EX7. For each group id not yet seen, it calls getSentenceGroups, which parses the body
 * as a JSON array and maps it with Gson using custom deserializers for groups, Russian and English
 * sentences, and sentence splits. Results are appended in the order the group ids are first met.
 */
package by.soldalio.translating.service.request;

import android.util.Log;

import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceGroup;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.dao.model.SentenceSplit;
import by.soldalio.translating.gson.SentenceEngDeserializer;
import by.soldalio.translating.gson.SentenceGroupDeserializer;
import by.soldalio.translating.gson.SentenceRusDeserializer;
import by.soldalio.translating.gson.SentenceSplitDeserializer;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.query.net.rest.SentenceRestService;
import by.soldalio.translating.util.ResponseUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit.client.Response;

public class SentenceGroupRequest extends RetrofitSpiceRequest<List<SentenceGroup>, SentenceRestService> {
    private List<LessonContent> mLessonContents;
    private String token;

    public SentenceGroupRequest(List<LessonContent> lessonContents, String token) {
        super((Class<List<SentenceGroup>>) (Class) List.class,SentenceRestService.class);
        this.mLessonContents = lessonContents;
        this.token = token;
    }

    @Override
    public List<SentenceGroup> loadDataFromNetwork() throws Exception {
        List<SentenceGroup> result = new ArrayList<>();
        // Holds the group ids already requested, which keeps each group to a single network call
        // per run.
        Set<Long> groups = new HashSet<>();

        for (LessonContent lc : mLessonContents) {
            if (lc.getLessonContentType() == LessonContentType.EX3 ||
                    lc.getLessonContentType() == LessonContentType.EX5 ||
                    lc.getLessonContentType() == LessonContentType.EX6 ||
                    lc.getLessonContentType() == LessonContentType.EX7) {
                // Only contents of the four exercise types above have their group read; other
                // types are skipped before getValue is called.
                long group = lc.getValue().getGroup();
                // Example: contents with groups 12, 40, 12 cause two calls, for "12" and "40"; the
                // second 12 is skipped.
                if(groups.contains(group)){
                    continue;
                }else {
                    groups.add(group);
                    result.addAll(getSentenceGroups(String.valueOf(group)));
                }
            }

        }

        return result;
    }

    private List<SentenceGroup> getSentenceGroups(String group) throws JSONException, IOException {
        List<SentenceGroup> sentenceGroups = new ArrayList<>();

        // Sends the group id as the decimal string built by the caller; the body is then read as
        // one JSON array of groups.
        Response response = getService().getSentencesGroup(token, 19101810, group);
        Type listType = new TypeToken<List<SentenceGroup>>() {
        }.getType();

        // JSON and IO errors are logged and rethrown, so a group that can't be read fails the
        // request.
        try {
            InputStream is = response.getBody().in();
            JSONArray json = new JSONArray(ResponseUtil.getStringFromInputStream(is));
            sentenceGroups = new GsonBuilder().registerTypeAdapter(SentenceGroup.class, new SentenceGroupDeserializer())
                    .registerTypeAdapter(SentenceRus.class, new SentenceRusDeserializer())
                    .registerTypeAdapter(SentenceEng.class, new SentenceEngDeserializer())
                    .registerTypeAdapter(SentenceSplit.class, new SentenceSplitDeserializer())
                    .create().fromJson(json.toString(), listType);
        } catch (JSONException | IOException e) {
            Log.e(SentenceGroupRequest.class.getSimpleName(),e.getMessage(),e);
            throw e;
        }

        // Returns the parsed groups for this one id; the caller appends them to the overall list.
        return sentenceGroups;
    }
}
