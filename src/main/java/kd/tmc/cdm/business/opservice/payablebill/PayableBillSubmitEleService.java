/*
 * Submits payable draft bills for electronic issuance across the phases of one operation. process
 * stamps the modify time of the chosen bills whose electag is "0". It then keeps only the bills
 * whose electag reads false, marks them as in process, turns them into electronic payment deal
 * records and saves the entities. afterProcess runs "commitbe" on those deal records, maps each
 * failure back to its payable bill and removes that bill from the success list; for ROLLBACK
 * failures it resets bill flags and deletes deal records. onReturnOperation attaches the rejection
 * messages gathered earlier, so the fields elcBills and errorInfos carry state from process to the
 * later phases on the same instance.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.ElcManagerImpl;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

public class PayableBillSubmitEleService extends AbstractTmcBizOppService {
    // 需要返回前端的错误信息
    public List<OperateErrorInfo> errorInfos = new ArrayList<>();

    /**
     * Deal records from payBillToElePayBill; each is read for its own id and for sourceid, the
     * payable bill id. It stays empty when no bill passes the check, and then afterProcess does
     * nothing.
     */
    private List<DynamicObject> elcBills = new ArrayList<>(16);

    @Override
    public List<String> getSelector() {
        // Fields loaded onto each data entity for this operation; draftbilltranstatus and electag
        // must be among them because process and afterProcess set them.
        List<String> selector = new ArrayList<>(10);
        selector.add("draftbillno");
        selector.add("draftbilltype");
        selector.add("draftbilltranstatus");
        selector.add("electag");

        selector.add("billno");
        selector.add("company");
        selector.add("istransfer");
        selector.add("rptype");
        selector.add("bizdate");
        selector.add("issuedate");
        selector.add("draftbillexpiredate");

        selector.add("drawername");
        selector.add("draweraccountname");
        selector.add("drawerbankname");
        selector.add("drawerbankno");
        selector.add("drawername");
        //收款人
        selector.add("receivername");
        selector.add("receiveraccount");
        selector.add("receiverbank");
        selector.add("receiverbankno");

        selector.add("currency");
        selector.add("amount");
        //承兑人
        selector.add("acceptername");
        selector.add("accepteraccount");
        selector.add("accepterbankno");
        selector.add("accepterbankname");
        //保证人
        selector.add("issuepromisername");
        selector.add("issuepromiseraccount");
        selector.add("issuepromiseraddr");
        selector.add("issueticketcreditlevel");
        selector.add("issueticketexpiredate");
        selector.add("issueticketgrade");
        selector.add("promisegrade");
        selector.add("promisecreditlevel");
        selector.add("promiseexpiredate");
        //承兑保证人
        selector.add("acceptpromisername");
        selector.add("acceptpromiseraccount");
        selector.add("acceptpromiseraddr");
        selector.add("description");
        //源业务单据主键
        selector.add("sourcebillid");
        //分批次规则
        selector.add("subbillrange");
        //承兑日期
        selector.add("acceptdate");
        //是否分批
        selector.add("issplit");
        //发送电票状态
        selector.add("eledraftstatusnew");
        //电票属性自动承兑
        selector.add("autoaccept");
        //电票属性自动收票
        selector.add("autoreceive");
        //承兑人账号
        selector.add("accepteraccountid");

        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Ids are read in entity order and passed as a whole to the electag check.
        List<Long> billIds = Arrays.stream(dataEntities).map(o -> o.getLong("id")).collect(Collectors.toList());

        // 校验应付票据是否可以提交电票
        List<Long> canDoIds = this.beforeGeneratePayBill(billIds);

        List<DynamicObject> canDoBills = new ArrayList<>(16);
        // Bills that fail the check are left untouched in memory; their errors were already
        // recorded in errorInfos.
        for (DynamicObject payableBill : dataEntities) {
            Long id = payableBill.getLong("id");
            if (canDoIds.contains(id)) {
                // Setting electag to "1" makes a second submit of the same bill fail the check in
                // beforeGeneratePayBill, while both bill numbers are cleared.
                payableBill.set("draftbilltranstatus", DraftTranStatusEnum.HANDLEING.getValue());
                payableBill.set("electag", "1");
                payableBill.set("draftbillno", null);
                payableBill.set("basedraftbillno", null);
                canDoBills.add(payableBill);
            }
        }

        if (!canDoBills.isEmpty()) {
            ElcManagerImpl elcManager = new ElcManagerImpl();
            // The returned list replaces the field, so afterProcess only sees the deal records
            // produced by this call.
            elcBills = elcManager.payBillToElePayBill(canDoBills);
            if (!elcBills.isEmpty()) {
                // All entities are saved, not only canDoBills, and only when at least one deal
                // record was produced; otherwise the flags set above are never persisted.
                SaveServiceHelper.save(dataEntities);
            }
        }
    }

    /**
     * Returns the ids whose stored electag is false and records an error for every other id found;
     * for example, ids [1, 2, 3] where bill 2 has electag true give [1, 3] and one error for 2.
     * Ids with no row give neither.
     */
    protected List<Long> beforeGeneratePayBill(List<Long> idList) {
        // 更新未提交电票单据的修改时间
        String sSQL = "Update t_cdm_draftbill Set Fmodifytime = ? Where Fid in "
                + "(select fid from t_cdm_draftbill_f where fid in ("
                + TmcBusinessBaseHelper.idListToString(idList)
                + ") and felectag = ?)";
        // One parameter row: the current time and "0"; the subquery limits the update to listed
        // bills whose felectag is "0".
        DB.executeBatch(DBRouteConst.TMC, sSQL, Collections.singletonList(new Object[]{new Date(), "0"}));

        QFilter[] filter = new QFilter[]{
                new QFilter("id", "in", idList)
        };
        List<Long> canDoIds = new ArrayList<>(idList.size());

        // Reads the stored electag rather than the in-memory entity value; the dataset is closed
        // by try-with-resources.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cdm_payablebill", "id,electag", filter, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                if (!row.getBoolean("electag")) {
                    canDoIds.add(row.getLong("id"));
                } else {
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setMessage(ResManager.loadKDString("审核状态的开票登记才可以提交电票。", "PayableBillSubmitEleService_1", "tmc-cdm-business", new Object[0]));
                    errorInfo.setPkValue(row.getLong("id"));
                    // FatalError level, so this bill counts as failed in the returned result.
                    errorInfo.setLevel(ErrorLevel.FatalError);
                    this.errorInfos.add(errorInfo);
                }
            }
        }
        return canDoIds;
    }


    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        if (!elcBills.isEmpty()) {
            // Collectors.toMap throws if two deal records share an id.
            Map<Long, Long> eleId2PayableId = elcBills.stream().collect(Collectors.toMap(s -> s.getLong("id"), s -> s.getLong("sourceid")));
            Object[] ids = eleId2PayableId.keySet().toArray(new Long[0]);
            //提交电子化付款处理单据
            OperationResult commitResult = TmcOperateServiceHelper.execOperateWithoutThrow("commitbe", "cdm_electronic_pay_deal", ids, OperateOption.create());
            // The list holds success entries as well, which carry the code "SUCCESS" and are
            // filtered out on the next line.
            List<OperateErrorInfo> operateErrorInfoList = commitResult.getAllErrorInfo();
            List<OperateErrorInfo> allFailList = operateErrorInfoList.stream().filter(o -> !o.getErrorCode().equals("SUCCESS")).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(allFailList)) {
                // Failure keys are deal record ids, translated to payable bill ids through the map
                // before being removed from the success list.
                Set<Long> allFailEleIdSet = allFailList.stream().map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                Set<Long> allFailPayableIdSet = allFailEleIdSet.stream().map(eleId2PayableId::get).collect(Collectors.toSet());
                //返回结果处理
                operationResult.getSuccessPkIds().removeAll(allFailPayableIdSet);
                // Any single failure marks the whole operation unsuccessful.
                operationResult.setSuccess(false);
                //需要回滚的数据
                List<OperateErrorInfo> rollbacklList = allFailList.stream()
                        .filter(result -> EBResultStatusCode.ROLLBACK.name().equals(result.getErrorCode()))
                        .collect(Collectors.toList());
                Set<Long> rollbackEleIdSet = rollbacklList.stream().map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                Set<Long> payableBillIds = rollbackEleIdSet.stream().map(eleId2PayableId::get).collect(Collectors.toSet());
                //错误小框主键设为应付票据id
                reSetErrorInfoPkId(operateErrorInfoList, eleId2PayableId);
                operationResult.setAllErrorInfo(operateErrorInfoList);

                // 回滚应付票据
                List<DynamicObject> rockBackBills = new ArrayList<>(16);
                // Bills whose ids are in payableBillIds get their status cleared and electag set
                // back to "0", so the check allows them to be submitted again.
                for (DynamicObject payableBill : dataEntities) {
                    if (payableBillIds.contains(payableBill.getLong("id"))) {
                        //电票票据状态
                        payableBill.set("draftbilltranstatus", null);
                        payableBill.set("electag", "0");
                        rockBackBills.add(payableBill);
                    }
                }
                if (EmptyUtil.isNoEmpty(rockBackBills)) {
                    SaveServiceHelper.save(rockBackBills.toArray(new DynamicObject[0]));
                }

                // 删除回滚的电子化付款处理单据
                if (EmptyUtil.isNoEmpty(rollbackEleIdSet)) {
                    // Deletes the deal records whose ids are in rollbackEleIdSet.
                    DeleteServiceHelper.delete("cdm_electronic_pay_deal", new QFilter[]{new QFilter("id", "in", rollbackEleIdSet)});
                }
            }
        }
    }


    /**
     * 错误小框主键设为应付票据id
     */
    private void reSetErrorInfoPkId(List<OperateErrorInfo> operateErrorInfoList, Map<Long, Long> eleId2PayableId) {
        // Each key is looked up as a deal record id; a key not in the map becomes null.
        for (OperateErrorInfo errorInfo : operateErrorInfoList) {
            Long eleId = (Long) errorInfo.getPkValue();
            Long payableId = eleId2PayableId.get(eleId);
            errorInfo.setPkValue(payableId);
        }
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        // 返回前端错误信息
        super.onReturnOperation(e);
        // The collected errors are wrapped in one ValidateResult; nothing is added when the result
        // has no validate result or no error list.
        if (!errorInfos.isEmpty()) {
            ValidateResult vr = new ValidateResult();
            vr.setAllErrorInfo(errorInfos);
            if (operationResult.getValidateResult() != null && operationResult.getValidateResult().getValidateErrors() != null) {
                operationResult.getValidateResult().getValidateErrors().add(vr);
            }
        }
    }
}
