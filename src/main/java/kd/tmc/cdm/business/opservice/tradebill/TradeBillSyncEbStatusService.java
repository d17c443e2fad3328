/*
 * Refreshes or stores the electronic deal records behind a trade bill's entries. process does
 * nothing. For each trade bill, afterProcess maps its tradetype to an electronic operation type
 * and looks up cdm_electronic_rec_deal records by source bill id, operation type and, when set,
 * batchseqid. If every entry is success or failing, the matching records are stored. Otherwise
 * the records of in-progress entries are either synced with the bank through the EB service facade
 * or, when all of them already have a final bank status, stored. Sync results are written into
 * operationResult.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * @Description：票据交易单同步电票银企互联状态服务
 */
public class TradeBillSyncEbStatusService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(TradeBillSyncEbStatusService.class);

    /**
     * Loads tradetype, batchseqid, entrys.draftbill and entrys.transtatus, which are the fields
     * afterProcess reads from each trade bill.
     */
    @Override
    public List<String> getSelector() {
        // 操作时会自动保存变更，此处确保实体字段均在此返回
        List<String> selector = super.getSelector();
        selector.add("draftbilltranstatus");
        selector.add("electag");
        selector.add("entrys");
        selector.add("electag");
        selector.add("billno");
        selector.add("tradetype");
        selector.add("batchseqid");
        selector.add("entrys.draftbill");
        selector.add("entrys.transtatus");

        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // no process
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        logger.info("TradeBillSyncEbStatusService.afterProcess do");
        for (DynamicObject dataEntity : dataEntities) {
            String tradeTypeStr = dataEntity.getString("tradetype");
            long batchseqid = dataEntity.getLong("batchseqid");
            String eleOpTypeStr = transferOpEnum(tradeTypeStr);
            // An unlisted tradetype makes transferOpEnum return null, and that null becomes the
            // filter value.
            QFilter qFilterOfType = new QFilter("tradetype", "=", eleOpTypeStr);
            // The batch condition is added only when EmptyUtil reports batchseqid as non-empty,
            // and it is compared as a string.
            if (EmptyUtil.isNoEmpty(batchseqid)) {
                qFilterOfType.and(new QFilter("batchseqid", "=", String.valueOf(batchseqid)));
            }
            DynamicObjectCollection subDynamicObject = dataEntity.getDynamicObjectCollection("entrys");
            // Keeps entries whose transtatus is neither success nor failing, blank ones included.
            // With entries success, handleing and blank, two ids remain and the else branch runs;
            // with only success and failing entries, none remain.
            Object[] recBillIds = subDynamicObject.stream().filter(e -> !"success".equals(e.getString("transtatus")) && !"failing".equals(e.getString("transtatus"))).map(e -> e.getDynamicObject("draftbill").getLong("id")).toArray();
            List<Long> electBillIds = new ArrayList<>(16);
            if (recBillIds.length == 0) {
                // 分录都为success、failing状态，直接入库电票
                recBillIds = subDynamicObject.stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).toArray();
                // Every deal record matching the entries' bills is stored, using the company of
                // the first record.
                DynamicObjectCollection eleRecBills = QueryServiceHelper.query("cdm_electronic_rec_deal", "id,company", new QFilter[]{new QFilter("sourceid", "in", recBillIds), qFilterOfType});
                if (EmptyUtil.isNoEmpty(eleRecBills)) {
                    electBillIds = eleRecBills.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                    Long companyId = eleRecBills.get(0).getLong("company");
                    RecEleBillStorageService.storage(electBillIds, companyId, false);
                    logger.info("TradeBillSyncEbStatusService.afterProcess filter draftBill conditions one:recBillIds.length == 0,eleRecBills = {}", electBillIds);
                }
            } else {
                /*
                 * 处理中的分录：
                 * 1、电票银企状态不为BANK_SUCCESS、BANK_FAIL时，刷新电票银企互联状态
                 * 2、全部为BANK_SUCCESS、BANK_FAIL时，直接入库电票
                 */
                Object[] recBillIdsOfHandling = subDynamicObject.stream().filter(e -> EmptyUtil.isNoEmpty(e.getString("transtatus")) && !"success".equals(e.getString("transtatus")) && !"failing".equals(e.getString("transtatus"))).map(e -> e.getDynamicObject("draftbill").getLong("id")).toArray();
                DynamicObjectCollection eleRecBills = QueryServiceHelper.query("cdm_electronic_rec_deal", "id,company,ebstatus", new QFilter[]{new QFilter("sourceid", "in", recBillIdsOfHandling), qFilterOfType});
                if (EmptyUtil.isNoEmpty(eleRecBills)) {
                    // Records whose bank status is not yet BANK_SUCCESS or BANK_FAIL are synced.
                    // Only when none are left are all the found records stored, using the company
                    // of the first record.
                    electBillIds = eleRecBills.stream().filter(o -> !"BANK_SUCCESS".equals(o.getString("ebstatus")) && !"BANK_FAIL".equals(o.getString("ebstatus"))).map(o -> o.getLong("id")).collect(Collectors.toList());
                    if (electBillIds.size() > 0) {
                        logger.info("TradeBillSyncEbStatusService.afterProcess filter draftBill conditions two:electBillIds.size() > 0,eleRecBills = {}", electBillIds);
                        syncEleRecEbStatus(electBillIds);
                    } else {
                        electBillIds = eleRecBills.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                        Long companyId = eleRecBills.get(0).getLong("company");
                        RecEleBillStorageService.storage(electBillIds, companyId, false);
                        logger.info("TradeBillSyncEbStatusService.afterProcess filter draftBill conditions three:electBillIds.size() == 0,eleRecBills = {}", electBillIds);
                    }
                }
            }
            logger.info("TradeBillSyncEbStatusService.afterProcess filter draftBill sourceBillId final is {},draftTradeBillNo = {}", electBillIds, dataEntity.getString("billno"));
        }
        logger.info("TradeBillSyncEbStatusService .afterProcess done");
    }

    /**
     * 查询电票银企互联状态并更新
     *
     * @param eleBillPkIds
     */
    private void syncEleRecEbStatus(List<Long> eleBillPkIds) {
        logger.info("TradeBillSyncEbStatusService.syncEleRecEbStatus do");
        try {
            final IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
            // Any exception from the bank call is logged and rethrown, so the operation fails
            // instead of recording partial results.
            final List<NoteResult> noteResults = bankService.draftBillSync(eleBillPkIds, false);
            EleDraftHelper.setEleDraftSyncOperationResult(operationResult, noteResults);
        } catch (Exception ex) {
            logger.error("TradeBillSyncEbStatusService.syncEleRecEbStatus exception：", ex);
            throw ex;
        }
        logger.info("TradeBillSyncEbStatusService.syncEleRecEbStatus done");
    }

    /**
     * 操作类型转换
     *
     * @param bizType
     * @return
     */
    public String transferOpEnum(String bizType) {
        // A null tradetype makes this switch throw NullPointerException; any other value not
        // listed returns null.
        switch (bizType) {
            case "endorse":
                return ElcDraftBillOpEnum.NOTEENDORSE.getValue();
            case "discount":
                return ElcDraftBillOpEnum.NOTEDISCOUNT.getValue();
            case "pledge":
                return ElcDraftBillOpEnum.PLEDGENOTE.getValue();
            case "rlspledge":
                return ElcDraftBillOpEnum.REMOVEPLEDGE.getValue();
            case "collect":
                return ElcDraftBillOpEnum.PRESENTPAYMENT.getValue();
            default:
                return null;
        }
    }

}
