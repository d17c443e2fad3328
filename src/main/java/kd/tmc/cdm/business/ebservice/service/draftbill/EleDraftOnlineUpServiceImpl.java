/*
 * Queries the bank gateway for the current details of one electronic draft bill and writes them
 * back onto the stored bill. getRequestBuilder builds the query body from the bill's own fields.
 * handleResultBody parses the reply, updates and saves the bill in a new transaction, then
 * refreshes the related receivable-bill data. rollback and handleEBException each replace the
 * result list with a single ROLLBACK or ERROR entry. A successful reply adds no entry, so callers
 * see an empty list from getEBResult on success.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillQueryRequestBuilder;
import kd.tmc.cdm.business.service.billstorage.RecEleBillUpdateService;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryResponseBody;

/**
 * @Description 票据在线上线查询
 */
public class EleDraftOnlineUpServiceImpl implements IEBService<List<NoteResult>> {

    private final static Log logger = LogFactory.getLog(EleDraftOnlineUpServiceImpl.class);
    /**
     * Holds at most one entry, because each failure callback clears the list before adding its
     * own; it stays empty after a successful reply.
     */
    private final List<NoteResult> resultList = new ArrayList<>(10);

    /**
     * Taken from the query info in the constructor, so the request body and the write-back in
     * handleResultBody work on the same object.
     */
    private final DynamicObject bill;

    private final EleDraftBillQueryInfo eleDraftBillQueryInfo;


    public EleDraftOnlineUpServiceImpl(EleDraftBillQueryInfo eleDraftBillQueryInfo) {
        bill = eleDraftBillQueryInfo.getObj();
        this.eleDraftBillQueryInfo = eleDraftBillQueryInfo;
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {

        DraftBillQueryRequestBody body = new DraftBillQueryRequestBody();
        body.setDraftType(bill.getString("drafttype"));
        // The transaction type is a fixed code for this query and is not read from the bill.
        body.setTranType("99");
        body.setNoteNo(bill.getString("billno"));
        body.setDraftType(bill.getString("drafttype"));
        body.setIsNewECDS(EleDraftIsNewECDS.NEW.getValue());
        body.setSubRange(EleDraftHelper.tranSubRangeToYQ(bill.getString("subrange")));

        body.setGrdBag(bill.getBoolean("grdbag") ? "1":"0");
        // For a bill whose grdbag flag is false, the converted sub-range is replaced with "0".
        // Example: grdbag false sends GrdBag "0" and SubRange "0", while grdbag true sends "1" and
        // the bill's converted sub-range.
        if(!bill.getBoolean("grdbag")){
            body.setSubRange("0");
        }

        return new EleDraftBillQueryRequestBuilder(body, eleDraftBillQueryInfo);
    }

    public String getEntityName() {
        return "cdm_electronicbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // The company for the bank log is found through the account bank whose number equals the
        // query account, read from cache.
        DynamicObject accountBank = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,company",
                new QFilter[]{new QFilter("number", "=", eleDraftBillQueryInfo.getAcct())});
        // Defaults to 0 when no account bank matches, so a log entry is still generated.
        Long companyId = 0L;
        if (EmptyUtil.isNoEmpty(accountBank)) {
            companyId = accountBank.getDynamicObject("company").getLong("id");
        }
        return BankLogInfoElcFactory.generateBankLogInfo(bill.getString("billno"), companyId, null);
    }

    @Override
    public List<NoteResult> getEBResult() {
        return resultList;
    }

    public boolean validate() {
        return true;
    }

    public void beforeRequest() {
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        NoteResult result = new NoteResult();
        result.setStatusCode(EBResultStatusCode.ROLLBACK);
        result.setErrMsg(errMsg);
        // Clearing first leaves only this latest outcome in the list.
        resultList.clear();
        resultList.add(result);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        NoteResult result = new NoteResult();
        result.setStatusCode(EBResultStatusCode.ERROR);
        result.setErrMsg(errMsg);
        resultList.clear();
        resultList.add(result);
    }

    @Override
    public void handleResultBody(String resultBody) {
        logger.info("EleDraftOnlineUpServiceImpl handleResultBody resultBody is that:" + resultBody);
        // Runs in its own new transaction, apart from any caller transaction, and closes the
        // handle when the block ends.
        TXHandle tx = TX.requiresNew();
        try {
            DraftBillQueryResponseBody draftBillQueryResponseBody = JSON.parseObject(resultBody, DraftBillQueryResponseBody.class);
            List<DraftBillInfo> draftInfoList = draftBillQueryResponseBody.getDetails();
            // Only a reply with exactly one detail updates and saves the bill; zero or several
            // details leave its fields unchanged.
            if (draftInfoList != null && draftInfoList.size() == 1) {
                DraftBillInfo syncInfo = draftInfoList.get(0);
                EleDraftBillUpdater.getInstance().queryUpdate(bill, syncInfo, eleDraftBillQueryInfo.getAcct(),
                        eleDraftBillQueryInfo.getBizSubType());
                TmcDataServiceHelper.save(new DynamicObject[]{bill});
            }
            // Runs whatever the detail count was, inside the same transaction as the save.
            RecEleBillUpdateService.updateDraftInfo(bill);
        } catch (Throwable e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    public String getServiceUrl() {
        return "/kapi/app/note/queryNoteDetail";
    }

    public Long getBankCateId() {
        // Resolves the bank category from the whole bill object, unlike the batch services, which
        // pass the account text.
        return BankCateHelper.getBankCateId(eleDraftBillQueryInfo.getObj());
    }

}
