/*
 * Reads the boolean application parameter reportcontrol through PsscParamUtil so new
 * demand-application bills know whether to show the submission notice.
 */
package kd.scm.pssc.business.helper;

import kd.scm.pssc.common.utils.PsscParamUtil;

/**
 * 需求计划应用参数
 */
public class AppParameterHelper {

    /**
     * 是否启用需求提报管控（启用时新增需求申请单显示提报须知）
     */
    public static boolean isReportControl() {
        return PsscParamUtil.getBooleanParam(0L, "reportcontrol");
    }
}
