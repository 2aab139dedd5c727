/*
 * Gson response model with client-code and discount counters plus code strings read from JSON; it
 * exposes getters only.
 */
package by.soldalio.translating.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Code {

    @Expose
    @SerializedName("count_clientCode")
    private int countClientCode;
    @Expose
    @SerializedName("discount_now")
    private int discountNow;
    @Expose
    @SerializedName("used_discout")
    private int usedВiscout;
    @Expose
    @SerializedName("code")
    private String code;
    /**
     * forPay is an Integer, so it is null when the key is absent, unlike the int fields, which
     * read 0.
     */
    @Expose
    @SerializedName("for_pay")
    private Integer forPay;
    @Expose
    @SerializedName("usedCode")
    private String usedCode;

    public int getUsedВiscout() {
        return usedВiscout;
    }

    public int getDiscountNow() {
        return discountNow;
    }


    public int getCount() {
        return countClientCode;
    }

    public String getCode() {
        return code;
    }

    /**
     * True both for a missing code (null) and for an empty string.
     */
    public boolean isCodeNotGen() {
        return code == null || code.isEmpty();
    }

    public Integer getForPay() {
        return forPay;
    }

    public String getUsedCode() {
        return usedCode;
    }
}
