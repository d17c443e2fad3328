/*
 * Builds the bank request that asks for the state of an earlier receivable-side batch. The header
 * is tagged queryNoteReceivable and the body carries the batch id from the data source.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.IEleDraftBillRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * 电票收票状态同步 req构造
 */
public class EleDraftBillSyncRequestBuilder extends AbstractEleDraftBillRequestBuilder {

    public EleDraftBillSyncRequestBuilder(IEleDraftBillRequestDataSource dataSource) {
        super(dataSource);
    }

    @Override
    public EBRequest buildRequest() {
        return buildRequest("queryNoteReceivable", "queryNoteReceivable", getDataSource().getSyncRequestBody());
    }
}
