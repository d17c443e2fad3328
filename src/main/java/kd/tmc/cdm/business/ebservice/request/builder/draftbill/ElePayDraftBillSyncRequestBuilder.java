/*
 * Builds the bank request that asks for the state of an earlier payable-side batch. The header is
 * tagged queryNotePayable and the body carries the batch id from the data source.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.IEleDraftBillRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * 电票付款状态同步 req构造
 */
public class ElePayDraftBillSyncRequestBuilder extends AbstractEleDraftBillRequestBuilder {

    public ElePayDraftBillSyncRequestBuilder(IEleDraftBillRequestDataSource dataSource) {
        super(dataSource);
    }

    @Override
    public EBRequest buildRequest() {
        return buildRequest("queryNotePayable", "queryNotePayable", getDataSource().getSyncRequestBody());
    }
}
