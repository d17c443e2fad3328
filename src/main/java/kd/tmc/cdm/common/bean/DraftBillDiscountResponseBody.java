package kd.tmc.cdm.common.bean;

import java.util.ArrayList;
import java.util.List;

/** Response body of a discount trial calculation. */
public class DraftBillDiscountResponseBody {
    private List<EleBillDiscountCalDetail> details = new ArrayList<>();

    public List<EleBillDiscountCalDetail> getDetails() {
        return details;
    }

    public void setDetails(List<EleBillDiscountCalDetail> details) {
        this.details = details;
    }
}
