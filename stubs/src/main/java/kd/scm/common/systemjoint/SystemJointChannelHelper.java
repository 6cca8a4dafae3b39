// Stand-in for the sibling module's joint channel helper: channels are scm_jointchannel records.
package kd.scm.common.systemjoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemJointChannelHelper {

    /** The channel marked default, or null. */
    public static DynamicObject getDefaultJointChannelData() {
        return BusinessDataServiceHelper.loadSingleFromCache("scm_jointchannel", "number", new QFilter("isdefault", "=", true).toArray());
    }
}
