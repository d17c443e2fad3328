/*
 * Scheduled job that re-runs draftinfoupdate on held electronic receipt records. A record
 * qualifies when backinfoseries is 0, serieschecktimes is below the configured limit and
 * seriescheckdate is after a start time. Each record gets its own operation call, so one failure
 * does not stop the rest. Each success increments the record's serieschecktimes, and all
 * incremented records are saved together at the end. That counter is what finally drops a record
 * out of the filter.
 */
package kd.tmc.cdm.business.task.elecdraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 票据查询-电票回写-系列动作核查任务
 */
public class ElcDraftBackInfoSeriesCheckTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(ElcDraftBackInfoSeriesCheckTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> map) throws KDException {
        logger.info("ElcDraftBackInfoSeriesCheckTask start!");
        /*
         *Judgement of task trigger condition parameters
         */
        if (null == map) {
            logger.info("ElcDraftBackInfoSeriesCheckTask start,paramMap empty,stop execute!");
            return;
        }
        Object seriesCheckTimes = map.get("serieschecktimes");
        // When serieschecktimes is missing or empty, nothing is loaded or changed. A value that is
        // not an integer makes parseInt throw out of execute.
        if (ObjectUtils.isNotEmpty(seriesCheckTimes)) {
            QFilter eleRecQFilter = new QFilter("backinfoseries", "=", "0");
            eleRecQFilter.and("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue());
            // Example: with the limit set to 3, a record that succeeds on three runs reaches a
            // count of 3 and no longer matches < 3.
            eleRecQFilter.and("serieschecktimes", "<", Integer.parseInt(seriesCheckTimes.toString()));
            //核查日期起点，未配置时默认2023-05-01 00:00:00
            Object seriesCheckDate = map.get("seriescheckdate");
            // A configured seriescheckdate is parsed with the pattern yyyy-MM-dd HH:mm:ss. Without
            // one, a fixed default start time is used.
            if (ObjectUtils.isNotEmpty(seriesCheckDate)) {
                eleRecQFilter.and("seriescheckdate", ">", DateUtils.stringToDate(seriesCheckDate.toString(), "yyyy-MM-dd HH:mm:ss"));
            }else {
                eleRecQFilter.and("seriescheckdate", ">", DateUtils.stringToDate("2023-05-01 00:00:00", "yyyy-MM-dd HH:mm:ss"));
            }
            /*
             *Load electronic receipt data
             */
            DynamicObject[] electRecBills = BusinessDataServiceHelper.load("cdm_electronic_rec_deal", "id,serieschecktimes", new QFilter[]{eleRecQFilter});
            logger.info("ElcDraftBackInfoSeriesCheckTask execute electRecBills.length = {}", electRecBills.length);
            if (electRecBills.length <= 0) {
                return;
            }
            Object[] pkIds = Arrays.stream(electRecBills).map((e) -> e.getLong("id")).toArray();
            logger.info("ElcDraftBackInfoSeriesCheckTask execute lectRecBills.pkIds = {}", Arrays.toString(pkIds));
            /*
             *Execute operation draftinfoupdate for each bill
             */
            List<DynamicObject> needUpdateList = new ArrayList<>(16);
            for (DynamicObject electRecBill : electRecBills) {
                Object[] pkValue = {electRecBill.getPkValue()};
                // The WithoutThrow variant reports failure in the result instead of throwing. A
                // failed record is therefore neither counted nor saved, and it stays eligible for
                // the next run.
                OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("draftinfoupdate", "cdm_electronic_rec_deal", pkValue, OperateOption.create());
                if (operationResult.isSuccess()){
                    electRecBill.set("serieschecktimes",electRecBill.getInt("serieschecktimes")+1);
                    needUpdateList.add(electRecBill);
                }
            }
            logger.info("ElcDraftBackInfoSeriesCheckTask execute needUpdateList.size = {}", needUpdateList.size());
            /*
             *Save Electronic Receipt Data
             */
            if (EmptyUtil.isNoEmpty(needUpdateList)) {
                // One save writes every incremented counter, and records that failed keep their
                // old count.
                SaveServiceHelper.save(needUpdateList.toArray(new DynamicObject[0]));
            }
        } else {
            logger.info("ElcDraftBackInfoSeriesCheckTask execute serieschecktimes empty");
        }
        logger.info("ElcDraftBackInfoSeriesCheckTask execute end");
    }

    @Override
    public boolean isSupportReSchedule() {
        return true;
    }
}
