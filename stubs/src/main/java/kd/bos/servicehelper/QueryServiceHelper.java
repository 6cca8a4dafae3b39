// Stand-in for the platform's query service: selects fields ("path alias, ...") of stored records.
// A field of an entry gives one row per entry row, filters then apply to that row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {

    private static final DynamicObjectType ROW_TYPE = new DynamicObjectType("query", null);

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.select(entity, filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(ROW_TYPE, null);
        rows.addAll(select(entity, select, filters, null));
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return new DataSet(select(entity, select, filters, orderBy));
    }

    static List<DynamicObject> select(String entity, String select, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> fields = new ArrayList<>();
        String entry = null;
        for (String field : select.split(",")) {
            String[] parts = field.trim().split("\\s+");
            fields.add(new String[] {parts[0], parts[parts.length - 1]});
            int dot = parts[0].indexOf('.');
            if (dot > 0 && type.getProperty(parts[0].substring(0, dot)) instanceof EntryProp) {
                entry = parts[0].substring(0, dot);
            }
        }
        List<DynamicObject> records = Store.select(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Only the first word names the sort field and the second decides desc, so a list of
            // several order fields is not supported here as it is by the platform; values are
            // compared as strings, so 10 sorts before 9.
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparing(r -> r.getString(order[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            records.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject record : records) {
            if (entry == null) {
                rows.add(project(record, null, null, fields));
                continue;
            }
            for (int i = 0; i < record.getDynamicObjectCollection(entry).size(); i++) {
                DynamicObject view = Store.rowView(record, entry, i);
                if (Store.passes(view, filters)) {
                    rows.add(project(view, entry, view.getDynamicObjectCollection(entry).get(0), fields));
                }
            }
        }
        return rows;
    }

    private static DynamicObject project(DynamicObject record, String entry, DynamicObject row, List<String[]> fields) {
        DynamicObject result = new DynamicObject(ROW_TYPE);
        for (String[] field : fields) {
            Object value = Store.read(record, entry, row, field[0]);
            result.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return result;
    }
}
