/*
 * Response body of a discount trial calculation, parsed from the bank-enterprise service's JSON
 * answer: one detail per draft with its computed interest and discount amount.
 */
package kd.tmc.cdm.common.bean;

import java.util.ArrayList;
import java.util.List;

public class DraftBillDiscountResponseBody {
    private List<EleBillDiscountCalDetail> details = new ArrayList<>();

    public List<EleBillDiscountCalDetail> getDetails() {
        return details;
    }

    public void setDetails(List<EleBillDiscountCalDetail> details) {
        this.details = details;
    }
}
