/*
 * Submits payment-registration electronic drafts to the bank in one remitRegister call after the
 * platform's processing. It reports each failed bill as an operation error whose message is
 * prefixed with the bill number of its source payable bill. Failed bill ids are mapped back to the
 * selected entities, their sourceid values are queried in cdm_payablebill for billno, and each
 * message is built from that number and the bank's text. Errors gather in errorInfoList, which
 * onReturnOperation copies into the operation result. Any exception during this work marks every
 * selected bill as failed.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.ElcManagerImpl;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * @description 电子票据付款登记提交
 */
public class ElcDraftBillPayCommitBeService extends AbstractTmcBizOppService {

    /**
     * Filled by afterProcess and read by onReturnOperation; nothing in this class clears it.
     */
    protected List<OperateErrorInfo> errorInfoList = new ArrayList<>();
    private static Log logger = LogFactory.getLog(ElcDraftBillPayCommitBeService.class);

    @Override
    public List<String> getSelector() {
        // Extends the parent's selector in place rather than replacing it. id and sourceid are
        // read directly in afterProcess; the rest are loaded for the entities handed to
        // remitRegister.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("grdbag");
        selector.add("notestatus");
        selector.add("subrange");
        selector.add("sourceid");
        selector.add("sourcebillid");
        selector.add("sourcenumber");
        selector.add("company");
        selector.add("drafttype");
        selector.add("promiseorgno");
        selector.add("istransfer");
        selector.add("backflag");
        selector.add("billstatus");
        selector.add("rptype");
        selector.add("issueticketpromise");
        selector.add("tradetype");
        selector.add("ticketstatus");
        selector.add("bizdate");
        selector.add("issueticketdate");
        selector.add("exchangebillexpiredate");
        selector.add("applicanttext");
        selector.add("applicantacctext");
        selector.add("applicantbanktext");
        selector.add("issueticketertext");
        selector.add("issueticketacctext");
        selector.add("issueticketbanktext");
        selector.add("issueticketbankno");
        selector.add("collectionertext");
        selector.add("collectionacctext");
        selector.add("collectionbanktext");
        selector.add("collectionbankno");
        selector.add("acceptorcountry");
        selector.add("acceptorprovince");
        selector.add("acceptorcity");
        selector.add("collectionorgno");
        selector.add("promisertext");
        selector.add("promiseracctext");
        selector.add("promiserbanktext");
        selector.add("promiserbankno");
        selector.add("conectno");
        selector.add("currencytext");
        selector.add("currency");
        selector.add("amount");
        selector.add("locamt");
        selector.add("tradecontractno");
        selector.add("issuepromisername");
        selector.add("issuepromiseraccount");
        selector.add("issuepromiseraddr");
        selector.add("acceptpromisername");
        selector.add("acceptpromiseraccount");
        selector.add("acceptpromiseraddr");
        selector.add("issueticketcreditlevel");
        selector.add("issueticketexpiredate");
        selector.add("issueticketgrade");
        selector.add("promisegrade");
        selector.add("promisecreditlevel");
        selector.add("promiseexpiredate");
        selector.add("explain");
        selector.add("autoaccept");
        selector.add("autoreceive");
        selector.add("acpFlg");
        selector.add("acpFer");
        selector.add("balTyp");
        selector.add("balEac");
        selector.add("suretyonline");
        selector.add("suretypayacct");
        selector.add("suretymoney");
        selector.add("ebstatus");
        selector.add("bankmsg");
        selector.add("batchseqid");
        selector.add("detailseqid");
        selector.add("prebatchseqid");
        selector.add("cirstatus");
        selector.add("operationcode");
        selector.add("tradetypetime");
        selector.add("acceptorbankaddr");
        selector.add("flowserialno");
        selector.add("fileid");
        selector.add("filename");
        selector.add("filepath");
        selector.add("fileencrypt");
        selector.add("bankconsultno");
        selector.add("bankrefdate");
        selector.add("detailbizno");
        selector.add("ebseqid");
        selector.add("ebstatusmsg");
        selector.add("bankstatus");
        selector.add("rqstserialno");
        selector.add("rspserialno");
        selector.add("datasource");
        selector.add("opstatus");
        selector.add("pretradetype");
        selector.add("preebstatus");
        return selector;
    }

    /**
     * Does nothing; registration happens in afterProcess.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {


    }


    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        try {
            ElcManagerImpl elcManager = new ElcManagerImpl();
            // All selected bills go to the bank in a single remitRegister call, whatever their
            // trade type.
            List<NoteResult> noteResults = elcManager.remitRegister(Arrays.stream(dataEntities).collect(Collectors.toList()));
            // Indexes the selected bills by id. On a duplicate id the first entity is kept, so a
            // repeated entity does not make toMap throw.
            Map<Long, DynamicObject> elcBillMap = Arrays.stream(dataEntities).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity(), (k1, k2) -> k1));
            // Any status code other than SUCCESS counts as a failure; when every result succeeds,
            // no query runs and no error is recorded.
            List<NoteResult> allFailList = noteResults.stream().filter(o -> !EBResultStatusCode.SUCCESS.equals(o.getStatusCode())).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(allFailList)) {
                // Only the sourceid values of failed bills are looked up, because the payable bill
                // numbers are needed only for error messages.
                Set<Long> elcBillIds = allFailList.stream().map(NoteResult::getBillId).collect(Collectors.toSet());
                List<Long> payBillIds =  Arrays.stream(dataEntities).filter(o -> elcBillIds.contains(o.getLong("id"))).map(s -> s.getLong("sourceid")).collect(Collectors.toList());
                QFilter filter = new QFilter("id", "in", payBillIds);
                // Only id and billno are fetched from cdm_payablebill, which is all the messages
                // below need.
                DynamicObjectCollection payBills = QueryServiceHelper.query("cdm_payablebill", "id,billno", filter.toArray());
                // Example: bill 10 with sourceid 500 fails with message M, and payable bill 500
                // has billno B, so the error text built below becomes "B:M".
                Map<Long, String> payBillMap = payBills.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("billno")));
                for (NoteResult result : allFailList) {
                    // Finds the failed bill among the selected ones by the result's bill id; its
                    // sourceid, primary key and entity type are read next.
                    DynamicObject elcBill = elcBillMap.get(result.getBillId());
                    Long payBillId = elcBill.getLong("sourceid");
                    // Here the status code name is the first constructor argument, and the
                    // entity's own primary key identifies the bill.
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo(result.getStatusCode().name(), ErrorLevel.Error, elcBill.getPkValue(), elcBill.getDynamicObjectType().getName());
                    // If the source payable bill was not returned, the map lookup yields null and
                    // the message starts with "null:".
                    operateErrorInfo.setMessage(payBillMap.get(payBillId) + ":" + result.getErrMsg());
                    errorInfoList.add(operateErrorInfo);
                }
            }
        }catch (Exception e) {
            // An exception from the bank call or the lookup marks every selected bill with
            // ROLLBACK and the exception message. This includes bills whose errors were already
            // added above, and the exception is logged once per bill.
            for (DynamicObject elcDraftBill : dataEntities) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo(EBResultStatusCode.ROLLBACK.name(), ErrorLevel.Error, elcDraftBill.getLong("id"), elcDraftBill.getDynamicObjectType().getName());
                String err = ResManager.loadKDString("提交电票失败：%s", "ElcManagerImpl_3", "tmc-cdm-business", new Object[]{e.getMessage()});
                operateErrorInfo.setMessage(err);
                errorInfoList.add(operateErrorInfo);
                logger.info("提交电票失败："+e);
            }
        }
    }

    @Override
    public void onReturnOperation(IOperationResult result) throws KDException {
        super.onReturnOperation(result);
        // Collected errors are added after the parent has handled the result.
        for (OperateErrorInfo operateErrorInfo : errorInfoList) {
            result.addErrorInfo(operateErrorInfo);
        }
    }



}
