// Stand-in for the host platform: the ids of the admin groups and orgs whose base data is asked.
package kd.bos.permission.model.perm.req.common;

import java.util.Set;

public class GetBaseDataDynMapReq {

    private Set<Long> admGrpIdSet;
    private Set<Long> orgIdSet;

    public Set<Long> getAdmGrpIdSet() {
        return admGrpIdSet;
    }

    public void setAdmGrpIdSet(Set<Long> admGrpIdSet) {
        this.admGrpIdSet = admGrpIdSet;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet;
    }
}
