/*
 * Per-week model holding a count and a list of Info items, whose getters replace null with 0 or an
 * empty list.
 */
package by.soldalio.translating.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class WeekInfo {

    @Expose
    @SerializedName("count")
    private Integer count;

    @Expose
    @SerializedName("data")
    private List<Info> data = new ArrayList<>();

    public Integer getCount() {
        return count == null ? 0 : count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public List<Info> getData() {
        // The fallback list is new and is not kept in data, so items added to it are lost.
        return data == null ? new ArrayList<Info>() : data;
    }

    public void setData(List<Info> data) {
        this.data = data;
    }
}
