// Stand-in for the base library (kd.tmc.fbp): keeps one "fbp_banklog" record per bank-enterprise call
package kd.tmc.fbp.service.ebservice.log;

import java.util.Date;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * save() stores the record (what was sent), update() stores it again with the answer or the
 * failure. Both run in their own transaction so the log survives a rollback of the caller.
 */
public class BankLogService {
    private static final String ENTITY = "fbp_banklog";

    private final BankLogInfo info;
    private EBRequest request;
    private String response;
    private Exception bizException;
    private DynamicObject record;

    public BankLogService(BankLogInfo info) {
        this.info = info;
    }

    public void setRequest(EBRequest request) {
        this.request = request;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setBizException(Exception bizException) {
        this.bizException = bizException;
    }

    public void save() {
        record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        if (info != null) {
            record.set("entityname", info.getEntityName());
            record.set("billno", info.getBillNo());
            record.set("orgid", info.getOrgid());
            record.set("sourceid", info.getSourceId());
            record.set("currencyid", info.getPayCurrencyId());
            record.set("totalamt", info.getPayTotalAmt());
            record.set("details", info.getLogDetailList() == null ? null : JSON.toJSONString(info.getLogDetailList()));
        }
        if (request != null) {
            record.set("biztype", request.getHeader() == null ? null : request.getHeader().getBizType());
            record.set("request", JSON.toJSONString(request));
        }
        record.set("status", "sent");
        record.set("createtime", new Date());
        store();
    }

    public void update() {
        record.set("response", response);
        record.set("bizexception", bizException == null ? null : String.valueOf(bizException.getMessage()));
        record.set("status", bizException == null ? "answered" : "error");
        record.set("modifytime", new Date());
        store();
    }

    private void store() {
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }
}
