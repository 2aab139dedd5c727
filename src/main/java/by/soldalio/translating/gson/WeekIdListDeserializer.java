package by.soldalio.translating.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a JSON array of week objects into ids: [{"id":1},{"id":4}] becomes [1, 4]. An empty array
 * gives an empty list.
 */
public class WeekIdListDeserializer implements JsonDeserializer<List<Integer>> {
    /**
     * Gson invokes this call-back method during deserialization when it encounters a field of the
     * specified type.
     *
     * @param json    The Json data being deserialized
     * @param typeOfT The type of the Object to deserialize to
     * @return a deserialized object of the specified type typeOfT
     */
    @Override
    public List<Integer> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonArray jsonArray = json.getAsJsonArray();
        List<Integer> list = new ArrayList<>();
        for (JsonElement element : jsonArray) {
            // Goes through the context, so each element is read by the adapter the Gson instance
            // has for Integer, such as WeekIdDeserializer.
            Integer weekId = context.deserialize(element, Integer.class);
            list.add(weekId);
        }
        return list;
    }
}
