/*
 * Scheduled job that sends held receivable bills to the pool. It selects audited bills that are
 * registered, held successfully, of the receive type, not paid by endorsement and not yet in a
 * pool, and whose bizdate is on or before a cutoff derived from the lastday parameter. It then
 * runs the intopool operation on them in batches of 1000, with isMustInto set to true. All work
 * happens inside execute, and no state is kept between runs.
 */
package kd.tmc.cdm.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * ClassName: ReceivableBillIntoPoolTask 
 * Description: 在手应收票据到期自动入池sql条件：<br/>
 */
public class ReceivableBillIntoPoolTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(ReceivableBillIntoPoolTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info("在手应收票据到期自动入池扫描开始...");
        List<QFilter> tQFilterList = new ArrayList<>(0);
        tQFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));//单据状态
        tQFilterList.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));//票据状态：在手
        tQFilterList.add(new QFilter("draftbilltranstatus","=","success"));//登记成功
        tQFilterList.add(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));// 收付类型：收票
        tQFilterList.add(new QFilter("isendorsepay", "=", "0"));// 是否背书支付：否
        // The filters in the list are combined with AND, while this one matches billpool equal to
        // 0 or null, so bills with no pool at all are included.
        tQFilterList.add(new QFilter("billpool","=",0).or(QFilter.isNull("billpool")));

        //取“系统参数(计划任务)”中的lastday 提前day天，默认30天
        int tLastDay = 30;
        // The default of 30 is replaced only when lastday is present and parses as an int. A value
        // such as "abc" makes parseInt throw, the message is logged and tLastDay stays 30.
        if (paramMap != null && !paramMap.isEmpty()){
            Object lastday = paramMap.get("lastday");
            logger.info("参数 lastday："+lastday);
            if (EmptyUtil.isNoEmpty(lastday)){
                try {
                    tLastDay = Integer.parseInt(lastday.toString());
                }catch (Exception e){
                    logger.info(e.getMessage());
                }
            }
        }

        // 推算lastday日期下的到期票据
        Date today = DateUtils.getLastDay(new Date(),tLastDay);
        // Because the operator is <=, a bill whose bizdate equals the formatted cutoff is
        // included.
        tQFilterList.add(new QFilter("bizdate", "<=", DateUtils.getDataFormat(today, false)));//单据日期 <=

        DynamicObjectCollection receivablebill = QueryServiceHelper.query("cdm_receivablebill", "id",
                tQFilterList.toArray(new QFilter[0]));

        if (receivablebill != null && receivablebill.size() > 0){
            //较大量数据分批次处理，1000条一个批次
            List<Long> ids = receivablebill.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            // Guava partition yields consecutive sublists of at most 1000, so 2500 ids give
            // batches of 1000, 1000 and 500.
            List<List<Long>> groupedIds = Lists.partition(ids, 1000);
            Exception failure = null;
            for (List<Long> groupedId : groupedIds) {
                try {
                    OperateOption operate = OperateOption.create();
                    operate.setVariableValue("isMustInto", Boolean.TRUE.toString());
                    TmcOperateServiceHelper.execOperate("intopool", "cdm_receivablebill", groupedId.toArray(), operate);
                }catch (Exception e){
                    // Each batch has its own try, so an exception in one batch is logged and the
                    // later batches still run. Those bills are selected again on a later run while
                    // they still match the filters.
                    logger.error(e.getMessage(), e);
                    if (failure == null) {
                        failure = e;
                    }
                }
            }
            if (failure != null) {
                throw failure instanceof RuntimeException ? (RuntimeException) failure : new RuntimeException(failure);
            }
        }
        logger.info("在手应收票据到期自动入池处理结束...");
    }

    @Override
    public boolean isSupportReSchedule() {
        return true;
    }
}
