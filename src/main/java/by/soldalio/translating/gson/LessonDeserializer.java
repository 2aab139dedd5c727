/*
 * Builds a Lesson from JSON. id, pos and name are required, and the lesson_id key is stored as the
 * week number. Each element of the content array is deserialized through the context, so the
 * calling Gson's LessonContent adapter builds it, and array order is kept. The lesson starts
 * hidden.
 */
package by.soldalio.translating.gson;

import by.soldalio.translating.dao.model.Lesson;
import by.soldalio.translating.dao.model.LessonContent;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class LessonDeserializer implements JsonDeserializer<Lesson> {

    public static final String KEY_ID = "id";
    public static final String KEY_POS = "pos";
    public static final String KEY_NAME = "name";
    public static final String KEY_LESSON_ID = "lesson_id";
    public static final String KEY_CONTENT = "content";

    @Override
    public Lesson deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();

        Lesson lesson = new Lesson();

        lesson.setServerId(object.get(KEY_ID).getAsLong());
        lesson.setPos(object.get(KEY_POS).getAsInt());
        lesson.setWeekNumber(object.get(KEY_LESSON_ID).getAsInt());
        lesson.setName(object.get(KEY_NAME).getAsString());

        // getAsJsonArray returns null when the key is missing, and the loop below then throws.
        JsonArray content = object.getAsJsonArray(KEY_CONTENT);
        lesson.setLessonContents(new ArrayList<>());

        for (JsonElement element : content) {
            LessonContent lessonContent = context.deserialize(element, LessonContent.class);
            lesson.getLessonContents().add(lessonContent);
        }
        lesson.setVisible(false);
        return lesson;
    }
}
