/*
 * Loads vocabulary words for the SIM-type lesson contents, splitting their ids over several calls.
 * getCorrectIds gathers the SIM ids, drops duplicates and sorts them. loadDataFromNetwork cuts
 * that list into comma-separated batches and hands each batch to getPart, which sends it and
 * parses the JSON array reply with Gson. Words are appended batch by batch.
 */
package by.soldalio.translating.service.request;

import android.util.Log;

import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.dao.model.VocabWord;
import by.soldalio.translating.gson.VocabWordDeserializer;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.query.net.rest.VocabWordRestService;
import by.soldalio.translating.util.LogsUtil;
import by.soldalio.translating.util.ResponseUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit.client.Response;

public class VocabWordForContentRequest extends RetrofitSpiceRequest<List<VocabWord>, VocabWordRestService> {
    private List<LessonContent> mLessonContents;
    private String token;
    public VocabWordForContentRequest(List<LessonContent> lessonContents, String token) {
        super((Class<List<VocabWord>>) (Class) List.class, VocabWordRestService.class);
        this.mLessonContents = lessonContents;
        this.token = token;
    }

    /**
     * Example: SIM values [7, 3] and [3, 9] give [3, 7, 9]. The set removes the repeated 3, and
     * the sort restores the ascending order that the set does not keep.
     */
    private List<Integer> getCorrectIds() {
        List<Integer> ids = new ArrayList<>();
        for (LessonContent lc : mLessonContents) {
            if (lc.getLessonContentType() == LessonContentType.SIM) {
                ids.addAll(lc.getValue().getSIMValue());
            }
        }

        Set<Integer> s = new HashSet<>();
        s.addAll(ids);
        ids.clear();
        ids.addAll(s);
        Collections.sort(ids);

        return ids;
    }

    @Override
    public List<VocabWord> loadDataFromNetwork() throws Exception {
        List<VocabWord> result = new ArrayList<>();

        StringBuilder idsBuilder = new StringBuilder();

        int numberOfRequests = 5;
        // The batch size comes from the number of lesson contents, not the number of ids: 10
        // contents give mod 2, and fewer than 5 give 0.
        int mod = (mLessonContents.size()/numberOfRequests);

        int count = 1;

        List<Integer> ids = getCorrectIds();
        for (int i = 0; i < ids.size(); i++) {
            // With mod 2 and ids a0..a6, the batches are a0-a3 (sent at i=3), a4-a5 (sent at i=5),
            // and a6, which is left for the final call. With mod 0, a0 and a1 go together at i=1
            // and every later id is sent alone.
            if(i > (mod * count)){
                count++;
                // replaceFirst strips the leading comma from the first append, so the parameter
                // reads like "3,7,9".
                result.addAll(getPart(idsBuilder.append(","+ids.get(i)).toString().replaceFirst(",","")));
                idsBuilder = new StringBuilder();
            } else {
                idsBuilder.append(","+ids.get(i));
            }
        }

        // Sends whatever the loop left. When nothing is left, the string is empty and getPart
        // returns an empty list without making a call.
        result.addAll(getPart(idsBuilder.toString().replaceFirst(",","")));

        return result;
    }

    /**
     * JSON and IO errors while reading a batch are logged and rethrown, so a failed batch fails
     * the request.
     */
    private List<VocabWord> getPart(String idsParam) throws JSONException, IOException{
        List<VocabWord> result = new ArrayList<>();

        if(idsParam.isEmpty()){
            return result;
        } else {
            Response response = getService().getVocabWords(token, 19101810, idsParam);
            Type listType = new TypeToken<List<VocabWord>>() {
            }.getType();

            try {
                InputStream is = response.getBody().in();
                JSONArray json = new JSONArray(ResponseUtil.getStringFromInputStream(is));

                result = new GsonBuilder().registerTypeAdapter(VocabWord.class, new VocabWordDeserializer())
                        .create().fromJson(json.toString(), listType);
            } catch (JSONException | IOException e){
                Log.e(VocabWordForContentRequest.class.getSimpleName(),e.getMessage(),e);
                LogsUtil.getInstance().log("VocabWordForContentRequest-> " + ResponseUtil.getStringFromInputStream(response.getBody().in()),false);
                throw e;
            }

        }

        return result;
    }
}
