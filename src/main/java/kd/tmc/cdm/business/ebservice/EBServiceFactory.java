/*
 * Gives callers the service object for each electronic draft operation without their naming the
 * implementing class. Every method builds a fresh instance from its arguments and returns it under
 * the IEBService interface, typed by what the call yields. The batch query, sync and operation
 * services yield a list of note results, a status update yields a single note result, and the
 * discount call yields calculation details. Receive-side and pay-side variants are separate
 * methods backed by separate implementations, so the caller must pick the side.
 */
package kd.tmc.cdm.business.ebservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillBatchOpServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillBatchSyncServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillQueryServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillUpdateStatusServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftDiscountCalServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftOnlineUpServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.ElePayDraftBillBatchOpServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.ElePayDraftBillBatchSyncServiceImpl;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;

public class EBServiceFactory {

    /**
     * 获取票据查询（收）的服务
     *
     * @param data            票据数据
     * @param isForceQuery    是否强制查询
     */
    public static IEBService<List<NoteResult>> getReceiveQueryEleService(List<DynamicObject> data,boolean isForceQuery){
        return new EleDraftBillBatchSyncServiceImpl(data, isForceQuery);
    }

    /**
     * 获取票据查询（付）的服务
     *
     * @param data            票据数据
     * @param isForceQuery    是否强制查询
     */
    public static IEBService<List<NoteResult>> getPayQueryEleService(List<DynamicObject> data,boolean isForceQuery){
        return new ElePayDraftBillBatchSyncServiceImpl(data, isForceQuery);
    }

    /**
     * 获取票据状态更新的服务
     *
     * @param bill        单据
     * @param updateStatus 修改后的状态
     */
    public static IEBService<NoteResult> getUpdateStatusEleService(DynamicObject bill, String updateStatus){
        return new EleDraftBillUpdateStatusServiceImpl(bill, updateStatus);
    }

    // 获取商业汇票查询service
    public static IEBService<List<NoteResult>> getTicketInfoService(EleDraftBillQueryInfo eleDraftBillQueryInfo) {
        return new EleDraftBillQueryServiceImpl(eleDraftBillQueryInfo);
    }

    /**
     * Pay-side counterpart of the receive operation service below; the sub business type and
     * drafts are passed through unchanged.
     */
    public static IEBService<List<NoteResult>> getPayNoteRecOpService(String subBizType,List<DynamicObject> data){
        return new ElePayDraftBillBatchOpServiceImpl(subBizType, data);
    }

    /**
     * Receive-side batch operation over the given drafts for the given sub business type.
     */
    public static IEBService<List<NoteResult>> getNoteReceOpServie(String subBizType, List<DynamicObject> data){
        return new EleDraftBillBatchOpServiceImpl(subBizType, data);
    }

    // 按票号获取商业汇票查询service
    public static IEBService<List<NoteResult>> getTicketInfoByNoteNo(EleDraftBillQueryInfo eleDraftBillQueryInfo) {
        // Takes the same query info as getTicketInfoService but is backed by the online-up
        // implementation instead of the plain query one.
        return new EleDraftOnlineUpServiceImpl(eleDraftBillQueryInfo);
    }

    /**
     * Yields one list of discount calculation details for all the given bills rather than note
     * results.
     */
    public static IEBService<List<EleBillDiscountCalDetail>> getDraftBillDiscountCalResult(List<DynamicObject> eleBills){
        return new EleDraftDiscountCalServiceImpl(eleBills);
    }
}
