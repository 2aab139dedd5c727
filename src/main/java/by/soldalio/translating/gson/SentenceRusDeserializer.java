/*
 * Gson deserializer that turns a JSON object into a SentenceRus, copying id, group, value, text
 * and topic_id by key and flattening the "eng" array of numbers into one comma-separated string.
 * Each key is read with get(...) and no presence check, so a missing key yields null and the
 * following getAs call throws.
 */
package by.soldalio.translating.gson;

import by.soldalio.translating.dao.model.SentenceRus;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class SentenceRusDeserializer implements JsonDeserializer<SentenceRus> {
    private final static String KEY_ID = "id";
    private final static String KEY_TOPIC_ID = "topic_id";
    private final static String KEY_GROUP = "group";
    private final static String KEY_VALUE = "value";
    private final static String KEY_TEXT = "text";
    private final static String KEY_ENG = "eng";


    @Override
    public SentenceRus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();
        SentenceRus result = new SentenceRus();

        result.setServerId(jsonObject.get(KEY_ID).getAsLong());
        result.setGroupId(jsonObject.get(KEY_GROUP).getAsLong());
        result.setValue(jsonObject.get(KEY_VALUE).getAsString());
        result.setText(jsonObject.get(KEY_TEXT).getAsString());
        result.setTopicId(jsonObject.get(KEY_TOPIC_ID).getAsLong());
        JsonArray array = jsonObject.getAsJsonArray(KEY_ENG);
        StringBuilder builder = new StringBuilder();
        for (JsonElement element : array) {
            // Each id gets a leading comma, so an array [3, 7] builds ",3,7".
            builder.append("," + element.getAsLong());
        }
        // replaceFirst removes only that first comma, giving "3,7"; an empty array leaves ""
        // stored.
        result.setEngArrStr(builder.toString().replaceFirst(",", ""));
        return result;
    }
}
