/*
 * Builds a SentenceEng from JSON, reading its ids, Russian sentence id, text value, conformity,
 * mp3 id and split array. Each split is deserialized through the context and tagged with this
 * sentence's server id. Any exception while reading, such as a missing key or a wrong type, is
 * logged with the raw JSON, and the method returns null instead of throwing, so callers must check
 * for null as SentenceGroupDeserializer does.
 */
package by.soldalio.translating.gson;

import android.util.Log;

import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceSplit;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SentenceEngDeserializer implements JsonDeserializer<SentenceEng> {

    private static final String KEY_ID = "id";
    private static final String KEY_ID_2 = "id2";
    private static final String KEY_RUS = "rus";
    private static final String KEY_VALUE = "value";
    private static final String KEY_CONFORMITY = "conformity";
    private static final String KEY_MP3_ID = "mp3_id";
    private static final String KEY_SPLIT = "split";

    @Override
    public SentenceEng deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        SentenceEng eng = new SentenceEng();

        JsonObject object = json.getAsJsonObject();
        try {
            eng.setServerId(object.get(KEY_ID).getAsLong());
            // id2 is read as a string while id is read as a long.
            eng.setServerId2(object.get(KEY_ID_2).getAsString());
            eng.setRusId(object.get(KEY_RUS).getAsLong());
            eng.setValue(object.get(KEY_VALUE).getAsString());
            eng.setConformity(object.get(KEY_CONFORMITY).getAsLong());
            eng.setMp3Id(object.get(KEY_MP3_ID).getAsLong());

            JsonArray splits = object.getAsJsonArray(KEY_SPLIT);
            eng.setSplits(new ArrayList<>());
            for (JsonElement split : splits) {
                SentenceSplit sentenceSplit = context.deserialize(split, SentenceSplit.class);
                // Runs after setServerId above, so each split links back to its parent through
                // that server id.
                sentenceSplit.setEngServerId(eng.getServerId());
                eng.getSplits().add(sentenceSplit);
            }
        } catch (Exception e) {
            Log.e(SentenceEngDeserializer.class.getSimpleName(), object.toString());
            eng = null;
            new Throwable(e);
        }
        return eng;
    }
}
