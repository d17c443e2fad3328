/*
 * Requires full invoice details on every discount entry of a discount-type trade bill under two
 * conditions. The bank category of the receiving body must map through the cached bd_bankcgsetting
 * row to type_code "102", and the draft type's billmedium must be "2". Type, number, code, date
 * and amount are always required. The check code is required only when the invoice type is "004"
 * or "007". A record gets at most one error, raised at its first incomplete entry.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Works on each record by itself; no query spans the batch, apart from one cached settings lookup
 * per discount record that has a bank category.
 */
public class TradeBillDiscountCustomValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("tradetype");
        selector.add("recbody");
        selector.add("drafttype");
        selector.add("discountentry");
        selector.add("invctype");
        selector.add("invcno");
        selector.add("invccode");
        selector.add("invcchkno");
        selector.add("invcdate");
        selector.add("invcamt");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject tradeBill = data.getDataEntity();
            String tradeType = tradeBill.getString("tradetype");
            // Records of any other trade type pass without being looked at.
            if (tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue())) {
                DynamicObject recBody = tradeBill.getDynamicObject("recbody");
                DynamicObject draftType = tradeBill.getDynamicObject("drafttype");

                // Stays false when recbody, its bank_cate or the matching settings row is absent,
                // and in those cases no invoice check happens.
                boolean isICBCBankFlag = false;
                if (!EmptyUtil.isEmpty(recBody)) {
                    DynamicObject bankCate = recBody.getDynamicObject("bank_cate");
                    if (!EmptyUtil.isEmpty(bankCate)) {
                        //是否工行
                        DynamicObject bankCgSetting = BusinessDataServiceHelper.loadSingleFromCache("bd_bankcgsetting", "type_code",
                                new QFilter[] { new QFilter("id", "=", bankCate.getPkValue()) });
                        if(!EmptyUtil.isEmpty(bankCgSetting)){
                            String typeCode = bankCgSetting.getString("type_code");
                            isICBCBankFlag = StringUtils.equals(typeCode, "102");
                        }
                    }
                }

                String billMedium = draftType.getString("billmedium");
                // Both conditions must hold; for example, type_code "102" with billmedium "1"
                // skips the invoice check.
                boolean isEleMedium = StringUtils.equals(billMedium, "2");

                if (isICBCBankFlag && isEleMedium) {

                    DynamicObjectCollection discountEntrys = tradeBill.getDynamicObjectCollection("discountentry");
                    for (DynamicObject discountEntry : discountEntrys) {
                        String invoiceType = discountEntry.getString("invctype");

                        String invoiceNumber = discountEntry.getString("invcno");
                        String invoiceCode = discountEntry.getString("invccode");
                        String checkCode = discountEntry.getString("invcchkno");
                        Date invoiceDate = discountEntry.getDate("invcdate");
                        BigDecimal invoiceAmount = discountEntry.getBigDecimal("invcamt");

                        // The check code is left out here on purpose, because it is only
                        // conditionally required, as tested below.
                        boolean isInvoiceFieldEmpty = EmptyUtil.isEmpty(invoiceType) || EmptyUtil.isEmpty(invoiceNumber) || EmptyUtil.isEmpty(invoiceCode)
                                || EmptyUtil.isEmpty(invoiceDate) || EmptyUtil.isEmpty(invoiceAmount);

                        boolean isFourOrSeven = StringUtils.equals(invoiceType, "004") || StringUtils.equals(invoiceType, "007");
                        // For type "004" with an empty check code this is true. For any other type
                        // an empty check code is accepted.
                        boolean isCheckCodeEmpty = isFourOrSeven && EmptyUtil.isEmpty(checkCode);

                        if (isInvoiceFieldEmpty || isCheckCodeEmpty) {
                            this.addErrorMessage(data, ResManager.loadKDString("电票在受理机构贴现时，要求完整填写发票信息（专票或普票时，校验码必填），请补充贴现明细内的发票信息。", "CdmBizResource_178", "tmc-cdm-common"));
                            // Stops at the first incomplete entry, so several incomplete entries
                            // still produce a single message for the record.
                            break;
                        }

                    }

                } else {
                    continue;
                }
            }
        }
    }
}
