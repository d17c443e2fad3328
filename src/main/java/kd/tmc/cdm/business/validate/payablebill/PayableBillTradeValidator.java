/*
 * Checks each payable bill chosen for a trade (settlement) operation. Each failed rule adds its
 * own error message without stopping, so one bill can collect several messages. Some rules look at
 * the bill alone: locked amount, audit status, transaction status, draft status and electronic
 * note status. Others span the batch: the first bill's company and currency become the reference
 * that every later bill must match. Further rules query outside data: open cas_paybill documents
 * that reference the bill, the stored cdm_payablebill occupancy and draft status, and pending
 * buyer-pays-interest bills found through DraftHelper.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 应付票据交易校验器
 */
public class PayableBillTradeValidator extends AbstractTmcBizOppValidator {

    /**
     * 取数范围
     *
     * @return 选择器属性集合
     */
    @Override
    public List<String> getSelector() {
        // Properties the framework loads onto each data entity before validate runs;
        // locksourcebilltype is not listed because validate reads it through a separate loadSingle
        // call.
        List<String> sic = new ArrayList<String>();
        sic.add("company");
        sic.add("currency");
        sic.add("isendorsepay");
        sic.add("draftbilltype");
        sic.add("draftbillstatus");
        sic.add("electag");
        sic.add("draftbilltranstatus");
        sic.add("billstatus");
        sic.add("availableamount");
        sic.add("lockedamount");
        sic.add("id");
        sic.add("amount");
        sic.add("elccirculatestatus");
        sic.add("eledraftstatusnew");
        return sic;
    }

    /**
     * 数据校验
     *
     * @param dataEntities 数据包
     * @throws KDBizException 业务异常
     */
    public void validate( ExtendedDataEntity[] dataEntities ) throws KDBizException {
        // These sets only ever hold the first bill's value, so they act as the batch reference;
        // for bills with company ids 10, 10, 20, only the third bill gets the company message.
        HashSet<Long> companySet = new HashSet<>();
        HashSet<Long> currencySet = new HashSet<>();
        HashSet<String> draftbilltypeSet = new HashSet<>();
        CdmBizResource cdmBizResource = new CdmBizResource();
        for ( ExtendedDataEntity dataEntity : dataEntities ) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            BigDecimal lockedAmount = receivableBillDO.getBigDecimal("lockedamount");
            // compareTo is used instead of equals so that a scale such as 0.00 still counts as
            // zero; any other value, negative included, blocks the trade.
            if ( BigDecimal.ZERO.compareTo(lockedAmount) != 0 ) {
                addErrorMessage(dataEntity, cdmBizResource.getLockAmountTradeCheck());
            }

            // 电票
            boolean electag = receivableBillDO.getBoolean("electag");
            String draftBillTranStatus = receivableBillDO.getString("draftbilltranstatus");
            String eledraftstatusnew = receivableBillDO.getString("eledraftstatusnew");
            // Only electronic bills get these two checks: they must not be mid-transaction
            // ("handleing") and their electronic note status must be CS03; paper bills skip both.
            if(electag) {
                if( draftBillTranStatus.equals("handleing") ){
                    addErrorMessage(dataEntity, cdmBizResource.getBillSettlementValidatorMsg());
                }
                // Calling equals on the enum value means a null eledraftstatusnew simply fails the
                // comparison and adds the message.
                if(!EleDraftNoteStatusEnum.CS03.getValue().equals(eledraftstatusnew)){
                    addErrorMessage(dataEntity, cdmBizResource.getBillEledraftstatusnewValidatorMsg());
                }
            }

            String billStatus = receivableBillDO.getString("billstatus");
            if ( !BillStatusEnum.AUDIT.getValue().equals(billStatus) ) {
                addErrorMessage(dataEntity, cdmBizResource.getRbTradeStausCheck());
            }

            // 是否交易成功
            boolean isSuccess = StringUtils.equals(receivableBillDO.getString("draftbilltranstatus"), "success");
            // 是否电子票据
            boolean isSelectFlag =receivableBillDO.getBoolean("electag");
            //判断是否固定版
            boolean payFixed = (isSelectFlag && StringUtils.equals(receivableBillDO.getString("elccirculatestatus"),
                    EleDraftCirStatusEnum.TF0301.getValue())) || (!isSelectFlag) ;

            // payFixed is true for every paper bill and for electronic bills whose circulation
            // status is TF0301; only those must show "success". An electronic bill in another
            // circulation status, with status "failing", adds no message here; the message text
            // depends on electag.
            if(!isSuccess && payFixed){
                // 交易状态必须为“交易成功”
                String errMsg = isSelectFlag ? cdmBizResource.getDraftBillTranStatusWrong2() :
                        cdmBizResource.getDraftBillTranStatusWrong1();
                addErrorMessage(dataEntity, errMsg);
            }

            DynamicObject company = receivableBillDO.getDynamicObject("company");
            DynamicObject currency = receivableBillDO.getDynamicObject("currency");
            String draftbilltype = receivableBillDO.getDynamicObject("draftbilltype").
                    getString("settlementtype");
            // The first bill seeds the set and later bills are only compared against it; company
            // and currency must be present, since their id is read directly.
            if ( companySet.isEmpty() ) {
                companySet.add(company.getLong("id"));
            } else if ( !companySet.contains(company.getLong("id")) ) {
                addErrorMessage(dataEntity, cdmBizResource.getRbTradeCompanyCheck());
            }
            if ( currencySet.isEmpty() ) {
                currencySet.add(currency.getLong("id"));
            } else if ( !currencySet.contains(currency.getLong("id")) ) {
                addErrorMessage(dataEntity, cdmBizResource.getRbTradeCurrencyCheck());
            }
            // Only the first draft bill type is recorded; a different type later adds no message
            // in this validator.
            if ( draftbilltypeSet.isEmpty() ) {
                draftbilltypeSet.add(draftbilltype);
            } else if ( !draftbilltypeSet.contains(draftbilltype) ) {
            }
            // Looks for any cas_paybill whose draftbill multi-value field contains this bill's id
            // and whose status is not PAYED; such a payment still in progress blocks the trade.
            // One query runs per bill.
            Long pkValue =(Long) receivableBillDO.getPkValue();
            QFilter qFilter=new QFilter("draftbill.fbasedataid", "in",pkValue);
            QFilter qFilter1=new QFilter("billstatus","!=", BillStatusEnum.PAYED.getValue());
            boolean exists = QueryServiceHelper.exists("cas_paybill",
                    new QFilter[]{qFilter, qFilter1});
            if(exists){
                addErrorMessage(dataEntity, cdmBizResource.getPayableBillTradeCheck());
            }
            // Reads the stored record for the endorsement flag, the lock source and the draft
            // status, so the checks below use persisted values.
            DynamicObject payBill = TmcDataServiceHelper.loadSingle(receivableBillDO.getPkValue(),
                    "cdm_payablebill", "id,isendorsepay,locksourcebilltype,draftbillstatus");
            // An endorsement-pay bill passes only when its lock comes from cas_paybill; any other
            // lock source picks a source-specific message template, which is formatted with the
            // bill number.
            if (payBill.getBoolean("isendorsepay")) {
                String lockSourceType = payBill.getString("locksourcebilltype");
                if(!"cas_paybill".equals(lockSourceType)){
                    String message = String.format(
                            cdmBizResource.getOccupyMessageTipBySourceType(lockSourceType),
                            receivableBillDO.getString("billno"));
                    addErrorMessage(dataEntity, message);
                }
            }
            // These two status checks are independent: a PAYOFFED bill fails both and gets two
            // messages, while any status other than REGISTERED gets at least the second one.
            if (StringUtils.equals(DraftBillStatusEnum.PAYOFFED.getValue(),
                    payBill.getString("draftbillstatus"))) {
                addErrorMessage(dataEntity, cdmBizResource.getPBTradeRemitCheck());
            }
            if (!StringUtils.equals(DraftBillStatusEnum.REGISTERED.getValue(),
                    payBill.getString("draftbillstatus"))) {
                addErrorMessage(dataEntity, cdmBizResource.getPBTradeDraftBillStatusRemitCheck());
            }
            // 电子、纸票，都需要校验
            BigDecimal amount = receivableBillDO.getBigDecimal("amount");
            // DraftHelper receives the bill id and face amount; a true result blocks the trade for
            // paper and electronic bills alike.
            boolean isHavePayInterest = DraftHelper.isHavePayInterestTradeBill(receivableBillDO.getLong("id"), amount);
            if(isHavePayInterest) {
                addErrorMessage(dataEntity, ResManager.loadKDString("存在在途或部分转让金额的买方付息单，不允许解付或退票。",
                        "CDM-E-844881", "tmc-cdm-business"));
            }
        }
    }
}
