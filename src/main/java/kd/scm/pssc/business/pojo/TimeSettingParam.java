/*
 * Query input for notice matching: the entity and a set of bill-type and organisation pairs that
 * callers fill through the getter.
 */
package kd.scm.pssc.business.pojo;

import java.util.HashSet;
import java.util.Set;

/**
 * 提报时间设置的查询参数：单据实体、单据内码及要匹配的单据类型与组织
 */
public class TimeSettingParam {

    private final String entity;
    private final Long billId;
    /**
     * As a HashSet of value-equal pairs, adding the same bill type and organisation twice keeps
     * one entry, so it is queried once.
     */
    private final Set<BillTypeOrgPair> billTypeOrgInfoSet = new HashSet<>();

    public TimeSettingParam(String entity, Long billId) {
        this.entity = entity;
        this.billId = billId;
    }

    public String getEntity() {
        return entity;
    }

    public Set<BillTypeOrgPair> getBillTypeOrgInfoSet() {
        return billTypeOrgInfoSet;
    }
}
