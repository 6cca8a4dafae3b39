/*
 * Wraps the notice text found for one bill-type and organisation pair.
 */
package kd.scm.pssc.business.pojo;

/**
 * 单据类型与组织的提报须知
 */
public class TimeSettingBillTypeInfo {

    private final String notice;

    public TimeSettingBillTypeInfo(String notice) {
        this.notice = notice;
    }

    public String getNotice() {
        return notice;
    }
}
