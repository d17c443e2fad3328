/*
 * Validates operations on received electronic drafts before they run. validate takes the operation
 * type from the constructor, or else from the option variable opType, and runs check on each
 * entity for the rules shared by all operations. Only when check passes does it hand the entity to
 * the rules for sign-in, cancellation or non-transferable cancellation. Most failures are recorded
 * per entity through addMessage, and the boolean results are not used. noteCancle instead throws
 * KDBizException, which stops the whole batch.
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
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.SignOpinionEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * 电票收票业务校验器
 */
public class ElcDraftBusinessRecValidator extends AbstractTmcBizOppValidator {
    /**
     * Operation type value matched against ElcDraftBillOpEnum; it stays null after the no-argument
     * constructor until validate fills it in.
     */
    private String opType;

    public ElcDraftBusinessRecValidator(String opType) {
        this.opType = opType;
    }

    public ElcDraftBusinessRecValidator() {
    }

    /**
     * Lists the bill fields loaded for the data entities; every field read by check and the
     * per-operation methods must appear here to be available.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("datasource");
        sic.add("ticketstatus");
        sic.add("backflag");
        sic.add("ebstatus");
        sic.add("datasource");
        sic.add("opstatus");
        sic.add("company");
        sic.add("signopinion");
        sic.add("tradetype");
        sic.add("notestatus");
        sic.add("cirstatus");
        sic.add("subrange");
        sic.add("signnoticebill");
        return sic;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // The constructor value takes precedence; the option variable is read only when none was
        // given, and the result is kept in the field for later calls.
        if (StringUtils.isEmpty(opType)) {
            opType = getOption().getVariableValue("opType");
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // check runs first for every entity, and a rejected entity gets no operation-specific
            // check, so each entity carries at most one message from this validator.
            if (check(extendedDataEntity, opType)) {
                // Operation types without a case here, such as NOTESIGNINREJECT, are validated by
                // check alone.
                switch (ElcDraftBillOpEnum.getByValue(opType)) {
                    case NOTESIGNIN://汇票签收
                        if (noteSignIn(extendedDataEntity)) {
                        }
                        break;
                    case NOTECANCLE://汇票撤票
                        if (noteCancle(extendedDataEntity)) {
                        }
                        break;

                    case NONNEGOTIABLECANCLE:
                        if (notTransferCancle(extendedDataEntity)) {
                        }

                }

            }
        }

    }

    /**
     * 签收校验
     */
    boolean noteSignIn(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        // checksignnotice is a per-company parameter of the cdm app; when it is on, sign-in
        // requires the opinion to equal SIGN, so an empty or reject opinion fails.
        boolean checkSignNotice = (Boolean) TmcParameterHelper.getAppParameter(appId, dataEntity.getDynamicObject("company").getLong("id"), "checksignnotice");
        String signOpinion = dataEntity.getString("signopinion");
        if (checkSignNotice && !SignOpinionEnum.SIGN.getValue().equals(signOpinion)) {
            addMessage(extendedDataEntity, ResManager.loadKDString("系统参数控制签收通知单同意签收时才能签收票据", "EleDraftBillHandleList_5", "tmc-cdm-formplugin", new Object[0]));
            return false;
        }
        String tradeType = dataEntity.getString("tradetype");
        String ebStatus = dataEntity.getString("ebstatus");//电票交易状态
        // When tradetype is already set, sign-in is allowed only if ebstatus equals the BANK_FAIL
        // name; with tradetype empty the status is not checked here.
        if (StringUtils.isNotEmpty(tradeType) && !EbStatus.BANK_FAIL.getName().equals(ebStatus)) {
            addMessage(extendedDataEntity, ResManager.loadKDString("该票据不能操作签收或拒收", "EleDraftHandleSignInValidator_6", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            return false;
        }

        return true;
    }

    /**
     * 汇票撤票
     */
    boolean noteCancle(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String cirStatus = dataEntity.getString("cirstatus");
        String ebStatus = dataEntity.getString("ebstatus");//电票交易状态
        String tradeType = dataEntity.getString("tradetype");
        // A tradetype already equal to the cancel value means a cancellation was already issued
        // for this bill, so a repeat is refused.
        if(ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)){
            addMessage(extendedDataEntity, ResManager.loadKDString("不允许多次点击撤销操作。", "ElcDraftBusinessRecValidator_7", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            return false;
        }
        // Unlike the checks above, this throws, which aborts validation of the whole batch rather
        // than flagging only this entity; cirstatus must be TF0302.
        if (!EleDraftCirStatusEnum.TF0302.getValue().equals(cirStatus)) {
            throw new KDBizException(ResManager.loadKDString("票据流通标识为“已锁定”才可以撤销。", "ElcDraftBusinessRecValidator_6", "tmc-cdm-business", new Object[0]));
        }
        // Cancellation is accepted only while the transaction is pending, unknown, in exception or
        // failed. check lets exactly these pending states through for NOTECANCLE. Any other
        // status, including an empty one, throws.
        if(BankReturnStatusEnum.EB_PROCESSING.getValue().equals(ebStatus)
                || BankReturnStatusEnum.BANK_PROCESSING.getValue().equals(ebStatus)
                        || BankReturnStatusEnum.BANK_UNKNOWN.getValue().equals(ebStatus)
                                ||EbStatus.BANK_EXCEPTION.getName().equals(ebStatus)
                                        ||EbStatus.BANK_FAIL.getName().equals(ebStatus)
        ){
        }else {
            throw new KDBizException(ResManager.loadKDString("只有电票交易状态为银企处理中、银行处理中、交易失败或交易未确认可以操作撤销。", "ElcDraftBusinessRecValidator_5", "tmc-cdm-business", new Object[0]));
        }
        return true;
    }

    /**
     * 操作校验
     */
    boolean check(ExtendedDataEntity extendedDataEntity, String opType) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String ebStatus = dataEntity.getString("ebstatus");
        String isBack = dataEntity.getString("backflag");
        String noteStatus = dataEntity.getString("notestatus");
        String cirStatus = dataEntity.getString("cirstatus");
        String signNoticeBill = dataEntity.getString("signnoticebill");
        // A voided bill is detected only by the pair of note status CS05 and circulation status
        // TF0501; either value alone passes.
        if (EleDraftNoteStatusEnum.CS05.getValue().equals(noteStatus)
                && EleDraftCirStatusEnum.TF0501.getValue().equals(cirStatus)) {
            addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行业务操作", "ElcDraftBusinessPayValidator_10", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            return false;
        }
        // backflag is compared with the string 1; any other value, including empty, counts as not
        // returned.
        if ("1".equals(isBack)) {
            addMessage(extendedDataEntity, ResManager.loadKDString("已打回的票据不能进行业务操作", "ElcDraftBusinessPayValidator_9", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            return false;
        }
        // The three processing-state checks are skipped for cancellation, because noteCancle
        // accepts those pending states. They compare ebstatus against both EbStatus names and
        // BankReturnStatusEnum values, so either form is caught.
        if (!ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(opType)) {
            if (EbStatus.BANK_PROCESSING.getName().equals(ebStatus)
                    || EbStatus.EB_PROCESSING.getName().equals(ebStatus)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("请先同步电票操作状态后再进行下次操作。", "ElcDraftBusinessPayValidator_4", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
                return false;
            }
        }
        if (!ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(opType)) {
            if (BankReturnStatusEnum.EB_PROCESSING.getValue().equals(ebStatus)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("银企处理中状态不能重复操作", "EleDraftHandleSignInValidator_1", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
                return false;
            }
        }
        if (!ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(opType)) {
            if (BankReturnStatusEnum.BANK_PROCESSING.getValue().equals(ebStatus)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("银行处理中状态不能重复操作", "EleDraftHandleSignInValidator_3", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
                return false;
            }
        }
        String dataSource = dataEntity.getString("datasource");
        // Bills whose datasource is not bank, including an empty one, cannot use interface sign-in
        // or reject and must be handled manually; other operations pass this step.
        if (!"bank".equals(dataSource)) {
            if ("notesignin".equals(opType)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("数据来源为非银企接口的请操作手工签收", "EleDraftHandleSignInValidator_4", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
                return false;
            } else if ("notesigninreject".equals(opType)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("请手动拒收数据来源为非银企业接口的数据。", "EleDraftHandleSignInValidator_5", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
                return false;
            }
        }
        String tradeType = dataEntity.getString("tradetype");
        // Applies the same tradetype and BANK_FAIL rule as noteSignIn, here for reject, because
        // reject has no case of its own in validate.
        if (StringUtils.isNotEmpty(tradeType) && "notesigninreject".equals(opType) && !EbStatus.BANK_FAIL.getName().equals(ebStatus)) {
            addMessage(extendedDataEntity, ResManager.loadKDString("该票据不能操作签收或拒收", "EleDraftHandleSignInValidator_6", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            return false;
        }
        String signOpinion = dataEntity.getString("signopinion");
        // A bill linked to a sign notice bill needs an opinion before it can be signed or
        // rejected; bills without a sign notice bill skip this rule.
        if ((ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(opType) || ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(opType)) && StringUtils.isNotEmpty(signNoticeBill) && StringUtils.isEmpty(signOpinion)) {
            addMessage(extendedDataEntity, ResManager.loadKDString("未完成通知认领的待签收票据不能操作签收或拒收。", "EleDraftHandleSignInValidator_7", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            return false;
        }
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        boolean checkSignNotice = (Boolean) TmcParameterHelper.getAppParameter(appId, dataEntity.getDynamicObject("company").getLong("id"), "checksignnotice");
        // With checksignnotice on, reject needs the REJECT opinion, mirroring the SIGN requirement
        // in noteSignIn. This message is added without an explicit error level.
        if (checkSignNotice && ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(opType) && !SignOpinionEnum.REJECT.getValue().equals(signOpinion)) {
            addMessage(extendedDataEntity, ResManager.loadKDString("系统参数控制签收通知单“同意拒收”时才能拒收票据。", "EleDraftHandleSignInValidator_8", "tmc-cdm-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 不可转让撤票业务校验器
     */
    boolean notTransferCancle(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String cirStatus = dataEntity.getString("cirstatus");
        String ebStatus = dataEntity.getString("ebstatus");//电票交易状态

        //不可转让且交易成功
        boolean isNotTransfer = EleDraftCirStatusEnum.TF0303.getValue().equals(cirStatus);
        boolean isSuccess = EbStatus.BANK_SUCCESS.getName().equals(ebStatus);
        // Both conditions must hold: for example, TF0303 with ebstatus BANK_FAIL is rejected, and
        // so is BANK_SUCCESS with any other circulation status.
        if (isNotTransfer && isSuccess) {
            return true;
        } else {
            addMessage(extendedDataEntity, ResManager.loadKDString("只能对流通标识为不可转让且交易成功的数据撤销。", "ElcDraftBusinessRecValidator_8", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            return false;
        }
    }

}
