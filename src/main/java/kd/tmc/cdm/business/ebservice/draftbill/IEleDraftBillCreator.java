/*
 * Turns draft records queried from the bank into new, unsaved electronic draft bill objects: one
 * object for a single record, or a list for a batch queried under one account, status and query
 * kind. The shared default method copies the fields of the newer (2.0) draft interface.
 */
package kd.tmc.cdm.business.ebservice.draftbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;

/**
 * A is the type of one queried record.
 */
public interface IEleDraftBillCreator<A> {

    /**
     * 根据查询结果生成单张票据
     */
    DynamicObject createDraftBill(A queryData, String conectNo, String status);

    /**
     * 根据查询结果批量生成票据
     */
    List<DynamicObject> createDraftBill(List<A> queryDataList, String connectNo, String status, String bizSubType);

    /**
     * 新接口字段：整包标志、流通状态、子票区间（无区间时由起止号拼成，仍为空时为"0"）、结算方式、清算方式和顺位历史持有人。
     */
    default void newEleInterfaceFields(DynamicObject draftBill, DraftBillInfo info) {
        draftBill.set("grdbag", StringUtils.isEmpty(info.getGrdBag()) ? "0" : info.getGrdBag());
        draftBill.set("cirstatus", info.getCirStatus());
        draftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(info.getSubRange()));
        boolean rangeFromNo = StringUtils.isEmpty(info.getSubRange())
                && StringUtils.isNotEmpty(info.getStartNo()) && StringUtils.isNotEmpty(info.getEndNo());
        if (rangeFromNo && Long.parseLong(info.getStartNo()) > 0L && Long.parseLong(info.getEndNo()) > 0L) {
            draftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(String.join(",", info.getStartNo(), info.getEndNo())));
        }
        if (StringUtils.isEmpty(draftBill.getString("subrange"))) {
            draftBill.set("subrange", "0");
        }
        draftBill.set("settleway", info.getSettleWay());
        draftBill.set("cleartype", info.getClearType());
        draftBill.set("preholdername", info.getPreHolderName());
    }
}
