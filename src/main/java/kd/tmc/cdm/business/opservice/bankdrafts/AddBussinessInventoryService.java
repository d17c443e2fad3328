/*
 * Builds a business inventory bill for each selected record, comparing bank draft data with ledger
 * drafts of the same org, currency and data date, optionally narrowed to one bank account.
 * Pay-type bank records go to the pay bank entries only when ischeckpaybill is set; all others go
 * to the receipt bank entries. Each bank record used is marked B and saved. Ledger draft ids come
 * from QueryDraftBillIdsService, for receive bills and, with pay checking, for pay bills; rptype
 * splits the loaded drafts into receipt and pay entries. Counts, totals and bank-minus-ledger
 * differences go on the header before the bill is saved.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.property.DraftDynamicQueryParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AddBussinessInventoryService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(AddBussinessInventoryService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("inventorydate");
        selector.add("org");
        selector.add("bankaccount");
        selector.add("currency");
        selector.add("ischeckpaybill");
        selector.add("datdate");
        selector.add("isbybankaccount");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Entity types used to load full objects from the ids the queries below return, so entries
        // can reference them.
        MainEntityType bankDraftF7 = EntityMetadataCache.getDataEntityType("cdm_bankdraftdatasf7");
        MainEntityType draftbillF7 = EntityMetadataCache.getDataEntityType("cdm_draftbillf7");
        for (DynamicObject data : dataEntities) {
            DynamicObject orgDy = data.getDynamicObject("org");
            DynamicObject bankaccountDy = data.getDynamicObject("bankaccount");
            Date dataDate = data.getDate("datdate");
            Date inventoryDate = data.getDate("inventorydate");
            DynamicObject currenDy = data.getDynamicObject("currency");
            boolean isbyBankAccount = data.getBoolean("isbybankaccount");
            boolean ischeckPaybill = data.getBoolean("ischeckpaybill");

            logger.info("dataDate is:" + dataDate);
            // org and currency must be set on the source record; the bank account is read only
            // when isbybankaccount is set.
            long orgId = orgDy.getLong("id");
            long curreyId = currenDy.getLong("id");

            QFilter orgIdQFilterF7 = new QFilter("e_org", "=", orgId);
            QFilter dateIdQFilterF7 = new QFilter("e_datadate", "=", dataDate);

            QFilter curreyIdQFilterF7 = new QFilter("e_billcurrency", "=", curreyId);
            // Bank records must match org, currency and exactly the data date.
            QFilter paramQFliterF7 = orgIdQFilterF7.and(dateIdQFilterF7).and(curreyIdQFilterF7);

            if (isbyBankAccount) {
                long bankAccountid = bankaccountDy.getLong("id");
                QFilter accountIdQFilterF7 = new QFilter("e_bankaccount", "=", bankAccountid);
                paramQFliterF7.and(accountIdQFilterF7);
            }

            //获取银行开票信息
            DynamicObjectCollection bankDraftIdArr = QueryServiceHelper.query("cdm_bankdraftdatasf7", "id", new QFilter[]{paramQFliterF7});
            // Stays empty when nothing matches, so no bank entries are added and both bank totals
            // stay zero.
            DynamicObject[] bankDraftArr = new DynamicObject[]{};
            if(EmptyUtil.isNoEmpty(bankDraftIdArr)) {
                // Collecting into a set drops duplicate ids before loading.
                Set<Long> bankDraftIdSet = bankDraftIdArr.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                bankDraftArr = BusinessDataServiceHelper.load(bankDraftIdSet.toArray(new Object[]{}), bankDraftF7);
            }
            //构建单据新增参数
            DynamicObject bussinessInventoryDy = BusinessDataServiceHelper.newDynamicObject("cdm_businessnventory");
            long pkId = DB.genGlobalLongId();
            bussinessInventoryDy.set("id", pkId);
            // The number comes from the inventory entity's code rule, evaluated on the object
            // after its id is set.
            String generateNumber = CodeRuleHelper.generateNumber("cdm_businessnventory", bussinessInventoryDy, (String) null, (String) null);
            bussinessInventoryDy.set("billno", generateNumber);
            bussinessInventoryDy.set("company", orgDy);
            bussinessInventoryDy.set("bankaccount", bankaccountDy);
            bussinessInventoryDy.set("currency", currenDy);
            bussinessInventoryDy.set("inventorydate", inventoryDate);
            bussinessInventoryDy.set("bizdate", dataDate);
            bussinessInventoryDy.set("isbybankaccount", isbyBankAccount);
            bussinessInventoryDy.set("ischeckpaybill", ischeckPaybill);
            bussinessInventoryDy.set("billstatus", "A");
            bussinessInventoryDy.set("creator", RequestContext.get().getCurrUserId());


            DynamicObjectCollection bank_ncd_entryentity = bussinessInventoryDy.getDynamicObjectCollection("bank_ncd_entryentity");
            DynamicObjectCollection rec_ncd_entryentity = bussinessInventoryDy.getDynamicObjectCollection("rec_ncd_entryentity");
            DynamicObjectCollection bank_ncd_payentryentity = bussinessInventoryDy.getDynamicObjectCollection("bank_ncd_payentryentity");
            DynamicObjectCollection pay_ncd_entryentity = bussinessInventoryDy.getDynamicObjectCollection("pay_ncd_entryentity");
            // One running total per entry collection, each starting at zero so an empty side
            // yields zero.
            BigDecimal ncd_bankRecAmountTotal = BigDecimal.ZERO;
            BigDecimal ncd_recAmountTotal = BigDecimal.ZERO;
            BigDecimal ncd_bankPayAmountTotal = BigDecimal.ZERO;
            BigDecimal ncd_payAmountTotal = BigDecimal.ZERO;
            // Bank records switched to inventory status B, saved together once the entries are
            // built.
            Set<DynamicObject> needUpdateBankDraftSet = new HashSet<>(16);
            for (DynamicObject bankDraft : bankDraftArr) {
                String draftType = bankDraft.getString("e_biztype");
                //付款银行开票信息
                if ("pay".equalsIgnoreCase(draftType)) {
                    if(ischeckPaybill) {
                        DynamicObject bank_ncd_payentry = bank_ncd_payentryentity.addNew();
                        bank_ncd_payentry.set("e_ncd_paybankdraft", bankDraft);
                        //更新状态
                        bankDraft.set("e_inventorystatus", "B");
                        needUpdateBankDraftSet.add(bankDraft);
                        ncd_bankPayAmountTotal = ncd_bankPayAmountTotal.add(bankDraft.getBigDecimal("e_draftamount"));
                    }
                } else {// 收款银行开票信息
                    DynamicObject bank_ncd_entry = bank_ncd_entryentity.addNew();
                    bank_ncd_entry.set("e_ncd_bankdraft", bankDraft);
                    bankDraft.set("e_inventorystatus", "B");
                    needUpdateBankDraftSet.add(bankDraft);
                    ncd_bankRecAmountTotal = ncd_bankRecAmountTotal.add(bankDraft.getBigDecimal("e_draftamount"));
                }

            }
            // The query covers drafts up to the data date for the same org and currency, plus the
            // bank account when inventory is by account.
            DraftDynamicQueryParam draftDynamicQueryParam = new DraftDynamicQueryParam();
            draftDynamicQueryParam.setRpType("receivebill");
            draftDynamicQueryParam.setOrgId(orgId);
            draftDynamicQueryParam.setCurrencyId(curreyId);
            draftDynamicQueryParam.setQueryEndDate(dataDate);
            if(isbyBankAccount) {
                long bankAccountid = bankaccountDy.getLong("id");
                draftDynamicQueryParam.setBankAccountId(bankAccountid);
            }
            // The parameter is passed as a JSON string and the result is cast to a set of draft
            // ids.
            Set<Long> recDraftIdSet = (Set<Long>) DispatchServiceHelper.invokeBizService("tmc", "cdm", "QueryDraftBillIdsService", "queryDraftBillIds", new Object[]{JSON.toJSONString(draftDynamicQueryParam)});
            if(ischeckPaybill) {
                // The same parameter object is reused with only the rp type changed, so the pay
                // query keeps identical org, currency, end date and account filters.
                draftDynamicQueryParam.setRpType("paybill");
                Set<Long> payDraftIdSet = (Set<Long>) DispatchServiceHelper.invokeBizService("tmc", "cdm", "QueryDraftBillIdsService", "queryDraftBillIds", new Object[]{JSON.toJSONString(draftDynamicQueryParam)});
                if(EmptyUtil.isNoEmpty(payDraftIdSet)) {
                    // Pay ids join the receive set so one load covers both; each draft's rptype
                    // separates them again below.
                    recDraftIdSet.addAll(payDraftIdSet);
                }
            }
            if(EmptyUtil.isNoEmpty(recDraftIdSet)) {
                //获取台账票据
                DynamicObject[] draftsArr = BusinessDataServiceHelper.load(recDraftIdSet.toArray(new Object[]{}), draftbillF7);
                for (DynamicObject draft : draftsArr) {
                    String rpType = draft.getString("rptype");
                    //处理收款数据
                    if("receivebill".equalsIgnoreCase(rpType)) {
                        DynamicObject rec_ncd_entry = rec_ncd_entryentity.addNew();
                        rec_ncd_entry.set("e_ncd_recdraft", draft);
                        // New ledger rows start with check status A.
                        rec_ncd_entry.set("e_ncd_reccheckstatus", "A");
                        ncd_recAmountTotal = ncd_recAmountTotal.add(draft.getBigDecimal("amount"));
                    } else {
                        if(ischeckPaybill) {
                            //处理付款数据
                            DynamicObject pay_ncd_entry = pay_ncd_entryentity.addNew();
                            pay_ncd_entry.set("e_ncd_paydraft", draft);
                            pay_ncd_entry.set("e_ncd_paycheckstatus", "A");
                            ncd_payAmountTotal = ncd_payAmountTotal.add(draft.getBigDecimal("amount"));
                        }
                    }
                }
            }

            // Counts are row counts of the entry collections. Example: 3 bank rows totalling 300
            // against 2 ledger rows totalling 250 give recdiffereamount 50.
            int bankDraftCount = bank_ncd_entryentity.size();
            //开票金额合计字段设值
            bussinessInventoryDy.set("recbankdraftcount", bankDraftCount);
            bussinessInventoryDy.set("recbankdraftamount", ncd_bankRecAmountTotal);
            int recDraftCount = rec_ncd_entryentity.size();
            bussinessInventoryDy.set("recdraftcount", recDraftCount);
            bussinessInventoryDy.set("recdraftamount", ncd_recAmountTotal);
            bussinessInventoryDy.set("recdiffereamount", ncd_bankRecAmountTotal.subtract(ncd_recAmountTotal));

            // Pay header fields are written only with pay checking on; otherwise they keep the new
            // bill's defaults.
            if(ischeckPaybill) {
                int bankPayDraftCount = bank_ncd_payentryentity.size();
                bussinessInventoryDy.set("paybankdraftcount", bankPayDraftCount);
                bussinessInventoryDy.set("paybankdraftamount", ncd_bankPayAmountTotal);
                int payDraftCount = pay_ncd_entryentity.size();
                bussinessInventoryDy.set("paydraftcount", payDraftCount);
                bussinessInventoryDy.set("paydraftamount", ncd_payAmountTotal);
                bussinessInventoryDy.set("paydiffereamount", ncd_bankPayAmountTotal.subtract(ncd_payAmountTotal));
            }
            // Bank records are written directly before the new bill's save operation runs.
            if(EmptyUtil.isNoEmpty(needUpdateBankDraftSet)) {
                SaveServiceHelper.save(needUpdateBankDraftSet.toArray(new DynamicObject[]{}));
            }
            // 新增单据，执行保存操作
            TmcOperateServiceHelper.execOperate("save", "cdm_businessnventory", new DynamicObject[] { bussinessInventoryDy }, OperateOption.create());
            operationResult.setSuccess(true);
            // Set on each pass, so the entry holds the last bill's id.
            operationResult.getBillNos().put("inventoryBillId", String.valueOf(pkId));
        }
    }
}
