/*
 * Turns a JSON array into a list of Lesson objects in the same order, handing each element to the
 * context so the calling Gson's Lesson adapter builds it. An empty array gives an empty list; a
 * root that is not an array makes getAsJsonArray throw an IllegalStateException.
 */
package by.soldalio.translating.gson;

import by.soldalio.translating.dao.model.Lesson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LessonListDeserializer implements JsonDeserializer<List<Lesson>> {
    @Override
    public List<Lesson> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonArray array = json.getAsJsonArray();

        List<Lesson> lessons = new ArrayList<>();
        for (JsonElement element : array) {
            lessons.add(context.deserialize(element, Lesson.class));
        }
        return lessons;
    }
}
