/*
 * For each bill that has a credit limit, process builds a CreditLimitUseBean from the bill and
 * pre-occupies the limit through autoUseCreditLimit, logging any failure. It then confirms the
 * occupation with confirmCreditLimit, whether or not the pre-occupation worked. A failed
 * confirmation marks the operation as failed and throws, which stops the remaining bills.
 * getCreditLimitUseInfo derives the org, currency, financing org, credit type, amounts and dates.
 * Its end date is the latest expiry among the valid entries, or for electronic drafts a date
 * derived from bizdate.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayableBillApBatchCreaditSubmitService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayableBillApBatchCreaditSubmitService.class);


    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>(20);
        sic.add("draweraccount");
        sic.add("drawerbankname");
        sic.add("drawerbankno");
        sic.add("creditlimit");
        sic.add("company");
        sic.add("currency");
        sic.add("draftbilltype");
        sic.add("accepterfinorg");
        sic.add("acceptercompany");
        sic.add("creditamount");
        sic.add("creditlimitorg");
        sic.add("creditlimitcompany");
        sic.add("bizdate");
        sic.add("entryentity");
        sic.add("entryentity.invalid");
        sic.add("entryentity.draftbillexpiredate");
        sic.add("amounttotal");
        sic.add("billno");
        return sic;
    }


    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("afterProcess is start");
        for (DynamicObject data : dataEntities) {
            // Bills without a credit limit are skipped entirely, including the confirmation.
            if (EmptyUtil.isNoEmpty(data.getDynamicObject("creditlimit"))) {
                try {
                    logger.info("start to do cfm");
                    Long id = data.getLong("id");
                    DynamicObject creditLimit = data.getDynamicObject("creditlimit");
                    if (EmptyUtil.isEmpty(creditLimit)) {
                        continue;
                    }
                    // Any exception here is caught and only logged, including the all-invalid
                    // error from getCreditLimitUseInfo, so confirmation still runs.
                    CreditLimitUseBean useBean = getCreditLimitUseInfo(data);
                    useBean.setPreOccupy(true);
                    useBean.setCreditLimitNo(creditLimit.getString("number"));
                    useBean.setCreditLimitId(creditLimit.getLong("id"));
                    CreditLimitServiceHelper.autoUseCreditLimit(useBean);
                    // 占用成功
                    logger.info("do cfm end");
                } catch (Exception e) {
                    // 占用失败仅记录日志
                    logger.error("afterProcess e:", e);
                }
                // 确认授信占用，失败时中止操作
                CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.confirmCreditLimit(data, null, true, data.getDate("bizdate"));
                // Confirmation runs even when pre-occupation failed, so its result decides whether
                // the operation succeeds.
                boolean isRpcSuccess = creditLimitInfo.isSuccess();
                if (!isRpcSuccess) {
                    operationResult.setSuccess(false);
                    // Throwing ends the loop; bills earlier in the array have already been
                    // confirmed.
                    throw new TmcBizException(TmcErrorCode.COMMON, creditLimitInfo.getMessage());
                }
            }
            logger.info("afterProcess is end");
        }

    }

    private CreditLimitUseBean getCreditLimitUseInfo(DynamicObject bill) {
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(bill.getLong("id"));
        useBean.setEntityName(bill.getDataEntityType().getName());
        // Company and currency must be set, since their primary keys are read and cast to Long.
        useBean.setOrgId((Long) bill.getDynamicObject("company").getPkValue());
        useBean.setCurrencyId((Long) bill.getDynamicObject("currency").getPkValue());
        DynamicObject draftbilltype = bill.getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            String settlementType = draftbilltype.getString("settlementtype");
            // BANK settlement takes the financing org from creditlimitorg (bd_finorginfo), and
            // BUSINESS takes it from creditlimitcompany (bos_org). Any other settlement type
            // leaves the financing org unset.
            if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                useBean.setFinOrgId(bill.getDynamicObject("creditlimitorg").getLong("id"));
                useBean.setCreditFinType("bd_finorginfo");
            } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
                useBean.setFinOrgId(bill.getDynamicObject("creditlimitcompany").getLong("id"));
                useBean.setCreditFinType("bos_org");
            }
            DynamicObject credittypeDO = draftbilltype.getDynamicObject("credittype");
            // 票据类型已指定授信品种时使用该品种
            if (EmptyUtil.isNoEmpty(credittypeDO)) {
                useBean.setCreditTypeId((Long) credittypeDO.getPkValue());
            } else {
                // 未指定时使用综合授信
                DynamicObject creditType = TmcDataServiceHelper.loadSingle("cfm_credittype", "iscomprehensive", new QFilter[]{new QFilter("iscomprehensive", "=", "1")});
                // Falls back to the credit type whose iscomprehensive is "1".
                useBean.setCreditTypeId((Long) creditType.getPkValue());
            }
            useBean.setCreditVariety(draftbilltype.getString("name"));
        }
        // The maximum amount is amounttotal, while the occupied amount is creditamount.
        useBean.setMaxAmt(bill.getBigDecimal("amounttotal"));
        useBean.setStartDate(bill.getDate("bizdate"));
        DynamicObjectCollection entitys = bill.getDynamicObjectCollection("entryentity");
        Date draftbillexpiredate = null;
        // With a single entry, its expiry is used only if the entry is not invalid, and it may
        // still be null.
        if (entitys.size() == 1) {
            boolean invalid = entitys.get(0).getBoolean("invalid");
            if (!invalid) {
                draftbillexpiredate = entitys.get(0).getDate("draftbillexpiredate");
            }
        } else {
            // With several entries, invalid ones and ones without a date are skipped and the
            // latest expiry wins. For example, valid entries expiring after 90 and 180 days plus
            // an invalid one at 270 give 180. An empty entry list yields no date.
            Optional<DynamicObject> entryMaxDate = entitys.stream().filter(x -> !x.getBoolean("invalid") && EmptyUtil.isNoEmpty(x.getDate("draftbillexpiredate")))
                    .max(Comparator.comparing(e -> e.getDate("draftbillexpiredate")));
            if (entryMaxDate.isPresent()) {
                draftbillexpiredate = entryMaxDate.get().getDate("draftbillexpiredate");
            }
        }
        // 电票
        if (EmptyUtil.isEmpty(draftbillexpiredate) && DraftHelper.isElectricDraft(draftbilltype)) {
            // 业务日期不为空时，设置到期日
            if (bill.getDate("bizdate") != null) {
                // An electronic draft with no usable expiry gets one derived from bizdate by
                // dealDateByImport.
                draftbillexpiredate = DraftHelper.dealDateByImport(draftbilltype, bill.getDate("bizdate"));
            }
        }
        if (EmptyUtil.isEmpty(draftbillexpiredate)) {
            // Reaching this point means no valid expiry and no fallback date, which is reported as
            // all entries being invalid.
            throw new KDBizException(ResManager.loadKDString("开票申请明细已全部作废，无法占用授信。", "PayableBillApBatchCreaditSubmitService_1", "tmc-cdm-business"));
        }
        useBean.setEndDate(draftbillexpiredate); // 汇票到期日
        useBean.setBizAmt(bill.getBigDecimal("creditamount"));  // 占用金额
        useBean.setSourceBillId(bill.getLong("id"));
        return useBean;
    }
}
