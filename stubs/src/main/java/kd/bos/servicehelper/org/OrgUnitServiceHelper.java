// Stand-in for the platform's org service: relations are bos_orgrelation records
// (fromorg, fromviewtype, toorg, toviewtype).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class OrgUnitServiceHelper {

    /** {"orgId": ids of the orgs the org relates to from its view to the other view}. */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject relation : Store.select("bos_orgrelation", new QFilter("fromorg", "=", param.getOrgId()),
                new QFilter("fromviewtype", "=", param.getFromViewType()), new QFilter("toviewtype", "=", param.getToViewType()))) {
            orgIds.add(relation.getLong("toorg"));
        }
        Map<String, Object> relation = new HashMap<>();
        relation.put("orgId", orgIds);
        return relation;
    }
}
