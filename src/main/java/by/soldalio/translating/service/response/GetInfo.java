/*
 * Gson model holding api_ver and a result map from week-id strings to WeekInfo. The map starts
 * empty, so a missing result key leaves an empty map.
 */
package by.soldalio.translating.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class GetInfo {

    @Expose
    @SerializedName("api_ver")
    private String apiVer;
    @Expose
    @SerializedName("result")
    private HashMap<String, WeekInfo> result = new HashMap<>();

    public HashMap<String, WeekInfo> getResult() {
        return result;
    }

    /**
     * Looks the week up by its decimal string, so 5 reads key "5"; gives null when that key is
     * absent.
     */
    public WeekInfo getInfo(final Integer weekId) {
        return result.get(weekId.toString());
    }

    public void setResult(HashMap<String, WeekInfo> result) {
        this.result = result;
    }

    public String getApiVer() {
        return apiVer;
    }


    public void setApiVer(String apiVer) {
        this.apiVer = apiVer;
    }

}
