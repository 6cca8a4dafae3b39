/*
 * Result of a push-and-operate run, filled by BotpHepler and read when showing the generated bill.
 */
package kd.scm.pssc.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 生成下游单据的结果：是否成功、提示信息、生成的单据内码
 */
public class ReturnResultInfo {

    /**
     * Stays false unless a setter marks success.
     */
    private boolean success;
    private String message;
    /**
     * The getter returns this live list and callers add generated ids straight into it.
     */
    private final List<Object> targetBillIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getTargetBillIds() {
        return targetBillIds;
    }
}
