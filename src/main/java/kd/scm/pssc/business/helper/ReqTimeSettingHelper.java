/*
 * Finds the submission notices set in pssc_reqtimesetting for a bill's entity and each bill-type
 * and organisation pair. matchNoticeInfo builds a map keyed by BillTypeOrgPair.
 * getNoticeByBillTypeAndOrgId then looks a pair up in that map.
 */
package kd.scm.pssc.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pssc.business.pojo.BillTypeOrgPair;
import kd.scm.pssc.business.pojo.TimeSettingBillTypeInfo;
import kd.scm.pssc.business.pojo.TimeSettingParam;

/**
 * 需求提报时间设置（pssc_reqtimesetting：实体、单据类型、组织、须知）
 */
public class ReqTimeSettingHelper {

    /**
     * 参数中各单据类型与组织设置的提报须知
     */
    public static Map<BillTypeOrgPair, TimeSettingBillTypeInfo> matchNoticeInfo(TimeSettingParam param) {
        Map<BillTypeOrgPair, TimeSettingBillTypeInfo> notices = new HashMap<>(param.getBillTypeOrgInfoSet().size());
        // Runs one query per pair, all under the same entity from the parameter.
        for (BillTypeOrgPair pair : param.getBillTypeOrgInfoSet()) {
            QFilter filter = new QFilter("entity", "=", param.getEntity());
            filter.and("billtype", "=", pair.getBillTypeId()).and("org", "=", pair.getOrgId());
            List<DynamicObject> settings = QueryServiceHelper.query("pssc_reqtimesetting", "notice", filter.toArray());
            if (!settings.isEmpty()) {
                // The first row is used if several match. Pairs with no setting are left out of
                // the map.
                notices.put(pair, new TimeSettingBillTypeInfo(settings.get(0).getString("notice")));
            }
        }
        return notices;
    }

    /**
     * 单据类型与组织的提报须知，没有时为null
     */
    public static String getNoticeByBillTypeAndOrgId(Map<BillTypeOrgPair, TimeSettingBillTypeInfo> notices, Long billTypeId, Long orgId) {
        // A freshly built pair finds the stored one because BillTypeOrgPair compares by value.
        // Null comes back both for a missing pair and for an empty notice.
        TimeSettingBillTypeInfo info = notices.get(new BillTypeOrgPair(billTypeId, orgId));
        return info == null ? null : info.getNotice();
    }
}
