// Stand-in for the host platform (kd.bos): loading whole records from the in-memory store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Loads return copies of whole records (a selector of fields is not needed and is ignored), with
 * references resolved to records of the referenced entity. The "FromCache" forms load the same way.
 */
public class BusinessDataServiceHelper {
    /** entity: a name or an entity type. */
    public static DynamicObject[] load(Object[] pks, Object entity) {
        return Store.load(name(entity), Arrays.asList(pks));
    }

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters) {
        return Store.load(entity, Query.ids(entity, filters));
    }

    /** The record with that id, or null. entity: a name or an entity type. */
    public static DynamicObject loadSingle(Object pk, Object entity) {
        DynamicObject[] found = Store.load(name(entity), Arrays.asList(pk));
        return found.length == 0 ? null : found[0];
    }

    /** The first record that satisfies the filters, or null. */
    public static DynamicObject loadSingle(String entity, String selector, QFilter[] filters) {
        DynamicObject[] found = load(entity, selector, filters);
        return found.length == 0 ? null : found[0];
    }

    /** Either (pk, entity) or (entity, QFilter[]). */
    public static DynamicObject loadSingleFromCache(Object a, Object b) {
        if (b instanceof QFilter[]) {
            return loadSingle((String) a, null, (QFilter[]) b);
        }
        return loadSingle(a, b);
    }

    /** Either (pk, entity, selector) or (entity, selector, QFilter[]). */
    public static DynamicObject loadSingleFromCache(Object a, String b, Object c) {
        if (c instanceof QFilter[] || c == null && a instanceof String && !((String) a).matches("\\d+")) {
            return loadSingle((String) a, b, (QFilter[]) c);
        }
        return loadSingle(a, b);
    }

    /** id -> record. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selector, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject d : load(entity, selector, filters)) {
            out.put(d.getPkValue(), d);
        }
        return out;
    }

    /** A new empty record of the entity (its view's "where" values set). */
    public static DynamicObject newDynamicObject(String entity) {
        return Store.newObject(entity);
    }

    private static String name(Object entity) {
        return entity instanceof DynamicObjectType ? ((DynamicObjectType) entity).getName() : String.valueOf(entity);
    }
}
