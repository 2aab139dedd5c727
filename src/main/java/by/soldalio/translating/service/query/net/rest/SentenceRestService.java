package by.soldalio.translating.service.query.net.rest;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Query;

/**
 * Sentence groups, one group id per call; the raw Response is parsed by the caller.
 */
public interface SentenceRestService {

    @GET("/api/cmd/?cmd=getSentencesGroup")
    Response getSentencesGroup(@Header("Authorization") String signature,
                               @Header("version") int appVersion,
                               @Query("ids") String group);
}
