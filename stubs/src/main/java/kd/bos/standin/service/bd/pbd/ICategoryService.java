// Stand-in for the category service: purchase strategies are pbd_purstrategy records (org, category,
// ismal) for the category of a material (its "category").
package kd.bos.standin.service.bd.pbd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ICategoryService {

    /** {"success": true, "data": {"<org>-<material>-2": {"isMal": …}}} for the pairs that have a strategy. */
    public Map<String, Object> matchPurChaseStrategy(List<Map<String, Object>> parameters, String entityKey) {
        Map<String, Object> data = new HashMap<>();
        for (Map<String, Object> parameter : parameters) {
            DynamicObject material = Store.find("bd_material", parameter.get("baseDataId"));
            List<DynamicObject> strategies = material == null ? null : Store.select("pbd_purstrategy",
                    new QFilter("org", "=", parameter.get("orgId")), new QFilter("category", "=", material.getLong("category")));
            if (strategies != null && !strategies.isEmpty()) {
                Map<String, Object> detail = new HashMap<>();
                detail.put("isMal", strategies.get(0).getBoolean("ismal"));
                data.put(parameter.get("orgId") + "-" + parameter.get("baseDataId") + "-" + parameter.get("baseDataType"), detail);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
