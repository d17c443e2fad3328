/*
 * Builds the bank request for a receivable-side operation (sign-in, endorse, discount, pledge, ...).
 * The header is tagged noteReceivable with the operation as sub type; the body lists the drafts.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.IEleDraftBillRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * 电票收票操作 req构造
 */
public class EleDraftBillOpRequestBuilder extends AbstractEleDraftBillRequestBuilder {

    public EleDraftBillOpRequestBuilder(IEleDraftBillRequestDataSource dataSource) {
        super(dataSource);
    }

    @Override
    public EBRequest buildRequest() {
        return buildRequest("noteReceivable", getDataSource().getSubBizTypeOp(), getDataSource().getReceivableOpRequest());
    }
}
