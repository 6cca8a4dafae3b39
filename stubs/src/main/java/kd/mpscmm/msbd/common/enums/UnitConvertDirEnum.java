// Stand-in for the sibling module's unit convert directions of a material (aux to base, base to aux, both).
package kd.mpscmm.msbd.common.enums;

public enum UnitConvertDirEnum {
    U2ND_UINV("A"), UINV_U2ND("B"), UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
