/*
 * Turns draft records queried from the bank into unsaved pay-side electronic draft bill objects,
 * one per record. A lazily created singleton serves two entry points: a batch one that builds
 * cdm_electronic_pay_deal objects and a single-record one that builds cdm_electronicbill objects.
 * Both go through one builder. The builder picks between two status-mapping branches, fills in
 * account, currency and counterparty data from cached lookups, and uses the shared helper for the
 * bank account, company and channel. Nothing is saved here; the caller persists the returned
 * objects.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.IEleDraftBillCreator;
import kd.tmc.cdm.common.enums.DataSourceMethodEnum;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;

public class EleDraftPayBillCreator implements IEleDraftBillCreator<DraftBillInfo> {

    private static final Log logger = LogFactory.getLog(EleDraftPayBillCreator.class);

    private static EleDraftPayBillCreator instance = null;

    private EleDraftPayBillCreator() {

    }

    /**
     * Every call takes the class lock, so creation is thread-safe at the cost of locking even
     * after the instance exists.
     */
    public static EleDraftPayBillCreator getInstance() {
        synchronized (EleDraftPayBillCreator.class) {
            if (instance == null) {
                instance = new EleDraftPayBillCreator();
            }
        }
        return instance;
    }

    @Override
    public List<DynamicObject> createDraftBill(List<DraftBillInfo> queryDataList, String connectNo, String status, String bizSubType) {
        // Sized to the input so adding never resizes; a null input gives capacity 0.
        List<DynamicObject> draftBillList = new ArrayList<>(queryDataList == null ? 0 : queryDataList.size());
        if (!CollectionUtils.isEmpty(queryDataList)) {
            MainEntityType draftBillEntityType = EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal");
            for (DraftBillInfo info : queryDataList) {
                draftBillList.add(genDynamicObject(draftBillEntityType, info, connectNo, status, bizSubType));
            }
            // Any non-empty input yields one object per record, so this always returns the filled
            // list then; otherwise callers get the immutable empty list.
            if (draftBillList.size() > 0) {
                return draftBillList;
            }
        }

        return Collections.emptyList();
    }

    @Override
    public DynamicObject createDraftBill(DraftBillInfo queryData, String conectNo, String status) {
        if (queryData != null) {
            MainEntityType draftBillEntityType = EntityMetadataCache.getDataEntityType("cdm_electronicbill");
            return genDynamicObject(draftBillEntityType, queryData, conectNo, status, "");
        }
        return null;
    }

    /**
     * 根据票据信息生成新的单据
     *
     * @param draftBillEntityType 插入表类别
     * @param info                票据信息
     * @param connectNo           直连账号
     * @param status              默认票据状态
     * @param bizSubType          业务类型
     */
    private DynamicObject genDynamicObject(MainEntityType draftBillEntityType, DraftBillInfo info, String connectNo, String status, String bizSubType) {
        logger.info("EleDraftPayBillCreator connectNo = {},status = {},bizSubType = {}", connectNo, status, bizSubType);
        // A fresh id is generated per call, so building the same record twice gives two distinct
        // bills.
        long pkId = DB.genLongId(draftBillEntityType.getAlias());
        DynamicObject draftBill = new DynamicObject(draftBillEntityType, pkId);

        // Case-insensitive match; a null subtype simply leaves querydrafttype unset.
        if (EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(bizSubType)) {
            draftBill.set("querydrafttype", EleDraftExistCatEnum.PREREGISTER.getValue());
        }

        // 2.0 records get notestatus and a sub-range-aware unique code, while other records get
        // ticketstatus and the plain note number. In both branches an unmapped bank status is
        // stored as its raw value.
        if (EleDraftIsNewECDS.NEW.getValue().equals(info.getIsNewECDS())) {
            // 2.0适配票据状态
            EleDraftNoteStatusEnum newNoteStatus = EleDraftNoteStatusEnum.getByValue(info.getNoteStatus());
            draftBill.set("notestatus", null == newNoteStatus ? info.getNoteStatus() : newNoteStatus.getValue());
            // 票交所2.0接口新增字段
            newEleInterfaceFields(draftBill, info);
            // 判断是否整包
            draftBill.set("grdbag", "0".equals(info.getGrdBag()) ? "0" : "1");
            // 判断是否有包号
            if ((StringUtils.isEmpty(draftBill.getString("subrange")) || "0".equals(draftBill.getString("subrange"))) && StringUtils.isNotEmpty(info.getAmount()) && draftBill.getBoolean("grdbag")) {
                // 拼票号的顺号规则，起始票号从1开始
                draftBill.set("subrange", String.join("-", "1", String.valueOf(new BigDecimal(info.getAmount())
                        .multiply(new BigDecimal("100"))
                        .stripTrailingZeros().toPlainString())));
            }
            // 组装唯一码，票号叠片则在票号后增加以“-”连接的叠片号
            draftBill.set("uniquecode", info.getSubRange().indexOf(",") > 0 ? info.getNoteNo() + "-" + EleDraftHelper.tranSubRangeStyle(info.getSubRange()) : info.getNoteNo());
        } else {
            // 默认状态
            EleDraftBillStatusEnum byEbValue = EleDraftBillStatusEnum.getByEbValue(info.getNoteStatus());
            draftBill.set("ticketstatus", null == byEbValue ? info.getNoteStatus() : byEbValue.getValue());
            // 组装唯一码，票号
            draftBill.set("uniquecode", info.getNoteNo());
        }
        // 票号叠片格式转换 入账前原始叠片
        draftBill.set("initsubrange", EleDraftHelper.tranSubRangeStyle(info.getSubRange()));
        // 入账前原始金额
        draftBill.set("initamount", info.getAmount());
        // 合同号
        draftBill.set("tradecontractno", info.getContractNo());
        //直连企业编码
        draftBill.set("conectno", connectNo);
        //收付类型
        draftBill.set("rptype", ReceivePayTypeEnum.PAYBILL.getValue());
        //签收状态
        draftBill.set("backflag", "0");
        //数据状态
        draftBill.set("billstatus", "C");
        draftBill.set("modifytime", new Date());
        draftBill.set("createtime", new Date());
        draftBill.set("creator", RequestContext.get().getCurrUserId());
        draftBill.set("modifier", RequestContext.get().getCurrUserId());
        //票号
        draftBill.set("billno", info.getNoteNo());
        //原始金额 实际解析金额
        draftBill.set("amount", info.getAmount());
        //业务处理状态
        draftBill.set("opstatus", DraftBillOpStatusEnum.INIT.getValue());
        //票据种类
        draftBill.set("drafttype", info.getDraftType());
        draftBill.set("applicantacctext", connectNo);
        // The account is matched on its number field against the direct-connect number. If nothing
        // is found, the helper writes no company, account or channel.
        DynamicObject accountBank = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks",
                "id,bank,company,name",
                new QFilter[]{new QFilter("number", "=", connectNo)});
        //无论新老版本都需要设置
        EleDraftCreatorAndUpdaterHelper.setEleDraftPayBillAccountBankInfo(draftBill, accountBank, true);
        //申请人开户银行cnaps
        draftBill.set("applicantbanknotext", info.getApplicantBankCnaps());
        //业务日期
        draftBill.set("bizdate", new Date());
        //业务类型
        draftBill.set("bizcode", info.getBusinessCode());
        //银行会话号
        draftBill.set("bankconsultno", info.getBankRefKey());
        //银行交易日期
        draftBill.set("bankrefdate", info.getBankRefDate());
        //一账通会话号
        draftBill.set("customerconsultno", info.getCoustomerRefKey());
        //一账通交易状态
        draftBill.set("customeropstatus", info.getCoustomerStutus());
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                "id,name",
                new QFilter[]{new QFilter("number", "=", info.getCurrency())});
        // An unknown currency number leaves both currency fields unset instead of failing.
        if (EmptyUtil.isNoEmpty(currency)) {
            draftBill.set("currency", currency.getLong("id"));
            draftBill.set("currencytext", currency.getString("name"));
        }
        new DynamicObject();
        //出票日期
        draftBill.set("issueticketdate", DateFormatUtil.FormatDate(info.getIssueDate()));
        //汇票到期日
        draftBill.set("exchangebillexpiredate", DateFormatUtil.FormatDate(info.getDueDate()));
        //是否可转让
        draftBill.set("istransfer", "EM01".equals(info.getTransferFlag()) ? "0" : "1");
        //贸易背景号
        draftBill.set("invoicenumber", info.getInvoiceNumer());
        //合同号
        draftBill.set("contractnumber", info.getContractNumber());
        //留存标志
        draftBill.set("keepflag", "1".equals(info.getKeepFlag()) ? "1" : "0");
        //自动承兑
        draftBill.set("autoaccept", "1".equals(info.getAutoAccept()) ? "1" : "0");
        //电子票据自动签收标志
        draftBill.set("autoreceive", "1".equals(info.getAutoReceive()) ? "1" : "0");
        //附言
        draftBill.set("explain", info.getExplain());
        // 备注
        draftBill.set("remark", info.getRemark());
        //事前类型标志
        draftBill.set("pretypeflag", "1".equals(info.getPreTypeFlag()) ? "1" : "0");
        //被背书人信息
        draftBill.set("indorsename", info.getIndorseName());
        //贴现利率
        draftBill.set("discountrate", info.getDisCountRate());
        //贷款金额
        draftBill.set("loanamount", info.getLoanAmount());
        //出票人信息
        draftBill.set("issueticketertext", info.getDrawerAccName());
        draftBill.set("issueticketbanktext", info.getDrawerBankName());
        draftBill.set("issueticketbankno", info.getDrawerCnapsCode());
        draftBill.set("issueticketacctext", info.getDrawerAccNo());

        // The fallback looks up the drawer's account number in bd_accountbanks and fills only
        // whichever of the cnaps code and bank name is empty, leaving a value the bank supplied
        // untouched.
        boolean emptyDrawerCnapsCode = StringUtils.isEmpty(draftBill.getString("issueticketbankno"));
        boolean emptyDrawerBankName = StringUtils.isEmpty(draftBill.getString("issueticketbanktext"));
        if (emptyDrawerCnapsCode || emptyDrawerBankName) {
            DynamicObject bank = EleDraftCreatorAndUpdaterHelper.getBankByAccountNumber(info.getDrawerAccNo());
            if (EmptyUtil.isNoEmpty(bank)) {
                if (emptyDrawerCnapsCode) {
                    // 取银行的cnaps号码
                    String unionNumber = bank.getString("union_number");
                    draftBill.set("issueticketbankno", unionNumber);
                }
                if (emptyDrawerBankName) {
                    // 取银行的银行全称
                    DynamicObject beBank = bank.getDynamicObject("bebank");
                    // A bank with no bebank reference gives an empty name rather than failing.
                    String bankName = beBank == null ? "" : beBank.getString("name");
                    draftBill.set("issueticketbanktext", bankName);
                }
            }
        }
        //承兑人信息
        draftBill.set("promiseracctext", info.getAcceptorAccNo());
        draftBill.set("promisertext", info.getAcceptorAccName());
        draftBill.set("promiserbanktext", info.getAcceptorBankName());
        draftBill.set("promiserbankno", info.getAcceptorCnapsCode());
        //收款人信息
        draftBill.set("collectionacctext", info.getPayeeAccNo());
        draftBill.set("collectionertext", info.getPayeeAccName());
        draftBill.set("collectionbanktext", info.getPayeeBankName());
        draftBill.set("collectionbankno", info.getPayeeCnapsCode());
        // Only the payee bank name has a fallback; an empty payee cnaps code is left empty.
        if (StringUtils.isEmpty(draftBill.getString("collectionbanktext"))) {
            DynamicObject bank = EleDraftCreatorAndUpdaterHelper.getBankByAccountNumber(info.getPayeeAccNo());
            if (EmptyUtil.isNoEmpty(bank)) {
                // 取银行的银行全称
                DynamicObject beBank = bank.getDynamicObject("bebank");
                String bankName = beBank == null ? "" : beBank.getString("name");
                draftBill.set("collectionbanktext", bankName);
            }
        }
        draftBill.set("holderaccno", info.getHolderAccNo());
        draftBill.set("holderbankname", info.getHolderBankName());
        draftBill.set("holdercnapscode", info.getHolderCnapsCode());
        //申请人开户行
        draftBill.set("applicantbanktext", info.getApplicantBankName());
        //出票承兑
        draftBill.set("issueticketpromise", ResManager.loadKDString("本汇票请予以承兑，到期无条件付款", "EleDraftBillCreator_0", "tmc-cdm-business", new Object[0]));
        //汇票记载事项
        draftBill.set("promiseinfo", ResManager.loadKDString("本汇票已经承兑，到期无条件付款", "EleDraftBillCreator_1", "tmc-cdm-business", new Object[0]));
        //默认出票日期
        draftBill.set("promisedate", DateFormatUtil.FormatDate(info.getIssueDate()));
        //对方开户名户名
        draftBill.set("oppaccname", draftBill.getString("preholdername"));
        logger.info("EleDraftPayBillCreator sideInfos:PreHolderName=" + draftBill.get("preholdername"));
        //设置数据来源为银行抓取（默认）
        draftBill.set("datasource", DataSourceMethodEnum.BANK.getValue());
        draftBill.set("explain", info.getExplain());
        draftBill.set("remark", info.getRemark());
        return draftBill;
    }
}
