/*
 * Reports whether the mcmservice application parameter is on, read for organisation 0 through
 * PsscParamUtil.getBooleanParam.
 */
package kd.scm.pssc.common.utils;

/**
 * 跨应用服务调用工具
 */
public class PsscDispatchServiceUtil {

    /**
     * 品类管理服务是否启用（应用参数mcmservice）
     */
    public static boolean isMcmServiceOn() {
        return PsscParamUtil.getBooleanParam(0L, "mcmservice");
    }
}
