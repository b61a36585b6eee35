// Stand-in for the host platform: the business units an admin group may assign, its rows in
// perm_admingroupbizunit; all of them for an id that names no group (a top-level group's parent).
package kd.bos.permission.service.admingroup;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;

public class AdmGrpBizUnitService {

    public static Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPerm(Set<Long> admGrpIds) {
        return AdmGrpAppService.getAdmGrpHasPerm(admGrpIds, AdmGrpHasPermResp::setHasAllBizUnit, "perm_admingroupbizunit", "org_id",
            (resp, row) -> resp.getBizUnitSet().add(new AdmGrpBizUnit(row.getLong("usergroup_id"), row.getLong("org_id"))));
    }
}
