/*
 * Reads yes-or-no switches from the application parameters of the app numbered pssc, by
 * organisation id and key. The named switches call getBooleanParam, the unit switch always for
 * organisation 0 and planner control for the given organisation.
 */
package kd.scm.pssc.common.utils;

import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 采购共享中心应用参数
 */
public class PsscParamUtil {

    /**
     * 应用参数：未引入物料时是否允许录入单位
     */
    private static final String SUPPORT_UNMATERIAL = "supportunmaterial";

    /**
     * 应用参数：组织是否启用计划员物料控制
     */
    private static final String PLAN_MATERIAL_CTL = "planmaterialctl";

    /**
     * 是否允许录入未引入物料的单位
     */
    public static boolean isSupportUnMaterial() {
        return getBooleanParam(0L, SUPPORT_UNMATERIAL);
    }

    /**
     * 组织是否启用计划员物料控制
     */
    public static Boolean isPlanMaterialCtl(Long orgId) {
        // The Long is unboxed to the long parameter, so a null orgId throws a
        // NullPointerException.
        return getBooleanParam(orgId, PLAN_MATERIAL_CTL);
    }

    /**
     * 读取采购共享中心的应用参数，未设置时为false
     */
    public static boolean getBooleanParam(long orgId, String key) {
        String value = SystemParamServiceHelper.loadAppParameterFromCache(AppMetadataCache.getAppInfo("pssc").getId(), orgId, key);
        // Only the exact text "true" or "1" counts as on; null, an empty value or any other text
        // gives false, so a key that was never set reads as off.
        return "true".equals(value) || "1".equals(value);
    }
}
