/*
 * Runs the electronic draft status-change operation once the platform's main processing is done.
 * It reads the target statuses and id lists from operation variables and sends the whole batch to
 * the bank service facade. Failed results become error entries, and only the ids the bank call
 * reports as successful move on. Those drafts are reloaded and given new platform, note and
 * circulation statuses, a bank log entry, a storage write-back, and a business-date change on
 * their source bill, chosen by entity type. Errors sit in a shared list that onReturnOperation
 * copies onto the operation result, so afterProcess must run first.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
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
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * @ClassName EleDraftUpdateStatusService
 * @description: 电票-电票状态变更服务类
 */
public class EleDraftUpdateStatusService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(EleDraftUpdateStatusService.class);
    /**
     * Gets one entry per bill whose bank result was not SUCCESS; onReturnOperation passes every
     * entry to the operation result.
     */
    protected List<OperateErrorInfo> errorInfoList = new ArrayList<>(10);
    /**
     * Put at the start of the log lines written while source bill dates are updated.
     */
    private static final String LOG_PREFIX = "[EleStatusChange]";

    /**
     * Adds to the parent's field list so these fields are loaded on the entities the operation
     * passes in; afterProcess reads billno from those entities to build error messages.
     */
    @Override
    public List<String> getSelector() {
        // 这里可以选择需要的字段
        List<String> selector = super.getSelector();
        selector.add("batchseqid");
        selector.add("currencytext");
        selector.add("company");
        selector.add("sourcebillid");
        selector.add("id");
        selector.add("billno");
        selector.add("conectno");
        selector.add("amount");
        selector.add("bankmsg");
        selector.add("applicantacctext");
        selector.add("applicanttext");
        selector.add("currency");
        selector.add("isnewbatseq");
        return selector;
    }

    /**
     * Left empty; all of the work happens in afterProcess.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {

    }

    /**
     * Reads the operation variables, calls the bank facade once for the batch, then sorts the
     * results: each non-SUCCESS result becomes an error entry and each SUCCESS id goes on to local
     * write-back. The first entity's type name stands for the whole batch, so the array must be
     * non-empty and hold a single entity type.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);

        // 源单据标识
        String sourceType = dataEntities[0].getDataEntityType().getName();
        // Keyed by primary key so each bank result can be matched back to its bill;
        // Collectors.toMap throws IllegalStateException if two entities share a key.
        Map<Object, DynamicObject> billIdMap = Arrays.stream(dataEntities).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        // 状态变更后的平台状态
        String ebStatusJson = (String)operationVariable.get("updateEbStatus");
        // updateEbStatus is a JSON object from draft id to the platform status to set; the same
        // map drives the bank call, the local status write and the later business-date check.
        Map<Long, String> ebStatusMap = JSON.parseObject(ebStatusJson, Map.class);
        // 需要直接修改状态
        String directUpdateIdListStr = (String)operationVariable.get("directUpdateIdList");
        // directUpdateIdList is a JSON array of draft ids that goes to the bank facade along with
        // the status map; nothing else in this class reads it.
        List<Long> directUpdateIdList = JSON.parseArray(directUpdateIdListStr, Long.class);
        // 入参校验+调用第三方接口
        List<NoteResult> resultList = EBServiceFacadeFactory.getBankService().draftBillUpdateStatus(dataEntities, directUpdateIdList, ebStatusMap);

        // Sized to the result count, since at most every result succeeds. Example: three results,
        // one failed and two SUCCESS, give one error entry and a two-id list.
        List<Long> EBUpdateSuccessIdList = new ArrayList<>(resultList.size());
        for (NoteResult result : resultList) {
            // Any status code other than SUCCESS counts as failure. A result whose bill id is not
            // among the entities passed in is dropped without an error.
            if (EBResultStatusCode.SUCCESS != result.getStatusCode()) {
                DynamicObject bill = billIdMap.get(result.getBillId());
                if (bill == null) {
                    continue;
                }
                // The error carries the bill's pk and entity name so it is attached to the right
                // row, the status code name as its code, and a message that starts with the bill
                // number.
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, bill.getPkValue(), bill.getDynamicObjectType().getName());
                operateErrorInfo.setErrorCode(result.getStatusCode().name());
                operateErrorInfo.setMessage(bill.get("billno") + ":" + result.getErrMsg());
                errorInfoList.add(operateErrorInfo);
                continue;
            }
            // 成功的电票id
            EBUpdateSuccessIdList.add(result.getBillId());
        }

        // 本地回写
        if (!EBUpdateSuccessIdList.isEmpty()) {
            // Skipped when nothing succeeded, so an all-failed batch causes no reload and no save.
            updateEbStatus(EBUpdateSuccessIdList, ebStatusMap, sourceType);
        }
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        // The parent runs first, then the errors collected in afterProcess are added; if this runs
        // before afterProcess, the list is still empty.
        super.onReturnOperation(e);
        for (OperateErrorInfo operateErrorInfo : errorInfoList) {
            e.addErrorInfo(operateErrorInfo);
        }
    }

    /**
     * 更新状态
     *
     * @param EBUpdateSuccessIdList 第三方更新成功的电票id
     */
    private void updateEbStatus(List<Long> EBUpdateSuccessIdList, Map<Long, String> ebStatusMap, String sourceType) {

        // 需要修改票据状态
        String updateNoteStatusStr = (String) operationVariable.get("updateNoteStatus");
        // updateNoteStatus, updateCirStatus and updateBizDates are JSON objects keyed by draft id;
        // a draft that is absent from a map keeps its current value for that field.
        Map<Long, String> updateNoteStatusMap = JSON.parseObject(updateNoteStatusStr, Map.class);
        // 需要修改CIR状态
        String updateCirStatusStr = (String) operationVariable.get("updateCirStatus");
        Map<Long, String> updateCirStatusMap = JSON.parseObject(updateCirStatusStr, Map.class);
        // 需要修改源单业务日期
        String updateBizDatesStr = (String) operationVariable.get("updateBizDates");
        // The steps below depend on their order. Statuses are set and saved first, because the
        // bank log, the storage write-back and the date change all read ebstatus from these
        // reloaded entities. The date change also reads sourceid, which the write-back may have
        // just set on sign-in drafts.
        Map<Long, String> updateBizDatesMap = JSON.parseObject(updateBizDatesStr, Map.class);

        // 电据列表
        DynamicObject[] electBillList = TmcDataServiceHelper.load(EBUpdateSuccessIdList.toArray(),
                MetadataServiceHelper.getDataEntityType(sourceType));
        // 更新电票状态信息
        updateElectBillStatusData(sourceType, electBillList, ebStatusMap, updateNoteStatusMap, updateCirStatusMap);
        // 插入银行请求接口记录
        EleDraftHelper.updateBankLogWhenSyncOrUpdate(false, true, electBillList);
        // 操作状态变更成功后反写源单数据
        writeBackSourceBill(sourceType, electBillList);
        // 处理电票源单数据变更（修改源单业务日期）
        processElectSourceBillData(sourceType, electBillList, ebStatusMap, updateBizDatesMap);

    }


    /**
     * 更新电票状态数据
     *
     * @param sourceType           电票来源
     * @param electBillList        电票数据列表
     * @param ebStatusMap          电票变更后状态
     * @param updateNoteStatusMap  票据状态
     * @param updateCirStatusMap   CIR状态
     */
    private void updateElectBillStatusData(String sourceType, DynamicObject[] electBillList,
                                           Map<Long, String> ebStatusMap, Map<Long, String> updateNoteStatusMap, Map<Long, String> updateCirStatusMap) {
        // A field is changed only when the draft's id is in the matching map. All drafts are saved
        // in one call at the end.
        for (DynamicObject electBill : electBillList) {
            long id = electBill.getLong("id");
            // 更新电票状态
            if (ebStatusMap.containsKey(id)) {
                electBill.set("ebstatus", ebStatusMap.get(id));

                // 若操作成功，需拆分电票子区间信息
                String ebStatus = electBill.getString("ebstatus");
                // Splitting happens only when the new ebstatus equals the BANK_SUCCESS name and
                // the source type is not cdm_electronic_pay_deal. Example: an endorsement draft
                // from cdm_electronic_rec_deal that moves to BANK_SUCCESS has its subrange split
                // and querydrafttype set to HISTORYHOLD, while a presentment-for-payment draft
                // only gets the querydrafttype change.
                String tradeType = electBill.getString("tradetype");
                // 网银状态判断，不是电子付票才需要拆票
                if (!"cdm_electronic_pay_deal".equals(sourceType) && EbStatus.BANK_SUCCESS.getName().equals(ebStatus)) {
                    // 电票类型操作为背书、贴现、质押时操作成功时，拆分电票子区间
                    if (ElcDraftBillOpEnum.NOTEENDORSE.getValue().equals(tradeType) || ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(tradeType)
                            || ElcDraftBillOpEnum.PLEDGENOTE.getValue().equals(tradeType)) {
                        // 订阅区间拆分
                        EleDraftHelper.splitSubrangeByModifyStatusSuccess(electBill);
                        electBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                        // 票据类型操作为兑付时操作成功，更新查票类别
                    } else if (ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(tradeType)) {
                        electBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                    }
                }
            }
            // 更新电票信息
            if (updateNoteStatusMap.containsKey(id)) {
                // Note and circulation statuses are set whatever the new platform status is, for
                // any id present in their maps.
                electBill.set("notestatus", updateNoteStatusMap.get(id));
            }
            if (updateCirStatusMap.containsKey(id)) {
                electBill.set("cirstatus", updateCirStatusMap.get(id));
            }
            // Overwrites the earlier bank message on every draft in the batch, including drafts
            // that appear in none of the maps.
            electBill.set("bankmsg", ResManager.loadKDString("操作状态变更单修改。", "EleEbStatusChangeAuditService_1", "tmc-cdm-business", new Object[0]));
        }
        //电票信息
        SaveServiceHelper.save(electBillList);
    }

    /**
     * 操作状态变更单审核成功后反写电据数据
     *
     * @param electBillList 电票数据列表
     */
    private void writeBackSourceBill(String sourceType, DynamicObject[] electBillList) {
        // For pay-deal drafts, only the BANK_SUCCESS ones are stored, in one batch call, and no
        // draft field is written back here.
        if ("cdm_electronic_pay_deal".equals(sourceType)) {
            // 电子付票
            List<Long> successElectBillList = Arrays.stream(electBillList).filter(electBill ->
                            EbStatus.BANK_SUCCESS.getName().equals(electBill.getString("ebstatus")))
                    .map(electBill -> electBill.getLong("id"))
                    .collect(Collectors.toList());
            // 失败的什么都不需要做
            if (EmptyUtil.isNoEmpty(successElectBillList)) {
                PayEleBillStorageService.storage(successElectBillList, false);
            }
        } else {
            // 非电子付票
            // 银行处理成功或失败的电票入库并反写
            List<DynamicObject> needUpdateElectBillList = new ArrayList<>(electBillList.length);
            // Other source types are stored one draft at a time with the draft's company, so the
            // StorageResult at index 0 belongs to that draft. Drafts in a status other than
            // BANK_SUCCESS or BANK_FAIL are neither stored nor updated.
            for (DynamicObject electBill : electBillList) {
                String ebStatus = electBill.getString("ebstatus");
                String tradeType = electBill.getString("tradetype");
                DynamicObject company = electBill.getDynamicObject("company");
                // On BANK_SUCCESS, sign-in rejections and cancellations are not stored; every
                // other trade type is.
                if (EbStatus.BANK_SUCCESS.getName().equals(ebStatus)
                        && !ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(tradeType)
                        && !ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)) {
                    // 反写源单信息
                    List<StorageResult> results = RecEleBillStorageService.storage(Collections.singletonList(electBill.getPkValue() == null ? 0 : Long.parseLong(electBill.getPkValue().toString())), company);

                    if (EmptyUtil.isNoEmpty(results)) {
                        StorageResult storageResult = results.get(0);
                        if (storageResult.getSuccess()) {
                            // Only sign-in drafts take the stored bill's id and number as sourceid
                            // and sourcenumber, and querydrafttype becomes HOLD. This sourceid is
                            // what processElectSourceBillData later uses to find the source bill.
                            if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(electBill.getString("tradetype"))) {
                                electBill.set("sourceid", storageResult.getBillId());
                                electBill.set("sourcenumber", storageResult.getBillNo());
                                // 只有签收才需要写收款单id和收款单编号
                                electBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                            }

                            needUpdateElectBillList.add(electBill);
                        }
                    }
                } else if (EbStatus.BANK_FAIL.getName().equals(ebStatus)) {
                    // A BANK_FAIL draft is stored for any trade type. On sign-in it gets sourceid
                    // and sourcenumber but keeps its querydrafttype.
                    List<StorageResult> results = RecEleBillStorageService.storage(Collections.singletonList(electBill.getPkValue() == null ? 0 : Long.parseLong(electBill.getPkValue().toString())), company);

                    if (EmptyUtil.isNoEmpty(results)) {
                        StorageResult storageResult = results.get(0);
                        if (storageResult.getSuccess()) {
                            if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(electBill.getString("tradetype"))) {
                                electBill.set("sourceid", storageResult.getBillId());
                                electBill.set("sourcenumber", storageResult.getBillNo());
                            }

                            needUpdateElectBillList.add(electBill);
                        }
                    }
                }
            }
            LOGGER.info("writeBackSourceBill needUpdateElectBillList size is " + needUpdateElectBillList.size());
            // Only drafts whose storage succeeded are written here; their statuses were already
            // saved in updateElectBillStatusData.
            SaveServiceHelper.update(needUpdateElectBillList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 处理电票源单数据变更
     *
     * @param sourceType        电票来源单据标识
     * @param electBillList     电票据数据列表
     * @param ebStatusMap       电票平台变更后状态
     * @param updateBizDatesMap 更新业务日期
     */
    private void processElectSourceBillData(String sourceType, DynamicObject[] electBillList, Map<Long,
            String> ebStatusMap, Map<Long, String> updateBizDatesMap) {
        // 源单业务日期修改，修改实际出票日期
        Map<Long, DynamicObject> idAndElectBillMap = Arrays.stream(electBillList)
                .filter(electBill -> EmptyUtil.isNoEmpty(electBill.getLong("sourceid")))
                .collect(Collectors.toMap(electBill -> electBill.getLong("id"), Function.identity()));
        // The map and this list both leave out drafts with an empty sourceid, so only drafts
        // linked to a source bill take part. The map, keyed by draft id, serves the status and
        // date lookups; the list feeds the IN filter.
        List<Long> electBillSourceIdList = Arrays.stream(electBillList)
                .filter(electBill -> EmptyUtil.isNoEmpty(electBill.getLong("sourceid")))
                .map(electBill -> electBill.getLong("sourceid"))
                .collect(Collectors.toList());
        LOGGER.info("{}从数据库查询的电票信息列表大小（过滤电票源单id为空）：{}, 电票源单id：{}",
                LOG_PREFIX, electBillSourceIdList.size(), electBillSourceIdList);

        // The source type picks the target. Pay deal sets issuedate on cdm_payablebill, sign deal
        // sets bizdate on cdm_receivablebill, and receive deal sets bizfinishdate on
        // cdm_drafttradebill. Any other type changes nothing.
        switch (sourceType) {
            // 电子付票
            case "cdm_electronic_pay_deal": {
                // 应付单
                updateSourceBillDate(idAndElectBillMap, electBillSourceIdList, ebStatusMap, updateBizDatesMap, "cdm_payablebill", "issuedate");
            }
            break;
            // 电子签发
            case "cdm_electronic_sign_deal":
                // 应收单
                updateSourceBillDate(idAndElectBillMap, electBillSourceIdList, ebStatusMap, updateBizDatesMap,
                        "cdm_receivablebill", "bizdate");
            break;
            // 电子收票
            case "cdm_electronic_rec_deal":
                // 交易流水
                updateTradeBillDate(idAndElectBillMap, electBillSourceIdList, ebStatusMap, updateBizDatesMap);
            break;
            default:
        }
    }

    /**
     * 修改源单业务日期
     *
     * @param idAndElectBillMap   id和电据信息缓存
     * @param electBillSourceIdList 电据源单id列表
     * @param ebStatusMap         变更后的平台状态
     * @param updateBizDatesMap   需要修改源单 业务日期
     * @param sourcebillType      源单类型
     * @param dateFeild      源单日期字段
     */
    private void updateSourceBillDate(Map<Long, DynamicObject> idAndElectBillMap, List<Long> electBillSourceIdList, Map<Long, String> ebStatusMap,
                                      Map<Long, String> updateBizDatesMap, String sourcebillType, String dateFeild) {
        // 查询源单信息
        DynamicObject[] sourceBillArray = TmcDataServiceHelper.load(sourcebillType, "id," + dateFeild, new QFilter[]{new QFilter("id", "in", electBillSourceIdList)});
        // Returns without saving when the query finds no source bill for the ids.
        if (EmptyUtil.isEmpty(sourceBillArray)) {
            return;
        }
        LOGGER.info(LOG_PREFIX + sourcebillType + "大小：{}", sourceBillArray.length);
        List<DynamicObject> updateResultList = new ArrayList<>(electBillSourceIdList.size());
        // Keyed by source bill id so that each draft's sourceid can find its bill.
        Map<Long, DynamicObject> idAndSourcBillMap = Arrays.stream(sourceBillArray).collect(Collectors.toMap(s -> s.getLong("id"), Function.identity()));

        for (Map.Entry<Long, DynamicObject> entry : idAndElectBillMap.entrySet()) {
            long elecBillId = entry.getKey();
            DynamicObject elecBill = entry.getValue();
            // 平台状态
            String afterebStatus = ebStatusMap.get(elecBillId);
            // 业务办结时间
            String bizFinishDate = updateBizDatesMap.get(elecBillId);
            // A source bill changes only when the draft's new platform status equals the
            // BANK_SUCCESS value and a business date is given for that draft. The date string is
            // parsed with the pattern yyyy-MM-dd into the field named by dateFeild.
            if (EmptyUtil.isNoEmpty(afterebStatus) && BankReturnStatusEnum.BANK_SUCCESS.getValue().equals(afterebStatus) && EmptyUtil.isNoEmpty(bizFinishDate)) {
                DynamicObject sourceBill = idAndSourcBillMap.get(elecBill.getLong("sourceid"));
                // A sourceid with no bill in the query result is skipped.
                if (EmptyUtil.isEmpty(sourceBill)) {
                    continue;
                }
                sourceBill.set(dateFeild, DateUtils.stringToDate(bizFinishDate, "yyyy-MM-dd"));
                updateResultList.add(sourceBill);
            }
        }
        if (EmptyUtil.isNoEmpty(updateResultList)) {
            LOGGER.info(LOG_PREFIX + "最后反写结果大小：{}，id：{}", updateResultList.size(),
                    updateResultList.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
            // All changed source bills are written in one update call.
            SaveServiceHelper.update(updateResultList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 修改交易流水业务日期
     *
     * @param idAndElectBillMap    id和电据信息缓存
     * @param electBillSourceIdList  电据源单id列表
     * @param ebStatusMap          电据平台状态
     * @param updateBizDatesMap    需要修改源单 业务日期
     */
    private void updateTradeBillDate(Map<Long, DynamicObject> idAndElectBillMap, List<Long> electBillSourceIdList,
                                     Map<Long, String> ebStatusMap, Map<Long, String> updateBizDatesMap) {
        // 查询业务单信息
        DynamicObject[] draftTradeBills = TmcDataServiceHelper.load("cdm_drafttradebill",
                "id,bizfinishdate,entrys,entrys.draftbill",
                new QFilter[]{new QFilter("entrys.draftbill.id", "in", electBillSourceIdList)});

        // Trade bills are found through entry rows whose draftbill id is in the source id list, so
        // one trade bill may hold several of these drafts.
        if (EmptyUtil.isEmpty(draftTradeBills)) return;

        LOGGER.info(LOG_PREFIX + "cdm_drafttradebill大小：{}", draftTradeBills.length);
        // A set, so a trade bill object reached from several drafts goes into the update only
        // once.
        Set<DynamicObject> updateResultSet = new HashSet<>(draftTradeBills.length);
        Map<Long, DynamicObject> idAndSourcBillMap = Arrays.stream(draftTradeBills).collect(Collectors.toMap(s -> s.getLong("id"), Function.identity()));
        for (Map.Entry<Long, DynamicObject> entry : idAndElectBillMap.entrySet()) {
            long elecBillId = entry.getKey();
            DynamicObject elecBill = entry.getValue();
            // 平台状态
            String afterebStatus = ebStatusMap.get(elecBillId);
            // 业务办结时间
            String bizFinishDate = updateBizDatesMap.get(elecBillId);
            if (EmptyUtil.isNoEmpty(afterebStatus) && BankReturnStatusEnum.BANK_SUCCESS.getValue().equals(afterebStatus) && EmptyUtil.isNoEmpty(bizFinishDate)) {
                DynamicObject tradeBill = idAndSourcBillMap.get(elecBill.getLong("sourcebillid"));
                if (EmptyUtil.isEmpty(tradeBill)) {
                    continue;
                }
                long eleBillSourceId = elecBill.getLong("sourceid");
                boolean exist = false;
                // bizfinishdate is set only when an entry row points to a draft bill whose id
                // equals the draft's sourceid. The scan stops at the first match, and trade bills
                // with no matching row are left out of the update.
                DynamicObjectCollection tradeBillEntries = tradeBill.getDynamicObjectCollection("entrys");
                for (DynamicObject tradeBillEntry : tradeBillEntries) {
                    DynamicObject draft = tradeBillEntry.getDynamicObject("draftbill");
                    if(EmptyUtil.isNoEmpty(draft) && eleBillSourceId == draft.getLong("id")){
                        tradeBill.set("bizfinishdate", DateUtils.stringToDate(bizFinishDate, "yyyy-MM-dd"));
                        exist = true;
                        break;
                    }
                }
                if (exist) {
                    updateResultSet.add(tradeBill);
                }
            }
        }
        if (EmptyUtil.isNoEmpty(updateResultSet)) {
            LOGGER.info(LOG_PREFIX + "最后反写结果大小：{}，id：{}", updateResultSet.size(),
                    updateResultSet.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
            // All changed trade bills are written in one update call.
            SaveServiceHelper.update(updateResultSet.toArray(new DynamicObject[0]));
        }
    }

}
