/*
 * Gson model holding api and build versions, an update value and a list of strings, each with a
 * getter and setter.
 */
package by.soldalio.translating.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GetWordsExeption {

    @Expose
    @SerializedName("api_ver")
    private String apiVer;
    @Expose
    @SerializedName("build_version")
    private int buildVersion;
    @Expose
    @SerializedName("update")
    private long update;
    /**
     * return is a Java keyword, so the JSON key return is bound to the field words instead.
     */
    @Expose
    @SerializedName("return")
    private List<String> words = new ArrayList<>();

    public int getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(final int buildVersion) {
        this.buildVersion = buildVersion;
    }

    public List<String> getWords() {
        return words;
    }

    /**
     * Stores the given list reference without copying, and getWords hands out the same live list,
     * so callers that change it change this object.
     */
    public void setWords(final List<String> words) {
        this.words = words;
    }

    public long getUpdate() {
        return update;
    }

    public void setUpdate(final long update) {
        this.update = update;
    }

    public String getApiVer() {
        return apiVer;
    }

    public void setApiVer(final String apiVer) {
        this.apiVer = apiVer;
    }

}
