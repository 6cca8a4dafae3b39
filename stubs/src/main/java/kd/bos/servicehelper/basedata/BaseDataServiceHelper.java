// Stand-in for the platform's base-data service over stored records.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BaseDataServiceHelper {

    /** The units a material converts to from a unit (bd_measureunitconv records, either way), the unit included. */
    public static List<Long> getAssistMUListResult(Long materialId, long srcUnitId, String type) {
        List<Long> units = new ArrayList<>();
        units.add(srcUnitId);
        QFilter unitFilter = new QFilter("srcunit", "=", srcUnitId).or(new QFilter("desunit", "=", srcUnitId));
        for (DynamicObject conv : Store.select("bd_measureunitconv", new QFilter("material", "=", materialId), unitFilter)) {
            long other = conv.getLong("srcunit") == srcUnitId ? conv.getLong("desunit") : conv.getLong("srcunit");
            if (!units.contains(other)) {
                units.add(other);
            }
        }
        return units;
    }

    /** Base data the orgs may use: the records they created. */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeDisabled) {
        return new QFilter("createorg", "in", orgIds);
    }
}
