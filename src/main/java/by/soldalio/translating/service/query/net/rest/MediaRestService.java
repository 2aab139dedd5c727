package by.soldalio.translating.service.query.net.rest;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Query;

/**
 * Audio and image records for comma-separated server ids; the raw Response is parsed by the caller.
 */
public interface MediaRestService {

    @GET("/api/cmd/?cmd=getMP3List")
    Response getMP3List(@Header("Authorization") String signature,
                        @Header("version") int appVersion,
                        @Query("ids") String ids);

    @GET("/api/cmd/?cmd=getImageList")
    Response getImageList(@Header("Authorization") String signature,
                          @Header("version") int appVersion,
                          @Query("ids") String ids);
}
