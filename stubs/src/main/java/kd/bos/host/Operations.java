// Stand-in for the host platform (kd.bos): the operation runner (registration, validators, service phases, built-ins).
package kd.bos.host;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs an operation registered in metadata "operations": {entity: {opKey: {"service": class (or a list),
 * "validators": [classes], "builtin": "save|submit|audit|unaudit|delete|enable|disable|push", "variables": {name: value}
 * (option variables the caller did not set)}}}; "push" converts the bills by the conversion rule to
 * "target" ("rule": the rule's id, optional) and saves the new bills; enable and disable set the bill's "enable"
 * ("1", "0"). Without "builtin", the keys save, submit, audit, unaudit, delete, enable and disable run the
 * built-in of that name; an unregistered built-in key runs the built-in alone. Validator errors drop their bills; the service phases and the built-in run in one
 * transaction (the after-phases after it), and an exception rolls it back and fails the operation.
 */
public class Operations {
    private static final Log LOG = LogFactory.getLog(Operations.class);
    private static final List<String> BUILTINS = Arrays.asList("save", "submit", "audit", "unaudit", "delete", "enable", "disable");

    public static OperationResult execute(String entity, String opKey, Object[] idsOrBills, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject ops = Meta.json().getJSONObject("operations");
        JSONObject reg = ops == null || ops.getJSONObject(entity) == null ? null : ops.getJSONObject(entity).getJSONObject(opKey);
        OperateOption opt = option == null ? OperateOption.create() : option;
        JSONObject defaults = reg == null ? null : reg.getJSONObject("variables");
        if (defaults != null) {
            opt = OperateOption.create();
            opt.getVariables().putAll(option == null ? new HashMap<>() : option.getVariables());
            for (String name : defaults.keySet()) {
                opt.getVariables().putIfAbsent(name, defaults.getString(name));
            }
        }
        String builtin = reg != null && reg.containsKey("builtin") ? reg.getString("builtin") : BUILTINS.contains(opKey) ? opKey : null;
        if (reg == null && builtin == null) {
            return fail(result, "operation " + opKey + " is not registered for " + entity, new ArrayList<>());
        }
        List<DynamicObject> bills = bills(entity, idsOrBills);
        if (bills.isEmpty()) {
            return fail(result, "no bills to " + opKey, bills);
        }
        List<AbstractOperationServicePlugIn> services = new ArrayList<>();
        for (Object name : names(reg, "service")) {
            AbstractOperationServicePlugIn s = (AbstractOperationServicePlugIn) newInstance((String) name);
            s.initialize(entity, opKey, opt, result);
            s.onPreparePropertys(new ArrayList<>());
            services.add(s);
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        DynamicObject[] objs;
        TXHandle tx = TX.required();
        try {
            for (DynamicObject bill : bills) {
                valid.add(new ExtendedDataEntity(bill));
            }
            validate(entity, opKey, opt, reg, valid, result);
            if (valid.isEmpty()) {
                return result;
            }
            for (AbstractOperationServicePlugIn s : services) {
                s.beforeExecuteOperationTransaction(valid);
            }
            objs = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            List<Object> pks = result.getSuccessPkIds();
            for (AbstractOperationServicePlugIn s : services) {
                s.beginOperationTransaction(objs);
            }
            if ("push".equals(builtin)) {
                List<Long> ids = Arrays.stream(objs).map(o -> ((Number) o.getPkValue()).longValue()).collect(Collectors.toList());
                Botp.push(entity, reg.getString("target"), ids, opt, reg.getString("rule"));
            } else if (builtin != null) {
                builtin(entity, builtin, objs);
            }
            if (result.getSuccessPkIds() == pks) { // a service that set a success list of its own keeps it
                for (DynamicObject o : objs) {
                    if (!empty(o.getPkValue())) {
                        pks.add(o.getPkValue());
                        result.getBillNos().put(o.getPkValue(), o.getString("billno"));
                    }
                }
            }
            for (AbstractOperationServicePlugIn s : services) {
                s.endOperationTransaction(objs);
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            return fail(result, e, valid);
        } finally {
            tx.close();
        }
        try {
            for (AbstractOperationServicePlugIn s : services) {
                s.afterExecuteOperationTransaction(objs);
            }
            for (AbstractOperationServicePlugIn s : services) {
                s.onReturnOperation(result);
            }
        } catch (RuntimeException e) {
            return fail(result, e, valid);
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info.getLevel() != ErrorLevel.Warning) {
                result.setSuccess(false);
                result.getSuccessPkIds().remove(info.getPkValue());
            }
        }
        return result;
    }

    private static void validate(String entity, String opKey, OperateOption opt, JSONObject reg,
                                 List<ExtendedDataEntity> valid, OperationResult result) {
        ExtendedDataEntity[] all = valid.toArray(new ExtendedDataEntity[0]);
        for (Object name : names(reg, "validators")) {
            AbstractValidator v = (AbstractValidator) newInstance((String) name);
            v.initialize(entity, opKey, opt, all);
            v.onPreparePropertys(new ArrayList<>());
            v.validate();
            if (!v.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(v.getValidateResult());
            }
            if (!v.getErrorEntities().isEmpty()) {
                result.setSuccess(false);
                valid.removeAll(v.getErrorEntities());
            }
        }
    }

    static void builtin(String entity, String action, DynamicObject[] objs) {
        if ("delete".equals(action)) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject o : objs) {
                pks.add(o.getPkValue());
            }
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", pks)});
            return;
        }
        for (DynamicObject o : objs) {
            if ("save".equals(action)) {
                if (empty(o.getPkValue()) && empty(o.getString("billstatus")) && o.containsProperty("billstatus")) {
                    o.set("billstatus", "A");
                }
                if (empty(o.getString("billno")) && o.containsProperty("billno")) { // the entity's coding rule
                    o.set("billno", kd.tmc.fbp.common.helper.CodeRuleHelper.generateNumber(entity, o, null, null));
                }
            } else if ("enable".equals(action) || "disable".equals(action)) {
                o.set("enable", "enable".equals(action) ? "1" : "0");
            } else if (o.containsProperty("billstatus")) {
                o.set("billstatus", "submit".equals(action) ? "B" : "audit".equals(action) ? "C" : "A");
            }
            if ("audit".equals(action) || "unaudit".equals(action)) {
                boolean audit = "audit".equals(action);
                if (o.containsProperty("auditor")) {
                    o.set("auditor_id", audit ? RequestContext.get().getCurrUserId() : null);
                }
                if (o.containsProperty("auditdate")) {
                    o.set("auditdate", audit ? new Date() : null);
                }
            }
        }
        SaveServiceHelper.save(objs);
    }

    private static List<DynamicObject> bills(String entity, Object[] idsOrBills) {
        List<DynamicObject> bills = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (Object o : idsOrBills == null ? new Object[0] : idsOrBills) {
            if (o instanceof DynamicObject) {
                bills.add((DynamicObject) o);
            } else if (o != null) {
                ids.add(Long.valueOf(o.toString().trim()));
            }
        }
        if (!ids.isEmpty()) {
            bills.addAll(Arrays.asList(BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity))));
        }
        return bills;
    }

    private static OperationResult fail(OperationResult result, Object error, List<?> bills) {
        String message = error instanceof Throwable
                ? (((Throwable) error).getMessage() != null ? ((Throwable) error).getMessage() : error.toString())
                : String.valueOf(error);
        if (error instanceof Throwable) {
            LOG.error("operation failed: {}", message, error);
        }
        result.setSuccess(false);
        result.setMessage(message);
        result.setSuccessPkIds(new ArrayList<>());
        result.getBillNos().clear();
        for (Object b : bills) {
            DynamicObject o = b instanceof ExtendedDataEntity ? ((ExtendedDataEntity) b).getDataEntity() : (DynamicObject) b;
            OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, o.getPkValue(), o.getString("billno"));
            info.setMessage(message);
            result.addErrorInfo(info);
        }
        return result;
    }

    private static JSONArray names(JSONObject reg, String key) {
        Object v = reg == null ? null : reg.get(key);
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        JSONArray one = new JSONArray();
        if (v != null) {
            one.add(v);
        }
        return one;
    }

    /** By the public no-arg constructor, else a one-arg one (given an empty list for a List parameter, else null). */
    static Object newInstance(String className) {
        try {
            Constructor<?>[] all = Class.forName(className).getConstructors();
            for (Constructor<?> c : all) {
                if (c.getParameterCount() == 0) {
                    return c.newInstance();
                }
            }
            for (Constructor<?> c : all) {
                if (c.getParameterCount() == 1) {
                    return c.newInstance(c.getParameterTypes()[0].isAssignableFrom(ArrayList.class) ? new ArrayList<String>() : null);
                }
            }
            throw new IllegalStateException("no usable constructor in " + className);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private static boolean empty(Object v) {
        return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L);
    }
}
