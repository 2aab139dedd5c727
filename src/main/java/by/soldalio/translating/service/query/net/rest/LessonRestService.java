package by.soldalio.translating.service.query.net.rest;

import by.soldalio.translating.service.request.model.WeekItem;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Query;

/**
 * Weeks and their lessons. No caller gives a cmd, so each method fixes its own in the URL, as
 * PayRestService.getToken does.
 */
public interface LessonRestService {

    @GET("/api/cmd/?cmd=getLessons")
    List<WeekItem> getLessons(@Header("Authorization") String signature,
                              @Header("version") int appVersion);

    @GET("/api/cmd/?cmd=getLessonsForWeek")
    Response getLessonsForWeek(@Header("Authorization") String signature,
                               @Header("version") int appVersion,
                               @Query("weekId") long weekId);
}
