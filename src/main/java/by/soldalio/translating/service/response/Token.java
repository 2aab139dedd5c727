/*
 * Gson model read from JSON with api_ver and token keys; only token has a getter, and it returns
 * null when the key is missing.
 */
package by.soldalio.translating.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Token {

    @Expose
    @SerializedName("api_ver")
    private String apiVer;
    @Expose
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
