/*
 * Tells, for each demand, whether its organisation is where summarisation stops for that material.
 * A pssc_reqsumpath row for the organisation and material, or for all materials, means the demand
 * is still sent up. queryReqGatherPath runs one existence query per input and returns a keyed
 * result in the same order.
 */
package kd.scm.pssc.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 需求汇总路径：pssc_reqsumpath记录把组织的需求（某物料，或物料为空时所有物料）汇总到上级组织
 */
public class ReqSumPathHelper {

    /**
     * 每个需求是否在其组织、物料的汇总路径顶端（最高汇总组织）："true"是，"false"还要汇总到上级组织
     */
    public static List<OutParameter> queryReqGatherPath(List<InParameter> inParameters) {
        // One output per input, in input order, each matched back by uniqueKey.
        List<OutParameter> outParameters = new ArrayList<>(inParameters.size());
        for (InParameter in : inParameters) {
            QFilter filter = new QFilter("org", "=", in.org);
            // Matches path rows for this material and also rows stored with material 0L or empty,
            // which cover every material.
            filter.and("material", "in", new Object[] {in.materialMasterId, 0L, null});
            boolean sentUp = QueryServiceHelper.exists("pssc_reqsumpath", filter.toArray());
            // A matching row means the demand moves on, so the value is "false". Example: org 100
            // with a path row for material 7 gives "false" for material 7 and "true" for an org
            // that has no rows.
            outParameters.add(new OutParameter(in.uniqueKey, String.valueOf(!sentUp)));
        }
        return outParameters;
    }

    /**
     * 入参：需求组织、需求类型、物料、唯一键、分类
     */
    public static class InParameter {

        /**
         * reqKind and classtype take part only in toString, not in the path query.
         */
        private final Long org;
        private final String reqKind;
        private final Long materialMasterId;
        private final String uniqueKey;
        private final String classtype;

        public InParameter(Long org, String reqKind, Long materialMasterId, String uniqueKey, String classtype) {
            this.org = org;
            this.reqKind = reqKind;
            this.materialMasterId = materialMasterId;
            this.uniqueKey = uniqueKey;
            this.classtype = classtype;
        }

        @Override
        public String toString() {
            return uniqueKey + ":" + org + "/" + materialMasterId + "/" + reqKind + "/" + classtype;
        }
    }

    /**
     * 出参：唯一键与是否最高汇总组织
     */
    public static class OutParameter {

        private final String uniqueKey;
        private final String value;

        public OutParameter(String uniqueKey, String value) {
            this.uniqueKey = uniqueKey;
            this.value = value;
        }

        public String getUniqueKey() {
            return uniqueKey;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return uniqueKey + "=" + value;
        }
    }
}
