// Stand-in for the host platform (kd.bos): the start; loads a seed file, runs one job as the host would, prints what came back.
package kd.bos.host;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * kd.bos.host.Start seed.json kind ...; kinds:
 *   op <entity> <opKey> <ids comma-separated> [name=value ...]   (name=value become OperateOption variables)
 *   task <class> [name=value ...]                                (execute(RequestContext.get(), params))
 *   push <source entity> <target entity> <ids> [name=value ...]
 *   call <class> <method> [args ...]  (args are JSON literals, or @entity:id for a record / a form model of it,
 *                                      or JSON arrays of those for a list or pair of records; an instance method
 *                                      runs on a new instance)
 * Prints the result, then every record that changed.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        System.out.print(run(seed, Arrays.copyOfRange(args, 1, args.length)));
    }

    /** Loads the seed into a fresh store and runs one job; returns the printed text. */
    public static String run(JSONObject seed, String... args) {
        Store.reset();
        Seed.load(seed);
        JSONObject records = seed.getJSONObject("records");
        if (records != null) {
            for (String entity : records.keySet()) {
                Store.importRecords(entity, records.getJSONArray(entity));
            }
        }
        ebgateway.Gateway.reset();
        kd.tmc.fbp.common.helper.MutexServiceHelper.reset();
        Store.clearChanged();
        StringBuilder out = new StringBuilder();
        String kind = args[0];
        if ("op".equals(kind)) {
            OperationResult r = OperationServiceHelper.executeOperate(args[2], args[1], ids(args[3]).toArray(), option(args, 4));
            out.append("success: ").append(r.isSuccess()).append('\n');
            if (r.getMessage() != null) {
                out.append("message: ").append(r.getMessage()).append('\n');
            }
            out.append("successPkIds: ").append(r.getSuccessPkIds()).append('\n');
            for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
                out.append(info.getLevel()).append(' ').append(info.getPkValue()).append(": ").append(info.getMessage()).append('\n');
            }
        } else if ("task".equals(kind)) {
            AbstractTask task = (AbstractTask) Operations.newInstance(args[1]);
            task.execute(RequestContext.get(), new HashMap<>(option(args, 2).getVariables()));
            out.append("task done: ").append(args[1]).append('\n');
        } else if ("push".equals(kind)) {
            List<DynamicObject> targets = Botp.push(args[1], args[2], ids(args[3]), option(args, 4));
            out.append("pushed: ").append(show(targets)).append('\n');
        } else if ("call".equals(kind)) {
            Object value = Invoke.call(args[1], args[2], Arrays.copyOfRange(args, 3, args.length), Start::arg);
            out.append("returned: ").append(show(value)).append('\n');
        } else {
            throw new IllegalArgumentException("unknown kind: " + kind);
        }
        out.append("changed:\n");
        for (Map.Entry<String, Set<Object>> e : Store.changed().entrySet()) {
            for (Object id : e.getValue()) {
                DynamicObject[] now = BusinessDataServiceHelper.load(new Object[]{id}, EntityMetadataCache.getDataEntityType(e.getKey()));
                out.append(e.getKey()).append(' ').append(id).append(": ")
                        .append(now.length == 0 ? "deleted" : json(now[0]).toJSONString()).append('\n');
            }
        }
        return out.toString();
    }

    private static List<Long> ids(String text) {
        List<Long> ids = new ArrayList<>();
        for (String s : text.split(",")) {
            ids.add(Long.valueOf(s.trim()));
        }
        return ids;
    }

    private static OperateOption option(String[] args, int from) {
        OperateOption option = OperateOption.create();
        for (int i = from; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        return option;
    }

    private static Object arg(Object value, Type type) {
        String text = (String) value;
        if (text.startsWith("@") && text.indexOf(':') > 0) {
            String entity = text.substring(1, text.indexOf(':'));
            DynamicObject record = BusinessDataServiceHelper.loadSingle(Long.valueOf(text.substring(text.indexOf(':') + 1)), entity);
            return type == IDataModel.class ? model(record) : record;
        }
        if (text.startsWith("[") && text.contains("\"@")) {
            return typed(JSON.parse(text), type);
        }
        try {
            return JSON.parseObject(text, type);
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** A JSON value holding "@entity:id" records as the type: an array as a List, or as a pair type's of(left, right). */
    private static Object typed(Object value, Type type) {
        if (value instanceof String) {
            return arg(value, type);
        }
        Type[] params = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[]{Object.class, Object.class};
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (value instanceof List && raw.isAssignableFrom(ArrayList.class)) {
            List<Object> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(typed(item, params[0]));
            }
            return items;
        }
        if (value instanceof List && ((List<?>) value).size() == 2) {
            return Invoke.call(raw.getName(), "of", new Object[]{typed(((List<?>) value).get(0), params[0]),
                    typed(((List<?>) value).get(1), params[1])}, null);
        }
        return JSON.parseObject(JSON.toJSONString(value), type);
    }

    private static IDataModel model(DynamicObject record) {
        return new IDataModel() {
            public DynamicObject getDataEntity(boolean includeEntries) {
                return record;
            }

            public DynamicObjectCollection getEntryEntity(String entryKey) {
                return record.getDynamicObjectCollection(entryKey);
            }
        };
    }

    /** A record as JSON: references as their id, entries as arrays of rows, dates as text. */
    private static JSONObject json(DynamicObject o) {
        JSONObject j = new JSONObject(true);
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(json(row));
                }
                v = rows;
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            } else if (v != null && !(v instanceof Number) && !(v instanceof Boolean)) {
                v = v.toString();
            }
            j.put(e.getKey(), v);
        }
        return j;
    }

    private static String show(Object value) {
        if (value instanceof DynamicObject) {
            return json((DynamicObject) value).toJSONString();
        }
        if (value instanceof DynamicObject[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection && !((Collection<?>) value).isEmpty()
                && ((Collection<?>) value).iterator().next() instanceof DynamicObject) {
            List<String> items = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                items.add(show(o));
            }
            return items.toString();
        }
        return JSON.toJSONString(value);
    }
}
