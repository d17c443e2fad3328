/*
 * Decides in two passes whether audited payable bills may be unaudited, adding messages to
 * entities instead of throwing. The first pass checks each bill on its own: electronic flag, audit
 * status "C", transaction status, the drawer company's electronic-bill parameter together with the
 * bill medium, endorsement, and split origin. Bills that get past the early gates are collected in
 * needTargetBillCheck. The second pass makes batched calls: it asks the BOTP tracker for the
 * downstream rows of all collected bills and keeps rows that point at cdm_receivablebill. It then
 * loads, in one query, which of those are not in SAVE status, and flags every payable bill that
 * owns such a target.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应付票据交易反审核校验器
 */
public class PayableBillUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Used only to log the split-bill inputs (supperbillid and source) for each bill that reaches
     * that check.
     */
    private static final Log logger = LogFactory.getLog( PayableBillUnAuditValidator.class );

    /**
     * 取数范围
     *
     * @return 选择器属性集合
     */
    @Override
    public List<String> getSelector() {
        // drawercompany and draftbilltype are reference objects; validate reads their id and
        // billmedium, and uses source and supperbillid for the split-bill rule.
        List<String> sic = new ArrayList<String>();
        sic.add("isendorsepay");
        sic.add("electag");
        sic.add("billstatus");
        sic.add("draftbilltranstatus");
        sic.add("drawercompany");
        sic.add("source");
        sic.add("sourcebillid");
        sic.add("draftbillno");
        sic.add("draftbilltype");
        sic.add("billno");
        sic.add("supperbillid");
        return sic;
    }

    /**
     * 数据校验
     * 1、是否电子票据 2、单据状态 3、票据交易状态 4、是否为背书单据 5、是否为拆票生成的票据
     * 6、出票公司电票开关 + 票据介质，票据交易状态需满足：
     *  1》 票据交易状态为空或者‘交易失败’时，支持反审核。
     *  2》 出票公司开启电票、票据介质不为1时，票据交易状态须为空或者‘交易失败’。
     * 7、存在非保存状态的下游应收票据时，不支持反审核。
     *  @param dataEntities 数据包
     *
     * @throws KDBizException 业务异常
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        CdmBizResource cdmBizResource = new CdmBizResource();
        // The cdm app id is resolved once per call, because the electronic-bill parameter lookup
        // below needs it together with the company id.
        final String appId = AppMetadataCache.getAppInfo("cdm").getId();
        List<ExtendedDataEntity> needTargetBillCheck = new ArrayList<>();
        // Caches the parameter per drawer company so it is read once per distinct company in a
        // call; companies 1, 1, 2 cause two lookups.
        Map<Long, Boolean> electronicBillParamCache = new HashMap<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject payableBillDO = dataEntity.getDataEntity();
            // The three branches are exclusive: an electronic bill and a bill whose status is not
            // "C" stop here, so only audited paper bills get the remaining checks.
            if (payableBillDO.getBoolean("electag")) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("已提交电票，无法反审核。", "PayableBillUnAuditValidator_1", "tmc-cdm-business"));
            } else if (!"C".equals(payableBillDO.getString("billstatus"))) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("单据状态不是已审核，无法反审核。", "PayableBillUnAuditValidator_2", "tmc-cdm-business"));
            } else {
                // 6、出票公司，电票开关+票据介质 ,票据交易状态需满足 ：
                String draftBillTranStatus = payableBillDO.getString("draftbilltranstatus");
                // An empty status or "failing" (case-insensitive) passes; any other status adds a
                // message, but checking of the bill continues.
                if (StringUtils.isNotEmpty(draftBillTranStatus) && !"failing".equalsIgnoreCase(draftBillTranStatus)) {
                    addErrorMessage(dataEntity, cdmBizResource.getTradeBillUnAuditMsgForPay());
                }
                // 出票公司电票开关，按公司缓存业务参数
                DynamicObject drawerCompany = payableBillDO.getDynamicObject("drawercompany");
                long companyId = drawerCompany.getLong("id");
                // Boolean.TRUE.equals turns a null or non-Boolean parameter value into false, so a
                // company without the parameter counts as having the electronic-bill switch off.
                boolean isElectronicBill = electronicBillParamCache.computeIfAbsent(companyId, k -> Boolean.TRUE.equals(
                                TmcParameterHelper.getAppParameter(appId, k, "iselectronicbill")))
                                .booleanValue();
                // 票据介质，票据类型为空时取空串
                DynamicObject draftBillTypeObj = payableBillDO.getDynamicObject("draftbilltype");
                // A missing draft bill type yields "", which never equals "1", so such a bill is
                // treated like any medium other than "1".
                String draftBillType = EmptyUtil.isNoEmpty(draftBillTypeObj) ? draftBillTypeObj.getString("billmedium") : "";
                // When this branch adds its message, the bill skips the endorsement and split
                // checks and is never added to needTargetBillCheck, so the downstream receivable
                // bills are not examined for it.
                if (isElectronicBill && !"1".equals(draftBillType) && StringUtils.isNotEmpty(draftBillTranStatus)
                        && !"failing".equalsIgnoreCase(draftBillTranStatus)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("票据交易状态不为空或者交易失败，无法反审核。", "PayableBillUnAuditValidator_3", "tmc-cdm-business"));
                } else {
                    // The endorsement and split checks only add messages; the bill still continues
                    // to the downstream check below.
                    if (payableBillDO.getBoolean("isendorsepay")) {
                        // 单据编号为:  XXXX ，为背书单据，不允许反审核
                        String message = String.format(cdmBizResource.getRbTradeUnauditCheck(), payableBillDO.getString("billno"));
                        addErrorMessage(dataEntity, message);
                    }
                    // 如果是『拆票生成的票据池票据』时，不允许反审核
                    long supperbillid = payableBillDO.getLong("supperbillid");
                    String sourceStr = payableBillDO.getString("source");
                    logger.info("supperbillid is:{},sourceStr:{}", supperbillid, sourceStr);
                    // A split pool bill is recognised by source "cdm" (case-insensitive) together
                    // with a supperbillid that EmptyUtil reports as non-empty.
                    if (EmptyUtil.isNoEmpty(sourceStr) && "cdm".equalsIgnoreCase(sourceStr) &&
                            EmptyUtil.isNoEmpty(Long.valueOf(supperbillid))) {
                        addErrorMessage(dataEntity, cdmBizResource.getSplitBillCheck());
                    }
                    // The bill is added even if endorsement or split messages were recorded, so it
                    // can also receive the downstream receivable bill message.
                    needTargetBillCheck.add(dataEntity);
                }
            }
        }
        // The second pass runs only when at least one bill reached it, which avoids tracker and
        // database calls for batches rejected in the first pass.
        if (!needTargetBillCheck.isEmpty()) {
            // The entity name comes from the first collected entity, so every entity in the array
            // is expected to share one type.
            String entityName = needTargetBillCheck.get(0)
                    .getDataEntity()
                    .getDataEntityType()
                    .getName();
            Long[] allIds = needTargetBillCheck.stream()
                    .map(e -> e.getDataEntity().getLong("id"))
                    .toArray(Long[]::new);
            // The receivable bill's table id is what identifies BFRow targets of type
            // cdm_receivablebill; if it cannot be resolved, no downstream check applies.
            Long recBillTableId = TmcBotpHelper.getTableIdByEntityKey("cdm_receivablebill");
            // A single tracker call for all ids returns a map from source bill id to its
            // downstream rows.
            Map<Long, List<BFRow>> dirtTargetBillMap = BFTrackerServiceHelper.findDirtTargetBills(entityName, allIds);
            // 收集所有可能存在目标单据为应收票据的单据
            Set<Long> allTargetRecBillIds = new HashSet<>();
            // Pools receivable bill target ids from every bill so that their status can be fetched
            // in one load instead of one per bill.
            if (EmptyUtil.isNoEmpty(recBillTableId) && EmptyUtil.isNoEmpty(dirtTargetBillMap)) {
                for (List<BFRow> bfRows : dirtTargetBillMap.values()) {
                    if (EmptyUtil.isNoEmpty(bfRows)) {
                        for (BFRow bfRow : bfRows) {
                            if (EmptyUtil.isNoEmpty(bfRow.getId()) && recBillTableId.equals(bfRow.getId().getTableId())) {
                                allTargetRecBillIds.add(bfRow.getId().getBillId());
                            }
                        }
                    }
                }
            }
            Set<Long> nonSaveRecBillIds = new HashSet<>();
            // 一次检索，多次复用
            if (EmptyUtil.isNoEmpty(allTargetRecBillIds)) {
                // 查询状态不为保存的目标应收票据
                DynamicObject[] recBills = TmcDataServiceHelper.load("cdm_receivablebill", "id",
                        new QFilter[] {new QFilter("id", "in", allTargetRecBillIds),
                                new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()) });
                for (DynamicObject recBill : recBills) {
                    nonSaveRecBillIds.add(recBill.getLong("id"));
                }
            }
            // Each bill filters its own rows again to the receivable table and tests them against
            // the shared set; if bill 5 has targets (receivable, 100) and (other, 200) and 100 is
            // in the set, bill 5 gets the message.
            for (ExtendedDataEntity dataEntity : needTargetBillCheck) {
                DynamicObject payableBillDO = dataEntity.getDataEntity();
                long id = payableBillDO.getLong("id");
                List<BFRow> bfRows = dirtTargetBillMap.get(id);
                if (EmptyUtil.isNoEmpty(bfRows) && EmptyUtil.isNoEmpty(recBillTableId)) {
                    boolean hasNonSaveTarget = bfRows.stream()
                            .filter(row -> EmptyUtil.isNoEmpty(row.getId()) && recBillTableId.equals(row.getId().getTableId()))
                            .anyMatch(row -> nonSaveRecBillIds.contains(row.getId().getBillId()));
                    if (hasNonSaveTarget) {
                        // 存在非保存状态的应收票据单据，不允许反审核
                        String message = String.format(cdmBizResource.getExistTargetBill(), payableBillDO.getString("billno"));
                        addErrorMessage(dataEntity, message);
                    }
                }
            }
        }
    }


}
