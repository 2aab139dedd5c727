package by.soldalio.translating.service.request.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One week of the course list. freeTry is a primitive int, so a missing key reads as 0.
 */
public class WeekItem {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("pos")
    @Expose
    private Integer pos;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("freeTry")
    @Expose
    private int freeTry;

    public Integer getId() {
        return id;
    }

    public Integer getPos() {
        return pos;
    }

    public String getName() {
        return name;
    }

    public int getFreeTry() {
        return freeTry;
    }
}
