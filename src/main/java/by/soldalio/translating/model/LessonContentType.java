/*
 * Kinds of lesson content, each mapped by @SerializedName to its JSON code: "sim", "html" and
 * "ex1" to "ex8".
 */
package by.soldalio.translating.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum  LessonContentType {
    /**
     * UNKNOWN and EX9 have no annotation, so Gson matches them by constant name; an unknown JSON
     * string gives null, not UNKNOWN.
     */
    UNKNOWN,
    @SerializedName("sim")
    @Expose
    SIM,
    @SerializedName("html")
    @Expose
    HTML,
    @SerializedName("ex1")
    @Expose
    EX1,
    @SerializedName("ex2")
    @Expose
    EX2,
    @SerializedName("ex3")
    @Expose
    EX3,
    @SerializedName("ex4")
    @Expose
    EX4,
    @SerializedName("ex5")
    @Expose
    EX5,
    @SerializedName("ex6")
    @Expose
    EX6,
    @SerializedName("ex7")
    @Expose
    EX7,
    @SerializedName("ex8")
    @Expose
    EX8,
    EX9
}
