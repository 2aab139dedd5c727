package by.soldalio.translating.service.query.net.rest;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Query;

/**
 * Vocabulary words and word groups for comma-separated server ids; the raw Response is parsed by
 * the caller.
 */
public interface VocabWordRestService {

    @GET("/api/cmd/?cmd=getVocabWords")
    Response getVocabWords(@Header("Authorization") String signature,
                           @Header("version") int appVersion,
                           @Query("ids") String ids);

    @GET("/api/cmd/?cmd=getVocabWordsGroups")
    Response getVocabWordsGroups(@Header("Authorization") String signature,
                                 @Header("version") int appVersion,
                                 @Query("ids") String ids);
}
