/*
 * Builds the supplier filter that keeps only suppliers whose purchase switch is on.
 */
package kd.scm.pssc.business.helper;

import kd.bos.orm.query.QFilter;

/**
 * 供应商过滤
 */
public class SupplierHelper {

    /**
     * 开启采购开关的供应商
     */
    public static QFilter getPurchaseFilter() {
        return new QFilter("purchaseswitch", "=", Boolean.TRUE);
    }
}
