/*
 * Dispatched service (tmc/cdm QueryDraftBillIdsService) that answers which ledger drafts match a
 * DraftDynamicQueryParam given as JSON: drafts of the receive or pay type, of the org and
 * currency, audited, registered on or before the query end date and still held (registered,
 * pledged or in trusteeship), optionally of one bank account (the holding account for receivable
 * drafts, the drawer account for payable ones). The business inventory compares them with the
 * bank's draft data.
 */
package kd.tmc.cdm.business.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.property.DraftDynamicQueryParam;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 按条件查询台账票据id
 */
public class QueryDraftBillIdsService {

    public Set<Long> queryDraftBillIds(String paramJson) {
        DraftDynamicQueryParam param = JSON.parseObject(paramJson, DraftDynamicQueryParam.class);
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("rptype", "=", param.getRpType()));
        filters.add(new QFilter("company", "=", param.getOrgId()));
        filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filters.add(new QFilter("draftbillstatus", "in", new String[]{DraftBillStatusEnum.REGISTERED.getValue(),
                DraftBillStatusEnum.PLEDGED.getValue(), DraftBillStatusEnum.COLLOCATED.getValue()}));
        if (param.getCurrencyId() != 0L) {
            filters.add(new QFilter("currency", "=", param.getCurrencyId()));
        }
        if (param.getQueryEndDate() != null) {
            filters.add(new QFilter("bizdate", "<=", param.getQueryEndDate()));
        }
        if (param.getBankAccountId() != 0L) {
            String accountField = ReceivePayTypeEnum.PAYBILL.getValue().equals(param.getRpType()) ? "draweraccount" : "bankaccount";
            filters.add(new QFilter(accountField, "=", param.getBankAccountId()));
        }
        Set<Long> draftIds = new HashSet<>(16);
        for (DynamicObject draft : QueryServiceHelper.query("cdm_draftbillf7", "id", filters.toArray(new QFilter[0]))) {
            draftIds.add(draft.getLong("id"));
        }
        return draftIds;
    }
}
