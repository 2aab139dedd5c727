/*
 * Declares the Retrofit 1 payment and account API, in which every call goes to /api/cmd/ and the
 * operation is named by cmd. All methods except getToken send an Authorization header and an int
 * version header. The other values go as query parameters or form fields. Calls are synchronous
 * and return the converted response types, except savePay, which returns the raw Response.
 */
package by.soldalio.translating.service.query.net.rest;

import by.soldalio.translating.service.response.CountCode;
import by.soldalio.translating.service.response.GCode;
import by.soldalio.translating.service.response.GetCode;
import by.soldalio.translating.service.response.GetInfo;
import by.soldalio.translating.service.response.GetPaidWeek;
import by.soldalio.translating.service.response.GetWordsExeption;
import by.soldalio.translating.service.response.SetTime;
import by.soldalio.translating.service.response.Token;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

public interface PayRestService {


    /**
     * Sends the device code and push code and returns the paid-week data.
     */
    @GET("/api/cmd/")
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json; charset=utf-8"
    })
    GetPaidWeek getWeeksPayd(@Header("Authorization") String signature,
                             @Header("version") int appVersion,
                             @Query("cmd") String cmd,
                             @Query("deviceCode") String deviceCode,
                             @Query("pushCode") String push);

    /**
     * The parameter named email is sent as deviceCode, because only the annotation names reach the
     * request.
     */
    @GET("/api/cmd/")
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json; charset=utf-8"
    })
    GetCode getUrl(@Header("Authorization") String signature,
                   @Header("version") int appVersion,
                   @Query("cmd") String cmd,
                   @Query("deviceCode") String email,
                   @Query("weekId") int id);

    /**
     * code is sent as partnerCode and phone as deviceCode, together with the week id.
     */
    @GET("/api/cmd/")
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json; charset=utf-8"
    })
    GetCode checkCode(@Header("Authorization") String signature,
                      @Header("version") int appVersion,
                      @Query("cmd") String cmd,
                      @Query("partnerCode") String code,
                      @Query("deviceCode") String phone,
                      @Query("weekId") int id);

    /**
     * These responseData and signature query values are separate from the Authorization header
     * signature.
     */
    @GET("/api/cmd/")
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json; charset=utf-8"
    })
    GetCode checkPay(@Header("Authorization") String signature,
                     @Header("version") int appVersion,
                     @Query("cmd") String cmd,
                     @Query("deviceCode") String phone,
                     @Query("responseData") String data,
                     @Query("signature") String sign);

    /**
     * This call and getCode carry no Accept or Content-Type headers, unlike the JSON-declared
     * calls.
     */
    @GET("/api/cmd/")
    CountCode getCodeCount(@Header("Authorization") String signature,
                           @Header("version") int appVersion,
                           @Query("cmd") String cmd,
                           @Query("deviceCode") String deviceCode);

    @GET("/api/cmd/")
    GCode getCode(@Header("Authorization") String signature,
                  @Header("version") int appVersion,
                  @Query("cmd") String cmd,
                  @Query("deviceCode") String deviceCode);

    /**
     * cmd is fixed in the path's query string, and no Authorization or version header is sent; the
     * device number, OS version and name go as form fields.
     */
    @FormUrlEncoded
    @POST("/api/cmd/?cmd=get_token")
    Token getToken(@Field("number") String deviceId,
                   @Field("version") String osVersion,
                   @Field("name") String deviceName);

    /**
     * Here cmd travels as a form field in the body, not in the URL, and the timestamp is sent as a
     * string.
     */
    @FormUrlEncoded
    @POST("/api/cmd/")
    SetTime saveTime(@Header("Authorization") String signature,
                     @Header("version") int appVersion,
                     @Field("cmd") String cmd,
                     @Field("deviceCode") String deviceCode,
                     @Field("timestamp") String timestamp);

    /**
     * cmd goes in the URL while the other values are form fields. The raw Response leaves status
     * and body handling to the caller.
     */
    @FormUrlEncoded
    @POST("/api/cmd/")
    Response savePay(@Header("Authorization") String signature,
                        @Header("version") int appVersion,
                        @Query("cmd") String cmd,
                        @Field("deviceCode") String deviceCode,
                        @Field("partnerCode") String code,
                        @Field("paymentType") String type);

    /**
     * Returns the same GetPaidWeek type as getWeeksPayd.
     */
    @GET("/api/cmd/")
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json; charset=utf-8"
    })
    GetPaidWeek cancelPay(@Header("Authorization") String signature,
                          @Header("version") int appVersion,
                          @Query("cmd") String cmd,
                          @Query("deviceCode") String deviceCode);

    /**
     * The parameter named deviceCode is sent as "ids".
     */
    @GET("/api/cmd/")
    GetInfo getInfo(@Header("Authorization") String signature,
                    @Header("version") int appVersion,
                    @Query("cmd") String cmd,
                    @Query("ids") String deviceCode);

    /**
     * lastUpdate is a long query value that the caller passes in.
     */
    @GET("/api/cmd/")
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json; charset=utf-8"
    })
    GetWordsExeption getWordsExeption(@Header("Authorization") String signature,
                                      @Header("version") int appVersion,
                                      @Query("cmd") String cmd,
                                      @Query("lastUpdate") long lastUpdate);
}
