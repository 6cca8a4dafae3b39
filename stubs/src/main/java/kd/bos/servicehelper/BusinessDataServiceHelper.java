// Stand-in for the platform's business data service: loads stored records.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return pk == null ? null : Store.find(entity, pk);
    }

    /**
     * No cache is used here, so each call reads the store again.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        List<DynamicObject> found = Store.select(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The select list is ignored, so every field is loaded here, while the platform loads only the
     * listed fields.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return Store.select(entity, filters).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject record = Store.find(entity, pk);
            if (record != null) {
                found.put(record.getPkValue(), record);
            }
        }
        return found;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        Store.select(entity, filters).forEach(r -> found.put(r.getPkValue(), r));
        return found;
    }

    /** Fills the records' base data; here references load themselves when first read, so nothing is left to do. */
    public static void loadRefence(Object[] records, DynamicObjectType type) {
    }
}
