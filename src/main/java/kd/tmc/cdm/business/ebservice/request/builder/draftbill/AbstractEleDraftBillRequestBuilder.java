/*
 * Base of the electronic draft request builders that read a data source. The header carries the
 * batch's account number, account name and currency from the data source; each builder adds its
 * business type and the body its data source gives for that operation.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.IEleDraftBillRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * 电票请求构造基类
 */
public abstract class AbstractEleDraftBillRequestBuilder implements IEBRequestBuilder {

    private final IEleDraftBillRequestDataSource dataSource;

    public AbstractEleDraftBillRequestBuilder(IEleDraftBillRequestDataSource dataSource) {
        this.dataSource = dataSource;
    }

    protected IEleDraftBillRequestDataSource getDataSource() {
        return dataSource;
    }

    protected EBHeader buildHeader() {
        EBHeader header = new EBHeader();
        header.setAcctNo(dataSource.getAcctNo());
        header.setAcctName(dataSource.getAcctName());
        header.setCurrency(dataSource.getCurrency());
        return header;
    }

    /**
     * A request with this builder's header, tagged with the business type, and the given body.
     */
    protected EBRequest buildRequest(String bizType, String subBizType, Object body) {
        EBHeader header = buildHeader();
        header.setBizType(bizType);
        header.setSubBizType(subBizType);
        header.setOperationName(subBizType);
        EBRequest request = new EBRequest();
        request.setHeader(header);
        request.setBody(body);
        return request;
    }
}
