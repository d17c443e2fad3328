/*
 * Synchronises the payment status of electronic drafts with the bank after the platform's
 * processing. Bills that failed at the bank and carry both a previous batch id and a previous
 * trade type are put back on that earlier transaction, set to processing and saved one by one. All
 * other bills are collected by id and synchronised in a single draftPayBillSync call, whose
 * results EleDraftHelper writes into the operation result.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * @description 电子票据同步
 */
public class ElcDraftSyncPayOpService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // A fresh list without the parent's fields, holding exactly the fields afterProcess reads
        // or sets.
        List<String> sic = new ArrayList<>();
        sic.add("id");
        sic.add("ebstatus");
        sic.add("batchseqid");
        sic.add("prebatchseqid");
        sic.add("tradetype");
        sic.add("pretradetype");
        sic.add("bankmsg");
        return sic;
    }

    /**
     * Does nothing; synchronisation happens in afterProcess.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // 同步数据状态
        List<Long> signInPkIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            String ebStatus = dataEntity.getString("ebstatus");
            // 银行失败且有上一次交易信息时，恢复上一次交易并重置为处理中
            if (EbStatus.BANK_FAIL.getName().equals(ebStatus)
                    && StringUtils.isNotEmpty(dataEntity.getString("prebatchseqid"))
                    && StringUtils.isNotEmpty(dataEntity.getString("pretradetype"))) {
                // batchseqid and tradetype are restored together so the bill points at its earlier
                // transaction again, and bankmsg is cleared so the old failure text is not kept.
                dataEntity.set("batchseqid", dataEntity.getString("prebatchseqid"));
                dataEntity.set("tradetype", dataEntity.getString("pretradetype"));
                dataEntity.set("bankmsg", "");
                dataEntity.set("ebstatus", EbStatus.EB_PROCESSING.getName());
                // Each restored bill is saved on its own and left out of the bank sync below.
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            } else {
                signInPkIds.add(dataEntity.getLong("id"));
            }
        }
        // The bank is called only when at least one bill needs syncing. If every selected bill was
        // restored, no call is made.
        if (signInPkIds.size() > 0) {
            syncDataStatus(signInPkIds);
        }
    }

    private void syncDataStatus(List<Long> signInPkIds) {
        IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
        List<NoteResult> noteResults = bankService.draftPayBillSync(signInPkIds, false);

        // operationResult is the inherited result object, and the helper records the sync outcome
        // there.
        EleDraftHelper.setEleDraftSyncOperationResult(operationResult, noteResults);
    }
}
