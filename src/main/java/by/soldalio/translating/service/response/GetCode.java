package by.soldalio.translating.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The result is a payment link; a non-null error means the server refused the request.
 */
public class GetCode extends BaseResponse<String> {

    @Expose
    @SerializedName("error")
    private String error;

    public String getError() {
        return error;
    }
}
