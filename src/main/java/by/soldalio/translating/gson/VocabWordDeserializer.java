/*
 * Builds a VocabWord from a JSON object by key. Ten keys are required and read without a presence
 * check, so a missing one makes the getAs call throw. correct_attempt and last_correct_character
 * are optional: they are set only when present, and otherwise the VocabWord keeps whatever value
 * its constructor gave. The key constants are public, so other code can reuse the same JSON names.
 */
package by.soldalio.translating.gson;

import by.soldalio.translating.dao.model.VocabWord;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class VocabWordDeserializer implements JsonDeserializer<VocabWord> {
    public static final String KEY_ID = "id";
    /**
     * The "lesson_id" key is what feeds setLessonId.
     */
    public static final String KEY_WEEK_NUMBER = "lesson_id";
    public static final String KEY_RUS = "rus";
    public static final String KEY_ENG = "eng";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_MP3_ID = "mp3_id";
    public static final String KEY_IMG_ID = "img_id";
    /**
     * "isImage" is read with getAsInt, so it must arrive as a number or numeric string such as 0
     * or 1; a JSON boolean fails to parse.
     */
    public static final String KEY_IMAGE = "isImage";
    public static final String KEY_TRANSCRIPTION = "transcription";
    public static final String KEY_CORRECT_ATTEMPT = "correct_attempt";
    public static final String KEY_LAST_CORRECT_CHARACTER = "last_correct_character";

    /**
     * Gson invokes this call-back method during deserialization when it encounters a field of the
     * specified type.
     *
     * @param json    The Json data being deserialized
     * @param typeOfT The type of the Object to deserialize to
     * @return a deserialized object of the specified type typeOfT
     */
    @Override
    public VocabWord deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();
        VocabWord result = new VocabWord();
        result.setServerId(jsonObject.get(KEY_ID).getAsLong());
        result.setLessonId(jsonObject.get(KEY_WEEK_NUMBER).getAsLong());
        result.setRussian(jsonObject.get(KEY_RUS).getAsString());
        result.setEnglish(jsonObject.get(KEY_ENG).getAsString());
        result.setSource(jsonObject.get(KEY_SOURCE).getAsString());
        // mp3_id is stored through setMediaId and img_id through setImageId.
        result.setMediaId(jsonObject.get(KEY_MP3_ID).getAsLong());
        result.setImageId(jsonObject.get(KEY_IMG_ID).getAsLong());
        result.setLevel(jsonObject.get(KEY_LEVEL).getAsInt());
        result.setIsImage(jsonObject.get(KEY_IMAGE).getAsInt());
        result.setTranscription(jsonObject.get(KEY_TRANSCRIPTION).getAsString());
        {
            // The has() guard lets older or shorter payloads omit this key without failing, unlike
            // the required keys above.
            if (jsonObject.has(KEY_CORRECT_ATTEMPT))
                result.setCorrectAttempts(jsonObject.get(KEY_CORRECT_ATTEMPT).getAsInt());
        }
        {
            if (jsonObject.has(KEY_LAST_CORRECT_CHARACTER))
                result.setLastCorrectCharacter(jsonObject.get(KEY_LAST_CORRECT_CHARACTER).getAsInt());
        }
        return result;
    }
}
