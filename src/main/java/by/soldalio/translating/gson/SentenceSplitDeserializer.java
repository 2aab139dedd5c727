/*
 * Reads a SentenceSplit from a positional JSON array rather than an object: word, number position,
 * mp3 id, comment and type string sit at indexes 0 to 4. The array needs at least five elements in
 * exactly that order, or get throws.
 */
package by.soldalio.translating.gson;

import by.soldalio.translating.dao.model.SentenceSplit;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class SentenceSplitDeserializer implements JsonDeserializer<SentenceSplit> {

    /**
     * Array indexes for each field; changing one changes which element feeds which setter.
     */
    private final static int POSITION_WORD = 0;
    private final static int POSITION_NUMBER_POSITION = 1;
    private final static int POSITION_MP3_ID = 2;
    private final static int POSITION_COMMENT = 3;
    private final static int POSITION_TYPE_STR = 4;

    @Override
    public SentenceSplit deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonArray jsonArray = json.getAsJsonArray();
        SentenceSplit result = new SentenceSplit();
        result.setWord(jsonArray.get(POSITION_WORD).getAsString());
        result.setNumberPosition(jsonArray.get(POSITION_NUMBER_POSITION).getAsInt());
        result.setMp3Id(jsonArray.get(POSITION_MP3_ID).getAsLong());
        result.setComment(jsonArray.get(POSITION_COMMENT).getAsString());
        result.setTypeStr(jsonArray.get(POSITION_TYPE_STR).getAsString());
        return result;
    }
}
