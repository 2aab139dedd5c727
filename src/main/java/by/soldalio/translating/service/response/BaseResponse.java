package by.soldalio.translating.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Common envelope of the cmd responses; the subclass fixes the type of the "result" payload.
 */
public class BaseResponse<T> {

    @Expose
    @SerializedName("api_ver")
    private String apiVer;
    @Expose
    @SerializedName("result")
    private T result;

    public T getResult() {
        return result;
    }
}
