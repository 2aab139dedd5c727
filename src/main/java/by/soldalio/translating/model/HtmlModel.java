/*
 * Plain Gson data holder for an HTML lesson item: html, src, isVideo and isAudio map one-to-one
 * from JSON strings through @SerializedName. @Expose only matters when the Gson instance excludes
 * fields that lack it.
 */
package by.soldalio.translating.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HtmlModel {
    /**
     * isVideo and isAudio stay strings, not booleans, so the JSON text is returned as sent.
     */
    @SerializedName("isVideo")
    @Expose
    private String isVideo;

    public String getIsVideo() {
        return isVideo;
    }

    public void setIsVideo(String isVideo) {
        this.isVideo = isVideo;
    }

    @SerializedName("html")
    @Expose
    private String html;

    @SerializedName("src")
    @Expose
    private String src;

    @SerializedName("isAudio")
    @Expose
    private String isAudio;

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getIsAudio() {
        return isAudio;
    }

    public void setIsAudio(String isAudio) {
        this.isAudio = isAudio;
    }

}
