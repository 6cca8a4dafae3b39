// Stand-in for the sibling module's business close status.
package kd.mpscmm.msbd.common.enums;

public enum BizCloseStatusEnum {
    NORMAL("A"), CLOSE("B");

    private final String value;

    BizCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
