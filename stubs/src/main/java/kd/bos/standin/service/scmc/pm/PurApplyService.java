// Stand-in for the purchase application service: a purchase application is being changed while its
// changestatus is "B".
package kd.bos.standin.service.scmc.pm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class PurApplyService {

    public Map<Long, Boolean> getPurApplyChangeStatus(Set<Long> applyIds) {
        Map<Long, Boolean> changing = new HashMap<>();
        for (DynamicObject apply : Store.select("pm_purapplybill", new QFilter("id", "in", applyIds))) {
            changing.put((Long) apply.getPkValue(), "B".equals(apply.getString("changestatus")));
        }
        return changing;
    }
}
