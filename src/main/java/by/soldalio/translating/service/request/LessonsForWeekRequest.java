/*
 * Fetches the lessons of one week from the lesson REST service and turns the raw response body
 * into a list of Lesson objects. The body is first parsed as a JSON array. It is then handed to a
 * Gson instance with custom deserializers for the lesson list, lessons, lesson contents and
 * exercise values. A body that is not a JSON array does not fail the request: it is logged and an
 * empty list is returned.
 */
package by.soldalio.translating.service.request;

import android.util.Log;

import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.Lesson;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.gson.ExerciseValueDeserializer;
import by.soldalio.translating.gson.LessonContentDeserializer;
import by.soldalio.translating.gson.LessonDeserializer;
import by.soldalio.translating.gson.LessonListDeserializer;
import by.soldalio.translating.service.query.net.rest.LessonRestService;
import by.soldalio.translating.util.LogsUtil;
import by.soldalio.translating.util.ResponseUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit.client.Response;

public class LessonsForWeekRequest extends RetrofitSpiceRequest<List<Lesson>, LessonRestService> {
    private long mWeekNumber;
    private String token;
    public LessonsForWeekRequest(long weekNumber, String token) {
        super((Class<List<Lesson>>) (Class) List.class, LessonRestService.class);
        this.mWeekNumber = weekNumber;
        this.token = token;
    }

    @Override
    public List<Lesson> loadDataFromNetwork() throws Exception {
        Response response = getService().getLessonsForWeek(token, 19101810, mWeekNumber);
        Type listType = new TypeToken<List<Lesson>>() {
        }.getType();
        // Starts empty so that a JSONException leaves the method returning an empty list rather
        // than null or an exception.
        List<Lesson> weekLessons = new ArrayList<>();

        try {
            InputStream is = response.getBody().in();
            // Parsing through JSONArray first makes a body that is not a JSON array raise
            // JSONException here, before Gson sees it. An IOException from reading the body is not
            // caught and ends the request.
            JSONArray json = new JSONArray(ResponseUtil.getStringFromInputStream(is));
            weekLessons = new GsonBuilder().registerTypeAdapter(ArrayList.class, new LessonListDeserializer())
                    .registerTypeAdapter(Lesson.class, new LessonDeserializer())
                    .registerTypeAdapter(LessonContent.class, new LessonContentDeserializer())
                    .registerTypeAdapter(ExerciseValue.class, new ExerciseValueDeserializer())
                    .create().fromJson(json.toString(), listType);
        } catch (JSONException e) {
            Log.e(LessonsForWeekRequest.class.getSimpleName(),e.getMessage(),e);
            LogsUtil.getInstance().log("LessonsForWeekRequest-> " + ResponseUtil.getStringFromInputStream(response.getBody().in()),false);
        }

        return weekLessons;
    }
}
