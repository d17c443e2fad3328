/*
 * Checks whether selected payable bills may be linked to a pre-issued bill. Each bill is checked
 * on its own for trade status, approval and existing links, and for its accepting bank's category
 * type code, which is fetched from bd_bankcgsetting through the bank_cate of accepterfinorg.
 * Company, currency, drawer account and contract number are collected into sets during the loop.
 * After the loop, any set holding more than one value yields an error attached to the first
 * entity. Errors accumulate, so one bill can report several.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 	关联预出票数据校验器
 */
public class PayableBillRelatedPreBillValidator extends AbstractTmcBizOppValidator {

    /**
     * Lists every field read in validate, including the nested draft bill type, whose
     * settlementtype and billmedium drive the bank rule.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<String>();
        sic.add("billstatus");
        sic.add("relatedelcbillid");
        sic.add("draftbilltype");
        sic.add("accepterfinorg");
        sic.add("isrelatedprebill");
        sic.add("currency");
        sic.add("company");
        sic.add("draweraccount");
        sic.add("receiver");
        sic.add("draftbilltranstatus");
        sic.add("contractno");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        Set<Long> companyids = new HashSet<Long>();
        Set<Long> currencyids = new HashSet<Long>();
        Set<Long> draweraccountids = new HashSet<Long>();
        Set<String> contractnos = new HashSet<String>(8);//存放所选票据的交易合同号。
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            // This is reset for each bill and stays null unless the whole chain from accepting
            // bank to bank category setting resolves.
            String banktype = null;
            DynamicObject paybill = dataEntity.getDataEntity();
            String status = paybill.getString("billstatus");
            Long relatedelcbillid = paybill.getLong("relatedelcbillid");
            boolean isrelatedprebill = paybill.getBoolean("isrelatedprebill");
            DynamicObject billtype = paybill.getDynamicObject("draftbilltype");
            String settlementType = billtype.getString("settlementtype");
            String billmedium = billtype.getString("billmedium");
            DynamicObject accepterfinorg = paybill.getDynamicObject("accepterfinorg");
            DynamicObject company = paybill.getDynamicObject("company");
            String draftbilltranstatus = paybill.getString("draftbilltranstatus");
            String contractno = paybill.getString("contractno");
            // This is added without an emptiness check, so a missing contract number counts as its
            // own value: one bill with a number and one without count as two numbers.
            contractnos.add(contractno);

            // A bill whose trade already succeeded is rejected here even if it passes every other
            // rule.
            if(DraftTranStatusEnum.SUCCESS.getValue().equals(draftbilltranstatus)){
                addErrorMessage(dataEntity, ResManager.loadKDString("已经完成出票的应付票据不能关联预出票票据。", "PayableBillRelatedPreBillValidator_2", "tmc-cdm-business",new Object[0]));
            }

            if(EmptyUtil.isNoEmpty(company)){
                companyids.add(company.getLong("id"));
            }

            DynamicObject currency = paybill.getDynamicObject("currency");
            if(EmptyUtil.isNoEmpty(currency)){
                currencyids.add(currency.getLong("id"));
            }

            DynamicObject draweraccount = paybill.getDynamicObject("draweraccount");
            if(EmptyUtil.isNoEmpty(draweraccount)){
                draweraccountids.add(draweraccount.getLong("id"));
            }

            // 取承兑行所属银行类别的类型编码
            if(EmptyUtil.isNoEmpty(accepterfinorg)){
                DynamicObject bank_cate = accepterfinorg.getDynamicObject("bank_cate");
                if(EmptyUtil.isNoEmpty(bank_cate)){
                    // One lookup runs per bill that has a bank category, reading only type_code
                    // from the category setting by id.
                    DynamicObject bankCateTypeCodeDy = BusinessDataServiceHelper.loadSingle("bd_bankcgsetting","type_code",new QFilter[]{new QFilter("id","=", bank_cate.getLong("id"))});
                    if(EmptyUtil.isNoEmpty(bankCateTypeCodeDy)){
                        banktype = bankCateTypeCodeDy.getString("type_code");
                    }
                }
            }

            // All three must hold: billstatus "C", a relatedelcbillid of zero, and the
            // isrelatedprebill flag unset. Failing any one of them produces the same message.
            if(!("C".equals(status) && relatedelcbillid==0 && !isrelatedprebill)){
                addErrorMessage(dataEntity,ResManager.loadKDString("请选择已审核状态且未关联电票的数据。","PayableBillRelatedPreBillValidator_0", "tmc-cdm-business",new Object[0]));
            }

            // A null banktype fails this test, so a bill without an accepting bank, bank category
            // or matching setting is always rejected with this message.
            if(!("105".equals(banktype) &&SettleMentTypeEnum.BANK.getValue().equals(settlementType) && BillMediumEnum.ELECTRIC.getValue().equals(billmedium))){
                addErrorMessage(dataEntity, ResManager.loadKDString("只有建行电子银行承兑汇票能关联预出票票据。", "PayableBillRelatedPreBillValidator_1", "tmc-cdm-business",new Object[0]));
            }
        }
        // The cross-bill errors go only onto the first entity, because they describe the whole
        // selection rather than one bill. With empty input the sets stay empty and index 0 is
        // never read.
        if(companyids.size()>1){
            addErrorMessage(dataEntitys[0], ResManager.loadKDString("所选票据资金组织不一致，请重新选择。", "PayableBillRelatedPreBillValidator_3", "tmc-cdm-business", new Object[0]));
        }
        if(currencyids.size()>1){
            addErrorMessage(dataEntitys[0], ResManager.loadKDString("所选票据币种不一致，请重新选择。", "PayableBillRelatedPreBillValidator_4", "tmc-cdm-business", new Object[0]));
        }
        if(draweraccountids.size()>1){
            addErrorMessage(dataEntitys[0], ResManager.loadKDString("所选票据出票人银行账户不一致，请重新选择。", "PayableBillRelatedPreBillValidator_5", "tmc-cdm-business", new Object[0]));
        }
        if (contractnos.size()>1){
            addErrorMessage(dataEntitys[0], ResManager.loadKDString("所选票据交易合同号不一致，请重新选择。", "PayableBillRelatedPreBillValidator_7", "tmc-cdm-business", new Object[0]));
        }
    }
}
