/*
 * Adjusts the bills produced when trade bill rows are converted for a reject-refund. Source rows
 * are limited to failing ones not yet reject-refunded or repaid. After field mapping, each target
 * bill has its entry statuses cleared and its entries relinked to the draft logs of the source
 * bill. Where those logs lead to split or child logs, the entries are replaced by the resulting
 * sub drafts. Drafts for all entries are loaded once up front and shared across bills, the last
 * entry's draft decides the bill's receive/pay type, and amounts are recalculated only once the
 * entry set is final.
 */
package kd.tmc.cdm.business.convert;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @DESC 商业汇票-拒付退票转换插件
 */
public class TradeBillRejectRefundConvertPlugin extends AbstractConvertPlugIn {
    private static final Log LOGGER = LogFactory.getLog(TradeBillRejectRefundConvertPlugin.class);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        // Only source rows that are not yet reject-refunded, not repaid and in failing status can
        // be converted; the same condition is given both as an expression string and as a QFilter.
        e.setCustFilterExpression(" entryisrejectrefund = false and entryisrepay = false and transtatus = 'failing' ");
        QFilter qFilter = (new QFilter("entryisrejectrefund", "=", false)).and(new QFilter("entryisrepay", "=", false)).and((new QFilter("transtatus", "=", DraftTranStatusEnum.FAILING.getValue())));
        e.getCustQFilters().add(qFilter);
        LOGGER.info(e.getCustQFilters().toString());
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();
        // These are the target bills already built by field mapping, found under the target main
        // entity name.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

        // 加载分录中的草稿
        Object[] idArr = Arrays.stream(billDataEntitys)
                .map(o -> o.getDataEntity().getDynamicObjectCollection("entrys"))
                .flatMap(Collection::stream)
                .map(o -> o.getDynamicObject("draftbill").getPkValue())
                .toArray();
        // Maps each draft primary key to its fully loaded draft; the entry loop reads the
        // receive/pay type from these, and the same objects are saved at the end.
        Map<Object, DynamicObject> draftIdToDraftMap = Arrays.stream(TmcDataServiceHelper.load(idArr, EntityMetadataCache.getDataEntityType("cdm_draftbillf7")))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            //转单源单主键
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Only the first source row is used to find the source bill id, so all rows behind one
            // target bill are taken to share one source bill.
            Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));

            // The source bill is loaded in full because its entries carry the draft-to-log links;
            // building the map below requires each draft to appear only once in those entries, as
            // toMap rejects duplicate keys.
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, getSrcMainType());
            //草稿-日志关系
            Map<Long, Long>
                    draftIdAndBillLogIdMap = sourceBill.getDynamicObjectCollection("entrys").stream()
                    .collect(Collectors.toMap(o -> o.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid")));
            //汇总单数据来源
            String source = targetBill.getString("source");
            long sourceBillId = targetBill.getLong("sourcebillid");
            // Overwritten on every entry, so the bill ends up with the type of its last entry's
            // draft; with no entries it stays empty.
            String rpType = "";
            DynamicObjectCollection entryList = targetBill.getDynamicObjectCollection("entrys");
            // Collects the log ids found for this bill; they decide later which entries are
            // removed and replaced.
            Set<Long> supperBillLogSet = new HashSet<>(8);
            //分录清空业务处理状态，并带上源单据的日志id
            for (DynamicObject entry : entryList) {
                //清空业务处理状态
                entry.set("transtatus", null);
                DynamicObject draftBill = entry.getDynamicObject("draftbill");
                //重新设置日志id
                Long billLogId = draftIdAndBillLogIdMap.get(draftBill.getLong("id"));
                // An entry whose draft has no log in the source bill keeps its mapped billlogid
                // and is never replaced.
                if (EmptyUtil.isNoEmpty(billLogId)) {
                    entry.set("billlogid", billLogId);
                    supperBillLogSet.add(billLogId);
                }
                //取加载后的草稿
                draftBill = draftIdToDraftMap.get(draftBill.getPkValue());
                //取收付类型
                rpType = draftBill.getString("rptype");
            }
            //存在日志时，按拆分情况替换分录
            if (EmptyUtil.isNoEmpty(supperBillLogSet)) {
                QFilter idQf = new QFilter("id", "in", supperBillLogSet);
                //logId结构 1->n 关系 需要从这里拿下级日志
                //日志id、后续拆分子票id、单据状态
                DynamicObject[] draftLogAllArr = BusinessDataServiceHelper.load(
                        "cdm_draftbill_log",
                        "id,issplit,bizstatus,deleteflag,draftid,splitedsubbillid,newchildlogid",
                        new QFilter[]{idQf});
                Set<Long> notLogIdSet = new HashSet<>(8);
                Set<Long> logIdSet = new HashSet<>(8);
                for (DynamicObject draftLog : draftLogAllArr) {
                    //日志是否拆分
                    Boolean isSplit = draftLog.getBoolean("issplit");
                    //新建的子日志id
                    Long newChildLogId = draftLog.getLong("newchildlogid");
                    //日志状态
                    String bizstatus = draftLog.getString("bizstatus");

                    // A split log stands for itself and is reloaded, an unsplit log is followed to
                    // its child when newchildlogid is positive, and an unsplit log without a child
                    // adds nothing and keeps its entry; for example logs 10 (split), 11 (unsplit,
                    // child 25) and 12 (unsplit, child 0) give the set {10, 25}.
                    if (isSplit) {
                        notLogIdSet.add(draftLog.getLong("id"));
                    } else if (!isSplit && EmptyUtil.isNoEmpty(newChildLogId) && newChildLogId > 0) {
                        logIdSet.add(newChildLogId);
                    } else {
                        supperBillLogSet.remove(draftLog.getLong("id"));
                    }
                }

                notLogIdSet.addAll(logIdSet);
                QFilter idQFilter = new QFilter("id", "in", notLogIdSet);
                //最下层日志id
                DynamicObject[] draftLogArr = BusinessDataServiceHelper.load(
                        "cdm_draftbill_log",
                        "id,issplit,bizstatus,deleteflag,draftid,splitedsubbillid,newchildlogid",
                        new QFilter[]{idQFilter});
                // If none of the collected logs loads, the entries are left exactly as mapped.
                if (EmptyUtil.isNoEmpty(draftLogArr)) {
                    // Every entry tied to a collected log id is removed, except one on an unsplit
                    // log without a child: in the example, entries on logs 10 and 11 go, the entry
                    // on log 12 stays, and the new entries come from the split sub drafts
                    // recorded on logs 10 and 25.
                    Map<Long, DynamicObject> logIdAndDyMap = Arrays.stream(draftLogArr).collect(Collectors.toMap(e1 -> e1.getLong("id"), e1 -> e1));

                    //日志id与日志的映射
                    Set<Long> keySet = logIdAndDyMap.keySet();
                    //移除原日志对应的分录
                    entryList.removeIf(o -> supperBillLogSet.contains(o.getLong("billlogid")));
                    //拿拆分后的草稿id封装入分录
                    Set<Long> splitedSubBillIdSet = Arrays.stream(draftLogArr)
                            .map(x -> x.getLong("splitedsubbillid"))
                            .collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(splitedSubBillIdSet)) {
                        DynamicObject[] subDrafts = TmcDataServiceHelper.load(splitedSubBillIdSet.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
                        for (DynamicObject subDraft : subDrafts) {
                            // One new entry is added per sub draft, carrying that draft's amount.
                            DynamicObject newSelectEntry = entryList.addNew();
                            newSelectEntry.set("draftbill", subDraft);
                            newSelectEntry.set("billamt", subDraft.getBigDecimal("amount"));
                            // A sub draft whose rptype is the pay type supplies its drawer
                            // account; any other supplies its bank account.
                            newSelectEntry.set("draftbillacct", ReceivePayTypeEnum.PAYBILL.getValue().equals(subDraft.getString("rptype")) ? subDraft.getDynamicObject("draweraccount") : subDraft.getDynamicObject("bankaccount"));
                        }
                    }
                }
            }
            // These source fields are set to the trade bill here regardless of what field mapping
            // placed in them.
            targetBill.set("rptype", rpType);
            targetBill.set("source", "drafttradebill");
            targetBill.set("sourcebillid", sourceBill.getPkValue());
            targetBill.set("sourcebilltype", "cdm_drafttradebill");
            // Runs last so that it works on the final, rebuilt entry set.
            TradeBillAmountHelper.calcTradeBillAmount(targetBill);
        }
        //保存草稿
        TmcDataServiceHelper.save(draftIdToDraftMap.values().toArray(new DynamicObject[0]));
    }
}
