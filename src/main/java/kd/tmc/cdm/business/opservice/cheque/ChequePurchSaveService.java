/*
 * Saves cheque purchase bills by expanding each one into one record per cheque number generated
 * from its code rule, start number and replacement character. Every record copies the purchase
 * header fields, gets status "0", the current user and time, and a shared batch number. The
 * incoming bill itself can take the first number, while every other number goes into a new
 * cdm_cheque_purch object; those new objects are collected across all bills and saved together at
 * the end. Arrays of any other entity type are ignored.
 */
package kd.tmc.cdm.business.opservice.cheque;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.helper.ChequeHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 支票采购-保存，按票号规则批量生成支票
 */
public class ChequePurchSaveService extends AbstractTmcBizOppService {
  /**
   * Logs the batch number, generated cheque numbers and end of processing.
   */
  private static final Log logger = LogFactory.getLog(ChequePurchSaveService.class);

  @Override
  public List<String> getSelector() {
    // Header fields copied onto every generated cheque record.
    List<String> sic = new ArrayList<>(10);
    sic.add("org");
    sic.add("currency");
    sic.add("accountbank");
    sic.add("billtype");
    sic.add("purchase");
    sic.add("coderule");
    sic.add("startno");
    sic.add("amount");
    sic.add("replacechar");
    sic.add("purchdate");
    sic.add("billno");
    sic.add("batchno");
    return sic;
  }

  public void process(DynamicObject[] dataEntities) throws KDException {
    // The entity type is read from the first element; for a null or empty array the name stays
    // empty and nothing is processed.
    String entityName = "";
    if(EmptyUtil.isNoEmpty(dataEntities)){
      entityName = dataEntities[0].getDynamicObjectType().getName();
    }
    // 仅处理支票采购单
    if ("cdm_cheque_purch".equals(entityName)) {
      // The first bill's amount only sizes the list initially; the list grows as more bills are
      // expanded.
      List<DynamicObject> newList = new ArrayList<>((dataEntities[0].getInt("amount")));
      for (DynamicObject dataEntity: dataEntities) {
        String batchNo = dataEntity.getString("batchno");
        String codeRule = dataEntity.getString("coderule");
        String startNo = dataEntity.getString("startno");
        String replaceChar = dataEntity.getString("replacechar");
        int amount = dataEntity.getInt("amount");
        // A bill without a batch number gets a new one from ChequeHelper, shared by all cheques
        // generated from that bill.
        if (EmptyUtil.isEmpty(batchNo)) {
          batchNo = ChequeHelper.createBatchNo();
        }
        // Produces the cheque numbers from the purchase amount, code rule, start number and
        // replacement character.
        List<String> chequeNoList = ChequeHelper.createNosBy(amount, codeRule, startNo, replaceChar);
        logger.info("ChequePurchSaveService.process batchNo: " + batchNo + " chequeNoList: " + chequeNoList);
        for (String chequeNo : chequeNoList) {
          // The choice is re-evaluated for each number: if the bill arrives without a billno, it
          // is itself filled with the first number, after which its billno is no longer empty and
          // later numbers go to new objects. For example, an amount of 3 gives the bill the first
          // number and two new records; a bill arriving with a billno yields three new records.
          DynamicObject saveCheque = EmptyUtil.isEmpty(dataEntity.getString("billno"))
              ? dataEntity : BusinessDataServiceHelper.newDynamicObject("cdm_cheque_purch");
          // Creator and modifier are both the current user, and create and modify times are both
          // the current time.
          saveCheque.set("creator", RequestContext.get().getUserId());
          saveCheque.set("chequestatus", "0"); // 票据状态
          saveCheque.set("createtime", new Date());
          saveCheque.set("modifier", RequestContext.get().getUserId());
          saveCheque.set("modifytime", new Date());
          saveCheque.set("purchdate", dataEntity.get("purchdate")); // 采购日期
          saveCheque.set("org", dataEntity.get("org")); // 组织
          saveCheque.set("purchase", dataEntity.get("purchase")); // 采购人
          saveCheque.set("batchno", batchNo); // 采购批次
          saveCheque.set("accountbank", dataEntity.get("accountbank")); // 开户银行
          // 银行直接取开户银行下的银行
          saveCheque.set("bank", dataEntity.get("accountbank") == null ? null : dataEntity.getDynamicObject("accountbank").get("bank"));
          saveCheque.set("currency", dataEntity.get("currency")); // 币种
          saveCheque.set("billtype", dataEntity.get("billtype")); // 票据种类
          saveCheque.set("amount", dataEntity.get("amount")); // 采购张数
          saveCheque.set("coderule", dataEntity.get("coderule")); // 编码规则
          saveCheque.set("replacechar", dataEntity.get("replacechar")); // 数字占位符
          saveCheque.set("startno", dataEntity.get("startno")); // 起始票号
          saveCheque.set("purchdate", dataEntity.get("purchdate")); // 采购日期
          saveCheque.set("billstatus", "A");
          // The source is copied only when the bill's type has a source property; otherwise "A" is
          // used.
          saveCheque.set("source", dataEntity.containsProperty("source") ? dataEntity.get("source") : "A");
          saveCheque.set("billno", chequeNo);
          // Only records whose primary key differs from the incoming bill's are queued, so the
          // bill itself is left to the surrounding save and is not saved twice here.
          if(!saveCheque.getPkValue().equals(dataEntity.getPkValue())){
            newList.add(saveCheque);}
        }
      }
      // All generated cheques from every bill are saved in one call, and only when at least one
      // was created.
      if(!newList.isEmpty()){
      SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("cdm_cheque_purch"), newList.toArray(new DynamicObject[0]));}
      logger.info("ChequePurchSaveService.process end.");
    }

  }
}
