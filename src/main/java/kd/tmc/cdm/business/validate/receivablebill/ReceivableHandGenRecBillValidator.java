/*
 * Validates receivable bills before receipts are generated for them by hand. Every broken rule
 * adds its own error, with no early exit, so one bill can collect several messages. A bill is
 * rejected if it has a claim notice number, any rectype, or an eassrcid. It is also rejected
 * unless its draftbillstatus appears in the noticeclaimallowstatus parameter of the cdm app for
 * the bill's company.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 票据手工生单
 */
public class ReceivableHandGenRecBillValidator extends AbstractTmcBizOppValidator {

    /**
     * Lists the fields validate reads from each bill.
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
                addErrorMessage(dataEntity, ResManager.loadKDString("票据“%s”已发起“认领通知”，不能操作“按规则生单”。", "ReceivableHandGenRecBillValidator_0", "tmc-cdm-business", draftBillNo));
            }
            String recType = receivableBillDO.getString("rectype");
            // Any non-empty rectype blocks the bill, whatever its value, since it marks a bill
            // already tied to a receipt.
            if (StringUtils.isNotEmpty(recType)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("票据“%s”已关联收款，不能操作“按规则生单”。", "ReceivableHandGenRecBillValidator_1", "tmc-cdm-business", draftBillNo));
            }
            String easSrcId = receivableBillDO.getString("eassrcid");
            if (StringUtils.isNotEmpty(easSrcId)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("票据初始化数据不允许执行“按规则生单”。","ReceivableHandGenRecBillValidator_2", "tmc-cdm-business", draftBillNo));
            }
            // The parameter is read per company, so bills of different companies in one batch can
            // get different results.
            long companyId = receivableBillDO.getDynamicObject("company").getLong("id");
            String draftBillStatus = receivableBillDO.getString("draftbillstatus");
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // The parameter is fetched again for every bill, even when earlier checks on that bill
            // have already failed.
            String noticeClaimAllowStatus = (String)TmcParameterHelper.getAppParameter(appId, companyId,"noticeclaimallowstatus");
            // This is a substring test on the parameter text. With a parameter of "A,B", status
            // "B" passes and status "C" fails. A missing or empty parameter fails every bill.
            if (EmptyUtil.isEmpty(noticeClaimAllowStatus) || !noticeClaimAllowStatus.contains(draftBillStatus)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票据%1$s 的票据状态为“%2$s”，不支持按规则生单。","ReceivableHandGenRecBillValidator_3", "tmc-cdm-business", new Object[]{}), draftBillNo, DraftBillStatusEnum.getName(draftBillStatus)));
            }
        }
    }

}
