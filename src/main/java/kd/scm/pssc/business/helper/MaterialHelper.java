/*
 * Builds the material list filter for a line type from the service attribute set on bd_linetype.
 */
package kd.scm.pssc.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料过滤
 */
public class MaterialHelper {

    /**
     * 按行类型过滤物料：物料的服务属性中含行类型的服务属性；行类型没有服务属性时不过滤
     */
    public static List<QFilter> getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, String formId, boolean isMaster) {
        DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
        // A missing line type, or one without a service attribute, gives null rather than an empty
        // list, so callers must check for null before adding filters.
        if (lineType == null || lineType.getDynamicObject("serviceattribute") == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(1);
        // Matches materials whose multi-value serviceattribute contains the line type's attribute
        // id.
        filters.add(new QFilter("serviceattribute.fbasedataid", "=", lineType.getDynamicObject("serviceattribute").getPkValue()));
        return filters;
    }
}
