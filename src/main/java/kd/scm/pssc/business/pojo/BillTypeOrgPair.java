/*
 * Value key pairing a bill type id with an organisation id, used as a map and set key for notice
 * lookups.
 */
package kd.scm.pssc.business.pojo;

import java.util.Objects;

/**
 * 单据类型与组织
 */
public class BillTypeOrgPair {

    private final Long billTypeId;
    private final Long orgId;

    public BillTypeOrgPair(Long billTypeId, Long orgId) {
        this.billTypeId = billTypeId;
        this.orgId = orgId;
    }

    public Long getBillTypeId() {
        return billTypeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by both ids and allows nulls, so two pairs with the same ids, or both null,
        // are equal and hash alike.
        return o instanceof BillTypeOrgPair && Objects.equals(billTypeId, ((BillTypeOrgPair) o).billTypeId)
                && Objects.equals(orgId, ((BillTypeOrgPair) o).orgId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(billTypeId, orgId);
    }
}
