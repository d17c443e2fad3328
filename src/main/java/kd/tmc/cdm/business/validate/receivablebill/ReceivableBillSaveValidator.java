/*
 * Checks receivable bills before they are saved and records errors and warnings on each entity
 * instead of throwing. For split sub-bill packages it checks that the start and end flags, the
 * package quantity and the amount agree, at 0.01 per unit. It then reports a second bill generated
 * from the same source receipt, and raises endorsement-based warnings only for edit-originated
 * operations. It also checks the order of the dates, locks the bank account once the stored bill
 * is in a pool, and requires the fields that depend on the bill type. getSelector supplies the
 * fields that validate reads from each entity.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReceivableBillSaveValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(ReceivableBillSaveValidator.class);

    /**
     * Lists the entity fields this validator reads, so they are loaded before validate runs.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(20);
        selector.add("company");
        selector.add("receivername");
        selector.add("delivername");
        selector.add("drawername");
        selector.add("sourcebillid");
        selector.add("draftbilltype");
        selector.add("issuedate");
        selector.add("draftbillexpiredate");
        selector.add("issuepromisertype");
        selector.add("issuepromiserdate");
        selector.add("acceptpromisertype");
        selector.add("acceptpromiserdate");
        selector.add("issueticketexpiredate");
        selector.add("promiseexpiredate");
        selector.add("bankaccount");
        selector.add("draftbillno");
        selector.add("sourcedraft");
        selector.add("drawerbank");
        selector.add("accepterbebank");
        selector.add("amount");
        selector.add("supperbillamount");
        selector.add("issplit");
        selector.add("amount");
        selector.add("subbillstartflag");
        selector.add("subbillendflag");
        selector.add("subbillrange");
        selector.add("subbillquantity");
        selector.add("acceptdate");
        selector.add("supperbillid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        logger.info("ReceivableBillSaveValidator save validate is start");
        CdmBizResource cdmBizResource = new CdmBizResource();

        logger.info("use appid=<APP_ID> check limits");
        // Each entity is checked on its own and nothing returns early, so one bill can collect
        // several messages from different checks.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            String company = receivableBillDO.getDynamicObject("company").getString("name");
            String receiver = receivableBillDO.getString("receivername");
            String delivername = receivableBillDO.getString("delivername");
            String drawername = receivableBillDO.getString("drawername");
            receivableBillDO.getString("draftbillno");
            //子票包作操作
            boolean split = receivableBillDO.getBoolean("issplit");
            // These checks run only for split bills, where amount is the sub-package amount and
            // supperbillamount is the parent amount.
            if (split) {
                BigDecimal amount = receivableBillDO.getBigDecimal("supperbillamount");
                BigDecimal subAmount = receivableBillDO.getBigDecimal("amount");
                // The sub amount may not exceed the parent amount, but only when the parent amount
                // is positive; for example, parent 100 and sub 150 is an error, while a parent of
                // 0 skips the check.
                if (BigDecimal.ZERO.compareTo(amount) < 0 && amount.compareTo(subAmount) < 0){
                    this.addErrorMessage(dataEntity,cdmBizResource.getSubAmountWrong());
                }
                Object valueStart;
                // The flag stays 0 when the stored value is not a Number, so the quantity and
                // amount checks below still run and use 0.
                long subStartFlag = 0L;
                valueStart = receivableBillDO.get("subbillstartflag");
                if (valueStart instanceof Number) {
                    subStartFlag = ((Number) valueStart).longValue();
                    if (subStartFlag < 0) {
                        this.addErrorMessage(dataEntity, cdmBizResource.getSubStartFlagIsNumberWrong());
                    }
                    // Zero gets its own message, separate from the one for a negative flag.
                    if (0 == subStartFlag) {
                        this.addErrorMessage(dataEntity, cdmBizResource.getSubStartFlagWrong());
                    }
                }else {
                    this.addErrorMessage(dataEntity,cdmBizResource.getSubStartFlagIsNumberWrong());
                }
                long subEndFlag = 0L;
                Object valueEnd;
                valueEnd = receivableBillDO.get("subbillendflag");
                if (valueEnd instanceof Number){
                    subEndFlag = ((Number) valueEnd).longValue();
                    if (subEndFlag < 0) {
                        this.addErrorMessage(dataEntity, cdmBizResource.getSubEndFlagIsNumberWrong());
                    }
                    if (0 == subEndFlag){
                        this.addErrorMessage(dataEntity,cdmBizResource.getSubEndFlagWrong());
                    }
                }else {
                    this.addErrorMessage(dataEntity,cdmBizResource.getSubEndFlagIsNumberWrong());
                }
                long subbillquantity = receivableBillDO.getLong("subbillquantity");
                // The range is inclusive at both ends; for example, flags 1 to 10000 give a
                // quantity of 10000.
                long newSubbillquantity = subEndFlag - subStartFlag + 1;
                if (subbillquantity != newSubbillquantity) {//子票包区间与对应的子票包数量不匹配，请修改。
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包区间与对应的子票包数量不匹配，请修改。", "CdmBizResource_107_6_2", "tmc-cdm-common"));
                }
                // Each unit of the range is worth 0.01, so 10000 units must match an amount of
                // 100.00; compareTo ignores scale, so 100.0 also matches.
                BigDecimal newAmount = BigDecimal.valueOf(newSubbillquantity).multiply(new BigDecimal("0.01"));
                if (subAmount.compareTo(newAmount) != 0){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包区间与子票包金额不匹配，请修改。", "CdmBizResource_107_6_1", "tmc-cdm-common"));
                }
                //子票包开始标识不能大于结束标识。
                if (subStartFlag > subEndFlag) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包开始标识不能大于结束标识。", "CdmBizResource_107_6_3", "tmc-cdm-common"));
                }
            }
            long supperbillid = receivableBillDO.getLong("supperbillid");
            long sourcebillid = receivableBillDO.getLong("sourcebillid");
            // Applies only to bills pushed from a source record, meaning a positive sourcebillid.
            if (EmptyUtil.isNoEmpty(sourcebillid) && sourcebillid > 0) {
                // Looks up the receivable bill already generated from this cas_recbill source.
                DynamicObject tBill = TmcBotpHelper.getTargetBill("cas_recbill", receivableBillDO.get("sourcebillid"), "cdm_receivablebill");
                logger.info("supperbillid:" + supperbillid + ",sourcebillid:" + receivableBillDO.get("sourcebillid") + ",tBill:" + SerializationUtils.toJsonString(tBill));
                // Reports an error when a generated bill exists and it is not the one being saved,
                // which blocks a second bill from the same source; a bill with a parent id is
                // exempt.
                if (EmptyUtil.isEmpty(supperbillid) && tBill != null && !tBill.getPkValue().equals(receivableBillDO.getPkValue())) { //子票包是生成，过滤掉
                    this.addErrorMessage(dataEntity, cdmBizResource.getTipRecDrafts());
                }
            }
            DynamicObject draftbilltypeDO = receivableBillDO.getDynamicObject("draftbilltype");
            // The second-hand bill warnings apply only when the operation carries op_from_edit and
            // does not carry op_from_isc.
            if (!getOption().getVariables().containsKey("op_from_isc")) {
                if (getOption().getVariables().containsKey("op_from_edit")){
                    // A receiver other than the own company marks the bill as received second
                    // hand; a warning is added only when the bill has no endorsement entries.
                    if (EmptyUtil.isNoEmpty(receiver) && !StringUtils.equals(company, receiver)) {
                        if (nonBackInfo(receivableBillDO)) {
                            this.addMessage(dataEntity, cdmBizResource.getRbSecondbillCheck(),ErrorLevel.Warning);
                        }
                    }else {
                        // When the receiver is empty or is the company itself, a deliverer other
                        // than the drawer also counts as second hand, except for the check
                        // settlement type.
                        String settlementtype = draftbilltypeDO.getString("settlementtype");
                        if (EmptyUtil.isNoEmpty(drawername) && !StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                            if (!StringUtils.equals(delivername,drawername)) {
                                if (nonBackInfo(receivableBillDO)) {
                                    this.addMessage(dataEntity, cdmBizResource.getRbSecondbillCheck(),ErrorLevel.Warning);
                                }

                            }
                        }
                    }
                }

            }
            Object issuePromiseDate = receivableBillDO.get("issuepromiserdate");
            Object accPromiseDate = receivableBillDO.get("acceptpromiserdate");
            Date issueDate = receivableBillDO.getDate("issuedate");
            Date draftBillExpireDate = receivableBillDO.getDate("draftbillexpiredate");
            Object issueTicketExpireDate = receivableBillDO.get("issueticketexpiredate");
            Object promiseExpireDate = receivableBillDO.get("promiseexpiredate");
            // Each promise date must lie between the issue date and the expiry date; a date equal
            // to either boundary passes, because after and before are strict. Reading issuedate
            // and draftbillexpiredate assumes they are set whenever a promise date is present.
            if (issuePromiseDate != null) {
                if (issueDate.after((Date) issuePromiseDate) || draftBillExpireDate.before((Date) issuePromiseDate)) {
                    this.addMessage(dataEntity, cdmBizResource.getIssuePromiseDateCheck(),ErrorLevel.Error);
                }
            }
            if (accPromiseDate != null) {
                if (issueDate.after((Date) accPromiseDate) || draftBillExpireDate.before((Date) accPromiseDate)) {
                    this.addMessage(dataEntity, cdmBizResource.getAcceptPromiseDateCheck(),ErrorLevel.Error);
                }
            }
            // These two expiry dates are checked only against the issue date, not against the bill
            // expiry date.
            if (issueTicketExpireDate != null) {
                if (issueDate.after((Date) issueTicketExpireDate)) {
                    this.addMessage(dataEntity, cdmBizResource.getIssueGradeExpireDateCheck(),ErrorLevel.Error);
                }
            }
            if (promiseExpireDate != null) {
                if (issueDate.after((Date) promiseExpireDate)) {
                    this.addMessage(dataEntity, cdmBizResource.getPromiseGradeExpireDateCheck(),ErrorLevel.Error);
                }
            }

            DynamicObject receivableBill = dataEntity.getDataEntity();
            // Reloads the stored pool and bank account by primary key to compare with the values
            // being saved; for a bill not yet stored the query finds nothing and the pool check is
            // skipped.
            DynamicObject receivableBillByLoad = QueryServiceHelper.queryOne("cdm_receivablebill", String.join(",", "billpool", "bankaccount"), new QFilter[]{new QFilter("id", "=", receivableBill.getPkValue())});
            //已在票据池不能修改银行账号
            if (EmptyUtil.isNoEmpty(receivableBillByLoad)) {
                Long bankAccountFromDB = receivableBillByLoad.getLong("bankaccount");
                DynamicObject bankAccount = receivableBillDO.getDynamicObject("bankaccount");
                // Once the stored bill is in a pool, any change of bank account is an error: a
                // different id, an account added where none was stored, or the stored account
                // removed. An unchanged account, or two empty ones, passes.
                if (EmptyUtil.isNoEmpty(receivableBillByLoad.getLong("billpool")) && ((EmptyUtil.isNoEmpty(bankAccountFromDB) && EmptyUtil.isNoEmpty(bankAccount) && !(bankAccountFromDB.equals(bankAccount.getLong("id")))) || (EmptyUtil.isEmpty(bankAccountFromDB) && EmptyUtil.isNoEmpty(bankAccount)) || (EmptyUtil.isNoEmpty(bankAccountFromDB) && EmptyUtil.isEmpty(bankAccount)))) {
                    this.addErrorMessage(dataEntity, cdmBizResource.getInPoolChangeBankAccountCheck());
                }
            }
            // 电票必须填写银行账号
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            // Electronic bills need a bank account, whatever the settlement type.
            if (Objects.equals(draftbilltypeDO.get("billmedium"), BillMediumEnum.ELECTRIC.getValue()) && Objects.isNull(receivableBillDO.get("bankaccount"))) {
                addErrorMessage(dataEntity, cdmBizResource.getBankAccountCheck());
            }
            // 汇票到期日不能晚于按票据类型计算出的最晚到期日
            Date draftBillExpiredate = CdmCommonHelper.getDraftBillExpireDate(draftbilltypeDO, receivableBillDO);
            Date newValue = receivableBillDO.getDate("draftbillexpiredate");
            if (draftBillExpiredate != null && newValue != null && newValue.after(draftBillExpiredate)) {
                this.addErrorMessage(dataEntity, cdmBizResource.getRbDraftBillExpiredateCheck());
            }
            // Commercial and bank settlement types both require an acceptance date.
            if (EmptyUtil.isEmpty(receivableBillDO.get("acceptdate"))
                    && (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())
                    || StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue()))) {
                this.addErrorMessage(dataEntity, cdmBizResource.getSettlementTypeBusinessCheckAndBank());
            }
        }
        logger.info("ReceivableBillSaveValidator save validate is end");
    }

    /**
     * Returns true when the bill has no endorsement entries, so the warning above goes only to
     * bills without recorded endorsements.
     */
    private boolean nonBackInfo(DynamicObject receivableBill) {
        DynamicObjectCollection backInfoCollection = receivableBill.getDynamicObjectCollection("endorseentry");
        return CollectionUtils.isEmpty(backInfoCollection);
    }
}
