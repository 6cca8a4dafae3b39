// Stand-in for the sibling module's bill status.
package kd.mpscmm.msbd.common.enums;

public enum StatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
