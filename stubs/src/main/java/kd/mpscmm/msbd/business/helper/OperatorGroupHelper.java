// Stand-in for the sibling module's operator-group helper. Operators are bd_operator records
// (operatorid = the user, operatorgrpid = the group, invalid); groups are bd_operatorgroup records
// (operatorgrouptype, createorg = the org).
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class OperatorGroupHelper {

    /** {"operator": the user's operator record in a group of that type of the org}, or empty when none. */
    public static Map<String, DynamicObject> getDefaultOperatorAndGroupByOrg(Long orgId, long userId, String groupType) {
        List<DynamicObject> operators = Store.select("bd_operator", new QFilter("operatorid", "=", userId),
                new QFilter("invalid", "=", false), new QFilter("operatorgrpid.createorg", "=", orgId),
                new QFilter("operatorgrpid.operatorgrouptype", "=", groupType));
        Map<String, DynamicObject> found = new HashMap<>();
        if (!operators.isEmpty()) {
            found.put("operator", operators.get(0));
        }
        return found;
    }
}
