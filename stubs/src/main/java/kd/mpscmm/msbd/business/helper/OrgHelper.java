// Stand-in for the sibling module's org helper: an org's org of another view, from bos_orgrelation records.
package kd.mpscmm.msbd.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class OrgHelper {

    /** The org that the org relates to in the view (e.g. "02", the business org), or null. */
    public static DynamicObject getOrgForFormDefObjValue(Long orgId, String formId, String viewType, String direction) {
        List<DynamicObject> relations = Store.select("bos_orgrelation", new QFilter("fromorg", "=", orgId),
                new QFilter("toviewtype", "=", viewType));
        return relations.isEmpty() ? null : Store.find("bos_org", relations.get(0).getLong("toorg"));
    }
}
