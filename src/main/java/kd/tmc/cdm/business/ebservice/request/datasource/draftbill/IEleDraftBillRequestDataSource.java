/*
 * Supplies the request bodies and account details that electronic draft bill request builders read
 * when they assemble a bank request. Each body getter serves one kind of operation: sync,
 * receivable operation, payable operation, discount calculation or status update. Only
 * getUpdateStatusRequest takes an argument, the target status that the status-update builder was
 * constructed with.
 */
package kd.tmc.cdm.business.ebservice.request.datasource.draftbill;

import kd.tmc.cdm.common.bean.DraftBillDiscountCalRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftBillOpRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillOpRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.update.EleDraftBillUpdateStatusRequestBody;

/**
 * 电子票据业务数据源接口
 */
public interface IEleDraftBillRequestDataSource {

    /**
     * 电票同步数据源数据
     */
    DraftBillSyncRequestBody getSyncRequestBody();

    /**
     * 电票背书等收票操作对象数据源数据
     */
    DraftBillOpRequestBody getReceivableOpRequest();

    /**
     * 电票付款操作对象数据源数据
     */
    DraftPayBillOpRequestBody getPayableOpRequest();

    /**
     * 贴现计算接口数据源数据
     */
    DraftBillDiscountCalRequestBody getDiscountCalRequest();

    /**
     * 电票修改状态 数据源数据
     */
    EleDraftBillUpdateStatusRequestBody getUpdateStatusRequest(String updateStatus);

    /**
     * 账号+账户名称
     */
    String getAcctNo();

    String getAcctName();

    /**
     * 币别编码
     */
    String getCurrency();

    /**
     * 操作子业务类型
     */
    String getSubBizTypeOp();
}
