/*
 * Scheduled job that rejects audited, bank-sourced sign-deal records whose ticket status is in
 * WAIT_SING. Each record is reloaded in full and rejected with notesigninreject, and receiveop
 * then runs on it with the same options. When the cdm app parameter checksignnotice is on for the
 * record's company, receiveop runs only if signopinion is the reject value or empty; otherwise the
 * task throws. Every failure throws a KDBizException, which ends the run and leaves the remaining
 * records unprocessed until a later run.
 */
package kd.tmc.cdm.business.task.elecdraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.SignOpinionEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

import org.apache.commons.lang3.StringUtils;

/*
* 电票自动拒收任务
* */
public class NoteSignRejectAutoTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(NoteSignRejectAutoTask.class);

    /*
    * 待签收票据状态
    * */
    private static final List<String> WAIT_SING = Arrays.asList(EleDraftBillStatusEnum.ACCEPTANCE.getValue(),
            EleDraftBillStatusEnum.INVOICE.getValue(),
            EleDraftBillStatusEnum.RECITE.getValue(),
            EleDraftBillStatusEnum.PLEDGE.getValue(),
            EleDraftBillStatusEnum.RELEASEPLEDGE.getValue(),
            EleDraftBillStatusEnum.PAYMENT.getValue());

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("电票自动拒收任务开始");

        List<QFilter> qFilterList = new ArrayList<>(4);
        // Unlike the sign-in task, no cirstatus or ebstatus condition is applied here.
        qFilterList.add(new QFilter("ticketstatus", "in", WAIT_SING));
        qFilterList.add(new QFilter("datasource", "=", "bank"));
        qFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));


        // Only ids are loaded here, and each full record is fetched inside the loop.
        DynamicObject[] signBills = BusinessDataServiceHelper.load("cdm_electronic_sign_deal", "id", qFilterList.toArray(new QFilter[0]));

        logger.info("电票自动拒收任务执行数据signBills.length={}", signBills.length);
        if (signBills.length > 0) {

            for (DynamicObject signBill : signBills) {
                logger.info("电票自动拒收任务执行数据id={}", signBill.getPkValue());


                // Reloading with the full entity type makes company and signopinion readable,
                // which the id-only load above does not provide.
                signBill = BusinessDataServiceHelper.loadSingle(signBill.getPkValue(), EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));

                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", "true");
                // The opType value travels with the same option object into both notesigninreject
                // and receiveop.
                operateOption.setVariableValue("opType", ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue());
                OperationResult operationResult = OperationServiceHelper.executeOperate("notesigninreject", "cdm_electronic_sign_deal", new Object[]{signBill.getPkValue()}, operateOption);
                // A failed rejection throws at once, so later records in the array are not handled
                // in this run.
                if (!operationResult.isSuccess()) {
                    logger.info("电票自动拒收任务执行异常：{}", TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                    throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                }

                String appId = AppMetadataCache.getAppInfo("cdm").getId();
                // The parameter is read for each record because the company can differ between
                // records. The cast to boolean throws if the value comes back null or not Boolean.
                boolean checkSignNotice = (boolean) TmcParameterHelper.getAppParameter(appId, signBill.getDynamicObject("company").getLong("id"), "checksignnotice");

                if (checkSignNotice){
                    String signOpinion = signBill.getString("signopinion");
                    // Example: a signopinion equal to the REJECT value, or an empty one, lets
                    // receiveop run. Any other opinion throws with the record id after
                    // notesigninreject has already succeeded.
                    if (SignOpinionEnum.REJECT.getValue().equals(signOpinion)||StringUtils.isEmpty(signOpinion)) {
                        operationResult = OperationServiceHelper.executeOperate("receiveop", "cdm_electronic_sign_deal", new Object[]{signBill.getPkValue()}, operateOption);
                        if (!operationResult.isSuccess()) {
                            logger.info("电票自动拒收任务异常：{}", TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                            throw new KDBizException(String.format(ResManager.loadKDString("电票自动拒收任务异常：%s", "NoteSignRejectAutoTask_1", "tmc-cdm-business", new Object[0]),TmcOperateServiceHelper.decodeErrorMsg(operationResult)));
                        }
                    }else {
                        logger.info("系统参数控制签收通知单拒收时才能拒收票据,id={}",signBill.getLong("id"));
                        throw new KDBizException(String.format(ResManager.loadKDString("系统参数控制签收通知单拒收时才能拒收票据,id=%s", "NoteSignRejectAutoTask_0", "tmc-cdm-business", new Object[0]),signBill.getLong("id")));
                    }
                }else {
                    // With checksignnotice off, receiveop runs whatever the signopinion is.
                    operationResult = OperationServiceHelper.executeOperate("receiveop", "cdm_electronic_sign_deal", new Object[]{signBill.getPkValue()}, operateOption);
                    if (!operationResult.isSuccess()) {
                        logger.info("电票自动拒收任务异常：{}", TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                        throw new KDBizException(String.format(ResManager.loadKDString("电票自动拒收任务异常：%s", "NoteSignRejectAutoTask_1", "tmc-cdm-business", new Object[0]),TmcOperateServiceHelper.decodeErrorMsg(operationResult)));
                    }
                }

            }

            // This line is reached only when every loaded record went through both operations
            // without throwing.
            logger.info("电票自动拒收任务结束");
        }
    }

    @Override
    public boolean isSupportReSchedule() {
        return true;
    }
}
