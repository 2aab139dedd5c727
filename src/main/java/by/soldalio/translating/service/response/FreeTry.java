/*
 * Gson model holding a start time and a string week id, with getters and setters.
 */
package by.soldalio.translating.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FreeTry {

    @Expose
    @SerializedName("timeStarted")
    private long timeStarted;
    @Expose
    @SerializedName("weekId")
    private String weekId;

    public String getWeekId() {
        return weekId;
    }

    public void setWeekId(String weekId) {
        this.weekId = weekId;
    }

    /**
     * Returns the long timeStarted despite the is prefix; it stays 0 when the JSON lacks the key.
     */
    public long isTimeStarted() {
        return timeStarted;
    }

    public void setTimeStarted(long timeStarted) {
        this.timeStarted = timeStarted;
    }

}
