// Stand-in for the sibling module's operator group types.
package kd.mpscmm.msbd.common.enums;

public enum OperatorGrpTypeEnum {
    PLANGRP("JHZ"), PURCHASEGRP("CGZ");

    private final String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
