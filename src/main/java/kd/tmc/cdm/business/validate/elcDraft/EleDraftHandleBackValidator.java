/*
 * Decides whether each selected draft may be sent back, and adds an error message for every rule
 * it breaks rather than stopping at the first. A draft already flagged as returned is always
 * rejected. The other rules depend on rptype. For "receivebill" drafts, the NOTECANCLE trade type
 * requires ebstatus BANK_SUCCESS and every other type requires BANK_FAIL. For any other rptype,
 * only three trade types can be sent back, each with its own required status. No query is made;
 * every input comes from the loaded entity fields.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

public class EleDraftHandleBackValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("basedraftbillno");
        sic.add("sourcebillid");
        sic.add("ebstatus");
        sic.add("backflag");
        sic.add("tradetype");
        sic.add("grdbag");
        sic.add("rptype");
        return sic;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String ebStatus = dataEntity.getString("ebstatus");
            String tradeType = dataEntity.getString("tradetype");
            String rpType = dataEntity.getString("rptype");
            // backflag is read as a boolean here, and this check is separate from the rptype
            // rules, so a returned draft can also collect a status error.
            if (dataEntity.getBoolean("backflag")) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("不允许重复打回", "EleDraftHandleBackValidator_2", "tmc-cdm-business"), ErrorLevel.Error);
            }
            // 收票单据：操作类型为撤销的，仅电票交易状态为交易成功时才允许打回；其他操作类型仅交易失败时允许打回
            if("receivebill".equals(rpType)) {
                if(ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType) && !EbStatus.BANK_SUCCESS.getName().equals(ebStatus)){
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("操作类型为“撤销”，仅电票交易状态为“交易成功”时才允许打回。",
                            "EleDraftHandleBackValidator_1", "tmc-cdm-business"), ErrorLevel.Error);
                }
                if(!ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType) && !EbStatus.BANK_FAIL.getName().equals(ebStatus)){
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("操作类型不为“撤销”，仅电票交易状态为“交易失败”时才允许打回。",
                            "EleDraftHandleBackValidator_4", "tmc-cdm-business"), ErrorLevel.Error);
                }
            }else{
                // 只有“撤销出票”、“合同确认”、“开票登记”三种交易类型时可以打回
                Set<String> tradeTypeSet = new HashSet(8);
                // The set lists the three allowed types so that the final else-if can reject any
                // other tradetype, including null.
                tradeTypeSet.add(ElcDraftBillOpEnum.REMITREVOCATION.getValue());
                tradeTypeSet.add(ElcDraftBillOpEnum.REMITREGISTER.getValue());
                tradeTypeSet.add(ElcDraftBillOpEnum.REMITCONFIRM.getValue());
                // In this else-if chain a known type with the wrong status reports only its own
                // message. A known type with the right status falls through to the set test, which
                // it passes, so it gets no error. Example: REMITREGISTER with BANK_SUCCESS gets
                // message _6, and with BANK_FAIL it passes.
                if(ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(tradeType) && !EbStatus.BANK_SUCCESS.getName().equals(ebStatus)){
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("操作类型为“撤销出票”，仅电票交易状态为“交易成功”时才允许打回。",
                            "EleDraftHandleBackValidator_5", "tmc-cdm-business"), ErrorLevel.Error);
                }else if(ElcDraftBillOpEnum.REMITREGISTER.getValue().equals(tradeType) && !EbStatus.BANK_FAIL.getName().equals(ebStatus)){
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("操作类型为“开票登记”，仅电票交易状态为“交易失败”时才允许打回。",
                            "EleDraftHandleBackValidator_6", "tmc-cdm-business"), ErrorLevel.Error);
                }else if(ElcDraftBillOpEnum.REMITCONFIRM.getValue().equals(tradeType) && !EbStatus.BANK_FAIL.getName().equals(ebStatus)){
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("操作类型为“合同确认”，仅电票交易状态为“交易失败”时才允许打回。",
                            "EleDraftHandleBackValidator_7", "tmc-cdm-business"), ErrorLevel.Error);
                }else if(!tradeTypeSet.contains(tradeType)){
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("操作类型为“撤销出票”或“合同确认”或“开票登记”，才允许电票打回。",
                            "EleDraftHandleBackValidator_8", "tmc-cdm-business"), ErrorLevel.Error);
                }
            }
        }
    }
}
