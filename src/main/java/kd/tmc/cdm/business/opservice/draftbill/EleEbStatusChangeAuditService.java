/*
 * Before the operation runs, beforeProcess groups the status-change records by source bill type
 * and has the bank service force-sync every source bill their entries reference. It then sorts the
 * failed sync results into two groups: bills that fail with the unknown-batch code go to a list
 * for a forced update, and all other failures go to a map of error messages. process does nothing.
 * afterProcess reads each source bill's current ebstatus and decides per entry whether the change
 * may apply, then runs the "updatestatus" operation on the accepted source bills with the new
 * values passed as JSON option variables. The three instance fields carry state from beforeProcess
 * into afterProcess, so both must run in that order on the same instance; records whose source
 * update failed with a known message are put back to submit status before all records are saved.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;

/**
 * @desc 电子汇票交易状态变更审核，审核前强制同步电票状态，再更新来源单据的交易状态
 */
public class EleEbStatusChangeAuditService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(EleEbStatusChangeAuditService.class);

    /**
     * Source bill ids whose sync failed with the unknown-batch error code. The whole list is sent
     * to every updatestatus call, whatever its source type.
     */
    private final List<Long> directUpdateIdList = new ArrayList<>(10);
    /**
     * Source bill id mapped to its sync error message for all other failures. getUpdateMap rejects
     * any entry whose source id appears here.
     */
    private final Map<Long, String> syncErrorInfoMap = new HashMap<>(16);
    /**
     * Ids of the status-change records themselves, not of source bills, whose source update failed
     * with the getErrorInfoStr message.
     */
    private final Set<Long> modifyErrorBillIds = new HashSet<>(16);

    /**
     * getUpdateMap and updateStatus read and write the entry fields listed here.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("sourceid");
        sic.add("sourcetype");
        sic.add("billno");
        sic.add("company");
        sic.add("entryentity.bankmsg");
        sic.add("entryentity.tradetype");
        sic.add("entryentity.ebstatus");
        sic.add("entryentity.ticketstatus");
        sic.add("entryentity.afterebstatus");
        sic.add("entryentity.afterticketstatus");
        sic.add("entryentity.operatestatus");
        sic.add("entryentity.afternotestatus");
        sic.add("entryentity.aftercirstatus");
        sic.add("entryentity.bizfinishdate");
        sic.add("entryentity.billsourceid");
        sic.add("entryentity.errormessage");
        return sic;
    }

    /**
     * All work is done in beforeProcess and afterProcess.
     */
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

    }


    @Override
    public void beforeProcess(List<ExtendedDataEntity> dynamicObjects) throws KDException {
        // Records are grouped by sourcetype because payment deals and receipt deals are synced
        // through different bank service calls.
        Map<String, List<DynamicObject>> groupedList = dynamicObjects.stream().map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.groupingBy(o -> o.getString("sourcetype")));
        List<NoteResult> noteResults = new ArrayList<>(10);
        for (Map.Entry<String, List<DynamicObject>> grpEntry : groupedList.entrySet()) {
            String sourceType = grpEntry.getKey();
            LOGGER.info("开启强制同步电票状态:" + sourceType);
            List<DynamicObject> grpUpdateList = grpEntry.getValue();
            List<Long> srcbBillIds = new ArrayList<>(10);
            grpUpdateList.forEach(s -> {
                // Every entry contributes its billsourceid, so one record can sync several source
                // bills. Ids shared across records are not de-duplicated.
                List<Long> collect = s.getDynamicObjectCollection("entryentity").stream().map(e -> e.getLong("billsourceid")).collect(Collectors.toList());
                srcbBillIds.addAll(collect);
            });
            IEBServiceFacade bankService;
            // Only cdm_electronic_pay_deal uses draftPayBillSync; any other source type goes
            // through draftBillSync.
            if ("cdm_electronic_pay_deal".equals(sourceType)) {
                // 电票支付
                bankService = EBServiceFacadeFactory.getBankService();
                noteResults.addAll(bankService.draftPayBillSync(srcbBillIds, true));
            } else {
                //电票收款
                bankService = EBServiceFacadeFactory.getBankService();
                noteResults.addAll(bankService.draftBillSync(srcbBillIds, true));
            }
        }
        EBBizErrorCode ebBizErrorCode = new EBBizErrorCode();
        for (NoteResult result : noteResults) {
            // Results with a null status code or SUCCESS are ignored, so those bills are neither
            // force-updated nor rejected.
            if (result.getStatusCode() != null && !EBResultStatusCode.SUCCESS.equals(result.getStatusCode())) {
                // 批次号未知的数据直接修改
                if (ebBizErrorCode.UNKNOWN_BATCH().equals(result.getErrCode())) {
                    // 需要强制更新交易状态
                    directUpdateIdList.add(result.getBillId());
                } else {
                    // If the same bill fails more than once, the later message overwrites the
                    // earlier one.
                    syncErrorInfoMap.put(result.getBillId(), result.getErrMsg());
                }
            }
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Grouping again keeps each updatestatus call limited to a single source entity.
        Map<String, List<DynamicObject>> groupedList = Arrays.stream(dataEntities).collect(Collectors.groupingBy(o -> o.getString("sourcetype")));
        for (Map.Entry<String, List<DynamicObject>> grpEntry : groupedList.entrySet()) {
            String sourceType = grpEntry.getKey();
            updateStatus(grpEntry.getValue(), sourceType);
        }
        // 重新将对应的异常记录单据状态设置为提交
        for (DynamicObject dataEntity : dataEntities) {
            // The match is made on record ids gathered through idRecord in updateStatus.
            if (modifyErrorBillIds.contains(dataEntity.getLong("id"))) {
                dataEntity.set("billstatus", BillStatusEnum.SUBMIT.getValue());
            }
        }
        // 保存审核单据

        SaveServiceHelper.save(dataEntities);

    }


    /**
     * Applies the accepted entries of one source type to the source bills and writes any operation
     * failures back onto the matching entries.
     */
    private void updateStatus(List<DynamicObject> updateStatusDataList, String sourceType) {
        // Source bill id mapped to its entry. When two entries share a source bill, the first one
        // is kept, so failure details land only on that entry.
        Map<Long, DynamicObject> updateStatusEntryMap = updateStatusDataList.stream().map(o -> o.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream).collect(Collectors.toMap(o -> o.getLong("billsourceid"), Function.identity(), (a, b) -> a));
        // The query reads the current ebstatus, which is the state left after the forced sync in
        // beforeProcess.
        DynamicObjectCollection elecDraftbills = QueryServiceHelper.query(sourceType, "id,ebstatus", new QFilter[]{new QFilter("id", "in", updateStatusEntryMap.keySet())});
        Map<Object, DynamicObject> srcDataMap = elecDraftbills.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        int size = elecDraftbills.size();
        List<Long> needUpdateSrcIdList = new ArrayList<>(size);
        Map<Long, Long> idRecord = new HashMap<>(size);
        Map<Long, String> updateEbStatusMap = new HashMap<>(size);
        Map<Long, String> updateNoteStatusMap = new HashMap<>(size);
        Map<Long, String> updateCirStatusMap = new HashMap<>(size);
        Map<Long, String> updateBizDatesMap = new HashMap<>(size);
        for (DynamicObject updateStatusData : updateStatusDataList) {
            DynamicObjectCollection entrys = updateStatusData.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                Long sourceId = entry.getLong("billsourceid");
                DynamicObject srcData = srcDataMap.get(sourceId);
                if (srcData == null) {
                    entry.set("operatestatus", "fail");
                    continue;
                }
                // An empty map means getUpdateMap rejected the entry and has already marked it as
                // failed.
                Map<Long, String> updateMap = getUpdateMap(entry, srcData);
                if (!updateMap.isEmpty()) {
                    updateEbStatusMap.putAll(updateMap);
                    needUpdateSrcIdList.add(srcData.getLong("id"));
                    // Links the source bill to its status-change record, so that a failure on the
                    // source can later put that record back to submit.
                    idRecord.put(sourceId,updateStatusData.getLong("id"));
                    String afterNoteStatus = entry.getString("afternotestatus");
                    // Note status, circulation status and the business date are sent only when
                    // filled in. The date is sent as a yyyy-MM-dd string.
                    if (EmptyUtil.isNoEmpty(afterNoteStatus)) {
                        updateNoteStatusMap.put(sourceId, entry.getString("afternotestatus"));
                    }
                    String afterCirstatus = entry.getString("aftercirstatus");
                    if (EmptyUtil.isNoEmpty(afterCirstatus)) {
                        updateCirStatusMap.put(sourceId, entry.getString("aftercirstatus"));
                    }
                    Date bizDate = entry.getDate("bizfinishdate");
                    if (EmptyUtil.isNoEmpty(bizDate)) {
                        updateBizDatesMap.put(sourceId, DateUtils.formatString(bizDate, "yyyy-MM-dd"));

                    }
                }
            }
        }
        // The operation is skipped when no entry passed the checks.
        if (needUpdateSrcIdList.size() > 0) {
            OperateOption option = OperateOption.create();
            // The map keys are source bill ids and the values are the afterebstatus values.
            String updateEbStatus = JSON.toJSONString(updateEbStatusMap);
            option.setVariableValue("updateEbStatus", updateEbStatus);
            option.setVariableValue("directUpdateIdList", JSON.toJSONString(directUpdateIdList));
            option.setVariableValue("updateNoteStatus", JSON.toJSONString(updateNoteStatusMap));
            option.setVariableValue("updateCirStatus", JSON.toJSONString(updateCirStatusMap));
            option.setVariableValue("updateBizDates", JSON.toJSONString(updateBizDatesMap));
            LOGGER.info("--------修改电票交易状态，updateEbStatus：" + updateEbStatus);
            // Failures are collected from the returned result, not handled through an exception.
            OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("updatestatus", sourceType, needUpdateSrcIdList.toArray(), option);
            List<OperateErrorInfo> opErrInfoList = result.getAllErrorInfo();
            for (OperateErrorInfo errorInfo : opErrInfoList) {
                Long errorBillId = (Long) errorInfo.getPkValue();
                String message = errorInfo.getMessage();
                // Only failures whose message contains the getErrorInfoStr text flag the record
                // for resubmission. Every failure still marks its entry as failed.
                if (message.contains(getErrorInfoStr())) {
                    // 加入异常记录id, 方便后续重新提交
                    modifyErrorBillIds.add(idRecord.get(errorBillId));
                }
                DynamicObject entry = updateStatusEntryMap.get(errorBillId);
                if (entry != null) {
                    entry.set("operatestatus", "fail");
                    // Messages are cut to at most 255 characters; a 300-character message keeps
                    // its first 255.
                    entry.set("errormessage", message.substring(0, Math.min(255, message.length())));
                }
            }
        }
    }

    /**
     * The match relies on the same resource key and the current language, since it is a plain
     * substring check.
     */
    private String getErrorInfoStr() {
        return ResManager.loadKDString("编辑该记录，请稍后再试或联系系统管理员。", "EleEbStatusChangeAuditService_4", "tmc-cdm-business");
    }

    /**
     * Decides one entry and returns a map of at most one pair, source id to afterebstatus. An
     * empty map means the entry is rejected and marked as failed.
     */
    private Map<Long, String> getUpdateMap(DynamicObject updateStatusData, DynamicObject srcData) {
        long srcBillId = srcData.getLong("id");
        Map<Long, String> updateMap = new HashMap<>(16);
        // A sync error overrides the status check, so the entry fails with the sync message even
        // when the status would allow the change.
        boolean syncErr = syncErrorInfoMap.containsKey(srcBillId);
        String errMsg = syncErrorInfoMap.get(srcBillId);
        String paystate = srcData.getString("ebstatus");
        if (!syncErr) {
            // 电票交易状态为 未知，异常才可以更新
            if ("BANK_UNKNOWN".equals(paystate) || "BANK_EXCEPTION".equals(paystate)) {
                Long sourcid = updateStatusData.getLong("billsourceid");
                String statusnew = updateStatusData.getString("afterebstatus");
                updateMap.put(sourcid, statusnew);
                updateStatusData.set("operatestatus", "success");
            } else {
                // 其他状态不允许修改
                updateStatusData.set("operatestatus", "fail");
                updateStatusData.set("errormessage", ResManager.loadKDString("银行返回的付款状态已变化，当前单据不允许审核。", "EleEbStatusChangeAuditService_3", "tmc-cdm-business"));
            }
        } else {
            updateStatusData.set("operatestatus", "fail");
            // A null or empty sync message is stored as an empty string; longer messages are cut
            // to 255 characters.
            updateStatusData.set("errormessage", EmptyUtil.isNoEmpty(errMsg) ? errMsg.substring(0, Math.min(255, errMsg.length())) : "");
        }
        return updateMap;
    }
}
