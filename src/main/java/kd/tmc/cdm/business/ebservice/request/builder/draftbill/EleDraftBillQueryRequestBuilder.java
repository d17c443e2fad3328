/*
 * Builds the bank request that queries electronic drafts of one account: held, awaiting receipt,
 * pre-registered or one draft by number. The header carries the queried account and currency from
 * the query info and is tagged queryNoteDetail with the query kind as sub type; the body is the
 * page of conditions the query service prepared.
 */
package kd.tmc.cdm.business.ebservice.request.builder.draftbill;

import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryRequestBody;

/**
 * 电票查询 req构造
 */
public class EleDraftBillQueryRequestBuilder implements IEBRequestBuilder {

    private final DraftBillQueryRequestBody body;

    private final EleDraftBillQueryInfo queryInfo;

    public EleDraftBillQueryRequestBuilder(DraftBillQueryRequestBody body, EleDraftBillQueryInfo queryInfo) {
        this.body = body;
        this.queryInfo = queryInfo;
    }

    @Override
    public EBRequest buildRequest() {
        EBHeader header = new EBHeader();
        header.setAcctNo(queryInfo.getAcct());
        header.setCurrency(queryInfo.getCurrencyNumber());
        header.setBizType("queryNoteDetail");
        header.setSubBizType(queryInfo.getBizSubType());
        header.setOperationName("queryNoteDetail");
        EBRequest request = new EBRequest();
        request.setHeader(header);
        request.setBody(body);
        return request;
    }
}
