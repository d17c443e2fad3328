/*
 * Checks receivable draft bills before the "auto match by rule" operation, adding one error
 * message per failed rule to each bill. A bill fails if a claim notice was already raised, if an
 * active receipt bill references it or it already has a receipt type, or if its status is not in
 * its company's allowed-status parameter. The checks match the later checks of the
 * generate-by-rule validator, without the rule lookup or the initialization-data check.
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
 * 描述: 应收票据按规则自动匹配操作校验
 *
 */
public class ReceivableAutoMatchRecBillValidator extends AbstractTmcBizOppValidator {

    //选择器字段设置
    @Override
    public List<String> getSelector() {
        // Fields loaded onto each entity; id is also read in validate.
        List<String> selector = new ArrayList<>(4);
        selector.add("claimnoticebillno");//通知认领单号
        selector.add("draftbillno");
        selector.add("company");
        selector.add("draftbillstatus");
        selector.add("rectype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        // Every check runs for every bill with no early exit, so one bill may get up to three
        // messages.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();

            String claimNoticeBillNo = receivableBillDO.getString("claimnoticebillno");//通知认领单
            String draftBillNo = receivableBillDO.getString("draftbillno");
            String recType = receivableBillDO.getString("rectype");
            //发起“通知认领”后不能操作按规则自动匹配
            if (StringUtils.isNotEmpty(claimNoticeBillNo)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票据%s已发起“认领通知”，不能操作“按规则自动匹配”。", "ReceivableAutoMatchRecBillValidator_0", "tmc-cdm-business"), draftBillNo));
            }

            long id = receivableBillDO.getLong("id");
            // Finds cas_recbill rows that list this bill id in their draftbill field and whose
            // billstatus is not D or H.
            QFilter[] filter = {
                    new QFilter("draftbill.fbasedataid.id", "in", id),
                    new QFilter("billstatus", "not in", new String[]{"D", "H"})
            };
            //查询引用该票据且单据状态不为D、H的收款单，或票据已有收款类型，即已关联收款处理
            boolean isExist = TmcDataServiceHelper.exists("cas_recbill", filter);
            // Either an active receipt bill or a non-empty rectype blocks matching.
            if (isExist || StringUtils.isNotEmpty(recType)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%s”已关联收款处理，不能操作“按规则自动匹配”。", "ReceivableAutoMatchRecBillValidator_1", "tmc-cdm-business"), draftBillNo));
            }

            DynamicObject company = receivableBillDO.getDynamicObject("company");
            long companyId = company.getLong("id");// 收款公司
            String draftBillStatus = receivableBillDO.getString("draftbillstatus");//票据状态
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // The application id is looked up again for each bill, and the parameter is read for
            // that bill's company, so mixed-company batches are allowed here.
            String noticeClaimAllowStatus = (String) TmcParameterHelper.getAppParameter(appId, companyId, "noticeclaimallowstatus");

            //判断状态
            if (EmptyUtil.isEmpty(noticeClaimAllowStatus) || !noticeClaimAllowStatus.contains(draftBillStatus)) {
                // Added when the parameter is empty or its text does not contain the bill's status
                // code; the check is a substring test on the stored string.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票据%1$s的票据状态为“%2$s”，不支持“按规则自动匹配”。", "ReceivableAutoMatchRecBillValidator_2", "tmc-cdm-business"), draftBillNo, DraftBillStatusEnum.getName(draftBillStatus)));
            }

        }
    }
}
