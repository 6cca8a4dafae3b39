/*
 * Builds the operator filter: operators whose group was created by the given organisation and who
 * are not invalid.
 */
package kd.scm.pssc.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 需求计划表单工具
 */
public class PmFormUtil {

    /**
     * 组织的业务组中未作废的业务员
     */
    public static QFilter getOperatorQFilter(DynamicObject org) {
        QFilter filter = new QFilter("operatorgrpid.createorg", "=", org.getPkValue());
        return filter.and("invalid", "=", Boolean.FALSE);
    }
}
