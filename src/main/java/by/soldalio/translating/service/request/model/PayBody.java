/*
 * Request body that Gson writes as JSON under the keys deviceCode, partnerCode, paymentType and
 * weekId, with a plain getter and setter for each field.
 */
package by.soldalio.translating.service.request.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PayBody {

    @SerializedName("deviceCode")
    @Expose
    private String deviceCode;
    @SerializedName("partnerCode")
    @Expose
    private String partnerCode;
    @SerializedName("paymentType")
    @Expose
    private String paymentType;
    /**
     * weekId is a primitive int, so it is 0 until set and is always written. The String fields
     * stay null until set, and Gson skips null fields unless it is configured to serialize them.
     */
    @SerializedName("weekId")
    @Expose
    private int weekId;

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getPartnerCode() {
        return partnerCode;
    }

    public void setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public int getWeekId() {
        return weekId;
    }

    public void setWeekId(int weekId) {
        this.weekId = weekId;
    }
}
