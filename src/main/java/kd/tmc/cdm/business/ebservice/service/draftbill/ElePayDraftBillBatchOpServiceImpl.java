/*
 * Sends one batch operation on payable electronic draft bills to the bank and tracks the outcome
 * bill by bill. The constructor pre-creates one NoteResult per bill, keyed by bill id.
 * beforeRequest must run before the request is sent. It marks the bills as processing in the
 * database, refuses the batch if any bill is already processing, and stamps a shared batch serial
 * number and a per-bill detail id. handleResultBody matches the bank's details back to the bills
 * through that detail id and marks each bill successful. rollback and handleEBException mark every
 * bill instead.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftPayBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.ElePayDraftBillOpRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.errorcode.DraftTradeCode;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.exception.EBBizException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillOpResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * @Description 票据批量操作
 */
public class ElePayDraftBillBatchOpServiceImpl implements IEBService<List<NoteResult>> {

    private final static Log logger = LogFactory.getLog(ElePayDraftBillBatchOpServiceImpl.class);


    private final List<DynamicObject> bills;

    /**
     * The operation code is passed unchanged to the request builder. With underscores removed, it
     * is also the trade type stored on each bill and compared with ElcDraftBillOpEnum values.
     */
    private final String op;

    private final List<NoteResult> result;


    public ElePayDraftBillBatchOpServiceImpl(String op, List<DynamicObject> bills) {
        this.bills = bills;
        this.op = op;
        // One result per bill, in bill order, carrying only the bill id until a callback sets its
        // status; getEBResult returns this same list.
        this.result = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            NoteResult noteResult = new NoteResult();
            noteResult.setBillId(bill.getLong("id"));
            result.add(noteResult);
        }
    }


    public boolean validate() {
        return true;
    }

    public void beforeRequest() {

        try (TXHandle tx = TX.requiresNew()) {
            // Underscores are stripped, so an op such as "a_b" becomes the trade type "ab".
            String tradeType = op.replace("_", "");
            List<Long> idList = bills.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            // Only bills whose ebstatus is not already processing are touched. The ids are written
            // into the IN list, while the time and the status are bound parameters.
            String sSQL = "update t_cdm_electronicbill set fmodifytime = ? where fid in " +
                    "(select fid from t_cdm_electronicbill_e where febstatus <> ? and fid in (" + TmcBusinessBaseHelper.idListToString(idList) + "))";
            int[] execBatch = DB.executeBatch(DBRouteConst.TMC, sSQL, Collections.singletonList(new Object[]{new Date(), EbStatus.EB_PROCESSING.getName()}));

            // With one parameter set, the batch returns one count: the rows updated. If one bill
            // of three is already processing, the count is 2, not 3, and the exception stops the
            // batch before any bill field is changed.
            if (execBatch.length < 1 || execBatch[0] != bills.size()) {
                throw new EBBizException(new DraftTradeCode().CDM_UPDATE_SQL_EXCEPTION());
            }
            // One global id is shared by every bill in this batch as its batchseqid.
            long serialNumber = DBServiceHelper.genGlobalLongId();
            for (DynamicObject bill : bills) {
                bill.set("prebatchseqid", bill.getString("batchseqid"));
                boolean emptyBatchId = StringUtils.isEmpty(bill.getString("batchseqid"));
                // The previous trade type is kept only for a bill that already belonged to a
                // batch.
                if (!emptyBatchId) {
                    String tradeTypeStr = bill.getString("tradetype");
                    bill.set("pretradetype", tradeTypeStr);
                }
                // Any op with characters other than underscores gives a non-empty trade type and
                // so a new batch id. detailseqid is set to the bill's primary key so
                // handleResultBody can match reply details back to the bill.
                if (emptyBatchId || StringUtils.isNotEmpty(tradeType)) {
                    bill.set("batchseqid", serialNumber);
                    bill.set("detailseqid", bill.getPkValue());
                }

                String noteStatus = bill.getString("notestatus");
                String cirStatus = bill.getString("cirstatus");

                // This runs before tradetype is overwritten below, so the operation-code helper
                // still sees the bill's previous trade type.
                if (ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(tradeType) || ElcDraftBillOpEnum.REMITCANCLE.getValue().equals(tradeType)) {
                    String operationCode = getRemitRevocationOperationCode(noteStatus, cirStatus, bill);
                    bill.set("operationcode", operationCode);
                }
                bill.set("tradetype", tradeType);
                // The old status is kept before the bill is set to processing; the processing
                // status is what the SQL guard checks on later calls.
                bill.set("preebstatus", bill.getString("ebstatus"));
                bill.set("ebstatus", EbStatus.EB_PROCESSING.getName());
                bill.set("tradetypetime", new Date());
                bill.set("backflag", "0");

            }
            TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Every bill gets the same status and message, because the batch is sent as a single
        // request.
        for (NoteResult noteResult : result) {
            noteResult.setStatusCode(EBResultStatusCode.ROLLBACK);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        for (NoteResult noteResult : result) {
            noteResult.setStatusCode(EBResultStatusCode.ERROR);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        logger.info(" resultBody:" + resultBody);
        DraftPayBillOpResponseBody draftBillOpResponseBody = JSON.parseObject(resultBody, DraftPayBillOpResponseBody.class);
        List<DraftPayBillNoteDetail> detailList = draftBillOpResponseBody.getDetails();
        // Reply details are indexed by detail sequence id; if the reply repeats an id, the first
        // entry is kept.
        Map<String, DraftPayBillNoteDetail> DraftPayBillNoteDetailMap = detailList.stream()
                .collect(Collectors.toMap(DraftPayBillNoteDetail::getDetailSeqID, Function.identity(), (k1, k2) -> k1));
        Map<Long, NoteResult> noteResultMap = result.stream()
                .collect(Collectors.toMap(NoteResult::getBillId, Function.identity(), (k1, k2) -> k1));
        try (TXHandle tx = TX.requiresNew()) {
            for (DynamicObject bill : bills) {
                // Looks up the reply detail by the detailseqid that beforeRequest assigned, so
                // beforeRequest must have run on these same objects.
                DraftPayBillNoteDetail opInfo = DraftPayBillNoteDetailMap.get(bill.getString("detailseqid"));

                EleDraftPayBillUpdater.getInstance().operateUpdate(bill, opInfo);
                // After the update, each bill waits for sync and its result is marked SUCCESS; all
                // bills are then saved together in one new transaction.
                bill.set("opstatus", DraftBillOpStatusEnum.WAIT_SYNC.getValue());
                noteResultMap.get(bill.getLong("id")).setStatusCode(EBResultStatusCode.SUCCESS);
            }
            TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {

        return new ElePayDraftBillOpRequestBuilder(new EleDraftBillBatchRequestDataSource(op, bills));
    }

    public String getEntityName() {
        return "cdm_electronicbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoElcFactory.generateBatchBankLog(bills);
    }

    @Override
    public List<NoteResult> getEBResult() {
        return result;
    }

    public String getServiceUrl() {
        return "/kapi/app/note/notePayable";
    }

    public Long getBankCateId() {
        // The first bill's applicant account decides the bank category for the whole batch, so the
        // list must not be empty.
        return BankCateHelper.getBankCateId(bills.get(0).getString("applicantacctext"));
    }


    /**
     * Maps note status and circulation status to a code: CS01 with TF0101 gives "01", CS01 with
     * TF0302 or CS02 with TF0101 gives "02", and CS02 with TF0302 gives "03". Any other pair gives
     * "40" when the bill's stored trade type matches no ElcDraftBillOpEnum value, and an empty
     * string otherwise.
     */
    private String getRemitRevocationOperationCode(String noteStatus, String cirStatus, DynamicObject bill) {
        String operationCode = "";
        if (EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus) && EleDraftCirStatusEnum.TF0101.getValue().equals(cirStatus)) {
            operationCode = "01";
        } else if (EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus) && EleDraftCirStatusEnum.TF0302.getValue().equals(cirStatus)) {
            operationCode = "02";
        } else if (EleDraftNoteStatusEnum.CS02.getValue().equals(noteStatus) && EleDraftCirStatusEnum.TF0101.getValue().equals(cirStatus)) {
            operationCode = "02";
        } else if (EleDraftNoteStatusEnum.CS02.getValue().equals(noteStatus) && EleDraftCirStatusEnum.TF0302.getValue().equals(cirStatus)) {
            operationCode = "03";
        } else if (ElcDraftBillOpEnum.getByValue(bill.getString("tradetype")) == null) {
            operationCode = "40";
        }
        return operationCode;
    }
}
