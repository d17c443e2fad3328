/*
 * Scheduled job that selects electronic-tagged draft trade bills whose header draftbilltranstatus
 * is not success while entrys.transtatus is success. It runs syncebstatus on all of them in one
 * call, and a failed result is only logged, so the task never fails on it.
 */
package kd.tmc.cdm.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * ClassName: TradeBillSyncEbStatusTask
 * Description: 同步交易单据的电票状态
 */
public class TradeBillSyncEbStatusTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(TradeBillSyncEbStatusTask.class);
    /**
     * 调度参数，不处理
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        /* 
         * 电票标签：已关联 
         * and 分录行中的电票状态=出票已登记 
         * and 单据中的 电票状态 != 已登记
         * */
        logger.info("TradeBillSyncEbStatusTask.execute do");
        // The three filters are combined with AND, so each run retries only bills whose header
        // status still differs from success.
        QFilter[] flterList = new QFilter[] {
                new QFilter("draftbilltranstatus","!=","success"),
                new QFilter("entrys.transtatus","=","success"),
                new QFilter("electag","=", Boolean.TRUE)
        };
        DynamicObjectCollection tradeBill = QueryServiceHelper.query("cdm_drafttradebill", "id", flterList); 
        if (tradeBill.size() > 0) {
            // All ids go to a single operation call with default options. The stream's toArray
            // already yields the Object[] the call takes.
            OperationResult operationResult = OperationServiceHelper.executeOperate("syncebstatus", "cdm_drafttradebill",
                tradeBill.stream().map(v->v.getLong("id")).toArray(), 
                OperateOption.create());
            // Only the overall message is logged, and execute returns normally in both cases.
            if (!operationResult.isSuccess()){
                logger.info(operationResult.getMessage());
            }
        }
        logger.info("TradeBillSyncEbStatusTask.execute done");
    }

    @Override
    public boolean isSupportReSchedule() {
        return true;
    }
}
