// Stand-in for the data-control service: the materials an org may use on a bill field are
// msbd_datacontrol records (org, entity, field, material).
package kd.bos.standin.service.mpscmm.msbd;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class DataCtrlService {

    /** The filter of the allowed materials for the bill's org, or null when the org has no such records. */
    public QFilter getQfilter(DynamicObject bill, String entity, String field) {
        List<DynamicObject> controls = Store.select("msbd_datacontrol", new QFilter("org", "=", bill.getLong("org_id")),
                new QFilter("entity", "=", entity), new QFilter("field", "=", field));
        return controls.isEmpty() ? null
                : new QFilter("id", "in", controls.stream().map(c -> c.getLong("material")).collect(Collectors.toList()));
    }
}
