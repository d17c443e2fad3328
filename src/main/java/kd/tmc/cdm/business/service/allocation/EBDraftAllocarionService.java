/*
 * Allocates pool drafts that a cash pay bill (cas_paybill) pays with to the paying organisation.
 * Drafts already held by the pay bill's org need nothing. Every other draft must sit in a bill
 * pool; the drafts of one pool become one draft allocation bill (cdm_draftallocation) from the
 * pool's company to the paying org, sourced from the pay bill, with the amount the pay bill deals
 * for each draft (cas_draftinfo.transamount, else the draft's available amount). Each bill is
 * saved and submitted as an automatic allocation (autoallocation=true), which locks nothing anew:
 * the drafts stay held by the pay bill's occupancy logs, whose ids (cas_draftinfo.draftbilllogid)
 * the entries carry. The answer says whether every needed allocation went through and holds one
 * NoteResult per draft that needed one.
 */
package kd.tmc.cdm.business.service.allocation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 付款单使用票据池票据时自动生成票据调度单
 */
public class EBDraftAllocarionService {

    private static final Log logger = LogFactory.getLog(EBDraftAllocarionService.class);

    /**
     * Entity name of the draft allocation bill. It serves for number generation, for the new
     * object, and for both the save and submit operations.
     */
    private static final String ALLOCATION = "cdm_draftallocation";

    private static EBDraftAllocarionService instance;

    private EBDraftAllocarionService() {
    }

    /**
     * Locks on the class for every call, so concurrent first calls still create only one instance.
     */
    public static EBDraftAllocarionService getInstance() {
        synchronized (EBDraftAllocarionService.class) {
            if (instance == null) {
                instance = new EBDraftAllocarionService();
            }
        }
        return instance;
    }

    /**
     * Draft ids that the load does not find are passed over and get no NoteResult. With no ids, or
     * only drafts the paying org already holds, the answer is (true, empty list).
     */
    public Pair<Boolean, List<NoteResult>> autoService(DynamicObject payBill, List<Long> draftIds) {
        List<NoteResult> results = new ArrayList<>(8);
        DynamicObject payOrg = payBill.getDynamicObject("org");
        DynamicObject[] drafts = BusinessDataServiceHelper.load("cdm_draftbillf7",
                "id,billno,draftbillno,company,billpool,currency,availableamount",
                new QFilter[]{new QFilter("id", "in", draftIds)});
        // Both maps are keyed by draft id from the pay bill's draft rows. If one draft appears on
        // two rows, the later row's amount and log id win.
        Map<Long, BigDecimal> payAmounts = new HashMap<>(8);
        Map<Long, Long> logIds = new HashMap<>(8);
        for (DynamicObject draftInfo : payBill.getDynamicObjectCollection("cas_draftinfo")) {
            DynamicObject draft = draftInfo.getDynamicObject("draftbillinfo");
            if (draft != null) {
                payAmounts.put(draft.getLong("id"), draftInfo.getBigDecimal("transamount"));
                logIds.put(draft.getLong("id"), draftInfo.getLong("draftbilllogid"));
            }
        }
        // Turns false on any draft without a pool or any allocation that fails. A failure never
        // stops the remaining pools from being processed.
        boolean allDone = true;
        // Insertion order keeps the pools, and so the bills and their results, in the order their
        // first draft was loaded.
        Map<Long, List<DynamicObject>> poolDrafts = new LinkedHashMap<>(4);
        for (DynamicObject draft : drafts) {
            DynamicObject company = draft.getDynamicObject("company");
            // Example: pay org id 100 and draft company 100 means the draft is skipped and
            // reported nowhere. When the pay bill has no org, or the draft has no company, the
            // draft is never skipped.
            if (payOrg != null && company != null && company.getLong("id") == payOrg.getLong("id")) {
                continue;
            }
            DynamicObject pool = draft.getDynamicObject("billpool");
            // A draft with no pool gets its own error result and joins no group. Its number comes
            // from draftNo.
            if (pool == null) {
                allDone = false;
                results.add(result(draft, EBResultStatusCode.ERROR, String.format(ResManager.loadKDString("票据%s不在票据池中，不能调度给付款组织。",
                        "EBDraftAllocarionService_0", "tmc-cdm-business", new Object[0]), draftNo(draft))));
                continue;
            }
            poolDrafts.computeIfAbsent(pool.getLong("id"), k -> new ArrayList<>(4)).add(draft);
        }
        for (Map.Entry<Long, List<DynamicObject>> poolEntry : poolDrafts.entrySet()) {
            // Loads the full pool record to read its company and dispatch rule. If the load finds
            // nothing, it falls back to the pool reference on the group's first draft.
            DynamicObject pool = BusinessDataServiceHelper.loadSingle(poolEntry.getKey(), "cdm_billpool");
            if (pool == null) {
                pool = poolEntry.getValue().get(0).getDynamicObject("billpool");
            }
            DynamicObject allocation = newAllocation(payBill, payOrg, pool, poolEntry.getValue(), payAmounts, logIds);
            String errMsg = saveAndSubmit(allocation);
            // Every draft of a failed bill gets the same error text.
            allDone = allDone && errMsg == null;
            for (DynamicObject draft : poolEntry.getValue()) {
                results.add(errMsg == null ? result(draft, EBResultStatusCode.SUCCESS, null) : result(draft, EBResultStatusCode.ERROR, errMsg));
            }
        }
        return Pair.of(allDone, results);
    }

    private DynamicObject newAllocation(DynamicObject payBill, DynamicObject payOrg, DynamicObject pool, List<DynamicObject> drafts,
                                        Map<Long, BigDecimal> payAmounts, Map<Long, Long> logIds) {
        DynamicObject allocation = BusinessDataServiceHelper.newDynamicObject(ALLOCATION);
        allocation.set("billno", CodeRuleHelper.generateNumber(ALLOCATION, allocation, null, null));
        allocation.set("billstatus", "A");
        allocation.set("biztype", "allocate");
        // The pool's company is the outgoing side and the pay bill's org is the receiving side.
        allocation.set("company", pool.getDynamicObject("company"));
        allocation.set("incompany", payOrg);
        allocation.set("billpool", pool);
        allocation.set("dispatchrule", pool.getString("dispatchrule"));
        // These source fields tie the allocation back to the pay bill it serves.
        allocation.set("sourcebillid", payBill.getLong("id"));
        allocation.set("sourcebilltype", payBill.getDataEntityType().getName());
        // Takes the currency from the first draft of the group. The list is never empty, because a
        // group exists only once a draft has been added to it.
        allocation.set("currency", drafts.get(0).getDynamicObject("currency"));
        allocation.set("bizdate", new Date());
        DynamicObjectCollection entries = allocation.getDynamicObjectCollection("entryentity");
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject draft : drafts) {
            BigDecimal amount = payAmounts.get(draft.getLong("id"));
            // Example: transamount missing, 0 or negative, with an available amount of 5000, makes
            // the entry amount 5000. A transamount of 3000 is used as it is.
            if (amount == null || amount.signum() <= 0) {
                amount = draft.getBigDecimal("availableamount");
            }
            DynamicObject entry = entries.addNew();
            entry.set("e_draftbill", draft);
            entry.set("e_subbillamt", amount);
            // Carries the pay bill's occupancy log for the draft, which is what keeps the draft
            // held without a new lock. It is null when the pay bill has no row for this draft.
            entry.set("draftbilllogid", logIds.get(draft.getLong("id")));
            total = total.add(amount);
        }
        // Header amount is the sum of the entry amounts. For example, entries of 3000 and 2000
        // give 5000.
        allocation.set("amount", total);
        return allocation;
    }

    /**
     * Saves and submits the bill; answers null when both went through, else the error text.
     */
    private String saveAndSubmit(DynamicObject allocation) {
        // The same option variables go to save and submit, so both operations see the call as an
        // automatic allocation.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("autoallocation", "true");
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("save", ALLOCATION, new Object[]{allocation}, option);
        // Submit runs only on the primary keys that save reports as successful. When save fails,
        // submit is never tried and the save error is returned.
        if (result.isSuccess()) {
            result = TmcOperateServiceHelper.execOperateWithoutThrow("submit", ALLOCATION, result.getSuccessPkIds().toArray(), option);
        }
        if (result.isSuccess()) {
            return null;
        }
        // The decoded error is logged with the bill number, then handed to every draft of the
        // bill.
        String errMsg = TmcOperateServiceHelper.decodeErrorMsg(result);
        logger.info("EBDraftAllocarionService allocation " + allocation.getString("billno") + " failed: " + errMsg);
        return errMsg;
    }

    /**
     * One result per draft. The error text stays null on success.
     */
    private NoteResult result(DynamicObject draft, EBResultStatusCode statusCode, String errMsg) {
        NoteResult noteResult = new NoteResult();
        noteResult.setBillId(draft.getLong("id"));
        noteResult.setStatusCode(statusCode);
        noteResult.setErrMsg(errMsg);
        return noteResult;
    }

    private String draftNo(DynamicObject draft) {
        // Uses the draft's bill number when draftbillno is null or empty.
        String draftNo = draft.getString("draftbillno");
        return draftNo == null || draftNo.isEmpty() ? draft.getString("billno") : draftNo;
    }
}
