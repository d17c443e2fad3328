/*
 * Validates receivable bills before they are matched to receipts by rule, adding one error for
 * each broken rule. The checks follow those for hand generation, with one more: a query to
 * cas_recbill for each bill. A bill counts as linked if a receipt whose draftbill field holds this
 * bill's id has a billstatus other than D or H. It also counts as linked if the bill's own rectype
 * is set. Initialised data (eassrcid set) is rejected too, as is any draft status not listed in
 * the company's noticeclaimallowstatus parameter.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 收票按规则匹配校验
 */
public class ReceivableMatchRecBillValidator extends AbstractTmcBizOppValidator {
    /**
     * Fields validate reads from each bill; id is read as well but is not listed here.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(4);
        selector.add("claimnoticebillno");
        selector.add("draftbillno");
        selector.add("company");
        selector.add("draftbillstatus");
        selector.add("rectype");
        selector.add("eassrcid");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            String claimNoticeBillNo = receivableBillDO.getString("claimnoticebillno");
            String draftBillNo = receivableBillDO.getString("draftbillno");
            if (StringUtils.isNotEmpty(claimNoticeBillNo)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("票据“%s”已发起“认领通知”，不能操作“按规则匹配”。", "ReceivableMatchRecBillValidator_0", "tmc-cdm-business", draftBillNo));
            }
            String recType = receivableBillDO.getString("rectype");
            //查询该票据是否已关联收款单
            long id = receivableBillDO.getLong("id");
            // The path reaches into the receipt's draftbill entries, so a receipt that references
            // several bills matches each of them.
            QFilter[] filter = new QFilter[]{
                    new QFilter("draftbill.fbasedataid.id", "in", id),
                    new QFilter("billstatus", "not in", new String[]{"D", "H"})
            };
            // One exists query runs per bill, so a batch of n bills issues n queries.
            boolean isExist = TmcDataServiceHelper.exists("cas_recbill", filter);
            // Either source of linkage is enough: a bill with an empty rectype still fails when a
            // qualifying receipt exists.
            if (isExist || StringUtils.isNotEmpty(recType)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("票据“%s”已关联收款，不能操作“按规则匹配”。", "ReceivableMatchRecBillValidator_1", "tmc-cdm-business", draftBillNo));
            }
            String easSrcId = receivableBillDO.getString("eassrcid");
            if (StringUtils.isNotEmpty(easSrcId)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("票据初始化数据不允许执行“按规则匹配”。", "ReceivableMatchRecBillValidator_2", "tmc-cdm-business", draftBillNo));
            }
            long companyId = receivableBillDO.getDynamicObject("company").getLong("id");
            String draftBillStatus = receivableBillDO.getString("draftbillstatus");
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            String noticeClaimAllowStatus = (String) TmcParameterHelper.getAppParameter(appId, companyId, "noticeclaimallowstatus");
            // As in hand generation, the status must appear as a substring of the parameter text,
            // and a missing parameter rejects every bill. Here the bill number and status name go
            // straight to loadKDString rather than through String.format.
            if (EmptyUtil.isEmpty(noticeClaimAllowStatus) || !noticeClaimAllowStatus.contains(draftBillStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("票据%1$s的票据状态为“%2$s”，不支持“按规则匹配”。", "ReceivableMatchRecBillValidator_3", "tmc-cdm-business", new Object[]{draftBillNo, DraftBillStatusEnum.getName(draftBillStatus)}));
            }
        }
    }
}
