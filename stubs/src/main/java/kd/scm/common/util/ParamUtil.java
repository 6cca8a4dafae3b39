// Stand-in for the sibling module's parameter utility: bill parameters are bos_billparameter records
// (entity, key, value).
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParamUtil {

    /** The bill parameter as a boolean, false when unset. */
    public static Object getBillParam(String entity, String key) {
        DynamicObject parameter = BusinessDataServiceHelper.loadSingleFromCache("bos_billparameter", "value",
                new QFilter[] {new QFilter("entity", "=", entity), new QFilter("key", "=", key)});
        return parameter != null && parameter.getBoolean("value");
    }
}
