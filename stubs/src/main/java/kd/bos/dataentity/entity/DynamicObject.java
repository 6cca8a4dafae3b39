// Stand-in for the platform's data entity: a map-backed record of its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Store;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** A base-data reference that holds only its id until another field is read. */
    private boolean hollow;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            Object empty = ((DynamicProperty) p).getEmptyValue();
            if (empty != null) {
                values.put(p.getName(), empty);
            }
        }
    }

    /** A reference to the stored record of that entity and id, loaded when first read. */
    public static DynamicObject reference(String entity, Object pk) {
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        ref.values.put("id", Store.key(pk));
        ref.hollow = true;
        return ref;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** Reads a field; a dotted path reads through base data, x_id reads the id of base-data field x. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (hollow && !"id".equals(name)) {
            hollow = false;
            DynamicObject stored = Store.find(type.getName(), values.get("id"));
            if (stored != null) {
                values.putAll(stored.values);
            }
        }
        if (!values.containsKey(name)) {
            DynamicProperty prop = type.getProperty(name);
            if (prop instanceof EntryProp) {
                values.put(name, new DynamicObjectCollection(((EntryProp) prop).getItemType(), this));
            } else if (name.endsWith("_id")) {
                Object base = get(name.substring(0, name.length() - 3));
                return base instanceof DynamicObject ? ((DynamicObject) base).getPkValue() : base;
            }
        }
        return values.get(name);
    }

    /** Sets a field; an id given to a base-data field becomes a reference to that record. */
    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop != null && "basedata".equals(prop.getType()) && value != null && !(value instanceof DynamicObject)) {
            value = reference(prop.getBaseEntityId(), value);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v instanceof Number ? ((Number) v).longValue() : v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
    }

    /** The names of the fields set on this record. */
    public List<String> keys() {
        return new ArrayList<>(values.keySet());
    }

    /** A deep copy: entries are copied row by row, base data that has an id becomes a reference. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        copy.hollow = hollow;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject base = (DynamicObject) v;
                Object pk = base.getPkValue();
                v = pk == null || Long.valueOf(0L).equals(pk) ? base.copy() : reference(base.type.getName(), pk);
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
