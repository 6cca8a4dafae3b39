// Stand-in for the platform's database: one in-memory table per entity, holding copies of saved records.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static long nextId = 100000L;

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Seeds a record of the entity from field name/value pairs and returns it as saved. */
    public static DynamicObject add(String entity, Object... fields) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fields.length; i += 2) {
            record.set((String) fields[i], fields[i + 1]);
        }
        save(record);
        return record;
    }

    /** Rows of an entry for seeding: one row per value, holding it under the field. */
    public static DynamicObjectCollection rows(String field, Object... values) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(field, null), null);
        for (Object value : values) {
            rows.addNew().set(field, value);
        }
        return rows;
    }

    /** Stores a copy; a new record and new entry rows get ids, entry rows their seq. */
    public static synchronized void save(DynamicObject record) {
        assignIds(record);
        table(record.getDynamicObjectType().getName()).put(record.getPkValue(), record.copy());
    }

    /** Gives a record and its entry rows ids where they have none, and the rows their seq. */
    public static synchronized void assignIds(DynamicObject record) {
        newId(record);
        for (String key : record.keys()) {
            Object value = record.get(key);
            if (value instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    newId(row);
                    row.set("seq", seq++);
                }
            }
        }
    }

    /** Gives the record an id unless it has one (ids may be given when seeding; text ids are kept). */
    private static void newId(DynamicObject record) {
        Object pk = key(record.getPkValue());
        record.set("id", pk == null || Long.valueOf(0L).equals(pk) ? Long.valueOf(nextId++) : pk);
    }

    /** The table of an entity: its own, or the one its metadata names ("table"), as for views of one table. */
    private static Map<Object, DynamicObject> table(String entity) {
        String table = EntityMetadataCache.getDataEntityType(entity).getMeta().path("table").asText(entity);
        return TABLES.computeIfAbsent(table, k -> new LinkedHashMap<>());
    }

    /** A key as stored: numbers (also as text) are Long, other text stays text. */
    public static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return pk != null && pk.toString().matches("-?\\d+") ? Long.valueOf(pk.toString()) : pk;
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(key(pk));
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject stored = table(entity).get(key(pk));
        return stored == null ? null : stored.copy();
    }

    /** Copies of the stored records of the entity that pass every filter given (null filters are skipped). */
    public static synchronized List<DynamicObject> select(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject record = stored.copy();
            if (passes(record, filters)) {
                found.add(record);
            }
        }
        return found;
    }

    /** The record as a filter sees one of its entry rows: the entry holds only that row. */
    public static DynamicObject rowView(DynamicObject record, String entry, int rowIndex) {
        DynamicObject view = record.copy();
        DynamicObjectCollection rows = view.getDynamicObjectCollection(entry);
        DynamicObject row = rows.get(rowIndex);
        rows.removeIf(r -> r != row);
        return view;
    }

    /** A field of a record, or of its entry row when the path starts with the entry ("billentry.qty"). */
    public static Object read(DynamicObject record, String entry, DynamicObject row, String path) {
        if (entry != null && path.startsWith(entry + ".")) {
            return row == null ? null : row.get(path.substring(entry.length() + 1));
        }
        return record.get(path);
    }

    public static boolean passes(DynamicObject record, QFilter... filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(record)) {
                return false;
            }
        }
        return true;
    }
}
