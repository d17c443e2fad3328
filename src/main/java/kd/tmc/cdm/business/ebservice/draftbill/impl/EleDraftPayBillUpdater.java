/*
 * Copies the bank-direct service's draft data onto a pay-bill DynamicObject, changing it in memory
 * through three entry points: queryUpdate for query results, operateUpdate for operation results
 * and syncUpdate for sync details. The updater holds no per-call state, so one shared instance
 * from getInstance serves every caller, and all data lives on the draftBill passed in. queryUpdate
 * and syncUpdate both call newEleInterfaceFields, each passing null for the source it lacks. Where
 * incoming values are empty, queryUpdate fills drawer and payee bank fields from account-bank
 * records, and syncUpdate keeps prior values for the note status and the online surety fields.
 * syncUpdate finishes by handing the bill to EleDraftHelper.updateBankLogWhenSyncOrUpdate, so
 * every field is already set when that call runs.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.IEleDraftBillUpdater;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.enums.TermUnitEnum;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftPayBillSyncDetail;

public class EleDraftPayBillUpdater implements IEleDraftBillUpdater<DraftBillInfo, DraftPayBillNoteDetail, DraftPayBillSyncDetail> {
    private static final Log logger = LogFactory.getLog(EleDraftPayBillUpdater.class);
    /**
     * Created on first use inside getInstance and never replaced afterwards.
     */
    private static EleDraftPayBillUpdater instance;

    private EleDraftPayBillUpdater() {
    }

    public static EleDraftPayBillUpdater getInstance() {
        // Checking and creating under the class lock means that concurrent first calls still build
        // only one instance.
        synchronized (EleDraftPayBillUpdater.class) {
            if(instance == null) {
                instance = new EleDraftPayBillUpdater();
            }
        }
        return instance;
    }

    @Override
    public void queryUpdate(DynamicObject draftBill, DraftBillInfo queryData, String connectNo, String bizSubType) {
        logger.info("EleDraftPayBillUpdater queryUpdate connectNo = {},bizSubType = {}", connectNo, bizSubType);
        draftBill.set("amount", queryData.getAmount());
        draftBill.set("opstatus", DraftBillOpStatusEnum.INIT.getValue());
        draftBill.set("drafttype", queryData.getDraftType());
        // The new-interface branch writes notestatus, grdbag and possibly subrange; the older
        // branch writes only ticketstatus, so each path leaves the other path's status field
        // untouched.
        if (EleDraftIsNewECDS.NEW.getValue().equals(queryData.getIsNewECDS())) {
            EleDraftNoteStatusEnum newNoteStatusEnum = EleDraftNoteStatusEnum.getByValue(queryData.getNoteStatus());
            // When the code matches no EleDraftNoteStatusEnum, the raw value is stored, so an
            // unrecognised status is kept rather than dropped.
            draftBill.set("notestatus", null == newNoteStatusEnum ? queryData.getNoteStatus() : newNoteStatusEnum.getValue());
            newEleInterfaceFields(draftBill, queryData, null);
            // grdbag 标识："0" 为否，其余为是
            if ("0".equals(queryData.getGrdBag())) {
                // 否
                draftBill.set("grdbag","0");
            } else {
                // 是
                draftBill.set("grdbag","1");
            }
            // subrange is filled only when it is empty or "0", an amount is present and grdbag
            // reads true, so an existing real range is never overwritten. The amount must be a
            // numeric string. For example, amount "1234.50" is multiplied by 100 to 123450.00, and
            // stripTrailingZeros with toPlainString gives "123450", so subrange becomes
            // "1-123450".
            if ((StringUtils.isEmpty(draftBill.getString("subrange")) || "0".equals(draftBill.getString("subrange")))
                    && StringUtils.isNotEmpty(queryData.getAmount()) && draftBill.getBoolean("grdbag")) {
                draftBill.set("subrange", String.join("-", "1",
                        String.valueOf(new BigDecimal(queryData.getAmount()).multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString())));
            }
        } else {
            // 非新直连：票据状态
            EleDraftBillStatusEnum byEbValue = EleDraftBillStatusEnum.getByEbValue(queryData.getNoteStatus());
            // As with notestatus, a status with no EleDraftBillStatusEnum match is stored
            // unchanged.
            draftBill.set("ticketstatus", null == byEbValue ? queryData.getNoteStatus() : byEbValue.getValue());
        }

        draftBill.set("modifytime", new Date());
        // Needs a current RequestContext, because its user id is written straight into modifier.
        draftBill.set("modifier", RequestContext.get().getCurrUserId());
        // 票据签发人账号
        if (!StringUtil.isEmpty(connectNo)) {
            draftBill.set("applicantacctext", connectNo);
        }
         // 票据签发人信息
        DynamicObject accountBank = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,bank,company,name",
                new QFilter[]{new QFilter("number", "=", connectNo)});
        // The lookup result is null when no account bank has this number, and it is passed on as
        // it is; the false flag is passed unchanged.
        EleDraftCreatorAndUpdaterHelper.setEleDraftPayBillAccountBankInfo(draftBill,accountBank,false);
        draftBill.set("bizdate", new Date()); // 业务日期
        draftBill.set("bizcode",queryData.getBusinessCode()); // 交易流水号
        draftBill.set("bankconsultno", queryData.getBankRefKey());  // 银行参考号
        draftBill.set("bankrefdate", queryData.getBankRefDate()); // 银行处理时间
        draftBill.set("customerconsultno", queryData.getCoustomerRefKey()); // 客户参考号
        draftBill.set("customeropstatus", queryData.getCoustomerStutus()); // 客户处理状态
        draftBill.set("customeropstatus", queryData.getCoustomerStutus()); // 客户处理状态
        //币种
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                "id,name", new QFilter[]{new QFilter("number", "=", queryData.getCurrency())});
        // When no bd_accountbanks or bd_currency record matches the incoming currency code,
        // currency and currencytext keep whatever the bill already held.
        if(EmptyUtil.isNoEmpty(currency)) {
            draftBill.set("currency", currency.getLong("id"));
            draftBill.set("currencytext", currency.getString("name"));
        }
        // 出票日期
        draftBill.set("issueticketdate", DateFormatUtil.FormatDate(queryData.getIssueDate()));
        // 汇票到期日
        draftBill.set("exchangebillexpiredate", DateFormatUtil.FormatDate(queryData.getDueDate()));
        // 是否可转单 0：可转让；1：不可转让
        draftBill.set("istransfer", "EM01".equals(queryData.getTransferFlag()) ? "0" : "1");
        // 发票号码
        draftBill.set("invoicenumber", queryData.getInvoiceNumer());
        // 合同编码
        draftBill.set("contractnumber", queryData.getContractNumber());
        // 是否提示保留金额
        draftBill.set("keepflag", "1".equals(queryData.getKeepFlag()) ? "1" : "0");
        // 是否自动承兑
        draftBill.set("autoaccept", "1".equals(queryData.getAutoAccept()) ? "1" : "0");
        // 是否自动委托收款
        draftBill.set("autoreceive", "1".equals(queryData.getAutoReceive()) ? "1" : "0");
        draftBill.set("explain", queryData.getExplain()); // 说明
        draftBill.set("remark", queryData.getRemark()); // 备注
        // As with keepflag, autoaccept and autoreceive, any value other than "1", including null,
        // is stored as "0".
        draftBill.set("pretypeflag", "1".equals(queryData.getPreTypeFlag()) ? "1" : "0");
        draftBill.set("indorsename", queryData.getIndorseName()); // 转让登记信息
        draftBill.set("discountrate", queryData.getDisCountRate()); // 贴现率
        draftBill.set("loanamount", queryData.getLoanAmount());

        // 出票人信息
        draftBill.set("issueticketacctext", queryData.getDrawerAccNo());
        draftBill.set("issueticketertext", queryData.getDrawerAccName());
        draftBill.set("issueticketbanktext", queryData.getDrawerBankName());
        draftBill.set("issueticketbankno", queryData.getDrawerCnapsCode());
        // Emptiness is read back from draftBill after the sets above, so it reflects the incoming
        // drawer values rather than older ones.
        boolean emptyDrawerCnapsCode = StringUtils.isEmpty(draftBill.getString("issueticketbankno"));
        boolean emptyDrawerBankName = StringUtils.isEmpty(draftBill.getString("issueticketbanktext"));
        if(emptyDrawerCnapsCode || emptyDrawerBankName) {
            // The bank lookup runs only when one of the two fields is missing, and each field is
            // filled only if it was empty, so a code or name the bank did supply is never
            // replaced.
            DynamicObject bank = EleDraftCreatorAndUpdaterHelper.getBankByAccountNumber(queryData.getDrawerAccNo());
            if(EmptyUtil.isNoEmpty(bank)) {
                if(emptyDrawerCnapsCode) {
                    // 按账号补全联行号
                    String unionNumber = bank.getString("union_number");
                    draftBill.set("issueticketbankno", unionNumber);
                }
                if(emptyDrawerBankName) {
                    // 按账号补全开户行名称
                    DynamicObject beBank = bank.getDynamicObject("bebank");
                    // An account whose bebank is missing gives an empty bank name instead of null.
                    String bankName = beBank == null ? "" : beBank.getString("name");
                    draftBill.set("issueticketbanktext", bankName);
                }
            }
        }
        // 承兑人信息
        draftBill.set("promiseracctext",queryData.getAcceptorAccNo());
        draftBill.set("promisertext",queryData.getAcceptorAccName());
        draftBill.set("promiserbanktext",queryData.getAcceptorBankName());
        draftBill.set("promiserbankno",queryData.getAcceptorCnapsCode());

        // 收款人信息
        draftBill.set("collectionacctext",queryData.getPayeeAccNo());
        draftBill.set("collectionertext",queryData.getPayeeAccName());
        draftBill.set("collectionbanktext",queryData.getPayeeBankName());
        draftBill.set("collectionbankno",queryData.getPayeeCnapsCode());
        // For the payee only the bank name is filled from the account record; an empty payee CNAPS
        // code stays empty.
        if(StringUtils.isEmpty(draftBill.getString("collectionbanktext"))) {
            DynamicObject bank = EleDraftCreatorAndUpdaterHelper.getBankByAccountNumber(queryData.getPayeeAccNo());
            if(EmptyUtil.isNoEmpty(bank)) {
                // 按账号补全开户行名称
                DynamicObject beBank = bank.getDynamicObject("bebank");
                String bankName = beBank == null ? "" : beBank.getString("name");
                draftBill.set("collectionbanktext", bankName);
            }
        }

        // 持票人信息
        draftBill.set("holderaccno",queryData.getHolderAccNo());
        draftBill.set("holderbankname",queryData.getHolderBankName());
        draftBill.set("holdercnapscode",queryData.getHolderCnapsCode());

        // 对方单位名称
        draftBill.set("oppaccname",draftBill.getString("preholdername"));
        draftBill.set("explain",queryData.getExplain());
        draftBill.set("remark",queryData.getRemark());
        logger.info("EleDraftPayBillUpdater queryUpdate sideInfos:" +
                "PreHolderName=" + draftBill.get("preholdername"));
    }

    @Override
    public void operateUpdate(DynamicObject draftBill, DraftPayBillNoteDetail operateData) {
        if(draftBill == null || operateData == null) return;
        logger.info("EleDraftPayBillUpdater.operateUpdate is start");
        draftBill.set("operationcode", operateData.getTranType()); //交易类型'
        draftBill.set("detailseqid", operateData.getDetailSeqID());//直连管家平台票据处理流水号'
        draftBill.set("detailbizno", operateData.getDetailBizNo());//直连管家平台交易流水号'
        draftBill.set("ebseqid", operateData.getEbSeqID());//直连管家平台票据处理流水号
        draftBill.set("ebstatus", operateData.getEbStatus());//直连管家处理状态'
        draftBill.set("ebstatusmsg", operateData.getEbStatusMsg());//直连管家处理信息'
        draftBill.set("bankstatus", operateData.getBankStatus());//银行处理状态'
        draftBill.set("bankmsg", operateData.getBankMsg());//银行处理信息'
        draftBill.set("flowserialno", operateData.getFlowSerialNo());//银行电票平台流水号'
        draftBill.set("rqstserialno", operateData.getRqstSerialNo());//请求编号'
        draftBill.set("rspserialno", operateData.getRspSerialNo());//响应编号'
        draftBill.set("fileid", operateData.getReserved1());//文件ID'
        draftBill.set("filename", operateData.getReserved2());//文件名称'
        draftBill.set("filepath", operateData.getReserved3());//文件路径'
        draftBill.set("fileencrypt", operateData.getReserveds());//文件加密密钥'
        draftBill.set("datasource", "bank");// 数据来源 银行
    }

    @Override
    public void syncUpdate(DynamicObject draftBill, DraftPayBillSyncDetail syncData) {
        if(draftBill == null || syncData == null) return;
        logger.info("EleDraftPayBillUpdater.syncUpdate is start");
        // Unlike queryUpdate, which copies preholdername, sync takes the counterparty name from
        // the payee account name.
        draftBill.set("oppaccname", syncData.getPayeeAccName()); // 对方单位名称  收款人名称
        draftBill.set("explain", syncData.getDesc());
        draftBill.set("detailseqid", syncData.getDetailSeqID()); // 直连管家平台票据处理流水号
        draftBill.set("detailbizno", syncData.getDetailBizNo()); // 直连管家平台交易流水号
        draftBill.set("promiseracctext", syncData.getAcceptorAccNo()); // 承兑人信息：账号
        draftBill.set("promisertext", syncData.getAcceptorAccName()); // 承兑人信息：名称
        draftBill.set("promiserbankno", syncData.getAcceptorCnapsCode()); // 承兑人信息：联行号
        draftBill.set("promiserbanktext", syncData.getAcceptorBankName()); // 承兑人信息：开户行名称
        draftBill.set("billno", syncData.getBillNo());
        draftBill.set("drafttype", syncData.getDraftType());
        // 是否可转单 0：可转让；1：不可转让
        draftBill.set("istransfer", "EM01".equals(syncData.getTransferFlag()) ? "0" : "1");
        // 收款人信息
        draftBill.set("collectionacctext",syncData.getPayeeAccNo());
        draftBill.set("collectionertext",syncData.getPayeeAccName());
        draftBill.set("collectionbanktext",syncData.getPayeeBankName());

        // 版式文件相关
        draftBill.set("fileid", syncData.getReserved1());//文件ID'
        draftBill.set("filename", syncData.getReserved2());//文件名称'
        draftBill.set("filepath", syncData.getReserved3());//文件路径'
        draftBill.set("fileencrypt", syncData.getReserveds()); //文件加密密钥'

        // 票据状态（新直连）
        logger.info("EB status is:" + syncData.getEbStatus());
        // 同步的票据状态为空时保留原状态
        EleDraftNoteStatusEnum newNoteStatusEnum = EleDraftNoteStatusEnum.getByValue(syncData.getNoteStatus());
        // The note status is left as it was only when the code matches no enum and is empty; a
        // non-empty unknown code is stored raw.
        if(null != newNoteStatusEnum || StringUtils.isNotEmpty(syncData.getNoteStatus())) {
            draftBill.set("notestatus", null == newNoteStatusEnum ? syncData.getNoteStatus() : newNoteStatusEnum.getValue());
        }

        // Runs after notestatus is set and before the acceptance check below reads notestatus and
        // cirstatus.
        newEleInterfaceFields(draftBill, null, syncData);

        /**
         *     承兑完成后同步时，
         *     承兑信息更新为“本汇票已经承兑，到期无条件付款”，
         *     承兑信息日期为当前时间
         */
        if(EleDraftNoteStatusEnum.CS02.getValue().equals(draftBill.getString("notestatus")) &&
                EleDraftCirStatusEnum.TF0101.getValue().equals(draftBill.getString("cirstatus"))){
            draftBill.set("promiseinfo", ResManager.loadKDString("本汇票已经承兑，到期无条件付款", "EleDraftBillCreator_1", "tmc-cdm-business"));
            // Every sync that finds the CS02 and TF0101 pair set rewrites promiseinfo and moves
            // promisedate to the time of that sync.
            draftBill.set("promisedate", new Date());
        }

        // 生成唯一编码
        draftBill.set("uniquecode", syncData.getSubRange().indexOf(",") > 0 ?
                draftBill.getString("billno") + "-" + EleDraftHelper.tranSubRangeStyle(syncData.getSubRange())
                : draftBill.getString("billno"));

        //记录原始数据
        if(StringUtils.isEmpty(draftBill.getString("initsubrange")))
            draftBill.set("initsubrange", EleDraftHelper.tranSubRangeStyle(syncData.getSubRange()));

        //记录票据初始金额
        if(draftBill.getBigDecimal("initamount").compareTo(new BigDecimal("0")) == 0)
            draftBill.set("initamount", syncData.getAmount());

        draftBill.set("ebseqid",syncData.getEbSeqID());//直连管家平台票据处理流水号
        // The old status has to be read before ebstatus is overwritten two lines down.
        String oldState = draftBill.getString("ebstatus");
        String ebStatus = syncData.getEbStatus();
        // For example, an old "A" and an incoming "B" give true, identical values give false, and
        // a null on one side only gives true; the flag is passed to the bank-log update at the end.
        boolean needUpdateBankLogState = !StringUtils.equals(oldState, ebStatus);
        draftBill.set("ebstatus",ebStatus);//直连管家处理状态'
        draftBill.set("ebstatusmsg",syncData.getEbStatusMsg());//直连管家处理信息'
        draftBill.set("bankstatus",syncData.getBankStatus());//银行处理状态'
        draftBill.set("bankmsg",syncData.getBankMsg());//银行处理信息'
        draftBill.set("flowserialno",syncData.getFlowSerialNo());//银行电票平台流水号'
        draftBill.set("rqstserialno",syncData.getRqstSerialNo());//请求编号'
        draftBill.set("rspserialno",syncData.getRspSerialNo());//响应编号'
        draftBill.set("bankconsultno",syncData.getBankRefKey());//银行参考号'
        // Surety fields are touched only for online surety bills. Each one keeps its current value
        // when the incoming value is empty, so a partial sync cannot blank earlier data.
        if(draftBill.getBoolean("suretyonline")){
            draftBill.set("suretybizno", EmptyUtil.isEmpty(syncData.getBalBizNo()) ? draftBill.get("suretybizno") : syncData.getBalBizNo());//在线质押业务编号
            draftBill.set("suretyprotocolno", EmptyUtil.isEmpty(syncData.getBalContractNo()) ? draftBill.get("suretyprotocolno") : syncData.getBalContractNo());//在线质押授信协议编号
            draftBill.set("suretyonlineacct", EmptyUtil.isEmpty(syncData.getBalEac()) ? draftBill.get("suretyonlineacct") : syncData.getBalEac());//质押融资账号
            draftBill.set("suretyonlineacctname", EmptyUtil.isEmpty(syncData.getBalEacName()) ? draftBill.get("suretyonlineacctname") : syncData.getBalEacName());//质押融资账户名称
            draftBill.set("suretybankamt", EmptyUtil.isEmpty(syncData.getBalAmount()) ? draftBill.get("suretybankamt") :syncData.getBalAmount());//质押金额
            draftBill.set("suretyonlineinterest", EmptyUtil.isEmpty(syncData.getBalRate()) ? draftBill.get("suretyonlineinterest") : syncData.getBalRate());//年利率
            draftBill.set("suretyonlineterm", EmptyUtil.isEmpty(syncData.getBalTerm()) ? draftBill.get("suretyonlineterm") : syncData.getBalTerm());//质押期限
            // The incoming term unit is not stored raw but converted through
            // TermUnitEnum.getValue.
            draftBill.set("suretyonlinetermunit", EmptyUtil.isEmpty(syncData.getBalTermUnit()) ? draftBill.get("suretyonlinetermunit") : TermUnitEnum.getValue(syncData.getBalTermUnit()));//质押期限单位
        }

        // Placed last so the bank-log update sees the bill with all synced fields and the new
        // ebstatus already set.
        EleDraftHelper.updateBankLogWhenSyncOrUpdate(true, needUpdateBankLogState, new DynamicObject[]{draftBill});
    }
}
