/*
 * Performs fail-repay on trade bills under a per-bill mutex. process locks all bill ids for
 * failRepay and aborts with the bill numbers it could not lock. For each bill, it then runs
 * pushdrafttradebill, optionally re-runs drawbillsave as a recall, marks the bill as repaid,
 * resets its failed receivable drafts to success and flags repayable entries. Any exception is
 * logged and rethrown as a KDBizException, and the acquired locks are released in finally.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务处理单-失败重付
 */
public class TradeBillRePayService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(TradeBillRePayService.class);

    public static final String ENDORSE = "endorse";
    public static final String DISCOUNT = "discount";
    public static final String COLLECT = "collect";

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("tradetype");
        selector.add("isrepay");
        selector.add("draftbilltranstatus");
        selector.add("billstatus");
        selector.add("sourcebillid");
        selector.add("sourcebilltype");
        selector.add("entrys.draftbill");
        selector.add("entrys");
        selector.add("entrys.transtatus");
        selector.add("draftbilltranstatus");
        selector.add("source");
        selector.add("isrejectrefund");
        selector.add("rptype");
        selector.add("iseditdiscountentry");
        selector.add("entrys.entryisrejectrefund");
        selector.add("entrys.entryisrepay");
        selector.add("entrys.transtatus");
        selector.add("entrys.changeflag");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<String> idList = Arrays.stream(dataEntities)
                .map(DataEntityBase::getPkValue)
                .map(Object::toString)
                .collect(Collectors.toList());
        // Returns, for each id string, whether the failRepay lock on cdm_drafttradebill was
        // granted.
        Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(idList, "cdm_drafttradebill", "failRepay");
        List<OperateErrorInfo> errors = new ArrayList<>();
        // requestIds holds the ids that got the lock and errors receives entries for the others;
        // only requestIds are released at the end.
        List<String> requestIds = MutexServiceHelper.getRequestResultList(idList, errors, request);
        // 主键与单据编号映射
        Map<Object, String> idAndBillNoMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> dy.getString("billno"), (m1, m2) -> m1));
        try {
            // All-or-nothing: with three bills and two locks granted, the whole call fails before
            // any bill is pushed, naming the third bill, and the two granted locks are still
            // released in finally.
            if (idList.size() != requestIds.size()) {
                List<String> errorBillNos = new ArrayList<>(10);
                errors.forEach(error -> {
                    // The map keys are primary keys, and its merge keeps the first bill number for
                    // a repeated key. The error's key is parsed to Long for the lookup, and an id
                    // not in the map adds an empty bill number.
                    String billNo = idAndBillNoMap.getOrDefault(Long.parseLong(error.getPkValue().toString()), "");
                    errorBillNos.add(billNo);
                });
                throw new KDBizException(ResManager.loadKDString("失败重付操作申请锁失败，失败的业务处理单编号“%1$s”。",
                        "TradeBillRePayService_0", "tmc-cdm-business", new Object[]{errorBillNos}));
            }
            for (DynamicObject dataEntity : dataEntities) {
                OperationResult result = TmcOperateServiceHelper.execOperate("pushdrafttradebill",
                        "cdm_drafttradebill", new Object[]{dataEntity.getPkValue()}, OperateOption.create());
                // A failed push stops the loop; bills earlier in the array have already been saved
                // by then.
                if (!result.isSuccess()) {
                    throw new KDBizException(result.getMessage());
                }
                DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entrys");
                String draftTranStatus = dataEntity.getString("draftbilltranstatus");
                // When the header transfer status is FAILING, the drawbillsave recall is skipped;
                // otherwise canRepayCallTradeBillDraw decides from the entries.
                boolean isAllFail = DraftTranStatusEnum.FAILING.getValue().equals(draftTranStatus);
                //回调签收单
                if (!isAllFail && TradeBillHelper.canRepayCallTradeBillDraw(entries)) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("COMPLETEFROM_ELEUPDATE", "true");
                    option.setVariableValue("isrepayrecall", "true");
                    OperationResult drawBillSaveResult = TmcOperateServiceHelper.execOperate("drawbillsave",
                            "cdm_drafttradebill", new Object[]{dataEntity.getPkValue()}, option);
                    // A failed drawbillsave is only logged, and the repay still goes ahead for
                    // this bill.
                    if (!drawBillSaveResult.isSuccess()) {
                        logger.info("TradeBillRePayService afterProcess drawBillSave is error,billNo = {},errorMsg = {}",
                                dataEntity.getString("billno"), drawBillSaveResult.getAllErrorOrValidateInfo());
                    } else {
                        logger.info("TradeBillRePayService afterProcess drawBillSave is success,billNo = {}",
                                dataEntity.getString("billno"));
                    }
                }

                dataEntity.set("isrepay", "1");
                DynamicObjectCollection dynamicObjectList = dataEntity.getDynamicObjectCollection("entrys");
                // Only entries whose transtatus is FAILING supply drafts; those are loaded as
                // cdm_receivablebill and switched to success, with electag reset to 0.
                Object[] failedPkValues = dynamicObjectList.stream()
                        .filter(o -> DraftTranStatusEnum.FAILING.getValue().equals(o.getString("transtatus")))
                        .map(o -> o.getDynamicObject("draftbill").getPkValue())
                        .toArray();
                DynamicObject[] failedReceiveDrafts = TmcDataServiceHelper.
                        load(failedPkValues, EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
                for (DynamicObject failedReceiveDraft : failedReceiveDrafts) {
                    failedReceiveDraft.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
                    //失败重付后，重置电票标识
                    failedReceiveDraft.set("electag",  "0");
                }
                // Entries without a draft are excluded before canRepayDraftEntry is asked;
                // entryisrepay then marks the entry as already repaid.
                dynamicObjectList.stream()
                        .filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill")))//过滤空票据
                        .filter(TradeBillHelper::canRepayDraftEntry)
                        .forEach(row -> row.set("entryisrepay", true));//已进行过失败重付操作
                // Drafts are saved before the trade bill itself, which carries isrepay and the
                // entry flags.
                TmcDataServiceHelper.save(failedReceiveDrafts);
                TmcDataServiceHelper.save(new DynamicObject[]{dataEntity});
            }
        } catch (Exception e) {
            logger.error("业务处理单失败重付操作异常。", e);
            // Business exceptions keep their message inside the wrapped text; any other exception
            // is replaced by a generic message, with its details only in the log.
            if (e instanceof KDBizException) {
                throw new KDBizException(ResManager.loadKDString("业务处理单失败重付操作异常，原因：“%1$s”。",
                        "TradeBillRePayService_1", "tmc-cdm-business", new Object[]{e.getMessage()}));
            }
            throw new KDBizException(ResManager.loadKDString("业务处理单失败重付操作异常。", "TradeBillRePayService_2", "tmc-cdm-business", new Object[]{}));
        } finally {
            // Releases only the locks that were acquired, on success or failure.
            MutexServiceHelper.batchRelease(requestIds, "cdm_drafttradebill", "failRepay");
        }
    }
}
