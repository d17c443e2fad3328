// Stand-in for another module (cas, cash management): how its pay and receipt bills call the write-back service registered for their source bill type.
package othermodules.cas;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;

/** Metadata "writeBacks": {"cas_paybill" | "cas_recbill": {"<sourcebilltype>": "<service class>"}}. */
final class CasWriteBack {
    static final String PAY_BILL = "cas_paybill";

    private CasWriteBack() {
    }

    /** The write-back service for the cash bill's source bill type, or null when none is registered. */
    private static Object service(String cashEntity, DynamicObject bill) {
        JSONObject all = Meta.json().getJSONObject("writeBacks");
        JSONObject byType = all == null ? null : all.getJSONObject(cashEntity);
        String sourceType = bill.getString("sourcebilltype");
        String className = byType == null || sourceType == null || bill.getLong("sourcebillid") == 0 ? null : byType.getString(sourceType);
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** The save or submit check of the write-back service, if any; it throws when the bill does not fit its source bill. */
    static void validate(String cashEntity, String operateKey, DynamicObject bill) {
        Object service = service(cashEntity, bill);
        boolean submit = "submit".equals(operateKey);
        if (service instanceof AbstractPayBillWriteBackService) {
            AbstractPayBillWriteBackService pay = (AbstractPayBillWriteBackService) service;
            if (submit) {
                pay.submitValidate(payParam(bill));
            } else {
                pay.saveValidate(payParam(bill));
            }
        } else if (service instanceof AbstractRecBillWriteBackService) {
            AbstractRecBillWriteBackService rec = (AbstractRecBillWriteBackService) service;
            if (submit) {
                rec.submitValidate(recParam(bill));
            } else {
                rec.saveValidate(recParam(bill));
            }
        }
    }

    /** After a payment (or its cancellation) or a receipt: the amounts written back to the source bill. */
    static void writeBack(String cashEntity, DynamicObject bill, boolean cancel) {
        Object service = service(cashEntity, bill);
        if (service instanceof AbstractPayBillWriteBackService) {
            ((AbstractPayBillWriteBackService) service).payWriteBack(payParam(bill), cancel);
        } else if (service instanceof AbstractRecBillWriteBackService) {
            ((AbstractRecBillWriteBackService) service).recWriteBack(recParam(bill));
        }
    }

    private static PayBillWriteBackParam payParam(DynamicObject bill) {
        PayBillWriteBackParam.PayBillInfo info = new PayBillWriteBackParam.PayBillInfo();
        info.setPayBillId(bill.getLong("id"));
        info.setSourceBillId(bill.getLong("sourcebillid"));
        info.setPayerId(idOf(bill, "payer"));
        info.setPaymentidentify(idOf(bill, "paymentidentify"));
        info.setSettleTag(bill.getString("settletag"));
        info.setCurrencyId(idOf(bill, "currency"));
        info.setPayAmount(bill.getBigDecimal("actpayamt"));
        info.setDraftIdSet(ids(bill, "draftbill", "fbasedataid"));
        info.setEntryDraftIdSet(ids(bill, "cas_draftinfo", "draftbillinfo"));
        return new PayBillWriteBackParam(info);
    }

    private static RecBillWriteBackParam recParam(DynamicObject bill) {
        RecBillWriteBackParam.RecBillInfo info = new RecBillWriteBackParam.RecBillInfo();
        info.setSourceBillId(bill.getLong("sourcebillid"));
        info.setOrgId(idOf(bill, "org"));
        info.setCurrencyId(idOf(bill, "currency"));
        info.setRecAmount(bill.getBigDecimal("actrecamt"));
        info.setDraftIdSet(ids(bill, "draftbill", "fbasedataid"));
        info.setEntryDraftIdSet(ids(bill, "cas_draftinfo", "draftbillinfo"));
        return new RecBillWriteBackParam(info);
    }

    /** The id of a field that holds a reference or a plain id. */
    private static long idOf(DynamicObject bill, String field) {
        Object v = bill.get(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : bill.getLong(field);
    }

    /** The referenced ids of one field over the rows of an entry (or multi-reference) collection. */
    private static Set<Long> ids(DynamicObject bill, String entry, String field) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            long id = idOf(row, field);
            if (id != 0) {
                ids.add(id);
            }
        }
        return ids;
    }
}
