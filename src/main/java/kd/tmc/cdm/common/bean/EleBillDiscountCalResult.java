/*
 * Outcome of a discount trial calculation for a trade bill (EleBillDiscountHelper): a success
 * flag, the message of a failed check and the calculated details.
 */
package kd.tmc.cdm.common.bean;

import java.util.List;

public class EleBillDiscountCalResult {
    private Boolean successFlg;
    private String responseMsg;
    private List<EleBillDiscountCalDetail> details;

    public Boolean getSuccessFlg() {
        return successFlg;
    }

    public void setSuccessFlg(Boolean successFlg) {
        this.successFlg = successFlg;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public List<EleBillDiscountCalDetail> getDetails() {
        return details;
    }

    public void setDetails(List<EleBillDiscountCalDetail> details) {
        this.details = details;
    }
}
