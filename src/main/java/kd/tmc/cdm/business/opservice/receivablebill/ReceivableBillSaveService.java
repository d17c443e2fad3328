/*
 * Fills in defaults on receivable draft bills before they are saved, and after the save links each
 * bill back to the cas_recbill it came from. process runs over every bill to set the amount,
 * status, bank numbers, code info and circulation status. beforeCommit, only when the operation
 * variable fromdraftschedule is "Y", clears pool and lock fields on the bills named by
 * sourcedraft. afterProcess loads the cas_recbill records named by sourcebillid for bills whose
 * source is "cas" and passes each bill to genReceivingrec. genReceivingrec either patches paid
 * records into a shared list that is saved at the end, or runs the receivingrec operation on the
 * rest.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReceivableBillSaveService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(ReceivableBillSaveService.class);

    //生成收款单需要获取的信息
    @Override
    public List<String> getSelector(){
        // Keys of the bill fields loaded for this operation, including draftbilltype.billmedium
        // read in process and the releatedcasbillentrys columns, given as entry.field paths.
        List<String> sic = new ArrayList<>(17);
        sic.add("draftbillno");
        sic.add("draftbilltype");
        sic.add("draftbilltype.billmedium");
        sic.add("elccirculatestatus");
        sic.add("source");
        sic.add("id");
        sic.add("sourcebillid");
        sic.add("locksourcebilltype");
        sic.add("locksourcebillid");
        sic.add("amount");
        sic.add("supperbillamount");
        sic.add("draftbillstatus");
        sic.add("isfromequalspilt");
        sic.add("isequalbill");
        sic.add("euqaldifferetype");
        sic.add("supperbillid");
        sic.add("draftbilltranstatus");
        sic.add("subbillrange");
        sic.add("billidentitycode");
        sic.add("originalsubbillamount");
        sic.add("originalsubbillrang");
        sic.add("availableamount");
        sic.add("lockedamount");
        sic.add("usedamount");
        sic.add("issuedate");
        sic.add("draftbillexpiredate");
        sic.add("draftbilltype");
        sic.add("receiverbankno");
        sic.add("receiverbank");
        sic.add("accepterbankno");
        sic.add("accepterbank");
        sic.add("deliveropenbanknum");
        sic.add("deliveropenbank");
        sic.add("drawerbankno");
        sic.add("drawerbank");
        sic.add("billtype");
        sic.add("drawerbank");
        sic.add("billno");
        sic.add("releatedcasbillentrys");
        sic.add("releatedcasbillentrys.rel_billtype");
        sic.add("releatedcasbillentrys.rel_billno");
        sic.add("releatedcasbillentrys.rel_billid");
        sic.add("releatedcasbillentrys.rel_bizdate");
        sic.add("releatedcasbillentrys.rel_billamount");
        sic.add("releatedcasbillentrys.rel_createtime");
        sic.add("releatedcasbillentrys.rel_modifytime");
        sic.add("releatedcasbillentrys.rel_isrefuse");
        return sic;
    }

    //保存前补全票据金额、状态、银行及号码信息
    public void process(DynamicObject[] dataEntities) throws KDException {
        // A null or empty array skips all work.
        if (EmptyUtil.isNoEmpty(dataEntities)) {
            // Operation variables are read once and shared by every bill for the bank-number fill.
            Map<String, String> operationVariable = getOperationVariable();
            for (DynamicObject bill : dataEntities) {

                BigDecimal billAmount = bill.getBigDecimal("supperbillamount");
                //票据金额
                BigDecimal amount = bill.getBigDecimal("amount");
                // supperbillamount falls back to amount when empty; for example, amount 5000 with
                // no supperbillamount leaves 5000 in both fields.
                if (EmptyUtil.isEmpty(billAmount)) {
                    bill.set("supperbillamount", amount);
                }
                //处理多拆多新增的票据
                if (bill.getBoolean("isfromequalspilt")) {
                    // Only bills that are both from the split and marked isequalbill get a status,
                    // and an empty result from DraftHelper.tradeTypeStatus leaves draftbillstatus
                    // unchanged.
                    if (bill.getBoolean("isequalbill")) {
                        String euqaldifferetype = bill.getString("euqaldifferetype");
                        String tradeTypeStatus = DraftHelper.tradeTypeStatus(euqaldifferetype);
                        if (EmptyUtil.isNoEmpty(tradeTypeStatus)) {
                            bill.set("draftbillstatus", tradeTypeStatus);
                        }
                    }
                }
                //填充bank信息
                DraftHelper.fillBankNoForImport(operationVariable, bill);

                //设置票据相关号码信息
                boolean isExsit = bill.getDataEntityState().getFromDatabase();
                // isExsit is true when the bill was loaded from the database, so setBillCodeinfo
                // can tell an existing bill from a new one.
                DraftHelper.setBillCodeinfo(bill, isExsit);

                //如果是电票，默认设置流通状态
                String elccirculatestatus = bill.getString("elccirculatestatus");
                // An existing elccirculatestatus is never overwritten; only an empty one gets
                // TF0301, and only when the bill type's billmedium is "2".
                if (EmptyUtil.isEmpty(elccirculatestatus)) {
                    // draftbilltype must be set here, since its billmedium is read without a null
                    // check.
                    DynamicObject draftbilltype = bill.getDynamicObject("draftbilltype");
                    String billmedium = draftbilltype.getString("billmedium");
                    if ("2".equals(billmedium)) {
                        bill.set("elccirculatestatus", "TF0301");
                    }
                }
            }
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // Parent commit work runs before the source-bill reset below.
        super.beforeCommit(dataEntities);
        Map<String,String> variables = getOperationVariable();
        // Only saves started with fromdraftschedule = "Y" touch source bills; other saves pass
        // through unchanged.
        if("Y".equals(variables.get("fromdraftschedule"))){
            //清除源单收款票据的进池、锁定等信息
            Set<Long> sourceDraftIds = Arrays.stream(dataEntities).filter(o -> o.getLong("sourcedraft") > 0L).
                    map(o -> o.getLong("sourcedraft")).collect(Collectors.toSet());
            // sourcedraft values of 0 or less are dropped, and the Set removes duplicates, so a
            // source shared by two bills is loaded once.
            QFilter sourceDraftFilter = new QFilter("id", "in", sourceDraftIds);
            // Only the pool and lock fields are loaded, so the update below works on these fields.
            DynamicObject[] origDraftBills = TmcDataServiceHelper.load("cdm_receivablebill",
                    "billpool,intopooltime,poollockstatus,poollockorg,poollocktime,isendorsepay,locksourcebillid,locksourcebilltype",
                    new QFilter[]{sourceDraftFilter});
            // Each source bill loses its pool, pool-lock and lock-source links; isendorsepay is
            // reset to "0" rather than null.
            for(DynamicObject origDraftBill:origDraftBills){
                origDraftBill.set("billpool",null);
                origDraftBill.set("intopooltime",null);
                origDraftBill.set("poollockstatus",null);
                origDraftBill.set("poollockorg",null);
                origDraftBill.set("poollocktime",null);
                origDraftBill.set("isendorsepay","0");
                origDraftBill.set("locksourcebillid",null);
                origDraftBill.set("locksourcebilltype",null);
            }
            // One batch update writes all cleared source bills.
            SaveServiceHelper.update(origDraftBills);
        }
    }

    //收款执行完后
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {

        //关联的收款的id
        Set<Long> casIds = Arrays.stream(dataEntities)
                .filter(data1 -> "cas".equals(data1.getString("source")) && EmptyUtil.isNoEmpty(data1.getString("sourcebillid")))
                .map(data1 -> data1.getLong("sourcebillid"))
                .collect(Collectors.toSet());

        // Nothing is loaded or saved when no bill came from "cas" with a sourcebillid.
        if (!casIds.isEmpty()) {
            // 获得对应的收款单集合
            DynamicObject[] recBills = TmcDataServiceHelper.load(
                    "cas_recbill",
                    "id,billstatus,billno,bizdate,actrecamt,settletnumber,draftbill,cas_draftinfo,cas_draftinfo.transamount,cas_draftinfo.recbillcurrency,cas_draftinfo.draftbillinfo",
                    new QFilter[]{new QFilter("id", "in", casIds)});
            // Grouping by id gives each cas_recbill id a list, which genReceivingrec looks up by
            // the bill's sourcebillid.
            Map<Long, List<DynamicObject>> recBillMap = Arrays.stream(recBills).collect(Collectors.groupingBy(s -> s.getLong("id")));

            // Collects paid cas_recbill records that genReceivingrec patched, so they are saved
            // once after the loop.
            List<DynamicObject> casUpdateDyns = new ArrayList<>(16);

            for (DynamicObject data : dataEntities) {
                String src = data.getString("source");
                Long sourceBillid = data.getLong("sourcebillid");
                // Same condition as the casIds filter, so every bill handled here had its
                // cas_recbill requested; a record that was not found is handled by genReceivingrec
                // returning early.
                if (!EmptyUtil.isEmpty(sourceBillid) && "cas".equals(src)) {
                    //向收款单生成收款记录
                    genReceivingrec(casUpdateDyns, sourceBillid, data, recBillMap);

                    //票据新增关联收款单分录
                    Set<DynamicObject> billSet = new HashSet<>(1);
                    // The bill goes into a one-element set because updateDratBillCasEntry takes a
                    // set; the "add" call with the cas_recbill id returns the objects to save, and
                    // they are saved at once for each bill.
                    billSet.add(data);
                    Set<DynamicObject> needUpdateDySet = DraftHelper.updateDratBillCasEntry(billSet, "cas_recbill", "add", sourceBillid);
                    if (EmptyUtil.isNoEmpty(needUpdateDySet)) {
                        SaveServiceHelper.save(needUpdateDySet.toArray(new DynamicObject[0]));
                    }
                }
            }
            // Paid cas_recbill records are saved together here, after every bill has been handled.
            if (!casUpdateDyns.isEmpty()) {
                logger.info("casUpdateDyns size:" + casUpdateDyns.size());
                SaveServiceHelper.save(casUpdateDyns.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 已收款的收款单补充票据信息，其余收款单执行生成收款记录操作
     */
    public void genReceivingrec(List<DynamicObject> casUpdateDyns, Long sourceBillId, DynamicObject cdmRecBill, Map<Long, List<DynamicObject>> recBillMap) {
        // Work runs inside the handle from TX.requiresNew, which try-with-resources closes on
        // every exit, including the early return.
        try(TXHandle tx = TX.requiresNew()) {
            // draftbillno holds the bill's id as a string; it is passed on as the draftbillno and
            // draftids variables of receivingrec.
            String draftbillno = cdmRecBill.getString("id");
            String draftbillnoStr = cdmRecBill.getString("draftbillno");
            BigDecimal amount = cdmRecBill.getBigDecimal("amount");
            DynamicObject currency = cdmRecBill.getDynamicObject("currency");

            //找到对应的收款单
            List<DynamicObject> recBills = recBillMap.get(sourceBillId);
            // No loaded cas_recbill for this sourcebillid means there is nothing to do.
            if (EmptyUtil.isEmpty(recBills)) {
                return;
            }

            List<Long> ids = new ArrayList<>(16);
            for (DynamicObject recBill : recBills) {
                //已付款的收款单，更新收款单上票号字段及票据信息
                if (BillStatusEnum.PAYED.getValue().equals(recBill.getString("billstatus"))) {
                    recBill.set("settletnumber", draftbillnoStr);

                    // 更新一对多的票据信息
                    DynamicObjectCollection draftBills = recBill.getDynamicObjectCollection("draftbill");
                    // 已经存在了
                    boolean exists = draftBills.stream().anyMatch(d -> String.valueOf(cdmRecBill.getPkValue()).equals(String.valueOf(d.get("fbasedataid_id"))));
                    if (!exists) {
                        // The new draftbill entry points to this bill through both the object and its
                        // pk in fbasedataid_id.
                        DynamicObject payEntry = draftBills.addNew();
                        payEntry.set("fbasedataid", cdmRecBill);
                        payEntry.set("fbasedataid_id", cdmRecBill.getPkValue());
                    }

                    //收款单一对多票据内容
                    DynamicObjectCollection draftInfoEntries = recBill.getDynamicObjectCollection("cas_draftinfo");
                    // Collects the draftbillinfo pks already on cas_draftinfo so the same bill is
                    // not added twice; every existing row must have draftbillinfo set.
                    Set<Object> draftIdSet = draftInfoEntries.stream().map(draft -> draft.getDynamicObject("draftbillinfo").getPkValue()).collect(Collectors.toSet());
                    if (!draftIdSet.contains(cdmRecBill.getPkValue())) {
                        DynamicObject cas_draftinfo = draftInfoEntries.addNew();
                        // The new row carries the bill's amount and currency, so a 5000 bill adds
                        // transamount 5000.
                        cas_draftinfo.set("transamount", amount);
                        cas_draftinfo.set("recbillcurrency", currency);
                        cas_draftinfo.set("draftbillinfo", cdmRecBill);
                    }
                    // Only records that reach this point are saved by afterProcess.
                    if (!casUpdateDyns.contains(recBill)) {
                        casUpdateDyns.add(recBill);
                    }
                } else {
                    //生成收款记录
                    ids.add(recBill.getLong("id"));
                }
            }

            // All unpaid records of this bill go through one receivingrec call, with
            // isfromdraftbill "y" and the bill id passed both alone and as a one-element JSON
            // array.
            if (!ids.isEmpty()) {
                OperateOption create = OperateOption.create();
                create.setVariableValue("isfromdraftbill", "y");
                create.setVariableValue("draftbillno", draftbillno);
                create.setVariableValue("draftids", JSON.toJSONString(Collections.singletonList(draftbillno)));
                //生成收款记录
                TmcOperateServiceHelper.execOperate("receivingrec", "cas_recbill", ids.toArray(), create);
            }
        }
    }
}
