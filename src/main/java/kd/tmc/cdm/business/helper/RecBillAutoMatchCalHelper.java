/*
 * Finds the candidates for matching pending receivable drafts with cash receipt bills. For every
 * entry row of every receipt matching rule (cdm_recbill_matchrule.matchentity) and every company,
 * the company's selected drafts are paired with that company's receipt bills (cas_recbill of the
 * same org) that are saved or audited and not yet linked to a draft (no cas_draftinfo row). The
 * matching itself (amounts, currencies, dates, rule conditions) is done by RecBillAutoMatchHelper.
 */
package kd.tmc.cdm.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.compare.result.CompareResult;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 收票自动匹配收款单的候选计算
 */
public class RecBillAutoMatchCalHelper {

    /**
     * @param companyPKs the companies whose drafts take part
     * @param tdIdMap    company id -> ids of its selected receivable drafts
     * @return one pair per matching rule entry row: the row id and one compare result per company
     * that has both drafts and candidate receipts
     */
    public static List<Pair<Object, List<CompareResult>>> autoMatchCal(Set<Object> companyPKs, Map<Object, List<Object>> tdIdMap) {
        Map<Object, Set<Object>> receiptIds = new LinkedHashMap<>(4);
        for (Object companyId : companyPKs) {
            List<Object> draftIds = tdIdMap.get(companyId);
            if (draftIds == null || draftIds.isEmpty()) {
                continue;
            }
            DynamicObject[] receipts = BusinessDataServiceHelper.load("cas_recbill", "id,billstatus,cas_draftinfo",
                    new QFilter[]{new QFilter("org", "=", companyId), new QFilter("billstatus", "in", new String[]{"A", "C"})});
            Set<Object> ids = new HashSet<>(8);
            for (DynamicObject receipt : receipts) {
                if (receipt.getDynamicObjectCollection("cas_draftinfo").isEmpty()) {
                    ids.add(receipt.getLong("id"));
                }
            }
            if (!ids.isEmpty()) {
                receiptIds.put(companyId, ids);
            }
        }
        List<Pair<Object, List<CompareResult>>> results = new ArrayList<>(8);
        DynamicObjectCollection ruleRows = QueryServiceHelper.query("cdm_recbill_matchrule", "id,matchentity.id", new QFilter[0]);
        for (DynamicObject ruleRow : ruleRows) {
            long matchEntityId = ruleRow.getLong("matchentity.id");
            if (matchEntityId == 0L) {
                continue;
            }
            List<CompareResult> compareResults = new ArrayList<>(4);
            for (Map.Entry<Object, Set<Object>> companyReceipts : receiptIds.entrySet()) {
                Set<Object> draftIds = new HashSet<>(tdIdMap.get(companyReceipts.getKey()));
                compareResults.add(new CompareResult(draftIds, new HashSet<>(companyReceipts.getValue())));
            }
            results.add(Pair.of(matchEntityId, compareResults));
        }
        return results;
    }
}
