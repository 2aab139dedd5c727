/*
 * Builds a SentenceGroup from JSON. id, topic id and name are required. The sentences_rus and
 * sentences_eng arrays are each deserialized element by element through the context into two
 * lists, in array order. Russian entries are added as returned. English entries that come back
 * null, as SentenceEngDeserializer returns for any entry it fails to read, are dropped, so one bad
 * English sentence does not fail the whole group.
 */
package by.soldalio.translating.gson;

import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceGroup;
import by.soldalio.translating.dao.model.SentenceRus;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SentenceGroupDeserializer implements JsonDeserializer<SentenceGroup> {

    private static final String KEY_ID = "id";
    private static final String KEY_TOPIC_ID = "topic_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_SENTENCES_RUS = "sentences_rus";
    private static final String KEY_SENTENCES_ENG = "sentences_eng";

    @Override
    public SentenceGroup deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();

        SentenceGroup sentence = new SentenceGroup();
        sentence.setServerId(object.get(KEY_ID).getAsLong());
        sentence.setTopicId(object.get(KEY_TOPIC_ID).getAsLong());
        sentence.setName(object.get(KEY_NAME).getAsString());

        // Both arrays are required: a missing key gives null and the for-each loop throws a
        // NullPointerException.
        JsonArray rusSentences = object.getAsJsonArray(KEY_SENTENCES_RUS);
        sentence.setSentenceRusList(new ArrayList<>());
        for (JsonElement rusSentence : rusSentences) {

            SentenceRus sentenceRus = context.deserialize(rusSentence, SentenceRus.class);
            sentence.getSentenceRusList().add(sentenceRus);
        }

        JsonArray engSentences = object.getAsJsonArray(KEY_SENTENCES_ENG);
        sentence.setSentenceEngList(new ArrayList<>());
        for (JsonElement engSentence : engSentences) {
            SentenceEng sentenceEng = context.deserialize(engSentence, SentenceEng.class);
            if (sentenceEng != null) {
                sentence.getSentenceEngList().add(sentenceEng);
            }
        }
        return sentence;
    }

}
