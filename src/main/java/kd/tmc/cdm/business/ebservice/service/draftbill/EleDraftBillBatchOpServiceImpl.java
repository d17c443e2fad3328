/*
 * Runs one batch operation, chosen by op, on several electronic draft bills through the bank
 * interface and tracks one NoteResult per bill. beforeRequest claims all bills by switching their
 * database status to processing, and fails if any was already claimed. It then stamps batch ids,
 * detail ids and the previous state on each bill and saves them. The response is matched back to
 * each bill through its detail sequence id, and the bills and their receivable bills are updated
 * and saved. rollback and handleEBException mark every result instead.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillOpRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.errorcode.DraftTradeCode;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.exception.EBBizException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftBillOpResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 电票批量操作接口
 */
public class EleDraftBillBatchOpServiceImpl implements IEBService<List<NoteResult>> {

    private static final Log logger = LogFactory.getLog(EleDraftBillBatchOpServiceImpl.class);
    private final List<DynamicObject> bills;
    private final String op;
    /**
     * One NoteResult per bill, built in the constructor in bill order, so every handler can set
     * statuses without creating entries.
     */
    private final List<NoteResult> result;
    /**
     * 这几种电票操作类型在已有batchSeqID时沿用原batchSeqID
     */
    private final List<String> submitEleOpTypeList = Arrays.asList(
            ElcDraftBillOpEnum.NOTEENDORSE.getValue(),
            ElcDraftBillOpEnum.NOTEDISCOUNT.getValue(),
            ElcDraftBillOpEnum.PLEDGENOTE.getValue(),
            ElcDraftBillOpEnum.PRESENTPAYMENT.getValue()
    );

    /**
     * Each result holds only the bill id; status codes stay unset until one of the handlers runs.
     */
    public EleDraftBillBatchOpServiceImpl(String op, List<DynamicObject> bills){
        this.bills = bills;
        this.op = op;
        result = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            NoteResult noteResult = new NoteResult();
            noteResult.setBillId(bill.getLong("id"));
            result.add(noteResult);
        }
    }

    /**
     * Always passes; the real admission check is the status claim in beforeRequest.
     */
    public boolean validate() {
        return true;
    }

    public void beforeRequest() {
        // 校验单据是否允许操作并修改电票的电票交易类型以及电票交易状态
        // 如果失败则抛出异常。
        try (TXHandle tx = TX.requiresNew()) {
            List<Long> ids = bills.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            // The guard febstatus <> processing makes the update claim only bills not already in
            // flight, so the row count shows whether any bill was taken.
            String sSQL = "update t_cdm_electronicbill_e set febstatus = ? where febstatus <> ? and fid in (" + TmcBusinessBaseHelper.idListToString(ids) + ")";
            //这里使用reutnr是因为使用update的话，需要额外加载一次出来，需要多加载数据，只返回状态即可
            //传递的参数分别为status set 和where 中的status
            int[] result = DB.executeBatch(DBRouteConst.TMC, sSQL, Collections.singletonList(new Object[]{EbStatus.EB_PROCESSING.getName(), EbStatus.EB_PROCESSING.getName()}));
            // Example: for three bills where one is already processing, only two rows update, 2 !=
            // 3, and the batch is refused before any bill is changed in memory.
            if (result.length < 1 || result[0] != bills.size()) {
                //更新行数与单据数不一致时报错
                throw new EBBizException(new DraftTradeCode().ELECBILLERR());
            }
        }

        //改变前置状态
        Long serialNumber = DBServiceHelper.genGlobalLongId();
        // Runs after serialNumber is drawn once per call, so every bill that receives a new
        // batchseqid in this batch gets the same value.
        for (DynamicObject bill : bills) {
            // Underscores are stripped so op compares with the ElcDraftBillOpEnum values; the same
            // stripped form is later written to tradetype.
            String opStr = op.replace("_", "");
            boolean isGenNewBatchId = !submitEleOpTypeList.contains(opStr);
            /*
             * 1、提交背书/贴现/质押/提示付款操作仅在batchSeqId为空时生成新的batchSeqId；
             * 2、其他操作每次生成新的batchSeqId；
             */
            if (StringUtils.isEmpty(bill.getString("batchseqid")) || isGenNewBatchId) {
                //前置批次ID
                bill.set("prebatchseqid", bill.getString("batchseqid"));
                //交易类型
                bill.set("pretradetype", bill.getString("tradetype"));
                // Set only after the old batchseqid and tradetype are copied into prebatchseqid
                // and pretradetype, so the previous state is kept.
                bill.set("batchseqid", String.valueOf(serialNumber));
            }

            //（明细流水号）：电票单据唯一ID，
            bill.set("detailseqid", String.valueOf(bill.getPkValue()));

            //前置电票状态
            bill.set("preebstatus", bill.getString("ebstatus"));
            //电票状态 银企传输（查询、交易）中
            bill.set("ebstatus", EbStatus.EB_PROCESSING.getName());
            //交易类型时间
            bill.set("tradetypetime", new Date());
        }
        // Saved in its own new transaction, separate from the status claim above.
        try (TXHandle tx = TX.requiresNew()) {
            TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // All bills share one rollback status and message, because one request covers them
        // together.
        for (NoteResult noteResult: result) {
            noteResult.setStatusCode(EBResultStatusCode.ROLLBACK);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // Same as rollback but with ERROR; no bill data is saved here.
        for (NoteResult noteResult: result) {
            noteResult.setStatusCode(EBResultStatusCode.ERROR);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        logger.info(" resultBody:" + resultBody);

        DraftBillOpResponseBody draftBillOpResponseBody = JSON.parseObject(resultBody, DraftBillOpResponseBody.class);
        List<DraftRecBillNoteDetail> detailList = draftBillOpResponseBody.getDetails();
        // Details are keyed by detailSeqID, which beforeRequest set to each bill's primary key, so
        // each bill finds its own entry by id; duplicate keys keep the first.
        Map<String, DraftRecBillNoteDetail> DraftRecBillNoteDetailMap = detailList.stream().collect(Collectors.toMap(DraftRecBillNoteDetail::getDetailSeqID, Function.identity(), (k1, k2) -> k1));
        Map<Long, NoteResult> noteResultMap = result.stream().collect(Collectors.toMap(NoteResult::getBillId, Function.identity(),(k1, k2) -> k1));
        for (DynamicObject bill : bills) {
            DraftRecBillNoteDetail opInfo = DraftRecBillNoteDetailMap.get(bill.getString("id"));
            if (opInfo == null) {
                NoteResult missing = noteResultMap.get(bill.getLong("id"));
                missing.setStatusCode(EBResultStatusCode.ERROR);
                missing.setErrMsg(ResManager.loadKDString("银企未返回该票据的操作结果。", "EleDraftBillBatchOpServiceImpl_0", "tmc-cdm-business", new Object[0]));
                continue;
            }
            //根据opInfo更新电票字段
            EleDraftBillUpdater.getInstance().operateUpdate(bill, opInfo);
            // Every matched bill is set to wait for a later sync, whatever status the bank
            // reported.
            bill.set("opstatus", DraftBillOpStatusEnum.WAIT_SYNC.getValue());

            // tradetype is overwritten with the stripped op before the checks below read it back.
            bill.set("tradetype", op.replace("_", ""));
            String tradeType = bill.getString("tradetype");
            //大额查询标志 历史持有
            String draftAmount = opInfo.getDraftAmount();
            String oppAmount = opInfo.getOppAmount();
            // Empty amounts count as zero.
            BigDecimal draftAmt = new BigDecimal(EmptyUtil.isEmpty(draftAmount) ? "0" : draftAmount);
            BigDecimal oppAmt = new BigDecimal(EmptyUtil.isEmpty(oppAmount) ? "0" : oppAmount);
            // History hold is set only for endorse, discount or presentment that the bank reported
            // successful with equal amounts. compareTo ignores scale, so 100.00 and 100 match.
            if ((ElcDraftBillOpEnum.NOTEENDORSE.getValue().equals(tradeType) || ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(tradeType) || ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(tradeType))
                    && EbStatus.BANK_SUCCESS.getName().equals(opInfo.getEbStatus())
                    && draftAmt.compareTo(oppAmt) == 0) {
                bill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
            }

            bill.set("backflag", "0");
            if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType) || ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(tradeType)) {
                //签收/拒签时间
                bill.set("signalorrefusetime", new Date());
                //签收/拒签操作人
                bill.set("signalorrefuseoper", RequestContext.get().getCurrUserId());
            }
            logger.info("EleDraftBillOpServiceImpl handleResultBody save success tradetype = {},ebstatus = {}", tradeType, bill.get("ebstatus"));
            // Success here means the response was applied to the bill; the bank outcome itself
            // lives in the updated bill fields.
            noteResultMap.get(bill.getLong("id")).setStatusCode(EBResultStatusCode.SUCCESS);
        }
        //回写应收单据
        List<Long> recBillIds = bills.stream().map(o -> o.getLong("sourceid")).collect(Collectors.toList());
        // Receivable bills come from each electronic bill's sourceid and get the same trade type
        // and a processing status.
        DynamicObject[] recBills = BusinessDataServiceHelper.load(recBillIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
        if (recBills.length > 0) {
            for (DynamicObject recBill: recBills) {
                //交易类型
                recBill.set("tradetype", op.replace("_", ""));
                //电票状态
                recBill.set("ebstatus", EbStatus.EB_PROCESSING.getName());
            }
        }
        // Bills and receivable bills are saved together in one new transaction after all per-bill
        // work is done.
        try (TXHandle tx = TX.requiresNew()) {
            TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
            TmcDataServiceHelper.save(recBills);
        }
    }

    /**
     * The data source gets the same op and bill list, so the request body covers exactly the bills
     * claimed in beforeRequest.
     */
    @Override
    public IEBRequestBuilder getRequestBuilder() {
        //电票操作
        return new EleDraftBillOpRequestBuilder(new EleDraftBillBatchRequestDataSource(op, bills));
    }

    public String getEntityName() {
        return "cdm_electronicbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // Needs a non-empty bill list, since the factory reads the first bill's currency and
        // company.
        return BankLogInfoElcFactory.generateBatchBankLog(bills);
    }

    @Override
    public List<NoteResult> getEBResult() {
        return result;
    }

    public String getServiceUrl() {
        return "/kapi/app/note/notePayable";
    }

    /**
     * 银行目录Id
     */
    public Long getBankCateId() {
        // The bank catalog comes from the first bill's applicant account alone, so the whole batch
        // goes through that one catalog.
        return BankCateHelper.getBankCateId(bills.get(0).getString("applicantacctext"));
    }


}
