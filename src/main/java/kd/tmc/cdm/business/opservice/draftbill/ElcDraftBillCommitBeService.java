/*
 * Submits electronic drafts to the bank-link side after the platform's processing and turns every
 * unsuccessful result into an operation error. Bills are grouped by tradetype, and each group goes
 * through ElcManagerImpl.submitToBE with the matching ElcDraftBillOpEnum. Failures and exceptions
 * are collected in errorInfoList. onReturnOperation then copies that list into the operation
 * result, so it reports only what afterProcess has collected before it runs.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.draftbill.impl.ElcManagerImpl;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * @description 提交
 */
public class ElcDraftBillCommitBeService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(ElcDraftBillCommitBeService.class);

    @Override
    public List<String> getSelector() {
        // Builds a new list instead of extending super.getSelector(), so the parent's fields are
        // not included.
        List<String> sic = new ArrayList<>();
        sic.add("pretradetype");
        sic.add("tradetype");
        sic.add("prebatchseqid");
        sic.add("batchseqid");
        sic.add("detailseqid");
        sic.add("notestatus");
        sic.add("cirstatus");
        sic.add("subrange");
        sic.add("operationcode");
        sic.add("ebstatus");
        sic.add("tradetypetime");
        sic.add("backflag");
        return sic;
    }

    /**
     * Does nothing; submission happens in afterProcess.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        logger.info("提交电票afterProcess执行。");
        // There is one submission per trade type. Example: three bills with types A, A and B give
        // two submitToBE calls, one with two bills and one with one.
        Map<String, List<DynamicObject>> elcDraftBillGroupMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(data -> data.getString("tradetype")));
        for (List<DynamicObject> elcDraftBills : elcDraftBillGroupMap.values()) {
            try {
                // Every bill in a group has the same tradetype, so the first bill stands for the
                // whole group.
                String bizType = elcDraftBills.get(0).getString("tradetype");
                ElcDraftBillOpEnum opEnum = ElcDraftBillOpEnum.getByValue(bizType);
                ElcManagerImpl elcManager = new ElcManagerImpl();
                List<NoteResult> resultList = elcManager.submitToBE(elcDraftBills, opEnum, false);

                // Any status code other than SUCCESS counts as a failure.
                List<NoteResult> allFailList = resultList.stream().filter(o -> !EBResultStatusCode.SUCCESS.equals(o.getStatusCode())).collect(Collectors.toList());
                for (NoteResult noteResult : allFailList) {
                    // Each error is keyed by the bill id that the result reports and typed with
                    // the group's entity name. The status code name goes into setErrorCode and the
                    // bank's message becomes the text.
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, noteResult.getBillId(), elcDraftBills.get(0).getDynamicObjectType().getName());
                    operateErrorInfo.setErrorCode(noteResult.getStatusCode().name());
                    operateErrorInfo.setMessage(noteResult.getErrMsg());
                    errorInfoList.add(operateErrorInfo);
                }
            } catch (Exception e) {
                // An exception anywhere in a group, including during result handling, marks every
                // bill of that group with ERROR and the exception message. The remaining groups
                // are still submitted.
                for (DynamicObject elcDraftBill : elcDraftBills) {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, elcDraftBill.getLong("id"), elcDraftBills.get(0).getDynamicObjectType().getName());
                    operateErrorInfo.setErrorCode(EBResultStatusCode.ERROR.name());
                    String err = ResManager.loadKDString("提交电票失败：%s", "ElcManagerImpl_3", "tmc-cdm-business", new Object[]{e.getMessage()});
                    operateErrorInfo.setMessage(err);
                    errorInfoList.add(operateErrorInfo);
                }
            }
        }
    }

    /**
     * Shared between afterProcess, which fills it, and onReturnOperation, which reads it; nothing
     * in this class clears it.
     */
    protected List<OperateErrorInfo> errorInfoList = new ArrayList<>();

    @Override
    public void onReturnOperation(IOperationResult result) throws KDException {
        super.onReturnOperation(result);
        // Collected errors are added after the parent has handled the result.
        for (OperateErrorInfo operateErrorInfo : errorInfoList) {
            result.addErrorInfo(operateErrorInfo);
        }
    }


}
