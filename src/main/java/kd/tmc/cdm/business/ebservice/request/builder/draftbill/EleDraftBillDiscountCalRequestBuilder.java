/*
 * Builds the bank request that calculates discount interest for the drafts of the data source.
 * The header is tagged noteDiscountCal; the body holds one detail per draft.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.IEleDraftBillRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * 电票贴现试算 req构造
 */
public class EleDraftBillDiscountCalRequestBuilder extends AbstractEleDraftBillRequestBuilder {

    public EleDraftBillDiscountCalRequestBuilder(IEleDraftBillRequestDataSource dataSource) {
        super(dataSource);
    }

    @Override
    public EBRequest buildRequest() {
        return buildRequest("noteDiscountCal", "noteDiscountCal", getDataSource().getDiscountCalRequest());
    }
}
