/*
 * Builds a LessonContent from a JSON object. Order is required, and type is parsed into a
 * LessonContentType when present. When value is present, it becomes an ExerciseValue whose shape
 * depends on that type, and the content starts hidden, not at the end, with a max count of zero.
 * Types EX1 to EX7 read the value as an ExerciseValue, SIM reads it as a comma-separated integer
 * list, and any other type reads an HTML model with text, audio and video flags and a source.
 */
package by.soldalio.translating.gson;

import android.text.TextUtils;

import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.model.HtmlModel;
import by.soldalio.translating.model.LessonContentType;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LessonContentDeserializer implements JsonDeserializer<LessonContent> {

    public static final String KEY_ORDER = "order";
    public static final String KEY_TYPE = "type";
    public static final String KEY_VALUE = "value";

    @Override
    public LessonContent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        LessonContent lessonContent = new LessonContent();

        lessonContent.setOrder(object.get(KEY_ORDER).getAsInt());
        // A new Gson has no registered type adapters, so the type and the EX1 to EX7 values are
        // parsed by Gson's default reflection.
        Gson gson = new Gson();
        if (object.has(KEY_TYPE)) {

            LessonContentType lessonContentType = gson.fromJson(object.get(KEY_TYPE), LessonContentType.class);
            if (lessonContentType != null) {
                lessonContent.setLessonContentType(lessonContentType);
            }
        }

        initContent(lessonContent, object, gson);
        return lessonContent;
    }

    private void initContent(LessonContent lessonContent, JsonObject object, Gson gson) {
        if (object.has(KEY_VALUE)) {
            JsonElement jsonElement = object.get(KEY_VALUE);
            lessonContent.setMaxCount(0);

            lessonContent.setValue(initExerciseValue(lessonContent, jsonElement, gson));
            lessonContent.setVisible(false);
            lessonContent.setInTheEnd(false);
        }
    }

    private ExerciseValue initExerciseValue(LessonContent lessonContent, JsonElement jsonElement, Gson gson) {

        ExerciseValue value = new ExerciseValue();
        // Switching on a null enum throws a NullPointerException, so a value needs a type that
        // parsed to a non-null constant.
        switch (lessonContent.getLessonContentType()) {
            case EX1:
            case EX2:
            case EX3:
            case EX4:
            case EX5:
            case EX6:
            case EX7:
                value = gson.fromJson(jsonElement, ExerciseValue.class);
                break;
            case SIM:
                value.setSIMValue(parseSIMValue(jsonElement));
                break;
            default:
                HtmlModel model = new Gson().fromJson(jsonElement, HtmlModel.class);
                value.setText(model.getHtml());
                // isAudio and isVideo arrive as strings and must hold integers, or parseInt throws
                // a NumberFormatException.
                value.setIsAudio(Integer.parseInt(model.getIsAudio()));
                value.setIsVideo(Integer.parseInt(model.getIsVideo()));
                value.setSrc(model.getSrc());
                break;
        }
        // Applied after the switch, so these also overwrite whatever Gson read for EX1 to EX7.
        value.setCompleteWordCount(0);
        value.setStatus(ExerciseValue.Status.NOT_STARTED);
        return value;
    }

    /**
     * E.g. "3,5,8" gives [3, 5, 8] and an empty string gives an empty list; a space around a
     * number makes parseInt throw.
     */
    private List<Integer> parseSIMValue(JsonElement element) {
        String stringValues = element.getAsString();
        List<Integer> result = new ArrayList<>();
        if (!TextUtils.isEmpty(stringValues)) {
            String[] arr = stringValues.split(",");
            for (String s : arr) {
                result.add(Integer.parseInt(s));
            }

        }
        return result;
    }
}
