/*
 * Request body of a discount trial calculation sent to the bank-enterprise service: a batch
 * sequence id, the draft count, the interface generation (isNewECDS) and one detail per draft, as
 * EleDraftBillBatchRequestDataSource builds it.
 */
package kd.tmc.cdm.common.bean;

import java.util.List;

public class DraftBillDiscountCalRequestBody {
    private String batchSeqId;
    private int totalCount;
    private String isNewECDS;
    private List<EleBillDiscountCalDetail> details;

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String getIsNewECDS() {
        return isNewECDS;
    }

    public void setIsNewECDS(String isNewECDS) {
        this.isNewECDS = isNewECDS;
    }

    public List<EleBillDiscountCalDetail> getDetails() {
        return details;
    }

    public void setDetails(List<EleBillDiscountCalDetail> details) {
        this.details = details;
    }
}
