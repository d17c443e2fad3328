/*
 * Builds the bank request that changes an electronic draft bill's status. The header is tagged
 * noteStatusUpdate, and the body comes from the data source, which receives the target status held
 * since construction.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.IEleDraftBillRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.update.EleDraftBillUpdateStatusRequest;

/**
 * 电票修改状态 req构造
 */
public class EleDraftBillUpdateStatusRequestBuilder extends AbstractEleDraftBillRequestBuilder {

    private String updateStatus;

    public EleDraftBillUpdateStatusRequestBuilder(IEleDraftBillRequestDataSource dataSource, String updateStatus) {
        super(dataSource);
        this.updateStatus = updateStatus;
    }

    /**
     * The buildHeader call resolves to the override below, so the request always carries the
     * noteStatusUpdate tags.
     */
    @Override
    public EBRequest buildRequest() {
        EleDraftBillUpdateStatusRequest request = new EleDraftBillUpdateStatusRequest();
        request.setHeader(buildHeader());
        request.setBody(this.getDataSource().getUpdateStatusRequest(updateStatus));
        return request;
    }

    @Override
    protected EBHeader buildHeader() {
        // Starts from the parent's header and replaces only the three type fields.
        EBHeader header = super.buildHeader();
        header.setBizType("noteStatusUpdate");
        header.setSubBizType("noteStatusUpdate");
        header.setOperationName("noteStatusUpdate");
        return header;
    }
}
