// Stand-in for the platform's org relation query.
package kd.bos.org.model;

/**
 * Carries the org id and view types that getOrgRelation uses to filter bos_orgrelation records.
 */
public class OrgRelationParam {

    private Long orgId;
    private String fromViewType;
    private String toViewType;
    private String directViewType;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }
}
