/*
 * Checks payable bills before they are submitted as electronic drafts, and records an error
 * message on each failing bill instead of throwing. getSelector names the bill fields the checks
 * read. validate first runs batch lookups for the whole selection: direct-connect drawer accounts,
 * financial institutions, bank parameters, bank name and number records, and electronic pay deals
 * that have not been sent back. It then runs each bill through a chain of checks that read those
 * lookups by id. Most early checks end with continue, so a bill usually gets one early error,
 * while the acceptance-type checks near the end can add several.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.BeBankHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应付票据提交电票校验
 */
public class PayableBillSubmitEleValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // These are the bill fields the checks below read, including reference fields whose
        // sub-properties are used; add a field here when a new check reads it.
        List<String> sic = new ArrayList<>(16);
        sic.add("draftbilltranstatus");
        sic.add("electag");
        sic.add("isendorsepay");
        sic.add("draweraccount");
        sic.add("draftbilltype");
        sic.add("drawercompany");
        sic.add("draftbillno");
        sic.add("basedraftbillno");
        sic.add("billstatus");
        sic.add("contractno");
        sic.add("accepterfinorg");
        sic.add("company");
        sic.add("issuedate");
        sic.add("acpflg");
        sic.add("acpfer");
        sic.add("baltyp");
        sic.add("baleac");
        sic.add("elemustcontrol");
        sic.add("suretyonline");
        sic.add("suretypayacct");
        sic.add("suretymoney");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // A null or empty batch returns with no messages. Each of the lookups that follow issues
        // one query for the whole batch, so inside the loop only the parameter read and the
        // bank-category load run per bill.
        if (EmptyUtil.isEmpty(dataEntitys)) {
            return;
        }
        // 已维护电票直连设置的出票人账号
        Set<Long> eleConSets = getIshaveConset(dataEntitys);
        // 金融机构信息
        Map<Object, DynamicObject> finorginfos = getFinOrginfo(dataEntitys);
        //银行参数
        Map<Object, DynamicObject> bankcgSettings = getBankcgsetting(dataEntitys);
        // 行名行号
        Map<Object, DynamicObject> beBanks = getBeBanks(dataEntitys);

        //查询未打回的电子交易单
        Set<Long> noBlackFlagDraftIdSet = getHasEleDraftButNoBlackFlag(dataEntitys);

        // Errors are recorded per entity through addErrorMessage, so one failing bill does not
        // stop the rest of the batch from being checked.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject payableBill = dataEntity.getDataEntity();
            DynamicObject drawerCompany = payableBill.getDynamicObject("drawercompany");
            DynamicObject draftBillType = payableBill.getDynamicObject("draftbilltype");
            // 结算方式
            String settleTypeStr = draftBillType.getString("settlementtype");
            // A CHECK settlement type is rejected at once, and continue skips every later check
            // for that bill.
            if (SettleMentTypeEnum.CHECK.getValue().equals(settleTypeStr)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("票据的票据类型.类别为本票，不允许提交电票。",
                        "PayableBillSubmitEleValidator_4_2", "tmc-cdm-business", new Object[0]));
                continue;
            }
            // The parameter is read per bill, keyed by the drawer company id, and the result is
            // unboxed to boolean, so the parameter must resolve to a non-null value.
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            boolean isElectronicBill = (Boolean) TmcParameterHelper.getAppParameter(appId, drawerCompany.getLong("id"),
                    "iselectronicbill");
            // There is no continue here, so a bill with the parameter off still runs the later
            // checks and can collect further messages.
            if (!isElectronicBill) {
                addErrorMessage(dataEntity, ResManager.loadKDString("未启用提交电票参数，不能操作。",
                        "PayableBillSubmitEleValidator_5", "tmc-cdm-business", new Object[0]));
            }

            //判断电子交易单是否已打回，如果未打回，则应付票据不允许再次提交电票
            if (EmptyUtil.isNoEmpty(noBlackFlagDraftIdSet) && noBlackFlagDraftIdSet.contains(payableBill.getLong("id"))) {
                // The id set holds bills that are the source of an electronic pay deal whose
                // backflag is "0". Like the parameter check, this only adds a message and lets the
                // bill go on to the checks below.
                addErrorMessage(dataEntity, ResManager.loadKDString("应付票据关联的电票数据未打回，不允许再次<提交电票>，请先到在线出票处理打回电票后再操作。",
                        "PayableBillSubmitEleValidator_18", "tmc-cdm-business", new Object[0]));
            }

            // Only a set issue date earlier than the current date fails; a null issue date passes
            // this check. For example, an issue date of the previous day is before the current
            // date, so the bill gets the error and skips everything below.
            Date issuedate = payableBill.getDate("issuedate");
            Date currentDate = DateUtils.getCurrentDate();
            if (issuedate != null && issuedate.before(currentDate)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("电票的出票日期不能早于当前日期。", "PayableBillSubmitEleValidator_10",
                        "tmc-cdm-business", new Object[0]));
                continue;
            }
            // This rejects only the combination of settlement type "5" with isproofofcredit set;
            // either condition alone passes.
            if ("5".equals(settleTypeStr) && draftBillType.getBoolean("isproofofcredit")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("对应的票据类型为“债权凭证”，该类型票据不支持“提交电票”。",
                        "PayableBillSubmitEleValidator_4_1", "tmc-cdm-business", new Object[0]));
                continue;
            }

            // billMedium is compared with equals further down, so a bill that reaches that
            // comparison must have a non-null medium on its draft type.
            String billMedium = draftBillType.getString("billmedium");
            boolean elecTag = payableBill.getBoolean("electag");
            // The branches are tried in order and the first match wins: already submitted, then
            // the medium is not "2", then billstatus is not "C". Only a bill that passes all three
            // reaches the account and acceptor checks in the final branch.
            if (elecTag) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已经提交电票，不允许再次提交。", "PayableBillSubmitEleValidator_4",
                        "tmc-cdm-business", new Object[0]));
                continue;
            } else if (!billMedium.equals("2")) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("提交电票，票据类型的票据介质必须为电票。", "PayableBillSubmitEleValidator_0", "tmc-cdm-business",
                                new Object[0]));
                continue;
            } else if (!"C".equals(payableBill.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("提交电票，单据状态必须为已审核。", "PayableBillSubmitEleValidator_1",
                        "tmc-cdm-business", new Object[0]));
            } else {
                DynamicObject data = dataEntity.getDataEntity();
                // The drawer account is dereferenced here, so every bill that reaches this branch
                // must have one set.
                Long drawerAccountId = (Long) data.getDynamicObject("draweraccount").getPkValue();
                String draftTranStatus = (String) data.get("draftbilltranstatus");
                // An empty transaction status or FAILING is allowed. For example, a bill whose
                // last transaction failed may be submitted again, while any other non-empty status
                // is rejected.
                if (!EmptyUtil.isEmpty(draftTranStatus)
                        && !DraftTranStatusEnum.FAILING.getValue().equals(draftTranStatus)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("只有票据交易状态为空或交易失败时的未出票的电票可以点击提交电票。",
                                    "PayableBillSubmitEleValidator_2", "tmc-cdm-business", new Object[0]));
                } else if (!eleConSets.contains(drawerAccountId)) {
                    // eleConSets holds the defaultaccount ids found in the direct-connect
                    // settings, so a drawer account with no setting fails here.
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("提交电票的票据必须在电票直连设置内维护出票人账号。",
                                    "PayableBillSubmitEleValidator_3", "tmc-cdm-business", new Object[0]));
                } else {
                    DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
                    if (EmptyUtil.isNoEmpty(drawerAccount)) {
                        // 出票人开户行校验
                        Long bankId = drawerAccount.getDynamicObject("bank").getLong("id");
                        // finorginfos is keyed by financial institution id. When the institution
                        // is not found or has no bank_cate, continue skips the bill silently,
                        // which also skips the acceptor and margin checks below.
                        DynamicObject bank = finorginfos.get(bankId);
                        if (EmptyUtil.isEmpty(bank) || bank.getDynamicObject("bank_cate") == null) {
                            continue;
                        }
                        Long bankCatId = bank.getDynamicObject("bank_cate").getLong("id");
                        DynamicObject beBank = bank.getDynamicObject("bebank");
                        // The bank category is loaded per bill by id. Its number is the code
                        // compared below to pick the bank-specific rules.
                        DynamicObject bankCat = BusinessDataServiceHelper.loadSingleFromCache(bankCatId,
                                "bd_bankcgsetting", "id,number");
                        String number = bankCat.getString("number");
                        String contractNo = data.getString("contractno");
                        // 光大银行电票交易合同号必填
                        if ("BC-0030".equals(number) && StringUtil.isEmpty(contractNo)) {
                            // The category numbered BC-0030 requires a contract number, and
                            // continue stops further checks once it is missing.
                            addErrorMessage(dataEntity, ResManager.loadKDString("光大银行电票交易合同号必填", "PayableBillSubmitEleValidator_8", "tmc-cdm-business", new Object[0]));
                            continue;
                        }
                        // 出票人开户行对应行名行号的省份（银企）、城市（银企）字段必须有值
                        if (BeBankHelper.isBeBankProvinceCityFromBankEmpty(beBank)) {
                            // The bank name and number record linked to the institution must have
                            // its province and city filled. The record's name fills the %s
                            // placeholder in the message.
                            addErrorMessage(dataEntity, ResManager.loadKDString("合作金融机构“%s”对应行名行号基础数据的省份（银企）、城市（银企）字段为空，请先前往“基础服务云>基础资料>公共数据>行名行号”维护。",
                                    "CDM-E-207783", "tmc-cdm-business", beBank.getString("name")));
                            continue;
                        }
                    }


                    // The acceptor checks run only when an acceptor institution with a positive id
                    // is set and the draft type's settlement type is BANK. settlementType holds
                    // the same value as settleTypeStr.
                    DynamicObject accepterFinOrg = data.getDynamicObject("accepterfinorg");
                    String settlementType = draftBillType.getString("settlementtype");
                    if (EmptyUtil.isNoEmpty(accepterFinOrg) && accepterFinOrg.getLong("id") > 0 && SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                        // 承兑人开户行校验
                        if (accepterFinOrg.getDynamicObject("bank_cate") == null) {
                            // An acceptor without bank_cate ends the checks for this bill,
                            // including the elemustcontrol block further down.
                            continue;
                        }
                        Long bankCatId = accepterFinOrg.getDynamicObject("bank_cate").getLong("id");
                        // getBankcgsetting filters on acceptor present, BANK settlement and
                        // bank_cate present, which are the conditions that hold here. The lookup
                        // result is dereferenced without a null check, so the record must exist
                        // for this id.
                        DynamicObject bankCat = bankcgSettings.get(bankCatId);
                        String number = bankCat.getString("number");
                        if (accepterFinOrg.getDynamicObject("bebank") == null) {
                            continue;
                        }
                        Long beBankId = accepterFinOrg.getDynamicObject("bebank").getLong("id");
                        // beBanks was filled under the same conditions plus a set bebank, which
                        // the guard just above ensures. Its other_code is the only field besides
                        // id that was loaded.
                        DynamicObject beBank = beBanks.get(beBankId);
                        String otherCode = beBank.getString("other_code");
                        // 光大银行承兑时需在行名行号的其他代码处维护承兑行的机构号
                        if ("BC-0030".equals(number) && SettleMentTypeEnum.BANK.getValue().equals(settlementType) && StringUtil.isEmpty(otherCode)) {
                            // For category BC-0030, an empty other_code on the acceptor's bank
                            // record rejects the bill and ends its checks.
                            addErrorMessage(dataEntity, ResManager.loadKDString("请在行名行号的其他代码处维护承兑行的机构号。如需具体机构号，请咨询承兑行。",
                                    "PayableBillSubmitEleValidator_9", "tmc-cdm-business", new Object[0]));
                            continue;
                        }
                        // 【建设银行】【电票】【银行承兑汇票】校验“建行电子银行汇票不能直接提交电票，需要先至网银预出票后再通过关联预出票票据操作与应付票据关联!”
                        if ("BC-0026".equals(number) && SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                            // Category BC-0026 with BANK settlement always gets this message.
                            // There is no continue, so the elemustcontrol checks below still run
                            // and can add more messages.
                            addErrorMessage(dataEntity, ResManager.loadKDString("建行电子银行汇票不能直接提交电票，需要先至网银预出票后再通过关联预出票票据操作与应付票据关联!",
                                    "PayableBillSubmitEleValidator_7", "tmc-cdm-business", new Object[0]));
                        }
                    }
                    // This block needs an acceptor institution. typeCode stays empty when the
                    // institution has no bank_cate or no bank-parameter record was loaded, and in
                    // that case neither the "308" nor the "309" branch matches.
                    boolean eleMustControl = payableBill.getBoolean("elemustcontrol");
                    if (eleMustControl) {
                        String typeCode = "";
                        if (EmptyUtil.isNoEmpty(accepterFinOrg)) {
                            DynamicObject bankCate = accepterFinOrg.getDynamicObject("bank_cate");
                            if (EmptyUtil.isNoEmpty(bankCate)) {
                                DynamicObject bankCgSettings = bankcgSettings.get(bankCate.getLong("id"));
                                if (EmptyUtil.isNoEmpty(bankCgSettings)) {
                                    // type_code comes from the batch bank-parameter map, which was
                                    // only filled for BANK settlement bills. That matches the BANK
                                    // condition that the branches below require.
                                    typeCode = bankCgSettings.getString("type_code");
                                }
                            }
                            // 电子银行承兑汇票控制传电逻辑
                            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue()) && StringUtils.equals(billMedium, BillMediumEnum.ELECTRIC.getValue())) {
                                // 如果是电子银承
                                String balTyp = payableBill.getString("baltyp");
                                // 如果是招商银行电子银承
                                if (StringUtils.equals(typeCode, "308")) {
                                    // 承兑类型为“0”时需填写保证金类型和保证金账号
                                    String acpFlg = payableBill.getString("acpflg");
                                    // acpfer is only tested for emptiness here; its value range is
                                    // not checked.
                                    BigDecimal acpFer = payableBill.getBigDecimal("acpfer");

                                    // The margin type and margin account are required only when
                                    // acpflg is "0". For example, acpflg "0" with both fields
                                    // empty adds two messages, while acpflg "1" adds none for
                                    // them. An empty acpflg or acpfer each adds its own message
                                    // regardless.
                                    String balEac = payableBill.getString("baleac");
                                    // 承兑类型
                                    if (EmptyUtil.isEmpty(acpFlg)) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("招商银行电子银承时需要填写承兑类型。",
                                                "PayableBillSubmitEleValidator_11",
                                                "tmc-cdm-business", new Object[0]));
                                    }
                                    // 承兑手续费率
                                    if (EmptyUtil.isEmpty(acpFer)) {
                                        addErrorMessage(dataEntity,
                                                ResManager.loadKDString("招商银行电子银承时需要填写承兑手续费率。", "PayableBillSubmitEleValidator_12",
                                                        "tmc-cdm-business", new Object[0]));
                                    }
                                    if (StringUtils.equals(acpFlg, "0") && EmptyUtil.isEmpty(balTyp)) {
                                        // 保证金类型
                                        addErrorMessage(dataEntity,
                                                ResManager.loadKDString("招商银行电子银承时需要填写保证金类型。", "PayableBillSubmitEleValidator_13",
                                                        "tmc-cdm-business", new Object[0]));
                                    }
                                    if (StringUtils.equals(acpFlg, "0") && EmptyUtil.isEmpty(balEac)) {
                                        // 保证金账号
                                        addErrorMessage(dataEntity,
                                                ResManager.loadKDString("招商银行电子银承时需要填写保证金账号。", "PayableBillSubmitEleValidator_14",
                                                        "tmc-cdm-business", new Object[0]));
                                    }
                                } else if (StringUtils.equals(typeCode, "309")) {
                                    // 如果是兴业银行电子银承
                                    // 担保类型是在线开立
                                    // 兴业电子银行承兑-保证金类型必填
                                    boolean isOnlineBal =
                                            payableBill.getBoolean("suretyonline");
                                    // In the "309" branch, margin type, margin payment account and
                                    // margin amount are required only when suretyonline is true.
                                    // Each missing field adds a separate message, so one bill can
                                    // collect all three.
                                    if (EmptyUtil.isEmpty(balTyp) && isOnlineBal) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString(
                                                "兴业银行电子银承在线开立保证金时需要填写保证金类型。",
                                                "PayableBillSubmitEleValidator_15", "tmc-cdm-business",
                                                new Object[0]));
                                    }
                                    // 兴业电子银行承兑-保证金付款账号必填
                                    if (EmptyUtil.isEmpty(payableBill.getDynamicObject("suretypayacct")) && isOnlineBal) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString(
                                                "兴业银行电子银承在线开立保证金时需要填写保证金付款账号。",
                                                "PayableBillSubmitEleValidator_16", "tmc-cdm-business",
                                                new Object[0]));
                                    }
                                    // 兴业电子银行承兑-保证金金额必填
                                    if (EmptyUtil.isEmpty(payableBill.getBigDecimal("suretymoney")) && isOnlineBal) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString(
                                                "兴业银行电子银承在线开立保证金时需要填写保证金金额。",
                                                "PayableBillSubmitEleValidator_17", "tmc-cdm-business",
                                                new Object[0]));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 查询行名行号对象
     */
    private Map<Object, DynamicObject> getBeBanks(ExtendedDataEntity[] dataEntitys) {
        // Collects the bebank ids of acceptor institutions for BANK-settlement bills that have
        // both bank_cate and bebank set. It loads only id and other_code for them, keyed by id.
        // The map stays empty when no bill qualifies, so no query runs.
        Map<Object, DynamicObject> map = new HashMap<>();
        Set<Long> beBankIds = Arrays.stream(dataEntitys).filter(
                        k -> EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg")) && SettleMentTypeEnum.BANK.getValue().equals(k.getDataEntity().getDynamicObject("draftbilltype").getString("settlementtype")) && EmptyUtil.isNoEmpty(k.getDataEntity()
                                .getDynamicObject("accepterfinorg").getDynamicObject("bank_cate")) && EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bebank")))
                .map(o -> o.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bebank").getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(beBankIds)) {
            QFilter qFilter = new QFilter("id", "in", beBankIds);
            map = BusinessDataServiceHelper.loadFromCache("bd_bebank", "id,other_code", new QFilter[]{qFilter});
        }
        return map;
    }

    /**
     * 获取电子交易单打回标识为否的应付票据id
     */
    private Set<Long> getHasEleDraftButNoBlackFlag(ExtendedDataEntity[] dataEntitys) {
        Set<Long> noBlackFlagDraftIdSet = new HashSet<>(16);
        // Queries electronic pay deals whose sourceid is one of the batch's bill ids and whose
        // backflag is "0", then returns those sourceids. Several such deals for one bill collapse
        // into a single entry, and with none found the empty set is returned.
        Set<Long> draftIdSet = Arrays.stream(dataEntitys).map(k -> k.getDataEntity().getLong("id")).collect(Collectors.toSet());
        QFilter qFilterOfId = new QFilter("sourceid", "in", draftIdSet);
        QFilter qFilterOfBlackFlag = new QFilter("backflag", "=", "0");
        DynamicObjectCollection noBalckFlagEleDraftColl =
                QueryServiceHelper.query("cdm_electronic_pay_deal", "id,sourceid",
                        new QFilter[]{qFilterOfId, qFilterOfBlackFlag});
        if (EmptyUtil.isNoEmpty(noBalckFlagEleDraftColl)) {
            noBlackFlagDraftIdSet = noBalckFlagEleDraftColl.stream().map(e -> e.getLong("sourceid")).collect(Collectors.toSet());
        }
        return noBlackFlagDraftIdSet;
    }

    /**
     * bd_bankcgsetting 现金管理银行参数
     */
    private Map<Object, DynamicObject> getBankcgsetting(ExtendedDataEntity[] dataEntitys) {
        // Loads the bank parameter records, with number and type_code, for the acceptor bank
        // categories of BANK-settlement bills, keyed by id. Bills without an acceptor or bank_cate
        // contribute nothing, and an empty id set skips the query.
        Map<Object, DynamicObject> map = new HashMap<>();
        Set<Long> bankCatIds = Arrays.stream(dataEntitys).filter(
                        k -> EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg")) && SettleMentTypeEnum.BANK.getValue().equals(k.getDataEntity().getDynamicObject("draftbilltype").getString("settlementtype")) && EmptyUtil.isNoEmpty(k.getDataEntity()
                                .getDynamicObject("accepterfinorg").getDynamicObject("bank_cate")))
                .map(o -> o.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bank_cate").getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(bankCatIds)) {
            QFilter qFilter = new QFilter("id", "in", bankCatIds);
            map = BusinessDataServiceHelper.loadFromCache("bd_bankcgsetting",
                    "id,number,type_code", new QFilter[]{qFilter});
        }
        return map;
    }

    /**
     * bd_finorginfo 金融机构
     */
    private Map<Object, DynamicObject> getFinOrginfo(ExtendedDataEntity[] dataEntitys) {
        // Uses each drawer account's bank reference as a financial institution id and loads
        // number, bank_cate and bebank for those ids. A bill with a drawer account must therefore
        // have its bank set, or the mapping step fails.
        Map<Object, DynamicObject> map = new HashMap<>();
        Set<Long> bankIds = Arrays.stream(dataEntitys).filter(
                        k -> EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("draweraccount")))
                .map(o -> o.getDataEntity().getDynamicObject("draweraccount").getDynamicObject("bank").getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(bankIds)) {
            QFilter qFilter = new QFilter("id", "in", bankIds);
            map = BusinessDataServiceHelper.loadFromCache("bd_finorginfo",
                    "id,number,bank_cate,bebank", new QFilter[]{qFilter});
        }
        return map;
    }

    /**
     * cdm_electicdirconset 电票直连设置
     */
    private Set<Long> getIshaveConset(ExtendedDataEntity[] dataEntitys) {
        // Finds the direct-connect settings whose defaultaccount is one of the batch's drawer
        // accounts, and reduces them to the set of those account ids. Settings without a
        // defaultaccount are ignored, and an empty result means every drawer account fails the
        // membership test in validate.
        Set<Long> conSets = new HashSet<>();
        Set<Long> drawerAccountIds = Arrays.stream(dataEntitys).filter(
                        e -> EmptyUtil.isNoEmpty(e.getDataEntity().getDynamicObject("draweraccount")))
                .map(o -> o.getDataEntity().getDynamicObject("draweraccount").getLong("ID"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(drawerAccountIds)) {
            QFilter qFilter = new QFilter("defaultaccount.id", "in", drawerAccountIds);
            Map<Object, DynamicObject> eleConSets = BusinessDataServiceHelper.loadFromCache("cdm_electicdirconset",
                    "id,defaultaccount", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(eleConSets)) {
                conSets = eleConSets.values().stream().filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject(
                                "defaultaccount")))
                        .map(o -> o.getDynamicObject("defaultaccount").getLong("id"))
                        .collect(Collectors.toSet());
            }
        }
        return conSets;
    }

}
