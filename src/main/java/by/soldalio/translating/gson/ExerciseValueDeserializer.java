/*
 * Builds an ExerciseValue from a JSON object by copying its required source, group and desc
 * fields, then marks it not started, in both current and old status, with no completed words. A
 * missing key makes get return null, so the following getAs call throws a NullPointerException.
 */
package by.soldalio.translating.gson;

import by.soldalio.translating.dao.model.ExerciseValue;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class ExerciseValueDeserializer implements JsonDeserializer<ExerciseValue> {

    private static final String KEY_SOURCE = "source";
    private static final String KEY_GROUP = "group";
    private static final String KEY_DESC = "desc";

    @Override
    public ExerciseValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)  {
        JsonObject object = json.getAsJsonObject();
        ExerciseValue exerciseValue = new ExerciseValue();

        exerciseValue.setSource(object.get(KEY_SOURCE).getAsString());
        exerciseValue.setGroup(object.get(KEY_GROUP).getAsLong());
        exerciseValue.setDesc(object.get(KEY_DESC).getAsString());
        exerciseValue.setStatus(ExerciseValue.Status.NOT_STARTED);
        exerciseValue.setCompleteWordCount(0);

        exerciseValue.setStatus(ExerciseValue.Status.NOT_STARTED);
        exerciseValue.setStatusOld(ExerciseValue.Status.NOT_STARTED.name());
        return exerciseValue;
    }
}
