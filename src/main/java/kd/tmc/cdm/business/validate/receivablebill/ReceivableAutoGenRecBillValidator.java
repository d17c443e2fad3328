/*
 * Checks receivable draft bills before the "generate by rule" operation, adding error messages per
 * bill rather than throwing. First it passes all selected ids to RecBillAutoMatchHelper.autoMatch
 * and treats the returned map's keys as matched bills. Each bill not among them must yield a
 * non-empty claim-info result from the "genrecbill" notice rule, or it is marked as having no
 * usable rule. A per-bill loop then adds more errors: a claim notice already raised, an active
 * receipt bill or receipt type already present, initialization data, or a status outside the
 * company's allowed-status parameter.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.business.helper.RecBillAutoClaimNoticeHelper;
import kd.tmc.cdm.business.helper.RecBillAutoMatchHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述: 应收票据按规则生单操作校验
 *
 */
public class ReceivableAutoGenRecBillValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(ReceivableAutoGenRecBillValidator.class);

    //选择器字段设置
    @Override
    public List<String> getSelector() {
        // Fields loaded onto each entity for validate; validate itself reads id, draftbillno,
        // claimnoticebillno, rectype, eassrcid, company and draftbillstatus, and some names are
        // listed more than once.
        List<String> selector = new ArrayList<>(20);
        selector.add("claimnoticebillno");//通知认领单号
        selector.add("draftbillno");
        selector.add("company");
        selector.add("draftbillstatus");
        selector.add("rectype");
        selector.add("id");
        selector.add("amount");
        selector.add("company");//收款组织
        selector.add("draftbillno");
        selector.add("sourcebillid");
        selector.add("rectype");
        selector.add("rulename");
        selector.add("draftbillno");
        selector.add("billstatus");
        selector.add("eassrcid");
        return selector;

    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        logger.info("ReceivableAutoGenRecBillValidator validate start");
        // Collects every selected bill id in input order so auto-matching runs once for the whole
        // batch.
        List<Long> selectIds = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());
        Map<Long, String> successCdmRecBillMap = RecBillAutoMatchHelper.autoMatch(selectIds);
        List<Long> successMatchCdmRecBillIds = new ArrayList<>();
        // A null or empty result leaves the matched list empty, so every bill then goes through
        // the rule lookup below.
        if (EmptyUtil.isNoEmpty(successCdmRecBillMap)&&successCdmRecBillMap.size()>0){
            successMatchCdmRecBillIds.addAll(successCdmRecBillMap.keySet());
        }
        logger.info("ReceivableAutoGenRecBillValidator validate successMatchCdmRecBillIds = {}",successMatchCdmRecBillIds);

        // Keeps only bills whose id is not a key of the auto-match result; for example, with ids
        // 1, 2 and 3 and a result keyed by 2, bills 1 and 3 remain.
        List<DynamicObject> matchedCdmRecBills = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).
                filter(dataEntity -> !successMatchCdmRecBillIds.contains(dataEntity.getLong("id"))).collect(Collectors.toList());

        Set<Long> hasErrorRecIdSet = new HashSet<>(16);
        if (EmptyUtil.isNoEmpty(matchedCdmRecBills)){
            for (DynamicObject draftRecBill : matchedCdmRecBills){
                // Each remaining bill is looked up one at a time against the "genrecbill" rule; an
                // empty result puts its id into hasErrorRecIdSet, which the main loop checks.
                DynamicObject ruleResult = RecBillAutoClaimNoticeHelper.getClaimInfoByNoticeRule(draftRecBill.getLong("id"), "genrecbill");
                if (ObjectUtils.isEmpty(ruleResult)) {
                    hasErrorRecIdSet.add(draftRecBill.getLong("id"));
                }
            }
        }

        // The checks are independent and do not return early, so one bill can collect several
        // error messages.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();

            String draftBillNo = receivableBillDO.getString("draftbillno");
            if (hasErrorRecIdSet.contains(receivableBillDO.getLong("id"))){
                //没有对应的生单规则或生单规则已被禁用。
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：没有对应的生单规则或生单规则已被禁用。", "ReceivableAutoGenRecBillValidator_0_1", "tmc-cdm-business"), draftBillNo));
            }
            String claimNoticeBillNo = receivableBillDO.getString("claimnoticebillno");//通知认领单
            String recType = receivableBillDO.getString("rectype");
            //发起“通知认领”后不能操作按规则生单
            if (StringUtils.isNotEmpty(claimNoticeBillNo)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s已发起“认领通知”，不能操作按规则生单。", "ReceivableAutoGenRecBillValidator_0", "tmc-cdm-business"), draftBillNo));
            }

            long id = receivableBillDO.getLong("id");
            // Matches cas_recbill rows whose draftbill multi-value field contains this bill id and
            // whose billstatus is neither D nor H.
            QFilter[] filter = {
                    new QFilter("draftbill.fbasedataid.id", "in", id),
                    new QFilter("billstatus", "not in", new String[]{"D", "H"})
            };
            //查询引用该票据且单据状态不为D、H的收款单，或票据已有收款类型，即已关联收款处理
            boolean isExist = TmcDataServiceHelper.exists("cas_recbill", filter);
            // Either an active receipt bill or a non-empty rectype on the draft counts as already
            // linked to receipt processing.
            if (isExist || StringUtils.isNotEmpty(recType)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票据%s已关联收款处理，不能操作“按规则生单”。", "ReceivableAutoGenRecBillValidator_1", "tmc-cdm-business"), draftBillNo));
            }
            String easSrcId = receivableBillDO.getString("eassrcid");//初始化数据不允许按规则生单
            if (StringUtils.isNotEmpty(easSrcId)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票据初始化数据不允许执行“按规则生单”。", "RecClaimBillList_115", "tmc-cdm-formplugin")));
            }
            DynamicObject company = receivableBillDO.getDynamicObject("company");
            // Throws if company is not loaded, because getLong is called on it without a null
            // check.
            long companyId = company.getLong("id");// 收款公司
            String draftBillStatus = receivableBillDO.getString("draftbillstatus");//票据状态
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // Read per bill for that bill's company, so a batch with mixed companies is checked
            // against each company's own setting.
            String noticeClaimAllowStatus = (String) TmcParameterHelper.getAppParameter(appId, companyId, "noticeclaimallowstatus");

            //判断状态
            if (EmptyUtil.isEmpty(noticeClaimAllowStatus) || !noticeClaimAllowStatus.contains(draftBillStatus)) {
                // Reached when the parameter is empty or does not contain the status code as a
                // substring; for example, a parameter "A,B" accepts status "B" and rejects "C".
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票据%1$s 的票据状态为“%2$s”，不支持按规则生单。", "ReceivableAutoGenRecBillValidator_2", "tmc-cdm-business"), draftBillNo, DraftBillStatusEnum.getName(draftBillStatus)));
            }

        }

    }
}
