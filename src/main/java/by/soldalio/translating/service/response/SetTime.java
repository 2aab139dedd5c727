/*
 * Response model extending BaseResponse<String> with a boolean under return, an affected_rows
 * count and a nested payment_status read as GetPaidWeek, whose values it forwards.
 */
package by.soldalio.translating.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SetTime extends BaseResponse<String> {

    @Expose
    @SerializedName("return")
    private Boolean date;

    @Expose
    @SerializedName("affected_rows")
    private int affectedRows;

    @Expose
    @SerializedName("payment_status")
    private GetPaidWeek status = null;

    /**
     * Each of the four getters returns false or 0L when payment_status is absent or its value is
     * null, so none of them returns null.
     */
    public Boolean getTestIsFinished() {
        return status != null && status.getTestIsFinished() != null ? status.getTestIsFinished() : false;
    }

    public Boolean getPeriodIsFinished() {
        return status != null && status.getPeriodIsFinished() != null ? status.getPeriodIsFinished() : false;
    }

    public Long getDateEnd() {
        return status != null && status.getDateEnd() != null ? status.getDateEnd() : 0L;
    }

    public Long getTestDateEnd() {
        return status != null && status.getTestDateEnd() != null ? status.getTestDateEnd() : 0L;
    }
}
