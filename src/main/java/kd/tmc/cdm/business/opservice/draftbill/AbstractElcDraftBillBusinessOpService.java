/*
 * Base for electronic draft operations that go through the bank interface. getSelector adds to the
 * parent's field list the draft, party, invoice, status and previous-state fields that the bank
 * calls and the rollback use. opService sends the bills to the pay or receive facade call chosen
 * by the subclass through isPay, and records the returned results on the operation result. It then
 * collects succeeded bill ids and one error per other result, and restores and saves bills whose
 * result is a rollback. A subclass supplies isPay and calls opService with its operation key and
 * bills.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * 电票业务操作服务类
 */
public abstract class AbstractElcDraftBillBusinessOpService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // Adds to the list returned by the parent, so the parent's own fields stay selected.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("batchseqid");
        selector.add("subrange");
        selector.add("grdbag");
        selector.add("cirstatus");
        selector.add("amount");
        selector.add("notestatus");
        selector.add("ticketstatus");
        selector.add("operationcode");
        selector.add("detailseqid");
        selector.add("promiseracctext");
        selector.add("promisertext");
        selector.add("promiserbankno");
        selector.add("promiserbanktext");
        selector.add("promiseorgno");
        selector.add("issueticketacctext");
        selector.add("issueticketbankno");
        selector.add("issueticketbanktext");
        selector.add("collectionacctext");
        selector.add("collectionertext");
        selector.add("collectionbankno");
        selector.add("collectionbanktext");
        selector.add("acceptorbankaddr");
        selector.add("acceptorcountry");
        selector.add("acceptorprovince");
        selector.add("acceptorcity");
        selector.add("collectionorgno");
        selector.add("billno");
        selector.add("drafttype");
        selector.add("istransfer");
        selector.add("autoaccept");
        selector.add("autoreceive");
        selector.add("issueticketdate");
        selector.add("exchangebillexpiredate");
        selector.add("flowserialno");
        selector.add("explain");
        selector.add("fileid");
        selector.add("filename");
        selector.add("filepath");
        selector.add("tradecontractno");
        selector.add("fileencrypt");
        selector.add("bankconsultno");
        selector.add("bankrefdate");
        selector.add("acpFlg");
        selector.add("acpFer");
        selector.add("balTyp");
        selector.add("balEac");
        selector.add("suretyonline");
        selector.add("suretypayacct");
        selector.add("suretymoney");
        selector.add("currency");
        selector.add("settleway");
        selector.add("cleartype");
        selector.add("tradetype");
        selector.add("locamt");
        selector.add("pledgeetype");
        selector.add("othercode");
        selector.add("oppaccname");
        selector.add("promiseracc");
        selector.add("oppaccno");
        selector.add("oppcnapscode");
        selector.add("applicantbanknotext");
        selector.add("oppbankname");
        selector.add("oppbankaddr");
        selector.add("oppcountry");
        selector.add("oppprovince");
        selector.add("oppcity");
        selector.add("remark");
        selector.add("otherinfo");
        selector.add("discountpaytype");
        selector.add("increaserate");
        selector.add("discountrate");
        selector.add("interest");
        selector.add("actdiscountamount");
        selector.add("discountdays");
        selector.add("issueticketertext");
        selector.add("bizdate");
        selector.add("invctype");
        selector.add("invcno");
        selector.add("invccode");
        selector.add("invcchkno");
        selector.add("invcamt");
        selector.add("invcdate");
        selector.add("trantype");
        selector.add("pretradetype");
        selector.add("preebstatus");
        selector.add("bankstatus");
        selector.add("rqstserialno");
        selector.add("rspserialno");
        selector.add("datasource");
        selector.add("opstatus");
        selector.add("ebstatusmsg");
        selector.add("sourceid");
        selector.add("sourcebillid");
        selector.add("sourcenumber");
        selector.add("company");
        selector.add("backflag");
        selector.add("billstatus");
        selector.add("rptype");

        // 单据头字段
        selector.add("issueticketpromise");
        selector.add("bizdate");
        selector.add("applicanttext");
        selector.add("applicantacctext");
        selector.add("applicantbanktext");
        selector.add("issueticketertext");
        selector.add("conectno");
        selector.add("currencytext");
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

        // Status and previous-state fields; pretradetype, prebatchseqid and preebstatus supply the
        // values rollBackElcBill restores.
        selector.add("ebstatus");
        selector.add("bankmsg");
        selector.add("prebatchseqid");
        selector.add("tradetypetime");
        selector.add("detailbizno");
        selector.add("ebseqid");
        selector.add("adddate");
        selector.add("modifytime");
        selector.add("modifier");
        selector.add("querydrafttype");
        selector.add("signalorrefusetime");
        selector.add("signalorrefuseoper");
        selector.add("isnewbatseq");

        return selector;
    }

    /**
     * Sends the bills to the bank for the given operation and turns the per-bill results into
     * operation success ids, errors and rollbacks.
     */
    protected void opService(String operateKey, List<DynamicObject> elcBillList){
        OperationResult operationResult = getOperationResult();
        IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
        // isPay selects draftPayBillOp or draftBillOp; both receive the same operation key and
        // bills.
        List<NoteResult> noteResults = isPay() ? bankService.draftPayBillOp(operateKey, elcBillList) :
                bankService.draftBillOp(operateKey, elcBillList);
        // 设置操作结果
        EleDraftHelper.setEleDraftSyncOperationResult(operationResult, noteResults);
        // Success ids and error entries are collected per result; billCount counts only the failed
        // results.
        List<Object> successBillIdList = new ArrayList<>(10);
        List<OperateErrorInfo> operateErrorInfoList = new ArrayList<>(elcBillList.size());
        int billCount = 0;
        // A null or empty result list leaves no errors, skips rollback and ends with an empty
        // success id list.
        if (noteResults != null && !noteResults.isEmpty()) {
            for (NoteResult noteResult : noteResults) {
                // Only SUCCESS counts as success; every other status, rollback included, becomes
                // an error entry keyed by the bill id.
                if (EBResultStatusCode.SUCCESS.equals(noteResult.getStatusCode())) {
                    successBillIdList.add(noteResult.getBillId());
                } else {
                    // For example, five results with two non-success statuses end with billCount 2
                    // and two error entries.
                    ++billCount;
                    // 构造错误信息
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(noteResult.getBillId() + ":" + noteResult.getErrMsg());
                    operateErrorInfo.setPkValue(noteResult.getBillId());
                    operateErrorInfoList.add(operateErrorInfo);
                    // The same growing list is set again on each failure, so after the loop the
                    // result holds every error and the final failure count.
                    operationResult.setAllErrorInfo(operateErrorInfoList);
                    operationResult.setBillCount(billCount);
                }
            }
            //数据回滚,[回滚]状态的数据删除预留的字段值
            rollBackElcBill(elcBillList, noteResults);
        }
        // Set even when empty, so the operation result always reflects this call's successes.
        operationResult.setSuccessPkIds(successBillIdList);
    }

    /**
     * True routes the bills to the pay-bill bank call, false to the general draft bill call.
     */
    protected abstract boolean isPay();

    /**
     * For bills whose result status is ROLLBACK, copies the previous trade type, batch sequence id
     * and EB status back into the current fields and saves only those bills.
     */
    private void rollBackElcBill(List<DynamicObject> elcBillList, List<NoteResult> noteResults) {
        // Ids are gathered as Long, so bills are matched by their long id.
        Set<Long> rollBackIds = noteResults.stream().filter(result -> EBResultStatusCode.ROLLBACK.equals(result.getStatusCode()))
                .map(NoteResult::getBillId).collect(Collectors.toSet());
        if(EmptyUtil.isNoEmpty(rollBackIds)){
            List<DynamicObject> rollBackList = new ArrayList<>(16);
            for (DynamicObject elcBill : elcBillList) {
                if(rollBackIds.contains(elcBill.getLong("id"))){
                    // Each current value is replaced by its pre* counterpart.
                    elcBill.set("tradetype", elcBill.getString("pretradetype"));
                    elcBill.set("batchseqid", elcBill.getString("prebatchseqid"));
                    elcBill.set("ebstatus", elcBill.getString("preebstatus"));
                    rollBackList.add(elcBill);
                }
            }
            if(EmptyUtil.isNoEmpty(rollBackList)){
                // Bills without a rollback result are not saved here.
                TmcDataServiceHelper.save(rollBackList.toArray(new DynamicObject[0]));
            }
        }
    }
}
