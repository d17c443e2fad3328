/*
 * Turns a batch of electronic draft bill records into request bodies for bank-enterprise calls:
 * status sync, receivable-side operations, payable-side operations, discount calculation and
 * manual status correction. Batch-wide values such as account, account name, currency and batch id
 * always come from the first bill, while detail rows are built per bill in list order. The op
 * passed at construction selects the per-operation branches, and it is compared only after its
 * underscores are stripped. Before each detail loop, attachments are loaded once for the whole
 * batch into a map, and each bill then looks up its files there by its "sourceid".
 */
package kd.tmc.cdm.business.ebservice.request.datasource.draftbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.bean.DraftBillDiscountCalRequestBody;
import kd.tmc.cdm.common.bean.DraftTradeAttachmentEntryInfo;
import kd.tmc.cdm.common.bean.DraftTradeAttachmentInfo;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.ElcNoteSignEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.service.ebservice.errorcode.BankPayingErrorCode;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftBillOpRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftBillRequestFileInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillOpRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.update.EleDraftBillUpdateStatusDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.update.EleDraftBillUpdateStatusRequestBody;

/**
 * Each instance wraps one fixed batch and keeps no state between calls, so any getter can be
 * called any number of times in any order. Each getter rebuilds its body from the same bill list.
 */
public class EleDraftBillBatchRequestDataSource implements IEleDraftBillRequestDataSource {

    /**
     * Used to trace the business date per bill and the op/ticket status pair that decides the
     * sub-business type.
     */
    private static final Log logger = LogFactory.getLog(EleDraftBillBatchRequestDataSource.class);

    /**
     * Ops for which the receivable operation code comes from the bill's ticket status. The enum
     * values are stored as is, and each incoming op has its underscores removed before it is
     * matched against this list.
     */
    private static final List<String> OP_SING_IN = Arrays.asList(ElcDraftBillOpEnum.NOTESIGNIN.getValue(), ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue());

    /**
     * The batch being sent. Every header getter and the sync and status bodies read bills.get(0),
     * so the list must hold at least one bill.
     */
    private List<DynamicObject> bills;

    /**
     * Left null by the single-argument constructors. The receivable, payable and sub-biz-type
     * builders call op.replace, so they need an instance made with the op constructor.
     */
    private String op;

    /**
     * Only the query constructor sets this. When true, the sync body's reserved1 is set to
     * "forceQuery".
     */
    private boolean isForceQuery;

    /**
     * For callers that only need the sync, header or discount-calculation bodies, none of which
     * read op.
     */
    public EleDraftBillBatchRequestDataSource(List<DynamicObject> bills) {
        this.bills = bills;
    }

    /**
     * Used for operation requests: op decides operation codes, acceptor sources, settlement
     * defaults and invoice fields in the builders below.
     */
    public EleDraftBillBatchRequestDataSource(String op, List<DynamicObject> bills) {
        this.bills = bills;
        this.op = op;
    }

    /**
     * 查询接口（支持强制上送查询）
     */
    public EleDraftBillBatchRequestDataSource(List<DynamicObject> bills, boolean isForceQuery) {
        this.bills = bills;
        this.isForceQuery = isForceQuery;
    }

    @Override
    public DraftBillSyncRequestBody getSyncRequestBody() {
        DraftBillSyncRequestBody detail = new DraftBillSyncRequestBody();
        // The helper's batch id is tried first. If it comes back null or empty, the first bill's
        // detailseqid becomes the batch id, so the sync body always carries one of the two.
        String batchSeqId = EleDraftHelper.getCommitBeBatchId(bills.get(0));
        detail.setBatchSeqId(batchSeqId);
        if (detail.getBatchSeqId() == null || "".equals(detail.getBatchSeqId())) {
            detail.setBatchSeqId(bills.get(0).getString("detailseqid"));
        }
        if (isForceQuery) {
            detail.setReserved1("forceQuery");
        }

        return detail;
    }

    @Override
    public String getAcctNo() {
        // The applicant account text of the first bill stands for the whole batch. It is also
        // reused as the discount account in every receivable detail.
        return bills.get(0).getString("applicantacctext");
    }

    @Override
    public String getAcctName() {
        return bills.get(0).getString("applicanttext");
    }

    @Override
    public String getCurrency() {
        // Returns the currency number of the first bill, or an empty string when that bill has no
        // currency reference.
        DynamicObject dynamicObject = bills.get(0).getDynamicObject("currency");
        if (dynamicObject != null) {
            return dynamicObject.getString("number");
        }
        return "";
    }

    @Override
    public DraftBillOpRequestBody getReceivableOpRequest() {
        DraftBillOpRequestBody body = new DraftBillOpRequestBody();
        // Unlike the payable body, the receivable batch id comes from the commit helper rather
        // than the bill's own batchseqid field.
        String batchSeqId = EleDraftHelper.getCommitBeBatchId(bills.get(0));
        body.setBatchSeqId(batchSeqId);
        List<DraftRecBillNoteDetail> detailList = new ArrayList<>(8);
        // 获取票据附件映射
        Map<Long, List<DraftBillRequestFileInfo>> attachmentInfo = getTradeBillAttachmentInfo(bills);
        for (DynamicObject bill : bills) {
            DraftRecBillNoteDetail detail = new DraftRecBillNoteDetail();
            String subRange = bill.getString("subrange");
            // Every detail is flagged with the NEW value of the ECDS enum, whatever the bill's own
            // draft data says.
            detail.setIsNewECDS(EleDraftIsNewECDS.NEW.getValue());
            detail.setGrdBag(bill.getBoolean("grdbag") ? "1" : "0");
            // For split (grdbag) bills, start number, end number and sub-range are derived from
            // the bill's subrange string by the helper. Non-split bills send "0" for all three.
            detail.setStartNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeStartNo(subRange) : "0");
            detail.setEndNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeEndNo(subRange) : "0");
            detail.setSubRange(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeToYQ(subRange) : "0");
            // CIR交易-流通状态
            detail.setCirStatus(bill.getString("cirstatus"));
            // CIR交易-清算方式
            detail.setSettleWay(bill.getString("settleway"));
            // CIR交易-清算行类别
            detail.setClearType(bill.getString("cleartype"));
            detail.setNoteStatus(bill.getString("notestatus"));
            String ticketStatus = bill.getString("ticketstatus");
            // Sign-in and sign-in reject use the ticket status name to look up the code in
            // ElcNoteSignEnum, and fall back to the bill's stored operationcode when ticket status
            // is empty.
            if (OP_SING_IN.contains(op.replace("_", ""))) {
                // 票据状态不为空时，根据票据状态转换
                if (StringUtils.isNotEmpty(ticketStatus)) {
                    detail.setOperationCode(ElcNoteSignEnum.getByName(ticketStatus).getCode());
                } else {
                    // 否则取票据上的操作码
                    detail.setOperationCode(bill.getString("operationcode"));
                }
            } else if(ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(op.replace("_",""))){
                // For cancellation the operation code is taken from the enum entry of the bill's
                // trade type, not from op.
                detail.setOperationCode(ElcDraftBillOpEnum.getByValue(bill.getString("tradetype")).getCode());
                // A partial transaction on a split bill narrows the sub-range so that it covers
                // only the transacted amount. This happens only when locamt is positive and
                // differs from the face amount, and the bill's subrange must contain "-" to reach
                // this point.
                if (subRange.length() > 1){
                    BigDecimal locAmt = bill.getBigDecimal("locamt");
                    BigDecimal amount = bill.getBigDecimal("amount");
                    if (locAmt.compareTo(new BigDecimal(0)) > 0 && locAmt.compareTo(amount)!=0){
                        String startFlag = subRange.substring(0, subRange.indexOf("-"));
                        // The end number is start + locamt*100 - 1. For example, subrange
                        // "1-100000" with locamt 500.00 and amount 1000.00 gives 1 + 50000.00 - 1.
                        // stripTrailingZeros turns that into 5E+4, and toPlainString prints
                        // "50000", so the new range is "1-50000".
                        String endFlag = new BigDecimal(startFlag).add(locAmt.multiply(new BigDecimal(100))).subtract(new BigDecimal(1)).stripTrailingZeros().toPlainString();
                        String subEleBill = startFlag  + "-"+ endFlag;
                        // These three setters overwrite the values set from the full subrange at
                        // the top of the loop.
                        detail.setSubRange(EleDraftHelper.tranSubRangeToYQ(subEleBill));
                        detail.setStartNo(EleDraftHelper.tranSubRangeStartNo(subEleBill));
                        detail.setEndNo(EleDraftHelper.tranSubRangeEndNo(subEleBill));
                    }
                }
            } else if (ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(op.replace("_", ""))) {
                // Discount always sends the fixed code "RM00". With no trade contract number,
                // today's date in yyyyMMdd is used in its place.
                detail.setOperationCode("RM00");
                detail.setContractNo(StringUtils.isEmpty(bill.getString("tradecontractno")) ? DateUtils.formatString(new Date(), "yyyyMMdd") : bill.getString("tradecontractno"));
                // 是否自动接单
                detail.setAutoAccept(bill.getBoolean("autoaccept") ? "0" : "1" );
                // 贴现默认通兑
                detail.setSettleWay("ST01");

            } else if (ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(op.replace("_", ""))) {
                // The code starts from the enum entry of the op itself. Only once the current time
                // is past the bill's expiry date is it swapped for "21".
                detail.setOperationCode(ElcDraftBillOpEnum.getByValue(op.replace("_",""))
                        .getCode());
                boolean isOverDue = new Date().compareTo(bill.getDate("exchangebillexpiredate")) > 0;
                if(isOverDue){
                    // 汇票已到期时上送21
                    detail.setOperationCode("21");
                }
            } else if (ElcDraftBillOpEnum.PLEDGENOTE.getValue().equals(op.replace("_", ""))) {
                //质押业务，增加质权类型、金融机构代码、质权人户名
                detail.setReserved2(bill.getString("pledgeetype"));
                // Pledge puts pledgee type, institution code and the counterparty account name
                // into the generic reserved fields, since the detail has no dedicated fields for
                // them.
                detail.setReserved3(bill.getString("othercode"));
                detail.setReserveds(bill.getString("oppaccname"));
            }
            // The bill's primary key is the detail sequence id and detailseqid is the business
            // number. The sync body falls back to the latter when no batch id is found.
            detail.setDetailSeqID(bill.getString("id"));
            detail.setDetailBizNo(bill.getString("detailseqid"));
            // 贴现或提示付款时，承兑人信息取自承兑账户
            if (ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(bill.getString("tradetype")) || ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(bill.getString("tradetype"))){
                DynamicObject promiseAccount = bill.getDynamicObject("promiseracc");
                // A missing acceptor account yields empty strings for account number and name, and
                // the bank lookups below are skipped.
                detail.setAcceptorAccNo(ObjectUtils.isEmpty(promiseAccount) ? "" : promiseAccount.getString("bankaccountnumber"));
                detail.setAcceptorAccName(ObjectUtils.isEmpty(promiseAccount) ? "" : promiseAccount.getString("acctname"));
                if (!ObjectUtils.isEmpty(promiseAccount)) {
                    // Loads the financial institution of the acceptor account's bank. CNAPS code,
                    // address and country come from it, with empty strings when it cannot be
                    // loaded.
                    DynamicObject finOrgInfo = BusinessDataServiceHelper.loadSingle(promiseAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
                    detail.setAcceptorCnapsCode(ObjectUtils.isEmpty(finOrgInfo) ? "" : finOrgInfo.getString("union_number"));
                    detail.setAcceptorBankName(ObjectUtils.isEmpty(promiseAccount) ? "" : promiseAccount.getDynamicObject("bank").getString("name"));
                    detail.setAcceptorBankAddr(ObjectUtils.isEmpty(finOrgInfo) ? "" : finOrgInfo.getString("address"));
                    detail.setAcceptorCountry(ObjectUtils.isEmpty(finOrgInfo) ? "" : finOrgInfo.getDynamicObject("country").getString("name"));
                    String province = "";
                    String city = "";
                    // Province and city come from the linked bd_bebank row and stay empty when the
                    // institution or its bebank link is missing.
                    if (EmptyUtil.isNoEmpty(finOrgInfo) && EmptyUtil.isNoEmpty(finOrgInfo.getDynamicObject("bebank"))) {
                        DynamicObject beBank = QueryServiceHelper.queryOne("bd_bebank", "id, provincetxt, citytxt", new QFilter[]{new QFilter("id", "=", finOrgInfo.getDynamicObject("bebank").getLong("id"))});
                        if (EmptyUtil.isNoEmpty(beBank)) {
                            province = beBank.getString("provincetxt");
                            city = beBank.getString("citytxt");
                        }
                    }
                    detail.setAcceptorProvince(province);
                    detail.setAcceptorCity(city);
                }
                // Runs after the province/city lookup, so for a discount with a promiseorgno that
                // value replaces the acceptor city just set.
                if(ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(op.replace("_",""))
                        && StringUtils.isNotEmpty(bill.getString("promiseorgno"))){
                    detail.setAcceptorCity(bill.getString("promiseorgno"));
                }
            } else {
                // Other trade types copy the acceptor fields from the bill's stored text fields,
                // with no database lookups.
                detail.setAcceptorAccNo(bill.getString("promiseracctext"));
                detail.setAcceptorAccName(bill.getString("promisertext"));
                detail.setAcceptorCnapsCode(bill.getString("promiserbankno"));
                detail.setAcceptorBankName(bill.getString("promiserbanktext"));
            }
            detail.setOppAccNo(bill.getString("oppaccno"));
            detail.setOppAccName(bill.getString("oppaccname"));
            detail.setOppCnapsCode(bill.getString("oppcnapscode"));
            // Sign-in ops replace the counterparty CNAPS code with the applicant's bank number
            // text.
            if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(op.replace("_", "")) || ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(op.replace("_", ""))){
                detail.setOppCnapsCode(bill.getString("applicantbanknotext"));
            }
            detail.setOppBankName(bill.getString("oppbankname"));
            detail.setOppBankAddr(bill.getString("oppbankaddr"));
            detail.setOppCountry(bill.getString("oppcountry"));
            detail.setOppProvince(bill.getString("oppprovince"));
            detail.setOppCity(bill.getString("oppcity"));
            // 交易金额为空时取票面金额
            BigDecimal draftAmount = bill.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP);
            BigDecimal amount = bill.getBigDecimal("locamt").setScale(2, RoundingMode.HALF_UP);
            boolean isAmountEmpty = amount == null || amount.compareTo(new BigDecimal("0.00")) == 0;
            detail.setOppAmount(isAmountEmpty ? draftAmount.toString() : amount.toString());
            detail.setDraftAmount(draftAmount.toString());
            detail.setBillNo(bill.getString("billno"));
            detail.setDraftType(bill.getString("drafttype"));
            // istransfer true sends "EM00", otherwise "EM01".
            String transfer = bill.getBoolean("istransfer") ? "EM00" : "EM01";
            detail.setTransferFlag(transfer);
            detail.setDueDate(DateUtils.formatString(bill.getDate("exchangebillexpiredate") , "yyyyMMdd"));
            detail.setDesc(bill.getString("explain"));
            // Sign-in reject replaces the explain text with the bill's remark.
            if (ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(op.replace("_", ""))){
                detail.setDesc(bill.getString("remark"));
            }
            // 非贴现、非提示付款时，用途根据op取值
            if (!ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(bill.getString("tradetype")) && !ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(bill.getString("tradetype"))) {
                // Looks up the enum entry by the raw op, underscores included, and uses its fixed
                // otherInfo text.
                detail.setOtherInfo(ElcDraftBillOpEnum.getBySub(op).getOtherInfo());
            }
            else{
                detail.setOtherInfo(bill.getString("otherinfo"));
            }
            // 贴现类型、贴现比率、贴现利率
            detail.setDiscountType(bill.getString("discountpaytype"));
            detail.setIncreaseRate(bill.getString("increaserate"));
            BigDecimal discountRate = bill.getBigDecimal("discountrate");
            // Zero is sent as "0". Any other rate is cut to 4 places with HALF_DOWN, so 3.12345
            // becomes "3.1234" because an exact half rounds down.
            detail.setDisCountRate(discountRate.compareTo(BigDecimal.ZERO) == 0 ? "0" : discountRate.setScale(4, RoundingMode.HALF_DOWN).toString());
            detail.setInterest(bill.getString("interest"));
            // 贴现金额
            detail.setDiscountAmount(bill.getString("actdiscountamount"));
            // 贴现天数
            detail.setAddDate(String.valueOf(bill.get("discountdays")));
            // Discount account fields repeat the first bill's applicant account and name on every
            // detail of the batch.
            detail.setDiscountAccNo(getAcctNo());
            detail.setDiscountAccName(getAcctName());
            detail.setRegisterName(bill.getString("issueticketertext"));
            detail.setRegisterAcno(bill.getString("issueticketacctext"));
            detail.setRegisterBankName(bill.getString("issueticketbanktext"));
            detail.setBankRefKey(bill.getString("bankconsultno"));
            detail.setBankRefDate(bill.getString("bankrefdate"));
            // 登记日期
            detail.setBookingDate(DateUtils.formatString(bill.getDate("bizdate") == null ? new Date(): bill.getDate("bizdate"), "yyyyMMdd"));
            logger.info("票据号码 = {},票据id = {},业务日期 = {}",bill.get("billno"),bill.get("id"),bill.getDate("bizdate"));
            detail.setIssueDate(DateUtils.formatString(bill.getDate("issueticketdate"), "yyyyMMdd"));
            // 贴现、提示付款、背书、质押时，清算方式和清算行类别为空则取默认值
            boolean isAllowSetSettleWay = ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(op.replace("_", ""))
                    || ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(op.replace("_", ""))
                    || ElcDraftBillOpEnum.NOTEENDORSE.getValue().equals(op.replace("_", ""))
                    || ElcDraftBillOpEnum.PLEDGENOTE.getValue().equals(op.replace("_", ""));
            // For these four ops an empty settleway defaults to "ST01" and an empty cleartype to
            // "CT01". Otherwise the bill's values replace whatever was set earlier in the loop.
            if (isAllowSetSettleWay) {
                detail.setSettleWay(EmptyUtil.isEmpty(bill.getString("settleway")) ? "ST01" : bill.getString("settleway"));
                detail.setClearType(EmptyUtil.isEmpty(bill.getString("cleartype")) ? "CT01" : bill.getString("cleartype"));
            }

            // 贴现时上送发票相关字段，没有时为空
            boolean isDiscountFlag = ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(op.replace("_", ""));
            if(isDiscountFlag){
                detail.setInvcType(bill.getString("invctype"));
                detail.setInvcNo(bill.getString("invcno"));
                detail.setInvcCode(bill.getString("invccode"));
                detail.setInvcChkNo(bill.getString("invcchkno"));
                BigDecimal invcAmt = bill.getBigDecimal("invcamt");
                // An invoice amount that is present is sent as the bill's string value, unrounded.
                // Absent amounts and dates become empty strings.
                if(EmptyUtil.isNoEmpty(invcAmt)){
                    detail.setInvcAmt(bill.getString("invcamt"));
                }else{
                    detail.setInvcAmt("");
                }
                Date invcDate = bill.getDate("invcdate");
                String invcDateStr = EmptyUtil.isEmpty(invcDate) ? "" : DateUtils.formatString(invcDate,"yyyyMMdd");
                detail.setInvcDate(invcDateStr);
            }

            // The key is the bill's sourceid. The attachment map is keyed by the trade entry's
            // draft bill id, so only bills whose sourceid matches such an id get files.
            detail.setFileList(attachmentInfo.get(bill.getLong("sourceid")));
            detailList.add(detail);
        }
        body.setTotalCount(detailList.size());
        // The header total re-parses each detail's oppAmount string and sums them. For example,
        // "100.00" and "250.50" give 350.50, and an empty batch gives 0.00.
        BigDecimal totalAmount = detailList.stream().map(DraftRecBillNoteDetail::getOppAmount)
                .map(BigDecimal::new).reduce(BigDecimal::add).orElse(BigDecimal.ZERO)
                .setScale(2, RoundingMode.HALF_UP);
        body.setTotalAmount(transAmount(totalAmount));
        body.setDetails(detailList);
        return body;
    }

    /**
     * Reads electronic attachments from trade bills that are flagged as needing them. Each entry's
     * JSON tag is parsed into file infos keyed by the entry's draft bill id.
     */
    private Map<Long, List<DraftBillRequestFileInfo>> getTradeBillAttachmentInfo(List<DynamicObject> bills) {
        Map<Long, List<DraftBillRequestFileInfo>> resultMap = new HashMap<>(bills.size());
        // Trade bills are selected through each draft's sourcebillid, while the returned map is
        // keyed by entry draft bill id.
        Set<Long> sourceBillIds = bills.stream().map(b -> b.getLong("sourcebillid")).collect(Collectors.toSet());
        DynamicObjectCollection entry = QueryServiceHelper.query("cdm_drafttradebill",
                "entrys.draftbill.id draftbillid,entrys.elecattachmentinfo_tag elecattachmentinfo_tag",
                new QFilter[]{new QFilter("id", "in", sourceBillIds).and("needelecattachment", "=", "1")});

        for (DynamicObject row : entry) {
            long draftBillId = row.getLong("draftbillid");
            String elecAttachmentInfo = row.getString("elecattachmentinfo_tag");
            // Entries with no attachment JSON are skipped, so their draft bill gets no map entry
            // at all.
            if (EmptyUtil.isEmpty(elecAttachmentInfo)) {
                continue;
            }
            // Every field, invoice data included, is copied as parsed from the JSON, with no
            // formatting.
            DraftTradeAttachmentEntryInfo draftTradeAttachmentEntryInfo = SerializationUtils.fromJsonString(elecAttachmentInfo, DraftTradeAttachmentEntryInfo.class);
            List<DraftTradeAttachmentInfo> entryInfos = draftTradeAttachmentEntryInfo.getInfo();
            List<DraftBillRequestFileInfo> fileInfos = new ArrayList<>(entryInfos.size());
            entryInfos.forEach(entryInfo -> {
                DraftBillRequestFileInfo info = new DraftBillRequestFileInfo();
                info.setFileName(entryInfo.getFileName());
                info.setFileType(entryInfo.getFileType());
                info.setFileUrl(entryInfo.getFileUrl());
                info.setInvcAmt(entryInfo.getInvcAmt());
                info.setInvcChkNo(entryInfo.getInvcChkNo());
                info.setInvcCode(entryInfo.getInvcCode());
                info.setInvcDate(entryInfo.getInvcDate());
                info.setInvcNo(entryInfo.getInvcNo());
                info.setIsFile(entryInfo.getIsFile());
                fileInfos.add(info);
            });
            // When two entries share a draft bill id, the later row replaces the earlier list.
            resultMap.put(draftBillId, fileInfos);
        }
        return resultMap;
    }

    @Override
    public DraftPayBillOpRequestBody getPayableOpRequest() {
        DraftPayBillOpRequestBody body = new DraftPayBillOpRequestBody();
        // The payable batch id is read straight from the first bill's batchseqid, with no helper
        // and no fallback.
        String batchSeqId = bills.get(0).getString("batchseqid");
        body.setBatchSeqId(batchSeqId);
        List<DraftPayBillNoteDetail> detailList = new ArrayList<>(8);
        // 获取应付域实体的附件信息
        Map<Long, List<DraftBillRequestFileInfo>> attachmentInfo = getPayableBillAttachmentInfo(bills);
        for (DynamicObject bill : bills) {
            DraftPayBillNoteDetail detail = new DraftPayBillNoteDetail();
            String subRange = bill.getString("subrange");
            detail.setIsNewECDS(EleDraftIsNewECDS.NEW.getValue());
            // Same rule as on the receivable side: start, end and sub-range come from subrange for
            // split bills and are "0" otherwise.
            detail.setStartNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeStartNo(subRange) : "0");
            detail.setEndNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeEndNo(subRange) : "0");
            detail.setSubRange(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeToYQ(subRange) : "0");
            // CIR交易-流通状态
            detail.setCirStatus(bill.getString("cirstatus"));
            detail.setDraftAmount(bill.getString("amount"));
            // The internal status "preregister" is sent as "999999" and "registering" as an empty
            // string. Any other status passes through unchanged.
            detail.setNoteStatus("preregister".equals(bill.getString("notestatus")) ? "999999" : ("registering".equals(bill.getString("notestatus")) ? "" : bill.getString("notestatus")));
            detail.setGrdBag(bill.getBoolean("grdbag") ? "1" : "0");
            String ticketStatus = bill.getString("ticketstatus");
            // Only revocation and cancellation set a transaction type, taken from the ticket
            // status through ElcNoteSignEnum or from operationcode. For other ops the field is
            // left unset.
            if (ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(op.replace("_", "")) || ElcDraftBillOpEnum.REMITCANCLE.getValue().equals(op.replace("_", ""))) {
                // 票据状态不为空时，根据票据状态转换
                if (StringUtils.isNotEmpty(ticketStatus)) {
                    detail.setTranType(ElcNoteSignEnum.getByName(ticketStatus).getCode());
                } else {
                    // 否则取票据上的操作码
                    detail.setTranType(bill.getString("operationcode"));
                }
            }
            detail.setDetailSeqID(bill.getString("id"));
            detail.setDetailBizNo(bill.getString("detailseqid"));
            detail.setAcceptorAccNo(bill.getString("promiseracctext"));
            detail.setAcceptorAccName(bill.getString("promisertext"));
            detail.setAcceptorBankCnaps(bill.getString("promiserbankno"));
            detail.setAcceptorBankName(bill.getString("promiserbanktext"));
            detail.setAcceptorOrg(bill.getString("promiseorgno"));
            String issueTicketAcc = bill.getString("issueticketacctext");
            detail.setDrawerAccNo(issueTicketAcc);
            // The drawer account name is looked up by account number in am_accountbank through the
            // cache, and is left unset when no row matches.
            DynamicObject drawerAccountBank = BusinessDataServiceHelper.loadSingleFromCache("am_accountbank", "id,acctname,name",
                    new QFilter[]{new QFilter("number", "=", issueTicketAcc)});
            if(EmptyUtil.isNoEmpty(drawerAccountBank)){
                detail.setDrawerAccName(drawerAccountBank.getString("acctname"));
            }
            detail.setDrawerCnapsCode(bill.getString("issueticketbankno"));
            detail.setDrawerCnapsName(bill.getString("issueticketbanktext"));
            String collectionAcc = bill.getString("collectionacctext");
            detail.setPayeeAccNo(collectionAcc);
            DynamicObject payeeAccountBank = BusinessDataServiceHelper.loadSingleFromCache("am_accountbank", "id,acctname,name",
                    new QFilter[]{new QFilter("number", "=", collectionAcc)});
            DynamicObject payeeAccountBank_other = null;
            // When the payee account is not an own bank account, a supplier and then a customer
            // are searched, each by bank account number and payee name.
            if(EmptyUtil.isEmpty(payeeAccountBank)){
                payeeAccountBank_other = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,number,name,entry_bank.bankaccount,entry_bank.accountname",
                        new QFilter[]{new QFilter("entry_bank.bankaccount", "=", collectionAcc).and("name", "=", bill.getString("collectionertext"))});
                if(EmptyUtil.isEmpty(payeeAccountBank_other)){
                    payeeAccountBank_other = BusinessDataServiceHelper.loadSingleFromCache("bd_customer", "id,number,name,entry_bank.bankaccount,entry_bank.accountname",
                            new QFilter[]{new QFilter("entry_bank.bankaccount", "=", collectionAcc).and("name", "=", bill.getString("collectionertext"))});
                }
            }
            if(EmptyUtil.isNoEmpty(payeeAccountBank)){
                detail.setPayeeAccName(payeeAccountBank.getString("acctname"));
            }
            else{
                // From the supplier or customer found, the account name is taken from the first
                // bank entry whose account equals the collection account. If none matches, the
                // name stays unset.
                if(EmptyUtil.isNoEmpty(payeeAccountBank_other)){
                    DynamicObjectCollection entry_banks = payeeAccountBank_other.getDynamicObjectCollection("entry_bank");
                    if(EmptyUtil.isNoEmpty(entry_banks)){
                        for(DynamicObject entry_bank:entry_banks){
                            String bankaccount = entry_bank.getString("bankaccount");
                            if(StringUtils.isNotEmpty(collectionAcc) && StringUtils.isNotEmpty(bankaccount) && collectionAcc.equals(bankaccount)){
                                detail.setPayeeAccName(entry_bank.getString("accountname"));
                                break;
                            }
                        }
                    }
                }else{
                    // The bill's payee text is used only when no own account, supplier or customer
                    // was found.
                    detail.setPayeeAccName(bill.getString("collectionertext"));
                }
            }

            detail.setPayeeCnapsCode(bill.getString("collectionbankno"));
            detail.setPayeeBankName(bill.getString("collectionbanktext"));
            detail.setPayeeBankAddr(bill.getString("acceptorbankaddr"));
            detail.setPayeeCountry(bill.getString("acceptorcountry"));
            detail.setPayeeProvince(bill.getString("acceptorprovince"));
            detail.setPayeeCity(bill.getString("acceptorcity"));
            detail.setPayeeOrg(bill.getString("collectionorgno"));
            // The face amount is rounded to 2 places HALF_UP, and these strings are summed later
            // for the header total.
            BigDecimal amount = bill.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP);
            detail.setAmount(amount.toString());
            detail.setBillNo(bill.getString("billno"));
            detail.setDraftType(bill.getString("drafttype"));
            String transfer = bill.getBoolean("istransfer") ? "EM00" : "EM01";
            detail.setTransferFlag(transfer);
            boolean autoAccept = bill.getBoolean("autoaccept");
            // autoaccept and autoreceive map true to "1" and false to "0".
            detail.setAutoAccept(autoAccept ? "1" : "0");
            boolean autoReceive = bill.getBoolean("autoreceive");
            detail.setAutoReceive(autoReceive ? "1" : "0");
            // For payable bills the booking date is the issue date, not the business date used on
            // the receivable side.
            detail.setBookingDate(DateUtils.formatString(bill.getDate("issueticketdate"), "yyyyMMdd"));
            detail.setDueDate(DateUtils.formatString(bill.getDate("exchangebillexpiredate"), "yyyyMMdd"));
            detail.setFlowSerialNo(bill.getString("flowserialno"));
            detail.setDesc(bill.getString("explain"));
            // The file id, name, path and encryption flag travel in the generic reserved fields.
            detail.setReserved1(bill.getString("fileid"));
            detail.setReserved2(bill.getString("filename"));
            detail.setReserved3(bill.getString("filepath"));
            detail.setContractNo(bill.getString("tradecontractno"));
            detail.setReserveds(bill.getString("fileencrypt"));
            detail.setBankRefKey(bill.getString("bankconsultno"));
            detail.setBankRefDate(bill.getString("bankrefdate"));

            detail.setAcpFlg(bill.getString("acpFlg"));
            detail.setAcpFer(bill.getString("acpFer"));

            detail.setBalTyp(bill.getString("balTyp"));
            detail.setBalEac(bill.getString("balEac"));
            boolean isOnlineBal = bill.getBoolean("suretyonline");
            // The guarantee amount and currency are filled only when surety is online and are
            // empty strings otherwise. The pay account fields are filled whenever a surety pay
            // account is set.
            detail.setIsOnlineBal(isOnlineBal ?  "Y" : "N");
            DynamicObject suretyPayAcct = bill.getDynamicObject("suretypayacct");
            detail.setBalEpayAc(EmptyUtil.isEmpty(suretyPayAcct) ? "" : suretyPayAcct.getString("number"));
            detail.setBalEpayAcName(EmptyUtil.isEmpty(suretyPayAcct) ? "" : suretyPayAcct.getString("acctname"));
            // transAmount rounds to 2 places, and a null suretymoney yields null.
            detail.setBalAmount(isOnlineBal ? transAmount(bill.getBigDecimal("suretymoney")) : "");
            detail.setBalCurrency(isOnlineBal ?  bill.getDynamicObject("currency").getString("number") : "");
            // Bills whose sourceid was empty were left out of the attachment query, so they get a
            // null file list.
            detail.setFileList(attachmentInfo.get(bill.getLong("sourceid")));
            detailList.add(detail);
        }
        body.setTotalCount(detailList.size());
        // Sums each detail's rounded amount string into the batch total, 0.00 for an empty batch.
        BigDecimal totalAmount = detailList.stream().map(DraftPayBillNoteDetail::getAmount)
                .map(BigDecimal::new).reduce(BigDecimal::add).orElse(BigDecimal.ZERO)
                .setScale(2, RoundingMode.HALF_UP);
        body.setTotalAmount(transAmount(totalAmount));
        body.setDetails(detailList);
        return body;
    }

    private Map<Long, List<DraftBillRequestFileInfo>> getPayableBillAttachmentInfo(List<DynamicObject> bills) {
        Map<Long, List<DraftBillRequestFileInfo>> resultMap = new HashMap<>(bills.size());
        // Bills without a sourceid are left out so that the IN filter holds only real ids.
        Set<Long> sourceIds = bills.stream().filter(s -> EmptyUtil.isNoEmpty(s.getLong("sourceid"))).map(s -> s.getLong("sourceid")).collect(Collectors.toSet());
        DynamicObjectCollection allPayableEleAttachEntry = QueryServiceHelper.query(
                "cdm_payablebill",
                "id,attachmententry.filetype filetype,attachmententry.attach.id attachid,attachmententry.attach.url url,attachmententry.attach.name filename,attachmententry.invcno invcno,attachmententry.invccode invccode,attachmententry.invcamt invcamt,attachmententry.invcdate invcdate,attachmententry.invcchkno invcchkno",
                new QFilter[]{new QFilter("id", "in", sourceIds).and("needelecattachment", "=", "1")});
        // The query returns one row per attachment entry, so rows are grouped by payable bill id
        // to build one file list per bill.
        Map<Long, List<DynamicObject>> attachEntryOfId = allPayableEleAttachEntry.stream().collect(Collectors.groupingBy(s -> s.getLong("id")));
        for(Map.Entry<Long, List<DynamicObject>> entrys:attachEntryOfId.entrySet()){
            Long billId = entrys.getKey();
            List<DynamicObject> rows = entrys.getValue();
            List<DraftBillRequestFileInfo> fileInfos = new ArrayList<>(rows.size());
            for (DynamicObject row : rows) {
                long attachId = row.getLong("attachid");
                // Entries with no attached file are skipped. A bill whose rows are all skipped
                // still maps to an empty list.
                if (EmptyUtil.isEmpty(attachId)) {
                    continue;
                }
                DraftBillRequestFileInfo info = new DraftBillRequestFileInfo();
                String url = row.getString("url");
                String filename = row.getString("filename");
                FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                // The stored attachment url is resolved to the file service's real path before it
                // is sent.
                String realPath = attachmentFileService.getFileServiceExt().getRealPath(url);
                info.setIsFile("1");
                info.setFileUrl(realPath);
                info.setFileName(filename);
                info.setFileType(row.getString("filetype"));
                info.setInvcNo(row.getString("invcno"));
                info.setInvcCode(row.getString("invccode"));
                // The invoice amount is rounded to 2 places and the date is formatted as yyyyMMdd.
                // Missing values become empty strings.
                info.setInvcAmt(EmptyUtil.isEmpty(row.getBigDecimal("invcamt")) ? "" : transAmount(row.getBigDecimal("invcamt")));
                info.setInvcDate(EmptyUtil.isEmpty(row.getDate("invcdate")) ? "" : DateUtils.formatString( row.getDate("invcdate"), "yyyyMMdd"));
                info.setInvcChkNo(row.getString("invcchkno"));
                fileInfos.add(info);
            }
            resultMap.put(billId,fileInfos);
        }
        return resultMap;
    }

    @Override
    public DraftBillDiscountCalRequestBody getDiscountCalRequest() {
        DraftBillDiscountCalRequestBody body = new DraftBillDiscountCalRequestBody();
        // A new serial number is generated on every call, so each discount calculation request
        // carries its own batch id.
        String batchSeqId = BeServiceHelper.generateSerialNumber();
        body.setBatchSeqId(batchSeqId);
        body.setTotalCount(bills.size());
        body.setIsNewECDS(EleDraftIsNewECDS.NEW.getValue());
        List<EleBillDiscountCalDetail> detailList = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            EleBillDiscountCalDetail detail = new EleBillDiscountCalDetail();
            detail.setNoteNo(bill.getString("billno"));
            // The calculation uses the transaction amount locamt rounded to 2 places, not the face
            // amount.
            detail.setAmount(bill.getBigDecimal("locamt").setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            detail.setDraftType(bill.getString("drafttype"));
            detail.setCurrency(bill.getDynamicObject("currency").getString("number"));
            detail.setIssueDate(DateUtils.formatString(bill.getDate("issueticketdate"), "yyyyMMdd"));
            detail.setDueDate(DateUtils.formatString(bill.getDate("exchangebillexpiredate"), "yyyyMMdd"));
            detail.setDiscountAmount("");
            detail.setPayRateType(bill.getString("discountpaytype"));
            detail.setIncreaseRate(bill.getString("increaserate"));
            String subRange = bill.getString("subrange");
            // Start and end numbers follow the same grdbag rule as the operation bodies, with "0"
            // for non-split bills.
            detail.setStartNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeStartNo(subRange) : "0");
            detail.setEndNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeEndNo(subRange) : "0");
            // The days fields are cross-mapped: discountdays goes to the adjusted-days field and
            // adddate to the days field.
            detail.setIntDaysAdjust(bill.getString("discountdays"));
            detail.setIntDays(bill.getString("adddate"));
            // The rate is rounded to 2 places HALF_UP here, whereas the receivable body keeps 4
            // places.
            detail.setDiscountRate(bill.getBigDecimal("discountrate").setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            if(bill.getDynamicObject("promiseracc") != null) {
                // 承兑账户关联行，取出
                long bankId = bill.getDynamicObject("promiseracc").getDynamicObject("bank").getLong("id");
                // 加载获取实体，取出联行号
                DynamicObject bank = BusinessDataServiceHelper.loadSingle(bankId, "bd_finorginfo");
                detail.setPayeeCnapsCode(bank.getString("union_number"));
            } else{
                // Without an acceptor account the CNAPS code is sent empty and no lookup is done.
                detail.setPayeeCnapsCode("");
            }
            detailList.add(detail);
        }
        body.setTotalCount(bills.size());
        body.setDetails(detailList);
        return body;
    }

    @Override
    public EleDraftBillUpdateStatusRequestBody getUpdateStatusRequest(String updateStatus) {
        // Manual status correction works on exactly one bill, and any other batch size is rejected
        // before anything is built.
        if (bills.size() != 1) {
            throw new IllegalArgumentException("Bank bill size can not > 1");
        }
        DynamicObject bill = bills.get(0);
        EleDraftBillUpdateStatusRequestBody body = new EleDraftBillUpdateStatusRequestBody();
        body.setTotalCount(1);
        List<EleDraftBillUpdateStatusDetail> details = new ArrayList<>(10);
        // 修改原因
        String updateReason = new BankPayingErrorCode().EDITBESTATUS_BYHAND().getMessage();
        EleDraftBillUpdateStatusDetail detail = new EleDraftBillUpdateStatusDetail();
        detail.setDetailSeqID(bill.getString("id"));
        detail.setBatchSeqID(EleDraftHelper.getCommitBeBatchId(bill));
        // A BANK_FAIL request sends modify status 13 and any other value sends 12, while the
        // update status is always the BANK_SUCCESS value.
        detail.setModifyStatus(BankReturnStatusEnum.BANK_FAIL.getValue().equals(updateStatus) ? 13 : 12);
        detail.setUpdateStatus(BankReturnStatusEnum.BANK_SUCCESS.getValue());
        detail.setUpdateReason(updateReason);
        // The operator is the user name of the current request context.
        detail.setOperator(RequestContext.get().getUserName());
        details.add(detail);
        body.setDetails(details);
        return body;
    }

    /**
     * 当op为撤回且票据状态为承兑、保证或出票时，转为撤票的op；否则返回原始op
     *
     * @return 票据操作类型
     */
    @Override
    public String getSubBizTypeOp() {
        // Only the first bill's ticket status decides the result for the whole batch.
        String ticketStatus = bills.get(0).getString("ticketstatus");
        logger.info("请求银企报文操作op = {},op对应的票据状态ticketStatus = {}", op, ticketStatus);
        // The underscore-free op is compared, but when no rewrite applies the original op is
        // returned unchanged, underscores included.
        if (ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(op.replace("_", "")) &&
                (ticketStatus.equals(EleDraftBillStatusEnum.ACCEPTANCE.getValue()) ||
                        ticketStatus.equals(EleDraftBillStatusEnum.ENSURE.getValue()) ||
                        ticketStatus.equals(EleDraftBillStatusEnum.INVOICE.getValue()))) {
            return ElcDraftBillOpEnum.REMITCANCLE.getSubBizType();
        }
        return op;
    }

    /**
     * Rounds to 2 places HALF_UP for transmission: 12.345 gives "12.35" and 7 gives "7.00". Null
     * is returned as null rather than an empty string.
     */
    private String transAmount(BigDecimal amount) {
        if (amount == null) {
            return null;
        }
        return amount.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
    }
}
