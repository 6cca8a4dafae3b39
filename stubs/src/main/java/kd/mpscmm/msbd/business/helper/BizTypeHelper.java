// Stand-in for the sibling module's business-type helper. A bill type's parameter record (billtype,
// biztype = its default business type, biztypes rows = the allowed ones); a bd_biztype record holds its
// defaultlinetype and its allowed linetypes rows.
package kd.mpscmm.msbd.business.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.standin.Store;

public class BizTypeHelper {

    public static Long getDefaultBizType(String formId, Long billTypeId, String parameterEntity) {
        DynamicObject parameter = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, parameterEntity, billTypeId);
        return parameter == null || parameter.getLong("biztype") == 0L ? null : parameter.getLong("biztype");
    }

    /** The business types allowed for the bill type, or null when it has no parameter. */
    public static List<Long> getAllBizTypes(String formId, Long billTypeId, String parameterEntity) {
        DynamicObject parameter = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, parameterEntity, billTypeId);
        return parameter == null ? null : ids(parameter, "biztypes", "biztype");
    }

    public static Long getDefaultLineType(Long bizTypeId) {
        DynamicObject bizType = Store.find("bd_biztype", bizTypeId);
        return bizType == null || bizType.getLong("defaultlinetype") == 0L ? null : bizType.getLong("defaultlinetype");
    }

    /** The line types allowed for the business type, or null when it is unknown. */
    public static List<Long> getAllLineTypes(Long bizTypeId) {
        DynamicObject bizType = Store.find("bd_biztype", bizTypeId);
        return bizType == null ? null : ids(bizType, "linetypes", "linetype");
    }

    private static List<Long> ids(DynamicObject record, String entry, String field) {
        return record.getDynamicObjectCollection(entry) == null ? null
                : record.getDynamicObjectCollection(entry).stream().map(r -> r.getLong(field)).collect(Collectors.toList());
    }
}
