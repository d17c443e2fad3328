/*
 * Builds the bank request for a payable-side operation (issue, accept, remit register, cancel, ...).
 * The header is tagged notePayable with the operation as sub type; the body lists the drafts.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.IEleDraftBillRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * 电票付款操作 req构造
 */
public class ElePayDraftBillOpRequestBuilder extends AbstractEleDraftBillRequestBuilder {

    public ElePayDraftBillOpRequestBuilder(IEleDraftBillRequestDataSource dataSource) {
        super(dataSource);
    }

    @Override
    public EBRequest buildRequest() {
        return buildRequest("notePayable", getDataSource().getSubBizTypeOp(), getDataSource().getPayableOpRequest());
    }
}
