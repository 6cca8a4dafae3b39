// Stand-in for the sibling module's business-group isolation filter: with the app parameter on, rows of
// the current user's operator groups of the type, or handled by the user's operator records.
package kd.scm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.standin.Store;

public class OperatorGroupFilterHelper {

    public static QFilter getQFilterForShare(String appId, String entityId, String paramKey, String groupType, String viewType,
            Long userId, List<Long> orgIds, String groupKey, String operatorKey) {
        String on = SystemParamServiceHelper.loadAppParameterFromCache(appId, 0L, paramKey);
        if (!"true".equals(on) && !"1".equals(on)) {
            return null;
        }
        List<DynamicObject> operators = Store.select("bd_operator", new QFilter("operatorid", "=", userId),
                new QFilter("operatorgrpid.operatorgrouptype", "=", groupType));
        List<Object> groupIds = operators.stream().map(o -> (Object) o.getLong("operatorgrpid")).collect(Collectors.toList());
        List<Object> operatorIds = operators.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        return new QFilter(groupKey, "in", groupIds).or(new QFilter(operatorKey, "in", operatorIds));
    }
}
