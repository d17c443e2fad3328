/*
 * Validates a sign-in or rejection operation on electronic drafts and reports problems as messages
 * on each record rather than throwing. getSelector names the fields the checks read. validate then
 * runs every record through independent checks: the unclaimed sign notice, the company parameter
 * that requires agreement, the voided state, and either the returned flag or an in-progress trade.
 * A single record can therefore collect several messages.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.SignOpinionEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 电票签收或拒收业务操作校验器
 */
public class EleDraftOfflineSignInValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Field names that validate reads from each record, such as notestatus, cirstatus,
        // backflag, tradetype, signopinion and signnoticebill.
        List<String> list = new ArrayList<>();
        list.add("basedraftbillno");
        list.add("sourcebillid");
        list.add("ticketstatus");
        list.add("backflag");
        list.add("ebstatus");
        list.add("datasource");
        list.add("opstatus");
        list.add("tradetype");
        list.add("signopinion");
        list.add("notestatus");
        list.add("cirstatus");
        list.add("grdbag");
        list.add("subrange");
        list.add("signnoticebill");

        return list;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // The cdm app id is looked up once per batch and reused as the key for each record's
        // company-level parameter lookup inside the loop.
        String appId = AppMetadataCache.getAppInfo("cdm").getId();

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            String noteStatus = dataEntity.getString("notestatus");
            String cirStatus = dataEntity.getString("cirstatus");

            // 系统参数控制时，同意签收通知单时，才能签收票据
            boolean checkSignNotice = (Boolean) TmcParameterHelper.getAppParameter(appId, dataEntity.getDynamicObject("company").getLong("id"), "checksignnotice");
            String signOpinion = dataEntity.getString("signopinion");
            String signNoticeBill = dataEntity.getString("signnoticebill");

            // A notice bill with no opinion means the notice has not been claimed yet. A record
            // with both fields empty, or both filled, passes this check.
            if (StringUtils.isNotEmpty(signNoticeBill) && StringUtils.isEmpty(signOpinion)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("未完成通知认领的待签收票据不能操作签收或拒收。", "EleDraftHandleSignInValidator_7", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            }
            // When the parameter is on, any opinion other than SIGN blocks the record, including
            // an empty one. No ErrorLevel is passed here, so addMessage's default level applies.
            if (checkSignNotice && !SignOpinionEnum.SIGN.getValue().equals(signOpinion)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("系统参数控制签收通知单同意签收时才能签收票据", "EleDraftBillHandleList_5", "tmc-cdm-formplugin", new Object[0]));
            }
            // The voided message needs both statuses at once: note status CS05 together with
            // circulation status TF0501. CS05 with any other circulation status passes.
            if (EleDraftNoteStatusEnum.CS05.getValue().equals(noteStatus) &&
                EleDraftCirStatusEnum.TF0501.getValue().equals(cirStatus)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行业务操作", "EleDraftOfflineSignInValidator_1", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            }

            // The returned check and the trade check exclude each other. A returned draft, with
            // backflag "1", gets only the returned message, and the trade-type check runs only for
            // other records.
            String isBack = dataEntity.getString("backflag");
            // 已打回的不能进行交易操作
            if ("1".equals(isBack)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("已打回的票据不能进行业务操作", "EleDraftOfflineSignInValidator_2", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            } else {
                // 存在在途交易，不能操作签收或拒收
                String tradeType = dataEntity.getString("tradetype");
                // Any non-empty trade type counts as a trade in progress, whatever its value.
                if (StringUtils.isNotEmpty(tradeType)) {
                    addMessage(extendedDataEntity, ResManager.loadKDString("该票据不能操作签收或拒收", "EleDraftHandleSignInValidator_6", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }
}
