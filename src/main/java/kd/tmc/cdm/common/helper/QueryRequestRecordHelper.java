/*
 * Builds the record kept for one scheduled draft query against the bank (cdm_eb_queryrecord):
 * which account (with its company and bank) and currency were asked, for which period, under
 * which task and when. The caller adds the interface type, draft type, query kind and trade
 * type, sets the outcome (status, exception) and saves it.
 */
package kd.tmc.cdm.common.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QueryRequestRecordHelper {

    public static final String ENTITY = "cdm_eb_queryrecord";

    public static DynamicObject buildQueryRequestRecord(DynamicObject accountBank, DynamicObject currency, Date startDate, Date endDate, Long taskId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("accountbank", accountBank);
        record.set("acctno", accountBank.getString("number"));
        record.set("company", accountBank.getDynamicObject("company"));
        record.set("bank", accountBank.getDynamicObject("bank"));
        record.set("currency", currency);
        record.set("startdate", startDate);
        record.set("enddate", endDate);
        record.set("taskid", taskId);
        record.set("requesttime", new Date());
        record.set("creator", RequestContext.get().getCurrUserId());
        return record;
    }
}
