/*
 * Looks up bank and channel data for electronic draft bills and copies it onto a bill being built.
 * One lookup maps an account number to its bank. Another goes from a direct-connect account
 * through the direct-connect settings and the bank channel settings to a bank category type code.
 * The bill setters flag whether a bill is a return note and copy the company, account and channel
 * from an account-bank record. Only the logger is shared, and all reads go through the platform's
 * cache or query services.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.helper.ReturnNoteSetHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class EleDraftCreatorAndUpdaterHelper {

    private static final Log logger = LogFactory.getLog(EleDraftCreatorAndUpdaterHelper.class);

    /**
     * 根据帐号获取开户银行
     */
    public static DynamicObject getBankByAccountNumber(String accountNumber) {
        // Stays null when the account number is empty or no account-bank record matches, so
        // callers must null-check the result.
        DynamicObject accountBank = null;
        if (EmptyUtil.isNoEmpty(accountNumber)) {
            // Only id and bank are loaded, and the bank reference is what gets returned.
            DynamicObject drawerAccountBank = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,bank", new QFilter[]{new QFilter("bankaccountnumber", "=", accountNumber)});
            accountBank = EmptyUtil.isNoEmpty(drawerAccountBank) ? drawerAccountBank.getDynamicObject("bank") : null;
        }
        return accountBank;
    }

    /**
     * 根据企业帐号查询出对应银行渠道的类别
     */
    public static String getBankCateTypeCode(String connectNo) {
        // Every miss returns an empty string rather than null, so callers can compare the result
        // without a null check.
        String bankCateTypeCode = "";
        if (StringUtils.isEmpty(connectNo)) {
            return bankCateTypeCode;
        }
        QFilter qFilter = new QFilter("defaultaccount.bankaccountnumber", "=", connectNo);
        // Two-step lookup: first the settings row whose default account number matches, then that
        // row's channel id in bd_bankcgsetting to read type_code.
        DynamicObject eleConSet = QueryServiceHelper.queryOne("cdm_electicdirconset", "directconnchannel", new QFilter[]{qFilter});
        if (EmptyUtil.isNoEmpty(eleConSet)) {
            //直连渠道Id
            Object directconnchannelId = eleConSet.getLong("directconnchannel");
            if (EmptyUtil.isNoEmpty(directconnchannelId)) {
                logger.info("directconnchannelId is:{}", directconnchannelId);
                DynamicObject bankCateTypeCodeDy = QueryServiceHelper.queryOne("bd_bankcgsetting", "type_code", new QFilter[]{new QFilter("id", "=", directconnchannelId)});
                //根据直连渠道Id,查询对应银行类别
                bankCateTypeCode = EmptyUtil.isEmpty(bankCateTypeCodeDy) ? "" : bankCateTypeCodeDy.getString("type_code");
            } else {
                logger.info("directconnchannelId is null");
            }
        }
        logger.info("根据直连账号 {} 获取银行类别的bankCateTypeCode = {}", connectNo, bankCateTypeCode);
        return bankCateTypeCode;
    }

    /**
     * 设置电票是否退票
     */
    public static void setEleDraftBillReturnNoteTag(DynamicObject draftBill, DynamicObject accountBank) {
        // Skipped when there is no account bank, or when the ticket status is acceptance or
        // invoice; in those cases returnnotetag keeps whatever value it already had.
        if (EmptyUtil.isNoEmpty(accountBank) && !EleDraftBillStatusEnum.ACCEPTANCE.getValue().equals(draftBill.getString("ticketstatus")) && !EleDraftBillStatusEnum.INVOICE.getValue().equals(draftBill.getString("ticketstatus"))) {
            DynamicObject company = accountBank.getDynamicObject("company");
            boolean isReturnNote = ReturnNoteSetHelper.isReturnNote(company, draftBill);
            draftBill.set("returnnotetag", isReturnNote);
        }
    }

    /**
     * 设置电票银行账户信息
     */
    public static void setEleDraftPayBillAccountBankInfo(DynamicObject draftBill, DynamicObject accountBank, Boolean isCreator) {
        if (EmptyUtil.isNoEmpty(accountBank)) {
            // Only creation writes the company, so an update keeps the company already on the
            // bill; a null isCreator cannot be unboxed here.
            if (isCreator) {
                draftBill.set("company", accountBank.getDynamicObject("company"));
            }
            // The account bank must have its company reference loaded, or this dereference fails.
            draftBill.set("applicanttext", accountBank.getDynamicObject("company").getString("name"));
            draftBill.set("draftaccount", accountBank);
            //查询直连渠道设置
            DynamicObject electDirectConnect = BusinessDataServiceHelper.loadSingleFromCache("cdm_electicdirconset", "id,directconnchannel,defaultaccount", new QFilter[]{new QFilter("defaultaccount.id", "=", accountBank.getLong("id"))});
            // With no settings row, company, applicant text and account are already written but
            // connchannel stays unset.
            if (ObjectUtils.isEmpty(electDirectConnect)) {
                return;
            }
            // 直连渠道
            DynamicObject directConnChannel = electDirectConnect.getDynamicObject("directconnchannel");
            if (EmptyUtil.isNoEmpty(directConnChannel)) {
                // Stores the channel's primary key, not the object.
                draftBill.set("connchannel", directConnChannel.getPkValue());
            }
        }
    }

}
