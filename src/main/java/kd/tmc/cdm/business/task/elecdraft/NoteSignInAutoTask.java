/*
 * Scheduled job that signs audited, bank-sourced sign-deal records that are waiting for signature
 * and have no signature status yet. A record waits for signature when its ticket status is in
 * WAIT_SING or its circulation status is TF0101. All matching ids go to one notesignin call with
 * ishasright set. Any failure is logged and rethrown as a KDBizException, which fails the
 * scheduled run.
 */
package kd.tmc.cdm.business.task.elecdraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/*
* 电票自动签收任务
* */
public class NoteSignInAutoTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(NoteSignInAutoTask.class);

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
        logger.info("电票自动签收任务开始");

        List<QFilter> qFilterList = new ArrayList<>(4);
        // Through the OR with cirstatus TF0101, a record can qualify even when its ticket status
        // is outside WAIT_SING.
        qFilterList.add(new QFilter("ticketstatus", "in", WAIT_SING).or(new QFilter("cirstatus", "=", EleDraftCirStatusEnum.TF0101.getValue())));
        qFilterList.add(new QFilter("datasource", "=", "bank"));
        // This matches ebstatus stored either as null or as a single space, and both count as not
        // yet signed.
        qFilterList.add(new QFilter("ebstatus", "is null", null).or(new QFilter("ebstatus","="," ")));//签章状态为空


        qFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));


        DynamicObjectCollection signBills = QueryServiceHelper.query("cdm_electronic_sign_deal", "id,company,signopinion", qFilterList.toArray(new QFilter[0]));

        logger.info("电票自动签收任务执行数据signBills.length={}", signBills.size());
        if (signBills.size() > 0) {

            Object[] pkValues = signBills.stream().map((e) -> e.getLong("id")).toArray();
            logger.info("电票自动签收任务执行数据id={}", Arrays.toString(pkValues));
            OperateOption operateOption = OperateOption.create();
            // The option variable ishasright is set to the string true once for the whole batch.
            operateOption.setVariableValue("ishasright", "true");
            OperationResult operationResult = TmcOperateServiceHelper.executeOperate("notesignin", "cdm_electronic_sign_deal", pkValues, operateOption);
            // Any failure in the batch is decoded, logged and thrown. The succeeded ids are logged
            // only when the result is a success.
            if (!operationResult.isSuccess()) {
                logger.info(String.format("电票自动签收任务执行异常：%s", TmcOperateServiceHelper.decodeErrorMsg(operationResult)));
                throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(operationResult));
            }
            logger.info("电票自动签收任务执行成功，成功id={}", operationResult.getSuccessPkIds().toString());
            // Both the success message and the end message are logged only when at least one
            // record was found.
            logger.info("电票自动签收任务结束");
        }
    }

    @Override
    public boolean isSupportReSchedule() {
        return true;
    }
}
