// Stand-in for the host platform: a business unit (org) in an admin group's range.
package kd.bos.permission.model.perm.admingroup;

public class AdmGrpBizUnit {

    private Long admGrpId;
    private Long orgId;

    public AdmGrpBizUnit() {
    }

    public AdmGrpBizUnit(Long admGrpId, Long orgId) {
        this.admGrpId = admGrpId;
        this.orgId = orgId;
    }

    public Long getAdmGrpId() {
        return admGrpId;
    }

    public void setAdmGrpId(Long admGrpId) {
        this.admGrpId = admGrpId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
