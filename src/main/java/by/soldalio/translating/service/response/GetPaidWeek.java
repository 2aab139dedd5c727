/*
 * Payment-status model extending BaseResponse<String> with per-week values, trial and period flags
 * and end times. The initial values leave false, 0 or an empty map for missing keys.
 */
package by.soldalio.translating.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class GetPaidWeek extends BaseResponse<String> {

    @Expose
    @SerializedName("weeks")
    private HashMap<String, Integer> weeks = new HashMap<>();
    @Expose
    @SerializedName("testIsFinished")
    private Boolean testIsFinished = false;
    @Expose
    @SerializedName("periodIsFinished")
    private Boolean periodIsFinished = false;
    @Expose
    @SerializedName("dateEnd")
    private Long dateEnd = 0L;
    @Expose
    @SerializedName("testDateEnd")
    private Long testDateEnd = 0L;
    @Expose
    @SerializedName("now")
    private Long nowDate = 0L;
    /**
     * The JSON key timeStarted fills data, whose Integer keys Gson parses from the object's string
     * keys.
     */
    @Expose
    @SerializedName("timeStarted")
    private HashMap<Integer, Integer> data = new HashMap<>();



    public HashMap<Integer, Integer> getData() {
        return data;
    }

    public Boolean getPeriodIsFinished() {
        return periodIsFinished;
    }

    /**
     * An explicit JSON null replaces the initial false, hence this fallback. The other getters can
     * return null in that case.
     */
    public Boolean getTestIsFinished() {
        return testIsFinished != null ? testIsFinished : false;
    }

    public Long getTestDateEnd() {
        return testDateEnd;
    }

    public Long getDateEnd() {
        return dateEnd;
    }
}
