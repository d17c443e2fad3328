/*
 * Save check for electronic-draft trade-status change bills, applied to each entry row. A row that
 * has a circulation status must name at least one target: the trade status or the note status.
 * When the target trade status is BANK_SUCCESS, the business finish date must be filled. The two
 * rules exclude each other per row, so a row gets at most one message.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.BankReturnStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *描述：电票交易状态变更保存校验器
 **/
public class EleEbStatusChangeSaveValidate extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Builds its own list rather than extending the parent's selector, so only these bill and
        // entry fields are requested.
        List<String> selector = new ArrayList<>();
        selector.add("sourceid");
        selector.add("sourcetype");
        selector.add("billno");
        selector.add("company");


        selector.add("entryentity.bankmsg");
        selector.add("entryentity.tradetype");
        selector.add("entryentity.ebstatus");
        selector.add("entryentity.ticketstatus");
        selector.add("entryentity.afterebstatus");
        selector.add("entryentity.afterticketstatus");
        selector.add("entryentity.operatestatus");
        selector.add("entryentity.bizfinishdate");
        selector.add("entryentity.notestatus");
        selector.add("entryentity.cirstatus");
        selector.add("entryentity.afternotestatus");
        selector.add("entryentity.aftercirstatus");

        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryEntity : entries) {
                String afterEbStatus = entryEntity.getString("afterebstatus");
                Date bizFinishDate = entryEntity.getDate("bizfinishdate");
                String cirStatus = entryEntity.getString("cirstatus");
                String afterNoteStatus = entryEntity.getString("afternotestatus");

                // Only rows with a non-empty cirstatus need a target. A row without cirstatus and
                // without targets passes. Example: cirstatus set while afterebstatus and
                // afternotestatus are both empty gives this error, and the date check is skipped.
                if (EmptyUtil.isNotEmpty(cirStatus) && EmptyUtil.isEmpty(afterEbStatus) && EmptyUtil.isEmpty(afterNoteStatus)) {
                    addMessage(extendedDataEntity, ResManager.loadKDString("修改后电票交易状态和修改后电票状态不能同时为空。", "EleEbStatusChangeSaveValidate_3",
                            "tmc-cdm-business"), ErrorLevel.Error);
                } else {
                    // The finish date is required only for BANK_SUCCESS, taken from the cdm
                    // BankReturnStatusEnum. A row with only afternotestatus filled reaches this
                    // check but passes it, because afterebstatus is empty.
                    if (BankReturnStatusEnum.BANK_SUCCESS.getValue().equals(afterEbStatus) && EmptyUtil.isEmpty(bizFinishDate)) {
                        addMessage(extendedDataEntity, ResManager.loadKDString("修改后电票交易状态字段为交易成功时，业务完成日期不能为空。", "EleEbStatusChangeSaveValidate_2",
                                "tmc-cdm-business"), ErrorLevel.Error);
                    }
                }
            }
        }
    }
}
