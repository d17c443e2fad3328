/*
 * Asks the bank gateway to calculate the discountable amount for a batch of electronic draft bills
 * and keeps the per-bill details it returns. getRequestBuilder wraps the bills in a batch data
 * source. handleResultBody parses the reply into the result list, and getEBResult hands that list
 * back. The failure callbacks record nothing, so after an error the caller gets the empty list
 * created in the constructor.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillDiscountCalRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.common.bean.DraftBillDiscountResponseBody;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;

/**
 * @Description 票据贴现可申请金额计算服务
 */
public class EleDraftDiscountCalServiceImpl implements IEBService<List<EleBillDiscountCalDetail>> {

    private final static Log logger = LogFactory.getLog(EleDraftDiscountCalServiceImpl.class);

    private List<DynamicObject> bills;
    private List<EleBillDiscountCalDetail> result;

    public EleDraftDiscountCalServiceImpl(List<DynamicObject> bills) {
        this.bills = bills;
        // Starts empty and sized to the batch, so getEBResult returns a non-null list even if no
        // usable reply arrives; the bill list itself must not be null.
        this.result = new ArrayList<>(bills.size());
    }

    public boolean validate() {
        return true;
    }

    public void beforeRequest() {
    }

    @Override
    public void rollback(String errMsg, Exception e) {
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
    }

    @Override
    public void handleResultBody(String resultBody) {
        DraftBillDiscountResponseBody responseBody = JSON.parseObject(resultBody, DraftBillDiscountResponseBody.class);
        List<EleBillDiscountCalDetail> detailList = responseBody.getDetails();
        // Only a non-empty detail list replaces the result; an empty reply keeps the list created
        // in the constructor.
        if (detailList.size() > 0) {
            result = detailList;
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
            return new EleDraftBillDiscountCalRequestBuilder(new EleDraftBillBatchRequestDataSource(bills));
    }


    public String getEntityName() {
        return "cdm_electronicbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoElcFactory.generateBatchBankLog(bills);
    }

    @Override
    public List<EleBillDiscountCalDetail> getEBResult() {
        return result;
    }

    public String getServiceUrl() {
        return "/kapi/app/note/queryNoteInfo";
    }

    public Long getBankCateId() {
        // The whole batch is routed by the first bill's applicant account text, so the list must
        // hold at least one bill and all bills are treated as sharing that bank category.
        return BankCateHelper.getBankCateId(bills.get(0).getString("applicantacctext"));
    }
}
