/*
 * Checks payable bills before an interest-payment operation, reading most fields from the loaded
 * entity and reloading electag and transaction status from storage. Per bill, it rejects
 * electronic bills still being handled, bills that are not audited, and settlement types
 * PROMISSORY or CHECK. Across the batch, the first bill's company, currency and draft bill type
 * are the reference. Finally it requires transaction success, a fixed circulation state and
 * registered draft status.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 付息校验器
 */
public class PayablePayInterestValidator extends AbstractTmcBizOppValidator {

    /**
     * 取数范围
     *
     * @return 选择器属性集合
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<String>();
        sic.add("company");
        sic.add("currency");
        sic.add("isendorsepay");
        sic.add("draftbilltype");
        sic.add("draftbillstatus");
        sic.add("electag");
        sic.add("draftbilltranstatus");
        sic.add("billstatus");
        sic.add("ispayinterest");
        sic.add("elccirculatestatus");
        sic.add("draftbilltranstatus");
        return sic;
    }

    /**
     * 数据校验
     *
     * @param dataEntities 数据包
     * @throws KDBizException 业务异常
     */
    public void validate( ExtendedDataEntity[] dataEntities ) throws KDBizException {
        // Each set holds only the first bill's value and serves as the batch reference for the
        // bills after it.
        HashSet<Long> companySet = new HashSet<>();
        HashSet<Long> currencySet = new HashSet<>();
        HashSet<String> draftbilltypeSet = new HashSet<>();
        CdmBizResource cdmBizResource = new CdmBizResource();
        for ( ExtendedDataEntity dataEntity : dataEntities ) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();

            // Reloads electag and transaction status from the stored cdm_payablebill; only the
            // handling check uses these values, while the later rules use the fields loaded with
            // the entity.
            DynamicObject recBill = TmcDataServiceHelper.loadSingle(receivableBillDO.getPkValue(), "cdm_payablebill",
                    "id,draftbilltranstatus,electag,ispayinterest");
            //是否电子票据
            boolean electag = recBill.getBoolean("electag");
            String draftBillTranStatus = recBill.getString("draftbilltranstatus");
            if (electag) {
                if (draftBillTranStatus.equals("handleing")) {
                    addErrorMessage(dataEntity, cdmBizResource.getEleFlagValidatorMsg());
                }
            }

            String billStatus = receivableBillDO.getString("billstatus");
            if ( !BillStatusEnum.AUDIT.getValue().equals(billStatus) ) {
                addErrorMessage(dataEntity, cdmBizResource.getRbTradeStausCheck());
            }

            DynamicObject company = receivableBillDO.getDynamicObject("company");
            DynamicObject currency = receivableBillDO.getDynamicObject("currency");
            String draftbilltype = receivableBillDO.getDynamicObject("draftbilltype").
                    getString("settlementtype");
            // Promissory and check settlement types are rejected outright, whatever else is true
            // of the bill.
            if ( (StringUtils.equals(draftbilltype, SettleMentTypeEnum.PROMISSORY.getValue())
            || StringUtils.equals(draftbilltype, SettleMentTypeEnum.CHECK.getValue()))) {
                addErrorMessage(dataEntity, cdmBizResource.getBillTypeCheck());
            }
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
            if ( draftbilltypeSet.isEmpty() ) {
                draftbilltypeSet.add(draftbilltype);
            } else if ( !draftbilltypeSet.contains(draftbilltype) ) {
                addErrorMessage(dataEntity, cdmBizResource.getRbTradeDraftbillTypeCheck());
                continue;
            }

            boolean success = StringUtils.equals(receivableBillDO.getString("draftbilltranstatus"), "success");
            // 是否电子票据
            boolean isSelectFlag =receivableBillDO.getBoolean("electag");
            //判断是否固定版
            boolean payFixed = (isSelectFlag && StringUtils.equals(receivableBillDO.getString("elccirculatestatus"),
                    EleDraftCirStatusEnum.TF0301.getValue())) || (!isSelectFlag) ;
            boolean isRegisted = StringUtils.equals(DraftBillStatusEnum.REGISTERED.getValue(), receivableBillDO.getString("draftbillstatus"));
            // Any one of the three failures adds the message. Unlike the trade check, an
            // electronic bill outside TF0301 fails here even if its status is "success" and it is
            // registered, because payFixed is false.
            if ( (!success) || (!payFixed) || (!isRegisted)) {
                // 交易状态必须为“交易成功”且票据状态为已登记
                String errMsg = isSelectFlag ? cdmBizResource.getPITradeDraftBillStatusRemitCheck1() :
                        cdmBizResource.getPITradeDraftBillStatusRemitCheck();
                addErrorMessage(dataEntity, errMsg);
            }
        }
    }
}
