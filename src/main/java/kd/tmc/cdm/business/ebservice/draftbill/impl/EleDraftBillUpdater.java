/*
 * Copies data from the bank's electronic draft interface onto a draft bill DynamicObject, which is
 * changed in place. There are three entry points: queryUpdate for a query reply, operateUpdate for
 * the result of an operation, and syncUpdate for data the bank pushes. queryUpdate fills the
 * header fields and rebuilds the endorsement entry rows. It then works out the previous holder
 * from the sorted endorsements and applies the claim rule. syncUpdate reads the old ebstatus
 * before overwriting it, and passes whether it changed to the bank log helper. Each entry point
 * stamps the modify time and the current user from RequestContext.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.IEleDraftBillUpdater;
import kd.tmc.cdm.business.helper.ElectRecClaimRuleHelper;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.ReciteInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless apart from the logger and the lazily created instance, so one shared object serves
 * every caller.
 */
public class EleDraftBillUpdater implements IEleDraftBillUpdater<DraftBillInfo, DraftRecBillNoteDetail, DraftBillSyncDetail> {

    private static final Log logger = LogFactory.getLog(EleDraftBillUpdater.class);
    /**
     * Set once by getInstance and never reset.
     */
    private static EleDraftBillUpdater instance;

    /**
     * Private, so getInstance is the only way to obtain an updater.
     */
    private EleDraftBillUpdater() {
    }

    /**
     * Locks on the class object, so two threads making the first call concurrently still create
     * only one instance.
     */
    public static EleDraftBillUpdater getInstance() {
        synchronized (EleDraftBillUpdater.class) {
            if (null == instance) {
                instance = new EleDraftBillUpdater();
            }
        }
        return instance;
    }

    /**
     * 秒查
     */
    @Override
    public void queryUpdate(DynamicObject draftBill, DraftBillInfo queryData, String connectNo, String bizSubType) {

        // Maps one query reply onto the bill. bizSubType selects the branches: REPLY sets the
        // reply type, clears a finished rejection and sets the business date. REPLY and HOLD each
        // take their own path when deriving the previous holder. INFO skips previous-holder
        // handling entirely.
        logger.info("EleDraftBillUpdater queryUpdate connectNo = {},bizSubType = {}", connectNo, bizSubType);

        // 查询返回
        if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(bizSubType)) {
            // Only the REPLY subtype marks querydrafttype; other subtypes leave its previous
            // value.
            draftBill.set("querydrafttype", EleDraftExistCatEnum.REPLY.getValue());

            //签收拒绝已银行成功时清空交易类型、状态及银行信息
            String ebStatus = draftBill.getString("ebstatus");
            String tradeType = draftBill.getString("tradetype");
            // When an earlier sign-in rejection has already reached bank success, trade type,
            // ebstatus and bank message are blanked. This must happen before ebstatus is read
            // again for the endorsement rebuild: the blank status is not a processing state, so
            // the entries get rebuilt.
            if (EbStatus.BANK_SUCCESS.getName().equals(ebStatus) && ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(tradeType)) {
                logger.info("EleDraftBillUpdater queryUpdate:noteNo = {},bankMsg = {}", draftBill.getString("billno"), draftBill.getString("bankmsg"));
                draftBill.set("tradetype", "");
                draftBill.set("ebstatus", "");
                draftBill.set("bankmsg", "");
            }
            String bizDateStr = queryData.getApplicationDate();
            // Empty application date falls back to now. An 8-character value is parsed as
            // yyyyMMdd, and any other length as yyyy-MM-dd, so a 10-character dashed value takes
            // the second path.
            Date bizDate = StringUtils.isEmpty(bizDateStr) ? new Date() : (bizDateStr.length() == 8 ? DateUtils.stringToDate(bizDateStr, "yyyyMMdd") : DateUtils.stringToDate(bizDateStr, "yyyy-MM-dd"));
            draftBill.set("bizdate", bizDate);
        }

        //金额
        draftBill.set("amount", queryData.getAmount());

        // Every query resets the operation status to INIT, whatever it was before.
        draftBill.set("opstatus", DraftBillOpStatusEnum.INIT.getValue());
        //票据类型
        draftBill.set("drafttype", queryData.getDraftType());
        //接口类型
        draftBill.set("interfacetype", EleDraftIsNewECDS.NEW.getValue().equals(queryData.getIsNewECDS()) ? EleDraftIsNewECDS.NEW.getValue() : EleDraftIsNewECDS.OLD.getValue());
        //票据状态
        if (EleDraftIsNewECDS.NEW.getValue().equals(queryData.getIsNewECDS())) {
            // New-interface bills store the status in notestatus. A value the enum does not know
            // is stored as it came, not dropped.
            EleDraftNoteStatusEnum newNoteStatus = EleDraftNoteStatusEnum.getByValue(queryData.getNoteStatus());
            draftBill.set("notestatus", null == newNoteStatus ? queryData.getNoteStatus() : newNoteStatus.getValue());
            newEleInterfaceFields(draftBill, queryData, null);
        } else {
            // Old-interface bills map the bank's value through getByEbValue into ticketstatus,
            // again keeping the raw value when there is no match.
            EleDraftBillStatusEnum byEbValue = EleDraftBillStatusEnum.getByEbValue(queryData.getNoteStatus());
            draftBill.set("ticketstatus", null == byEbValue ? queryData.getNoteStatus() : byEbValue.getValue());
        }
        //修改时间
        draftBill.set("modifytime", new Date());
        //修改人
        draftBill.set("modifier", RequestContext.get().getCurrUserId());

        // The linked account text is only overwritten when connectNo has content, so an empty
        // argument keeps the stored value.
        if (!StringUtil.isEmpty(connectNo)) {
            //电票关联账号文本
            draftBill.set("applicantacctext", connectNo);
        }
        // The bank account is looked up by number through the cache. The same result is reused
        // later for the return-note tag, so both steps see one account.
        DynamicObject accountBank = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,bank,company,name,acctname",
                new QFilter[]{new QFilter("number", "=", connectNo)});
        //电票默认关联账号信息
        EleDraftCreatorAndUpdaterHelper.setEleDraftPayBillAccountBankInfo(draftBill, accountBank, false);

        //业务流水号
        draftBill.set("bizcode", queryData.getBusinessCode());
        //银行参考号
        draftBill.set("bankconsultno", queryData.getBankRefKey());
        //银行参考日期
        draftBill.set("bankrefdate", queryData.getBankRefDate());
        //客户参考号
        draftBill.set("customerconsultno", queryData.getCoustomerRefKey());
        //客户操作状态
        draftBill.set("customeropstatus", queryData.getCoustomerStutus());
        draftBill.set("customeropstatus", queryData.getCoustomerStutus());
        //币种
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,name",
                new QFilter[]{new QFilter("number", "=", queryData.getCurrency())});
        // When no currency matches the code, currency and currencytext keep their previous values.
        if (EmptyUtil.isNoEmpty(currency)) {
            draftBill.set("currency", currency.getLong("id"));
            draftBill.set("currencytext", currency.getString("name"));
        }
        //出票日
        draftBill.set("issueticketdate", DateFormatUtil.FormatDate(queryData.getIssueDate()));
        //汇票到期日
        draftBill.set("exchangebillexpiredate", DateFormatUtil.FormatDate(queryData.getDueDate()));
        //可否转让标志
        draftBill.set("istransfer", "EM01".equals(queryData.getTransferFlag()) ? "0" : "1");
        //发票号码
        draftBill.set("invoicenumber", queryData.getInvoiceNumer());
        //合同编号
        draftBill.set("contractnumber", queryData.getContractNumber());
        //保全标识
        draftBill.set("keepflag", "1".equals(queryData.getKeepFlag()) ? "1" : "0");
        //自动承兑标识
        draftBill.set("autoaccept", "1".equals(queryData.getAutoAccept()) ? "1" : "0");
        //自动签收标识
        draftBill.set("autoreceive", "1".equals(queryData.getAutoReceive()) ? "1" : "0");
        //转让说明
        draftBill.set("explain", queryData.getExplain());
        //备注
        draftBill.set("remark", queryData.getRemark());
        //质押背书标志
        draftBill.set("pretypeflag", "1".equals(queryData.getPreTypeFlag()) ? "1" : "0");
        //被背书人名称
        draftBill.set("indorsename", queryData.getIndorseName());
        //贴现利率
        draftBill.set("discountrate", queryData.getDisCountRate());
        //垫款金额
        draftBill.set("loanamount", queryData.getLoanAmount());

        //单据要素-出票人账号
        draftBill.set("issueticketacctext", queryData.getDrawerAccNo());
        //单据要素-出票人全称
        draftBill.set("issueticketertext", queryData.getDrawerAccName());
        //单据要素-出票行名
        draftBill.set("issueticketbanktext", queryData.getDrawerBankName());
        //单据要素-出票人开户行行号
        draftBill.set("issueticketbankno", queryData.getDrawerCnapsCode());

        //单据要素-承兑人账号
        draftBill.set("promiseracctext", queryData.getAcceptorAccNo());
        //单据要素-承兑人全称
        draftBill.set("promisertext", queryData.getAcceptorAccName());
        //单据要素-承兑行名
        draftBill.set("promiserbanktext", queryData.getAcceptorBankName());
        //单据要素-承兑人开户行行号
        draftBill.set("promiserbankno", queryData.getAcceptorCnapsCode());

        //单据要素-收款人账号
        draftBill.set("collectionacctext", queryData.getPayeeAccNo());
        //单据要素-收款人全称
        draftBill.set("collectionertext", queryData.getPayeeAccName());
        //单据要素-收款人开户行名
        draftBill.set("collectionbanktext", queryData.getPayeeBankName());
        //单据要素-收款人开户行行号
        draftBill.set("collectionbankno", queryData.getPayeeCnapsCode());

        //单据要素-票据保管机构账号
        draftBill.set("holderaccno", queryData.getHolderAccNo());
        //单据要素-票据保管机构开户行行名
        draftBill.set("holderbankname", queryData.getHolderBankName());
        //单据要素-票据保管机构开户行行号
        draftBill.set("holdercnapscode", queryData.getHolderCnapsCode());

        //票据背书明细
        DynamicObjectCollection entry = draftBill.getDynamicObjectCollection("entryentity");
        // This list drives two things: the rebuild of the endorsement rows, and, after filtering,
        // the previous-holder choice further down.
        List<ReciteInfo> sideInfos = queryData.getNoteSidesInfo();
        String ebStatus = draftBill.getString("ebstatus");
        logger.info("EleDraftBillUpdater sideInfos.size = {},isNoteSidesError = {}，ebStatus = {}", sideInfos.size(), queryData.getIsNoteSidesError(), ebStatus);
        // Rows are rebuilt only when endorsements exist and the interface did not flag them as
        // erroneous ("Y"). Neither an EB nor a bank operation may be in progress. So rows stay
        // untouched while an operation on the bill is still being processed.
        if (sideInfos.size() > 0 && !"Y".equals(queryData.getIsNoteSidesError()) && !EbStatus.EB_PROCESSING.getName().equals(ebStatus) && !EbStatus.BANK_PROCESSING.getName().equals(ebStatus)) {
            // Existing rows are discarded and the whole entry is written again from the reply;
            // nothing is merged.
            entry.clear();
            // Sorted ascending by resv1 read as an integer, with empty treated as 0; for example
            // resv1 values "3", "" and "1" order as "", "1", "3". resv1 must be empty or numeric,
            // since Integer.valueOf throws on anything else.
            sideInfos = sideInfos.stream().sorted(
                    Comparator.comparing(o -> Integer.valueOf(StringUtils.isEmpty(o.getResv1()) ? "0" : o.getResv1()))).collect(Collectors.toList());
            for (int i = 0; i < sideInfos.size(); i++) {
                ReciteInfo side = sideInfos.get(i);
                DynamicObject newEntry = entry.addNew();
                // seq numbers rows from 1 in the sorted order, not in the order the bank sent
                // them.
                newEntry.set("seq", i + 1);
                //票号
                newEntry.set("noteno", side.getNoteNo());
                //票据明细编号
                newEntry.set("detailseq", side.getDetailSeq());
                //业务流水号
                newEntry.set("businesscode", side.getBusinessCode());
                //交易类型
                newEntry.set("subtype", side.getSubType());
                //发起人代码
                newEntry.set("initiatororg", side.getInitiatorORG());
                //发起人名称
                newEntry.set("initiatorname", side.getInitiatorName());
                //发起人开户行行号
                newEntry.set("initiatorbankcnaps", side.getInitiatorBankCnaps());
                //发起人账号
                newEntry.set("initiatoracno", side.getInitiatorAcNo());
                //对手方代码
                newEntry.set("opponentorg", side.getOpponentORG());
                //对手方名称
                newEntry.set("opponentname", side.getOpponentName());
                //对手方开户行行号
                newEntry.set("opponentbankcnaps", side.getOpponentBankCnaps());
                //对手方联行号
                newEntry.set("opponentcl", side.getOpponentCL());
                //对手方账行号
                newEntry.set("opponentlorg", side.getOpponentLORG());
                //对手方到期日期
                newEntry.set("opponentduedate", side.getOpponentDueDate());
                //签收日期
                newEntry.set("signdate", side.getSignDate());
                //回执编码
                newEntry.set("replycode", side.getReplyCode());
                //交易流水号
                newEntry.set("dealno", side.getDealNo());
                //发票号码
                newEntry.set("invoiceno", side.getInvoiceNo());
                //合同编号
                newEntry.set("contractno", side.getContractNo());
                //付款次序
                newEntry.set("paymentorder", side.getPaymentOrder());
                //是否记载"承兑情况"
                newEntry.set("paymentaccept", side.getPaymentAccept());
                //可否转让标志
                newEntry.set("transferflag", side.getTransferFlag());
                //线上清算标识
                newEntry.set("olclearingflag", side.getOlclearingFlag());
                //贴现种类
                newEntry.set("discounttype", side.getDiscountType());
                //贴现利率
                newEntry.set("discountrateentry", side.getDiscountRate());
                //贴现金额
                newEntry.set("discountamount", side.getDiscountAmount());
                //预计赎票日期
                newEntry.set("redemptionsdate", side.getRedemptionSDate());
                //赎回利率
                newEntry.set("disredrate", side.getDisRedRate());
                //赎回资金金额
                newEntry.set("disredamount", side.getDisRedAmount());
                //预计付款日期
                newEntry.set("pre4paydate", side.getPre4PayDate());
                //币种
                newEntry.set("currencyentry", side.getCurrency());
                //金额_交易金额
                newEntry.set("tradeamount", side.getAmount());
                //默认赎票方户主账号代码
                newEntry.set("defaultfpcode", side.getDefaultFPCode());
                //备注
                newEntry.set("remarkentry", side.getRemark());
                //追索类型
                newEntry.set("tracktype", side.getTrackType());
                //追索日期
                newEntry.set("trackdate", side.getTrackDate());
                //解付日期
                newEntry.set("cleardate", side.getClearDate());
                //追索款收款人开户行号
                newEntry.set("acountbankcnaps", side.getAcountBankCnaps());
                //追索款收款人账号
                newEntry.set("accountno", side.getAccountNo());
                //背书人
                newEntry.set("endorser", side.getInitiatorName());
                //被背书人
                newEntry.set("endorsee", side.getOpponentName());
                // Unlike the business date, only null falls back to now here. An 8-character sign
                // date uses yyyyMMdd and every other value is parsed as yyyy-MM-dd.
                Date signDate = (null == side.getSignDate()) ? new Date() : (side.getSignDate().length() == 8 ? DateUtils.stringToDate(side.getSignDate(), "yyyyMMdd") : DateUtils.stringToDate(side.getSignDate(), "yyyy-MM-dd"));
                //背书日期
                newEntry.set("endorsedate", signDate);
            }
            // Runs only after the rows are rebuilt, using the account found earlier from
            // connectNo.
            EleDraftCreatorAndUpdaterHelper.setEleDraftBillReturnNoteTag(draftBill, accountBank);
            // The continuity check runs on the freshly built rows, and the check time is recorded
            // alongside it.
            boolean seriesResult = EleBillCommonHelper.isBackInfoSeries(entry);
            draftBill.set("backinfoseries", seriesResult);
            draftBill.set("seriescheckdate", new Date());
        } else if (!"Y".equals(queryData.getIsNoteSidesError())) {
            // Without a rebuild, continuity is marked true unless the interface flagged an error.
            // This covers both an empty list and an operation still in progress. With the error
            // flag set, backinfoseries and seriescheckdate keep their old values.
            draftBill.set("backinfoseries", true);
            draftBill.set("seriescheckdate", new Date());
        }

        //过滤业务代码为02、03的背书信息
        sideInfos = sideInfos.stream().filter(o -> !"02".equals(o.getBusinessCode()) && !"03".equals(o.getBusinessCode())).sorted(
                Comparator.comparing(o -> Integer.valueOf(StringUtils.isEmpty(o.getResv1()) ? "0" : o.getResv1()))).collect(Collectors.toList());

        //顺位历史持有人
        if (StringUtil.isEmpty(queryData.getPreHolderName()) && !EleDraftBillStatusEnum.INVOICE.getValue().equals(draftBill.getString("ticketstatus"))  //开票状态不需要处理
                && !EleDraftExistCatEnum.INFO.getValue().equalsIgnoreCase(bizSubType)) {
            // Reached only when the interface sent no previous holder, the ticket is not in
            // INVOICE status and the subtype is not INFO. sideInfos has been filtered to drop
            // business codes 02 and 03 and sorted again, so index 0 is the lowest resv1 among the
            // rest.
            if (sideInfos.size() > 0) {
                // Stays empty for subtypes other than REPLY and HOLD, unless the sign-in override
                // below applies.
                String initiatorNameStr = "";
                if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(bizSubType)) {
                    // For REPLY, account bank category code 301 takes the initiator of the first
                    // endorsement, and any other code takes its opponent.
                    if ("301".equals(EleDraftCreatorAndUpdaterHelper.getBankCateTypeCode(connectNo))) {
                        initiatorNameStr = sideInfos.get(0).getInitiatorName();
                    } else {
                        initiatorNameStr = sideInfos.get(0).getOpponentName();
                    }
                } else if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(bizSubType)) {
                    initiatorNameStr = sideInfos.get(0).getInitiatorName();
                }
                String ebstatus = draftBill.getString("ebstatus");
                String tradeType = draftBill.getString("tradetype");
                // A sign-in that reached bank success overrides the subtype choice and always uses
                // the first endorsement's initiator.
                if (EbStatus.BANK_SUCCESS.getName().equals(ebstatus) && ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType)) {
                    //签收银行成功时顺位历史持有人取发起人
                    initiatorNameStr = sideInfos.get(0).getInitiatorName();
                }

                //顺位历史持有人
                draftBill.set("preholdername", initiatorNameStr);
            } else if (draftBill.getString("collectionacctext").equals(draftBill.getString("conectno"))) {
                //无背书信息且收款人账号为关联账号时，顺位历史持有人取出票人
                draftBill.set("preholdername", queryData.getDrawerAccName());
            } else {
                //否则取收款人
                draftBill.set("preholdername", queryData.getPayeeAccName());
            }
        } else if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(bizSubType)) {
            // HOLD reaches here when the interface sent a previous holder or the ticket is in
            // INVOICE status. preholdername changes only in the two cases below, otherwise it
            // keeps its stored value.
            DynamicObject draftAcct = draftBill.getDynamicObject("draftaccount");
            // 1.最新一条背书信息的被背书人为电票账户户名时，顺位历史持有人取该背书人；
            // 2.无背书信息且收款人账号=票据保管机构账号时，顺位历史持有人取出票人
            if (sideInfos.size() > 0 && EmptyUtil.isNoEmpty(draftAcct) && sideInfos.get(0).getOpponentName().equals(draftAcct.getString("acctname"))) {
                // The first remaining endorsement's opponent matches the draft account's name, so
                // its initiator becomes the previous holder.
                String initiatorNameStr = sideInfos.get(0).getInitiatorName();
                draftBill.set("preholdername", initiatorNameStr);
            } else if (sideInfos.isEmpty() && queryData.getPayeeAccNo().equals(queryData.getHolderAccNo())) {
                // No endorsements remain and the payee account equals the holder institution's
                // account, so the drawer name is used.
                draftBill.set("preholdername", queryData.getDrawerAccName());
            }
        } else if (!EleDraftExistCatEnum.INFO.getValue().equalsIgnoreCase(bizSubType)) {
            //信息接口不需要处理持票人信息
            //接口未传持票人信息时取申请人名称
            draftBill.set("preholdername", StringUtil.isEmpty(queryData.getPreHolderName()) ? queryData.getApplicantAcName() : queryData.getPreHolderName()); //持票人信息
        }

        //对手方名称同顺位历史持有人
        draftBill.set("oppaccname", draftBill.getString("preholdername"));

        // preholdername is read after every branch, so the log shows the value that oppaccname was
        // just copied from.
        logger.info("EleDraftBillUpdater queryUpdate sideInfos:PreHolderName=" + draftBill.get("preholdername"));

        // The claim rule is evaluated on the bill as filled so far, with preholdername already
        // set. A matching rule decides the automatic operation; without one, the internal-unit
        // check decides isautosignin.
        DynamicObject ruleResult = ElectRecClaimRuleHelper.getClaimInfoByNoticeRule(draftBill, "");
        if (!ObjectUtils.isEmpty(ruleResult)) {
            String handleScheme = ruleResult.getString("e_handlescheme");
            String refuseRemark = ruleResult.getString("e_refuseremark");
            draftBill.set("autoexecuteop", handleScheme);
            // A rejection scheme sets the reject opinion only when the rule carries a refuse
            // remark. With an empty remark, signopinion keeps its previous value, though
            // autoexecuteop is still set.
            if ("notesigninreject".equals(handleScheme) && StringUtils.isNotEmpty(refuseRemark)) {
                draftBill.set("signopinion", "reject");

            } else if ("notesignin".equals(handleScheme)) {
                draftBill.set("signopinion", "sign");

            }
        } else {
            // Only evaluated when no rule matched; a matched rule leaves isautosignin as it was.
            boolean isAutoSignIn = EleBillCommonHelper.isInternalUnit(draftBill.getString("preholdername"), draftBill.getDynamicObject("company"));
            draftBill.set("isautosignin", isAutoSignIn);
        }
        draftBill.set("explain", queryData.getExplain());
        //备注取接口值，空时取规则自动签收拒绝备注值
        draftBill.set("remark", StringUtils.isEmpty(queryData.getRemark()) && !ObjectUtils.isEmpty(ruleResult) ?
                ruleResult.getString("e_refuseremark") : queryData.getRemark());
        // The interface's "Y"/other flag becomes a boolean, true only for exactly "Y".
        draftBill.set("isnotesideserror", "Y".equals(queryData.getIsNoteSidesError()));
    }

    /**
     * 操作结果更新
     */
    @Override
    public void operateUpdate(DynamicObject draftBill, DraftRecBillNoteDetail operateData) {
        // A null bill or null result is ignored silently, with no timestamp update. Otherwise the
        // operation result fields are copied as they came, so a null in the result clears the
        // stored value.
        if (draftBill == null || operateData == null) {
            return;
        }
        //修改时间
        draftBill.set("modifytime", new Date());
        //修改人
        draftBill.set("modifier", RequestContext.get().getCurrUserId());

        draftBill.set("operationcode", operateData.getOperationCode());
        draftBill.set("detailseqid", operateData.getDetailSeqID());
        draftBill.set("detailbizno", operateData.getDetailBizNo());
        draftBill.set("adddate", operateData.getAddDate());
        draftBill.set("ebseqid", operateData.getEbSeqID());
        // ebstatus is overwritten here without comparing it to the old value, and no bank log
        // update follows, unlike syncUpdate.
        draftBill.set("ebstatus", operateData.getEbStatus());
        draftBill.set("ebstatusmsg", operateData.getEbStatusMsg());
        draftBill.set("bankstatus", operateData.getBankStatus());
        draftBill.set("bankmsg", operateData.getBankMsg());
        draftBill.set("flowserialno", operateData.getFlowSerialNo());
        draftBill.set("rqstserialno", operateData.getRqstSerialNo());
        draftBill.set("rspserialno", operateData.getRspSerialNo());
    }

    /**
     * 主动推送
     */
    @Override
    public void syncUpdate(DynamicObject draftBill, DraftBillSyncDetail syncData) {
        // Same null guard as operateUpdate. The pushed data overwrites the bill's interface and
        // status fields, and the bank log is updated at the end.
        if (draftBill == null || syncData == null) {
            return;
        }
        //修改时间
        draftBill.set("modifytime", new Date());
        //修改人
        draftBill.set("modifier", RequestContext.get().getCurrUserId());

        draftBill.set("detailseqid", syncData.getDetailSeqID());
        draftBill.set("detailbizno", syncData.getDetailBizNo());
        // The acceptor bank name is the one field kept when the push sends it empty; the
        // neighbouring fields are overwritten even with null.
        draftBill.set("promiserbanktext", StringUtil.isEmpty(syncData.getAcceptorBankName()) ? draftBill.getString("promiserbanktext") : syncData.getAcceptorBankName());

        draftBill.set("drafttype", syncData.getDraftType());//票据类型
        // Same rule as the query path: exactly EM01 gives "0", and any other value, including
        // null, gives "1".
        draftBill.set("istransfer", "EM01".equals(syncData.getTransferFlag()) ? "0" : "1");//可否转让标志
        draftBill.set("otherinfo", syncData.getOtherInfo());
        draftBill.set("operationname", syncData.getOperationName());
        draftBill.set("bankconsultno", syncData.getBankRefKey());
        logger.info("EB status:" + syncData.getEbStatus() + ",NoteStatus:" + syncData.getNoteStatus());
        // The interface flag picks the status field just as in queryUpdate. The new-interface
        // helper receives the sync data here and a null query argument.
        if (EleDraftIsNewECDS.NEW.getValue().equals(syncData.getIsNewECDS())) {
            EleDraftNoteStatusEnum newNoteStatusEnum = EleDraftNoteStatusEnum.getByValue(syncData.getNoteStatus());
            draftBill.set("notestatus", null == newNoteStatusEnum ? syncData.getNoteStatus() : newNoteStatusEnum.getValue());
            //新接口字段处理
            newEleInterfaceFields(draftBill, null, syncData);
        } else {
            EleDraftBillStatusEnum byEbValue = EleDraftBillStatusEnum.getByEbValue(syncData.getNoteStatus());
            draftBill.set("ticketstatus", null == byEbValue ? syncData.getNoteStatus() : byEbValue.getValue());
        }
        draftBill.set("ebseqid", syncData.getEbSeqID());
        // The old status must be read before the new one is written two lines below. Otherwise the
        // comparison would always see equal values, and the bank log would never be told the state
        // changed.
        String oldState = draftBill.getString("ebstatus");
        String ebStatus = syncData.getEbStatus();
        boolean needUpdateBankLogState = !StringUtils.equals(oldState, ebStatus);
        draftBill.set("ebstatus", ebStatus);
        draftBill.set("ebstatusmsg", syncData.getEbStatusMsg());
        draftBill.set("bankstatus", syncData.getBankStatus());
        draftBill.set("bankmsg", syncData.getBankMsg());
        draftBill.set("flowserialno", syncData.getFlowSerialNo());
        draftBill.set("rqstserialno", syncData.getRqstSerialNo());
        draftBill.set("rspserialno", syncData.getRspSerialNo());
        draftBill.set("bankrefdate", syncData.getBankRefDate());

        // 贴现金额，利息
        String discountAmount = syncData.getDiscountAmount();
        String interestStr = syncData.getInterest();
        // Discount amount and interest are written only when the push carries a value, so an empty
        // field keeps the previous figure. Afterwards the bank log helper receives the bill and
        // whether ebstatus changed.
        if (EmptyUtil.isNoEmpty(discountAmount)) {
            draftBill.set("actdiscountamount", discountAmount);
        }
        if (EmptyUtil.isNoEmpty(interestStr)) {
            draftBill.set("interest", syncData.getInterest());
        }
        // 更新日志
        EleDraftHelper.updateBankLogWhenSyncOrUpdate(true, needUpdateBankLogState, new DynamicObject[]{draftBill});
    }
}
