package by.soldalio.translating.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reduces an object such as {"id": 5, ...} to the Integer 5 and ignores its other fields. Any
 * Integer that Gson reads through this adapter must be such an object.
 */
public class WeekIdDeserializer implements JsonDeserializer<Integer> {
    public static final String KEY_ID = "id";
    /**
     * Gson invokes this call-back method during deserialization when it encounters a field of the
     * specified type.
     *
     * @param json    The Json data being deserialized
     * @param typeOfT The type of the Object to deserialize to
     * @return a deserialized object of the specified type typeOfT
     */
    @Override
    public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();
        // A missing "id" throws NullPointerException.
        return jsonObject.get(KEY_ID).getAsInt();
    }
}
