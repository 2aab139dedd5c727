/*
 * Maps a JSON object with id, topic_id, name and examples_id onto a VocabWordGroup; each key is
 * required, so a missing one makes its getAs call throw.
 */
package by.soldalio.translating.gson;

import by.soldalio.translating.dao.model.VocabWordGroup;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class VocabWordGroupDeserializer implements JsonDeserializer<VocabWordGroup> {
    private static final String KEY_NAME = "name";
    private static final String KEY_ID = "id";
    private static final String KEY_TOPIC_ID = "topic_id";
    private static final String KEY_EXAMPLES_ID = "examples_id";

    @Override
    public VocabWordGroup deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();
        VocabWordGroup result = new VocabWordGroup();
        result.setServerId(jsonObject.get(KEY_ID).getAsLong());
        result.setTopicId(jsonObject.get(KEY_TOPIC_ID).getAsLong());
        result.setName(jsonObject.get(KEY_NAME).getAsString());
        // examples_id is read with getAsString and stored unchanged, not split into ids as
        // SentenceRusDeserializer does with its "eng" array.
        result.setExamplesIdArrayStr(jsonObject.get(KEY_EXAMPLES_ID).getAsString());
        return result;
    }
}
