// Stand-in for the platform's parameter service: bill-type parameters are records of the parameter
// entity; app parameters are bos_appparameter records (appid, org, key, value; org 0 for every org).
package kd.bos.servicehelper.parameter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class SystemParamServiceHelper {

    public static Object getBillTypeParameter(String entity, String parameterEntity, Long billTypeId) {
        List<DynamicObject> found = Store.select(parameterEntity, new QFilter("billtype", "=", billTypeId));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The app parameter's value for the org (or for every org), or null when unset. */
    public static String loadAppParameterFromCache(String appId, long orgId, String key) {
        List<DynamicObject> found = Store.select("bos_appparameter", new QFilter("appid", "=", appId),
                new QFilter("key", "=", key), new QFilter("org", "in", new Long[] {orgId, 0L, null}));
        return found.isEmpty() ? null : found.get(0).getString("value");
    }
}
