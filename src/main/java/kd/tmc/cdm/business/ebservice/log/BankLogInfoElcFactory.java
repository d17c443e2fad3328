/*
 * Builds the BankLogInfo records that log an electronic draft bill exchange with the bank, always
 * tagged with the entity name cdm_electronicbill. The single-bill form copies the bill number,
 * organization and source id. The batch form turns each bill into a BankLogDetail and sums the
 * amounts into a total. It also resolves each bill's connection number to a bank account id
 * through a cached lookup.
 */
package kd.tmc.cdm.business.ebservice.log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.log.bean.BankLogDetail;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;

/**
 * @Description: 银企对接保存基本信息
 */
public class BankLogInfoElcFactory {

    /**
     * Serialized on the class lock, so only one thread at a time builds a single-bill log through
     * logInfo.
     */
    public static BankLogInfo generateBankLogInfo(String billNo, Long orgId, Long sourceId){
        synchronized (BankLogInfoElcFactory.class) {
            return logInfo(billNo, orgId, sourceId);
        }
    }

    private static BankLogInfo logInfo(String billNo, Long orgId, Long sourceId){
        BankLogInfo logInfo = new BankLogInfo();
        logInfo.setBillNo(billNo);
        logInfo.setEntityName("cdm_electronicbill");
        logInfo.setOrgid(orgId);
        logInfo.setSourceId(sourceId);
        return logInfo;
    }

    /**
     * The list must hold at least one bill, because currency and organization come only from the
     * first element and an empty list fails at get(0). Example: bills of 100 and 250.50 give a pay
     * total of 350.50.
     */
    public static BankLogInfo generateBatchBankLog(List<DynamicObject> dataList) {
        BankLogInfo logInfo = new BankLogInfo();
        //票据日志明细信息对象
        List<BankLogDetail> detailList = new ArrayList<>(dataList.size());
        logInfo.setLogDetailList(detailList);
        String entityName = "cdm_electronicbill";
        BigDecimal totalAmt = BigDecimal.ZERO;
        Long currencyId = dataList.get(0).getLong("currencytext.id");
        DynamicObject bankAcct = dataList.get(0).getDynamicObject("company");
        long bankAcctCompanyId = bankAcct.getLong("id");
        logInfo.setOrgid(bankAcctCompanyId);
        for (DynamicObject data : dataList) {
            BankLogDetail bankDetail = new BankLogDetail();
            Long draftTradeId = data.getLong("sourcebillid");
            bankDetail.setPayBillId(draftTradeId);
            bankDetail.setBillId(data.getLong("id"));
            bankDetail.setBillNumber(data.getString("billno"));
            bankDetail.setBillType(entityName);
            bankDetail.setBillOrgId((Long) data.getDynamicObject("company").getPkValue());
            bankDetail.setAcctBankId(BankLogInfoElcFactory.getAccountBankByNumber(data.getString("conectno")));
            bankDetail.setBillType(entityName);
            bankDetail.setPayAmt(data.getBigDecimal("amount"));
            totalAmt = totalAmt.add(bankDetail.getPayAmt());
            detailList.add(bankDetail);
        }
        logInfo.setPayTotalAmt(totalAmt);
        logInfo.setPayCurrencyId(currencyId);
        logInfo.setEntityName(entityName);
        return logInfo;

    }

    /**
     * Looks up am_accountbank by number through the cache and returns its id, or 0 when no row
     * matches, so a detail never gets a null account.
     */
    private static long getAccountBankByNumber(String number) {
        DynamicObject bankAccountsFromDB = BusinessDataServiceHelper.loadSingleFromCache("am_accountbank", "id",
                new QFilter("number", "in", number).toArray());
        return EmptyUtil.isNoEmpty(bankAccountsFromDB) ? bankAccountsFromDB.getLong("id") : 0;
    }
}
